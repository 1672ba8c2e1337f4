/*
 * Generic REST operations of a bean component, each taking the caller's session; search and get
 * receive a parsed JSON condition.
 */
package com.calnotor.ocp.common.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/** The generic REST operations of a bean component (see BasicComponentService). */
public interface BaseServiceIntf {

	ServiceResponse search(ServiceSession session, JSONObject jsonparam) throws Exception;

	ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception;

	/**
	 * Save takes raw JSON text instead.
	 */
	ServiceResponse save(ServiceSession session, String param) throws Exception;
}
