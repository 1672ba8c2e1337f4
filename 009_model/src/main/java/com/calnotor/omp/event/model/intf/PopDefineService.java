/*
 * Declares two lookups: search takes a session and JSON parameters and returns a ServiceResponse,
 * and findPopDefine returns a PopDefineBean for a popdefineid string.
 */
package com.calnotor.omp.event.model.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omp.event.model.entity.PopDefineBean;

public interface PopDefineService {

	public ServiceResponse search(ServiceSession session,JSONObject param) throws Exception;
	
	public PopDefineBean findPopDefine(String popdefineid) throws Exception;
}
