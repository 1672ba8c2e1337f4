/*
 * Handles activity orders for coupon purchases and other activity types: it submits orders online
 * or offline, cancels them, lists and shows them, changes their status and reports payment state.
 * submitorder and submitorderoffline both lead into submitorder_base. That method checks the
 * request through the argument, definition, join-limit and execution services, inserts the order
 * and then runs the activity. The offline path for moduleid 8003306 calls submitorder_base once
 * per line of a bill, then books the summed points against the member account and records stock
 * for the created orders. Status changes go through uptOrderStatus, which succeeds only while the
 * stored status still equals the expected old status.
 */
package com.calnotor.omp.activityRefactor.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.Cache.CheckRepeatAnnotation;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.GlobParaEnt;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omc.accnt.AccountLogBean;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.activity.component.HTTPUtils;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;
import com.calnotor.omp.activity.entity.ActivityShowChannelBean;
import com.calnotor.omp.activityRefactor.dto.ActivityCreateOrderArgs;
import com.calnotor.omp.activityRefactor.service.IActivityArgsService;
import com.calnotor.omp.activityRefactor.service.IActivityAssembleOrderService;
import com.calnotor.omp.activityRefactor.service.IActivityCacheOperateService;
import com.calnotor.omp.activityRefactor.service.IActivityDefService;
import com.calnotor.omp.activityRefactor.service.IActivityExeService;
import com.calnotor.omp.activityRefactor.service.IActivityJoinLimitService;
import com.calnotor.omp.activityRefactor.service.IActivityOrderService;
import com.calnotor.omp.activityRefactor.service.IBuyCouponService;
import com.calnotor.omp.activityRefactor.utils.ConstantsUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.session.RowBounds;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Spring-injected services do the validation, persistence and execution. The component itself
 * holds only the customer-check flags, the payment timeout and the payment state value, and every
 * call on the instance shares them.
 */
public class BuyCouponOrderComponent extends BasicComponent {
	private static final Log			logger										= LogFactory
			.getLog(BuyCouponOrderComponent.class);

	@Autowired
	IBuyCouponService					buyCouponService;
	@Autowired
	IActivityExeService					activityExeService;
	@Autowired
	IActivityDefService					activityDefService;
	@Autowired
	IActivityOrderService				activityOrderService;
	@Autowired
	IActivityArgsService				activityArgsService;
	@Autowired
	IActivityJoinLimitService			activityJoinLimitService;
	@Autowired
	GlobParaEnt							globparaent;
	@Autowired
	IActivityAssembleOrderService		activityAssembleOrderService;
	@Autowired
	IActivityCacheOperateService		activityCacheOperateService;
	@Value("${calnotor.omp.activity.ischeckcustomer:Y}")
	private String						is_check_customer							= "Y";
	@Value("${calnotor.omp.activity.ischeckcustomerflag:N}")
	private String						is_check_customer_flag						= "N";

	/**
	 * Service key that proceaddcoupon resolves through RestClientUtils to post the account log
	 * list.
	 */
	public static final String			COUPONURLKEYYZ								= "omp.activity.couponyz";
	/**
	 * Sent as the state field of both the payment search request and the update request in
	 * updatePayStatus.
	 */
	public String						wechat_state;

	public String getWechat_state() {
		return wechat_state;
	}

	public void setWechat_state(String wechat_state) {
		this.wechat_state = wechat_state;
	}

	public String getIs_check_customer_flag() {
		return is_check_customer_flag;
	}

	public void setIs_check_customer_flag(String is_check_customer_flag) {
		this.is_check_customer_flag = is_check_customer_flag;
	}

	public String getIs_check_customer() {
		return is_check_customer;
	}

	public void setIs_check_customer(String is_check_customer) {
		this.is_check_customer = is_check_customer;
	}

	/**
	 * Minutes an order may wait for payment; getorderdetail derives resttime from it, so the
	 * default of 15 gives a 900-second window.
	 */
	public long							timeout_minute								= 15;

	public long getTimeout_minute() {
		return timeout_minute;
	}

	public void setTimeout_minute(long timeout_minute) {
		this.timeout_minute = timeout_minute;
	}

	/**
	 * Online entry point. It drops any is_done the caller sent and delegates with ib_offline
	 * false, so this path always runs the show-channel and unpaid-order checks in
	 * submitorder_base.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse submitorder(ServiceSession session, JSONObject jsonparam) throws Exception {
		jsonparam.remove("is_done");
		return submitorder_base(session, jsonparam, false);
	}

	/**
	 * Reads the per-enterprise ddays parameter as a number of days. An empty value yields 0, and a
	 * non-numeric value throws NumberFormatException from Integer.parseInt.
	 */
	private int getDelayDay(ServiceSession session) {
		int ret = 0;
		long entid = session.getEnt_id();
		String str = GlobParaEnt.getvalue(entid, "ddays");
		if (!StringUtils.isEmpty(str)) {
			ret = Integer.parseInt(str);
		}
		return ret;
	}

