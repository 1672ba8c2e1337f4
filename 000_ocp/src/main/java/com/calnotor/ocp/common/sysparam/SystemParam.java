package com.calnotor.ocp.common.sysparam;

import com.alibaba.fastjson.util.TypeUtils;
import com.calnotor.ocp.common.util.EnvironmentParaUtils;

/**
 * A setting with a description and default value, implemented by enums in one of two styles:
 * group prefix + "." + key (getPreParaStr/getKey), or name prefix + name joined as they are
 * (getNamePrefix/getName, a null prefix meaning the name is the whole setting name). An enterprise
 * overrides a setting with &lt;setting name&gt;.&lt;ent_id&gt;.
 */
public interface SystemParam {

	String getDesc();

	String getDefaultVal();

	default String getPreParaStr() {
		return null;
	}

	default String getKey() {
		return null;
	}

	default String getStr() {
		return getKey();
	}

	default String getNamePrefix() {
		return null;
	}

	default String getName() {
		return getKey();
	}

	/** The setting name. */
	default String getParaName() {
		// A non-null getKey selects the prefix "." key style. Prefix "calnotor.slice" and key
		// "enable" give "calnotor.slice.enable"; name prefix "calnotor.slice." and name "enable"
		// give the same.
		if (getKey() != null) {
			return getPreParaStr() == null ? getKey() : getPreParaStr() + "." + getKey();
		}
		return getNamePrefix() == null ? getName() : getNamePrefix() + getName();
	}

	default String getVal() {
		return EnvironmentParaUtils.getEnvPra(getParaName(), getDefaultVal());
	}

	default String getVal(long ent_id) {
		return EnvironmentParaUtils.getEnvPra(ent_id, getParaName(), getDefaultVal());
	}

	default int getIntVal() {
		// Spaces are trimmed. An empty or non-numeric value throws NumberFormatException.
		return Integer.parseInt(getVal().trim());
	}

	/** The value converted to type, or defaultValue when the setting is empty. */
	default Object getVal(Class<?> type, Object defaultValue) {
		String val = getVal();
		// A blank value counts as unset. The trimmed text is converted by fastjson's TypeUtils.
		return val == null || val.trim().isEmpty() ? defaultValue : TypeUtils.castToJavaBean(val.trim(), type);
	}
}
