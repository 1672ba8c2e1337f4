package com.calnotor.omp.activityRefactor.service;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * Sends activity messages to the message queue.
 */
public interface IActivityToMqService {

	void sendMessage(ServiceSession session, String urlkey, String url, String topic, String event, JSONObject jsonparam) throws Exception;
}
