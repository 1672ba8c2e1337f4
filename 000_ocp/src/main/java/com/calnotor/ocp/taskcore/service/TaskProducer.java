package com.calnotor.ocp.taskcore.service;

import com.alibaba.fastjson.JSON;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.taskcore.message.Message;

import java.nio.charset.StandardCharsets;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

/**
 * Sends task messages to RocketMQ: the body is a Message in JSON, the tag is the event and the
 * key is the message key. One producer (group spring.rocketmq.producer.group, name server
 * spring.rocketmq.name-server) starts on the first send and stops with the context.
 */
@Component
public class TaskProducer implements DisposableBean {

	private static final Logger logger = LoggerFactory.getLogger(TaskProducer.class);

	/**
	 * One producer for the whole process, shared by every instance of this class.
	 */
	private static DefaultMQProducer producer;

	/**
	 * Sends data (a String is sent as it is, anything else as its JSON) on topic with tag event;
	 * returns once the broker has stored it, else throws ServiceException 10000.
	 */
	public static void produce(long ent_id, String topic, String event, String key, Object data) {
		Message msg = new Message();
		msg.setEnt_id(ent_id);
		msg.setTopic(topic);
		msg.setEvent(event);
		msg.setKey(key);
		// A String is taken as ready JSON text and is not quoted again.
		msg.setData(data instanceof String ? (String) data : JSON.toJSONString(data));
		org.apache.rocketmq.common.message.Message mq = new org.apache.rocketmq.common.message.Message(topic, event, key,
				JSON.toJSONString(msg).getBytes(StandardCharsets.UTF_8));
		SendResult result;
		try {
			// Starting the producer happens inside the try, so a failed start is also reported as
			// a send failure.
			result = getProducer().send(mq);
		} catch (Exception e) {
			throw (ServiceException) new ServiceException("10000", "消息[{0}]发送到[{1}]失败: {2}", key, topic, e.getMessage())
					.initCause(e);
		}
		// Any other status still means the broker accepted the message, so it is only logged.
		if (result.getSendStatus() != SendStatus.SEND_OK) {
			logger.warn("message {} to {} stored with status {}", key, topic, result.getSendStatus());
		}
		logger.debug("message {} sent to {} as {}", key, topic, result.getMsgId());
	}

	private static synchronized DefaultMQProducer getProducer() throws Exception {
		if (producer == null) {
			DefaultMQProducer p = new DefaultMQProducer(TaskUtils.getProperty("spring.rocketmq.producer.group", "OCP_TASK_PRODUCER"));
			p.setNamesrvAddr(TaskUtils.getProperty("spring.rocketmq.name-server", "127.0.0.1:9876"));
			p.start();
			// Set only after start succeeds, so a failed start leaves it null and the next send
			// tries again.
			producer = p;
		}
		return producer;
	}

	@Override
	public void destroy() {
		// Same class lock as getProducer, so no send can start a producer during shutdown. A later
		// send starts a new one.
		synchronized (TaskProducer.class) {
			if (producer != null) {
				producer.shutdown();
				producer = null;
			}
		}
	}
}
