package com.calnotor.ocp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.calnotor.ocp.common.exception.ServiceException;

/**
 * Request data helpers: typed reads of JSON parameters (50004 when a required one is empty, 50005
 * when it has the wrong type), first-non-empty choices, value checks and padding.
 */
public class DataUtils {
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd" };

	/**
	 * Whitespace-only text counts as empty, and a null json as missing.
	 */
	private static Object requiredValue(JSONObject json, String key, boolean required) {
		Object v = json == null ? null : json.get(key);
		if (v == null || "".equals(v.toString().trim())) {
			if (required) {
				throw new ServiceException("50004", "{0} [{1}] is empty", "param", key);
			}
			return null;
		}
		return v;
	}

	private static <T> T cast(Object v, Class<T> type, String key) {
		try {
			// Any conversion failure becomes 50005, naming the key and the value.
			return TypeUtils.castToJavaBean(v, type);
		} catch (RuntimeException e) {
			throw new ServiceException("50005", "{0} [{1}] is invalid", key, v);
		}
	}

	public static String getJsonData(JSONObject json, String key, boolean required, String def) {
		Object v = requiredValue(json, key, required);
		return v == null ? def : v.toString();
	}

	public static int getJsonData(JSONObject json, String key, boolean required, int def) {
		Object v = requiredValue(json, key, required);
		return v == null ? def : cast(v, Integer.class, key);
	}

	public static long getJsonData(JSONObject json, String key, boolean required, long def) {
		Object v = requiredValue(json, key, required);
		return v == null ? def : cast(v, Long.class, key);
	}

	public static double getJsonData(JSONObject json, String key, boolean required, double def) {
		Object v = requiredValue(json, key, required);
		return v == null ? def : cast(v, Double.class, key);
	}

	/** The first value that is not empty (the last one when all are). */
	public static String nvl(String value, String... defs) {
		String v = value;
		// Null and "" are empty; whitespace is not. nvl(null, "", "a") gives "a". With no defs the
		// value itself returns.
		for (int i = 0; StringUtils.isEmpty(v) && i < defs.length; i++) {
			v = defs[i];
		}
		return v;
	}

	/** The first value that is not 0. */
	public static double nvl(double value, double... defs) {
		double v = value;
		// Only 0 is replaced (so is -0.0, since it equals 0); NaN is kept.
		for (int i = 0; v == 0 && i < defs.length; i++) {
			v = defs[i];
		}
		return v;
	}

	public static int nvl(int value, int... defs) {
		int v = value;
		for (int i = 0; v == 0 && i < defs.length; i++) {
			v = defs[i];
		}
		return v;
	}

	public static long nvl(long value, long... defs) {
		long v = value;
		for (int i = 0; v == 0 && i < defs.length; i++) {
			v = defs[i];
		}
		return v;
	}

	/** Throws when the value is null or an empty string. */
	public static void checkNull(Object value, String name) {
		// Only "" counts as empty here; "  " passes, unlike the required JSON reads.
		if (value == null || (value instanceof String && ((String) value).isEmpty())) {
			throw new ServiceException("10000", "{0} is NULL ", name);
		}
	}

	/** Throws when the value is 0. */
	public static void checkNull(double value, String name) {
		// 0 is treated as missing, so a real 0 cannot pass.
		if (value == 0) {
			throw new ServiceException("10000", "{0} is NULL ", name);
		}
	}

	/** The value must be one of the comma separated list. */
	public static void checkValid(String value, String name, String validList) {
		// A null value always fails.
		if (value == null || !Utils.stringArrayIncludeKey(validList.split(","), value, false)) {
			throw new ServiceException("50005", "{0} [{1}] is invalid", name, value);
		}
	}

	/** validList is a comparison (">0", ">=0", "<1", "<=1") or a comma separated list of numbers. */
	public static void checkValid(double value, String name, String validList) {
		String rule = validList.trim();
		boolean ok = false;
		if (rule.startsWith(">") || rule.startsWith("<")) {
			// n is the operator's length: ">=0" compares with 0 and accepts 0, ">0" rejects it.
			int n = rule.startsWith(">=") || rule.startsWith("<=") ? 2 : 1;
			int c = Double.compare(value, Double.parseDouble(rule.substring(n).trim()));
			ok = rule.charAt(0) == '>' ? (c > 0 || (n == 2 && c == 0)) : (c < 0 || (n == 2 && c == 0));
		} else {
			for (String s : rule.split(",")) {
				// Entries that are not numbers are skipped rather than thrown on: "1,2,x" accepts
				// 1 or 2.
				ok |= NumberUtils.isCreatable(s.trim()) && Double.parseDouble(s.trim()) == value;
			}
		}
		if (!ok) {
			throw new ServiceException("50005", "{0} [{1}] is invalid", name, value);
		}
	}

