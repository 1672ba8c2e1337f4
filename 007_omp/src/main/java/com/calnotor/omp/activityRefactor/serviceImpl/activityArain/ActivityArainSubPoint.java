/*
 * Deducts a member's points for an activity order and can queue a reversal of that deduction.
 * execute checks condition(), builds one points account-log record through
 * createAccntLogFromOrder, and posts it to the "omp.activity.usepoint" service. It then stores a
 * reversal payload from createReverseData in the base class. correct reads that payload back and
 * queues a task to reverse the deduction, so it only acts after execute has stored one. Errors
 * during the deduction are kept as a ServiceException that showErroe returns.
 */
package com.calnotor.omp.activityRefactor.serviceImpl.activityArain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.taskcore.service.TaskProducer;
import com.calnotor.omc.accnt.AccountLogBean;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;
import com.calnotor.omp.activityRefactor.dto.ActivityArain;
import com.calnotor.omp.activityRefactor.dto.ActivityCreateOrderArgs;
import com.calnotor.omp.activityRefactor.service.AActivityArain;
import com.calnotor.omp.activityRefactor.utils.ConstantsUtils;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;

public class ActivityArainSubPoint extends AActivityArain {

	public ActivityArainSubPoint(ServiceSession session,
			ActivityDefBean activity, ActivityOrdersBean orders,
			ActivityCreateOrderArgs activityCreateOrderArgs) throws Exception {
		super(session, activity, orders, activityCreateOrderArgs);
	}

	private static final Log logger = LogFactory.getLog(ActivityArainSubPoint.class);
	@Override
	public AActivityArain execute() throws Exception {
		ActivityArain activityArain=getActivityArain();
		// condition() is called outside the try, so an exception from it, such as a null event
		// type code, reaches the caller instead of becoming an ERROR status.
		if(!condition())
		{
			setStatus(STATUS.NONEEDCORRECT);
			setActivityArain(activityArain);
			// This path returns before setReverseData, so this call stores no reversal payload.
			return this;
		}
		JSONObject reverseData = null;
		try {
			String memo=activityArain.getActivityCreateOrderArgs().getMemo();
			// A memo supplied in the order args is kept. Otherwise one is chosen from the event
			// type code: codes 4 and 5 share one text, and codes 6, 7 and 8 with positive points
			// get a text that depends on the offline flag. Any other case leaves memo null.
			if(memo==null)
        	{
				if(activityArain.getActivity().getEvent_type_code().equals("4"))
	   			{
					memo="券平台-积分兑券";
	   			}
				else if(activityArain.getActivity().getEvent_type_code().equals("5"))
				{
					memo="券平台-积分兑券";
				}
				else if((activityArain.getActivity().getEvent_type_code().equals("6")||activityArain.getActivity().getEvent_type_code().equals("7")||activityArain.getActivity().getEvent_type_code().equals("8"))
				&&getActivityArain().getOrders().getPoints()>0)
				{
					
					// The offline flag only changes the label for codes 6 and 7; code 8 gets the
					// same text either way.
					if(getActivityArain().getActivityCreateOrderArgs().isIb_offline())
					{
						if(activityArain.getActivity().getEvent_type_code().equals("6"))
						{
							memo="线下POS-兑换礼品";
						}
						else if(activityArain.getActivity().getEvent_type_code().equals("8"))
						{
							memo="积分商城-加钱兑换礼品";
						}
						else
						{
							memo="线下POS-预定商品";
						}
					}
					else
					{
						if(activityArain.getActivity().getEvent_type_code().equals("6"))
						{
							memo="积分商城-兑换礼品";
						}
						else if(activityArain.getActivity().getEvent_type_code().equals("8"))
						{
							memo="积分商城-加钱兑换礼品";
						}
						else
						{
							memo="积分商城-预定商品";
						}
					}
				}
        	}
			//记录积分流水
			AccountLogBean log = createAccntLogFromOrder(
					activityArain.getSession(), activityArain.getOrders(), activityArain.getActivity(), "POINT", 
					memo,activityArain.getActivityCreateOrderArgs().getOriginal_billno(),activityArain.getActivityCreateOrderArgs().getOfflinebillno(),activityArain.getActivityCreateOrderArgs().getOperator());
			
			// The request body wraps the single log in an "accntloglist" array next to the order's
			// channel id.
			JSONObject jsonaccnt = new JSONObject();
			JSONArray logs = new JSONArray();
			logs.add(log);
			jsonaccnt.put("channel_id", activityArain.getOrders().getChannel_id());
			jsonaccnt.put("accntloglist", logs);
			
			String Url = "omp.activity.usepoint";
			// The reversal payload is built before the request is sent, so if sendRequest throws,
			// reverseData is still set and gets stored at the end.
			reverseData=createReverseData(log);
			RestClientUtils.getRestUtils().sendRequest(activityArain.getSession(), Url, jsonaccnt.toJSONString(), "subPoint->");
			logger.info("\n\n积分被扣了");
		}
		catch (Exception e)
		{
			// Any failure here, including building the log, becomes status ERROR with code "10000"
			// and the exception message; execute itself does not rethrow.
			setStatus(STATUS.ERROR);
			setServiceException( new ServiceException("10000",e.getMessage()));
		}
		// The order status is set to "P" on both the success and the failure path.
		activityArain.getOrders().setStatus("P");
		setReverseData(reverseData);
		return this;
	}