	/**
	 * The repeat-check annotation keys on cid, event_id and channel_id, read from the second
	 * argument. Every rejecting check here throws before createOrder, so a rejected request writes
	 * no order row.
	 */
	@CheckRepeatAnnotation(KeyArgIndex = 1, KeyName = "cid,event_id,channel_id")
	public ServiceResponse submitorder_base(ServiceSession session, JSONObject jsonparam,
			boolean ib_offline) throws Exception {

		// Prints the activity account operation map to standard output on each submission.
		System.out.println(ConstantsUtils.getActivityAccntOp());

		// 默认会员编码检查为Y 以后不需要会员编码的检查则设 is_check_customer='N'
		// 如果需要单独通过接口参数来控制是否会员编码条件则设 is_check_customer_flag='Y'
		is_check_customer = "Y";
		activityArgsService.checkArgs(session, jsonparam);
		// The argument object built here supplies cid, channel, event, quantity and the refund
		// flag used by every later step.
		ActivityCreateOrderArgs activityCreateOrderArgs = activityArgsService.createActivityCreateOrderArgs(session,
				jsonparam, is_check_customer, is_check_customer_flag, ib_offline);
		String cid = activityCreateOrderArgs.getCid();
		String ctype = activityCreateOrderArgs.getCtype();
		activityCreateOrderArgs.getLabel();
		String channel_id = activityCreateOrderArgs.getChannel_id();
		String event_id = activityCreateOrderArgs.getEvent_id();
		long ll_num = activityCreateOrderArgs.getLl_num();
		boolean isRefund = activityCreateOrderArgs.isRefund();
		// Offline submissions skip the show-channel lookup; online ones must find the activity
		// shown on the requested channel.
		if (!ib_offline) {
			ActivityShowChannelBean activityshowchannel = activityExeService.getActivityShowChannel(session, event_id,
					channel_id);
			if (StringUtils.isEmpty(activityshowchannel)) {
				throw new ServiceException("10000", "不符合活动条件");
			}

		}
		//根据用户号查看是否有为支付的订单
		List<String> orderStatus = new ArrayList<String>();
		orderStatus.add("N");
		orderStatus.add("P");
		// Any order of this member in status N or P blocks a new online order; offline submissions
		// ignore the result.
		List<ActivityOrdersBean> listorder = activityOrderService.listOrders(session.getEnt_id(), cid, orderStatus,
				2021, 1);

		if (listorder.size() > 0&&!ib_offline) {
			throw new ServiceException("10000", "存在有未支付的订单,请先支付未完成的订单后再试!");
		}

		// The activity is loaded by the event_id in the raw request rather than from the argument
		// object, and the refund flag is passed with it.
		ActivityDefBean activity = activityDefService.getByEventIdAndInitJoinLimt(session.getEnt_id(),
				jsonparam.getLong("event_id"), 2021, isRefund);
		if (StringUtils.isEmpty(activity)) {
			throw new ServiceException("10000", "不符合活动条件");
		}
		// 绑定微信公众号后才能领取
		if(ConstantsUtils.isYinzuo()){
			// The isfl flag matters only for these event type codes. A missing isfl defaults to Y
			// and passes, while any other value first clears the member's checkUserInfo_ cache
			// entry and then rejects the request.
			if(activity.getEvent_type_code().equals("1")
					||activity.getEvent_type_code().equals("6")
					||activity.getEvent_type_code().equals("4")
					||activity.getEvent_type_code().equals("5")
					||activity.getEvent_type_code().equals("8")){
					String isfl = getParamWithCheck(jsonparam, "isfl", false, "Y");
					getLogger().info("isfl=" + isfl);
					if(!isfl.equalsIgnoreCase("Y")){
						String key = "checkUserInfo_" + cid;
						activityCacheOperateService.delCacheByKey(key);
						throw new ServiceException("10000", "需要先关注商城公众号，并绑定手机号才能获取哦～");
					}
			}
		}
		// 如果活动类型为买赠券 需要根据金额和积分设定成对应的活动类型
		if (activity.getEvent_type_code().equals("8")) {
			// 判断是金额购买活动还是积分购买活动
			if (getParamWithCheck(jsonparam, "amount", false, 0D) == 0) {
				// 积分购买活动类型转换为 积分
				activity.setEvent_type_code("6");
				// 积分购买的积分数就是礼品積分
				activity.setGift_points(activity.getPoints());
				// 现金设为0
				activity.setCash(0D);
			} else {
				// 如果是金额购买活动类型 积分设定为礼品积分数
				activity.setPoints(activity.getGift_points());
			}
		}
		// 个人活动参与校验
		activityJoinLimitService.initJoinLimitUserEveryDay(activity, cid, channel_id, false);

		// 校验金额和积分
		activityArgsService.checkMoneyPoint(activity, jsonparam, ll_num);

		// By this point a type 8 activity may already have become type 6, so only activities
		// stored as type 1 get the delay days added to their expiry.
		if ("1".equals(activity.getEvent_type_code())) {
			// 券类 有效期可以自定义延迟天数
			int ddays = buyCouponService.getDelayDay(session);
			// The days are converted to milliseconds before being added; for example, ddays 3 adds
			// 3 × 86,400,000 = 259,200,000 ms, moving the expiry three days later.
			activity.setEvent_exp_date(new Date(activity.getEvent_exp_date().getTime() + (ddays * 24 * 60 * 60 * 1000L)));// 有效结束时间
		}
		// Refunds skip the eligibility check. Otherwise checkactivity must return code Y, and any
		// other code is thrown with its des text as the message.
		if (!isRefund) {
			Map<String, Object> check = activityExeService.checkactivity(session, channel_id, cid, ll_num, activity,
					"obtaincoupon", false);
			if (!check.get("code").toString().equalsIgnoreCase("Y")) {
				throw new ServiceException("10000", check.get("des").toString());
			}
		}
		// 退货则要判断是否有超量退货
		if (activityCreateOrderArgs.isRefund() && activityCreateOrderArgs.getLl_num() < 0) {
			// A refund with a negative quantity must find exactly one original order by original
			// bill number, member and event, or the request is rejected.
			ActivityOrdersBean ordersOld = activityOrderService.getByOriginalBillno(
					activityCreateOrderArgs.getOriginal_billno(), activityCreateOrderArgs.getCid(),
					activity.getEvent_id());
			if (ordersOld == null) {
				throw new ServiceException("10000", "订单未查询到或不唯一");
			}
			// Already-returned plus newly returned quantity may not exceed the original quantity;
			// for example, num 5 with rtnnum 3 and a return of 3 gives 6 > 5 and fails.
			if (ordersOld.getRtnnum() + Math.abs(activityCreateOrderArgs.getLl_num()) > ordersOld.getNum()) {
				throw new ServiceException("10000",
						"账户" + "[" + ordersOld.getCoupon_type_code() + "]" + "余额不足，扣减失败");
			}
		}

		// createOrder builds the row from the activity as adjusted above (type, points, cash,
		// expiry). The row is inserted before executeActivity, so execution runs against a stored
		// order.
		ActivityOrdersBean orders = activityOrderService.createOrder(session.getEnt_id(), cid, ctype, ll_num,
				activity, jsonparam);
		activityOrderService.insertOrder(orders);
		// 执行活动内容
		ServiceResponse response = activityExeService.executeActivity(session, activity, orders,
				activityCreateOrderArgs);

		JSONObject jsonret = new JSONObject();
		jsonret.put("orders", orders);
		jsonret.put("activity", activity);
		jsonret.put("order_no", orders.getPh_key());
		// A null execution response still counts as success, with an empty coupon array.
		if (response != null) {
			jsonret.put("coupon", response.getData());
		} else {
			jsonret.put("coupon", new JSONArray());
		}
		return ServiceResponse.buildSuccess(jsonret);
	}

