/*
 * Extends BaseServiceIntf with one calculation entry point.
 */
package com.calnotor.omp.work.service;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BaseServiceIntf;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface ErppromotionshareService extends BaseServiceIntf {

    /**
     * Receives its whole input as a JSONObject alongside the session and answers with a
     * ServiceResponse; it may throw any Exception.
     */
    ServiceResponse calcshare(ServiceSession serviceSession, JSONObject jsonObject) throws Exception;

}
