/*
 * Declares the order-side operations of coupon activities around three kinds of bean:
 * ActivityOrdersBean for an order, ActivityDefBean for the activity it belongs to, and
 * ActivityCustLogBean or AccountLogBean for records made about them. Most methods take the
 * caller's ServiceSession, and many identify the bill they act on by channel id and
 * original_billno and billno strings. Methods declaring throws Exception may fail with any checked
 * exception, while checkPayStatus and checkIsRefundStatus declare only IOException.
 */
package com.calnotor.omp.activityRefactor.service;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omc.accnt.AccountLogBean;
import com.calnotor.omp.activity.entity.ActivityCustLogBean;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;
import com.calnotor.omp.activityRefactor.dto.ActivityCreateOrderArgs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;

/**
 * Coupon purchase and redemption orders: account logs, points, coupons, stock and order status.
 */
public interface IBuyCouponService {

	boolean matchCust(ServiceSession session, String cid, String ctype, String label, String channel_id, String event_id) throws Exception;

	String doChekcOrdersStatus(ServiceSession session, String exchangebillno);

	/**
	 * Returns nothing, so any effect reaches the caller only through changes to the log bean
	 * passed in.
	 */
	void copyActToLog(ActivityDefBean activity, ActivityCustLogBean log);

	String getcity(String mktid, ServiceSession session);

	JSONObject doCheckReverseComb(ServiceSession session, JSONObject jsonparam) throws Exception;

	/**
	 * Returns a new AccountLogBean and takes every value it varies by as an argument: accnttype,
	 * memo, both bill numbers and operator.
	 */
	AccountLogBean createAccntLogFromOrder(ServiceSession session, ActivityOrdersBean orders, ActivityDefBean activity, String accnttype, String memo, String original_billno, String billno, String operator);

	String getPointUrl(long ent_id, String urlkey);

	/**
	 * Of the account-changing methods, only this one takes a cancelLockStock flag; addCoupon and
	 * the cancel methods take an rtndata JSON object instead.
	 */
	JSONObject subPoint(ServiceSession session, String channel_id, ActivityOrdersBean order, ActivityDefBean activity, String memo, String original_billno, String billno, String operator, boolean cancelLockStock) throws Exception;

	JSONObject addCoupon(ServiceSession session, String channel_id, ActivityOrdersBean order, ActivityDefBean activity, String memo, JSONObject rtndata, String original_billno, String billno, String operator) throws Exception;

	/**
	 * isDebug is a boxed Boolean here, so a caller may pass null; cancelCouponing takes primitive
	 * flags and adds isRollback.
	 */
	JSONObject cancelCoupon(ServiceSession session, String channel_id, ActivityOrdersBean order, ActivityDefBean activity, String memo, JSONObject rtndata, String original_billno, String accntno, Boolean isDebug) throws Exception;

	JSONObject cancelCouponing(ServiceSession session, String channel_id, ActivityOrdersBean order, ActivityDefBean activity, String memo, JSONObject rtndata, String original_billno, String accntno, boolean isRollback, boolean isDebug) throws Exception;

	JSONObject createReverseData(AccountLogBean log);

	/**
	 * Stock is described by two separate long counts, qty and lockqty, plus a transid string;
	 * reversePoint carries JSON data alongside the order.
	 */
	String updatestock(ServiceSession session, JSONObject reversePoint, ActivityOrdersBean orders, long qty, long lockqty, String transid) throws Exception;

	AccountLogBean CancelAccntLogFromOrder(ServiceSession session, ActivityOrdersBean orders, ActivityDefBean activity, String accnttype, String memo);

	JSONObject addPoint(ServiceSession session, String channel_id, ActivityOrdersBean order, ActivityDefBean activity, String memo) throws Exception;

	JSONObject addCancelPoint(ServiceSession session, String channel_id, ActivityOrdersBean order, ActivityDefBean activity, String memo, String operator) throws Exception;

	void doDone(ServiceSession session, String channel, ActivityOrdersBean orders) throws Exception;

	/**
	 * Like copyActToLog, its result is seen only through the log bean passed in.
	 */
	void copyOrderTolog(ActivityOrdersBean orders, ActivityCustLogBean log);

	/**
	 * First of three inslog overloads: by trans code without an account number, with one, or with
	 * a ready-made ActivityCustLogBean.
	 */
	void inslog(String trans, ActivityOrdersBean order, ActivityDefBean activity, String memo);

	void inslog(String trans, ActivityOrdersBean order, ActivityDefBean activity, String memo, String accnt_no);

	void inslog(ActivityCustLogBean log);

	void insertactivitycustlog(ServiceSession session, JSONObject jsonparam) throws Exception;

	int getDelayDay(ServiceSession session);

	/**
	 * The order is found by enterprise, channel and order number as a String;
	 * chekcActivityCustLogExist instead takes the order number as a long.
	 */
	ActivityOrdersBean getOrder(long ent_id, String channel_id, String order_no);

	/**
	 * checkStatus is a caller-chosen flag, so the same lookup serves callers that do and do not
	 * want the activity's status considered.
	 */
	ActivityDefBean getActivityDef(long ent_id, long event_id, boolean checkStatus);

	void cancelOrderStatus(long ent_id, String cancel_by, String cancel_remark, String cancel_source, String channel_id, String order_no, String oldstatus, String newstatus);

	/**
	 * RowBounds is MyBatis paging (offset and limit); total is a mutable StringBuffer the
	 * implementation can write into, since the return value carries only the rows.
	 */
	List<Map<String, Object>> doQuery(String queryid, Object param, RowBounds rowBounds, StringBuffer total);

	/**
	 * Takes old and new state through neworderstatus and the cancel fields; cancelOrderStatus
	 * takes oldstatus and newstatus explicitly.
	 */
	void doCancelOrder(ServiceSession session, long ent_id, String cancel_by, String cancel_remark, String cancel_source, String channel_id, String order_no, String neworderstatus, String operator) throws Exception;

	void checkOrder(String neworderstatus, ActivityOrdersBean order);

	String checkPayStatus(ActivityOrdersBean order) throws IOException;

	void cancelByOrderno(ServiceSession session, long ent_id, String channel_id, String order_no, String operator) throws Exception;

	void insertLog(ActivityOrdersBean orders, ActivityDefBean activity, ActivityCreateOrderArgs activityCreateOrderArgs);

	ActivityOrdersBean getECoupon(ServiceSession session, ActivityOrdersBean orders, ActivityDefBean activity, ActivityCreateOrderArgs activityCreateOrderArgs) throws Exception;

	void doDoneGift(ServiceSession session, String channel, ActivityOrdersBean orders) throws Exception;

	/**
	 * Returns a list of orders derived from the single order passed in.
	 */
	List<ActivityOrdersBean> needToDoneAssemble(ActivityOrdersBean orders) throws Exception;

	void doCancelOrderoffline(ServiceSession session, JSONObject jsonparam) throws Exception;

	void reverseByOrderno(ServiceSession session, String channel_id, String order_no, String group_id, String op, Date occur_date) throws Exception;

	/**
	 * orderlist is typed as ArrayList rather than List, so callers must pass that concrete class.
	 */
	void canclestockbatch(ServiceSession session, JSONObject reversePoint, ArrayList<ActivityOrdersBean> orderlist, long lockqty, String transid, String billno) throws Exception;

	boolean chekcActivityCustLogExist(String acctNo, long orderNo, String trans);

	boolean checkIsRefundStatus(ActivityOrdersBean order, String accntNo) throws IOException;
}
