/*
 * Adds coupons to a member account for an activity order by building one account log entry and
 * posting it to the coupon service, and can later queue either a reversal or a retry of that post.
 * execute first asks condition whether the activity's event type and the order's is_done flag call
 * for coupons; if not, the step is marked NONEEDCORRECT and nothing is sent. When sending fails,
 * the catch block picks RETRY or ERROR. On RETRY the full request body goes to retry, which queues
 * it under a random key; on ERROR the reverse data built from the log is kept so correct can queue
 * a reversal.
 */
package com.calnotor.omp.activityRefactor.serviceImpl.activityArain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.taskcore.service.TaskProducer;
import com.calnotor.omc.accnt.AccountLogBean;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;
import com.calnotor.omp.activityRefactor.dto.ActivityArain;
import com.calnotor.omp.activityRefactor.dto.ActivityCreateOrderArgs;
import com.calnotor.omp.activityRefactor.service.AActivityArain;

import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

public class ActivityArainAddCoupon extends AActivityArain {

	public ActivityArainAddCoupon(ServiceSession session, ActivityDefBean activity, ActivityOrdersBean orders,
			ActivityCreateOrderArgs activityCreateOrderArgs) throws Exception {
		super(session, activity, orders, activityCreateOrderArgs);
	}

	private static final Log logger = LogFactory.getLog(ActivityArainAddCoupon.class);

	@Override
	public AActivityArain execute() throws Exception {
		ActivityArain activityArain = this.getActivityArain();
		// When condition is false the step returns at once with status NONEEDCORRECT, so no coupon
		// request is sent.
		if (!condition()) {
			setStatus(AActivityArain.STATUS.NONEEDCORRECT);
			this.setActivityArain(activityArain);
			return this;
		}
		// 生成卷加卷 积分转卷操作
		ActivityDefBean activity = this.getActivityArain().getActivity();

		// reverseData and log stay null until the try block reaches them; jsonaccnt is created up
		// front so the catch block can still hand it to retry.
		JSONObject reverseData = null;
		AccountLogBean log = null;
		JSONObject jsonaccnt = new JSONObject();
		try{
			// 判断如果下单传的是 退卷 就用退卷
			String memo = activityArain.getActivityCreateOrderArgs().getMemo();
			// A memo passed in by the caller is kept as is; otherwise one is chosen from the event
			// type. Type 1 with is_done "Y" gets the purchase or the refund memo, depending on
			// isRefund. Type 4 gets the points-exchange memo, and type 5 with is_done "Y" gets the
			// purchase memo. Every other case leaves memo null.
			if(memo==null){
                if (activityArain.getActivity().getEvent_type_code().equals("1")) {
                    if (getActivityArain().getActivityCreateOrderArgs().getIs_done().equals("Y")){//。1:直接完成
                        if(!activityArain.getActivityCreateOrderArgs().isRefund()){
                            memo = "买券";
                        }else{
                            memo = "退券";
                        }
                    }
                } else if (activityArain.getActivity().getEvent_type_code().equals("4")) {
                    memo = "积分兑券";
                } else if (activityArain.getActivity().getEvent_type_code().equals("5")) {
                    if(!getActivityArain().getActivityCreateOrderArgs().getIs_done().equals("Y")){
                        //5:图书馆买卷
                    }else{
                        memo = "买券";
                    }
                } 
            }
			// The log is built by ActivityArainSubPoint's helper with account type "COUPON", plus
			// the original and offline bill numbers and the operator from the order arguments. The
			// same log feeds both the request body and the reverse data.
			log = ActivityArainSubPoint.createAccntLogFromOrder(activityArain.getSession(),activityArain.getOrders(),activityArain.getActivity(),
			"COUPON",
			memo,
			activityArain.getActivityCreateOrderArgs().getOriginal_billno(),
			activityArain.getActivityCreateOrderArgs().getOfflinebillno(),activityArain.getActivityCreateOrderArgs().getOperator());




			JSONArray logs = new JSONArray();
			logs.add(log);
			
			// The request body wraps the single log in an accntloglist array next to the order's
			// channel_id.
			jsonaccnt.put("channel_id", activityArain.getOrders().getChannel_id());
			jsonaccnt.put("accntloglist", logs);
			// 发起加券请求
			String Url = "omp.activity.coupon";
			// Reverse data is derived before the send, so a send that throws can still be reversed
			// through correct.
			reverseData = ActivityArainSubPoint.createReverseData(log);
			// The response is stored as received and its return code is not checked here, so only
			// a thrown exception takes the failure path.
			ServiceResponse  response = RestClientUtils.getRestUtils().sendRequest(activityArain.getSession(), Url, jsonaccnt.toJSONString(),"addCoupon->");
			 this.setResponse(response);
			logger.info("\n\n已经获得券");
		}catch(Exception e){
			// Retry is allowed for the same event-type cases that condition accepts: type 1 or 5
			// with is_done "Y", and type 4. Refund and offline orders are then excluded.
			boolean retry = false;
			if (activity.getEvent_type_code().equals("1")){//。1:直接完成
				if (getActivityArain().getActivityCreateOrderArgs().getIs_done().equals("Y")){
					retry = true;
				}
			} else if (activity.getEvent_type_code().equals("4")){//：积分兑奖
				retry = true;
			} else if (activity.getEvent_type_code().equals("5")){//：图书馆买卷
				if (getActivityArain().getActivityCreateOrderArgs().getIs_done().equals("Y")){
					retry = true;
				}
			} else if (activity.getEvent_type_code().equals("6")){//：卷加积分
			} else if (activity.getEvent_type_code().equals("7")){//：卷加服务
			}
			if(activityArain.getActivityCreateOrderArgs().isRefund() || activityArain.getActivityCreateOrderArgs().isIb_offline()){
				retry = false;
			}
			//走重试
			if(retry && log.getTranstype()!=null && log.getTranstype().equals("01")){
				setReverseData(jsonaccnt);
				setStatus(AActivityArain.STATUS.RETRY);
				retry();
			}else{
				setReverseData(reverseData);
				setStatus(AActivityArain.STATUS.ERROR);
				this.setServiceException(new ServiceException("10000",e.getMessage(),new Object[0]));
			}
		}
		
		return this;
	}

