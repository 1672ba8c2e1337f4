package com.calnotor.ocp.common.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.rest.ServiceRestReflect;

/**
 * Client for the REST services of the other programs and of outside services (bean "RestUtils").
 * A service key resolves to a URL: a key that is already a URL stands; else the setting
 * &lt;key&gt;.&lt;ent_id&gt;, then &lt;key&gt; (the program's *-restservice.ini entries, or the file
 * named by restConfig), then the default URL of a RestserviceParam. nacos://&lt;service&gt;/path maps
 * through the setting nacos.&lt;service&gt; (e.g. http://127.0.0.1:8090) and is unresolved without it.
 * {ent_id} is filled in and the session fields travel as query parameters; the JSON answer
 * ({"returncode","retmsg","data"}) is read back into a ServiceResponse.
 */
public class RestClientUtils {
	private static final Logger log = LoggerFactory.getLogger(RestClientUtils.class);
	/**
	 * Shared by all instances; registration may happen from several threads.
	 */
	private static final Map<String, String> defaultUrls = new ConcurrentHashMap<String, String>();
	/**
	 * Built on first use, under the class lock.
	 */
	private static RestClientUtils fallback;

	private final Semaphore pool;
	private final int maxWait;
	private final Properties fileSettings = new Properties();
	private int connectTimeout = 2000;
	private int readTimeout = 20000;

	/**
	 * @param restConfig "" or "OBJ:..." to read keys from the program's settings; otherwise a
	 *            properties file (classpath:name or a path) read first.
	 */
	public RestClientUtils(int poolSize, int maxWait, String restConfig) {
		// Caps concurrent calls; a poolSize below 1 becomes 1.
		this.pool = new Semaphore(Math.max(1, poolSize));
		this.maxWait = maxWait;
		if (restConfig != null && !restConfig.isEmpty() && !restConfig.startsWith("OBJ:")) {
			// "classpath:" is 10 characters. A missing resource gives a null stream and is
			// skipped.
			try (InputStream in = restConfig.startsWith("classpath:")
					? RestClientUtils.class.getClassLoader().getResourceAsStream(restConfig.substring(10))
					: new FileInputStream(restConfig)) {
				if (in != null) {
					fileSettings.load(in);
				}
			} catch (Exception e) {
				// An unreadable file is only logged; keys then come from the other sources.
				log.warn("rest config {} not read: {}", restConfig, e.toString());
			}
		}
	}

	/** The bean "RestUtils", or one built from the settings when the program defines none. */
	public static RestClientUtils getRestUtils() {
		return getRestUtils("RestUtils");
	}

	/** The RestClientUtils bean of that name, else the default one. */
	public static RestClientUtils getRestUtils(String name) {
		ApplicationContext ctx = ServiceRestReflect.getContext();
		if (ctx != null && ctx.containsBean(name)) {
			return ctx.getBean(name, RestClientUtils.class);
		}
		if (!"RestUtils".equals(name)) {
			// Any other unknown name falls back to "RestUtils".
			return getRestUtils();
		}
		synchronized (RestClientUtils.class) {
			if (fallback == null) {
				// 60 concurrent calls, and up to 10 s wait for a free slot.
				fallback = new RestClientUtils(60, 10000, "");
			}
			return fallback;
		}
	}

	/** Called by RestserviceParam.getKey(): the URL a key has when no setting names it. */
	public static void registerDefaultUrl(String key, String url) {
		if (key != null && url != null) {
			defaultUrls.put(key, url);
		}
	}

	/** connectTimeout and readTimeout in milliseconds. */
	public void setClientProperties(Map<String, ?> props) {
		if (props.get("connectTimeout") != null) {
			// Absent keys keep the 2000 and 20000 ms defaults.
			connectTimeout = Integer.parseInt(props.get("connectTimeout").toString());
		}
		if (props.get("readTimeout") != null) {
			readTimeout = Integer.parseInt(props.get("readTimeout").toString());
		}
	}

	/** The URL of a key ({ent_id} left in), "" when the key is not configured. */
	public String queryServiceURI(String key) {
		return resolve(null, key);
	}

	public String queryServiceURI(long ent_id, String key) {
		// {ent_id} is filled in only when an enterprise is given.
		return resolve(ent_id, key).replace("{ent_id}", String.valueOf(ent_id));
	}

	public ServiceResponse sendRequest(ServiceSession session, String key, String json) {
		return send(session, key, json, null, null);
	}

	/** tag prefixes the log lines of the call; "notrace" logs nothing. */
	public ServiceResponse sendRequest(ServiceSession session, String key, String json, String tag) {
		return send(session, key, json, tag, null);
	}

	public ServiceResponse sendRequest(ServiceSession session, String key, JSONObject json) {
		return send(session, key, json.toJSONString(), null, null);
	}

	public ServiceResponse sendRequest(long ent_id, String key, String json) {
		return send(entSession(ent_id), key, json, null, null);
	}

	public ServiceResponse sendRequest(long ent_id, String key, String json, String tag) {
		return send(entSession(ent_id), key, json, tag, null);
	}

	/** Calls the service for the given market instead of the session's. */
	public ServiceResponse sendRequestbymkt(ServiceSession session, String key, String market, String json) {
		return send(session, key, json, null, market);
	}

	private static ServiceSession entSession(long ent_id) {
		ServiceSession ss = new ServiceSession();
		ss.setEnt_id(ent_id);
		return ss;
	}

