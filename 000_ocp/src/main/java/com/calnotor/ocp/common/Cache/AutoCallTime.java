package com.calnotor.ocp.common.Cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The older name of com.calnotor.ocp.common.annotation.CallTime; KeyArgIndex/KeyName choose the
 * arguments shown in the log line.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AutoCallTime {

	String Service() default "OCP";

	/**
	 * Arguments appear in the log only when KeyName is set. With KeyName empty, the line shows
	 * none, whatever KeyArgIndex says.
	 */
	int KeyArgIndex() default 99;

	String KeyName() default "";
}
