package com.calnotor.omp.activityRefactor.service;

import java.util.List;
import java.util.Set;

/**
 * The Redis the activity services keep their state in: objects (activities, channels, counters)
 * under a key, the join-limit lists, the cancel queue (sorted by due time) and locks.
 */
public interface IActivityCacheOperateService {

	/** Keeps value (serialized) under key for seconds; -1 keeps it without expiry. */
	void saveCacheByKey(String key, int seconds, Object value);

	/** The object kept under key, null when none. */
	Object getObject(String key);

	long delCacheByKey(String key);

	long expire(String key, int seconds);

	/** Adds 1 to the counter under key and answers the new value. */
	long incrByStr(String key);

	Set<String> keys(String pattern);

	/** Takes key for seconds; false when someone holds it already. */
	boolean lock(String key, int seconds);

	long lpush(String key, String... values);

	long llen(String key);

	List<String> lrange(String key, int start, int end);

	long lrem(String key, int count, String value);

	String rpop(String key);

	long zadd(String key, long score, String member);

	long zcard(String key);

	Set<String> zrange(String key, int start, long end);

	long zrem(String key, String member);
}
