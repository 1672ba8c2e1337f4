/*
 * Maps a management parameter row to the manapara MongoDB collection, each row carrying an id,
 * type, name, value, flag and memo as plain strings behind getters and setters. ID_KEY names the
 * numeric ph_key, while mpid is an ordinary field with no unique key declared here.
 */
package com.calnotor.omp.work.entity.dict;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Management parameter: value mpvalue under the key mpid, per enterprise.
 */
@Document(collection = "manapara")
public class ManaparaBean extends AbstractEntityBean {
	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;

	long ph_key;
	String mpid;
	String mptype;
	String mpname;
	/**
	 * Stored as a String whatever kind of setting it is, so any numeric or flag reading of it is
	 * left to the caller, and an unset value is null.
	 */
	String mpvalue;
	String mpflag;
	String mpmemo;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public String getMpid() {
		return mpid;
	}

	public void setMpid(String mpid) {
		this.mpid = mpid;
	}

	public String getMptype() {
		return mptype;
	}

	public void setMptype(String mptype) {
		this.mptype = mptype;
	}

	public String getMpname() {
		return mpname;
	}

	public void setMpname(String mpname) {
		this.mpname = mpname;
	}

	public String getMpvalue() {
		return mpvalue;
	}

	public void setMpvalue(String mpvalue) {
		this.mpvalue = mpvalue;
	}

	public String getMpflag() {
		return mpflag;
	}

	public void setMpflag(String mpflag) {
		this.mpflag = mpflag;
	}

	public String getMpmemo() {
		return mpmemo;
	}

	public void setMpmemo(String mpmemo) {
		this.mpmemo = mpmemo;
	}
}
