/*
 * Sales order consumer that inherits its handling from DefaultFutRocketMqConsumerListener and sets
 * the consumer object name membercaclconsumer; unlike the other listeners, it declares no topic or
 * consumer group on the class.
 */
package com.calnotor.ocm.membership.mq.listener;

import com.calnotor.ocp.taskcore.rocketmq.DefaultFutRocketMqConsumerListener;

import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.starter.core.RocketMQListener;
import org.springframework.stereotype.Service;

/**
 * @ClassName  MembershipSaleOrdersListener
 * @Description 实现销售订单消息监听
 *
 */  
@Service
public class MembershipSaleOrdersListener extends DefaultFutRocketMqConsumerListener implements RocketMQListener<MessageExt> {

	public MembershipSaleOrdersListener() {
		this.setConsumerobj("membercaclconsumer");
	}
	
}
