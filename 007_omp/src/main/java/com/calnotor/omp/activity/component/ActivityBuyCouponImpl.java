/*
 * Runs the order life cycle of marketing activities: buying coupons for cash, exchanging points
 * (with or without cash) for coupons, gifts or pre-ordered goods, and then completing, delivering,
 * cancelling and refunding those orders. Submission goes through submitorder_base. It checks the
 * member, channel, activity, prices, open orders and limits, builds the order with createOrder,
 * and reserves activity quantity. It then debits points, issues coupons or locks stock according
 * to the event type. Each remote account call has a reverse payload from createReverseData that
 * goes to senddeal when a later step fails. Status changes use updates that must match the
 * expected old status.
 */
package com.calnotor.omp.activity.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.Cache.CheckRepeatAnnotation;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.GlobParaEnt;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omc.accnt.AccountLogBean;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.activity.entity.ActivityCustLogBean;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;
import com.calnotor.omp.activity.entity.ActivityShowChannelBean;
import com.calnotor.omp.activity.intf.ActivityBuyCouponService;
import com.calnotor.omp.activity.intf.ActivityExecuteService;
import com.calnotor.omp.activity.intf.ActivityOrderService;
import com.github.pagehelper.Page;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Besides the three injected services, the only state held here is timeout_minute and
 * wechat_state, both set through setters. Order state is passed between methods as
 * ActivityOrdersBean and ActivityDefBean instances and read back from storage by order number.
 */
public class ActivityBuyCouponImpl extends BasicComponent implements ActivityBuyCouponService {
	
	@Autowired
	ActivityExecuteService activityexecute;
	
	@Autowired
	GlobParaEnt globparaent;
	
	@Autowired
	ActivityOrderService orderSrv;

	/**
	 * Service key for posting point account logs, resolved through getPointUrl. subPoint, addPoint
	 * and addCancelPoint all use it.
	 */
	public static final String POINTURLKEY="omp.activity.usepoint";
	/**
	 * Service key for posting coupon account logs. It is passed to RestClientUtils as is, without
	 * getPointUrl.
	 */
	public static final String COUPONURLKEY="omp.activity.coupon";
	
	/**
	 * Keys handed to senddeal together with a reverse payload when a point or coupon posting has
	 * to be undone.
	 */
	public static final String POINTURLKEY_REVERSEBYORDER="omp.activity.usepoint.reverse";
	public static final String COUPONURLKEY_REVERSEBYORDER="omp.activity.coupon.reverse";
	
	/**
	 * Minutes an unpaid order stays open. getorderdetail turns it into resttime seconds, so the
	 * default 30 gives 1800 seconds before the time already elapsed is subtracted.
	 */
	public long timeout_minute=30;
	
	/**
	 * State value sent to the payment query in checkPayStatus. When it is empty the query is not
	 * made and IGNORE is returned, so cancellations go ahead without a payment check.
	 */
	public String wechat_state;

	public long getTimeout_minute() {
		return timeout_minute;
	}

	public void setTimeout_minute(long timeout_minute) {
		this.timeout_minute = timeout_minute;
	}

	public String getWechat_state() {
		return wechat_state;
	}

	public void setWechat_state(String wechat_state) {
		this.wechat_state = wechat_state;
	}
	
	/**
	 * Exchange mode "1" is pickup, matching the 自取 branches below. "2" is mail and "3" an
	 * electronic coupon. The constant is on the left, so a null mode yields false instead of an
	 * exception.
	 */
	private boolean isSelfTakeOrder(ActivityOrdersBean order) {
		if("1".equalsIgnoreCase(order.getExchage_mode())) {
			return true;
		}
		return false;
	}
	
	private boolean isExpressOrder(ActivityOrdersBean order) {
		if("2".equalsIgnoreCase(order.getExchage_mode())) {
			return true;
		}
		return false;
	}
	