	/**
	 * Reconciles one order's payment record with the outcome passed in. It searches the payment
	 * attachment by prefix plus the order's ph_key. Only when the search returns code 0 and its
	 * first attachment has a paid value other than the empty string does it post an update with
	 * result_code, result_msg and paid. Any exception in the requests is logged and not rethrown.
	 */
	public void updatePayStatus(ActivityOrdersBean order, String prefix, String result_code, String result_msg)
			throws Exception {
		String urlStr = RestClientUtils.getRestUtils().queryServiceURI("omw.payattach.search");
		// Without a configured search service the method returns without doing anything.
		if (StringUtils.isEmpty(urlStr)) {
			return;
		}
		JSONObject json = new JSONObject();
		json.put("state", getWechat_state());
		json.put("orderid", prefix + order.getPh_key());
		try {
			getLogger().info("支付状态查询: " + urlStr + ":" + json.toJSONString());
			JSONObject result = JSONObject.parseObject(HTTPUtils.postRequest(urlStr, json.toJSONString(), "UTF-8"));
			getLogger().info("支付状态查询结果: " + urlStr + ":" + json.toJSONString());

			String paid = "";
			// An absent or non-zero returncode ends the method before any update is sent.
			if (StringUtils.isEmpty(result.get("returncode")) || !result.getString("returncode").equals("0")) {
				return;
			}
			JSONObject data = result.getJSONObject("data");
			JSONArray pay_attach = data.getJSONArray("pay_attach");
			if (pay_attach.size() > 0) {
				paid = pay_attach.getJSONObject(0).getString("paid");
			}

			if (paid.equals("")) {
				return;
			}
			// The update body reuses the search body, so state and orderid are sent again with the
			// result fields.
			json.put("result_code", result_code);
			json.put("result_msg", result_msg);
			json.put("paid", paid);

			/*
			 * 请求包 result_code 支付返回码 paymentid 支付id orderid 订单id actualpayamount 实际支付金额
			 * result_msg 支付返回信息 tranno 支付交易号
			 */
			urlStr = RestClientUtils.getRestUtils().queryServiceURI("omw.payattach.update");
			// A missing update service key skips the update silently.
			if (!StringUtils.isEmpty(urlStr)) {
				getLogger().info("支付状态修改: " + urlStr + ":" + json.toJSONString());
				result = JSONObject.parseObject(HTTPUtils.postRequest(urlStr, json.toJSONString(), "UTF-8"));
				getLogger().info("支付状态修改结果:" + result.toJSONString());
			}
		} catch (Exception ex) {
			getLogger().info("修改支付状态异常:" + ex.getMessage());
		}
	}

