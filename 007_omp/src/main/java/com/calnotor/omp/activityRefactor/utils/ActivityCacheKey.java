package com.calnotor.omp.activityRefactor.utils;

/**
 * Kinds of cache key of an activity (ActivityJoinLimitService.getCacheKey): the cached activity,
 * the daily total join list and per-customer join list, and their starting counts (_PRIMITIVE).
 */
public enum ActivityCacheKey {
	ACTIVITY_KEY, JOINLIMIT_SUM_KEY, JOINLIMIT_SUM_KEY_PRIMITIVE, JOINLIMIT_USER_SUM_KEY, JOINLIMIT_USER_SUM_KEY_PRIMITIVE
}
