package com.calnotor.ocp.common.util;

/** Feature switches: setting calnotor.switch.&lt;key&gt;, read on every call. */
public class DynamicSwitch {

	/** The switch value, or null when it is not set. */
	public static String getSwitch(String key) {
		// Nothing is cached here; the key is appended as given.
		return EnviromentUtil.getProperty("calnotor.switch." + key);
	}
}
