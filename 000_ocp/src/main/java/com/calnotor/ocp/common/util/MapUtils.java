/*
 * Every getter reads through get, so a null map or a missing key yields the default (null for
 * getInteger); only getString can match keys ignoring case.
 */
package com.calnotor.ocp.common.util;

import java.util.Map;

import com.alibaba.fastjson.util.TypeUtils;

/** Null-safe typed reads from maps (rows, JSON objects). */
public class MapUtils {

	private static Object get(Map<?, ?> map, String key, boolean ignoreCase) {
		if (map == null) {
			return null;
		}
		Object v = map.get(key);
		// The case-blind scan runs only when the exact lookup gives null, also for a key present
		// with a null value; it walks all entries and returns the first match in iteration order,
		// e.g. key "ID" finds "id".
		if (v == null && ignoreCase) {
			for (Map.Entry<?, ?> e : map.entrySet()) {
				if (e.getKey() != null && key.equalsIgnoreCase(e.getKey().toString())) {
					return e.getValue();
				}
			}
		}
		return v;
	}

	public static String getString(Map<?, ?> map, String key) {
		return getString(map, key, null, false);
	}

	public static String getString(Map<?, ?> map, String key, String def) {
		return getString(map, key, def, false);
	}

	/** The text under key (matched ignoring case when ignoreCase), def when missing. */
	public static String getString(Map<?, ?> map, String key, String def, boolean ignoreCase) {
		Object v = get(map, key, ignoreCase);
		return v == null ? def : v.toString();
	}

	public static double getDouble(Map<?, ?> map, String key) {
		return getDouble(map, key, 0);
	}

	public static double getDouble(Map<?, ?> map, String key, double def) {
		// TypeUtils turns numbers and numeric text into Double; only a null result falls back to
		// def.
		Double v = TypeUtils.castToDouble(get(map, key, false));
		return v == null ? def : v;
	}

	/** The integer under key, null when missing. */
	public static Integer getInteger(Map<?, ?> map, String key) {
		return TypeUtils.castToInt(get(map, key, false));
	}

	public static long getLongValue(Map<?, ?> map, String key) {
		return getLongValue(map, key, 0);
	}

	public static long getLongValue(Map<?, ?> map, String key, long def) {
		Long v = TypeUtils.castToLong(get(map, key, false));
		return v == null ? def : v;
	}
}
