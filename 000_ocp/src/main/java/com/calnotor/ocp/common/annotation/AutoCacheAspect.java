/*
 * Six around-advices, one for each annotation type in both packages, unpack the annotation's
 * attributes and pass them to three shared routines. cached returns a stored result, or runs the
 * method and stores its result. timed logs the duration, and guarded holds a cache key while the
 * method runs. cached and guarded name their entries through getCachedKey, which turns the chosen
 * arguments into text with keyText and text.
 */
package com.calnotor.ocp.common.annotation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.MD5Utils;

/**
 * The aspect behind @AutoCache, @CallTime and @CheckRepeatAnnotation, in both their packages
 * (annotation and the older Cache), which mean the same.
 */
@Aspect
@Component
public class AutoCacheAspect {
	private static final Logger logger = LoggerFactory.getLogger(AutoCacheAspect.class);

	/** How long a repeat guard holds when its call never ends (seconds). */
	static final int REPEAT_TIMEOUT = 300;

	@Around("@annotation(ac)")
	public Object autoCache(ProceedingJoinPoint pjp, AutoCache ac) throws Throwable {
		return cached(pjp, ac.Service(), ac.KeyName(), ac.ExpKeys(), ac.KeyArgIndex(), ac.TimeOut(),
				"MEM".equalsIgnoreCase(ac.CacheLevel()));
	}

	@Around("@annotation(ac)")
	public Object autoCache(ProceedingJoinPoint pjp, com.calnotor.ocp.common.Cache.AutoCache ac) throws Throwable {
		// The older annotation has neither ExpKeys nor CacheLevel, so its results always go to the
		// shared cache, with no properties left out of the key.
		return cached(pjp, ac.Service(), ac.KeyName(), "", ac.KeyArgIndex(), ac.TimeOut(), false);
	}

	@Around("@annotation(ct)")
	public Object callTime(ProceedingJoinPoint pjp, CallTime ct) throws Throwable {
		return timed(pjp, ct.Service(), "");
	}

	@Around("@annotation(ct)")
	public Object callTime(ProceedingJoinPoint pjp, com.calnotor.ocp.common.Cache.AutoCallTime ct) throws Throwable {
		// Only the older annotation puts arguments into the log line, and only when KeyName is
		// set: KeyArgIndex 99 with KeyName "0,2" logs "a|c|" for arguments (a, b, c).
		return timed(pjp, ct.Service(), ct.KeyName().isEmpty() ? "" : keyText(ct.KeyName(), "", ct.KeyArgIndex(), pjp.getArgs()));
	}

	@Around("@annotation(cr)")
	public Object checkRepeat(ProceedingJoinPoint pjp, CheckRepeatAnnotation cr) throws Throwable {
		return guarded(pjp, cr.KeyArgIndex(), cr.KeyName());
	}

	@Around("@annotation(cr)")
	public Object checkRepeat(ProceedingJoinPoint pjp, com.calnotor.ocp.common.Cache.CheckRepeatAnnotation cr) throws Throwable {
		return guarded(pjp, cr.KeyArgIndex(), cr.KeyName());
	}

	/** The cache key of an @AutoCache call: service:className:method:digest of the key arguments. */
	public static String getCachedKey(String className, String method, String service, String keyName, String expKeys,
			int keyArgIndex, Object[] args) {
		// The digest keeps keys short whatever the size of the arguments; equal key text always
		// gives equal keys.
		return service + ":" + className + ":" + method + ":" + MD5Utils.MD5(keyText(keyName, expKeys, keyArgIndex, args));
	}

