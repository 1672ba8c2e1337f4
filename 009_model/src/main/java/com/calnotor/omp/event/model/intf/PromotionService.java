/*
 * Declares two operations, getprefelist and getprintpricetag. Each takes a ServiceSession plus
 * JSONObject parameters, returns a ServiceResponse and may throw Exception.
 */
package com.calnotor.omp.event.model.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface PromotionService {

	public ServiceResponse getprefelist(ServiceSession session, JSONObject param) throws Exception;

	
	public ServiceResponse getprintpricetag(ServiceSession session, JSONObject param) throws Exception;

	
}
