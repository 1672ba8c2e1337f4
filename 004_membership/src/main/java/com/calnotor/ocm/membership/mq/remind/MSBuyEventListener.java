/*
 * Sends membership order events to the task queue: the event data is converted to JSON, its
 * exp_date is rewritten as yyyy-MM-dd text, and the result is produced on the event's topic.
 */
package com.calnotor.ocm.membership.mq.remind;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;
import com.calnotor.ocp.common.sysevent.SystemEventListener;
import com.calnotor.ocp.taskcore.service.TaskProducer;

import java.text.SimpleDateFormat;

import org.springframework.stereotype.Component;

/** 
 * @ClassName  MSBuyEventListener 
 * @Description: 异步通知
 *
 */
@Component
public class MSBuyEventListener extends SystemEventListener<MSBuyEvent>{
	
	@Override  
    protected void onEventDone(MSBuyEvent event) {
		MSBuyEventData data=(MSBuyEventData) event.getSource();
		JSONObject order= (JSONObject) JSONObject.toJSON(data);
		//过期日期格式化为 yyyy-MM-dd
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		// exp_date must be present and convertible to a Date; if it is null, formatting throws.
		order.put("exp_date",formatter.format(TypeUtils.castToDate(order.get("exp_date"))));
		// Key is ent_id-cid-ph_key, for example 10-C001-K1; a missing field shows as the text
		// null.
		String keyvalue = order.get("ent_id") +"-"+order.get("cid")+"-"+order.getString("ph_key");
		TaskProducer.produce(order.getLongValue("ent_id"),data.getMsgTopic(), data.getMsgTopic(),keyvalue, order);
	}
}
