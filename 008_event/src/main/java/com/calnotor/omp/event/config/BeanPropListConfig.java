/*
 * Publishes two JSON descriptions of this module's settings as beans, built at startup because
 * neither is lazy. One lists the enum-defined system parameters from PropertiesEvent, plus a
 * single wildcard entry for the calc-engine group. The other lists the REST forwarding targets
 * from four RestserviceEvent enums.
 */
package com.calnotor.omp.event.config;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.sysparam.SystemParamUtil;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnExpression(" !'${spring.profiles.active}'.equals('localmss')")
public class BeanPropListConfig {

	/**
	 * 系统配置参数列表 bean 定义
	 */
	@Bean(name = { "PrintSystemParamList" })
	public JSONObject PrintSystemParamListImpl() {
        // A single entry describes the whole calnotor.ompevent.calcconfig.* group rather than each
        // key.
        JSONArray array = new JSONArray();
        JSONObject json = new JSONObject();
        json.put("key", "calnotor.ompevent.calcconfig.*");
        json.put("desc", "营销计算引擎相关参数");
        json.put("defaultVal", "");
        json.put("val", "");
        json.put("memo", "<a href=\"https://docs.vendor.example/web/#/108/2392\">营销计算引擎参数说明</a>");
        array.add(json);
		
		// The variable is reused here. The first object already sits inside the array, so a fresh
		// one is needed for the outer result.
		json = new JSONObject();

		json.put("参数配置", SystemParamUtil.systemParamEnumList(PropertiesEvent.class));//PropertiesEvent为配置类(用enum实现)
		json.put("营销计算引擎参数", array);
		return json;
	}

	@Bean(name = { "PrintRestServiceList" })
	public JSONObject PrintRestServiceList() {
		
		JSONObject json = new JSONObject();

		// Only the four enum classes passed here appear in the list. A new RestserviceEvent enum
		// must be added to this call before it is shown.
		json.put("转发配置", SystemParamUtil.restServiceEnumList(RestserviceEvent.OCM.class,RestserviceEvent.OCM_ACCNT.class,RestserviceEvent.OMPEVENT.class,RestserviceEvent.ORDER_ONLINE.class));//RestserviceEvent为配置类(用enum实现)
		return json;
	}
}