	/**
	 * 取消订单处理
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse cancelorder(ServiceSession session, JSONObject jsonparam) throws Exception {
		// channel_id and order_no are required. order_no must parse as a long and is passed on as
		// its decimal string.
		activityArgsService.checkArgs(session, jsonparam);
		if (StringUtils.isEmpty(jsonparam.get("channel_id"))) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "channel_id" });
		}
		if (StringUtils.isEmpty(jsonparam.get("order_no"))) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "order_no" });
		}
		String cancel_by = session.getUser_name();
		String cancel_remark = jsonparam.getString("cancel_remark");
		String cancel_source = null;
		if (!StringUtils.isEmpty(jsonparam.get("cancel_source")))
			cancel_source = jsonparam.getString("cancel_source");
		String ls_channel = jsonparam.getString("channel_id");
		long order_no = jsonparam.getLong("order_no");
		String operator = getParamWithCheck(jsonparam, "operator", false, "");
		// Requests with moduleid 8003306 hand the whole request to the offline cancel. All others
		// cancel to status C, with the session user as canceller and an operator that defaults to
		// empty.
		if (jsonparam.containsKey("moduleid") && jsonparam.getString("moduleid").equals("8003306")) {
			buyCouponService.doCancelOrderoffline(session, jsonparam);
		} else {
			buyCouponService.doCancelOrder(session, session.getEnt_id(), cancel_by, cancel_remark, cancel_source,
					ls_channel, String.valueOf(order_no), "C", operator);
		}
		return ServiceResponse.buildSuccess("完成");
	}

	/**
	 * 活动订单列表查询
	 */
	public ServiceResponse getorderlist(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Builds a filter map for the select_activityorderlist query, pages it, and adds a
		// countdown and the group status to each row. This formatter parses assemble_end_date
		// text, which must match yyyy-MM-dd HH:mm:ss or parse throws.
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		activityArgsService.checkArgs(session, jsonparam);

		if (StringUtils.isEmpty(jsonparam.get("channel_id"))) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "channel_id" });
		}
		if (StringUtils.isEmpty(jsonparam.get("cid"))) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "cid" });
		}
		Map<String, Object> map = new HashMapCase();
		map.put("ent_id", session.getEnt_id());
		map.put("channel_id", jsonparam.getString("channel_id"));
		if (!StringUtils.isEmpty(jsonparam.get("cid")))
			map.put("cid", jsonparam.getString("cid"));

		if (!StringUtils.isEmpty(jsonparam.get("order_status"))) {
			// Comma-separated statuses become a String array; for example, N,P gives two entries.
			map.put("order_status", jsonparam.getString("order_status").split(","));
		}
		if (!StringUtils.isEmpty(jsonparam.get("mobile")))
			map.put("mobile", jsonparam.getString("mobile"));

		if (!StringUtils.isEmpty(jsonparam.get("exchage_mode")))
			map.put("exchage_mode", jsonparam.getString("exchage_mode"));

		if (!StringUtils.isEmpty(jsonparam.get("order_types"))) {
			map.put("order_types", jsonparam.getString("order_types").split(","));
		}

		if (!StringUtils.isEmpty(jsonparam.get("fields"))) {
			map.put("fields", jsonparam.getString("fields"));
		} else {
			// Without a fields list in the request, the query receives this fixed column list.
			map.put("fields",
					"cash,order_no,order_date,order_status,num,amount,points,event_points,event_pic_url,event_type_code,event_type_name,facevalue,promotion_type_code,promotion_type_name,"
							+ "simple_usage_desc,simple_usage_rule,validity_days,validity_edate,validity_mode,validity_sdate,"
							+ "cid,exchage_mode,post_address,receiver,mobile,express_company,express_number,e_coupon_code,"
							+ "gift_points,mail_points,mkt_name,coupon_type_code,coupon_type_name,cust_img,parent_order_id,assemble_status,assemble_end_date,assemble_num,event_id");
		}
		if (!StringUtils.isEmpty(jsonparam.get("order_fields"))) {
			map.put("order_fields", jsonparam.getString("order_fields"));
		} else {
			map.put("order_fields", "order_date desc");
		}
		// 是否只查拼团订单
		if (!StringUtils.isEmpty(jsonparam.get("onlyAssemble"))) {
			map.put("onlyAssemble", jsonparam.get("onlyAssemble"));
		}

		// pageno stays -1, leaving rowBounds null, only when neither page_no nor page_size is
		// given. page_size is clamped to at most 10000, and non-positive values fall back to 40.
		// Giving only page_size starts at page 1. Both keys are removed from jsonparam once read.
		int pageno = -1;
		int pagesize = 40;

		if (jsonparam.containsKey("page_no") && !StringUtils.isEmpty(jsonparam.get("page_no"))) {
			pageno = jsonparam.getInteger("page_no");
			if (pageno <= 0)
				pageno = 1;
			jsonparam.remove("page_no");
		}
		if (jsonparam.containsKey("page_size") && !StringUtils.isEmpty(jsonparam.get("page_size"))) {
			pagesize = jsonparam.getInteger("page_size");
			if (pagesize <= 0)
				pagesize = 40;
			if (pagesize > 10000)
				pagesize = 10000;
			jsonparam.remove("page_size");
			if (pageno <= 0)
				pageno = 1;
		}

		RowBounds rowBounds = null;
		if (pageno >= 1) {
			// page_no 3 with page_size 20 gives offset (3 - 1) × 20 = 40 and limit 20.
			rowBounds = new RowBounds((pageno - 1) * pagesize, pagesize);
		}

		StringBuffer total = new StringBuffer();
		JSONObject json = new JSONObject();
		// doQuery writes the total row count into total. When total stays empty, the response
		// reports 0.
		List<Map<String, Object>> list = buyCouponService.doQuery("select_activityorderlist", map, rowBounds, total);
		for (Map<String, Object> m : list) {
			m.put("countdown", 0);
			if (StringUtils.isEmpty(m.get("assemble_end_date")) == false) {
				// countdown is whole seconds until assemble_end_date and stays 0 once that time
				// has passed; for example, 90,500 ms remaining gives 90.
				long t = sdf.parse(m.get("assemble_end_date").toString()).getTime() - new Date().getTime();
				if (t > 0) {
					m.put("countdown", t / 1000);
				}
			}
			// 群组订单处理
			if (StringUtils.isEmpty(m.get("parent_order_id")) == false) {
				long parent_order_id = Long.parseLong("" + m.get("parent_order_id"));
				long event_id = Long.parseLong("" + m.get("event_id"));
				// For group orders, the row's assemble_status is replaced by the parent order's
				// status when the parent exists and has one.
				if (parent_order_id > 0) {
					ActivityOrdersBean p = activityAssembleOrderService.getByPhKey(parent_order_id, event_id);
					if (p != null && p.getAssemble_status() != null) {
						m.put("assemble_status", p.getAssemble_status());
					}
				}
			}
		}
		json.put("datalist", list);
		if (!"".equals(total.toString()))
			json.put("total_results", total.toString());
		else
			json.put("total_results", "0");

		return ServiceResponse.buildSuccess(json);
	}

	/**
	 * 活动订单详情
	 */
	public ServiceResponse getorderdetail(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Reads one order through select_activityorderdetail and adds the payment time left, the
		// group countdown, pickup point details and group membership. A null or empty row gives a
		// success with null data.
		DateFormat sdfl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		activityArgsService.checkArgs(session, jsonparam);

		if (StringUtils.isEmpty(jsonparam.get("channel_id"))) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "channel_id" });
		}
		if (StringUtils.isEmpty(jsonparam.get("order_no"))) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "order_no" });
		}
		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class)
				.getSqlSessionTemplate();
		Map<String, Object> map = new HashMapCase();
		map.put("ent_id", session.getEnt_id());
		map.put("channel_id", jsonparam.getString("channel_id"));
		if (!StringUtils.isEmpty(jsonparam.get("cid")))
			map.put("cid", jsonparam.getString("cid"));
		map.put("order_no", jsonparam.getLong("order_no"));
		map = db.selectOne("select_activityorderdetail", map);
		if (map != null && map.size() > 0) {
			// resttime is the seconds left in the payment window. With timeout_minute 15 and an
			// order placed 600 seconds ago it is 900 - 600 = 300, and it turns negative once the
			// window has passed.
			if (map.containsKey("order_date"))
				// 待支付已等待支付时间
				map.put("resttime", timeout_minute * 60
						- (new Date().getTime() - sdfl.parse(map.get("order_date").toString()).getTime()) / 1000);

			if (map.containsKey("assemble_end_date") == true) {
				long t = sdfl.parse(map.get("assemble_end_date").toString()).getTime() - new Date().getTime();
				if (t > 0) {
					map.put("countdown", t / 1000);
				} else {
					map.put("countdown", 0);
				}
			} else {
				map.put("countdown", 0);
			}
			// 自提订单获取自提点信息
			if (map.containsKey("exchage_mode") && map.get("exchage_mode").toString().equalsIgnoreCase("1")
					&& map.containsKey("market")
					&& (!StringUtils.isEmpty(RestClientUtils.getRestUtils().queryServiceURI("omp.work.getmktconfig")))) {
				// Only pickup orders (exchage_mode 1) that have a market and a configured
				// omp.work.getmktconfig service reach this. The first mktconfig row supplies the
				// address and shop hours; a non-success reply leaves both out.
				JSONObject param = new JSONObject();
				param.put("ent_id", session.getEnt_id());
				param.put("mktid", map.get("market").toString());
				ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session, "omp.work.getmktconfig",
						param.toJSONString());
				if (resp.getReturncode().equals(ServiceResponse.SUCCESS)) {
					JSONArray arr = ((JSONObject) resp.getData()).getJSONArray("mktconfig");
					if (arr.size() > 0) {
						JSONObject row = (JSONObject) arr.get(0);
						map.put("mkt_address", row.get("mkt_address"));
						map.put("mkt_shophours", row.get("mkt_shophours"));
					}
				}
			}

			// remain_num defaults to 0 and is recomputed only when both parent_order_id and
			// assemble_status are present. A null parent id counts as 0, which skips the member
			// listing but still asks for the remaining count.
			map.put("remain_num", 0);
			if (map.containsKey("parent_order_id") && map.containsKey("assemble_status")) {
				long parent_order_id = map.get("parent_order_id") == null ? 0
						: Long.parseLong("" + map.get("parent_order_id"));
				String assemble_status = "" + map.get("assemble_status");
				// listAssembleUserGroup returns a map that replaces the current one, so the
				// remain_num put below goes into the returned map.
				if (parent_order_id > 0) {
					// 获取已支付的订单数据
					map = activityAssembleOrderService.listAssembleUserGroup(parent_order_id, assemble_status, map);
				}
				map.put("remain_num", activityAssembleOrderService.getAssembleRemainNum(parent_order_id, true));
			}
			return ServiceResponse.buildSuccess(map);
		}
		return ServiceResponse.buildSuccess(null);
	}

	/**
	 * With moduleid 8003306, the request carries a bill header bh and its detail lines in
	 * custfldetail. Each line becomes one submitorder_base call with ib_offline true, and the
	 * points of lines whose activity ends up as type 6 are summed. The sum must equal bjhrealfljf
	 * before one points deduction and one stock update are made for all created orders. Other
	 * requests go straight to submitorder_base offline.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse submitorderoffline(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (jsonparam.containsKey("moduleid") && jsonparam.get("moduleid").toString().equals("8003306")) {
			// 线下对接老格式
			JSONArray result = new JSONArray();
			JSONObject bh;
			JSONArray det;
			bh = (JSONObject) jsonparam.get("bh");
			det = (JSONArray) bh.get("custfldetail");
			JSONObject reqjson = new JSONObject();
			double points = 0;

			// reqjson carries the header fields shared by every line, with amount fixed at 0; the
			// loop rewrites only the per-line keys.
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

			ArrayList<ActivityDefBean> activitylist = new ArrayList<ActivityDefBean>();
			ArrayList<ActivityOrdersBean> orderlist = new ArrayList<ActivityOrdersBean>();
			for (int i = 0; i < det.size(); i++) {
				JSONObject data = det.getJSONObject(i);

				reqjson.put("event_id", data.get("bjdruleno"));
				// Detail goods type 3 maps to exchange mode 3, and every other value maps to 4.
				if (data.get("bjdgdtype").equals("3"))
					reqjson.put("exchage_mode", "3");
				else
					reqjson.put("exchage_mode", "4");

				reqjson.put("gift_points", data.get("bjdfljf"));
				reqjson.put("points", data.get("bjddhjf"));
				reqjson.put("num", data.get("bjdsl"));
				reqjson.put("operator", session.getUser_code());

				jsonparam.put("is_done", "Y");
				ServiceResponse s = submitorder_base(session, reqjson, true);

				System.err.print("s" + s.getData());
				JSONObject results = (JSONObject) s.getData();

				// The activity and order beans are collected for the stock update and then
				// removed. Each returned entry keeps the order number, coupons and the bill and
				// line identifiers.
				ActivityDefBean def = (ActivityDefBean) results.get("activity");
				ActivityOrdersBean order = (ActivityOrdersBean) results.get("orders");
				activitylist.add(def);
				orderlist.add(order);
				if (def.getEvent_type_code().equals("6"))
					points = points + order.getPoints();

				results.put("billno", bh.get("billno"));
				results.put("ent_id", bh.get("ent_id"));
				results.put("bjdruleno", data.get("bjdruleno"));
				results.put("bjdgdid", data.get("bjdgdid"));

				results.remove("activity");
				results.remove("orders");
				result.add(results);
			}
			try {
				// The comparison is exact on doubles; for example, lines of 100 and 50 points
				// require bjhrealfljf of exactly 150.
				if (points != bh.getDoubleValue("bjhrealfljf")) {
					throw new ServiceException("10000",
							"实际兑换总积分{0}和活动明细汇总应扣积分{1}不平! ",
							new Object[] { bh.get("bjhrealfljf").toString(), String.valueOf(points) });
				}
				/**
				 * 积分交易明细和库存记录变动
				 */
				JSONObject reversePoint = new JSONObject();
				AccountLogBean accntlog = new AccountLogBean();

				accntlog.setOccur_op(ConstantsUtils.getActivityAccntOp().get("6"));
				accntlog.setTranstype("02");
				accntlog.setCid(bh.getString("bjhcid"));
				accntlog.setAmount(points);
				// jftype 5 books against the account type in jfaccnt_type under group 07. jftype 1
				// to 4 use group 01 with dectype 3 to 6 respectively, and any other value leaves
				// dectype unset.
				if ("5".equals(bh.getString("jftype"))) {
					accntlog.setType_id(bh.getString("jfaccnt_type"));
					accntlog.setGroup_id("07");
				} else {
					accntlog.setType_id(bh.getString("jftype"));
					accntlog.setGroup_id("01");
					if (bh.getString("jftype").equals("1")) {
						accntlog.setDectype("3");
					} else if (bh.getString("jftype").equals("2")) {
						accntlog.setDectype("4");
					} else if (bh.getString("jftype").equals("3")) {
						accntlog.setDectype("5");
					} else if (bh.getString("jftype").equals("4")) {
						accntlog.setDectype("6");
					}
				}
				accntlog.setEnt_id(session.getEnt_id());
				accntlog.setOccur_buid(bh.getString("mktid"));
				accntlog.setOccur_channel(bh.getString("chid"));
				accntlog.setOccur_corp(bh.getString("corpid"));
				accntlog.setOccur_date(new Date());

				accntlog.setTrans_id(UniqueID.getUniqueID());
				accntlog.setOccur_workno(bh.getString("billno"));
				accntlog.setUser_id(session.getUser_code());
				accntlog.setOccur_orderno(bh.getString("billno"));
				accntlog.setDealtype("0");
				accntlog.setAccnt_no("0");
				accntlog.setIssue_date(DateUtils.gettoday());
				accntlog.setMemo("线下POS-兑换礼品");
				accntlog.setOccur_sourceorderno(bh.getString("billno"));
				accntlog.setOccur_term(bh.getString("mktid"));
				// The value returned by subPointLog feeds updatestockbatch, which records stock
				// for every order created from this bill under the bill number.
				reversePoint = activityExeService.subPointLog(session, bh.getString("chid"), accntlog);

				// 添加兑换券库存记录到数据库
				activityExeService.updatestockbatch(session, reversePoint, orderlist, 0,
						"4", bh.getString("billno"));
			} catch (Exception e) {
				// Every failure in the balance check or the booking, including the mismatch above,
				// is rethrown as a ServiceException with code 10000 and the original message.
				throw new ServiceException("10000", e.getMessage());
			}
			return ServiceResponse.buildSuccess(result);
		} else {
			jsonparam.put("is_done", "Y");
			return submitorder_base(session, jsonparam, true);
		}
	}

	/**
	 * Loads the activity for event_id. When a rorderno is given and an order already exists for
	 * it, the call is handled as a resubmission: the request is logged, and only if is_done is Y
	 * the order moves to status Y, the coupon is added with the refund and offline bill numbers,
	 * and completion is logged. Without rorderno, or without a matching order, it falls through to
	 * submitorderoffline. The storage handle is destroyed in the finally block whatever the
	 * outcome.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	private ServiceResponse doSubmitBuycoupon(ServiceSession session, JSONObject jsonparam) throws Exception {
		activityArgsService.checkArgs(session, jsonparam);
		String original_billno = getParamWithCheck(jsonparam, "original_billno", false, "");// 退货所需之初始单号
		String offlinebillno = getParamWithCheck(jsonparam, "exchangeBillno", false, "");// 退货单号 正向交易，存线下单号
		String operator = getParamWithCheck(jsonparam, "operator", false, "");
		String channel_id = getParamWithCheck(jsonparam, "channel_id", true, "");
		JSONObject couponrtn = new JSONObject();
		FMybatisTemplate storage = null;
		try {
			storage = (FMybatisTemplate) getStorageOperations();
			Criteria criteria = Criteria.where("event_id").is(jsonparam.getLong("event_id")).and("nsta")
					.is(2021).and("ent_id").is(session.getEnt_id());
			Query query = new Query(criteria);
			ActivityDefBean activity = storage.selectOne(query, ActivityDefBean.class);
			if (StringUtils.isEmpty(activity)) {
				throw new ServiceException("10000", "不符合活动条件");
			}
			// 如果线下退货，jsonparam.get("rorderno")= null
			if (jsonparam.get("rorderno") != null) {
				criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("rorderno")
						.is(jsonparam.getString("rorderno")).and("event_id").is(jsonparam.getLong("event_id"));
				query = new Query(criteria);
				ActivityOrdersBean orders = storage.selectOne(query, ActivityOrdersBean.class);
				// 查询订单是否存在 存在可能是POS丢单 补单
				if (!StringUtils.isEmpty(orders)) {
					// num is required. A positive quantity is logged as a purchase, and zero or a
					// negative quantity as a coupon return.
					long ll_num = Long.valueOf(getParamWithCheck(jsonparam, "num", true, ""));
					if (ll_num > 0)
						buyCouponService.inslog("0", orders, activity, "买券下单");
					else
						buyCouponService.inslog("0", orders, activity, "退买券");
					String memo = null;
					if (ll_num > 0)
						memo = "买券";
					else
						memo = "退券";
					String is_done = getParamWithCheck(jsonparam, "is_done", false, "N");
					if (is_done.equals("Y")) {
						// 买券活动修改订单状态
						activityOrderService.uptOrderStatus(session.getEnt_id(), orders.getChannel_id(),
								String.valueOf(orders.getPh_key()), orders.getOrder_status(),
								"Y", orders.getEvent_id());
						// 增加券
						buyCouponService.addCoupon(session, channel_id, orders, activity, memo, couponrtn,
								original_billno, offlinebillno, operator);// 传入退货所需信息
						buyCouponService.inslog("1", orders, activity, "买券支付完成");
					}
				} else {
					submitorderoffline(session, jsonparam);
				}
			} else {
				submitorderoffline(session, jsonparam);
			}
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
		return ServiceResponse.buildSuccess("完成");
	}

	/**
	 * Removes any is_done the caller sent before doSubmitBuycoupon reads it.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse submitBuycoupon(ServiceSession session, JSONObject jsonparam) throws Exception {
		jsonparam.remove("is_done");
		return doSubmitBuycoupon(session, jsonparam);
	}

	/**
	 * Completes a waiting order. It finds this member's order in status W for the given event and
	 * ph_key, posts channel_id and accntloglist to the service under COUPONURLKEYYZ, then moves
	 * the order from W to Y. No matching order, a failed request or a failed status change all end
	 * in a ServiceException whose message argument is the account log list. The repeat-check key
	 * is cid, channel_id, event_id and orderno.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	@CheckRepeatAnnotation(KeyArgIndex = 1, KeyName = "cid,channel_id,event_id,orderno")
	public ServiceResponse proceaddcoupon(ServiceSession session, JSONObject jsonparam) throws Exception {
		String cid = jsonparam.getString("cid");
		String channel_id = jsonparam.getString("channel_id");
		String event_id = jsonparam.getString("event_id");
		String orderno = jsonparam.getString("orderno");
		jsonparam.getString("trans_id");

		Criteria criteria_order = Criteria.where("ent_id").is(session.getEnt_id()).and("cid").is(cid).and("nsta")
				.is(2021)
				.and("order_status").is("W").and("event_id").is(event_id)
				.and("ph_key").is(orderno);
		Query query_order = new Query(criteria_order);
		query_order.limit(1);
		List<ActivityOrdersBean> listorder = getStorageOperations().select(query_order, ActivityOrdersBean.class);

		if (listorder.size() > 0) {
			ActivityOrdersBean orders = listorder.get(0);
			JSONObject jsonaccnt = new JSONObject();
			jsonaccnt.put("channel_id", channel_id);
			jsonaccnt.put("accntloglist", jsonparam.get("accntloglist"));
			String Url = COUPONURLKEYYZ;
			try {
				RestClientUtils.getRestUtils().sendRequest(session, Url, jsonaccnt.toJSONString(), "addCoupon->");
				// The status update matches on the status just read, so a change to the order
				// between the read and this update makes it throw.
				this.uptOrderStatus(session.getEnt_id(), orders.getChannel_id(), String.valueOf(orders.getPh_key()),
						orders.getOrder_status(), "Y");
			} catch (Exception e) {
				throw new ServiceException("10000", "{0}", jsonparam.get("accntloglist"));
			}
			return ServiceResponse.buildSuccess("完成");
		} else {
			throw new ServiceException("10000", "{0}", jsonparam.get("accntloglist"));
		}
	}

	@Transactional(propagation = Propagation.REQUIRED)
	public void uptOrderStatus(long ent_id, String channel_id, String order_no, String oldstatus, String newstatus) {
		// Passes null for eCoupon and event type, so post_date is always stamped and e_coupon_code
		// is left as it is.
		uptOrderStatus(ent_id, channel_id, order_no, oldstatus, newstatus, null, null);
	}

	/**
	 * The update matches the order only while its status still equals oldstatus. Zero affected
	 * rows raises an error that names both statuses.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public void uptOrderStatus(long ent_id, String channel_id, String order_no, String oldstatus, String newstatus,
			String eCoupon, String event_type_code) {
		Criteria criteria = Criteria.where("channel_id").is(channel_id).and("nsta").is(2021)
				.and("ent_id").is(ent_id).and("ph_key").is(order_no).and("order_status").is(oldstatus);
		Query query = new Query(criteria);

		FMybatisTemplate storage = (FMybatisTemplate) getStorageOperations();
		Update upt = new Update();
		// post_date is skipped only when a type 8 order moves to G or M; a type 8 order moving to
		// Y, or a type 1 order moving to G, still gets a new post_date.
		if (!"8".equals(event_type_code)
				|| (!"G".equals(newstatus)
						&& !"M".equals(newstatus))) {
			upt.set("post_date", new Date());
		}
		upt.set("order_status", newstatus);
		// e_coupon_code is written only when a non-empty code is passed.
		if (!StringUtils.isEmpty(eCoupon))
			upt.set("e_coupon_code", eCoupon);
		long rows = storage.update(query, upt, ActivityOrdersBean.class);
		if (rows < 1)
			throw new ServiceException("10000",
					"更新订单状态失败：" + "订单已变动,请刷新后重试!{0}->{1}", new Object[] { oldstatus, newstatus });
	}

	/**
	 * 根据当前订单找到所有群组订单
	 * 
	 * @param session
	 * @param jsonparam
	 * @return
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse listAssembleOrderByPid(ServiceSession session, JSONObject jsonparam) throws Exception {
		// parent_order_id is read through string concatenation, so a missing key yields the text
		// null and Long.parseLong throws.
		long parent_order_id = Long.parseLong("" + jsonparam.get("parent_order_id"));
		ScriptEngineManager sem = new ScriptEngineManager();
		ScriptEngine engine = sem.getEngineByExtension("js");
		List<ActivityOrdersBean> list = activityAssembleOrderService.listAssembleOrderByPid(parent_order_id,
				session.getEnt_id());
		for (ActivityOrdersBean activityOrdersBean : list) {
			try {
				// 客户名作为变量传入脚本，不拼接进脚本代码
				engine.put("custName", activityOrdersBean.getCust_name());
				// Each name is decoded with the script engine's unescape. If decoding fails for
				// one order, its stack trace is printed, that name stays as stored, and the loop
				// continues with the next order.
				Object res1 = engine.eval("unescape(custName)");
				activityOrdersBean.setCust_name("" + res1);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		JSONObject jsonret = new JSONObject();
		jsonret.put("report", list);
		return ServiceResponse.buildSuccess(jsonret);
	}

}
