/*
 * Consumes RocketMQ messages from topic MEMBERSHIP_BUY_AWARD under a consumer group of the same
 * name; message handling is inherited from DefaultFutRocketMqConsumerListener, and this class only
 * sets the consumer object name membershipBuyAwardTask when it is constructed.
 */
package com.calnotor.ocm.membership.mq.listener;

import com.calnotor.ocp.taskcore.rocketmq.DefaultFutRocketMqConsumerListener;

import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.starter.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.starter.core.RocketMQListener;
import org.springframework.stereotype.Service;

/**
 * @ClassName:MembershipBuyAwardListener
 * @Description: 实现消息监听,任务路由
 */
@Service
@RocketMQMessageListener(
		topic = "MEMBERSHIP_BUY_AWARD",
		consumerGroup = "MEMBERSHIP_BUY_AWARD"
)
public class MembershipBuyAwardListener extends DefaultFutRocketMqConsumerListener implements RocketMQListener<MessageExt> {
	
	public MembershipBuyAwardListener() {
		this.setConsumerobj("membershipBuyAwardTask");
	}
	
}
