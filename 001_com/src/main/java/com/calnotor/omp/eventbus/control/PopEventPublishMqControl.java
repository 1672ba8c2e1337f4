/*
 * Reads popeventbillno from the message's JSON data and publishes that bill for the message's
 * enterprise id through PopEventPublishService, with no retry suffix.
 */
package com.calnotor.omp.eventbus.control;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.taskcore.consumer.ConsumerNode;
import com.calnotor.ocp.taskcore.consumer.IConsumerHandle;
import com.calnotor.ocp.taskcore.message.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("popeventpublishmqcontrol")
public class PopEventPublishMqControl implements IConsumerHandle {

	Logger logger = LoggerFactory.getLogger(PopEventPublishMqControl.class);
	@Autowired
	PopEventPublishService publisher;

	@Override
	public int consume(ConsumerNode nodeconfig, Message msg) throws Exception {
		JSONObject data = JSONObject.parseObject(msg.getData());
		String popeventbillno = data.getString("popeventbillno");
		publisher.publishBybillno(msg.getEnt_id(),popeventbillno,null);
		// Returns 0 once publishing is handed off; a missing bill surfaces as the ServiceException
		// from publishBybillno rather than as a return code.
		return 0;
	}
}
