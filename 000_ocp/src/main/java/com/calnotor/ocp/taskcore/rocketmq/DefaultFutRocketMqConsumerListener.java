package com.calnotor.ocp.taskcore.rocketmq;

import com.alibaba.fastjson.JSON;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.taskcore.consumer.ConsumerNode;
import com.calnotor.ocp.taskcore.consumer.IConsumerHandle;
import com.calnotor.ocp.taskcore.message.Message;

import java.nio.charset.StandardCharsets;

import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Base of the RocketMQ listeners: each message (a TaskProducer Message in JSON) goes to the
 * IConsumerHandle bean named by setConsumerobj. A failure of the handle is thrown on, so the
 * consumer has the message delivered again later.
 */
public class DefaultFutRocketMqConsumerListener implements ApplicationContextAware {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private ApplicationContext context;

	private String consumerobj;

	public void setConsumerobj(String consumerobj) {
		this.consumerobj = consumerobj;
	}

	public String getConsumerobj() {
		return consumerobj;
	}

	@Override
	public void setApplicationContext(ApplicationContext context) {
		this.context = context;
	}

	public void onMessage(MessageExt ext) {
		// Decoded as UTF-8, the charset TaskProducer encodes with.
		Message msg = JSON.parseObject(new String(ext.getBody(), StandardCharsets.UTF_8), Message.class);
		// Looked up per message, so a bean replaced in the context takes effect from the next
		// message. A missing bean throws outside the try.
		IConsumerHandle handle = context.getBean(consumerobj, IConsumerHandle.class);
		try {
			int rtn = handle.consume(new ConsumerNode(ext.getTopic(), consumerobj), msg);
			logger.debug("message {} of topic {} consumed by {}: {}", ext.getMsgId(), ext.getTopic(), consumerobj, rtn);
		} catch (RuntimeException e) {
			// Runtime failures pass on unchanged. Only checked ones are wrapped, as
			// ServiceException 10000 with the cause kept.
			throw e;
		} catch (Exception e) {
			throw (ServiceException) new ServiceException("10000", "消息[{0}]处理失败: {1}", ext.getMsgId(), e.getMessage()).initCause(e);
		}
	}
}
