/*
 * Maps a member growth type to the growthtype MongoDB collection as a key, a code, a name and a
 * flag, each read and written through a plain getter and setter; ID_KEY names the ph_key field.
 */
package com.calnotor.omp.work.entity.dict;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Member growth type; crmsyflag Y marks the types in use.
 */
@Document(collection = "growthtype")
public class GrowthTypeBean extends AbstractEntityBean {
	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;

	long ph_key;
	String crmcode;
	String crmname;
	/**
	 * Kept as a String, so it is compared as text, and it is null on a bean whose flag was never
	 * set.
	 */
	String crmsyflag;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public String getCrmcode() {
		return crmcode;
	}

	public void setCrmcode(String crmcode) {
		this.crmcode = crmcode;
	}

	public String getCrmname() {
		return crmname;
	}

	public void setCrmname(String crmname) {
		this.crmname = crmname;
	}

	public String getCrmsyflag() {
		return crmsyflag;
	}

	public void setCrmsyflag(String crmsyflag) {
		this.crmsyflag = crmsyflag;
	}
}