	@Override
	public void correct() throws Exception {

		ActivityArain activityArain = getActivityArain() ;// 取调整数据
		JSONObject jsonparam =  getReverseData() ;
		// There is nothing to reverse when no payload was stored; for a JSONObject, isEmpty is
		// true only when it is null.
		if(StringUtils.isEmpty(jsonparam)) {
			return;
		}
		logger.info("\n\n积分冲正");
		// keyvalue joins trans_id (or order_no when trans_id is absent), op, group_id and
		// channel_id with no separator, skipping absent parts. For example, trans_id "T1", op "A",
		// group "G" and channel "C" give "T1AGC", which becomes the task's key.
		String keyvalue = "";
		if (jsonparam.get("trans_id") != null) {
			keyvalue += jsonparam.get("trans_id").toString();
		} else if (jsonparam.get("order_no") != null) {
			keyvalue += jsonparam.get("order_no").toString();
		}

		if (jsonparam.get("op") != null) {
			keyvalue += jsonparam.get("op").toString();
		}

		if (jsonparam.get("group_id") != null) {
			keyvalue += jsonparam.get("group_id").toString();
		}

		if (jsonparam.get("channel_id") != null) {
			keyvalue += jsonparam.get("channel_id").toString();
		}
		// Both keys are set to the reverse service name inside the payload handed to the queued
		// task.
		jsonparam.put("urlkey", "omp.activity.usepoint.reverse");
		jsonparam.put("url", "omp.activity.usepoint.reverse");
		// A failure to queue the reversal is logged and rethrown, so the caller learns that no
		// reversal task was created.
		try {
			TaskProducer.produce(activityArain.getSession().getEnt_id(), "ACTREVERSEBYORDER", "ACTORDER", keyvalue,
					jsonparam);
		} catch (Exception ex) {
			logger.error("积分冲正任务生成失败", ex);
			throw ex;
		}
		
	}

	@Override
	public boolean condition() throws Exception {
		ActivityDefBean activity=getActivityArain().getActivity();
		// Codes 4 and 5 always qualify. Codes 6, 7 and 8 qualify only with positive points, and
		// when isYinzuo() is true an offline code-6 order is excluded. Code 1 and every other code
		// return false, and a null code throws NullPointerException.
		if(!activity.getEvent_type_code().equals("1"))
		{
			if(activity.getEvent_type_code().equals("4"))
   			{
				return true;
   			}
			else if(activity.getEvent_type_code().equals("5"))
			{
				return true;
			}
			else if((activity.getEvent_type_code().equals("6")||activity.getEvent_type_code().equals("7")||activity.getEvent_type_code().equals("8"))&&getActivityArain().getOrders().getPoints()>0)
			{				
				if(!ConstantsUtils.isYinzuo())
				{
					return true;
				}
				else
				{
					if(!activity.getEvent_type_code().equals("6"))
					{
						return true;
					}
					else
					{
						if(!getActivityArain().getActivityCreateOrderArgs().isIb_offline())
						{
							return true;
						}
					}
				}			
			}
		}
		return false;
	}

	@Override
	public ServiceException showErroe() {
		
		// Returns the exception recorded by execute's catch, or whatever the base class holds if
		// execute did not fail.
		return getServiceException();
	}
	
