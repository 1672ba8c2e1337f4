/*
 * Maps a message template bill to the MongoDB collection msgtemplate; beyond BillAbstractHeadBean
 * it declares only the numeric key ph_key, its two accessors and the static key constants.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Message template bill of omp.work.msgtemplate.
 */
@Document(collection = "msgtemplate")
public class MsgTemplate extends BillAbstractHeadBean {
	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = { "billno" };
	static final Map<String, Object> DEPENDENCY = null;
	static final String MASTER_SLAVE_KEY = "billno";

	/**
	 * A primitive long, so the key reads 0 until setPh_key is called.
	 */
	long ph_key;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}
}
