package com.calnotor.ocp.common.rest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

/**
 * The program's version, and (when the elapsed flag is "y") per-method call statistics of the
 * /rest dispatcher: count, total, max and avg milliseconds by method name.
 */
public class ServiceVersion {
	private static ServiceVersion instance;

	private final String version;
	private final boolean recordElapsed;
	private final Map<String, JSONObject> elapsed = new ConcurrentHashMap<String, JSONObject>();

	/** format is the answer format of the dispatcher; only "json" exists. */
	public ServiceVersion(String version, String elapsedFlag, String format) {
		this.version = version;
		this.recordElapsed = "y".equalsIgnoreCase(elapsedFlag);
		// The last instance created is the one getVersion and the dispatcher use.
		instance = this;
	}

	public static ServiceVersion getInstance() {
		return instance;
	}

	/** The version of this program ("" when no ServiceVersion was created). */
	public static String getVersion() {
		return instance == null ? "" : instance.version;
	}

	/** Statistics per method; null when recording is off. */
	public Map<String, JSONObject> getElapsed() {
		// null rather than an empty map tells callers that recording is off.
		return recordElapsed ? elapsed : null;
	}

	void addElapsed(String method, long millis) {
		if (!recordElapsed) {
			return;
		}
		// computeIfAbsent gives every thread the same object for a method. Locking on it keeps
		// count, total, max and avg consistent with one another.
		JSONObject stat = elapsed.computeIfAbsent(method, k -> new JSONObject());
		synchronized (stat) {
			long count = stat.getLongValue("count") + 1;
			long total = stat.getLongValue("total") + millis;
			stat.put("count", count);
			stat.put("total", total);
			stat.put("max", Math.max(stat.getLongValue("max"), millis));
			// Integer division: 3 calls totalling 10 ms give avg 3.
			stat.put("avg", total / count);
		}
	}
}