	/**
	 * 根据活动和活动订单创建会员积分数据
	 * @param accnttype  POINT 积分   COUPON 优惠券
	 */
	public static AccountLogBean createAccntLogFromOrder(ServiceSession session, ActivityOrdersBean orders,
			ActivityDefBean activity, String accnttype, String memo,String original_billno,String billno,String operator) {

		// accnttype picks the branch that sets the amount, type id, group id and transaction type.
		// An unrecognised type leaves the amount 0 and the other three null.
		double amt = 0;
		String type_id = null;
		String group_id = null;
		String transtype = null;
		AccountLogBean accntlog = new AccountLogBean();

		// The operation code is looked up by the order's event type code, not the activity's.
		String op = ConstantsUtils.getActivityAccntOp().get(orders.getEvent_type_code());

		if (accnttype.equalsIgnoreCase("POINT")) {

			amt = orders.getPoints();
			type_id =activity.getPoints_type_id();
			group_id = activity.getPoints_group_id();
			transtype = "02";// 扣

			
			// Points type ids 1 to 4 map to dectype 3 to 6; any other id leaves dectype unset.
			if(activity.getPoints_type_id().equals("1"))
			{
					accntlog.setDectype("3");
			}
			else if(activity.getPoints_type_id().equals("2"))
			{
					accntlog.setDectype("4");
			}
			else if(activity.getPoints_type_id().equals("3"))
			{
					accntlog.setDectype("5");
			}
			else if(activity.getPoints_type_id().equals("4"))
			{
					accntlog.setDectype("6");
			}
	
		}
		else if (accnttype.equalsIgnoreCase("COUPON")) {

			// Promotion type "03" derives the amount from points divided by face value. Otherwise
			// the amount is count times face value: num 3 and face value 10 give 30, so transtype
			// is "01", while a negative result gives "02".
			if ("03".equalsIgnoreCase(activity.getPromotion_type_code()))
				amt = PrecisionUtils.doubleConvert(PrecisionUtils.div(orders.getPoints(), activity.getFacevalue()), 0,
						0);
			else
				amt = PrecisionUtils.mul(orders.getNum(), activity.getFacevalue());

			type_id = orders.getCoupon_type_code();
			group_id = activity.getGroup_id();
			if (amt >= 0)
				transtype = "01";// 充
			else
				transtype = "02";// 扣
			
			if(ConstantsUtils.isYinzuo())
			{
				if(!StringUtils.isEmpty(activity.getPoints_group_id())
						&&"07".equals(activity.getPoints_group_id()))
				{
					accntlog.setOtinfo3(activity.getPoints_group_id());
				}
			}
	
		}
		
		else if (accnttype.equalsIgnoreCase("CANCELCOUPON")) {

			type_id = orders.getCoupon_type_code();
			group_id = activity.getGroup_id();
			transtype = "08";// 冻充过

			// For group "08" the cancel amount is a fixed -1. Other groups use minus the face
			// value here, and 0 in the CANCELING and CANCELREVERSE branches.
			if (group_id.equalsIgnoreCase("08"))
			{
				amt = -1;// 冻充过支付
			}
			else
			{
				amt = -1*activity.getFacevalue();
			}

		}
		else if (accnttype.equalsIgnoreCase("CANCELING")) {

			type_id = orders.getCoupon_type_code();
			group_id = activity.getGroup_id();
			transtype = "09";// 冻扣过

			if (group_id.equalsIgnoreCase("08"))
			{
				amt = -1;// 代金券类型-冻扣过
			}
			else
			{
				amt = 0;
			}

		}
		else if (accnttype.equalsIgnoreCase("CANCELREVERSE")) {

			type_id = orders.getCoupon_type_code();
			group_id = activity.getGroup_id();
			transtype = "10";// 解冻充过

			if (group_id.equalsIgnoreCase("08"))
			{
				amt = -1;// 代金券类型-解冻充过
			}
			else
			{
				amt = 0;
			}

		}

		accntlog.setOccur_op(op);
		accntlog.setTranstype(transtype);
		accntlog.setCid(orders.getCid());
		accntlog.setAmount(amt);
		accntlog.setType_id(type_id);
		accntlog.setEnt_id(session.getEnt_id());
		accntlog.setGroup_id(group_id);
		accntlog.setOccur_buid(orders.getMarket());
		accntlog.setOccur_channel(orders.getChannel_id());
		accntlog.setOccur_corp(orders.getCorp());
		accntlog.setOccur_date(new Date());
		// A new unique transaction id is generated on every call, so each log record, and the
		// reversal built from it, carries its own id.
		accntlog.setTrans_id(UniqueID.getUniqueID());
		accntlog.setOccur_invno(orders.getInvno());
		accntlog.setOccur_term(orders.getTerm());

		// When the given value is null or empty, the work number and order number fall back to the
		// order's ph_key, and the user id falls back to the channel id.
		if (!StringUtils.isEmpty(billno))
		{
			accntlog.setOccur_workno(billno);
		}
		else
		{
			accntlog.setOccur_workno(String.valueOf(orders.getPh_key())); // 连接单据
		}
		
		if (!StringUtils.isEmpty(operator))
		{
			accntlog.setUser_id(operator);
		}
		else
		{
			accntlog.setUser_id(orders.getChannel_id()); // 操作人
		}
		
		if (!StringUtils.isEmpty(orders.getSaleno())) {
			accntlog.setOccur_orderno(orders.getSaleno());
		} else {
			accntlog.setOccur_orderno(String.valueOf(orders.getPh_key())); // 连接单据
		}
	
		if (!StringUtils.isEmpty(orders.getEvent_id())) {
			accntlog.setGet_evt_id(orders.getEvent_id() + "");
		}

		// COUPON records cost and the get_evt fields. Every other type records the evt fields
		// instead, and CANCELCOUPON also stores the cost amount and points negated.
		if (accnttype.equalsIgnoreCase("COUPON")) {
			accntlog.setCost_amount(orders.getAmount());
			accntlog.setCost_point(orders.getPoints());
			accntlog.setZxrate(activity.getZxrate());
			accntlog.setGet_evt_id(orders.getEvent_id() + "");
			accntlog.setGet_evt_scd(activity.getTpid());
		} else {
			if (accnttype.equalsIgnoreCase("CANCELCOUPON"))
			{
				accntlog.setCost_amount(-1 * orders.getAmount());
				accntlog.setCost_point(-1 * orders.getPoints());
			}
			accntlog.setEvt_id(orders.getEvent_id() + "");
			accntlog.setEvt_scd(activity.getTpid());
		}

		accntlog.setDealtype("0");
		accntlog.setAccnt_no("0"); // 帐户号
		accntlog.setIssue_date(DateUtils.gettoday());
		accntlog.setMemo(memo);
		accntlog.setOccur_sourceorderno(original_billno);
		return accntlog;
	}
	
