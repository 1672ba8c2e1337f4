/*
 * Extends BillCommonService with two search operations that share one signature: each takes a
 * session and a JSONObject body and returns a ServiceResponse.
 */
package com.calnotor.omp.work.service;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface TopicService extends BillCommonService {
    /**
     * May throw any Exception; all search input arrives in body.
     */
    public ServiceResponse search(ServiceSession session,JSONObject body) throws Exception;
    /**
     * Same signature as search.
     */
    public ServiceResponse searchenabletopic(ServiceSession session,JSONObject body) throws Exception;

}
