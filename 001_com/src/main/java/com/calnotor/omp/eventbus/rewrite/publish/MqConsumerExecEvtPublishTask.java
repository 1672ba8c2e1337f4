/*
 * Registers a RocketMQ consumer on topic TASK_MESSAGE under consumer group EXEC_EVENT_PUBLISH. The
 * class body is empty, so all message handling comes from the inherited DefaultTaskListener.
 */
package com.calnotor.omp.eventbus.rewrite.publish;

import com.calnotor.taskflow.service.DefaultTaskListener;

import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.starter.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.starter.core.RocketMQListener;
import org.springframework.stereotype.Service;

@RocketMQMessageListener(topic = "TASK_MESSAGE", consumerGroup = "EXEC_EVENT_PUBLISH")
@Service
public class MqConsumerExecEvtPublishTask  extends DefaultTaskListener  implements RocketMQListener<MessageExt>{
	
}
