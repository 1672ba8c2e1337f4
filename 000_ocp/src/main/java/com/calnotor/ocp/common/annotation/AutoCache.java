package com.calnotor.ocp.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Caches the method's result (AutoCacheAspect). The key is Service:Class:method: plus a digest of
 * the arguments: with KeyArgIndex 99, of the arguments whose indexes KeyName lists ("0,1,2"; empty =
 * all); otherwise of argument KeyArgIndex, or of its properties KeyName lists. ExpKeys names
 * properties left out of the key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AutoCache {

	String Service() default "OCP";

	/**
	 * Only 99 selects by index list. Any other value must be a valid argument index, or building
	 * the key fails with an index error.
	 */
	int KeyArgIndex() default 99;

	String KeyName() default "";

	/** Seconds. */
	int TimeOut() default 3600;

	/** "MEM" keeps the result in this process instead of memcached. */
	String CacheLevel() default "";

	/**
	 * Comma-separated names. Only top-level keys of arguments that turn into JSON objects are
	 * removed.
	 */
	String ExpKeys() default "";
}
