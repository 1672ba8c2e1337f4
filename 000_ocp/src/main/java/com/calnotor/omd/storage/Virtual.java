package com.calnotor.omd.storage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean field as virtual: not a column, filled from another source by the entity filter
 * (com.calnotor.ocp.entity.filter.VirtualField reads these elements). Storage leaves such fields out.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Virtual {
	/** Source: "ocp.filter.comm.db[:prefix]", "ocp.filter.comm.rest[:prefix]" or a bean name. */
	String type() default "";

	String from() default "";

	String to() default "";

	String key() default "";

	String keyval() default "";

	String method() default "";

	String batch() default "";

	String fetch() default "";

	String format() default "";

	String splitChar() default "";

	boolean fmtEmpty() default false;

	boolean nullEmpty() default false;
}
