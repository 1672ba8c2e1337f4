package com.calnotor.ocp.taskcore.consumer;

/**
 * Where a consumed message came from: its topic and the handle bean it was given to. Null when a
 * message is fed in by hand (IConsumerHandle.debug).
 */
public class ConsumerNode {

	private final String topic;
	private final String consumerobj;

	/**
	 * consumerobj is the bean name the listener looked the handle up by.
	 */
	public ConsumerNode(String topic, String consumerobj) {
		this.topic = topic;
		this.consumerobj = consumerobj;
	}

	public String getTopic() {
		return topic;
	}

	public String getConsumerobj() {
		return consumerobj;
	}
}
