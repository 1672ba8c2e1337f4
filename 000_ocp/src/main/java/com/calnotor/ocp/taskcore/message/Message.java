package com.calnotor.ocp.taskcore.message;

import java.io.Serializable;

/**
 * One task message as TaskProducer sends it (the JSON body of the RocketMQ message): the
 * enterprise, the topic, the event (the message tag), the key and the data as JSON text.
 */
public class Message implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * These names are the JSON keys that producer and listener share. Renaming one loses that
	 * field in messages already queued. A missing ent_id reads as 0.
	 */
	private long ent_id;
	private String topic;
	private String event;
	private String key;
	private String data;

	public long getEnt_id() {
		return ent_id;
	}

	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
