/*
 * Listens on the POST_POPEVENT_AUDIT RocketMQ topic in the named consumer group with at most 4
 * consumer threads, leaving message handling to the inherited listener.
 */
package com.calnotor.omp.eventbus.control;

import com.calnotor.ocp.taskcore.rocketmq.DefaultFutRocketMqConsumerListener;

import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.starter.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.starter.core.RocketMQListener;
import org.springframework.stereotype.Service;

@Service
@RocketMQMessageListener(topic = "POST_POPEVENT_AUDIT",consumerGroup = "EXEC_ACTIVITY_PUBLISH_FROM_POPEVENT_AUDIT",consumeThreadMax = 4)
public class MqConsumerPopeventPublish extends DefaultFutRocketMqConsumerListener
   implements RocketMQListener<MessageExt> {


  public MqConsumerPopeventPublish(){
    this.setConsumerobj("popeventpublishmqcontrol");
  }

}
