package com.calnotor.omd.storage;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.util.StringUtils;

import com.calnotor.omd.storage.parser.QueryExtractor;

/**
 * How a bean class maps to its table: the table is @Document(collection=...) (else the class name
 * with a lower-case first letter); the columns are the instance fields of the class and its
 * superclasses, a subclass field hiding a superclass one of the same name, leaving out static,
 * transient, @Transient and @Virtual fields; the static constants ID_KEY (key field), UNIQUE_KEYS
 * and MASTER_SLAVE_KEY are read by name.
 */
public final class BeanColumns {
	private static final Map<Class<?>, List<Field>> COLUMNS = new ConcurrentHashMap<Class<?>, List<Field>>();

	private BeanColumns() {
	}

	public static String tableName(Class<?> clz) {
		Document doc = clz.getAnnotation(Document.class);
		return doc != null && !doc.collection().isEmpty() ? doc.collection() : StringUtils.uncapitalize(clz.getSimpleName());
	}

	/** The persisted fields, made accessible. */
	public static List<Field> columns(Class<?> clz) {
		List<Field> cols = COLUMNS.get(clz);
		if (cols == null) {
			cols = new ArrayList<Field>();
			Set<String> seen = new HashSet<String>();
			for (Class<?> c = clz; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					int m = f.getModifiers();
					if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || !seen.add(f.getName())
							|| f.isAnnotationPresent(Transient.class) || f.isAnnotationPresent(Virtual.class)) {
						continue;
					}
					f.setAccessible(true);
					cols.add(f);
				}
			}
			COLUMNS.put(clz, cols);
		}
		return cols;
	}

	/** The persisted field of that name, or null. */
	public static Field column(Class<?> clz, String name) {
		for (Field f : columns(clz)) {
			if (f.getName().equals(name)) return f;
		}
		return null;
	}

	/** Value of the static constant (ID_KEY, UNIQUE_KEYS, MASTER_SLAVE_KEY...) declared on the class or a superclass, or null. */
	public static Object constant(Class<?> clz, String name) {
		for (Class<?> c = clz; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				if (Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					return f.get(null);
				}
			} catch (NoSuchFieldException e) {
				// look further up
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return null;
	}

	/** column → SQL parameter value of every persisted field of the bean. */
	public static Map<String, Object> values(Object bean) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (Field f : columns(bean.getClass())) {
			row.put(f.getName(), QueryExtractor.sqlValue(get(f, bean)));
		}
		return row;
	}

	static Object get(Field f, Object bean) {
		try {
			return f.get(bean);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A key value that has not been given: null, 0 or "". */
	static boolean unset(Object v) {
		return v == null || "".equals(v) || v instanceof Number && ((Number) v).longValue() == 0;
	}
}
