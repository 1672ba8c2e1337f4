/*
 * Declares a session-scoped pair of JSON operations, toSave and toGet, each returning a
 * JSONObject.
 */
package com.calnotor.ocm.membership.service;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface PayPromoteService {
	JSONObject toSave(ServiceSession session,JSONObject obj) throws Exception;

	JSONObject toGet(ServiceSession session,JSONObject jsonObject) throws Exception;

}
