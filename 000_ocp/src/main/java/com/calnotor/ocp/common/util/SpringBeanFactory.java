package com.calnotor.ocp.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.support.DefaultSingletonBeanRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Static holder of the application context (set by each Application.main), so that plain classes
 * can look beans up by name.
 */
public class SpringBeanFactory {
	/**
	 * Static so that code outside Spring can reach it. It stays null until setContext runs.
	 */
	private static ApplicationContext context;

	public static void setContext(ApplicationContext ctx) {
		context = ctx;
	}

	public static ApplicationContext getContext() {
		return context;
	}

	/**
	 * Unlike containsBean, this needs setContext to have run first. A missing or mismatched bean
	 * makes Spring throw.
	 */
	public static <B> B getBean(String name, Class<B> type) {
		return context.getBean(name, type);
	}

	public static boolean containsBean(String name) {
		return context != null && context.containsBean(name);
	}

	/** Puts obj in place of the singleton registered under name; holders of the old one keep it. */
	public static void replaceNewSingletonBean(String name, Object obj) {
		// Needs a context whose bean factory is a DefaultSingletonBeanRegistry, otherwise the cast
		// fails.
		DefaultSingletonBeanRegistry registry = (DefaultSingletonBeanRegistry) ((ConfigurableApplicationContext) context)
				.getBeanFactory();
		synchronized (registry) {
			// registerSingleton refuses a name that is already bound, so the old bean is destroyed
			// first. That also runs its destroy callbacks.
			registry.destroySingleton(name);
			registry.registerSingleton(name, obj);
		}
	}

	/**
	 * Sets a field from its text: through the bean's set&lt;Name&gt;(String) when it has one (it
	 * parses the text itself), otherwise converted to the field's type (numbers, boolean, String,
	 * a List of the comma separated items).
	 */
	public static void setBeanFieldValue(Object bean, Field fld, String value) {
		String name = fld.getName();
		try {
			// Only a public set<Name>(String), declared or inherited, counts: field "count" looks
			// for setCount(String).
			Method setter = findStringSetter(bean.getClass(), "set" + name.substring(0, 1).toUpperCase() + name.substring(1));
			if (setter != null) {
				setter.invoke(bean, value);
				return;
			}
			fld.setAccessible(true);
			fld.set(bean, convert(fld.getType(), value));
		} catch (Exception e) {
			// Setter failures, parse errors and unsupported types all end here, with the field
			// name and the text.
			throw new IllegalArgumentException("cannot set " + name + " to [" + value + "]", e);
		}
	}

	private static Method findStringSetter(Class<?> clz, String name) {
		try {
			return clz.getMethod(name, String.class);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	private static Object convert(Class<?> type, String value) {
		// Numbers and booleans see the trimmed text. A String field keeps the text untouched.
		String v = value == null ? null : value.trim();
		if (type == String.class) {
			return value;
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(v);
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(v);
		}
		if (type == double.class || type == Double.class) {
			return Double.valueOf(v);
		}
		if (type == boolean.class || type == Boolean.class) {
			// "true", "Y" or "1" give true. Any other text, null included, gives false, never a
			// null Boolean.
			return "true".equalsIgnoreCase(v) || "Y".equalsIgnoreCase(v) || "1".equals(v);
		}
		if (List.class.isAssignableFrom(type)) {
			List<String> list = new ArrayList<String>();
			// Blank items are dropped: " a,,b " becomes [a, b]. A null value throws here.
			for (String s : Arrays.asList(v.split(","))) {
				if (s.trim().length() > 0) {
					list.add(s.trim());
				}
			}
			return list;
		}
		throw new IllegalArgumentException("unsupported field type " + type.getName());
	}
}
