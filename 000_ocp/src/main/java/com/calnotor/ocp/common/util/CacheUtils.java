package com.calnotor.ocp.common.util;

import java.util.List;
import java.util.Map;

/**
 * The same memcached cache as com.calnotor.ocp.common.cache.CacheUtils under its older name, with
 * the batch read its callers use.
 */
public class CacheUtils extends com.calnotor.ocp.common.cache.CacheUtils {
	/**
	 * One shared instance.
	 */
	private static final CacheUtils cacheUtils = new CacheUtils();

	public static CacheUtils getCacheUtils() {
		return cacheUtils;
	}

	/** The entries found for keys in one round trip (missing keys are left out), or null when it failed. */
	public Map<String, Object> getBatchData(List<String> keys) {
		try {
			return getClient().get(keys);
		} catch (Exception e) {
			// Failures are only logged: null means the read failed, not that no key was found.
			logger.error("cache batch get failed: {}", e.getMessage());
			return null;
		}
	}
}
