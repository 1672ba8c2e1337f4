/*
 * Extends BaseServiceIntf with two update operations that each take a session and a JSONObject
 * body and return a ServiceResponse.
 */
package com.calnotor.omp.work.service;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BaseServiceIntf;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface PaymentExceptService extends BaseServiceIntf {
    /**
     * May throw any Exception; the whole input arrives in body.
     */
    ServiceResponse uptPaymode(ServiceSession session, JSONObject body) throws Exception;

    /**
     * Same signature shape as uptPaymode, with input in body.
     */
    ServiceResponse uptPaymodename(ServiceSession session, JSONObject body) throws Exception;
}
