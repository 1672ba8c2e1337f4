/*
 * Extends BillCommonService with one extra lookup that answers through a ServiceResponse.
 */
package com.calnotor.omp.work.service;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface PopRuleService extends BillCommonService  {

    /**
     * Takes the session and a JSONObject requestBody; it may throw any Exception.
     */
    ServiceResponse getGiftList(ServiceSession session, JSONObject requestBody) throws Exception ;

}
