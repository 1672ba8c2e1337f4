/*
 * Forwards a single promotion calculation request to a remote service, routed by market.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.RestClientUtils;

import org.springframework.stereotype.Component;

/**
 * 变价促销单校验
 */
@Component("omp.work.checkpop")
public class CheckPopServiceImpl extends BasicComponent{
	public ServiceResponse calcsingle(ServiceSession session, JSONObject jsonparam) throws Exception {
		// market defaults to "%" when absent and is removed from a clone rather than from
		// jsonparam, so it travels only as the routing argument.
		String market = MapUtils.getString(jsonparam,"market","%");
		JSONObject json = jsonparam.clone();
		json.remove(("market"));
		return RestClientUtils.getRestUtils().sendRequestbymkt(session,"calnotor.omp.event.promotion.calcsingle",market,json.toJSONString());
	}
}
