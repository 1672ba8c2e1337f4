/*
 * Listens with RocketMQ on topic POST_MEVENT_CHANGE in group
 * EXEC_EVENT_PUBLISH_FROM_MEVENT_CHANGE, with at most four consume threads; message handling is
 * inherited.
 */
package com.calnotor.omp.eventbus.rewrite.controller;

import com.calnotor.ocp.taskcore.rocketmq.DefaultFutRocketMqConsumerListener;

import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.starter.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.starter.core.RocketMQListener;
import org.springframework.stereotype.Service;

@Service
@RocketMQMessageListener(topic = "POST_MEVENT_CHANGE", consumerGroup = "EXEC_EVENT_PUBLISH_FROM_MEVENT_CHANGE", consumeThreadMax = 4)
public class MqConsumerPublish extends DefaultFutRocketMqConsumerListener implements RocketMQListener<MessageExt>
{

	public MqConsumerPublish()
	{
		// Sets the consumer object name to event.publishMqcontroller, the component name of
		// PublishMqController.
		this.setConsumerobj("event.publishMqcontroller");
	}
}
