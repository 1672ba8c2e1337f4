/*
 * Declares the operations on activity orders. Orders are looked up by enterprise id and ph_key, by
 * original bill number with cid and event id, or by rorderno with accnt_no. buyCoupon,
 * exchangeCoupon, usePointMoneyExchangeCoupon and exchangeGood share the session, order, activity,
 * create-order arguments and couponrtn JSON. exchangeGood also takes ib_offline and jsonparam.
 */
package com.calnotor.omp.activityRefactor.service;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;
import com.calnotor.omp.activityRefactor.dto.ActivityCreateOrderArgs;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Activity orders: creation, coupon issue or exchange and status changes.
 */
public interface IActivityOrderService {

	/**
	 * Takes ids, customer type, a long num and the raw JSON request, but no session.
	 */
	ActivityOrdersBean createOrder(long ent_id, String cid, String custtype, long num, ActivityDefBean activity, JSONObject jsonparam) throws Exception;

	void insertOrder(ActivityOrdersBean order);

	/**
	 * This listOrders overload takes a single status string.
	 */
	List<ActivityOrdersBean> listOrders(long entId, String cid, String orderStatus, int nsta, int limit);

	/**
	 * This listOrders overload takes a list of statuses.
	 */
	List<ActivityOrdersBean> listOrders(long entId, String cid, List<String> orderStatus, int nsta, int limit);

	ServiceResponse sendCode(ServiceSession session, ActivityOrdersBean orders, String cityId) throws Exception;

	void buyCoupon(ServiceSession session, ActivityOrdersBean orders, ActivityDefBean activity, ActivityCreateOrderArgs activityCreateOrderArgs, JSONObject couponrtn) throws Exception;

	void exchangeCoupon(ServiceSession session, ActivityOrdersBean orders, ActivityDefBean activity, ActivityCreateOrderArgs activityCreateOrderArgs, JSONObject couponrtn) throws Exception;

	void usePointMoneyExchangeCoupon(ServiceSession session, ActivityOrdersBean orders, ActivityDefBean activity, ActivityCreateOrderArgs activityCreateOrderArgs, JSONObject couponrtn) throws Exception;

	void exchangeGood(ServiceSession session, ActivityOrdersBean orders, ActivityDefBean activity, ActivityCreateOrderArgs activityCreateOrderArgs, JSONObject couponrtn, boolean ib_offline, JSONObject jsonparam) throws Exception;

	void updatetOrder(ServiceSession session, ActivityOrdersBean orders, ActivityDefBean activity, ActivityCreateOrderArgs activityCreateOrderArgs) throws Exception;

	/**
	 * Passes the old status along with the new one.
	 */
	void uptOrderStatus(long ent_id, String channel_id, String order_no, String oldstatus, String newstatus, long eventId);

	void uptOrder(long ent_id, String channel_id, String order_no, Map<String, Object> map);

	ActivityOrdersBean getByOriginalBillno(String original_billno, String cid, long eventId);

	/**
	 * Takes rtnnum as a long and answers an ActivityOrdersBean.
	 */
	ActivityOrdersBean updateOrdersRtnnum(String original_billno, String cid, long eventId, long rtnnum);

	ActivityOrdersBean getByPhKey(long entId, long phKey);

	ActivityOrdersBean getByRorderNo(String rorderno, String accnt_no, long ent_id);

	/**
	 * This uptOrderStatus overload adds a postDate.
	 */
	void uptOrderStatus(long ent_id, String channel_id, String order_no, String oldstatus, String newstatus, long eventId, Date postDate);
}
