package org.apache.rocketmq.spring.starter.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Small stand-in for the starter that Maven Central does not serve, written from its callers:
 * a bean carrying this annotation (and implementing RocketMQListener) gets a push consumer of
 * consumerGroup subscribed to every tag of topic.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RocketMQMessageListener {

	String topic();

	String consumerGroup();

	/** Upper bound of the consumer's threads. */
	int consumeThreadMax() default 64;
}
