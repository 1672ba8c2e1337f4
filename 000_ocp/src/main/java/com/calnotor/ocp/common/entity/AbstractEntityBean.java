package com.calnotor.ocp.common.entity;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omd.storage.BeanColumns;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Root of every persisted bean. The table is the bean's @Document(collection=...), the columns are
 * its fields as BeanColumns reads them (not static, transient or @Transient).
 * ent_id is a column of every table; status is only kept in memory here, beans with a status
 * column declare their own field and override the accessors.
 */
public abstract class AbstractEntityBean implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	long ent_id;

	@Transient
	String status;

	/** Save state of the row (I/U/D) and the keys it was sent with; set by the save template. */
	@Transient
	transient String rowflag;
	@Transient
	transient Set<String> rowkeys;

	public long getEnt_id() {
		return ent_id;
	}

	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/** Row state given by the caller's "flag" (I, U or D), null when none was sent. */
	public String rowFlag() {
		return rowflag;
	}

	/** Keys the caller sent for this row, null when the bean was not built from a request. */
	public Set<String> rowKeys() {
		return rowkeys;
	}

	public void markRow(String flag, Set<String> keys) {
		this.rowflag = flag;
		this.rowkeys = keys;
	}

	/** Fills the tenant from the session before the bean is added. */
	public void initInsertMember(ServiceSession session) {
		// A missing session, or a session tenant of 0, leaves the current ent_id as it is. An
		// ent_id set earlier, such as the master's copied onto detail rows, is kept.
		if (session != null && session.getEnt_id() != 0) {
			setEnt_id(session.getEnt_id());
		}
	}

	/** Fills the tenant from the session before the bean is updated. */
	public void initUpdateMember(ServiceSession session) {
		// Same rule as an insert. Subclasses can override either one separately.
		initInsertMember(session);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone is shallow, so reference fields such as rowkeys and detail lists are shared
		// with the copy.
		return super.clone();
	}

	public Field fetchDeclaredField(String name) {
		return fetchDeclaredField(getClass(), name);
	}

	public void validateBean() {
		validateBean(this);
	}

	/** Table name from @Document(collection=...), searched up the class hierarchy; null if none. */
	public static String fetchAnnotationTableName(Class<?> cls) {
		// The nearest class in the hierarchy that carries @Document decides the table.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			Document doc = c.getAnnotation(Document.class);
			if (doc != null) {
				return doc.collection();
			}
		}
		return null;
	}

	/** The (accessible) field of that name in the class or its base classes; null if none. */
	public static Field fetchDeclaredField(Class<?> cls, String name) {
		// A subclass field hides a base-class field of the same name, and the subclass field is
		// the one returned.
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				Field fld = c.getDeclaredField(name);
				// Made accessible so callers can get and set private or package-private fields
				// directly.
				fld.setAccessible(true);
				return fld;
			} catch (NoSuchFieldException e) {
				// look in the base class
			}
		}
		return null;
	}

	/** Appends the persisted column names of the class, comma separated. */
	public static void fetchAllDeclaredField(Class<?> cls, StringBuffer sb) {
		for (Field col : BeanColumns.columns(cls)) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(col.getName());
		}
	}

	/**
	 * Checks @NotNull, @NotEmpty and @Min (javax, jakarta or hibernate) on the bean's fields:
	 * 50004 when a required value is missing, 50005 when a number is below its minimum. With
	 * groups given, only constraints naming one of those groups (simple or full class name) count;
	 * without, only those of the default group.
	 */
	public static void validateBean(Object bean, String... groups) {
		String table = fetchAnnotationTableName(bean.getClass());
		String owner = table == null ? bean.getClass().getSimpleName() : table;
		// Fields declared in base classes are checked as well.
		for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field fld : c.getDeclaredFields()) {
				if (Modifier.isStatic(fld.getModifiers())) {
					continue;
				}
				// Constraints are matched by simple name, so javax, jakarta and hibernate variants
				// are all accepted without depending on any of them.
				for (Annotation ann : fld.getAnnotations()) {
					String kind = ann.annotationType().getSimpleName();
					if (!("NotNull".equals(kind) || "NotEmpty".equals(kind) || "Min".equals(kind))
							|| !inGroups(ann, groups)) {
						continue;
					}
					fld.setAccessible(true);
					Object val;
					try {
						val = fld.get(bean);
					} catch (IllegalAccessException e) {
						throw new ServiceException("10000", e.getMessage());
					}
					if ("Min".equals(kind)) {
						// Only numbers are compared, so a null or non-number value passes @Min.
						// For example, @Min(1) on a field holding 0 fails with 50005.
						if (val instanceof Number && ((Number) val).longValue() < (Long) element(ann, "value")) {
							throw new ServiceException("50005", "{0} [{1}] is invalid", owner, fld.getName());
						}
					} else if (val == null || ("NotEmpty".equals(kind) && isEmpty(val))) {
						throw new ServiceException("50004", "{0} [{1}] is empty", owner, fld.getName());
					}
				}
			}
		}
	}

	private static boolean isEmpty(Object val) {
		if (val instanceof CharSequence) {
			return ((CharSequence) val).length() == 0;
		}
		if (val instanceof Collection) {
			return ((Collection<?>) val).isEmpty();
		}
		if (val instanceof Map) {
			return ((Map<?, ?>) val).isEmpty();
		}
		// Any other type, such as a number, counts as not empty.
		return val.getClass().isArray() && java.lang.reflect.Array.getLength(val) == 0;
	}

	private static boolean inGroups(Annotation ann, String[] groups) {
		Class<?>[] declared = (Class<?>[]) element(ann, "groups");
		if (groups == null || groups.length == 0) {
			// Without groups, only constraints declaring no groups count (the default group).
			return declared.length == 0;
		}
		for (Class<?> g : declared) {
			for (String name : groups) {
				// A group class matches by either its full or its simple name.
				if (name.equals(g.getName()) || name.equals(g.getSimpleName())) {
					return true;
				}
			}
		}
		return false;
	}

	private static Object element(Annotation ann, String name) {
		try {
			// Annotation elements are read as methods of the annotation type. A missing element
			// ends in code 10000.
			return ann.annotationType().getMethod(name).invoke(ann);
		} catch (ReflectiveOperationException e) {
			throw new ServiceException("10000", e.getMessage());
		}
	}
}
