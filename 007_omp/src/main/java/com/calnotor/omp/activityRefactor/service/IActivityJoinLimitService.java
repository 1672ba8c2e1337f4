/*
 * Declares the cached join-limit and group-member operations. Most take an ActivityDefBean
 * together with a customer id and a num quantity. Some answer a boolean instead of throwing, for
 * example the hasJoinLimit checks, addJoinAssembleUser and checkFrequencyLock.
 */
package com.calnotor.omp.activityRefactor.service;

import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;
import com.calnotor.omp.activityRefactor.utils.ActivityCacheKey;

import java.util.List;

/**
 * Join limits of an activity (per day, per user, in total) and the group-buy members, kept in the cache.
 */
public interface IActivityJoinLimitService {

	ActivityDefBean getCacheByEventId(long entId, long eventId, int nsta, boolean isRefund);

	void initJoinSumLimitEveryDay(ActivityDefBean activityDefBean);

	/**
	 * getAllFromCache is a boolean passed alongside the customer and channel ids.
	 */
	void initJoinLimitUserEveryDay(ActivityDefBean activityDefBean, String cid, String channel_id, boolean getAllFromCache) throws Exception;

	boolean hasJoinLimitPowerActiviyUserToDay(ActivityDefBean activityDefBean, int num, String cid);

	boolean hasJoinLimitSumPowerActiviyToday(ActivityDefBean activityDefBean, int num, String cid) throws Exception;

	/**
	 * This checkJoinLimitActiviyToday overload takes num and answers a boolean.
	 */
	boolean checkJoinLimitActiviyToday(ActivityDefBean activityDefBean, int num, String cid) throws Exception;

	void returnActivityChance(ActivityDefBean activity, String cid, int num) throws Exception;

	/**
	 * reflush and repeatTrySum are passed in along with the activity, which is returned as an
	 * ActivityDefBean.
	 */
	ActivityDefBean updateActivityNumDayinit(ActivityDefBean activityDefBean, boolean reflush, int repeatTrySum) throws Exception;

	ActivityDefBean updateActivityNumDay(ActivityDefBean activityDefBean, int num) throws Exception;

	/**
	 * The ActivityCacheKey value picks which key is built; the date is passed as a string.
	 */
	String getCacheKey(ActivityDefBean activity, String cid, String date, ActivityCacheKey type);

	void tabToUpdateStock(ActivityDefBean activity, long num);

	/**
	 * Same four parameters as getCacheByEventId, but answers the key as a String.
	 */
	String getActivityCacheKey(long entId, long eventId, int nsta, boolean isRefund);

	void refundAndReturnActivityChance(ActivityDefBean activity, ActivityOrdersBean orders) throws Exception;

	void flushCacheActivity(boolean updateDb) throws Exception;

	/**
	 * This checkJoinLimitActiviyToday overload takes no num and answers an int.
	 */
	int checkJoinLimitActiviyToday(ActivityDefBean activityDefBean, String cid) throws Exception;

	List<String> joinAssembleUser(long parentOrderId) throws Exception;

	String getIncrJoinAssembleUserNumKey(long parentOrderId);

	/**
	 * Takes num and maxNum and answers a boolean.
	 */
	boolean addJoinAssembleUser(long parentOrderId, String cid, int num, int maxNum) throws Exception;

	void delJoinAssembleUser(long parentOrderId);

	void removeAssembleUser(long parentOrderId, String cid) throws Exception;

	/**
	 * Takes its windows as minute counts and answers a boolean; no exception is declared.
	 */
	boolean checkFrequencyLock(String method, int in_minute, int in_max, int lock_minute, String keyword, long ent_id);
}