	/**
	 * Queues an asynchronous reversal instead of calling the service directly, and returns without
	 * queuing when there is no reverse data. The task key joins trans_id (or order_no when
	 * trans_id is absent), then op, group_id and channel_id, skipping any that are null. For
	 * example, order_no "A1", op "add" and channel_id "c9" give "A1addc9". A produce failure is
	 * only printed and does not propagate.
	 */
	@Override
	public void correct() throws Exception {
		logger.info("\n冲正加券");

		ActivityArain activityArain = this.getActivityArain();
		JSONObject jsonparam = getReverseData();
		if (StringUtils.isEmpty(jsonparam)) {
			return;
		}

		 String keyvalue = "";
         if(jsonparam.get("trans_id")!=null){
         	keyvalue += jsonparam.get("trans_id").toString();
         }else if(jsonparam.get("order_no")!=null){
         	keyvalue += jsonparam.get("order_no").toString();
         }
         if(jsonparam.get("op")!=null){
         	keyvalue += jsonparam.get("op").toString();
         }
         if(jsonparam.get("group_id")!=null){
         	keyvalue += jsonparam.get("group_id").toString();
         }
         if(jsonparam.get("channel_id")!=null){
         	keyvalue += jsonparam.get("channel_id").toString();
         }
		jsonparam.put("urlkey", "omp.activity.coupon.reverse");
		jsonparam.put("url", "omp.activity.coupon.reverse");
		try {
			TaskProducer.produce(activityArain.getSession().getEnt_id(), "ACTREVERSEBYORDER", "ACTORDER", keyvalue,jsonparam);
			
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Coupons are added only for event type 1 or 5 with is_done "Y", and for type 4. Types 6 and
	 * 7, and any other type, return false.
	 */
	@Override
	public boolean condition() throws Exception {
		ActivityDefBean activity = this.getActivityArain().getActivity();
		
		if (activity.getEvent_type_code().equals("1")){//。1:直接完成
			if (getActivityArain().getActivityCreateOrderArgs().getIs_done().equals("Y")){
				return true;
			}
		} else if (activity.getEvent_type_code().equals("4")){//：积分兑奖
			return true;
		} else if (activity.getEvent_type_code().equals("5")){//：图书馆买卷
			if (getActivityArain().getActivityCreateOrderArgs().getIs_done().equals("Y")){
				return true;
			}
		} else if (activity.getEvent_type_code().equals("6")){//：卷加积分
		} else if (activity.getEvent_type_code().equals("7")){//：卷加服务
		}
		return false;
	}

	@Override
	public ServiceException showErroe() {
		return getServiceException();
	}
	
	/**
	 * Queues the stored reverse data, which here is the full add-coupon request body, as a
	 * RETRYADDCOUPON task under a random UUID key, so each retry is a separate task. The url
	 * fields point back at the add-coupon endpoint. It returns without queuing when no reverse
	 * data is set, and it only logs a queue failure.
	 */
	public void retry() throws Exception{
		logger.info("\n\n重试生成券");
		JSONObject jsonparam = getReverseData();
		ActivityDefBean activity = this.getActivityArain().getActivity();
		if (StringUtils.isEmpty(jsonparam)) {
			return;
		}
		String keyvalue = UUID.randomUUID().toString();
		jsonparam.put("urlkey","omp.activity.coupon");
		jsonparam.put("url","omp.activity.coupon");
		try{
			TaskProducer.produce(activity.getEnt_id(), "RETRYADDCOUPON", "ADDCOUPON", keyvalue, jsonparam);
		}catch(Exception e){
			logger.error("操作消息队列失败");
			e.printStackTrace();
		}
	}

}
