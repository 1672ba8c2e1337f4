package com.calnotor.ocp.common.proxy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.EnvironmentParaUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;

/**
 * Per-enterprise configuration of one business (bizKey): setting calnotor.entconfig.&lt;bizKey&gt;.&lt;key&gt;,
 * or calnotor.entconfig.&lt;bizKey&gt;.&lt;key&gt;.&lt;ent_id&gt; for one enterprise. Values are kept once
 * read, until initEnterpriseConfig. Programs register it as bean "entconfig".
 */
public class EnterpriseProxy {
	private String bizKey;
	private final Map<String, String> config = new ConcurrentHashMap<String, String>();

	public static EnterpriseProxy getInstance() {
		return SpringBeanFactory.getBean("entconfig", EnterpriseProxy.class);
	}

	public void setBizKey(String bizKey) {
		this.bizKey = bizKey;
	}

	/** Forgets the values read so far, so the next reads take the current settings. */
	public void initEnterpriseConfig() {
		config.clear();
	}

	public String getEnterpriseConfig(ServiceSession session, String key, boolean required, String defaultValue) {
		// session must not be null.
		return getEnterpriseConfig(session.getEnt_id(), key, required, defaultValue);
	}

	/** The value; when it is not set, defaultValue, or an error when required. */
	public String getEnterpriseConfig(long ent_id, String key, boolean required, String defaultValue) {
		// The cache key is per enterprise and per key. An unset setting is cached as "" too, so it
		// is not read again until initEnterpriseConfig.
		String value = config.computeIfAbsent(ent_id + ":" + key,
				k -> EnvironmentParaUtils.getEnvPra(ent_id, "calnotor.entconfig." + bizKey + "." + key, ""));
		// An empty setting counts as unset.
		if (!value.isEmpty()) {
			return value;
		}
		if (required) {
			throw new ServiceException("10000", "企业[{0}]未配置参数[{1}]", ent_id, key);
		}
		return defaultValue;
	}
}
