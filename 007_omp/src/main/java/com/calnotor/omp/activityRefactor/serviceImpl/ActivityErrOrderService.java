/*
 * Tracks activity orders that went wrong, keeps them as error records in storage, and settles them
 * in a batch. recordActivityErrOrdersBean adds at most one pending record, status T, per ent_id
 * and order_id, and listErr returns every T record. For each one, refundpayAll loads the order and
 * asks the payment side whether it was paid. It then asks the accounting service whether a coupon
 * operation already exists, and either refunds and posts a refund attachment or marks the order as
 * issued. updateErrOrdersStatus writes each outcome back to the record.
 */
package com.calnotor.omp.activityRefactor.serviceImpl;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.activity.entity.ActivityErrOrdersBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;
import com.calnotor.omp.activityRefactor.service.IActivityAssembleOrderService;
import com.calnotor.omp.activityRefactor.service.IActivityErrOrderService;
import com.calnotor.omp.activityRefactor.service.IActivityOrderService;
import com.calnotor.omp.activityRefactor.service.IBuyCouponService;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class ActivityErrOrderService extends BasicComponent implements IActivityErrOrderService {

	private static final Log logger = LogFactory.getLog(ActivityErrOrderService.class);
	
	@Autowired
	IActivityOrderService activityOrderService;
	
	@Autowired
	IBuyCouponService buyCouponService;
	
	@Autowired
	IActivityAssembleOrderService activityAssembleOrderService;
	
	/**
	 * Matches on both ent_id and order_id and keeps only the first hit;
	 * recordActivityErrOrdersBean treats a null result as no record.
	 */
	@Override
	public ActivityErrOrdersBean getActivityErrOrders(long entId, long orderId) {
		
	    Criteria criteria_order = Criteria.where("ent_id").is(entId).
	    		and("order_id").is(orderId);
		Query query_order = new Query(criteria_order);
		query_order.limit(1);
		ActivityErrOrdersBean activityErrOrdersBean = getStorageOperations().selectOne(query_order,
				ActivityErrOrdersBean.class);
		return activityErrOrdersBean;
	}

	/**
	 * Inserts the bean exactly as given, without the duplicate check or the defaults that
	 * recordActivityErrOrdersBean applies.
	 */
	@Override
	public void addActivityErrOrders(ActivityErrOrdersBean activityErrOrdersBean) {
		
		getStorageOperations().insert(activityErrOrdersBean);
		
	}

	/**
	 * A null remark leaves the stored remark unchanged; status and update_timestamp are always
	 * written.
	 */
	@Override
	public void updateErrOrdersStatus(long entId, long orderId, String status, String remark) {
		
		Criteria criteria = Criteria.where("ent_id").is(entId).
				 and("order_id").is(orderId);
		Query query = new Query(criteria);
		FMybatisTemplate storage = (FMybatisTemplate)getStorageOperations();
		Update upt = new Update();
		upt.set("update_timestamp", new Date());
		upt.set("status", status);
		if(remark!=null) {
			upt.set("remark", remark);
		}
		long rows = storage.update(query, upt, ActivityErrOrdersBean.class);
		// When no row matches, the ServiceException reaches the caller, so in refundpayAll any
		// such update outside its try blocks ends the whole run.
		if (rows < 1) {
			throw new ServiceException("10000", "更新异常订单状态失败");
		}
		
	}

	/**
	 * Repeated calls for the same ent_id and order_id write nothing after the first.
	 */
	@Override
	public void recordActivityErrOrdersBean(long entId, long orderId, long event_id) {
		
		ActivityErrOrdersBean activityErrOrdersBean = getActivityErrOrders(entId,orderId);
		if(activityErrOrdersBean != null) {
			return;
		}
		activityErrOrdersBean = new ActivityErrOrdersBean();
		activityErrOrdersBean.setEnt_id(entId);
		activityErrOrdersBean.setEvent_id(event_id);
		activityErrOrdersBean.setOrder_id(orderId);
		activityErrOrdersBean.setPh_timestamp(new Date());
		// T marks the record as pending; listErr selects on exactly this value.
		activityErrOrdersBean.setStatus("T");
		
		long phKey = UniqueID.getUniqueID();
		activityErrOrdersBean.setPh_key(phKey);
		getStorageOperations().insert(activityErrOrdersBean);
		
	}

	/**
	 * Returns every pending record in a single query, with no paging.
	 */
	@Override
	public List<ActivityErrOrdersBean> listErr() {
		
	    Criteria criteria_order = Criteria.where("status").is("T");
		Query query_order = new Query(criteria_order);
		List<ActivityErrOrdersBean> list = getStorageOperations().select(query_order,
				ActivityErrOrdersBean.class);
		return list;
	}

	/**
	 * Each record takes one path. A missing order or one not in status C sets N. A pay status
	 * other than SUCC only changes the remark. A paid order with amount 0 or less changes nothing,
	 * so the record stays T. A paid order whose coupon operation already exists sets the order to
	 * Y and the record to F. Otherwise the refund path runs.
	 */
	@Override
	public void refundpayAll() throws Exception {
		List<ActivityErrOrdersBean> list = listErr();
		ServiceResponse resp = null;
		ActivityOrdersBean order = null;
		for (ActivityErrOrdersBean activityErrOrdersBean : list) {
			order = activityOrderService.getByPhKey(activityErrOrdersBean.getEnt_id(), activityErrOrdersBean.getOrder_id());
			if(order!=null && order.getOrder_status().equalsIgnoreCase("C")) {
				String payStatus = buyCouponService.checkPayStatus(order);
				logger.info("payStatus="+order.getPh_key()+" "+payStatus);
				if(payStatus.equalsIgnoreCase("SUCC")) {
					ServiceSession session = new ServiceSession();
					session.setEnt_id(activityErrOrdersBean.getEnt_id());
					if(order.getAmount()>0) {
						// Checks whether any of operations 81 to 88 exists for this order on the
						// WECHAT channel; isexist N leads to the refund, any other value to
						// marking the coupon as issued.
						String method = "calnotor.omc.accnt.checkorderopexists";
	    	            JSONObject param = new JSONObject();
	    	            param.put("orderno", activityErrOrdersBean.getOrder_id());
	    	            param.put("channel_id", "WECHAT");
	    	            param.put("op", "81,82,83,84,85,86,87,88");
	    	            resp = RestClientUtils.getRestUtils().sendRequest(session, method, param.toJSONString());
	    	            logger.info("查看是否已经发券="+resp.getData());
	    	            JSONObject r = (JSONObject)resp.getData();
	    	            if(r.getString("isexist").equalsIgnoreCase("N")) {
	    	            	try {
		    					resp = activityAssembleOrderService.refundpay(order);
		    					String order_no = String.valueOf(order.getPh_key());
			    				String url = RestClientUtils.getRestUtils().queryServiceURI("omw.payattach.add");
			    				url = url.replace("{gh_state}", order.getGh_state());
			    				// The refund response is held here because resp is reused for the
			    				// attachment post below.
			    				JSONObject refundResult = (JSONObject)resp.getData();
			    				JSONObject jsonPayAttach = new JSONObject();
			    				// Event type 8 gets the RGIF prefix and types 1 and 5 get BCOP, so
			    				// ph_key 1001 with type 5 gives BCOP1001; any other type leaves
			    				// orderid and payid unset.
			    				if(order.getEvent_type_code().equals("8"))
			    				{
			    					jsonPayAttach.put("orderid", "RGIF"+order_no);
			    					jsonPayAttach.put("payid", "RGIF"+order_no);
			    				}
			    				else if(order.getEvent_type_code().equals("1") || order.getEvent_type_code().equals("5"))
			    				{
			    					jsonPayAttach.put("orderid", "BCOP"+order_no);
			    					jsonPayAttach.put("payid", "BCOP"+order_no);
			    				}
			    				jsonPayAttach.put("paytype", "REFUND");
			    				jsonPayAttach.put("paydata", createRefundInfo(order));
			    				jsonPayAttach.put("notify_url", "");
			    				jsonPayAttach.put("notify_dat", "");
			    				// Both codes are joined with ||, for example SUCCESS||SUCCESS; a
			    				// missing field appears as the text null.
			    				jsonPayAttach.put("result_code", 
			    						String.format("%s||%s",refundResult.get("result_code"),refundResult.get("return_code"))
			    						);
			    				jsonPayAttach.put("result_msg", 
			    						String.format("%s||%s||%s",refundResult.get("err_code_des"),refundResult.get("return_msg"),refundResult.get("errmsg"))
			    						);
			    				jsonPayAttach.put("openid", order.getWxid());
			    				jsonPayAttach.put("attach", order.getGh_state());
			    		
			    				// The order becomes F and the record settled only after the pay
			    				// attachment is posted successfully and the refund succeeded.
			    				try {
			    					// The attachment is posted before the refund result is
			    					// checked, so failed refunds are recorded too. The check then
			    					// throws, which leaves the order in C and the record in T, so
			    					// a later run selects the record again.
			    					resp = RestClientUtils.getRestUtils().sendRequest(session, url, jsonPayAttach.toJSONString(), "payattach");
			    					if (!"SUCCESS".equalsIgnoreCase(refundResult.getString("return_code"))
			    							|| !"SUCCESS".equalsIgnoreCase(refundResult.getString("result_code"))) {
			    						throw new ServiceException("10000", "退款失败");
			    					}
			    					activityOrderService.uptOrderStatus(order.getEnt_id(), order.getChannel_id(),
			    							order.getPh_key()+"",order.getOrder_status(),"F",order.getEvent_id());
			    					updateErrOrdersStatus(activityErrOrdersBean.getEnt_id(), activityErrOrdersBean.getOrder_id(),
			    				    		"F","退款完成");
			    				}catch (Exception ex) {
			    					// Failures here are only logged and turned into a failure
			    					// response; the loop moves on to the next record.
			    					logger.info("payStatus="+order.getPh_key()+ex.getMessage());
			    					resp = ServiceResponse.buildFailure(session, "10000", ex.getMessage());
			    				}
		    					
	    	            	}catch (Exception e) {
	    	            		e.printStackTrace();
							}
	    	            	// Skips the coupon-issued update below, whether or not the refund went
	    	            	// through.
	    	            	continue;
	    	            }
	    	            activityOrderService.uptOrderStatus(order.getEnt_id(), order.getChannel_id(),
	    	            		order.getPh_key()+"",order.getOrder_status(),"Y",order.getEvent_id());
	    	            updateErrOrdersStatus(activityErrOrdersBean.getEnt_id(), activityErrOrdersBean.getOrder_id(),
	    	            		"F","券已经发放了");
					}
				}
				else {
					// Passing the record's own status keeps it T, so only remark and timestamp
					// change and the next run tries it again.
					updateErrOrdersStatus(activityErrOrdersBean.getEnt_id(), activityErrOrdersBean.getOrder_id(),
							activityErrOrdersBean.getStatus(),"查询接口异常");
				}
			}
			else {
				// N takes the record out of the T set, so it is no longer selected.
				updateErrOrdersStatus(activityErrOrdersBean.getEnt_id(),
						activityErrOrdersBean.getOrder_id(),
	    	            		"N","订单异常");
			}
		}
	}
	
	/**
	 * Builds a full refund in which refund_fee equals total_fee, both the amount times 100 with
	 * any fraction dropped by intValue. The trade number always uses the BCOP prefix, even for
	 * orders whose attachment used RGIF.
	 */
	public JSONObject createRefundInfo(ActivityOrdersBean order)
	{
		JSONObject jsonRefund=new JSONObject();

		String order_no = String.valueOf(order.getPh_key());
		jsonRefund.put("out_refund_no","RCOP"+order_no);
		jsonRefund.put("refund_fee",new Double(PrecisionUtils.mul(order.getAmount(), 100.0)).intValue());
		jsonRefund.put("body", "支付未获取券退回金钱");
		jsonRefund.put("out_trade_no", "BCOP"+order_no);
		jsonRefund.put("total_fee", new Double(PrecisionUtils.mul(order.getAmount(), 100.0)).intValue());			                	
		jsonRefund.put("openid", order.getWxid());
		jsonRefund.put("attach", order.getGh_state());
		
		return jsonRefund;
	}

}
