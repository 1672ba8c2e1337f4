/*
 * Extends BillCommonService with one check operation that answers through a ServiceResponse.
 */
package com.calnotor.omp.work.service;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface RuleCodeService extends BillCommonService {

    /**
     * Receives the value to check inside jsonObject rather than as a bare String; it may throw any
     * Exception.
     */
    public ServiceResponse checkrulecode(ServiceSession serviceSession, JSONObject jsonObject) throws Exception;

}
