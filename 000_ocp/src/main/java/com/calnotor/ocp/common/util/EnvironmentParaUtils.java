package com.calnotor.ocp.common.util;

/**
 * Settings that an enterprise can override: a setting &lt;key&gt;.&lt;ent_id&gt; wins over &lt;key&gt;
 * (the same rule RestserviceParam keys follow).
 */
public class EnvironmentParaUtils {

	public static String getEnvPra(String key, String defaultValue) {
		return EnviromentUtil.getProperty(key, defaultValue);
	}

	public static String getEnvPra(long ent_id, String key, String defaultValue) {
		// Key "a.b" for enterprise 7 looks up "a.b.7" first, then "a.b"; a per-enterprise value of
		// "" still wins.
		String value = EnviromentUtil.getProperty(key + "." + ent_id);
		return value != null ? value : getEnvPra(key, defaultValue);
	}
}
