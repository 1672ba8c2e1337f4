/*
 * Consumes RocketMQ messages from topic MEMBERSHIP_PAY_REVERSE under a consumer group of the same
 * name; handling comes from DefaultFutRocketMqConsumerListener, and the constructor only sets the
 * consumer object name membershipPayReverseTask for the inherited task routing.
 */
package com.calnotor.ocm.membership.mq.listener;

import com.calnotor.ocp.taskcore.rocketmq.DefaultFutRocketMqConsumerListener;

import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.starter.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.starter.core.RocketMQListener;
import org.springframework.stereotype.Service;

/**
 * @ClassName:MembershipPayReverseListener
 * @Description: 实现消息监听,任务路由
 */
@Service
@RocketMQMessageListener(
		topic = "MEMBERSHIP_PAY_REVERSE",
		consumerGroup = "MEMBERSHIP_PAY_REVERSE"
)
public class MembershipPayReverseListener extends DefaultFutRocketMqConsumerListener implements RocketMQListener<MessageExt> {
	
	public MembershipPayReverseListener() {
		this.setConsumerobj("membershipPayReverseTask");
	}
	
}
