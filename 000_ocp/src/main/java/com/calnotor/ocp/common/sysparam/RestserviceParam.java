package com.calnotor.ocp.common.sysparam;

import com.calnotor.ocp.common.util.RestClientUtils;

/**
 * A REST service key with its default URL (enum constants implement it). A setting named like the
 * key (in the program's *-restservice.ini or other settings) overrides the default URL; see
 * RestClientUtils for how keys and URLs resolve.
 */
public interface RestserviceParam {

	String getNamePrefix();

	String getName();

	String getDesc();

	/** e.g. nacos://ocm-accnt-webin/rest?method=calnotor.ocm.accnt.get&amp;ent_id={ent_id} */
	String getDefaultUrl();

	/** The service key (prefix + name); its default URL is made known to RestClientUtils. */
	default String getKey() {
		// A null prefix means the name is the whole key, as in SystemParam.
		String key = getNamePrefix() == null ? getName() : getNamePrefix() + getName();
		// Registered on every getKey, so a key's default is known to RestClientUtils once the key
		// has been used or listed.
		RestClientUtils.registerDefaultUrl(key, getDefaultUrl());
		return key;
	}

	/** The key for an enterprise: RestClientUtils looks for a setting &lt;key&gt;.&lt;ent_id&gt; first. */
	default String getKey(long ent_id) {
		return getKey();
	}

	/** The URL the key resolves to (setting, else default), "" when it resolves to none. */
	default String existUrl() {
		// Goes through getKey, so the default is registered before the lookup.
		return RestClientUtils.getRestUtils().queryServiceURI(getKey());
	}
}
