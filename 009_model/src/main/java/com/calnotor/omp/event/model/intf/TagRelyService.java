/*
 * Declares one operation, synctagrely, which takes a session and JSON parameters. TagRelyJobHandle
 * calls a method with the same name on TagRelyServiceImpl.
 */
package com.calnotor.omp.event.model.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface TagRelyService {


	public ServiceResponse synctagrely(ServiceSession session, JSONObject param) throws Exception;

}
