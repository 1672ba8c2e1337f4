/*
 * Maps the MongoDB collection channel. Its one own field is the long key ph_key, added to whatever
 * AbstractEntityBean carries.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Channel dictionary row of omp.work.channel.
 */
@Document(collection = "channel")
public class ChannelBean extends AbstractEntityBean {
	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;

	/**
	 * Primitive long, so an unset key reads as 0.
	 */
	long ph_key;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}
}
