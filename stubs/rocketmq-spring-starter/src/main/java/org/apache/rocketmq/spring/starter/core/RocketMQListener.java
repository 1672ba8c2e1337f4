package org.apache.rocketmq.spring.starter.core;

/**
 * Small stand-in for the starter that Maven Central does not serve, written from its callers:
 * receives each message of the annotated bean's topic. Throwing asks the broker to deliver the
 * message again later.
 */
public interface RocketMQListener<T> {

	void onMessage(T message);
}
