package com.calnotor.ocp.common.Cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The older name of com.calnotor.ocp.common.annotation.CheckRepeatAnnotation; the same aspect serves both. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CheckRepeatAnnotation {

	/**
	 * The default keys the guard on the second argument, so a method with a single argument must
	 * set another index.
	 */
	int KeyArgIndex() default 1;

	String KeyName() default "";
}
