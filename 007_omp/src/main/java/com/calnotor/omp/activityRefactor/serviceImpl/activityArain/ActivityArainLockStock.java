/*
 * Reserves or deducts shop stock for an activity order and releases it again on reversal.
 * condition accepts only event types 6, 7 and 8, with different rules for offline and online
 * orders. execute posts a lockstock request for the order's market, and correct posts a matching
 * cancellockstock request with the quantity signs flipped. Orders whose market is "0" are skipped
 * by both. Request failures set ERROR with code 10000 instead of propagating.
 */
package com.calnotor.omp.activityRefactor.serviceImpl.activityArain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;
import com.calnotor.omp.activityRefactor.dto.ActivityArain;
import com.calnotor.omp.activityRefactor.dto.ActivityCreateOrderArgs;
import com.calnotor.omp.activityRefactor.service.AActivityArain;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActivityArainLockStock extends AActivityArain {

	public ActivityArainLockStock(ServiceSession session, ActivityDefBean activity, ActivityOrdersBean orders,
			ActivityCreateOrderArgs activityCreateOrderArgs) throws Exception {
		super(session, activity, orders, activityCreateOrderArgs);
	}

	private static final Log logger = LogFactory.getLog(ActivityArainLockStock.class);

	@Override
	public AActivityArain execute() throws Exception {
		ActivityArain activityArain = this.getActivityArain();
		if (!condition()) {
			setStatus(AActivityArain.STATUS.NONEEDCORRECT);
			this.setActivityArain(activityArain);
			return this;
		}
		ActivityOrdersBean orders = activityArain.getOrders();

		try {

			// 如果存在市场的话
			if (orders.getMarket().equals("0")) {
				// A market of "0" returns without changing the status and without sending any
				// stock request.
				return this;
			}

			JSONObject jsonpara = new JSONObject();
			jsonpara.put("ent_id", orders.getEnt_id());
			jsonpara.put("mktid", orders.getMarket()); // 市场id
			jsonpara.put("billno", orders.getPh_key()); // 核销单号
			jsonpara.put("gbid", orders.getCoupon_type_code()); // 卷类型

			// Both blocks can apply. Any mode other than "3" first sets a direct deduction:
			// transid 4, qty as minus the order count, and lockqty 0. Event type 6 or 8 then
			// overwrites all three with a reservation: transid 5, qty 0, and lockqty equal to the
			// count. For example, mode 1, type 6 and count 2 ends as transid 5, qty 0, lockqty 2.
			// Mode 3 with type 7 sends no transid and no quantities.
			if (!orders.getExchage_mode().equals("3")) {
				jsonpara.put("transid", "4"); // 交易类型
				jsonpara.put("qty", -orders.getNum()); // 数量存在则退,不存在可能是预约
				jsonpara.put("lockqty", 0); // 预约数量
			}

			if (orders.getEvent_type_code().equals("6") || orders.getEvent_type_code().equals("8")) {
				jsonpara.put("transid", "5"); // 交易类型
				jsonpara.put("qty", 0); // 数量存在则退,不存在可能是预约
				jsonpara.put("lockqty", orders.getNum()); // 预约数量
			}

			ServiceResponse  response = RestClientUtils.getRestUtils().sendRequest(activityArain.getSession(), "pshop.work.lockstock", jsonpara.toJSONString());
			// 验证返回值
			String returncode = response.getReturncode();
			System.out.println("\n"+response.getReturncode());
			System.out.println("\n"+response.getData().toString());
			System.out.println("\n"+response.toString());
	
			// A non-success code becomes an exception, so it ends in ERROR just like a transport
			// failure.
			if (!ServiceResponse.SUCCESS.equals(returncode)) {
				throw new ServiceException("10000","{0}",new Object[] { response.getData() });
			}

			logger.info("\n\n已经锁定库存");
		} catch (Exception e) {
			e.printStackTrace();
			this.setStatus(AActivityArain.STATUS.ERROR);
			this.setServiceException(new ServiceException("10000",e.getMessage(),new Object[0]));
		}

		return this;
	}

	/**
	 * Releases what execute locked, using transid 6 for every release. Nothing is sent when the
	 * exchange mode is null or not 1, 2 or 4, or when the market is "0". An inner request failure
	 * is rethrown as a ServiceException and then caught by the outer block, which records ERROR
	 * instead of throwing.
	 */
	@Override
	public void correct() throws Exception {

		ActivityArain activityArain = this.getActivityArain();
		ActivityOrdersBean order = activityArain.getOrders();
		logger.info("\n冲正锁库存" +JSON.toJSONString(order));
		
		ServiceSession session = activityArain.getSession();

		if (order.getExchage_mode() == null) {
			return;
		}
		try {
		// Only modes 1, 2 and 4 are released; mode 4 and direct deductions return qty, while
		// reservations (types 6 and 8) in 1 and 2 return the reserved lockqty as a negative number.
		if ((order.getExchage_mode().equals("1") || order.getExchage_mode().equals("2"))
				|| ((order.getExchage_mode().equals("4")))) {

			if (!order.getMarket().equals("0")) {
				// 完货单不管
				logger.info("\n冲正锁库存中");
				JSONObject jsonpara = new JSONObject();
				jsonpara.put("ent_id", session.getEnt_id());
				jsonpara.put("mktid", order.getMarket()); // 市场id
				jsonpara.put("billno", order.getPh_key()); // 核销单号
				jsonpara.put("gbid", order.getCoupon_type_code()); // 卷类型
				// 如何是兑奖的情况下
				if (order.getExchage_mode().equals("4")
						|| !(order.getEvent_type_code().equals("6") || order.getEvent_type_code().equals("8"))) {
					// For example, mode 2, type 8 and count 3 sends qty 0 and lockqty -3, undoing
					// the reservation of 3. Mode 1, type 7 and count 3 sends qty 3, giving back
					// the 3 that execute deducted with qty -3.
					jsonpara.put("qty", order.getNum()); // 数量存在则退,不存在可能是预约
					jsonpara.put("lockqty", 0); // 预约数量
				} else {
					jsonpara.put("qty", 0); // 数量存在则退,不存在可能是预约
					jsonpara.put("lockqty", -order.getNum()); // 预约数量
				}
				jsonpara.put("transid", "6"); // 交易类型
				try {

					ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session,"pshop.work.cancellockstock", jsonpara.toJSONString());
					// 验证返回值
					String returncode = response.getReturncode();
					if (!ServiceResponse.SUCCESS.equals(returncode)) {
						throw new ServiceException("10000","{0}",new Object[] { response.getData() });
					}
					logger.info("\n冲正锁库存完");
				} catch (Exception e) {
					throw new ServiceException("10000",e.getMessage(),new Object[0]);
				}
			}
		}
		}catch(Exception e){
			this.setStatus(AActivityArain.STATUS.ERROR);
			this.setServiceException(new ServiceException("10000",e.getMessage(),new Object[0]));
		}
	}

	/**
	 * Offline orders lock unless the exchange mode is "3" or the activity type is 6, so only
	 * offline types 7 and 8 qualify. Online orders lock only when the mode is 1 or 2 and the
	 * order's own event type is 6 or 8.
	 */
	@Override
	public boolean condition() throws Exception {
		ActivityDefBean activity = this.getActivityArain().getActivity();

		if (activity.getEvent_type_code().equals("6") || activity.getEvent_type_code().equals("7") || activity.getEvent_type_code().equals("8")){
			if (this.getActivityArain().getActivityCreateOrderArgs().isIb_offline()){
				//完货单不用锁库存
				if("3".equals(this.getActivityArain().getOrders().getExchage_mode())) return false;
				if(activity.getEvent_type_code().equals("6")) return false;
				return true;
			}else{

				if(this.getActivityArain().getOrders().getExchage_mode()!=null && (this.getActivityArain().getOrders().getExchage_mode().equals("1") || this.getActivityArain().getOrders().getExchage_mode().equals("2"))){
					if(this.getActivityArain().getOrders().getEvent_type_code().equals("6") || this.getActivityArain().getOrders().getEvent_type_code().equals("8")){
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public ServiceException showErroe() {
		return this.getServiceException();
	}

	
}
