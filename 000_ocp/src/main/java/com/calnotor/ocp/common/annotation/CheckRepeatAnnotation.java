package com.calnotor.ocp.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Refuses a call while another call with the same key is still running (AutoCacheAspect). The key
 * is built like AutoCache's: from argument KeyArgIndex, or its properties KeyName lists.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CheckRepeatAnnotation {

	/**
	 * The default is the second argument. Keys start with REPEAT:Class:method:, so different
	 * methods never block each other.
	 */
	int KeyArgIndex() default 1;

	String KeyName() default "";
}
