package com.calnotor.ocp.taskcore.consumer;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.taskcore.message.Message;

/**
 * A bean that processes the messages a DefaultFutRocketMqConsumerListener hands it by bean name.
 * An exception asks for the message to be delivered again later.
 */
public interface IConsumerHandle {

	/** Processes one message; the return code is only logged. */
	int consume(ConsumerNode nodeconfig, Message msg) throws Exception;

	/** The same processing for callers that do not need the return code. */
	default void asyncConsume(ConsumerNode nodeconfig, Message msg) throws Exception {
		// The default runs on the calling thread and lets the exception from consume through.
		consume(nodeconfig, msg);
	}

	/** Feeds a message given as JSON (ent_id, event, key, data) by hand, without a node. */
	default ServiceResponse debug(ServiceSession session, JSONObject jsonparam) throws Exception {
		// consume gets a null node here, so handles must not depend on it. The return code becomes
		// the response data.
		return ServiceResponse.buildSuccess(consume(null, JSONObject.toJavaObject(jsonparam, Message.class)));
	}
}
