/*
 * Obtains an electronic coupon code for an activity order from the shop exchange service and
 * writes it onto the order. execute runs only when condition accepts the order. It then resolves a
 * city, first from the request parameters and otherwise from the market's configuration, and sends
 * the code request. On success it marks the order status "Y" and stores the returned ecode. Any
 * failure sets ERROR with code 10000; correct does nothing, so this step has no reversal.
 */
package com.calnotor.omp.activityRefactor.serviceImpl.activityArain;

import com.alibaba.fastjson.JSONArray;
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
import org.springframework.util.StringUtils;

//电子码生成
public class ActivityArainGetEcode extends AActivityArain{

	
	
	public ActivityArainGetEcode(ServiceSession session, ActivityDefBean activity, ActivityOrdersBean orders,
			ActivityCreateOrderArgs activityCreateOrderArgs) throws Exception {
		super(session, activity, orders, activityCreateOrderArgs);
	}

	private static final Log logger = LogFactory.getLog(ActivityArainGetEcode.class);
	
	/**
	 * True only when the activity's event type is 6, 7 or 8, the order's exchange mode is "3", the
	 * order has a city, and the order's own event type is not "8". The activity type and the order
	 * type are checked separately, so an activity of type 8 still passes when the order's type
	 * differs.
	 */
	@Override
	/**
	 *判断条件是否成立
	 */
	public boolean condition() throws Exception {
		ActivityDefBean activity = this.getActivityArain().getActivity();
		ActivityOrdersBean orders = this.getActivityArain().getOrders();
		if ((activity.getEvent_type_code().equals("6") || activity.getEvent_type_code().equals("7") || activity.getEvent_type_code().equals("8")) && (orders.getExchage_mode().equals("3"))){
			if(StringUtils.isEmpty(orders.getCity())){return false;}
			if(orders.getEvent_type_code().equals("8")){
				return false;
			}else{
				return true;
			}
		}
		return false;
	}

	@Override
	/**
	 * 执行
	 */
	public AActivityArain execute() throws Exception {
		ActivityArain activityArain = this.getActivityArain();
		
		if(!condition()) {
			setStatus(AActivityArain.STATUS.NONEEDCORRECT);
			this.setActivityArain(activityArain);
			return this;
		};

		ActivityOrdersBean orders = this.getActivityArain().getOrders();
		ActivityCreateOrderArgs activityCreateOrderArgs = this.getActivityArain().getActivityCreateOrderArgs();
		//取出参数中没有的字段，自动补充
		JSONObject jsonparam = activityCreateOrderArgs.getJsonparam();
		ServiceSession session = this.getActivityArain().getSession();
		// city and market start empty and are taken from the request's jsonparam only when present
		// and non-empty.
		String city = "";
		if(!StringUtils.isEmpty(jsonparam.get("city"))){
			city = jsonparam.getString("city");
		}
		String mktid = "";
		if(!StringUtils.isEmpty(jsonparam.get("market"))){
			mktid = jsonparam.getString("market");
		}
		
		try{
			// The market lookup runs only when no city was given but a market id was; with
			// neither, the code request goes out with an empty city.
			if(city.equalsIgnoreCase("") && !mktid.equalsIgnoreCase("")){
				city =  getcity(mktid,session);
			}
			ServiceResponse response = sendCode(session,orders,city);
			String returncode = response.getReturncode();
			// A non-success return code is turned into an exception carrying the response data, so
			// it reaches the same ERROR path as a transport failure.
			if (!ServiceResponse.SUCCESS.equals(returncode)) {
				throw new ServiceException("10000","{0}",new Object[] { response.getData() });
		    }
			// The response data must be a JSONObject with an ecode field; the order is updated and
			// written back only after this succeeds.
			String e_code = ((JSONObject)response.getData()).getString("ecode");
			orders.setOrder_status("Y");
			orders.setE_coupon_code(e_code);
			this.getActivityArain().setOrders(orders);
			
		}catch(Exception e){
			this.setStatus(AActivityArain.STATUS.ERROR);
			this.setServiceException(new ServiceException("10000",e.getMessage(),new Object[0]));
		}
		return this;
	}

	@Override
	public void correct() throws Exception {
		
	}

	@Override
	public ServiceException showErroe() {
		return this.getServiceException();
	}
	/**
	 * 获取电子码
	 */
	public ServiceResponse sendCode(ServiceSession session,ActivityOrdersBean orders,String cityId) throws Exception{
		// Builds the exchange request from the order: the order key as billno, the coupon type as
		// gbid and the count as qty, plus cid, event_id and the resolved city. The raw response is
		// returned without checking it.
		JSONObject jsonpara=new JSONObject();
		jsonpara.put("city", cityId);
		jsonpara.put("billno", orders.getPh_key());
		jsonpara.put("gbid", orders.getCoupon_type_code());
		jsonpara.put("qty", orders.getNum());
		jsonpara.put("cid", orders.getCid());
		jsonpara.put("event_id", orders.getEvent_id());

		return RestClientUtils.getRestUtils().sendRequest(session, "pshop.work.exchangecoupon", jsonpara.toJSONString());
	}
	
	/**
	 * Looks up the market's configuration and returns the city of its first mktconfig entry. A
	 * non-success code, an empty array or any exception yields the empty string.
	 */
	public String getcity(String mktid,ServiceSession session){
		 String result = "";
		 JSONObject param = new JSONObject();
		 param.put("ent_id", session.getEnt_id());
		 param.put("mktid", mktid);
		 try{
			 ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session, "omp.work.getmktconfig", param.toJSONString());
			 if(resp.getReturncode().equals(ServiceResponse.SUCCESS)){
				 JSONArray arr = ((JSONObject)resp.getData()).getJSONArray("mktconfig");
				 if(arr.size()>0){
					 result = arr.getJSONObject(0).getString("city");
				 }else{
					 result = "";
				 }
			 }else{
				 result = "";
			 }
		 }catch(Exception e){
			 result = "";
		 }
		 return result;
	 }
	
}
