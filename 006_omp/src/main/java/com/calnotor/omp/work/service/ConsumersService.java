/*
 * Declares three receive operations with one shape: each takes the caller's ServiceSession and a
 * fastjson JSONObject request and returns a ServiceResponse. Each may throw any Exception, so
 * callers have to handle or rethrow checked failures.
 */
package com.calnotor.omp.work.service;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface ConsumersService {

    /**
     * 会员类型接收 - costmertype
     */
    ServiceResponse receivecusttype(ServiceSession session, JSONObject request) throws Exception;

    /**
     * 会员方案接收 - vipzk
     */
    ServiceResponse receivevipzk(ServiceSession session, JSONObject request) throws Exception;

    /**
     * 积分方案接收 pointbase
     */
    ServiceResponse receivepointbase(ServiceSession session, JSONObject request) throws Exception;

}
