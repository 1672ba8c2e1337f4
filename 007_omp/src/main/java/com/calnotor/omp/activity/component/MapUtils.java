package com.calnotor.omp.activity.component;

import java.util.Map;

/** The platform's null-safe map reads plus the integer and long reads with defaults the activity code uses. */
public class MapUtils extends com.calnotor.ocp.common.util.MapUtils {

	/**
	 * def is answered whenever getInteger gives null.
	 */
	public static int getInteger(Map<?, ?> map, String key, int def) {
		Integer v = getInteger(map, key);
		return v == null ? def : v;
	}

	/** The long under key, null when missing. */
	public static Long getLong(Map<?, ?> map, String key) {
		// A null map or a missing or null value answers null, so an absent value stays apart from
		// any number.
		return map == null || map.get(key) == null ? null : getLongValue(map, key);
	}

	public static long getLong(Map<?, ?> map, String key, long def) {
		return getLongValue(map, key, def);
	}
}
