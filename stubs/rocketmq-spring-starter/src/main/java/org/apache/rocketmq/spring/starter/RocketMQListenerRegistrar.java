package org.apache.rocketmq.spring.starter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.spring.starter.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.starter.core.RocketMQListener;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * Small stand-in for the starter that Maven Central does not serve, written from its callers:
 * once the singletons exist, every bean annotated with RocketMQMessageListener gets a started
 * DefaultMQPushConsumer on the name server of setting spring.rocketmq.name-server, calling the
 * bean's onMessage for each message; the consumers shut down with the context.
 */
@Configuration
public class RocketMQListenerRegistrar implements ApplicationContextAware, SmartInitializingSingleton, DisposableBean {

	private static final Log logger = LogFactory.getLog(RocketMQListenerRegistrar.class);

	private ApplicationContext context;

	private final List<DefaultMQPushConsumer> consumers = new ArrayList<>();

	@Override
	public void setApplicationContext(ApplicationContext context) {
		this.context = context;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void afterSingletonsInstantiated() {
		String nameServer = context.getEnvironment().getProperty("spring.rocketmq.name-server", "127.0.0.1:9876");
		for (Object bean : context.getBeansWithAnnotation(RocketMQMessageListener.class).values()) {
			RocketMQMessageListener anno = AnnotationUtils.findAnnotation(AopUtils.getTargetClass(bean),
					RocketMQMessageListener.class);
			if (!(bean instanceof RocketMQListener)) {
				throw new IllegalStateException(bean.getClass() + " carries @RocketMQMessageListener but is no RocketMQListener");
			}
			consumers.add(start(nameServer, anno, (RocketMQListener<MessageExt>) bean));
		}
	}

	private DefaultMQPushConsumer start(String nameServer, RocketMQMessageListener anno, RocketMQListener<MessageExt> listener) {
		DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(anno.consumerGroup());
		consumer.setNamesrvAddr(nameServer);
		consumer.setConsumeThreadMin(Math.min(consumer.getConsumeThreadMin(), anno.consumeThreadMax()));
		consumer.setConsumeThreadMax(anno.consumeThreadMax());
		consumer.registerMessageListener((MessageListenerConcurrently) (msgs, ctx) -> {
			for (MessageExt msg : msgs) {
				try {
					listener.onMessage(msg);
				} catch (RuntimeException e) {
					logger.error("consumer " + anno.consumerGroup() + " failed on message " + msg.getMsgId() + ", redelivered later", e);
					return ConsumeConcurrentlyStatus.RECONSUME_LATER;
				}
			}
			return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
		});
		try {
			consumer.subscribe(anno.topic(), "*");
			consumer.start();
		} catch (MQClientException e) {
			throw new IllegalStateException("cannot start consumer " + anno.consumerGroup() + " of topic " + anno.topic(), e);
		}
		logger.info("consumer " + anno.consumerGroup() + " of topic " + anno.topic() + " started on " + nameServer);
		return consumer;
	}

	@Override
	public void destroy() {
		for (DefaultMQPushConsumer consumer : consumers) {
			consumer.shutdown();
		}
		consumers.clear();
	}
}