	private String setting(String name) {
		String v = fileSettings.getProperty(name);
		ApplicationContext ctx = ServiceRestReflect.getContext();
		if (v == null && ctx != null) {
			v = ctx.getEnvironment().getProperty(name);
		}
		// Order: the file, then the Spring environment, then system properties.
		return v == null ? System.getProperty(name) : v;
	}

	private String resolve(Long ent_id, String key) {
		if (key == null || key.isEmpty()) {
			return "";
		}
		String url = key.contains("://") ? key : null;
		if (url == null && ent_id != null) {
			url = setting(key + "." + ent_id);
		}
		if (url == null) {
			url = setting(key);
		}
		if (url == null) {
			url = defaultUrls.get(key);
		}
		if (url == null || !url.startsWith("nacos://")) {
			return url == null ? "" : url.trim();
		}
		String rest = url.substring(8);
		String svc = rest.indexOf('/') < 0 ? rest : rest.substring(0, rest.indexOf('/'));
		String base = svc.isEmpty() ? null : setting("nacos." + svc);
		return base == null ? "" : base + rest.substring(svc.length());
	}

	private ServiceResponse send(ServiceSession session, String key, String json, String tag, String market) {
		ServiceSession ss = session == null ? new ServiceSession() : session;
		// A service_uri in the session's extdata takes every key that is not a URL, passing the
		// key as method=<key>.
		String svcUri = ss.getExtdata() == null ? null : ss.getExtdata().get("service_uri");
		String url = svcUri != null && !svcUri.isEmpty() && !key.contains("://")
				? svcUri + (svcUri.contains("?") ? "&" : "?") + "method=" + key
				: resolve(ss.getEnt_id(), key);
		if (url.isEmpty()) {
			// An unresolved key fails with 10003 without any HTTP call.
			return ServiceResponse.buildFailure(ss, "10003", "{0} {1} [{2}] does not exist", "rest", "service", key);
		}
		StringBuilder sb = new StringBuilder(url.replace("{ent_id}", String.valueOf(ss.getEnt_id())));
		// The session is read as JSON to reach its fields by name; a given market replaces the
		// session's.
		JSONObject fields = (JSONObject) JSON.toJSON(ss);
		if (market != null) {
			fields.put("market", market);
		}
		for (String f : ServiceRestReflect.SESSION_FIELDS) {
			// addParam keeps the first value of a name: the URL's own parameters beat session
			// fields, and those beat extdata.
			addParam(sb, f, fields.get(f));
		}
		if (ss.getExtdata() != null) {
			for (Map.Entry<String, String> e : ss.getExtdata().entrySet()) {
				if (!"service_uri".equals(e.getKey())) {
					addParam(sb, e.getKey(), e.getValue());
				}
			}
		}
		boolean trace = !"notrace".equals(tag);
		String prefix = tag == null ? "" : tag;
		try {
			// Waits at most maxWait ms. On timeout the call fails with 10000 and nothing is sent.
			if (!pool.tryAcquire(maxWait, TimeUnit.MILLISECONDS)) {
				return ServiceResponse.buildFailure(ss, "10000", "{0} call failed: {1}", key, "no free connection");
			}
			String answer;
			try {
				if (trace) {
					log.info("{}{} <- {}", prefix, sb, json);
				}
				answer = HttpUtils.request("POST", sb.toString(), json, connectTimeout, readTimeout);
			} finally {
				// Released before logging and parsing, so a slot is held only for the HTTP call,
				// and always freed.
				pool.release();
			}
			if (trace) {
				log.info("{}{} -> {}", prefix, key, answer);
			}
			return parse(answer);
		} catch (Exception e) {
			log.warn("{}{} failed: {}", prefix, sb, e.toString());
			return ServiceResponse.buildFailure(ss, "10000", "{0} call failed: {1}", key, e.toString());
		}
	}

	private static void addParam(StringBuilder url, String name, Object value) {
		if (value == null || value.toString().isEmpty()) {
			return;
		}
		int q = url.indexOf("?");
		// The leading "&" lets the first parameter match too, and "&name=" keeps "id" from
		// matching "ent_id=".
		if (q >= 0 && ("&" + url.substring(q + 1)).contains("&" + name + "=")) {
			return;
		}
		try {
			// Values are URL-encoded as UTF-8; names are appended as they are.
			url.append(q < 0 ? '?' : '&').append(name).append('=').append(URLEncoder.encode(value.toString(), "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			// Java always supports UTF-8.
			throw new IllegalStateException(e);
		}
	}

	/** A {"returncode",...} answer becomes that response; any other answer is the data of a success. */
	static ServiceResponse parse(String answer) {
		Object body = answer;
		String text = answer == null ? "" : answer.trim();
		// Only text starting with { or [ is parsed. An array, plain text or a null answer becomes
		// the data of a success.
		if (text.startsWith("{") || text.startsWith("[")) {
			body = JSON.parse(text);
		}
		if (!(body instanceof JSONObject) || !((JSONObject) body).containsKey("returncode")) {
			return ServiceResponse.buildSuccess(body);
		}
		JSONObject o = (JSONObject) body;
		ServiceResponse resp = new ServiceResponse();
		// Read as text, so a numeric 0 becomes "0".
		resp.setReturncode(o.getString("returncode"));
		resp.setRetmsg(o.getString("retmsg"));
		resp.setData(o.get("data"));
		return resp;
	}
}
