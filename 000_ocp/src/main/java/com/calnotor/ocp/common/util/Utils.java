package com.calnotor.ocp.common.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.StandardEnvironment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** General helpers: text defaults, key lookups in string arrays, bean to JSON, settings. */
public class Utils {

	/** The text of the value, or def when it is null or empty. */
	public static String nvl(Object value, String def) {
		// Only null and "" fall back to def; "  " is returned as it is.
		return (value == null || value.toString().isEmpty()) ? def : value.toString();
	}

	/** Whether an element equals the key exactly (or ignoring case). */
	public static boolean stringArrayContainsKey(String[] array, String key, boolean ignoreCase) {
		if (array == null || key == null) {
			return false;
		}
		for (String s : array) {
			// A null element never matches, since key is not null here.
			if (ignoreCase ? key.equalsIgnoreCase(s) : key.equals(s)) {
				return true;
			}
		}
		return false;
	}

	/** Like stringArrayContainsKey, but elements and key are trimmed and empty elements skipped. */
	public static boolean stringArrayIncludeKey(String[] array, String key, boolean ignoreCase) {
		if (array == null || key == null) {
			return false;
		}
		String k = key.trim();
		for (String s : array) {
			// " a " matches "a". Null and blank elements never match, so a blank key never matches
			// either.
			String e = s == null ? "" : s.trim();
			if (!e.isEmpty() && (ignoreCase ? k.equalsIgnoreCase(e) : k.equals(e))) {
				return true;
			}
		}
		return false;
	}

	/** A bean (or JSON text) as a JSONObject of its properties. */
	public static JSONObject toNormalJSONObject(Object bean) {
		// A JSONObject comes back as the same object, not a copy.
		if (bean == null || bean instanceof JSONObject) {
			return (JSONObject) bean;
		}
		if (bean instanceof String) {
			return JSON.parseObject((String) bean);
		}
		// bean must be an object. A collection or array turns into a JSONArray and the cast fails.
		return (JSONObject) JSON.toJSON(bean);
	}

	/** The message of the innermost cause. */
	public static String getLastExceptionMessage(Throwable ex) {
		Throwable t = ex;
		// Stops at a cause that is itself, which would otherwise loop forever. ex must not be
		// null.
		while (t.getCause() != null && t.getCause() != t) {
			t = t.getCause();
		}
		return t.getMessage() != null ? t.getMessage() : t.toString();
	}

	/** Resolves ${name} / ${name:default} placeholders from the settings (or system properties/env). */
	public static String getEnvValue(String value) {
		if (value == null || !value.contains("${")) {
			return value;
		}
		ApplicationContext ctx = SpringBeanFactory.getContext();
		if (ctx instanceof ConfigurableApplicationContext) {
			// Placeholders that resolve nowhere and have no default stay in the text unchanged.
			return ((ConfigurableApplicationContext) ctx).getEnvironment().resolvePlaceholders(value);
		}
		// Without a context, only system properties and environment variables are seen.
		return new StandardEnvironment().resolvePlaceholders(value);
	}
}
