/*
 * Consumer handle registered as event.publishMqcontroller, the name MqConsumerPublish sets as its
 * consumer object. consume parses the message data as JSON, reads eventbillno and returns 0.
 */
package com.calnotor.omp.eventbus.rewrite.controller;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.taskcore.consumer.ConsumerNode;
import com.calnotor.ocp.taskcore.consumer.IConsumerHandle;
import com.calnotor.ocp.taskcore.message.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("event.publishMqcontroller")
public class PublishMqController implements IConsumerHandle  {

    Logger logger = LoggerFactory.getLogger(PublishMqController.class);

    @Autowired
    PublishController publisher;

    @Override
    public int consume(ConsumerNode nodeconfig, Message msg) throws Exception {
        // consume declares throws Exception, so a parse failure propagates to the caller.
        JSONObject data = JSONObject.parseObject(msg.getData());
        data.getString("eventbillno");
        return 0 ;
    }
}
