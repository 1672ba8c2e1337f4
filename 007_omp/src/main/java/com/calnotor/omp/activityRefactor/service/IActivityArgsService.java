package com.calnotor.omp.activityRefactor.service;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activityRefactor.dto.ActivityCreateOrderArgs;
import com.calnotor.omp.activityRefactor.dto.ActivityGrabCouponArgs;

/**
 * Checks the arguments of the activity requests and gathers them.
 * is_check_customer Y has the customer checked with the member service; with is_check_customer_flag
 * Y the request's own is_check_customer decides instead.
 */
public interface IActivityArgsService {

	/** Throws when the session or the parameters are missing. */
	void checkArgs(ServiceSession session, JSONObject jsonparam) throws Exception;

	/**
	 * Throws when channel_id, cid, event_id or ctype is missing, the member state is not 04, isfl
	 * is not Y, or num is 0 or less.
	 */
	ActivityGrabCouponArgs createActivityGrabCouponArgs(ServiceSession session, JSONObject jsonparam,
			String is_check_customer, String is_check_customer_flag) throws Exception;

	/**
	 * num is required and may be negative, which marks a refund; is_done falls back to N.
	 */
	ActivityCreateOrderArgs createActivityCreateOrderArgs(ServiceSession session, JSONObject jsonparam,
			String is_check_customer, String is_check_customer_flag, boolean ib_offline) throws Exception;

	/** Throws when the amount or points sent do not match what ll_num of the activity costs. */
	void checkMoneyPoint(ActivityDefBean activity, JSONObject jsonparam, long ll_num) throws Exception;
}
