/*
 * Sends expiry reminder events to the task queue: the payload JSON is produced unchanged on the
 * event's own topic, with a message key taken from the payload.
 */
package com.calnotor.ocm.membership.mq.remind;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.sysevent.SystemEventListener;
import com.calnotor.ocp.taskcore.service.TaskProducer;

import org.springframework.stereotype.Component;

/** 
 * @ClassName  RemindEventListener 
 * @Description: 异步通知
 *
 */
@Component
public class RemindEventListener extends SystemEventListener<RemindEvent>{
	
	@Override  
    protected void onEventDone(RemindEvent event) {
		RemindEventData data=(RemindEventData) event.getSource();
		JSONObject jsonData = data.getJsonData();
		//消息键：企业-会员-ph_key
		String keyvalue = jsonData.get("ent_id") +"-"+jsonData.get("cid")+"-"+jsonData.getString("ph_key");
		TaskProducer.produce(jsonData.getLong("ent_id"),data.getMsgTopic(), data.getMsgTopic(),keyvalue, jsonData);
	}
}
