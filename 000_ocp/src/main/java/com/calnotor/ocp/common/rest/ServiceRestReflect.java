package com.calnotor.ocp.common.rest;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.StreamUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;

/**
 * The REST dispatcher every program serves at /rest: method=&lt;bean name&gt;.&lt;method&gt; is split at the
 * last dot, the bean's public m(ServiceSession, JSONObject) is called with the
 * session built from the query (ent_id, user_id, user_code, user_name, market, locale, ...) and the
 * JSON body, and the response goes back as JSON (returncode, retmsg, data; a result that is no ServiceResponse
 * is the data of a success). While the call runs the
 * session is bound to the thread (getLocale()). GET method=version answers the service version.
 */
public class ServiceRestReflect extends HttpServlet implements ApplicationContextAware {
	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(ServiceRestReflect.class);

	/** Session fields taken from (and sent as) query parameters. */
	public static final String[] SESSION_FIELDS = { "ent_id", "user_id", "user_code", "user_name", "market", "locale",
			"debug_status", "logkey", "rootkey" };

	/**
	 * Saved and restored around each call, so a nested call() on the same thread hands its
	 * caller's session back.
	 */
	private static final ThreadLocal<Object> callSession = new ThreadLocal<Object>();
	/**
	 * Static, because call() is static; until the context is set, every method answers 10003.
	 */
	private static ApplicationContext context;

	/** The thread-local holding the ServiceSession of the call running on this thread. */
	public static ThreadLocal<Object> getLocale() {
		return callSession;
	}

	/** Binds a session to this thread (jobs do this before calling services). */
	public static void pushlocale(ServiceSession session) {
		callSession.set(session);
	}

	public static ApplicationContext getContext() {
		return context;
	}

	@Override
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		context = ctx;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Any other GET is served as a POST, reading its body the same way.
		if ("version".equals(req.getParameter("method"))) {
			write(resp, "text/plain", ServiceVersion.getVersion());
		} else {
			doPost(req, resp);
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// the body is read first, so a form-encoded post keeps it (the fields then come from the query)
		String body = StreamUtils.copyToString(req.getInputStream(), StandardCharsets.UTF_8);
		JSONObject fields = new JSONObject();
		for (String f : SESSION_FIELDS) {
			// Empty parameters are left out, so the session field keeps its default rather than
			// "".
			if (req.getParameter(f) != null && req.getParameter(f).length() > 0) {
				fields.put(f, req.getParameter(f));
			}
		}
		// The text parameters are converted to the session's field types by fastjson.
		ServiceResponse result = call(req.getParameter("method"), fields.toJavaObject(ServiceSession.class), body);
		// Objects repeated in the data are written in full rather than as "$ref" references the
		// client would have to resolve.
		write(resp, "application/json", JSON.toJSONString(result, SerializerFeature.DisableCircularReferenceDetect));
	}

	/**
	 * Calls method (bean.method) with the session and the JSON body, or with the body text where the bean
	 * only has the (ServiceSession, String) form (the bill framework's save); every failure becomes a response.
	 */
	public static ServiceResponse call(String method, ServiceSession session, String body) {
		// Split at the last dot, so a bean name may contain dots: "calnotor.ocm.accnt.get" is bean
		// "calnotor.ocm.accnt", method "get". pos > 0 rejects a leading dot.
		int pos = method == null ? -1 : method.lastIndexOf('.');
		Object bean = pos > 0 && context != null && context.containsBean(method.substring(0, pos))
				? context.getBean(method.substring(0, pos)) : null;
		Method m = null;
		try {
			// The (ServiceSession, JSONObject) form is tried first. getMethod finds only public
			// methods.
			m = bean == null ? null
					: bean.getClass().getMethod(method.substring(pos + 1), ServiceSession.class, JSONObject.class);
		} catch (NoSuchMethodException e) {
			try {
				// bean is not null here, since the first lookup can only have thrown if it ran.
				m = bean.getClass().getMethod(method.substring(pos + 1), ServiceSession.class, String.class);
			} catch (NoSuchMethodException e2) {
				// answered below
			}
		}
		if (m == null) {
			return ServiceResponse.buildFailure(session, "10003", "{0} {1} [{2}] does not exist", "service", "method",
					method);
		}
		// Checked after the method lookup, so an unknown method answers 10003 even without a body.
		if (body == null || body.trim().isEmpty()) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		Object saved = callSession.get();
		long start = System.currentTimeMillis();
		callSession.set(session);
		try {
			// A body that is not a JSON object fails in parseObject and is answered through
			// failure().
			Object result = m.invoke(bean, session, m.getParameterTypes()[1] == String.class ? body : JSON.parseObject(body));
			// Any other result, null included, is wrapped as the data of a success.
			return result instanceof ServiceResponse ? (ServiceResponse) result : ServiceResponse.buildSuccess(result);
		} catch (InvocationTargetException e) {
			// Unwraps what the service itself threw, so a ServiceException keeps its code, pattern
			// and args.
			return failure(session, method, e.getCause());
		} catch (Exception e) {
			return failure(session, method, e);
		} finally {
			// Puts back the outer session (null on a plain request thread), also after a failure.
			callSession.set(saved);
			ServiceVersion sv = ServiceVersion.getInstance();
			if (sv != null) {
				// The times include failed calls.
				sv.addElapsed(method, System.currentTimeMillis() - start);
			}
		}
	}

	private static ServiceResponse failure(ServiceSession session, String method, Throwable e) {
		if (e instanceof ServiceException) {
			ServiceException se = (ServiceException) e;
			return ServiceResponse.buildFailure(session, se.getErrorCode(), se.getErrorPattern(), se.getErrorArgs());
		}
		// Only unexpected exceptions are logged with their stack. ServiceExceptions are answered
		// without a log line.
		log.error("rest " + method + " failed", e);
		return ServiceResponse.buildFailure(session, "10000", "{0} failed: {1}", method, String.valueOf(e));
	}

	private static void write(HttpServletResponse resp, String type, String text) throws IOException {
		resp.setContentType(type + ";charset=UTF-8");
		resp.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
	}
}
