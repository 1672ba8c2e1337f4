/*
 * Tests AutoCacheAspect by wrapping a plain Target in an AspectJProxyFactory proxy, so each call
 * passes through the aspect before it reaches the real method. Target's calls counter shows how
 * many calls got through to the real method. One test builds cache keys directly with
 * getCachedKey. One checks that successful results are served from the cache while failure
 * responses are not kept. One checks that @CheckRepeatAnnotation refuses a second call with the
 * same order_no while the first is still running. Ids and order numbers carry System.nanoTime(),
 * so entries left in memcached by earlier runs are never hit.
 */
package com.calnotor.ocp.common.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.Cache.CheckRepeatAnnotation;
import com.calnotor.ocp.common.annotation.AutoCache;
import com.calnotor.ocp.common.annotation.AutoCacheAspect;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.exception.ServiceException;

/** @AutoCache and @CheckRepeatAnnotation through the aspect, on memcached. */
public class AutoCacheAspectTest {

	public static class Target {
		final AtomicInteger calls = new AtomicInteger();
		CountDownLatch entered = new CountDownLatch(1);
		/**
		 * A count of 0 lets await return at once; the repeat test swaps in a latch of 1 to hold
		 * the first call inside done.
		 */
		CountDownLatch release = new CountDownLatch(0);

		/**
		 * KeyArgIndex 99 is past both arguments, and KeyName "1" selects the second argument by
		 * position, so load("s1", id) and load("s2", id) share one entry.
		 */
		@AutoCache(KeyArgIndex = 99, KeyName = "1", TimeOut = 60)
		public String load(Object ignored, String id) {
			return id + ":" + calls.incrementAndGet();
		}

		@AutoCache(Service = "OMP", KeyArgIndex = 1, TimeOut = 60)
		public ServiceResponse search(Object ignored, JSONObject param) {
			calls.incrementAndGet();
			return param.getBooleanValue("ok") ? ServiceResponse.buildSuccess("r") : ServiceResponse.buildFailure(null, "1");
		}

		@CheckRepeatAnnotation(KeyArgIndex = 1, KeyName = "order_no")
		public String done(Object session, JSONObject param) throws InterruptedException {
			entered.countDown();
			release.await();
			return "done";
		}
	}

	private Target proxy(Target target) {
		AspectJProxyFactory factory = new AspectJProxyFactory(target);
		// Target implements no interface, so the proxy must subclass the class for the aspect to
		// intercept its methods.
		factory.setProxyTargetClass(true);
		factory.addAspect(new AutoCacheAspect());
		return factory.getProxy();
	}

	@Test
	public void keyUsesOnlyTheNamedArgumentsLessExpKeys() {
		Object[] a = { "storage1", "id1" };
		Object[] b = { "storage2", "id1" };
		String key = AutoCacheAspect.getCachedKey("Utils", "load", "OCP", "1", "", 99, a);
		assertTrue(key.startsWith("OCP:Utils:load:"));
		assertEquals(key, AutoCacheAspect.getCachedKey("Utils", "load", "OCP", "1", "", 99, b));
		// Naming "0,1" brings the first argument into the key, so storage1 and storage2 now give
		// different keys.
		assertNotEquals(key, AutoCacheAspect.getCachedKey("Utils", "load", "OCP", "0,1", "", 99, b));
		JSONObject p1 = JSONObject.parseObject("{\"mkt\":\"1\",\"date\":\"2024-01-01\"}");
		JSONObject p2 = JSONObject.parseObject("{\"date\":\"2024-02-02\",\"mkt\":\"1\"}");
		// The exclusion key "date" leaves only mkt, so p1 and p2 give the same key even though
		// their dates and field order differ.
		assertEquals(AutoCacheAspect.getCachedKey("S", "m", "OMP", "", "date", 1, new Object[] { null, p1 }),
				AutoCacheAspect.getCachedKey("S", "m", "OMP", "", "date", 1, new Object[] { null, p2 }));
		// Leaving out date must not remove it from the caller's object.
		assertEquals(2, p1.size());
	}

	@Test
	public void resultsAreCachedButFailuresAreNot() {
		Target target = new Target();
		Target p = proxy(target);
		String id = "id" + System.nanoTime();
		assertEquals(id + ":1", p.load("s1", id));
		assertEquals(id + ":1", p.load("s2", id));
		JSONObject bad = JSONObject.parseObject("{\"ok\":false,\"n\":" + System.nanoTime() + "}");
		p.search(null, bad);
		p.search(null, bad);
		// One real load, plus both bad searches, because a failure response is not cached: 1 + 2 =
		// 3.
		assertEquals(3, target.calls.get());
		JSONObject good = JSONObject.parseObject("{\"ok\":true,\"n\":" + System.nanoTime() + "}");
		p.search(null, good);
		assertEquals("r", p.search(null, good).getData());
		// Only the first good search reaches the target; the second is answered from the cache: 3
		// + 1 = 4.
		assertEquals(4, target.calls.get());
	}

	@Test
	public void repeatedCallIsRefusedWhileTheFirstRuns() throws Exception {
		Target target = new Target();
		target.release = new CountDownLatch(1);
		Target p = proxy(target);
		JSONObject param = JSONObject.parseObject("{\"order_no\":\"O" + System.nanoTime() + "\"}");
		Thread first = new Thread(() -> {
			try {
				p.done(null, param);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		first.start();
		// Waits until the first thread is inside done and so holds the guard for this order_no.
		target.entered.await();
		try {
			p.done(null, param);
			fail("second call must be refused");
		} catch (ServiceException e) {
			assertEquals("10000", e.getErrorCode());
		}
		target.release.countDown();
		first.join();
		// Once the first call has returned, the guard is released and the same order_no is
		// accepted again.
		assertEquals("done", p.done(null, param));
	}
}
