/*
 * Extends BillCommonService with five extra operations. Every one takes a ServiceSession and a
 * JSONObject, returns a ServiceResponse and may throw any Exception. PopGoldService declares the
 * same five signatures.
 */
package com.calnotor.omp.work.service;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface PopEventService extends BillCommonService {

    /**
     * Input arrives entirely in jsonObject; the answer is a ServiceResponse.
     */
    ServiceResponse delay(ServiceSession serviceSession, JSONObject jsonObject) throws Exception;

    ServiceResponse receive(ServiceSession serviceSession, JSONObject jsonObject) throws Exception;

    /**
     * Same session-plus-JSONObject signature as the other four added operations.
     */
    ServiceResponse partcancel(ServiceSession serviceSession, JSONObject jsonObject) throws Exception;

    ServiceResponse getdefaultsymbol(ServiceSession serviceSession, JSONObject jsonObject) throws Exception;

    /**
     * Last of the five added operations; same signature as the rest.
     */
    ServiceResponse delpopdetail(ServiceSession serviceSession, JSONObject jsonObject) throws Exception;
}