	private boolean isEcouponOrder(ActivityOrdersBean order) {
		if("3".equalsIgnoreCase(order.getExchage_mode())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Builds an unsaved order from the activity and the request; the caller decides when to insert
	 * it. Amount and points come from the request when present. Otherwise points are derived for
	 * types 6, 7 and 8: with gift_points 100 and num 2, modes 1 and 3 give 200, mode 2 with
	 * mail_points 15 gives 215, and any other mode gives 0. Corp and market fall back from request
	 * to activity to "0", and term falls back to channel_id.
	 */
	public ActivityOrdersBean createOrder(long ent_id,String cid, String custtype, long num, 
			ActivityDefBean activity,JSONObject jsonparam) throws Exception {
		
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		ActivityOrdersBean orders = new ActivityOrdersBean();
	
		// The unique ID becomes the order number (ph_key). Every later lookup, conditional status
		// update, stock call and account log refers to the order by it.
		orders.setPh_key(UniqueID.getUniqueID());
		String channel_id = jsonparam.getString("channel_id");
		orders.setChannel_id(channel_id);
        orders.setCid(cid);			
		orders.setEnt_id(ent_id);
		orders.setEvent_id(activity.getEvent_id());
		orders.setNum(num);
		//初始
		orders.setOrder_status("N");
		orders.setTpid(activity.getTpid());
		//手机号
		orders.setMobile(getParamWithCheck(jsonparam, "mobile", false, ""));
		
		//入参金额
		if(!StringUtils.isEmpty(jsonparam.get("amount")) && !jsonparam.get("amount").toString().equalsIgnoreCase("null")) {
			
			orders.setAmount(jsonparam.getDouble("amount"));
		}else {
			orders.setAmount(0.00);
		}
		
		if(!StringUtils.isEmpty(jsonparam.get("points")) && !jsonparam.get("points").toString().equalsIgnoreCase("null")) {
			
			orders.setPoints(jsonparam.getDouble("points"));	
		}else {
			
			// submitorder_base requires exchage_mode for types 6, 7 and 8 before calling here, so
			// the mode read below is present on that path.
			if (activity.getEvent_type_code().equals("6") || activity.getEvent_type_code().equals("7") ||activity.getEvent_type_code().equals("8")) {
				//设置积分
				if(jsonparam.getString("exchage_mode").equals("1") || jsonparam.getString("exchage_mode").equals("3")) {
					orders.setPoints(activity.getGift_points() * num);
				}else if(jsonparam.getString("exchage_mode").equals("2")) {
					orders.setPoints(activity.getGift_points() * num + activity.getMail_points());
				}else {
					orders.setPoints(0.00);
				}
			}else {
				orders.setPoints(0.00);
			}
		}
		orders.setEvent_type_code(activity.getEvent_type_code());
		orders.setCoupon_type_code(activity.getCoupon_type_code());
		orders.setCoupon_type_name(activity.getCoupon_type_name());
		orders.setCusttype(custtype);
		
		// A request value wins over the activity's value, and "0" stands for no corp when neither
		// side has one.
		if(!StringUtils.isEmpty(jsonparam.get("corp"))) {
			orders.setCorp(jsonparam.getString("corp"));
		}else if(!StringUtils.isEmpty(activity.getCorp())) {
			orders.setCorp(activity.getCorp());
		}else {
			orders.setCorp("0");
		}
		
		// A market of "0" is the marker that updatestock, unIssueEcoupon and unLockGiftStock check
		// to skip the stock service. mkt_name is only set when a market comes from the request or
		// the activity.
		if(!StringUtils.isEmpty(jsonparam.get("market"))) {
			orders.setMarket(jsonparam.getString("market"));
			orders.setMkt_name(getParamWithCheck(jsonparam, "mkt_name", false, ""));
		}else if(!StringUtils.isEmpty(activity.getMktid())) {
			orders.setMarket(activity.getMktid());
			orders.setMkt_name(activity.getMktid_name());
		}else {
			orders.setMarket("0");
		}
		
		// Without a term, the channel id is stored as the terminal. createAccntLogFromOrder later
		// reports it as occur_term.
		if(!StringUtils.isEmpty(jsonparam.get("term"))) {
			orders.setTerm(jsonparam.getString("term"));
		}else {
			orders.setTerm(jsonparam.getString("channel_id"));
		}
		
		if(!StringUtils.isEmpty(jsonparam.get("invno"))) {
			orders.setInvno(jsonparam.getLong("invno"));
		}
		
		if(!StringUtils.isEmpty(jsonparam.get("saleno"))) {
			orders.setSaleno(jsonparam.getString("saleno"));
		}
		
		//客户名
		orders.setCust_name(this.getParamWithCheck(jsonparam,"name",false,""));
		
		//礼品或预订商品
		if (orders.getEvent_type_code().equals("6") || orders.getEvent_type_code().equals("7") || orders.getEvent_type_code().equals("8")) {
			//兑换方式
			orders.setExchage_mode(this.getParamWithCheck(jsonparam,"exchage_mode",false,""));
			//收货地址
			orders.setPost_address(this.getParamWithCheck(jsonparam,"post_address",false,""));
			//收货人
			orders.setReceiver(this.getParamWithCheck(jsonparam,"receiver",false,""));
			//收货人联系方式
			orders.setPost_mobile(this.getParamWithCheck(jsonparam,"post_mobile",false,""));
			//兑换截止时间
			if("1".equalsIgnoreCase(activity.getChange_mode())) {
				// Change mode 1 copies a fixed end date from the activity. Mode 2 counts
				// change_day days from today through DateUtils.addDays, so 7 gives a date one week
				// ahead. Other modes leave the end date unset.
				if(!StringUtils.isEmpty(activity.getChange_edate())) {
					orders.setChange_edate(activity.getChange_edate());
				}
			}else if("2".equalsIgnoreCase(activity.getChange_mode())) {
				if(!StringUtils.isEmpty(activity.getChange_day())) {
					orders.setChange_edate(DateUtils.addDays(DateUtils.gettoday(), activity.getChange_day()));
				}
			}
			// gift_points on the order is the total for all units. mail_points is charged once per
			// order and only for exchange mode 2; every other mode stores 0.
			orders.setGift_points(activity.getGift_points() * num);
			if("2".equals(jsonparam.getString("exchage_mode"))) {
				orders.setMail_points(activity.getMail_points());
			}else {
				orders.setMail_points(0.00);
			}
		}
		
		if(!StringUtils.isEmpty(jsonparam.get("exchangeBillno"))) {
			orders.setExchangeBillno(jsonparam.getString("exchangeBillno"));
		}
		// Unlike the fields above, rorderno is copied whenever the key exists, even if it is
		// empty. doSubmitBuycoupon looks existing orders up by this value.
		if(jsonparam.get("rorderno") != null) {
			orders.setRorderno(jsonparam.getString("rorderno"));	
		}
		orders.setCity(this.getParamWithCheck(jsonparam,"city",false,""));
		orders.setGh_state(this.getParamWithCheck(jsonparam,"gh_state",false,""));
		orders.setWxid(this.getParamWithCheck(jsonparam,"wxid",false,""));
		return orders;
	}
	
	/**
	 * Stamps the order and writes it. nsta 2021 is the value that every order query in this class
	 * filters on, so the open-order check and uptOrderStatus only see rows stored with it. tcrd
	 * and tmdd are Unix seconds.
	 */
	public void insertOrder(ActivityOrdersBean order) {
		
		order.setPh_timestamp(new Date());
		
		order.setNsta(2021L);
		order.setTcrd(new Date().getTime() / 1000);
		order.setTmdd(new Date().getTime() / 1000);
		FMybatisTemplate db = (FMybatisTemplate)this.getStorageOperations();
		db.insert(order);
	}

	/**
	 * Maps an order to one account log line. POINT uses the order's points with transtype 02.
	 * COUPON uses num × facevalue, so 2 × 10.0 gives 20.0 with transtype 01, and a refund num of
	 * -1 gives -10.0 with 02. CANCELCOUPON, CANCELING and CANCELREVERSE use transtypes 08, 09 and
	 * 10. Their amount is -1 for group "08", otherwise -facevalue, 0 and 0. Any other type leaves
	 * amount 0 and transtype null.
	 */
	public AccountLogBean createAccntLogFromOrder(ServiceSession session,ActivityOrdersBean orders,ActivityDefBean activity,
			String accnttype,String memo,String original_billno,String billno, String operator) {
		double amt=0.0;
		String type_id=null;
		String group_id=null;
		String transtype=null;
		AccountLogBean accntlog = new AccountLogBean();
		String op = ActivityConstant.ActivityAccntOp.get(orders.getEvent_type_code());
		if(accnttype.equalsIgnoreCase("POINT")) {
			amt = orders.getPoints();
			type_id = activity.getPoints_type_id();
			group_id = activity.getPoints_group_id();
			transtype = "02";
		}
		else if(accnttype.equalsIgnoreCase("COUPON")) {
			amt = PrecisionUtils.mul(orders.getNum(),activity.getFacevalue());
			type_id = orders.getCoupon_type_code();
			group_id = activity.getGroup_id();
			if(amt >= 0) {
				transtype = "01";
			}else {
				transtype = "02";
			}
		}else if(accnttype.equalsIgnoreCase("CANCELCOUPON")) {
			type_id = orders.getCoupon_type_code();
			group_id = activity.getGroup_id();
			transtype = "08";
			// The three cancel types call equalsIgnoreCase on the activity's group_id, so it must
			// be non-null for them.
			if(group_id.equalsIgnoreCase("08")) {
				amt = -1;
			}else {
				amt = -1 * activity.getFacevalue();
			}
		}else if(accnttype.equalsIgnoreCase("CANCELING")) {
			type_id = orders.getCoupon_type_code();
			group_id = activity.getGroup_id();
			transtype = "09";
			if(group_id.equalsIgnoreCase("08")) {
				amt = -1;
			}else {					
				amt = 0;
			}
		}else if(accnttype.equalsIgnoreCase("CANCELREVERSE")) {
			type_id = orders.getCoupon_type_code();
			group_id = activity.getGroup_id();
			transtype = "10";
			if(group_id.equalsIgnoreCase("08")) {
				amt = -1;
			}else {					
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
		accntlog.setTrans_id(UniqueID.getUniqueID());
		accntlog.setOccur_invno(orders.getInvno());
		accntlog.setOccur_term(orders.getTerm());
		
		// The work number prefers the caller's bill number, else the order number. The order
		// number below prefers the sale number. createReverseData renames both fields to work_no
		// and order_no.
		if(!StringUtils.isEmpty(billno)) {
			accntlog.setOccur_workno(billno);
		}else {
			accntlog.setOccur_workno(String.valueOf(orders.getPh_key()));
		}
	
		// Without an operator, the channel id is recorded as the user.
		if(!StringUtils.isEmpty(operator)) {
			accntlog.setUser_id(operator);
		}else {
			accntlog.setUser_id(orders.getChannel_id());
		}
		
		if(!StringUtils.isEmpty(orders.getSaleno())) {
			accntlog.setOccur_orderno(orders.getSaleno());
		}
		else {
			accntlog.setOccur_orderno(String.valueOf(orders.getPh_key()));
		}
		
		if(!StringUtils.isEmpty(orders.getEvent_id())) {
			accntlog.setGet_evt_id(orders.getEvent_id()+"");
		}
		
		// Coupon issues carry the cost amount and points and the get_evt_* fields. Every other
		// type records evt_* instead. CANCELCOUPON also negates the costs, so an amount of 30 and
		// 200 points become -30 and -200.
		if(accnttype.equalsIgnoreCase("COUPON")) {
			accntlog.setCost_amount(orders.getAmount());
			accntlog.setCost_point(orders.getPoints());
			accntlog.setZxrate(activity.getZxrate());
			accntlog.setGet_evt_id(String.valueOf(orders.getEvent_id()));
			accntlog.setGet_evt_scd(activity.getTpid());
		}else {
			if(accnttype.equalsIgnoreCase("CANCELCOUPON")) {
				accntlog.setCost_amount(-1 * orders.getAmount());
				accntlog.setCost_point(-1 * orders.getPoints());
			}			
			accntlog.setEvt_id(String.valueOf(orders.getEvent_id()));
			accntlog.setEvt_scd(activity.getTpid());
		}
		// Accnt_no "0" is the default. cancelCoupon and cancelCouponing overwrite it with the
		// original account number after this returns.
		accntlog.setDealtype("0");
		accntlog.setAccnt_no("0");
		accntlog.setIssue_date(DateUtils.gettoday());
		accntlog.setMemo(memo);
		accntlog.setOccur_sourceorderno(original_billno);
		return accntlog;
	}
	
	/**
	 * Returns urlkey unchanged; ent_id does not affect the result.
	 */
	public String getPointUrl(long ent_id,String urlkey) {
		
		//可改为根据租户变化的url
		return urlkey;
	}
	
	/**
	 * Posts one POINT log (transtype 02) to debit the member and returns the reverse payload, so
	 * callers can undo the debit if a later step fails. If the post itself throws, the reverse
	 * payload goes to senddeal under the point reverse key, and then a ServiceException with code
	 * 10000 carries the original message.
	 */
	public JSONObject subPoint(ServiceSession session,String channel_id,ActivityOrdersBean order, 
			ActivityDefBean activity,String memo,String original_billno,String billno, String operator) throws Exception {
		
		AccountLogBean log = this.createAccntLogFromOrder(session, order, activity,"POINT",memo,original_billno,billno, operator);
		
		JSONObject jsonaccnt = new JSONObject();
		JSONArray logs = new JSONArray();
		logs.add(log);
		jsonaccnt.put("channel_id", channel_id);
		jsonaccnt.put("accntloglist", logs);
		String Url = getPointUrl(session.getEnt_id(),POINTURLKEY);
		// The reverse payload is built before the remote call so the failure path below can use
		// it.
		JSONObject reverseData = createReverseData(log);
		
		try {
		 RestClientUtils.getRestUtils().sendRequest(session,Url, jsonaccnt.toJSONString(),"subPoint->");
		 return reverseData;
		}catch(Exception e) {
			activityexecute.senddeal(session, POINTURLKEY_REVERSEBYORDER, this.getPointUrl(session.getEnt_id(),POINTURLKEY_REVERSEBYORDER), reverseData);
			throw new ServiceException("10000", e.getMessage());
		}
	}
	
	/**
	 * Same as subPoint, but it posts a log the caller has already built, so the caller can adjust
	 * fields or transtype first.
	 */
	public JSONObject subPointLog(ServiceSession session,String channel_id,AccountLogBean log) throws Exception {
			
		JSONObject jsonaccnt = new JSONObject();
		JSONArray logs = new JSONArray();
		logs.add(log);
		jsonaccnt.put("channel_id", channel_id);
		jsonaccnt.put("accntloglist", logs);
		String Url = getPointUrl(session.getEnt_id(),POINTURLKEY);
		JSONObject reverseData = createReverseData(log);
		
		try {
		 RestClientUtils.getRestUtils().sendRequest(session, Url, jsonaccnt.toJSONString(),"subPoint->");
		 return reverseData;
		}catch(Exception e) {
			activityexecute.senddeal(session, POINTURLKEY_REVERSEBYORDER, this.getPointUrl(session.getEnt_id(),POINTURLKEY_REVERSEBYORDER), reverseData);
			throw new ServiceException("10000", e.getMessage());
		}
	}
	
	/**
	 * Posts a COUPON log and stores the service reply under "coupon" in rtndata, which
	 * submitorder_base copies into its response. If rtndata is null, a local object takes the
	 * reply and the caller does not see it. On failure the coupon reverse key is passed to
	 * senddeal as both key and URL argument.
	 */
	public JSONObject addCoupon(ServiceSession session,String channel_id,ActivityOrdersBean order, 
			ActivityDefBean activity,String memo,JSONObject rtndata,String original_billno,String billno, String operator) throws Exception {

		AccountLogBean log = this.createAccntLogFromOrder(session, order, activity,"COUPON",memo,original_billno, billno, operator);		
		JSONObject jsonaccnt = new JSONObject();
		JSONArray logs = new JSONArray();
		logs.add(log);
		jsonaccnt.put("channel_id", channel_id);
		jsonaccnt.put("accntloglist", logs);
		String Url = COUPONURLKEY;
		JSONObject reverseData = createReverseData(log);
		
		if(rtndata == null) {
			rtndata = new JSONObject();
		}
		
		try {
	     ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session,Url, jsonaccnt.toJSONString(),"addCoupon->");
	     rtndata.put("coupon",response.getData());
		 return reverseData;
		}catch(Exception e) {
			activityexecute.senddeal(session, COUPONURLKEY_REVERSEBYORDER, COUPONURLKEY_REVERSEBYORDER, reverseData);
			throw new ServiceException("10000", e.getMessage());
		}
	}
	
	/**
	 * Posts a CANCELCOUPON log (transtype 08) that carries the original bill and account numbers.
	 * With isDebug true the reply is stored and then an exception is thrown on purpose. The catch
	 * block then sends the reverse payload through senddeal, so the undo path runs after a real
	 * cancel. reverseorderonline_cancleOk passes the request's debug flag here.
	 */
	public JSONObject cancelCoupon(ServiceSession session,String channel_id,ActivityOrdersBean order, 
			ActivityDefBean activity,String memo,JSONObject rtndata,String original_billno, String accntno, Boolean isDebug) throws Exception {

		//冲账需要加入原订单号
		AccountLogBean log = this.createAccntLogFromOrder(session, order, activity,"CANCELCOUPON",memo,original_billno,null,null);
		//冲账,需要加入原账目编号
		log.setAccnt_no(accntno);
		JSONObject jsonaccnt = new JSONObject();
		JSONArray logs = new JSONArray();
		logs.add(log);
		jsonaccnt.put("channel_id", channel_id);
		jsonaccnt.put("accntloglist", logs);
		String Url = COUPONURLKEY;
		JSONObject reverseData = createReverseData(log);
		
		if(rtndata == null) {
			rtndata = new JSONObject();
		}
		
		try {
	     ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session,Url, jsonaccnt.toJSONString(),"cancelCoupon->");
	     rtndata.put("coupon",response.getData());
	     // isDebug is a Boolean and is unboxed here, so callers must pass a non-null value.
	     if(isDebug) {
	    	 throw new Exception("DEBUG EXCEPTION!");	    	 
	     }
		 return reverseData;
		}catch(Exception e) {
			activityexecute.senddeal(session, COUPONURLKEY_REVERSEBYORDER, COUPONURLKEY_REVERSEBYORDER, reverseData);
			throw new ServiceException("10000", e.getMessage());
		}
	}
	
	
	/**
	 * Marks or unmarks a coupon as being refunded. isRollback selects CANCELREVERSE (transtype 10)
	 * over CANCELING (09). The amount is -1 for group "08" and 0 otherwise, so other groups record
	 * the step without moving any value. The debug switch works as in cancelCoupon.
	 */
	public JSONObject cancelCouponing(ServiceSession session,String channel_id,ActivityOrdersBean order, 
			ActivityDefBean activity,String memo,JSONObject rtndata,String original_billno, String accntno,boolean isRollback, boolean isDebug) throws Exception {
		
		//冲账需要加入原订单号
		AccountLogBean log=new AccountLogBean();
		// The bean created just above is always replaced by one of these two branches.
		if(isRollback) {
			log = this.createAccntLogFromOrder(session, order, activity,"CANCELREVERSE",memo,original_billno,null,null);
		}else {			
			log = this.createAccntLogFromOrder(session, order, activity,"CANCELING",memo,original_billno,null,null);
		}
		//冲账,需要加入原账目编号
		log.setAccnt_no(accntno);
		JSONObject jsonaccnt = new JSONObject();
		JSONArray logs = new JSONArray();
		logs.add(log);
		jsonaccnt.put("channel_id", channel_id);
		jsonaccnt.put("accntloglist", logs);
		String Url = COUPONURLKEY;
		JSONObject reverseData = createReverseData(log);
		
		if(rtndata == null) {
			rtndata = new JSONObject();
		}
		
		try {	
	     ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session,Url, jsonaccnt.toJSONString(),"cancelCoupon->");
	     rtndata.put("coupon",response.getData());
	     if(isDebug) {
	    	 throw new Exception("DEBUG EXCEPTION!");	    	 
	     }
		 return reverseData;
		}catch(Exception e) {
			activityexecute.senddeal(session, COUPONURLKEY_REVERSEBYORDER, COUPONURLKEY_REVERSEBYORDER, reverseData);
			throw new ServiceException("10000", e.getMessage());
		}
	}
	
	/**
	 * Renames getKey to putKey in place. When getKey is absent nothing is added, so putKey stays
	 * absent too.
	 */
	private void setisnull(JSONObject jo,String getKey,String putKey) {
		
		if(jo.containsKey(getKey)) {
			jo.put(putKey, jo.get(getKey));
			jo.remove(getKey);
		}
	}
	/**
	 * Converts the log to JSON and renames its account-log names to the names this payload uses,
	 * for example occur_op to op, occur_orderno to order_no and trans_id to trans_no. It then
	 * wraps the result as the only entry of cust_accnt_reverses. Top-level channel_id, order_no,
	 * op, group_id and trans_id are read from the bean, not from the renamed entry.
	 */
	public JSONObject createReverseData(AccountLogBean log) {
		JSONObject result = new JSONObject();
		JSONArray arr = new JSONArray();
		
		JSONObject jo = (JSONObject) JSON.toJSON(log);
		
		setisnull(jo,"occur_op","op");
		setisnull(jo,"eff_date","min_date");
		setisnull(jo,"exp_date","max_date");
		setisnull(jo,"occur_corp","corp_id");
		setisnull(jo,"occur_buid","bu_id");
		setisnull(jo,"occur_term","term_id");
		setisnull(jo,"user_id","term_operator");
		setisnull(jo,"occur_invno","inv_no");
		setisnull(jo,"occur_orderno","order_no");
		setisnull(jo,"occur_workno","work_no");
		setisnull(jo,"transtype","trans_type");
		setisnull(jo,"occur_billid","billid");
		setisnull(jo,"trans_id","trans_no");
		setisnull(jo,"get_evt_id","getevtid");
		setisnull(jo,"get_evt_scd","getevtscd");
		setisnull(jo,"get_rule_id","getruleid");
		setisnull(jo,"occur_sourceorderno","original_billno");
		setisnull(jo,"occur_channel","channel_id");
		
		arr.add(jo);
		result.put("cust_accnt_reverses", arr);
		result.put("channel_id", log.getOccur_channel());
		result.put("order_no", log.getOccur_orderno());
		result.put("op", log.getOccur_op());
		result.put("group_id", log.getGroup_id());
		result.put("trans_id", log.getTrans_id());
		return result;
	}
	
	/**
	 * Offline entry point. For moduleid 8003306 the request carries a bill header bh with detail
	 * lines in custfldetail. Each line becomes its own submitorder_base call, with exchage_mode 3
	 * when bjdgdtype is "3" and 4 otherwise. Any other request is submitted as it is with is_done
	 * Y, so a type 1 order is completed in the same call.
	 */
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public ServiceResponse submitorderoffline(ServiceSession session, JSONObject jsonparam) throws Exception {

		if(jsonparam.containsKey("moduleid")&&jsonparam.get("moduleid").toString().equals("8003306")) {
			JSONArray result = new JSONArray();
			JSONObject bh = (JSONObject) jsonparam.get("bh");
			JSONArray det = (JSONArray) bh.get("custfldetail");
			JSONObject reqjson = new JSONObject();
			// Orders already stored for this bill are found by exchangeBillno, which createOrder
			// copies from the request. This makes a repeated import of the same bill detectable.
			Criteria criteria_order = Criteria.where("ent_id").is(bh.get("ent_id")).and("exchangeBillno").is(bh.get("billno"));
			Query query = new Query(criteria_order);
			FStorageOperations storage=null;
			storage = this.getStorageOperations();
			List<ActivityOrdersBean> list = storage.select(query,ActivityOrdersBean.class);
			if(list.size()>0&&!list.isEmpty()) {
				// When the stored orders match the detail lines in number, the bill counts as
				// fully imported and only "ok" is returned. When fewer are stored, lines whose
				// bjdgdid equals a stored order's coupon_type_code are dropped, and only the rest
				// are submitted.
				if(list.size()==det.size()) {
					result.add("ok");
					return ServiceResponse.buildSuccess(result);
				}else if(list.size()<det.size()) {
					List<String> list1 = new ArrayList<String>();
					for(ActivityOrdersBean db:list) {
						list1.add(db.getCoupon_type_code());
					}
					for(int i = 0 ; i<det.size();i++) {
						JSONObject data = det.getJSONObject(i);
						if(list1.contains(data.get("bjdgdid"))) {
							// Stepping i back after remove stops the next line, which shifted into
							// slot i, from being skipped. With lines [A, B, C] and A stored, A is
							// removed at i = 0, i goes to -1 and then 0, and B is checked next.
							det.remove(i);
							i--;
						}
					}
				}
			}
			// One request object is reused for every line. The per-line fields below overwrite the
			// previous line's values before each call.
			reqjson.put("ent_id", bh.get("ent_id"));
			reqjson.put("cid", bh.get("bjhcid"));
			reqjson.put("ctype", bh.get("bjhcusttype"));
			reqjson.put("amount", "0");
			reqjson.put("corp", bh.get("corpid"));
			reqjson.put("market", bh.get("mktid"));
			reqjson.put("mkt_name", bh.get("mktid_name"));
			reqjson.put("channel_id", bh.get("chid"));
			reqjson.put("exchangeBillno", bh.get("billno"));
			reqjson.put("isfl", bh.get("bjhchr1"));
			reqjson.put("channel_id", bh.get("chid"));
			reqjson.put("name", bh.get("bjhcustname"));
			reqjson.put("mobile", bh.get("Bjhmobile"));
			for(int i = 0 ; i<det.size();i++) {
				JSONObject data = det.getJSONObject(i);
				reqjson.put("event_id", data.get("bjdruleno"));
				if (data.get("bjdgdtype").equals("3")) {
					 reqjson.put("exchage_mode", "3");
				 }else {			
					 reqjson.put("exchage_mode", "4");
				 }
				reqjson.put("gift_points", data.get("bjdfljf"));
				reqjson.put("points", data.get("bjddhjf"));
				reqjson.put("num", data.get("bjdsl"));
				reqjson.put("operator", session.getUser_code());
				jsonparam.put("is_done", "Y");
				// ib_offline true skips the channel check and the open-order block, lets an
				// offline submit pass when the activity lookup finds nothing, and sends gift types
				// down the offline branch.
				ServiceResponse s = submitorder_base(session, reqjson,true);
				// The reply data is extended with the bill and line identifiers so the caller can
				// match each result to its detail line.
				JSONObject results = (JSONObject) s.getData();
				results.put("billno",bh.get("billno"));
				results.put("ent_id",bh.get("ent_id"));
				results.put("bjdruleno", data.get("bjdruleno"));
				results.put("bjdgdid", data.get("bjdgdid"));
				result.add(results);
			}
			return ServiceResponse.buildSuccess(result);
		}
		jsonparam.put("is_done", "Y");
		return submitorder_base(session, jsonparam,true);
	}
	
	
	/**
	 * Online entry point. is_done is removed so the order starts unpaid and is completed later
	 * through done. The repeat check is keyed on cid, event_id and channel_id of the request
	 * argument.
	 */
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	@CheckRepeatAnnotation(KeyArgIndex = 1, KeyName="cid,event_id,channel_id")
	public ServiceResponse submitorder(ServiceSession session, JSONObject jsonparam) throws Exception {
		//订单提交必须为N状态未支付
		jsonparam.remove("is_done");
		return submitorder_base(session, jsonparam,false);
	}
	
	/**
	 * Shared submit path. It validates input, resolves the member and loads the activity, then
	 * checks price and limits and builds the order. It reserves quantity with uptactivitynum and
	 * runs the type-specific steps. If any of those steps throws, the reservation is given back
	 * with the negated count and a ServiceException is thrown. A negative num marks a refund of a
	 * type 1 purchase.
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public ServiceResponse submitorder_base(ServiceSession session, JSONObject jsonparam,boolean ib_offline) throws Exception {
		
		if(session == null)
			return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","session");
		
		if(StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","param");
		}	
		
		if(!(jsonparam instanceof JSONObject))
			throw new ServiceException("10000","{0} is not JSONObject ","param in");
		
		String cid = this.getParamWithCheck(jsonparam, "cid", true, "");
		String ctype = this.getParamWithCheck(jsonparam, "ctype", true, "");
		String label = this.getParamWithCheck(jsonparam, "label", false, "");
		String channel_id = this.getParamWithCheck(jsonparam,"channel_id", true, "");
		String event_id = this.getParamWithCheck(jsonparam, "event_id", true, "");
		String original_billno = this.getParamWithCheck(jsonparam, "original_billno", false, "");
		String offlinebillno = this.getParamWithCheck(jsonparam, "exchangeBillno", false, "");
		String operator = this.getParamWithCheck(jsonparam, "operator", false, "");
		
		//判断会员
		jsonparam = activityexecute.checkCustomer(session, jsonparam);
		// cid is read again because checkCustomer returns the request object that is used from
		// here on.
		cid = this.getParamWithCheck(jsonparam, "cid", true, "");
		
		// is_done defaults to N. Only Y makes type 1 and type 5 orders complete within this call.
		String is_done = this.getParamWithCheck(jsonparam,"is_done", false, "N");
		
		// num must parse as a long. A negative value marks a refund: it drops the nsta filter and
		// ignores a failed checkactivity result.
		long ll_num = Long.valueOf(this.getParamWithCheck(jsonparam,"num", true, ""));
		boolean isRefund = ll_num < 0;
		FMybatisTemplate storage = null;
		
		// cflag defaults to "04", so a request without it passes. Any other value rejects the
		// member.
		String cflag = getParamWithCheck(jsonparam, "cflag", false, "04");
		if(!cflag.equalsIgnoreCase("04"))
			throw new ServiceException("10000","会员状态异常，不允许参与活动！");
		
		// Only online submits are checked against the channels the activity is shown on.
		if(!ib_offline) {
			//检查活动渠道
			ActivityShowChannelBean activityshowchannel = activityexecute.getActivityShowChannel(session,event_id,channel_id);
			if(StringUtils.isEmpty(activityshowchannel) && !ib_offline) {
				throw new ServiceException("10000","不符合活动条件");
			}
		}		
		//查询活动定义
		Criteria criteria = Criteria.where("event_id").is(jsonparam.getLong("event_id"))
				.and("ent_id").is(session.getEnt_id());
		// Refunds may point to an activity that no longer has nsta 2021, so the filter is only
		// added for purchases.
		if(!isRefund)  criteria = criteria.and("nsta").is(2021);
		Query query = new Query(criteria);
		ActivityDefBean activity =null;
		
		try {
		 storage = (FMybatisTemplate)this.getStorageOperations();
		 activity = storage.selectOne(query, ActivityDefBean.class);
		if(StringUtils.isEmpty(activity) && !ib_offline) {
			throw new ServiceException("10000","不符合活动条件");
		}
		
		// A type 8 activity ordered with amount 0 is handled as type 6 from here on. createOrder
		// copies the code, so the order is also stored as type 6.
		if(activity.getEvent_type_code().equals("8") && getParamWithCheck(jsonparam, "amount", false, 0.00)==0.0) {
			activity.setEvent_type_code("6");
		}
		
		}finally {
		  // The storage handle is released even when the lookup throws.
		  if(storage != null)
			 storage.destroy();
		}
		
		// The expiry of a type 1 activity is pushed back by the enterprise's ddays setting. With
		// 3, the date moves by 3 × 86,400,000 ms; the final 1000L makes the product long.
		if("1".equals(activity.getEvent_type_code())) {
			int ddays = getDelayDay(session);
			activity.setEvent_exp_date(new Date(activity.getEvent_exp_date().getTime()+ddays*24*60*60*1000L));
		}
		
		// A failed activity check only blocks purchases. Refunds go on regardless of the result.
		Map<String,Object> check = activityexecute.checkactivity(session,channel_id,cid, ll_num, activity, "obtaincoupon");
		if(!check.get("code").toString().equalsIgnoreCase("Y")) {
			if(!isRefund) {
			throw new ServiceException("10000",check.get("des").toString());
			}
		}
		
		//查询活动cash 与入参cash相等
		if(activity.getEvent_type_code().equals("1")) {
			getParamWithCheck(jsonparam, "amount", true, "0");
			if(Math.abs(jsonparam.getDouble("amount") - activity.getCash()*ll_num) >=0.0001)
				throw new ServiceException("10000","活动买券金额不匹配");
		}
		else  {
			//兑换,判断金额与积分
			if(ll_num <=0)
				throw new ServiceException("10000","数量{0}  ","num");
			
			if(activity.getEvent_type_code().equals("4")) {
				getParamWithCheck(jsonparam, "points", true, "0");
				// Type 4 compares points with Double.equals, so the value must equal activity
				// points × num exactly, for example 200 × 3 = 600.0.
				if(!jsonparam.getDouble("points").equals(activity.getPoints()*ll_num)) {
					throw new ServiceException("10000","活动兑券积分不匹配 ");
				}
			}else if(activity.getEvent_type_code().equals("5")) {
				getParamWithCheck(jsonparam, "amount", true, "0");
				getParamWithCheck(jsonparam, "points", true, "0");
			
				if(Math.abs(jsonparam.getDouble("amount") - activity.getCash()*ll_num) >=0.0001)
					throw new ServiceException("10000","活动买券金额不匹配");
				if(Math.abs(jsonparam.getDouble("points") - activity.getPoints()*ll_num) >=0.0001)
					throw new ServiceException("10000","活动买券积分不匹配");
			}
			else if(activity.getEvent_type_code().equals("6") || activity.getEvent_type_code().equals("7") || activity.getEvent_type_code().equals("8")) {
				getParamWithCheck(jsonparam, "exchage_mode", true, "");
				//如果为积分加钱兑换礼品则判断必传金额
				if(activity.getEvent_type_code().equals("8")) {
					getParamWithCheck(jsonparam, "amount", true, "0");
				}
				// For types 6 and 7, points must cover gift_points × num, plus mail_points for
				// mode 2, for example 100 × 2 + 15 = 215. Type 8 only requires that points and
				// amount are present.
				Double points = this.getParamWithCheck(jsonparam,"points",true,0.00);
				if(activity.getEvent_type_code().equals("6") || activity.getEvent_type_code().equals("7")) {
					String exchage_mode = jsonparam.getString("exchage_mode");
					if((exchage_mode.equals("1") || exchage_mode.equals("3"))  && ((points - activity.getGift_points() * ll_num) < 0)) {
						throw new ServiceException("10000","兑礼所需积分余额不足，请检查");
					}else if(exchage_mode.equals("2") && ((points - activity.getGift_points() * ll_num - activity.getMail_points()) < 0)) {
						throw new ServiceException("10000","兑礼所需积分余额不足，请检查");
					}
				}
			}else {				
				// Event types other than 1, 4, 5, 6, 7 and 8 are rejected before anything is
				// written.
				throw new ServiceException("10000","活动类型[{0}]错误",activity.getEvent_type_code());
			}
		}

		// Any N or P order of this member blocks a new online order. limit(1) is enough because
		// only existence matters. Offline submits skip this block.
		Criteria criteria_order = Criteria.where("ent_id").is(session.getEnt_id())
				.and("cid").is(cid)
				.and("nsta").is(2021)
				.and("order_status").in("N","P");
		Query query_order = new Query(criteria_order);
		query_order.limit(1);
		List<ActivityOrdersBean> listorder = this.getStorageOperations().select(query_order, ActivityOrdersBean.class);
		if(listorder.size() > 0&& !ib_offline) {
			throw new ServiceException("10000","存在有未支付的订单,请先支付未完成的订单后再试!");
		}
		
		//提交订单之前，要判断会员是否达活动上限
		ServiceResponse getlist = activityexecute.getlist(session,jsonparam);
		// Status 03 and 04 for this activity stop the order, according to the messages (overall
		// and daily limit). If getlist does not succeed, this check is skipped.
		if(ServiceResponse.SUCCESS.equalsIgnoreCase(getlist.getReturncode())) {
			JSONObject responseDate = (JSONObject) getlist.getData();
			JSONArray datalist = responseDate.getJSONArray("datalist");
			for(int i=0;i<datalist.size();i++) {
				JSONObject jsonObject = datalist.getJSONObject(i);
				if(event_id.equalsIgnoreCase(jsonObject.getString("event_id"))) {
					if("03".equalsIgnoreCase(jsonObject.getString("status"))) 
						throw new ServiceException("10000","用户已达活动上限");
					if("04".equalsIgnoreCase(jsonObject.getString("status"))) 
						throw new ServiceException("10000","用户已达当日活动上限");
				}				
			}
		}		
		//创建订单 num 负数为退买券
		ActivityOrdersBean orders = createOrder(session.getEnt_id(), cid, ctype, ll_num, activity, jsonparam);
		
		//累加活动数量
	    long upt = activityexecute.uptactivitynum(session, activity, ll_num);
		// A result below 1 is treated as the limit being reached. No order, point or coupon change
		// has been made yet, so nothing needs undoing.
		if(upt < 1)
			throw new ServiceException("10000","已达活动上限");
		
		activity.setTermdate(new Date());
		JSONObject jsonret = new JSONObject();
		JSONObject couponrtn = new JSONObject();
		// Reverse payloads from subPoint and addCoupon. The catch blocks below only use the point
		// payload.
		JSONObject reversePoint = null;
		JSONObject reverseCoupon = null;
		try {
			// Type 1: the order is stored first with status N. With is_done Y it moves from N to Y
			// through the conditional update, then the coupon is issued. Otherwise done completes
			// it later.
			if(activity.getEvent_type_code().equals("1")){
				insertOrder(orders);
				if(!isRefund) {
				  inslog("0", orders, activity, "买券下单");
				}
				else {
				  inslog("0", orders, activity, "退买券");
				}
				String memo = null;
				if(!isRefund) {
					memo = "买券";
				}
				else {
					memo = "退券";
				}	
				if(is_done.equals("Y")) {
					uptOrderStatus(session.getEnt_id(),orders.getChannel_id(),
							String.valueOf(orders.getPh_key()),orders.getOrder_status(),"Y");
					
					reverseCoupon = addCoupon(session, channel_id, orders, activity, memo, couponrtn,original_billno,offlinebillno, operator);
					inslog("1", orders, activity, "买券支付完成");
				}
			}else if(activity.getEvent_type_code().equals("4")){
				//兑换
				reversePoint = subPoint(session, channel_id, orders, activity, "券平台-积分兑券",null,offlinebillno, operator);
				orders.setOrder_status("P");
				try {
					reverseCoupon = addCoupon(session, channel_id, orders, activity, "积分兑券", couponrtn,null,offlinebillno, operator);
					
				}catch(Exception e) {
					activityexecute.senddeal(session, POINTURLKEY_REVERSEBYORDER, this.getPointUrl(session.getEnt_id(),POINTURLKEY_REVERSEBYORDER), reversePoint);
					throw new ServiceException("10000",e.getMessage());
				}
				orders.setOrder_status("Y");
				
				insertOrder(orders);
				inslog("1", orders, activity, "积分兑券");
				
			}else if(activity.getEvent_type_code().equals("5")){
				// Type 5: points are debited and the order is stored as P. With is_done Y it moves
				// from P to Y and the coupon is issued. Any failure after the debit sends the
				// point reverse.
				reversePoint = subPoint(session, channel_id, orders, activity, "券平台-积分兑券",null,offlinebillno, operator);
				orders.setOrder_status("P");
				try {
				insertOrder(orders);
				inslog("0", orders, activity, "积分加现金买券->下单");
				if(is_done.equals("Y")) {
					uptOrderStatus(session.getEnt_id(),orders.getChannel_id(),String.valueOf(orders.getPh_key()),orders.getOrder_status(),"Y");				
					reverseCoupon = addCoupon(session, channel_id, orders, activity, "买券", couponrtn,null,offlinebillno, operator);
					inslog("1", orders, activity, "买券支付完成");
				}
				}catch(Exception e) {
					activityexecute.senddeal(session, POINTURLKEY_REVERSEBYORDER, this.getPointUrl(session.getEnt_id(),POINTURLKEY_REVERSEBYORDER), reversePoint);
					throw new ServiceException("10000",e.getMessage());
				}
			}else if(activity.getEvent_type_code().equals("6") || activity.getEvent_type_code().equals("7") || activity.getEvent_type_code().equals("8")) {
				//兑换
				if(ib_offline) {
					if(orders.getPoints() > 0) {
						if (activity.getEvent_type_code().equals("6")) {
							reversePoint = subPoint(session, channel_id, orders, activity, "线下POS-兑换礼品",null,offlinebillno, operator);
						}else {
							reversePoint = subPoint(session, channel_id, orders, activity, "线下POS-预定商品",null,offlinebillno, operator);
						}
					}
					orders.setOrder_status("P");
					try {
						if (orders.getExchage_mode().equals("3")) {
							// A missing city is looked up from the market. getcity returns "" on
							// any failure, and the request is then sent with that empty city.
							String city = (!StringUtils.isEmpty(jsonparam.get("city"))) ? jsonparam.getString("city") : "";
							String mktid = (!StringUtils.isEmpty(jsonparam.get("market"))) ? jsonparam.getString("market") : "";
							if (city.equalsIgnoreCase("") && !mktid.equalsIgnoreCase("")) {
								city = getcity(mktid, session);
							}
							JSONObject jsonpara = new JSONObject();
							jsonpara.put("city", city);
							jsonpara.put("billno", orders.getPh_key());
							jsonpara.put("gbid", orders.getCoupon_type_code());
							jsonpara.put("qty", orders.getNum());
							jsonpara.put("cid", orders.getCid());
							jsonpara.put("event_id", orders.getEvent_id());
							ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session,
									"pshop.work.exchangecoupon", jsonpara.toJSONString());
							String returncode = response.getReturncode();
							if (!ServiceResponse.SUCCESS.equals(returncode)) {
								throw new ServiceException("10000", "{0}",
										response.getData());
							}
							String e_code = ((JSONObject) response.getData()).getString("ecode");
							orders.setOrder_status("Y");
							orders.setE_coupon_code(e_code);
						} else {
							// Offline goods lower stock quantity by num with nothing locked
							// (transid "4"). The online branch below instead locks num and leaves
							// quantity alone.
							this.updatestock(session, reversePoint, orders, -orders.getNum(), 0L, "4");
							orders.setOrder_status("Y");
						}
					} catch (Exception e) {
						// The point reverse is only sent when points were debited, matching the
						// guard on the debit above.
						if (orders.getPoints() > 0) {
							activityexecute.senddeal(session, POINTURLKEY_REVERSEBYORDER,
									this.getPointUrl(session.getEnt_id(), POINTURLKEY_REVERSEBYORDER), reversePoint);
						}
						throw new ServiceException("10000", e.getMessage());
					}
					insertOrder(orders);
					inslog("1", orders, activity, "线下POS-兑换礼品");
				}else {
					// getMarketList supplies a REAL market used for pickup and a CITY market used
					// for mail. When present, they replace the order's market before stock is
					// locked. The market reported back by updatestock is then stored.
					Map<String,String> check_mkts = activityexecute.getMarketList(session, jsonparam);
					String real_mkts = MapUtils.getString(check_mkts, "REAL");
					String city_mkts = MapUtils.getString(check_mkts, "CITY");
					if(orders.getPoints() > 0) {
						if (activity.getEvent_type_code().equals("6")) {
							reversePoint = subPoint(session,channel_id,orders,activity,"积分商城-兑换礼品" ,null,offlinebillno, operator);
						}else if(activity.getEvent_type_code().equals("8")) {
							reversePoint = subPoint(session,channel_id,orders,activity,"积分商城-加钱兑换礼品" ,null,offlinebillno, operator);
						}else {
							reversePoint = subPoint(session,channel_id,orders,activity,"积分商城-预定商品" ,null,offlinebillno, operator);
						}
					}
					orders.setOrder_status("P");
					try {
						// Status after this block: mode 3 gets Y from doIssueEcoupon, except type
						// 8, which stays P until paid. Mode 1 gets G and mode 2 gets M, except
						// type 8, which stays P. Any other mode gets Y.
						if (orders.getExchage_mode().equals("3")) {
							if(StringUtils.isEmpty(orders.getCity()))
								throw new ServiceException("10000","必须传入城市");
							if(!orders.getEvent_type_code().equals("8")) {
								doIssueEcoupon(session, orders);
							}
						} else if (orders.getExchage_mode().equals("1")) {
							//自取
							if(orders.getEvent_type_code().equals("6") || orders.getEvent_type_code().equals("8")) {
								if(!StringUtils.isEmpty(real_mkts))
									orders.setMarket(real_mkts);
								// updatestock with qty 0 and lockqty num reserves stock. deliver
								// later takes both qty and lock down by num, and unLockGiftStock
								// releases the lock when the order is cancelled.
								orders.setMarket(this.updatestock(session, reversePoint, orders, 0L, orders.getNum(), "5"));
							}
							if(!orders.getEvent_type_code().equals("8")) {
								orders.setOrder_status("G");
							}
						} else if (orders.getExchage_mode().equals("2")) {
							//邮寄
							if(orders.getEvent_type_code().equals("6") || orders.getEvent_type_code().equals("8")) {
								if(!StringUtils.isEmpty(city_mkts))
									orders.setMarket(city_mkts);
								orders.setMarket(this.updatestock(session, reversePoint, orders, 0L, orders.getNum(), "5"));
							}	
							if(!orders.getEvent_type_code().equals("8")) {
								orders.setOrder_status("M");
							}
						}else {
							orders.setOrder_status("Y");
						}
					} catch (Exception e) {
						getLogger().info("Exception:积分商城-兑换礼品:" + orders.getPoints());
						if (orders.getPoints() > 0) {
							activityexecute.senddeal(session, POINTURLKEY_REVERSEBYORDER,
									this.getPointUrl(session.getEnt_id(), POINTURLKEY_REVERSEBYORDER), reversePoint);
						}
						throw new ServiceException("10000", e.getMessage());
					}
					insertOrder(orders);
					inslog("1", orders, activity, "积分商城-兑换礼品");
				}
			}
			
		}catch(Exception e) {
		    // 更新活动累计流水
			activityexecute.uptactivitynum(session,activity,-1*ll_num);
			// The reserved count has just been given back. The inner message is kept, wrapped in a
			// ServiceException with code 10000.
			throw new ServiceException("10000",e.getMessage());
		}
		
		// The order number is returned in every successful case.
		jsonret.put("order_no", orders.getPh_key());

		// StringUtils.isEmpty on an object is only true for null or "", so "coupon" is always put.
		// It is null when no coupon was issued in this call.
		if(!StringUtils.isEmpty(couponrtn)) {
			jsonret.put("coupon", couponrtn.get("coupon"));
		}
		
		return ServiceResponse.buildSuccess(jsonret);
	}
	
	/**
	 * Completes a paid order found by channel and order number. Type 8 goes through doDoneGift and
	 * every other type through doDone. Both return early for status Y, so a second call for a
	 * completed order changes nothing.
	 */
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	@CheckRepeatAnnotation(KeyArgIndex = 1, KeyName="channel_id,order_no")
	public ServiceResponse done(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		if(session == null)
			return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","session");
		
		if(StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","param");
		}	
		
		if(!(jsonparam instanceof JSONObject))
			throw new ServiceException("10000","{0} is not JSONObject ","param in");
		
		if(StringUtils.isEmpty(jsonparam.get("channel_id")))
			 throw new ServiceException("10000","{0} is NULL ","channel_id");
		
		if(StringUtils.isEmpty(jsonparam.get("order_no")))
			 throw new ServiceException("10000","{0} is NULL ","order_no");
		
		String ls_channel = jsonparam.getString("channel_id");
		long   order_no = jsonparam.getLong("order_no");

		ActivityOrdersBean orders = orderSrv.getOrder(session.getEnt_id(),ls_channel, String.valueOf(order_no));
		if(orders == null)
			throw new ServiceException("10000","{0} 订单不存在 ",order_no);
		
		if(orders.getEvent_type_code().equals("8")) {
			doDoneGift(session,ls_channel,orders);
		}else {	
			doDone(session,ls_channel,orders);
		}
		return ServiceResponse.buildSuccess("完成");
	}
	
	/**
	 * Moves the order from its current status to Y and then issues the coupon. The conditional
	 * update comes first, so a concurrent second completion fails on the old-status match before a
	 * second coupon could be issued.
	 */
	private void doDone(ServiceSession session, String channel,ActivityOrdersBean orders) throws Exception {
		
		//判断订单状态是否已完成
		if(orders.getOrder_status().equalsIgnoreCase("Y"))
			return;
		
		// Only activities with nsta 2021 can complete orders here. A null result stops the call.
		ActivityDefBean activity = getActivityDef(session.getEnt_id(),orders.getEvent_id(),true);
		
		if(activity == null)
			throw new ServiceException("10000","{0} 活动不存在",orders.getEvent_id());
		
		//更新订单状态为Y
		this.uptOrderStatus(session.getEnt_id(),orders.getChannel_id(),
				String.valueOf(orders.getPh_key()),orders.getOrder_status(),"Y");			
			
		JSONObject couponrtn = new JSONObject();
		addCoupon(session, channel, orders, activity, "买券", couponrtn,null,null, null);
		//add log
		inslog("1", orders, activity, "买券支付完成");
			
	}
	
	/**
	 * Completes a paid type 8 order. Mode 3 issues the electronic coupon and sets Y, mode 1 sets
	 * G, mode 2 sets M, and other modes set Y. The old status is captured before these changes so
	 * the conditional update still matches the stored row. The e-coupon code is written too when
	 * present.
	 */
	private void doDoneGift(ServiceSession session, String channel,ActivityOrdersBean orders) throws Exception {
		
		//判断订单状态是否已完成
		if(orders.getOrder_status().equalsIgnoreCase("Y"))
			return;
		
		ActivityDefBean activity = getActivityDef(session.getEnt_id(),orders.getEvent_id(),true);
		
		if(activity == null)
			throw new ServiceException("10000","{0} 活动不存在",orders.getEvent_id());
		
		String oldStatus = orders.getOrder_status();
		if(orders.getExchage_mode().equals("3")) {
			doIssueEcoupon(session, orders);
		}else if (orders.getExchage_mode().equals("1")) {
			//更新订单状态为自取
			orders.setOrder_status("G");
		}else if (orders.getExchage_mode().equals("2")) {
			//更新订单状态为邮寄
			orders.setOrder_status("M");
		}else {
			orders.setOrder_status("Y");
		}
		//更新订单状态
		this.uptOrderStatus(session.getEnt_id(),orders.getChannel_id(),
				String.valueOf(orders.getPh_key()),oldStatus,orders.getOrder_status(),orders.getE_coupon_code());			
			
		//add log
		inslog("0", orders, activity, "积分加钱兑换礼品支付完成");
		
	}
	
	/**
	 * Asks pshop.work.exchangecoupon for qty codes of item gbid, with the order number as billno.
	 * On success it sets Y and the returned ecode on the bean only; the caller must persist them.
	 * Any other return code throws, with the reply data as the message.
	 */
	private void doIssueEcoupon(ServiceSession session, ActivityOrdersBean orders) throws Exception {
		JSONObject jsonpara = new JSONObject();
		jsonpara.put("city", orders.getCity());
		jsonpara.put("billno", orders.getPh_key());
		jsonpara.put("gbid", orders.getCoupon_type_code());
		jsonpara.put("qty", orders.getNum());
		jsonpara.put("cid", orders.getCid());
		jsonpara.put("event_id", orders.getEvent_id());
		ServiceResponse response =  RestClientUtils.getRestUtils().sendRequest(session, "pshop.work.exchangecoupon",jsonpara.toJSONString());
		String returncode = response.getReturncode();
		if(ServiceResponse.SUCCESS.equals(returncode)) {
			String e_code = ((JSONObject)response.getData()).getString("ecode");
			orders.setOrder_status("Y");
			orders.setE_coupon_code(e_code);
		}
		else {
			throw new ServiceException("10000","{0}",response.getData());
		}
	}

	/**
	 * Releases an electronic coupon through pshop.work.cancellockcoupon. Market "0" skips the
	 * call. Every failure, including a non-success return code, surfaces as ServiceException
	 * 10000.
	 */
	private void unIssueEcoupon(ServiceSession session, ActivityOrdersBean order) throws Exception {
		if(!order.getMarket().equals("0")) {
			JSONObject jsonpara = new JSONObject();
			jsonpara.put("ent_id", session.getEnt_id());
			jsonpara.put("mktid", order.getMarket());
			jsonpara.put("billno", order.getPh_key());
			jsonpara.put("cid", order.getCid());
			jsonpara.put("gbid", order.getCoupon_type_code());
			jsonpara.put("qty", order.getNum());
			
			try {
				ServiceResponse response =  RestClientUtils.getRestUtils().sendRequest(session, "pshop.work.cancellockcoupon",jsonpara.toJSONString());
				String returncode = response.getReturncode();
				if(!ServiceResponse.SUCCESS.equals(returncode)) {
					throw new ServiceException("10000","{0}",response.getData());
				}
			} catch (Exception e) {
				throw new ServiceException("10000",e.getMessage());
			}
		}
	}
	
	/**
	 * Returns gift stock through pshop.work.cancellockstock with transid "6". Mode 4 orders
	 * lowered quantity at submit, so num is added back to qty. Other modes release the lock, so
	 * num 2 sends qty 0 and lockqty -2. Market "0" skips the call.
	 */
	private void unLockGiftStock(ServiceSession session, ActivityOrdersBean order) throws Exception {
		if(!order.getMarket().equals("0")) {
			JSONObject jsonpara = new JSONObject();
			jsonpara.put("ent_id", session.getEnt_id());
			jsonpara.put("mktid", order.getMarket());
			jsonpara.put("billno", order.getPh_key());
			jsonpara.put("gbid", order.getCoupon_type_code());
			if(order.getExchage_mode().equals("4")) {
				jsonpara.put("qty", order.getNum());
				jsonpara.put("lockqty", 0);
			}else {
				jsonpara.put("qty", 0);
				jsonpara.put("lockqty", -order.getNum());
			}
			
			jsonpara.put("transid", "6");
			
			try {
				ServiceResponse response =  RestClientUtils.getRestUtils().sendRequest(session, "pshop.work.cancellockstock",jsonpara.toJSONString());
				String returncode = response.getReturncode();
				if(!ServiceResponse.SUCCESS.equals(returncode)) {
					throw new ServiceException("10000","{0}",response.getData());
				}
			} catch (Exception e) {
				throw new ServiceException("10000",e.getMessage());
			}
		}
	}
	
	/**
	 * Handles a buy-coupon request that may point to an existing order through rorderno. Without
	 * rorderno, or when no order with that rorderno and event_id exists, the request goes to
	 * submitorderoffline. Otherwise a log row is written, and with is_done Y the existing order
	 * moves to Y and the coupon is issued. The activity must have nsta 2021.
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	private ServiceResponse doSubmitBuycoupon(ServiceSession session, JSONObject jsonparam)  throws Exception{
		if(session == null)
			return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","session");
		
		if(StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","param");
		}	
		
		if(!(jsonparam instanceof JSONObject))
			throw new ServiceException("10000","{0} is not JSONObject ","param in");
		
		String original_billno = this.getParamWithCheck(jsonparam, "original_billno", false, "");
		String offlinebillno = this.getParamWithCheck(jsonparam, "exchangeBillno", false, "");
		String operator = this.getParamWithCheck(jsonparam, "operator", false, "");
		String channel_id = this.getParamWithCheck(jsonparam,"channel_id", true, "");
		
		JSONObject couponrtn = new JSONObject();
		FMybatisTemplate storage = null;
		try {
			storage = (FMybatisTemplate)this.getStorageOperations();
			//查询活动定义
			Criteria criteria = Criteria.where("event_id").is(jsonparam.getLong("event_id"))
					.and("nsta").is(2021).and("ent_id").is(session.getEnt_id());
			Query query = new Query(criteria);
			ActivityDefBean activity = storage.selectOne(query, ActivityDefBean.class);
			if(StringUtils.isEmpty(activity)) {
				throw new ServiceException("10000","不符合活动条件");
			}
			
			//判断是否存在订单
			if(jsonparam.get("rorderno") != null) {
				//判断是否存在旧单
				criteria = Criteria.where("ent_id").is(session.getEnt_id())
						.and("rorderno").is(jsonparam.getString("rorderno"))
						.and("event_id").is(jsonparam.getLong("event_id"));
				query = new Query(criteria);
				ActivityOrdersBean orders = storage.selectOne(query, ActivityOrdersBean.class);
				if(StringUtils.isEmpty(orders)) {
					//不存在，直接创建
					this.submitorderoffline(session, jsonparam);
				}
				else {
					// The sign of num picks the memo. Above 0 is a purchase; 0 or below is logged
					// as a refund.
					long ll_num = Long.valueOf(getParamWithCheck(jsonparam,"num", true, ""));
					if(ll_num >0) {
						inslog("0", orders, activity, "买券下单");
					}
					else {
						inslog("0", orders, activity, "退买券");
					}
					String memo = null;
					if(ll_num >0) {
						memo = "买券";
					}
					else {
						memo = "退券";
					}
					String is_done = getParamWithCheck(jsonparam,"is_done", false, "N");
					if(is_done.equals("Y")) {
						//更新订单状态为Y
						this.uptOrderStatus(session.getEnt_id(),orders.getChannel_id(),
								String.valueOf(orders.getPh_key()),orders.getOrder_status(),"Y");			
						addCoupon(session, channel_id, orders, activity, memo, couponrtn,original_billno,offlinebillno, operator);
						inslog("1", orders, activity, "买券支付完成");
					}					
				}
			}
			else {
				//没有原订单,直接创建
				this.submitorderoffline(session, jsonparam);
			}
		}finally {
			if(storage != null)
				 storage.destroy();
		}
		return ServiceResponse.buildSuccess("完成");
	}
	
	/**
	 * is_done is removed, so the existing-order branch only writes the log. New orders still get
	 * is_done Y from submitorderoffline.
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	@Override
	public ServiceResponse submitBuycoupon(ServiceSession session, JSONObject jsonparam) throws Exception {
		jsonparam.remove("is_done");
		return doSubmitBuycoupon(session,jsonparam);
	}
	
    /**
     * checkStatus adds the nsta 2021 filter. The cancel and refund paths pass false so they still
     * find activities that no longer carry it. doDone and doDoneGift treat a null result as a
     * missing activity.
     */
    public ActivityDefBean getActivityDef(long ent_id,long event_id,boolean checkStatus) {
		
		Criteria cr = Criteria.where("event_id").is(event_id)	
                 .and("ent_id").is(ent_id);
		
		// Criteria.and extends the same criteria chain, so cr includes the status filter even
		// though the returned value is not kept.
		if(checkStatus)
			cr.and("nsta").is(2021);
		Query qu = new Query(cr);
		FMybatisTemplate storage=(FMybatisTemplate)this.getStorageOperations();
		return storage.selectOne(qu, ActivityDefBean.class);
	}
    
	/**
	 * Conditional status change. The update matches channel, nsta, enterprise, order number and
	 * the expected old status. If another request changed the status first, no row matches and a
	 * ServiceException is thrown. post_date is set on every change; the e-coupon code only when
	 * one is given.
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public void uptOrderStatus(long ent_id,String channel_id,String order_no,String oldstatus,String newstatus,String eCoupon) {
		Criteria criteria = Criteria.where("channel_id").is(channel_id)	
				.and("nsta").is(2021)
                 .and("ent_id").is(ent_id)
                 .and("ph_key").is(order_no)
                 .and("order_status").is(oldstatus);
		Query query = new Query(criteria);
		FMybatisTemplate db = (FMybatisTemplate)this.getStorageOperations();
		
		Update upt = new Update();
		upt.set("post_date", new Date()); //完成时间，和邮寄日志
		upt.set("order_status", newstatus);
		if(!StringUtils.isEmpty(eCoupon)) {
			upt.set("e_coupon_code", eCoupon);
		}
		long rows = db.update(query, upt, ActivityOrdersBean.class);
		if(rows < 1) {
			throw new ServiceException("10000","更新订单状态失败：订单已变动,请刷新后重试!"+"{0}->{1}", oldstatus,newstatus);
		}
	}
	
	@Transactional(propagation=Propagation.REQUIRED)
	public void uptOrderStatus(long ent_id,String channel_id,String order_no,String oldstatus,String newstatus) {
		
		uptOrderStatus(ent_id, channel_id, order_no, oldstatus, newstatus, null);
	}
	
	/**
	 * Same conditional update as uptOrderStatus, which also stores the cancel remark. A status
	 * that changed in the meantime makes it throw.
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public void cancelOrderStatus(long ent_id,String cancel_by,String cancel_remark,String cancel_source,String channel_id,String order_no,String oldstatus,String newstatus) {
		Criteria criteria = Criteria.where("channel_id").is(channel_id)	
				.and("nsta").is(2021)
                 .and("ent_id").is(ent_id)
                 .and("ph_key").is(order_no)
                 .and("order_status").is(oldstatus);
		Query query = new Query(criteria);
		FMybatisTemplate db = (FMybatisTemplate)this.getStorageOperations();
		
		Update upt = new Update();
		upt.set("cancel_remark", cancel_remark);
		upt.set("post_date", new Date()); //完成时间，和邮寄日志
		upt.set("order_status", newstatus);
		long rows = db.update(query, upt, ActivityOrdersBean.class);
		if(rows < 1) {
			throw new ServiceException("10000","更新订单状态失败：订单已变动,请刷新后重试!");
		}
	}
	
	public void uptActivityNum(ServiceSession session,ActivityDefBean activity,long num) throws Exception {
		activityexecute.uptactivitynum(session, activity, num);
	}
	private void reverseByOrderno(ServiceSession session,long ent_id,String channel_id, String order_no) {
	}
	
	/**
	 * Asks the coupon service to reverse what was posted for an order, identified by order number,
	 * op, group and occur date, with the session user as user_id. Failures propagate to the
	 * caller.
	 */
	public void reverseByOrderno(ServiceSession session, String channel_id, String order_no, String group_id, String op,
			Date occur_date) throws Exception {
		String Url = "omp.activity.coupon.reversebyorder";
		JSONObject jsonaccnt = new JSONObject();
		jsonaccnt.put("op", op);
		jsonaccnt.put("channel_id", channel_id);
		jsonaccnt.put("occur_date", occur_date);
		jsonaccnt.put("order_no", order_no);
		jsonaccnt.put("group_id", group_id);
		jsonaccnt.put("user_id", session.getUser_code());
		
	    RestClientUtils.getRestUtils().sendRequest(session,Url, jsonaccnt.toJSONString(),"addCoupon->");
	}

	/**
	 * Undoes an order's side effects before its status changes. It releases stock locks for modes
	 * 1, 2 and 4 of types 4, 5, 6 and 8, and electronic coupons for mode 3 except type 8. It
	 * credits points back through addCancelPoint when the order carries any. Exceptions are
	 * wrapped as ServiceException 10000.
	 */
	public void cancelByOrderno(ServiceSession session, long ent_id, String channel_id, String order_no, String operator) throws Exception {

		JSONObject reversePoint=null;
		
		ActivityOrdersBean order = orderSrv.getOrder(ent_id, channel_id, order_no);
		ActivityDefBean activity = this.getActivityDef(ent_id, order.getEvent_id(),false);
		
		try {
		//积分兑券,积分兑券预订商品进行商品归还
		if((order.getEvent_type_code().equals("6") || order.getEvent_type_code().equals("4") || order.getEvent_type_code().equals("5") || order.getEvent_type_code().equals("8")) && order.getExchage_mode() != null) {
			//auto return gift
			if (order.getExchage_mode().equals("1") || order.getExchage_mode().equals("2") || order.getExchage_mode().equals("4")) {
				this.unLockGiftStock(session, order);
			} 
			if (order.getExchage_mode().equals("3") && !order.getEvent_type_code().equals("8")) {
				//电子券退券
				this.unIssueEcoupon(session, order);
			}
		}
		// auto return point
		if(order.getPoints() > 0) {			
			reversePoint = addCancelPoint(session,channel_id,order,activity,"取消订单",operator);
		}
		}catch(Exception e) {
			throw new ServiceException("10000",e.getMessage());
		}
	}

	/**
	 * Guards the status change in doCancelOrder. New status R needs a finished order: G or M for
	 * type 8, Y otherwise. C or A, for types other than 6 and 7, needs P for type 8 and N or P
	 * otherwise. For types 6 and 7, pickup needs G or P, mail needs M or P, and other modes pass.
	 * Any other new status throws.
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public void checkOrder(String neworderstatus,ActivityOrdersBean order) {
		//校验订单
		if(!"C".equalsIgnoreCase(neworderstatus) && !"A".equalsIgnoreCase(neworderstatus)) {
			if(!"R".equalsIgnoreCase(neworderstatus)) {
				throw new ServiceException("10000","退款失败2,错误的订单状态[{0}]!",neworderstatus);
			}
			if (order.getEvent_type_code().equals("8")) {
				if (!"G".equalsIgnoreCase(order.getOrder_status()) && !"M".equalsIgnoreCase(order.getOrder_status()))
					throw new ServiceException("10000", "退款失败1,订单状态已变动,请刷新重试!");
			}else if(!"Y".equalsIgnoreCase(order.getOrder_status())) {
				throw new ServiceException("10000","退款失败1,订单状态已变动,请刷新重试!");
			}
		}else if(!order.getEvent_type_code().equals("6") && !order.getEvent_type_code().equals("7")) {
			if(order.getEvent_type_code().equals("8")) {
				if(!"P".equalsIgnoreCase(order.getOrder_status()))
					throw new ServiceException("10000","取消失败1,订单状态已变动,请刷新重试!");
			}else if(!"N".equalsIgnoreCase(order.getOrder_status()) && !"P".equalsIgnoreCase(order.getOrder_status())) {
				throw new ServiceException("10000","取消失败3,订单状态已变动,请刷新重试!");
			}
		}else {
			//自取订单需为待自取或P状态
			if("1".equalsIgnoreCase(order.getExchage_mode()) && !"G".equalsIgnoreCase(order.getOrder_status())
					&& !"P".equalsIgnoreCase(order.getOrder_status())) {
				throw new ServiceException("10000","取消失败1,订单状态已变动,请刷新重试!");
			}
			//邮寄订单需为待邮寄或P状态
			if("2".equalsIgnoreCase(order.getExchage_mode()) && !"M".equalsIgnoreCase(order.getOrder_status())
					&& !"P".equalsIgnoreCase(order.getOrder_status())) {
				throw new ServiceException("10000","取消失败2,订单状态已变动,请刷新重试!");
			}
		}
	}
	
	/**
	 * Outcomes of checkPayStatus. SUCC makes doCancelOrder complete the order instead of
	 * cancelling it. FAIL stops the cancel without changes. IGNORE lets the cancel go ahead.
	 */
	private static interface PAYSTATUS {
		String SUCC = "SUCC";
		String FAIL = "FAIL";
		String IGNORE = "IGNORE";
	}
	/**
	 * Queries omw.pay.orderquery with the configured wechat_state and the order number as
	 * out_trade_no. It returns IGNORE when the service or state is not configured, or when any of
	 * return_code, result_code or trade_state is not SUCCESS. It returns SUCC when all three are
	 * SUCCESS, and FAIL when the call or the parsing throws.
	 */
	private String checkPayStatus(ActivityOrdersBean order) throws IOException {
		
		String urlStr = RestClientUtils.getRestUtils().queryServiceURI("omw.pay.orderquery");
		if(StringUtils.isEmpty(urlStr))
			return PAYSTATUS.IGNORE;
		
		if(StringUtils.isEmpty(this.getWechat_state()))
			return PAYSTATUS.IGNORE;
		
		JSONObject json = new JSONObject();
		json.put("state", this.getWechat_state());
		json.put("out_trade_no", order.getPh_key());
		try {
			JSONObject result = JSONObject.parseObject(HTTPUtils.postRequest(urlStr,json.toJSONString(), "UTF-8"));
			getLogger().info(json.toJSONString());
			getLogger().info(result.toJSONString());
			if(!this.getParamWithCheck(result, "return_code", false,"N/A").equalsIgnoreCase("SUCCESS"))
				return PAYSTATUS.IGNORE;
			
			if(!this.getParamWithCheck(result, "result_code", false,"N/A").equalsIgnoreCase("SUCCESS"))
				return PAYSTATUS.IGNORE;
			
			if(!this.getParamWithCheck(result, "trade_state", false,"N/A").equalsIgnoreCase("SUCCESS"))
				return PAYSTATUS.IGNORE;
			
			return PAYSTATUS.SUCC;
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return PAYSTATUS.FAIL;
		}
	}
	/**
	 * Cancels or refunds one order in a new transaction. After checkOrder, every type except 6
	 * first asks the payment service: a paid order is completed instead, and a failed query leaves
	 * it untouched. Otherwise side effects are undone and the status moves from the loaded status
	 * to neworderstatus. A log row is then written with trans 2 for gift types and 3 otherwise,
	 * and num is taken off the activity counter.
	 */
	@Transactional(propagation=Propagation.REQUIRES_NEW)
	public void doCancelOrder(ServiceSession session,long ent_id,String cancel_by,String cancel_remark,String cancel_source,String channel_id,String order_no,String neworderstatus, String operator) throws Exception {
		
		ActivityOrdersBean order = orderSrv.getOrder(ent_id, channel_id, order_no);
		String trans = null;
		
		if(order == null)
			throw new ServiceException("10000","{0} 订单不存在 ",order_no);
		
		ActivityDefBean activity = this.getActivityDef(ent_id, order.getEvent_id(),false);
		
		//判断订单状态
		checkOrder(neworderstatus,order);
		
		//兑换商品需要判断
		if(!order.getEvent_type_code().equals("6")) {
			String payStatus = checkPayStatus(order);
			if(payStatus.equalsIgnoreCase(PAYSTATUS.SUCC)) {
				if(order.getEvent_type_code().equals("8")) {
					doDoneGift(session,channel_id,order);
				}else {	
					doDone(session,channel_id,order);
				}
				return;
			}
			
			if(payStatus.equalsIgnoreCase(PAYSTATUS.FAIL)) {
				return;
			}
		}
		
		//退商品,退点，退券,电子券
		cancelByOrderno(session, ent_id, channel_id,order_no,operator);
		
		//更新订单状态
		this.cancelOrderStatus(ent_id, cancel_by, cancel_remark, cancel_source, channel_id, order_no, order.getOrder_status(), neworderstatus);			
		//插入log表
		if(order.getEvent_type_code().equals("6") || order.getEvent_type_code().equals("7") || order.getEvent_type_code().equals("8")) {
			//判断退券
			if(("1".equalsIgnoreCase(order.getExchage_mode()) || "4".equalsIgnoreCase(order.getExchage_mode())) && !"G".equalsIgnoreCase(order.getOrder_status())) {
				reverseByOrderno(session, ent_id, channel_id, order_no);
			}
			//判断退券
			if("2".equalsIgnoreCase(order.getExchage_mode()) && !"M".equalsIgnoreCase(order.getOrder_status())) {
				reverseByOrderno(session, ent_id, channel_id, order_no);
			}
			trans="2";
		}else {
			if(!"N".equalsIgnoreCase(order.getOrder_status()))
				reverseByOrderno(session, ent_id, channel_id, order_no);
			trans = "3";	
		}
		// The log memo is the display name of the new status.
		String memo = ActivityConstant.OrderStatusName.get(neworderstatus);
		//add log
		inslog(trans, order, activity, memo);	
		//减去当天的流水
		uptActivityNum(session,activity,-1 * order.getNum());
	}
	
	public void doBackOk(long ent_id,String channel_id,String order_no) {
		
	}
	
	/**
	 * Channel cancel request. The logged-in user name becomes cancel_by, and the target status is
	 * always C.
	 */
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public ServiceResponse cancelorder(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		if(session == null) {
			return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","session");
		}
			
		
		if(StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","param");
		}	
		
		if(!(jsonparam instanceof JSONObject))
			throw new ServiceException("10000","{0} is not JSONObject ","param in");
		
		if(StringUtils.isEmpty(jsonparam.get("channel_id")))
			 throw new ServiceException("10000","{0} is NULL ","channel_id");
		
		if(StringUtils.isEmpty(jsonparam.get("order_no")))
			 throw new ServiceException("10000","{0} is NULL ","order_no");
		
		String cancel_by = session.getUser_name(); //当前登录用户
		String cancel_remark = jsonparam.getString("cancel_remark");
		String cancel_source = jsonparam.getString("cancel_source");
		String ls_channel = jsonparam.getString("channel_id");
		long   order_no = jsonparam.getLong("order_no");
		String operator = this.getParamWithCheck(jsonparam, "operator", false, "");
		
		doCancelOrder(session,session.getEnt_id(),cancel_by,cancel_remark,cancel_source,ls_channel,String.valueOf(order_no),"C", operator);
		
		return ServiceResponse.buildSuccess("完成");
	}
	
	/**
	 * Sets Y for an order matched by nsta, enterprise and order number only, with no old-status
	 * condition. A failed update becomes a failure response instead of an exception.
	 */
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public ServiceResponse completeorder(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		if(session == null) {
			return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","session");
		}
			
		
		if(StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","param");
		}	
		
		if(!(jsonparam instanceof JSONObject))
			throw new ServiceException("10000","{0} is not JSONObject ","param in");
		
		if(StringUtils.isEmpty(jsonparam.get("order_no")))
			throw new ServiceException("10000","{0} is NULL ","order_no");
		
		long   order_no = jsonparam.getLong("order_no");
		
		FMybatisTemplate storage = null;
		try {
			storage = (FMybatisTemplate)this.getStorageOperations();
			Criteria cri = Criteria.where("nsta").is(2021)				
					 .and("ent_id").is(session.getEnt_id())
					 .and("ph_key").is(order_no);
			Query qur = new Query(cri);
			Update upt = new Update();
			upt.set("order_status", "Y");
			storage.update(qur, upt, ActivityOrdersBean.class);
		}
		catch(Exception e) {
			return ServiceResponse.buildFailure(session,"10000","订单完成失败");
		}
		finally {
			if(storage !=null)
				storage.destroy();
		}
		
		return ServiceResponse.buildSuccess("完成");
	}

	public void copyActToLog(ActivityDefBean activity,ActivityCustLogBean log) {
		
		log.setCoupon_name(activity.getCoupon_name());
		log.setCoupon_type_code(activity.getCoupon_type_code());
		log.setCoupon_type_name(activity.getCoupon_type_name());
		log.setEvent_id(activity.getEvent_id());
		log.setEvent_type_code(activity.getEvent_type_code());
		log.setEvent_type_name(activity.getEvent_type_name());
		log.setGroup_id(activity.getGroup_id());
	}
	
	/**
	 * The order number in the log is the order's ph_key.
	 */
	public void copyOrderTolog(ActivityOrdersBean orders,ActivityCustLogBean log) {
		
		log.setEnt_id(orders.getEnt_id());
		log.setChannel_id(orders.getChannel_id());
		log.setCid(orders.getCid());
		log.setNum(orders.getNum());
		log.setCusttype(orders.getCusttype());
		log.setPoints(orders.getPoints());
		log.setAmount(orders.getAmount());
		log.setOrder_no(orders.getPh_key());
		log.setTerm(orders.getTerm());
		log.setCorp(orders.getCorp());
		log.setMarket(orders.getMarket());
		log.setInvno(orders.getInvno());
		log.setTerm(orders.getTerm());
		log.setSaleno(orders.getSaleno());
		log.setTenantcode(orders.getTenantcode());
		log.setTenantname(orders.getTenantname());
	}
	/**
	 * Writes a customer log row that combines activity and order fields. In this class trans is 0
	 * when an order is placed, 1 on completion, 2 and 3 on cancel or refund, and 4 on delivery.
	 * Both trans ids are zeroed.
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public void inslog(String trans,ActivityOrdersBean order,ActivityDefBean activity,String memo) {
		
		ActivityCustLogBean log = new ActivityCustLogBean();
		copyActToLog(activity,log);
		copyOrderTolog(order,log);
		
		log.setTrans(trans);
		log.setTrans_type("01");
		log.setTrans_id(0L);
		log.setTrans_id2(0L);
		log.setMemo(memo);
		
		inslog(log);
	}
	
	/**
	 * A new key and timestamp are assigned on every call, so a bean reused for two calls becomes
	 * two rows.
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public void inslog(ActivityCustLogBean log) {
		
		FMybatisTemplate storage=(FMybatisTemplate)this.getStorageOperations();
		
		log.setPh_key(UniqueID.getUniqueID());
		log.setPh_timestamp(new Date());
		
		storage.insert(log);
	}

	/**
	 * Writes a log row built directly from request fields. The group is read from the key groupid.
	 * Corp, market, term, invno, saleno and both trans ids are set only when the request provides
	 * them.
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public void insertactivitycustlog(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		FMybatisTemplate storage=(FMybatisTemplate)this.getStorageOperations();
		try {	
		//保存日志
			ActivityCustLogBean log = new ActivityCustLogBean();
			log.setPh_key(UniqueID.getUniqueID());
			log.setPh_timestamp(new Date());
			log.setChannel_id(jsonparam.getString("channel_id"));
			log.setCusttype(jsonparam.getString("custtype"));
			log.setCid(jsonparam.getString("cid"));
			log.setCoupon_name(jsonparam.getString("coupon_name"));
			log.setCoupon_type_code(jsonparam.getString("coupon_type_code"));
			log.setCoupon_type_name(jsonparam.getString("coupon_type_name"));
			log.setEvent_type_code(jsonparam.getString("event_type_code"));
			log.setEvent_type_name(jsonparam.getString("event_type_name"));
			log.setNum(jsonparam.getLong("num"));
			log.setAmount(jsonparam.getLong("amount"));
			log.setPoints(jsonparam.getLong("points"));
			log.setTrans(jsonparam.getString("trans"));
			log.setEnt_id(session.getEnt_id());
			log.setEvent_id(jsonparam.getLong("event_id"));
			log.setOrder_no(jsonparam.getLong("order_no"));
			log.setMemo(jsonparam.getString("memo"));
			log.setTrans_type(jsonparam.getString("trans_type"));
			if(!StringUtils.isEmpty(jsonparam.get("trans_id"))) {
				log.setTrans_id(jsonparam.getLong("trans_id"));
			}
			if(!StringUtils.isEmpty(jsonparam.get("trans_id2"))) {
				log.setTrans_id2(jsonparam.getLong("trans_id2"));
			}
			log.setGroup_id(jsonparam.getString("groupid"));
			//如果换券
			if(!StringUtils.isEmpty(jsonparam.get("corp"))) {
				log.setCorp(jsonparam.getString("corp"));
			}
			//如果换券
			if(!StringUtils.isEmpty(jsonparam.get("market"))) {
				log.setMarket(jsonparam.getString("market"));
			}
			//如果换券
			if(!StringUtils.isEmpty(jsonparam.get("term"))) {
				log.setTerm(jsonparam.getString("term"));
			}
			//如果pos
			if(!StringUtils.isEmpty(jsonparam.get("invno"))) {
				log.setInvno(jsonparam.getLong("invno"));
			}
			//如果有小票号
			if(!StringUtils.isEmpty(jsonparam.get("saleno"))) {
				log.setSaleno(jsonparam.getString("saleno"));
			}
		
			storage.insert(log);
		}finally {
		  if(storage != null)
			 storage.destroy();
		}
	
	}
	
	/**
	 * Lists a member's orders through the select_activityorderlist mapper query. order_status and
	 * order_types accept comma-separated lists, which are turned into arrays. fields and
	 * order_fields have defaults, the latter being newest first.
	 */
	@Override
	public ServiceResponse getorderlist(ServiceSession session, JSONObject jsonparam) throws Exception {

		if(session == null) {
			return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","session");
		}
			
		
		if(StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","param");
		}	
		
		if(!(jsonparam instanceof JSONObject))
			throw new ServiceException("10000","{0} is not JSONObject ","param in");
		
		if(StringUtils.isEmpty(jsonparam.get("channel_id")))
			throw new ServiceException("10000","{0} is NULL ","channel_id");
		
		if(StringUtils.isEmpty(jsonparam.get("cid")))
			throw new ServiceException("10000","{0} is NULL ","cid");	
		
		SqlSessionTemplate db = this.getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		
		Map<String, Object> map = new HashMapCase();
		map.put("ent_id", session.getEnt_id());
		map.put("channel_id", jsonparam.getString("channel_id"));
		if(!StringUtils.isEmpty(jsonparam.get("cid"))) {
			map.put("cid", jsonparam.getString("cid"));}
		if(!StringUtils.isEmpty(jsonparam.get("order_status"))) {
			map.put("order_status", jsonparam.getString("order_status").split(","));}
		if(!StringUtils.isEmpty(jsonparam.get("mobile"))) {
			map.put("mobile", jsonparam.getString("mobile"));}
		if(!StringUtils.isEmpty(jsonparam.get("exchage_mode"))) {
			map.put("exchage_mode", jsonparam.getString("exchage_mode"));}
		if(!StringUtils.isEmpty(jsonparam.get("order_types"))) {
			map.put("order_types", jsonparam.getString("order_types").split(","));}			
		if(!StringUtils.isEmpty(jsonparam.get("fields"))) {
			map.put("fields", jsonparam.getString("fields"));}
		else {
			map.put("fields", "order_no,order_date,order_status,num,amount,"
					+ "points,event_points,event_pic_url,event_type_code,"
					+ "event_type_name,facevalue,promotion_type_code,"
					+ "promotion_type_name,simple_usage_desc,simple_usage_rule,"
					+ "validity_days,validity_edate,validity_mode,validity_sdate,"
					+ "cid,exchage_mode,post_address,receiver,mobile,express_company,express_number"
					+ ",e_coupon_code,gift_points,mail_points,mkt_name,coupon_type_code"
					+ ",coupon_type_name,cash,event_id");}
		if(!StringUtils.isEmpty(jsonparam.get("order_fields"))) {
			map.put("order_fields", jsonparam.getString("order_fields"));}
		else {
			map.put("order_fields", "order_date desc");}
		
		//分页处理
		int pageno = -1;
		int pagesize = 40;
		if(jsonparam.containsKey("page_no") && !StringUtils.isEmpty(jsonparam.get("page_no"))) {
			pageno = jsonparam.getInteger("page_no");
			// page_no below 1 becomes 1. Once page_size is given, a missing page_no also becomes
			// 1, so the result is paged.
			if(pageno <= 0) pageno = 1;
			jsonparam.remove("page_no");
		}
		if(jsonparam.containsKey("page_size") && !StringUtils.isEmpty(jsonparam.get("page_size"))) {
			pagesize = jsonparam.getInteger("page_size");
			// page_size 0 or below falls back to 40, and anything above 10000 is capped at 10000.
			if(pagesize <=0) pagesize = 40;
			if(pagesize > 10000) pagesize = 10000;
			jsonparam.remove("page_size");
			
			if(pageno <=0) pageno = 1;
		}
		
		RowBounds rowBounds =null;
		// Without a page number all rows are returned. page_no 3 with page_size 20 gives RowBounds
		// offset 40 and limit 20.
		if(pageno >= 1) {
			rowBounds = new RowBounds((pageno-1) * pagesize, pagesize);
		}
		
		StringBuffer total = new StringBuffer();
		JSONObject json=new JSONObject();
		// doQuery appends the total count to the buffer, either the full list size or the paged
		// total.
		List<Map<String, Object>> list = doQuery("select_activityorderlist",map,rowBounds,total);
		json.put("datalist", list);
		if(total.toString() != "")
			json.put("total_results", total.toString());
		else
			json.put("total_results", "0");
		
		return ServiceResponse.buildSuccess(json);
	}

	/**
	 * Reads one order with select_activityorderdetail. resttime is the seconds left of the
	 * timeout: with 30 minutes and an order placed 10 minutes ago, 1800 − 600 = 1200. It turns
	 * negative once the time has passed. Pickup orders also get the market address and shop hours
	 * when omp.work.getmktconfig is registered.
	 */
	@Override
	public ServiceResponse getorderdetail(ServiceSession session, JSONObject jsonparam) throws Exception {
		SimpleDateFormat sdfl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		if(session == null) {
			return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","session");
		}
		
		if(StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","param");
		}	
		
		if(!(jsonparam instanceof JSONObject))
			throw new ServiceException("10000","{0} is not JSONObject ","param in");
		
		if(StringUtils.isEmpty(jsonparam.get("channel_id")))
			throw new ServiceException("10000","{0} is NULL ","channel_id");
		
		if(StringUtils.isEmpty(jsonparam.get("order_no")))
			throw new ServiceException("10000","{0} is NULL ","order_no");		
		
		SqlSessionTemplate db = this.getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		
		Map<String, Object> map = new HashMapCase();
		map.put("ent_id", session.getEnt_id());
		map.put("channel_id", jsonparam.getString("channel_id"));
		if(!StringUtils.isEmpty(jsonparam.get("cid"))) {
			map.put("cid", jsonparam.getString("cid"));}
		map.put("order_no", jsonparam.getLong("order_no"));
		
		map = db.selectOne("select_activityorderdetail",map); 
		if(map != null && map.size()>0) {
			if(map.containsKey("order_date")) {
				// order_date must read as yyyy-MM-dd HH:mm:ss text, or parse throws.
				map.put("resttime",timeout_minute*60 - (new Date().getTime()-sdfl.parse(map.get("order_date").toString()).getTime())/1000);
			}
			if(map.containsKey("exchage_mode")) {
				if(map.get("exchage_mode").toString().equalsIgnoreCase("1")) {
					if(map.containsKey("market")) {
						String omp_work_getmktconfig_url=RestClientUtils.getRestUtils().queryServiceURI("omp.work.getmktconfig");
						if(!StringUtils.isEmpty(omp_work_getmktconfig_url)) {
							JSONObject param = new JSONObject();
							param.put("ent_id", session.getEnt_id());
							param.put("mktid", map.get("market").toString());
							ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session,"omp.work.getmktconfig",param.toJSONString());
							if(resp.getReturncode().equals(ServiceResponse.SUCCESS)) {
								JSONArray arr = ((JSONObject)resp.getData()).getJSONArray("mktconfig");
								if(arr.size() > 0) {
									JSONObject row = (JSONObject) arr.get(0);
									map.put("mkt_address", row.get("mkt_address"));
									map.put("mkt_shophours", row.get("mkt_shophours"));
								}
							}
						}
					}
				}
			}
			return ServiceResponse.buildSuccess(map);
		}
		else
			return ServiceResponse.buildSuccess(null);
	}
	
