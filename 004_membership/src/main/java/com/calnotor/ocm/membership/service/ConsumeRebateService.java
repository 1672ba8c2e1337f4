/*
 * Declares a session-scoped pair that converts consume-rebate data for saving and converts it back
 * for viewing.
 */
package com.calnotor.ocm.membership.service;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface ConsumeRebateService {
	JSONObject toSave(ServiceSession session,JSONObject obj) throws Exception;

	JSONObject toGet(ServiceSession session,JSONObject jsonObject) throws Exception;
}
