/*
 * Registers a RocketMQ listener on topic and group BATCHADDCOUPON with at most four consumer
 * threads, handled through the DefaultFutRocketMqConsumerListener base class.
 */
package com.calnotor.omp.work.componet.couponactivity;

import com.calnotor.ocp.taskcore.rocketmq.DefaultFutRocketMqConsumerListener;

import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.starter.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.starter.core.RocketMQListener;
import org.springframework.stereotype.Service;

/**
 * 批量发券消息消费，交给 batchAddCoupon 处理
 *
 */
@Service
@RocketMQMessageListener(topic = "BATCHADDCOUPON", consumerGroup = "BATCHADDCOUPON", consumeThreadMax = 4)
public class MqConsumerAddCoupon extends DefaultFutRocketMqConsumerListener
		implements RocketMQListener<MessageExt> {

	public MqConsumerAddCoupon() {

		// This must match the @Component name on BactivitysListener.
		setConsumerobj("batchAddCoupon");

	}
}
