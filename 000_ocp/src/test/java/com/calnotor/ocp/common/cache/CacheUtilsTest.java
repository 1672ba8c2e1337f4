/*
 * Runs against a live memcached and against in-process regions. Each instance's prefix carries
 * System.nanoTime(), so keys never meet values from earlier runs. The tests cover reading,
 * compare-and-set, deleting, deleting by prefix, long expiry, batch reads, add-only-if-absent, and
 * the separation and expiry of an in-memory region.
 */
package com.calnotor.ocp.common.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import net.rubyeye.xmemcached.GetsResponse;

/** The memcached cache on 127.0.0.1:11211 (scripts/hosts.sh start) and the in-process regions. */
public class CacheUtilsTest {
	private final CacheUtils cache = CacheUtils.getCacheUtils();
	private final String prefix = "TEST:" + System.nanoTime() + ":";

	@Test
	public void valueIsReadCasUpdatedAndDeleted() {
		JSONObject order = new JSONObject();
		order.put("billno", "B1");
		// putDataPrefix generates the key itself and returns it; the test only relies on the key
		// starting with the prefix.
		String key = cache.putDataPrefix(prefix, order, 60);
		assertTrue(key.startsWith(prefix));
		assertEquals("B1", ((JSONObject) cache.getData(key)).getString("billno"));

		String counter = cache.putData(prefix + "num", 5, 60);
		GetsResponse<Object> first = cache.getCasData(counter);
		assertEquals(5, first.getValue());
		// The CAS token from getCasData is current here, so the write of 7 is accepted.
		assertTrue(cache.putbyCas(counter, 7, 60, first.getCas()));
		// The token of the first read is stale now: a second writer using it loses.
		assertFalse(cache.putbyCas(counter, 9, 60, first.getCas()));
		assertEquals(7, cache.getData(counter));

		assertTrue(cache.deleteData(key));
		assertNull(cache.getData(key));
		// After the delete, both the plain read and the CAS read give null.
		assertNull(cache.getCasData(key));
	}

	@Test
	public void deleteBatchRemovesOnlyKeysUnderThePrefix() {
		cache.putData(prefix + "a:1", "x", 60);
		cache.putData(prefix + "a:2", "y", 60);
		cache.putData(prefix + "b:1", "z", 60);
		// Two keys sit under "a:", so the returned count is 2, and b:1 must survive.
		assertEquals(2, cache.deleteBatch(prefix + "a:"));
		assertNull(cache.getData(prefix + "a:1"));
		assertEquals("z", cache.getData(prefix + "b:1"));
	}

	@Test
	public void expiryBeyondThirtyDaysStaysRelative() {
		// memcached would read 31 days as a 1970 unix time and drop the value at once.
		String key = cache.putData(prefix + "long", "kept", 31 * 24 * 3600);
		assertEquals("kept", cache.getData(key));
	}

	@Test
	public void batchReadAndAddOnlyWhenAbsent() {
		cache.putData(prefix + "1", "one", 60);
		// A second CacheUtils class, from the util package, is expected to see values written by
		// this one; keys it does not find are left out of the map.
		Map<String, Object> found = com.calnotor.ocp.common.util.CacheUtils.getCacheUtils()
				.getBatchData(Arrays.asList(prefix + "1", prefix + "missing"));
		assertEquals(1, found.size());
		assertEquals("one", found.get(prefix + "1"));
		assertTrue(cache.addData(prefix + "lock", 1, 60));
		// The key now exists, so a second add is refused.
		assertFalse(cache.addData(prefix + "lock", 2, 60));
	}

	@Test
	public void inMemoryRegionExpiresAndIsSeparate() throws Exception {
		CacheUtils mem = CacheUtils.getInMemUtils("TEST");
		mem.putData(prefix + "m", "v", 1);
		// A value put in the in-memory region must not appear in memcached.
		assertNull(cache.getData(prefix + "m"));
		assertEquals("v", mem.getData(prefix + "m"));
		assertFalse(mem.addData(prefix + "m", "w", 1));
		// 1100 ms outlasts the one-second lifetime, after which the key counts as absent and add
		// succeeds again.
		Thread.sleep(1100);
		assertNull(mem.getData(prefix + "m"));
		assertTrue(mem.addData(prefix + "m", "w", 1));
	}
}