	/**
	 * Without RowBounds the full list is returned and its size is the total. With RowBounds the
	 * list is cast to the PageHelper Page to read the total before paging, so the query must be
	 * one that returns a Page.
	 */
	protected List<Map<String,Object>> doQuery(String queryid,Object param,RowBounds rowBounds,StringBuffer total) {
		
		FMybatisTemplate storage=null;
		
		try {
		storage=this.getStorageOperations(FMybatisTemplate.class);
		SqlSessionTemplate db=storage.getSqlSessionTemplate();
		
		if(rowBounds == null) {
			List<Map<String,Object>> list = db.selectList(queryid,param);
			total.append(list.size());
			return list;
		}
		
		List<Map<String,Object>> list =  db.selectList(queryid,param,rowBounds);
		if(total != null)
			total.append(((Page)list).getTotal());
		return list;
		
		}finally {
			if(storage != null)
				storage.destroy();
		}
	}
	
	/**
	 * Marks a gift or pre-order as handed out. For types 6 and 8 the locked stock is removed for
	 * good, with qty and lockqty both -num and transid "4". Mail orders record courier and
	 * tracking number and stay at S when the number is empty. Pickup orders record the tenant, and
	 * type 7 needs a handler.
	 */
	@Override
	public ServiceResponse deliver(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		if(session == null) {
			return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","session");
		}
		
		if(StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","param");
		}	
		
		if(!(jsonparam instanceof JSONObject))
			throw new ServiceException("10000","{0} is not JSONObject ","param in");
		
		// ib_offline defaults to true, and tenantcode is only required when it is false.
		Boolean ib_offline = (jsonparam.get("ib_offline")!=null) ? jsonparam.getBoolean("ib_offline") : true;
		String ls_channel = this.getParamWithCheck(jsonparam, "channel_id", true, "");
		String tenantcode = this.getParamWithCheck(jsonparam, "tenantcode", !ib_offline, "");
		String tenantname = this.getParamWithCheck(jsonparam, "tenantname",  false, "");
		String operation=null;
		
		long order_no = Long.parseLong(getParamWithCheck(jsonparam,"order_no", true, "0"));
		
		ActivityOrdersBean orders = orderSrv.getOrder(session.getEnt_id(),ls_channel, String.valueOf(order_no));
		if(orders == null)
			throw new ServiceException("10000","{0} 订单不存在 ",order_no);
		
		// An order already at Y is reported as done without another stock call.
		if(orders.getOrder_status().equalsIgnoreCase("Y"))
			return ServiceResponse.buildSuccess("完成");
		
		FMybatisTemplate storage = (FMybatisTemplate)this.getStorageOperations();
		Criteria criteria = Criteria.where("event_id").is(orders.getEvent_id())
				.and("ent_id").is(orders.getEnt_id());
		Query query = new Query(criteria);
		ActivityDefBean activity =null;
		
		try {
		 activity = storage.selectOne(query, ActivityDefBean.class);		
		
		if(StringUtils.isEmpty(activity)) {
			throw new ServiceException("10000","不符合活动条件");
		}
		
		SimpleDateFormat sdfl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");			
		Update upt = new Update();
		// post_date is parsed as yyyy-MM-dd HH:mm:ss. The default is now, formatted and then
		// parsed back.
		upt.set("post_date", sdfl.parse(getParamWithCheck(jsonparam, "post_date", false, sdfl.format(new Date()))));
		upt.set("deliverer", "["+session.getUser_code()+"]"+session.getUser_name());
		upt.set("order_status", "Y");
		//判断兑换方式
		if (orders.getEvent_type_code().equals("6") || orders.getEvent_type_code().equals("8")) {
			JSONObject jsonpara = new JSONObject();
			jsonpara.put("ent_id", session.getEnt_id());
			jsonpara.put("mktid", orders.getMarket());
			jsonpara.put("billno", orders.getPh_key());
			jsonpara.put("gbid", orders.getCoupon_type_code());
			jsonpara.put("qty",-orders.getNum());
			jsonpara.put("lockqty",-orders.getNum());
			jsonpara.put("transid","4");
			try {
				ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "pshop.work.lockstock",
						jsonpara.toJSONString());
				String returncode = response.getReturncode();
				if (!ServiceResponse.SUCCESS.equals(returncode)) {
					throw new ServiceException("10000", "{0}", response.getData());
				}
			} catch (Exception e) {
				throw new ServiceException("10000", e.getMessage());
			}
			if(orders.getExchage_mode().equals("2")) {
				String e_comp = this.getParamWithCheck(jsonparam, "express_company", false, "");
				String e_no = this.getParamWithCheck(jsonparam, "express_number", false, "");
				upt.set("express_company", e_comp);
				upt.set("express_number", e_no);
				if(StringUtils.isEmpty(e_no)) {
					upt.set("order_status", "S");
				}
				operation = "邮寄："+e_comp+"("+e_no+")";
			}else if(orders.getExchage_mode().equals("1")){
				operation = "客户自取";
				upt.set("tenantcode", tenantcode);
				upt.set("tenantname", tenantname);
			}
		}else if(orders.getEvent_type_code().equals("7")) {
			upt.set("handler", getParamWithCheck(jsonparam,"handler", true, ""));
			operation = "预订商品处理";
		}
		Criteria cri = Criteria.where("channel_id").is(ls_channel)	
				 .and("nsta").is(2021)
				 .and("ent_id").is(session.getEnt_id())
				 .and("ph_key").is(order_no);
		Query cur = new Query(cri);
		// This update matches channel, nsta, enterprise and order number. The stock change above
		// has already been sent by then.
		storage.update(cur,upt, ActivityOrdersBean.class);
		
		inslog("4",orders,activity,operation);
		}finally {
			if(storage != null)
				storage.destroy();
		}
		return ServiceResponse.buildSuccess("完成");
	}
	
	@Override
	public ServiceResponse deliveronline(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Forces the online path, so tenantcode becomes required.
		jsonparam.put("ib_offline", false);
		return deliver(session,jsonparam);
	}
	
	/**
	 * Credits the order's points back through the point service. It uses a CancelAccntLogFromOrder
	 * POINT log with transtype 01 and the order number prefixed with Q. Any exception sends the
	 * reverse payload to senddeal under the point reverse key and then throws.
	 */
	public JSONObject addPoint(ServiceSession session,String channel_id,ActivityOrdersBean order, 
			ActivityDefBean activity,String memo) throws Exception {

		AccountLogBean log = CancelAccntLogFromOrder(session, order, activity,"POINT",memo);
		
		JSONObject jsonaccnt = new JSONObject();
		JSONArray logs = new JSONArray();
		logs.add(log);
		jsonaccnt.put("channel_id", channel_id);
		jsonaccnt.put("accntloglist", logs);
		String Url = getPointUrl(session.getEnt_id(),POINTURLKEY);
		JSONObject reverseData = createReverseData(log);
		ServiceResponse response = null;
		
		try {
	     response = RestClientUtils.getRestUtils().sendRequest(session,Url, jsonaccnt.toJSONString(),"addPoint->");
	     String returncode = response.getReturncode();
	     Object val = response.getData();
	     
	     if(returncode.equals(0)) {
	    	 System.out.println(returncode);
	     }
		 return reverseData;
		}catch(Exception e) {
			activityexecute.senddeal(session, POINTURLKEY_REVERSEBYORDER, this.getPointUrl(session.getEnt_id(),POINTURLKEY_REVERSEBYORDER), reverseData);
			throw new ServiceException("10000",e.getMessage());
		}
	}
	
	/**
	 * Same credit as addPoint, but the log user is the operator or, without one, the channel. On
	 * failure the credit request itself is handed to senddeal under the forward point key.
	 */
	public JSONObject addCancelPoint(ServiceSession session,String channel_id,ActivityOrdersBean order, 
			ActivityDefBean activity,String memo,String operator) throws Exception {
		
		AccountLogBean log = CancelAccntLogFromOrder(session, order, activity,"POINT",memo);
		if(!StringUtils.isEmpty(operator)) {
			log.setUser_id(operator);
		}
		else {
			log.setUser_id(channel_id);
		}
		
		JSONObject jsonaccnt = new JSONObject();
		JSONArray logs = new JSONArray();
		logs.add(log);
		jsonaccnt.put("channel_id", channel_id);
		jsonaccnt.put("accntloglist", logs);
		String Url = getPointUrl(session.getEnt_id(),POINTURLKEY);
		JSONObject reverseData = createReverseData(log);
		ServiceResponse response = null;
		
		try {
	     response = RestClientUtils.getRestUtils().sendRequest(session,Url, jsonaccnt.toJSONString(),"addPoint->");
	     String returncode = response.getReturncode();
	     Object val = response.getData();
	     
	     if(returncode.equals(0)) {
	    	 System.out.println(returncode);
	     }
		 return reverseData;
		}catch(Exception e) {
			activityexecute.senddeal(session, POINTURLKEY, getPointUrl(session.getEnt_id(),POINTURLKEY), jsonaccnt);
			throw new ServiceException("10000",e.getMessage());
		}
	}
	
	/**
	 * Builds the return entry. POINT credits the order's points with transtype 01, against the 02
	 * of the debit. COUPON uses num × facevalue with transtype 02. The order number gets a Q
	 * prefix, so sale number 8801 becomes Q8801, which keeps it apart from the original debit's
	 * order number. Other types leave amount 0 and transtype null.
	 */
	public AccountLogBean CancelAccntLogFromOrder(ServiceSession session,ActivityOrdersBean orders,ActivityDefBean activity,
			String accnttype,String memo) {
		double amt=0.0;
		String type_id=null;
		String group_id=null;
		String transtype=null;
		AccountLogBean accntlog = new AccountLogBean();
		String op = ActivityConstant.ActivityAccntOp.get(orders.getEvent_type_code());
		if(accnttype.equalsIgnoreCase("POINT")) {
			amt = orders.getPoints();
			type_id = activity.getPoints_type_id();
			group_id = activity.getPoints_group_id();
			transtype = "01";
		}
		else if(accnttype.equalsIgnoreCase("COUPON")) {
			amt = PrecisionUtils.mul(orders.getNum(),activity.getFacevalue());
			type_id = orders.getCoupon_type_code();
			group_id = activity.getGroup_id();
			transtype = "02";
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
		accntlog.setTrans_id(UniqueID.getUniqueID());
		accntlog.setOccur_invno(orders.getInvno());
		accntlog.setOccur_term(orders.getTerm());
		accntlog.setOccur_workno(String.valueOf(orders.getPh_key()));
		if(!StringUtils.isEmpty(orders.getSaleno())) {
			accntlog.setOccur_orderno("Q".concat(orders.getSaleno()));
		}
		else {
			accntlog.setOccur_orderno("Q".concat(String.valueOf(orders.getPh_key())));
		}
		
		if(accnttype.equalsIgnoreCase("COUPON")) {
			accntlog.setCost_amount(orders.getAmount());
			accntlog.setCost_point(orders.getPoints());
			accntlog.setZxrate(activity.getZxrate());
			accntlog.setGet_evt_id(String.valueOf(orders.getEvent_id()));
			accntlog.setGet_evt_scd(activity.getTpid());
		}else {		
			accntlog.setEvt_id(String.valueOf(orders.getEvent_id()));
			accntlog.setEvt_scd(activity.getTpid());
		}
		accntlog.setDealtype("0");
		accntlog.setAccnt_no("0");
		accntlog.setIssue_date(DateUtils.gettoday());
		accntlog.setMemo(memo);
		return accntlog;
	}
	
	/**
	 * Calls pshop.work.lockstock for the order's item in its market: a positive lockqty reserves
	 * stock, and a negative qty removes it. Returns the service's fact_market, or the order's
	 * market when fact_market is absent or market is "0" and no call is made. On failure the point
	 * reverse is sent if points were debited, and then a ServiceException is thrown.
	 */
	public String updatestock(ServiceSession session,JSONObject reversePoint, ActivityOrdersBean orders, long qty, long lockqty, String transid) throws Exception {
		if(!orders.getMarket().equals("0")) {
			JSONObject jsonpara = new JSONObject();
			jsonpara.put("ent_id", session.getEnt_id());
			jsonpara.put("mktid", orders.getMarket());
			jsonpara.put("billno", orders.getPh_key());
			jsonpara.put("gbid", orders.getCoupon_type_code());
			jsonpara.put("qty", qty);
			jsonpara.put("lockqty",lockqty);
			jsonpara.put("transid",transid);
			try {
				
				ServiceResponse response =  RestClientUtils.getRestUtils().sendRequest(session, "pshop.work.lockstock",jsonpara.toJSONString());
				String returncode = response.getReturncode();
				if(!ServiceResponse.SUCCESS.equals(returncode)) {
					throw new ServiceException("10000","{0}",response.getData());
				}
				JSONObject data = (JSONObject) response.getData();
				return this.getParamWithCheck(data, "fact_market", false,orders.getMarket());
			} catch (Exception e) {
				if (orders.getPoints() > 0) {
					activityexecute.senddeal(session, POINTURLKEY_REVERSEBYORDER,
							this.getPointUrl(session.getEnt_id(), POINTURLKEY_REVERSEBYORDER), reversePoint);
				}
				throw new ServiceException("10000",e.getMessage());
			}
		}
		return orders.getMarket();
	}
	
	@Override
	@Transactional(propagation=Propagation.REQUIRED)
	public ServiceResponse reverseorderoffline(ServiceSession session, JSONObject jsonparam) throws Exception {
		//整单退货
		return reverseorder_base(session, jsonparam,true);
	}
	
	/**
	 * Voids an offline refund order of a buy-coupon activity, found by its sale number; the stored
	 * order must have a negative num. The counts are flipped back, the activity counter rises, and
	 * the order moves to T. The coupon service then reverses the postings under op "81". The sale
	 * number gets a D prefix, so repeating this call finds no order and returns OK.
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public ServiceResponse  reverseorder_base(ServiceSession session,JSONObject jsonparam,boolean ib_offline) throws Exception {
		
		if(session == null)
			return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","session");
		
		if(StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","param");
		}
		
		if(!(jsonparam instanceof JSONObject))
			throw new ServiceException("10000","{0} is not JSONObject ","param in");
		
		String original_billno =  getParamWithCheck(jsonparam,"original_billno", true, "");
		String channel_id = this.getParamWithCheck(jsonparam,"channel_id", true, "");
		
		FMybatisTemplate storage = null;		
		
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
				.and("saleno").is(original_billno)
				.and("channel_id").is(channel_id);
		Query query = new Query(criteria);
		List<ActivityOrdersBean> result = null;
		result = this.getStorageOperations().select(query, ActivityOrdersBean.class);
		// More than one order for the sale number fails. None is treated as already done.
		if(result.size() >1) {
			throw new ServiceException("10000","{0}订单未查询到或不唯一",original_billno);
		}
		
		if(result.size() ==0) {
			return ServiceResponse.buildSuccess("OK");
		}
		
		ActivityOrdersBean orders = result.get(0);
		//取出订单
		if (orders.getNum() >= 0) {
			throw new ServiceException("10000", "{0}订单不是有效的退买券单", original_billno);
		}
		//查询活动
		criteria = Criteria.where("event_id").is(orders.getEvent_id())
				.and("ent_id").is(session.getEnt_id());
		query = new Query(criteria);
		ActivityDefBean activity =null;
		
		try {
		 storage = (FMybatisTemplate)this.getStorageOperations();
		 activity = storage.selectOne(query, ActivityDefBean.class);
		if(StringUtils.isEmpty(activity)) {
			throw new ServiceException("10000","不符合活动条件");
		}
		
		}finally {
		  if(storage != null)
			 storage.destroy();
		}
		//判断活动
		if(!activity.getEvent_type_code().equals("1"))
			throw new ServiceException("10000","{0}订单不是买券活动", original_billno);
		
		// A refund of -2 coupons at -50.0 becomes num 2 and amount 50.0 on the bean. The stored
		// row keeps its values; only saleno and status are updated below.
		long ll_num = -orders.getNum();
		orders.setNum(-orders.getNum());
		orders.setAmount(-orders.getAmount());
		
		//累加活动数量
	    long upt = activityexecute.uptactivitynum(session, activity, ll_num);
		if(upt < 1)
			throw new ServiceException("10000","已达活动上限");
		
		activity.setTermdate(new Date());
		JSONObject jsonret = new JSONObject();
		JSONObject couponrtn = new JSONObject();
		JSONObject reversePoint = null;
		JSONObject reverseCoupon = null;
		try {
			if(activity.getEvent_type_code().equals("1")){
				//finance log
				inslog("0", orders, activity, "退券单冲正");
				String memo = "退券冲正";
				
				this.uptOrderStatus(session.getEnt_id(),orders.getChannel_id(),
						String.valueOf(orders.getPh_key()),orders.getOrder_status(),"T");	
				reverseByOrderno(session, channel_id, original_billno, activity.getGroup_id(),"81",orders.getPh_timestamp());
				inslog("1", orders, activity, "退券冲正完成");
				//订单的小票号加D前缀
				criteria = Criteria.where("channel_id").is(channel_id)	
						.and("nsta").is(2021)
		                 .and("ent_id").is(session.getEnt_id())
		                 .and("ph_key").is(orders.getPh_key());
				query = new Query(criteria);
				storage = (FMybatisTemplate)this.getStorageOperations();
				Update upd = new Update();
				upd.set("saleno", "D"+orders.getSaleno());
				long rows = storage.update(query, upd, ActivityOrdersBean.class);
				if(rows < 1) {
					throw new ServiceException("10000","冲正删除原退买券单失败!");
				}
			}
			
		}catch(Exception e) {
		    // 更新活动累计流水
			activityexecute.uptactivitynum(session,activity,-1*ll_num);
			throw new ServiceException("10000",e.getMessage());
		}
		
		jsonret.put("order_no", orders.getPh_key());

		// Nothing here fills couponrtn, so "coupon" is put as null.
		if(!StringUtils.isEmpty(couponrtn)) {
			jsonret.put("coupon", couponrtn.get("coupon"));
		}
		
		return ServiceResponse.buildSuccess(jsonret);
	}
	
	/**
	 * First step of an online refund; with rollback true it withdraws one instead. F or C orders
	 * return success at once. Gift types move to T, or on rollback from T back to M, G or Y by
	 * mode. Pickup and mail orders need G or M, e-coupon orders Y. Coupon types need Y or E, post
	 * only a CANCELING or CANCELREVERSE log, and keep their status.
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	@CheckRepeatAnnotation(KeyArgIndex = 1)
	public ServiceResponse reverseorderonline_cancling(ServiceSession session, JSONObject jsonparam) throws Exception {
		if(session == null)
			return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","session");
		
		if(StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","param");
		}
		if(!(jsonparam instanceof JSONObject))
			throw new ServiceException("10000","{0} is not JSONObject ","param in");
		
		String original_billno =  getParamWithCheck(jsonparam,"original_billno", true, "");
		String cid =  getParamWithCheck(jsonparam,"cid", true, "");
		String accntno = getParamWithCheck(jsonparam, "accntno",false, "");
		String channel_id = this.getParamWithCheck(jsonparam,"channel_id", true, "");
		Boolean isRollback = getParamWithCheck(jsonparam,"rollback", false, "false").equalsIgnoreCase("true");
		//DEBUG STATUS
		boolean isDebug = "abort".equalsIgnoreCase(session.getDebug_status());
		
		// original_billno is matched against the order number (ph_key), and exactly one order must
		// match.
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
				.and("ph_key").is(original_billno);
		Query query = new Query(criteria);
		List<ActivityOrdersBean> result = null;
		result = this.getStorageOperations().select(query, ActivityOrdersBean.class);
		if(result.size() !=1) {
			throw new ServiceException("10000","{0}订单未查询到或不唯一",original_billno);
		}
		
		ActivityOrdersBean orders = result.get(0);
		
		if ("F".equals(orders.getOrder_status()) || "C".equals(orders.getOrder_status())) {
			return ServiceResponse.buildSuccess("已退款完成!");
		}
		
		if(orders.getEvent_type_code().equals("6") || orders.getEvent_type_code().equals("7") || orders.getEvent_type_code().equals("8")) {
			if (isRollback) {
				if (!"T".equals(orders.getOrder_status())) {
					throw new ServiceException("10000", "订单状态不正确！");
				}
				String oriStatus = null;
				if ("2".equals(orders.getExchage_mode())) {
					oriStatus = "M";
				}else if ("1".equals(orders.getExchage_mode())) {
					oriStatus = "G";
				}else {
					oriStatus = "Y";
				}
				this.uptOrderStatus(session.getEnt_id(), orders.getChannel_id(),
						String.valueOf(orders.getPh_key()), orders.getOrder_status(), oriStatus);
			} else {
				if("T".equals(orders.getOrder_status())) {
					return ServiceResponse.buildSuccess("退款进行中");
				}
				if ("F".equals(orders.getOrder_status())){
					throw new ServiceException("10000","订单已退款！");
				}
				if (!"M".equals(orders.getOrder_status()) && !"G".equals(orders.getOrder_status())
						&& !"3".equals(orders.getExchage_mode())) {
					throw new ServiceException("10000","订单状态不正确，不需要退款！");
				}
				if(!"Y".equals(orders.getOrder_status()) && "3".equals(orders.getExchage_mode())){
					throw new ServiceException("10000","订单状态不正确，不需要退款！");
				}
				uptOrderStatus(session.getEnt_id(),orders.getChannel_id(),
							String.valueOf(orders.getPh_key()),orders.getOrder_status(),"T");
			}
		}
		else {
			if(!"Y".equals(orders.getOrder_status()) && !"E".equals(orders.getOrder_status())) {
				throw new ServiceException("10000","券尚未购买成功，不需要退款！",accntno);
			}
			ActivityDefBean act = this.getActivityDef(orders.getEnt_id(), orders.getEvent_id(),false);
			JSONObject rtndata = null;
			String memo = isRollback ? "线上申请退款撤回" : "线上申请退款";
			cancelCouponing(session,channel_id,orders,act,memo,rtndata,original_billno,accntno,isRollback,isDebug);
		}
		return ServiceResponse.buildSuccess("标记退款中成功");
		}
		
	/**
	 * Completes a refund. Gift types release stock or the electronic coupon, credit points if
	 * allowed, move to F, write a log and take num off the counter. Coupon types refund one coupon
	 * per call: cancelCoupon posts the negative entry, and points for one unit are credited, so
	 * 300 points over 3 coupons credits 100. rtnnum rises by one, and the status becomes E until
	 * rtnnum reaches num, then F (num 3: E, E, F).
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	@CheckRepeatAnnotation(KeyArgIndex = 1)
	public ServiceResponse reverseorderonline_cancleOk(ServiceSession session, JSONObject jsonparam) throws Exception {
		if(session == null)
			return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","session");
		
		if(StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","param");
		}
		if(!(jsonparam instanceof JSONObject))
			throw new ServiceException("10000","{0} is not JSONObject ","param in");
		
		SimpleDateFormat sdfl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String original_billno =  getParamWithCheck(jsonparam,"original_billno", true, "");
		String cid =  getParamWithCheck(jsonparam,"cid",true, "");
		String channel_id = this.getParamWithCheck(jsonparam,"channel_id", true, "");
		Boolean isDebug = getParamWithCheck(jsonparam,"debug", false, "false").equalsIgnoreCase("true");
		// refund_point defaults to Y, so points are credited unless the request says otherwise.
		Boolean isRefund_point = getParamWithCheck(jsonparam,"refund_point", false, "Y").equalsIgnoreCase("Y");
		
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
				.and("ph_key").is(original_billno);
		Query query = new Query(criteria);
		List<ActivityOrdersBean> result = null;
		result = this.getStorageOperations().select(query, ActivityOrdersBean.class);
		if(result.size() !=1) {
			throw new ServiceException("10000","{0}订单未查询到或不唯一",original_billno);
		}
		
		ActivityOrdersBean orders = result.get(0);
		
		if("F".equals(orders.getOrder_status()) || "C".equals(orders.getOrder_status())) {
			return ServiceResponse.buildSuccess("已退款完成!");
		}
		
		ActivityDefBean act = this.getActivityDef(orders.getEnt_id(), orders.getEvent_id(),false);
		//购买方式
		if(orders.getEvent_type_code().equals("6") || orders.getEvent_type_code().equals("7") || orders.getEvent_type_code().equals("8")) {
			//取券
			if(isSelfTakeOrder(orders) || isExpressOrder(orders)) {
				unLockGiftStock(session, orders);
			}

			if(isEcouponOrder(orders)) {
				unIssueEcoupon(session, orders);
			}
			//补充积分
			if(isRefund_point && orders.getPoints() > 0) {
				addPoint(session,channel_id,orders,act,"线上申请退款");
			}
			
			this.uptOrderStatus(session.getEnt_id(),orders.getChannel_id(),
					String.valueOf(orders.getPh_key()),orders.getOrder_status(),"F");
			
			String memo = ActivityConstant.OrderStatusName.get("F");
			inslog("2",orders,act,memo);
			activityexecute.uptactivitynum(session,act,-1 * orders.getNum());
		}
		else {
			//回退活动
			String accntno = getParamWithCheck(jsonparam,"accntno", true, "");
			
			if(!"Y".equals(orders.getOrder_status()) && !"E".equals(orders.getOrder_status())) {
				throw new ServiceException("10000","券尚未购买成功，不需要退款！",accntno);
			}
			
			JSONObject rtndata = null;
			//todo 需校验用户id与订单是否一致
			cancelCoupon(session,channel_id,orders,act,"线上申请退款",rtndata,original_billno,accntno, isDebug);
			//补充积分
			if(isRefund_point && orders.getPoints() > 0) {
				// The per-unit value replaces points on the bean before addPoint, so only one
				// coupon's share is credited.
				orders.setPoints(PrecisionUtils.doubleConvert(orders.getPoints()/orders.getNum(),2));
				addPoint(session,channel_id,orders,act,"线上申请退款");
			}
			
			Update upt = new Update();
			upt.set("rtnnum", orders.getRtnnum()+1L);
			if(orders.getRtnnum() + 1 >= orders.getNum()){
				upt.set("order_status", "F");
				upt.set("cancel_remark", "线上申请退款完成:".concat(sdfl.format(new Date())));
			}else {
				upt.set("order_status", "E");
				upt.set("cancel_remark", "线上申请部分退款:".concat(sdfl.format(new Date())));
			}
			
			// This update reuses the lookup query, so it matches by enterprise and order number
			// without any status condition.
			getStorageOperations().update(query, upt, ActivityOrdersBean.class);
			
			String memo = ActivityConstant.OrderStatusName.get("F");
			inslog("2",orders,act,memo);
			activityexecute.uptactivitynum(session,act,-1L);
		}
		return ServiceResponse.buildSuccess("退款成功");
	}

	/**
	 * Reads the enterprise parameter ddays. A missing or empty value gives 0, and non-numeric text
	 * throws NumberFormatException.
	 */
	private int getDelayDay(ServiceSession session) {

		int ret = 0;
		long entid = session.getEnt_id();
		String str = GlobParaEnt.getvalue(entid, "ddays");
		if(!StringUtils.isEmpty(str)) {
			ret = Integer.parseInt(str) ;
		}
		return ret;
	}
	
	/**
	 * Looks up the market's city through omp.work.getmktconfig. Any failure, non-success reply or
	 * empty list gives "".
	 */
	private String getcity(String mktid,ServiceSession session) {
		String result = "";
		JSONObject param = new JSONObject();
		param.put("ent_id", session.getEnt_id());
		param.put("mktid", mktid);
		try {
			ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session,"omp.work.getmktconfig",param.toJSONString());
			if(resp.getReturncode().equals(ServiceResponse.SUCCESS)) {
				JSONArray arr = ((JSONObject)resp.getData()).getJSONArray("mktconfig");
				if(arr.size() > 0) {	
					result = arr.getJSONObject(0).getString("city");
				}else {
					result = "";
				}
			}
			else {
				result = "";
			}
		}catch(Exception e) {
			result = "";
		}
		return result;
	}
	
	/**
	 * Requires accnt_no, cid, combcouponcode and event_id before delegating. The data may be null
	 * when the activity or order is not found.
	 */
	public ServiceResponse checkReverseComb(ServiceSession session, JSONObject jsonparam) throws Exception {
		if(session == null)
			return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","session");
		
		if(StringUtils.isEmpty(jsonparam))
				return ServiceResponse.buildFailure(session,"10000","{0} is NULL ","param");
		
		if(StringUtils.isEmpty(jsonparam.get("accnt_no")))
			throw new ServiceException("10000","{0} is NULL ","accnt_no");
		if(StringUtils.isEmpty(jsonparam.get("cid")))
			throw new ServiceException("10000","{0} is NULL ","cid");
		if(StringUtils.isEmpty(jsonparam.get("combcouponcode")))
			throw new ServiceException("10000","{0} is NULL ","combcouponcode");
		if(StringUtils.isEmpty(jsonparam.get("event_id")))
			throw new ServiceException("10000","{0} is NULL ","event_id");
		return ServiceResponse.buildSuccess(doCheckReverseComb(session, jsonparam));
	}
	
	/**
	 * Returns null when the activity or the given order is not found. With orderno, cost_point and
	 * cost_amount are per unit, so points 300 and amount 90 over num 3 give 100 and 30. The
	 * account list and related fields from omp.activity.getCombAccntReated are added only when
	 * that call succeeds.
	 */
	public JSONObject doCheckReverseComb(ServiceSession session, JSONObject jsonparam) throws Exception {
		JSONObject result = new JSONObject();
		Map<String,Object> map = new HashMapCase();
		map.put("event_id",jsonparam.get("event_id"));
		map.put("tid",jsonparam.get("combcouponcode"));
		map.put("ent_id", session.getEnt_id());
		SqlSessionTemplate db = this.getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		map = db.selectOne("select_activityinfo",map); 
		if(map == null || map.size() == 0) 
			return null;

		if(!StringUtils.isEmpty(jsonparam.get("orderno"))) {
			map.clear();
			map.put("ent_id", session.getEnt_id());
			map.put("cid", jsonparam.getString("cid"));
			map.put("order_no", jsonparam.getLong("orderno"));
			
			map = db.selectOne("select_activityorderdetail",map); 
			if(map == null || map.size() == 0) 
				return null;
			
			result.put("cost_point",Double.parseDouble(map.get("points").toString())/Double.parseDouble(map.get("num").toString()));
			result.put("cost_amount",Double.parseDouble(map.get("amount").toString())/Double.parseDouble(map.get("num").toString()));
		}
		
		JSONObject json = new JSONObject();
		json.put("combcouponcode", jsonparam.get("combcouponcode"));
		json.put("cid", jsonparam.getString("cid"));
		json.put("event_id", jsonparam.get("event_id"));
		ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session,"omp.activity.getCombAccntReated",json.toJSONString());
		if(resp.getReturncode().equals(ServiceResponse.SUCCESS)) {
			JSONObject accountdata = (JSONObject) resp.getData();
			result.put("accountlist", accountdata.getJSONArray("accountlist"));
			result.put("exp_date", accountdata.getString("exp_date"));
			result.put("canreturn", accountdata.getString("canreturn"));
			result.put("combcouponcode", accountdata.getString("combcouponcode"));
			result.put("combcouponcode_name", accountdata.getString("combcouponcode_name"));
	
		}
		return result;
	}
	
	@CheckRepeatAnnotation(KeyArgIndex = 1)
	@Override
	public ServiceResponse refund_apply(ServiceSession session, JSONObject jsonparam) throws Exception {
		return reverseorderonline_cancling(session, jsonparam);
	}
	
	@CheckRepeatAnnotation(KeyArgIndex = 1)
	@Override
	public ServiceResponse refund_done(ServiceSession session, JSONObject jsonparam) throws Exception {
		return reverseorderonline_cancleOk(session, jsonparam);
	}
	
	@CheckRepeatAnnotation(KeyArgIndex = 1)
	@Override
	public ServiceResponse refund_cancel(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Setting rollback makes reverseorderonline_cancling withdraw a pending refund instead of
		// starting one.
		jsonparam.put("rollback", "true");
		return reverseorderonline_cancling(session, jsonparam);
	}
	
}
