/*
 * Publishes a JSON payload to a message-queue topic through TaskProducer, after adding the target
 * urlkey and url to that payload.
 */
package com.calnotor.omp.activityRefactor.serviceImpl;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.taskcore.service.TaskProducer;
import com.calnotor.omp.activityRefactor.service.IActivityToMqService;

import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class ActivityToMqService implements IActivityToMqService {

	private static final Log logger = LogFactory.getLog(ActivityToMqService.class);


    
    @Override
	public void sendMessage(ServiceSession session,String urlkey,String url,
			String topic,String event,JSONObject jsonparam) throws Exception{
    	
    	// Only a null jsonparam stops here, because Spring's isEmpty(Object) tests for null or
    	// equality with an empty string.
    	if(StringUtils.isEmpty(jsonparam)) {
    		return;
    	}
    	
    	String keyvalue = UUID.randomUUID().toString();
    	//加参数
    	jsonparam.put("urlkey", urlkey);
    	jsonparam.put("url", url);
    	try {
    		TaskProducer.produce(session.getEnt_id(), topic, event, keyvalue, jsonparam);
        	
    	}catch (Exception e) {
    		logger.error("操作消息队列失败");
    		e.printStackTrace();
    	}
    	
	}

}