	public static String lpad(String s, int len, char c) {
		return StringUtils.leftPad(s, len, c);
	}

	public static String rpad(String s, int len, char c) {
		return StringUtils.rightPad(s, len, c);
	}

	public static JSONArray AddToArray(Object item) {
		JSONArray arr = new JSONArray();
		arr.add(item);
		return arr;
	}

	/**
	 * The date under key moved by days, written in the same form as the stored text (quotes kept,
	 * pattern yyyy-MM-dd HH:mm:ss, yyyy-MM-dd or yyyyMMdd).
	 */
	public static String Add_Days(JSONObject json, String key, int days) {
		String text = json.getString(key).trim();
		// Only single quotes are handled; text starting with one is assumed to end with one.
		String quote = text.startsWith("'") ? "'" : "";
		String bare = quote.isEmpty() ? text : text.substring(1, text.length() - 1);
		for (String p : DATE_PATTERNS) {
			// The patterns are picked by length (19, 10 or 8 characters). Non-lenient parsing
			// rejects impossible dates instead of rolling them over.
			if (p.length() == bare.length()) {
				SimpleDateFormat fmt = new SimpleDateFormat(p);
				fmt.setLenient(false);
				try {
					Date d = fmt.parse(bare);
					// Formatting with the parsing pattern keeps the stored form.
					return quote + fmt.format(DateUtils.addDays(d, days)) + quote;
				} catch (ParseException e) {
					// try the next pattern
				}
			}
		}
		// No pattern matched: wrong length or not a valid date.
		throw new ServiceException("50005", "{0} [{1}] is invalid", key, text);
	}

	public static Map<String, Object> cloneMap(Map<String, Object> map) {
		// Shallow copy: nested maps and lists are shared with the original.
		return map == null ? null : new HashMap<String, Object>(map);
	}

	/** Copies each row keeping only the mapped columns: colMap maps the new key to the old one. */
	public static JSONArray copyArray(JSONArray rows, Map<String, String> colMap) {
		JSONArray out = new JSONArray();
		for (int i = 0; i < rows.size(); i++) {
			JSONObject row = rows.getJSONObject(i);
			JSONObject copy = new JSONObject();
			for (Map.Entry<String, String> e : colMap.entrySet()) {
				// A column missing from the row is copied as null.
				copy.put(e.getKey(), row.get(e.getValue()));
			}
			out.add(copy);
		}
		return out;
	}

	/** Part idx of text split at sep ("" when missing). */
	public static String getStringPara(String text, String sep, int idx) {
		return getStringPara(text, sep, idx, "");
	}

	public static String getStringPara(String text, String sep, int idx, String def) {
		// Pattern.quote makes sep literal, so "|" or "." split as written. A missing or blank part
		// gives def.
		String[] parts = text == null ? new String[0] : text.split(Pattern.quote(sep));
		return idx < parts.length && !parts[idx].trim().isEmpty() ? parts[idx].trim() : def;
	}

	public static JSONObject newJSONObject(String key, Object value) {
		JSONObject json = new JSONObject();
		json.put(key, value);
		return json;
	}

	public static JSONObject parseJSONObject(Object bean) {
		return Utils.toNormalJSONObject(bean);
	}

	/** The value under key (a JSON object or its text) as a bean of the class. */
	public static <E> E parseObject(JSONObject json, String key, Class<E> clz) {
		Object v = json.get(key);
		if (v == null) {
			return null;
		}
		// Text is parsed as is; other values are written to JSON first.
		return v instanceof JSONObject ? StorageUtils.parseBeanObject((JSONObject) v, clz)
				: StorageUtils.parseBeanObject(v instanceof String ? (String) v : JSON.toJSONString(v), clz);
	}
}
