package com.calnotor.ocp.common.sysevent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.JSONSerializable;
import com.alibaba.fastjson.serializer.JSONSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * The data of a SystemEvent and the message topic it is forwarded to. In JSON it is its data
 * alone, so listeners read the payload's fields straight from JSON.toJSON(eventData).
 */
public class SystemEventData implements Serializable, JSONSerializable {
	private static final long serialVersionUID = 1L;

	private String msgTopic;
	private Object data;

	public SystemEventData(String msgTopic, Object data) {
		this.msgTopic = msgTopic;
		this.data = data;
	}

	public String getMsgTopic() {
		return msgTopic;
	}

	public void setMsgTopic(String msgTopic) {
		this.msgTopic = msgTopic;
	}

	/** The data as clazz: itself when it is one, else converted through JSON. */
	@SuppressWarnings("unchecked")
	public <D> D getData(Class<D> clazz) {
		// Null data gives null for any clazz.
		if (data == null || clazz.isInstance(data)) {
			return (D) data;
		}
		// A JSON round trip, so a Map or JSONObject payload becomes clazz. Each call returns a new
		// object, and changes to it are not kept in the event.
		return JSON.parseObject(JSON.toJSONString(data), clazz);
	}

	public void setData(Object data) {
		this.data = data;
	}

	@Override
	public void write(JSONSerializer serializer, Object fieldName, Type fieldType, int features) {
		// Only data is written; msgTopic is left out of the JSON.
		serializer.write(data);
	}
}