	static String keyText(String keyName, String expKeys, int keyArgIndex, Object[] args) {
		Set<String> exp = new HashSet<String>(Arrays.asList(expKeys == null ? new String[0] : expKeys.split(",")));
		StringBuilder sb = new StringBuilder();
		boolean noNames = keyName == null || keyName.trim().isEmpty();
		// 99 marks the form built from several arguments; an index in KeyName beyond the argument
		// count throws before the method runs.
		if (keyArgIndex == 99) {
			if (noNames) {
				for (Object arg : args) {
					sb.append(text(arg, exp)).append('|');
				}
			} else {
				for (String i : keyName.split(",")) {
					sb.append(text(args[Integer.parseInt(i.trim())], exp)).append('|');
				}
			}
		} else if (noNames) {
			sb.append(text(args[keyArgIndex], exp));
		} else {
			Object arg = args[keyArgIndex];
			// Beans become JSON maps so their properties can be read by name: KeyName
			// "billno,ent_id" gives the key text "B1|7|". A null argument gives "null|" for each
			// name.
			Object json = arg instanceof Map || arg == null ? arg : JSON.toJSON(arg);
			for (String name : keyName.split(",")) {
				sb.append(json instanceof Map ? text(((Map<?, ?>) json).get(name.trim()), exp) : "null").append('|');
			}
		}
		return sb.toString();
	}

	/** Plain values as they are; anything else as JSON with sorted keys, less the keys in exp. */
	static String text(Object arg, Set<String> exp) {
		// Plain values use String.valueOf, so the String "1" and the Integer 1 give the same key
		// text.
		if (arg == null || arg instanceof CharSequence || arg instanceof Number || arg instanceof Boolean) {
			return String.valueOf(arg);
		}
		Object json = JSON.toJSON(arg);
		if (json instanceof JSONObject && !exp.isEmpty()) {
			json = ((JSONObject) json).clone(); // a copy: the argument itself may be a JSONObject
			((JSONObject) json).keySet().removeAll(exp);
		}
		// Sorted fields make maps with the same content give the same text, whatever their
		// insertion order.
		return JSON.toJSONString(json, SerializerFeature.MapSortField, SerializerFeature.SortField);
	}

	Object cached(ProceedingJoinPoint pjp, String service, String keyName, String expKeys, int keyArgIndex, int timeout,
			boolean inMem) throws Throwable {
		MethodSignature sig = (MethodSignature) pjp.getSignature();
		String key = getCachedKey(sig.getDeclaringType().getSimpleName(), sig.getName(), service, keyName, expKeys,
				keyArgIndex, pjp.getArgs());
		CacheUtils cache = inMem ? CacheUtils.getInMemUtils("OBJ") : CacheUtils.getCacheUtils();
		Object value = cache.getData(key);
		// Null means a miss; because null results are never stored, a method that returns null
		// runs on every call.
		if (value != null) {
			return value;
		}
		value = pjp.proceed();
		// Failed answers are not kept, so the next call tries again.
		if (value != null && !(value instanceof ServiceResponse && !((ServiceResponse) value).isSuccess())) {
			cache.putData(key, value, timeout);
		}
		return value;
	}

	Object timed(ProceedingJoinPoint pjp, String service, String keyText) throws Throwable {
		long start = System.currentTimeMillis();
		try {
			return pjp.proceed();
		} finally {
			logger.info("[{}] {}.{}({}) {} ms", service, pjp.getSignature().getDeclaringType().getSimpleName(),
					pjp.getSignature().getName(), keyText, System.currentTimeMillis() - start);
		}
	}

	/** Refuses the call while one with the same key runs; with the cache unreachable, calls run unguarded. */
	Object guarded(ProceedingJoinPoint pjp, int keyArgIndex, String keyName) throws Throwable {
		MethodSignature sig = (MethodSignature) pjp.getSignature();
		// The service name REPEAT keeps guard keys apart from the result keys of the same method.
		String key = getCachedKey(sig.getDeclaringType().getSimpleName(), sig.getName(), "REPEAT", keyName, "",
				keyArgIndex, pjp.getArgs());
		CacheUtils cache = CacheUtils.getCacheUtils();
		boolean locked;
		try {
			locked = cache.addData(key, System.currentTimeMillis(), REPEAT_TIMEOUT);
		} catch (IllegalStateException e) {
			logger.warn("repeat check of {} skipped: {}", sig.getName(), e.getMessage());
			return pjp.proceed();
		}
		// A false from addData is read as another call with the same key still holding it.
		if (!locked) {
			throw new ServiceException("10000", "[{0}]正在处理中,请勿重复提交", sig.getName());
		}
		try {
			return pjp.proceed();
		} finally {
			// Removed in finally, so a failed call frees the key at once; REPEAT_TIMEOUT only ends
			// a key whose delete never ran.
			cache.deleteData(key);
		}
	}
}
