package com.calnotor.ocp.common.util;

/** The case-ignoring map of the storage layer under its older name; see com.calnotor.omd.storage.mybatis.HashMapCase. */
public class HashMapCase<K, V> extends com.calnotor.omd.storage.mybatis.HashMapCase<K, V> {
	/**
	 * Fixed so serialized maps stay readable across builds.
	 */
	private static final long serialVersionUID = 1L;
}
