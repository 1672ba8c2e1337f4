package com.calnotor.ocp.common.sysparam;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Lists the constants of setting enums with their current values (for the config listing beans). */
public class SystemParamUtil {

	/** One {name, desc, defaultVal, val} per constant of the SystemParam enums. */
	public static JSONArray systemParamEnumList(Class<?>... classes) {
		JSONArray array = new JSONArray();
		for (Class<?> cls : classes) {
			// Each class must be an enum implementing SystemParam. For any other class,
			// getEnumConstants returns null or the cast fails.
			for (Object c : cls.getEnumConstants()) {
				SystemParam p = (SystemParam) c;
				array.add(entry(p.getParaName(), p.getDesc(), p.getDefaultVal(), p.getVal()));
			}
		}
		return array;
	}

	/** One {name, desc, defaultVal, val} per constant of the RestserviceParam enums; val is the URL in use. */
	public static JSONArray restServiceEnumList(Class<?>... classes) {
		JSONArray array = new JSONArray();
		for (Class<?> cls : classes) {
			for (Object c : cls.getEnumConstants()) {
				RestserviceParam p = (RestserviceParam) c;
				// getKey also registers each default URL with RestClientUtils.
				array.add(entry(p.getKey(), p.getDesc(), p.getDefaultUrl(), p.existUrl()));
			}
		}
		return array;
	}

	private static JSONObject entry(String name, String desc, String defaultVal, String val) {
		// An ordered JSONObject, so the fields keep the order name, desc, defaultVal, val.
		JSONObject json = new JSONObject(true);
		json.put("name", name);
		json.put("desc", desc);
		json.put("defaultVal", defaultVal);
		json.put("val", val);
		return json;
	}
}
