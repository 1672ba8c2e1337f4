/*
 * Consumes the SALEORDERS topic under its own consumer group MEMBERSHIP_UPGRADE, so it receives
 * those messages apart from other groups on the same topic; handling is inherited, and the
 * constructor names the consumer object membershipUpgradeTask.
 */
package com.calnotor.ocm.membership.mq.listener;

import com.calnotor.ocp.taskcore.rocketmq.DefaultFutRocketMqConsumerListener;

import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.starter.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.starter.core.RocketMQListener;
import org.springframework.stereotype.Service;

/**
 * @ClassName:MembershipUpgradeListener
 * @Description: 实现消息监听,任务路由
 */
@Service
@RocketMQMessageListener(
		topic = "SALEORDERS",
		consumerGroup = "MEMBERSHIP_UPGRADE"
)
public class MembershipUpgradeListener extends DefaultFutRocketMqConsumerListener implements RocketMQListener<MessageExt> {
	
	public MembershipUpgradeListener() {
		this.setConsumerobj("membershipUpgradeTask");
	}
	
}
