/*
 * Runs ActivityCacheOperateService, created directly rather than injected, against a live Redis
 * under a key unique to each test instance. The tests check save, get and delete of objects, an
 * expiring lock, sorted-set order, and list push, remove and pop.
 */
package com.calnotor.omp.activityRefactor.serviceImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calnotor.omp.activity.entity.ActivityDefBean;

import org.junit.Test;

/** Objects, locks and the cancel queue on the Redis of 127.0.0.1:6379 (scripts/hosts.sh start). */
public class ActivityCacheOperateServiceTest {

	private final ActivityCacheOperateService cache = new ActivityCacheOperateService();
	/**
	 * The nanoTime suffix keeps runs, and the two tests, from sharing a key.
	 */
	private final String key = "ActivityCacheOperateServiceTest_" + System.nanoTime();

	@Test
	public void objectsComeBackAsSavedUntilDeleted() {
		ActivityDefBean def = new ActivityDefBean();
		def.setEvent_id(42);
		cache.saveCacheByKey(key, -1, def);
		assertEquals(42, ((ActivityDefBean) cache.getObject(key)).getEvent_id());
		cache.saveCacheByKey(key, 60, 7L);
		assertEquals(7L, cache.getObject(key));
		assertEquals(1, cache.delCacheByKey(key));
		assertNull(cache.getObject(key));
	}

	@Test
	public void lockIsHeldUntilItExpiresAndQueuesCountTheirMembers() {
		assertTrue(cache.lock(key, 5));
		assertFalse(cache.lock(key, 5));
		// The same key holds a lock, then a sorted set, then a list, so it is deleted between uses
		// and each use starts from an absent key.
		cache.delCacheByKey(key);
		cache.zadd(key, 2, "b");
		cache.zadd(key, 1, "a");
		// Members come back by score, not by insertion order. The end index zcard (2) lies past
		// the last member, and Redis clamps it.
		assertEquals("[a, b]", cache.zrange(key, 0, cache.zcard(key)).toString());
		assertEquals(1, cache.zrem(key, "a"));
		cache.delCacheByKey(key);
		assertEquals(2, cache.lpush(key, "x", "y"));
		assertEquals(1, cache.lrem(key, 1, "x"));
		assertEquals("y", cache.rpop(key));
	}
}
