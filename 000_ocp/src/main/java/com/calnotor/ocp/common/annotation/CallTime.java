package com.calnotor.ocp.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Logs how long each call of the method takes (AutoCacheAspect). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CallTime {

	/**
	 * This form logs no arguments, unlike AutoCallTime with a KeyName.
	 */
	String Service() default "OCP";
}
