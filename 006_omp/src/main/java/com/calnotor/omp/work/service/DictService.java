/*
 * Declares two dictionary operations that share one shape: each takes a ServiceSession and a
 * fastjson JSONObject carrying the request and answers with a ServiceResponse. Both may throw any
 * Exception, so callers have to handle checked failures.
 */
package com.calnotor.omp.work.service;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface DictService {

    /**
     * @Return: com.calnotor.ocp.common.entity.ServiceResponse
     * @Description: 根据dictGroupCode 获取DictId
     */
    ServiceResponse getbydictgroupcode(ServiceSession serviceSession, JSONObject jsonObject) throws Exception;

    /**
     * @Return: com.calnotor.ocp.common.entity.ServiceResponse
     * @Description: 同步品类关系
     */
    ServiceResponse synccategoryrely(ServiceSession serviceSession, JSONObject jsonObject) throws Exception;
}
