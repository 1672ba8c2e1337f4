/*
 * Declares operations on activity definitions, looked up by entId and eventId plus an nsta value.
 * getByEventIdAndInitJoinLimt, activityCutLog and grabCoupon declare throws Exception; the cache
 * and MySQL update methods do not.
 */
package com.calnotor.omp.activityRefactor.service;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;

import java.util.List;

/**
 * Activity definitions: cached lookup, stock updates and coupon grabbing.
 */
public interface IActivityDefService {

	/**
	 * Takes the same four values (entId, eventId, nsta, isRefund) as getCacheByEventId and
	 * getActivityCacheKey in IActivityJoinLimitService.
	 */
	ActivityDefBean getByEventIdAndInitJoinLimt(long entId, long eventId, int nsta, boolean isRefund) throws Exception;

	void delCache(long entId, long eventId, int nsta);

	void updateCache(long entId, long eventId, int nsta);

	ActivityDefBean getActivityDef(long entId, long eventId);

	/**
	 * nsta is a long here but an int in the other methods of this interface; an int argument still
	 * compiles by widening.
	 */
	void updateMysql(long entId, long eventId, long nsta, ActivityDefBean activityDefBean);

	void activityCutLog(ServiceSession session, ActivityDefBean activity, JSONObject jsonaccnt, String ls_channel_id, String ls_cid, String ls_custtype) throws Exception;

	JSONObject grabCoupon(ServiceSession session, ActivityDefBean activity, JSONObject jsonaccnt, String ls_cid) throws Exception;

	/**
	 * Unlike grabCoupon, it takes no session and declares no exception.
	 */
	JSONObject grabCouponJson(ActivityDefBean activity, String ls_channel_id, String ls_cid, JSONObject jsonparam);

	void cancelLockStock(ServiceSession session, ActivityOrdersBean order);

	List<ActivityDefBean> listActivityDefBean(long entId, int nsta);

	List<ActivityDefBean> listRunning();

	List<ActivityDefBean> listOverAssembleRunning();
}