	/**
	 * 根据accountlog 生成冲正接口需要的json对象
	 * @param log 传入的参数
	 */
	public static JSONObject createReverseData(AccountLogBean log) {
		JSONObject result = new JSONObject();
		JSONArray arr = new JSONArray();
		// The log is converted to a JSON object and its fields are renamed to the names the
		// reverse call uses. The top-level channel_id, order_no, op, group_id and trans_id are
		// read straight from the log, and correct() builds its task key from them.
		JSONObject jo = (JSONObject)JSON.toJSON(log);
		setisnull(jo, "occur_op", "op");
		setisnull(jo, "eff_date", "min_date");
		setisnull(jo, "exp_date", "max_date");
		setisnull(jo, "occur_corp", "corp_id");
		setisnull(jo, "occur_buid", "bu_id");
		setisnull(jo, "occur_term", "term_id");
		setisnull(jo, "user_id", "term_operator");
		setisnull(jo, "occur_invno", "inv_no");
		setisnull(jo, "occur_orderno", "order_no");
		setisnull(jo, "occur_workno", "work_no");
		setisnull(jo, "transtype", "trans_type");
		setisnull(jo, "occur_billid", "billid");
		setisnull(jo, "trans_id", "trans_no");
		setisnull(jo, "get_evt_id", "getevtid");
		setisnull(jo, "get_evt_scd", "getevtscd");
		setisnull(jo, "get_rule_id", "getruleid");
		setisnull(jo, "occur_sourceorderno", "original_billno");
		setisnull(jo, "occur_channel", "channel_id");
		
		arr.add(jo);
		result.put("cust_accnt_reverses",arr );
		result.put("channel_id", log.getOccur_channel());
		result.put("order_no", log.getOccur_orderno());
		result.put("op", log.getOccur_op());
		result.put("group_id", log.getGroup_id());
		result.put("trans_id", log.getTrans_id());
		return result;
	}
	/**
	 * Moves a value from getKey to putKey only when getKey is present, overwriting any existing
	 * putKey. A key present with a null value is moved as null, and a missing key leaves the
	 * object unchanged.
	 */
	public static void setisnull(JSONObject jo,String getKey,String putKey) {
		if (jo.containsKey(getKey)) {
			jo.put(putKey, jo.get(getKey));
			jo.remove(getKey);
		}
	}

}
