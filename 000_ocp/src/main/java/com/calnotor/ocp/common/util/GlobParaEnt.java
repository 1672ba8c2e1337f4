package com.calnotor.ocp.common.util;

import org.springframework.stereotype.Component;

import com.calnotor.ocp.common.exception.ServiceException;

/**
 * Global parameters of an enterprise: setting calnotor.globpara.&lt;key&gt; (or
 * calnotor.globpara.&lt;key&gt;.&lt;ent_id&gt; for one enterprise).
 */
@Component
public class GlobParaEnt {

	/** The parameter, or null when it is not set. */
	public static String getvalue(long ent_id, String key) {
		// Reads calnotor.globpara.<key>.<ent_id>, then calnotor.globpara.<key>.
		return EnvironmentParaUtils.getEnvPra(ent_id, "calnotor.globpara." + key, null);
	}

	/** The parameter; one that is not set is an error. */
	public static String get(long ent_id, String key) {
		String value = getvalue(ent_id, key);
		// An empty value is an error too.
		if (value == null || value.isEmpty()) {
			throw new ServiceException("10000", "全局参数[{0}]未设置", key);
		}
		return value;
	}
}
