/*
 * Carries the per-request context that other code reads: AbstractEntityBean.initInsertMember
 * copies ent_id onto a bean being saved, and ServiceResponse.buildFailure looks up message texts
 * in this session's locale. The class only holds values; its one step beyond plain accessors is
 * adding an entry to the map of extra data.
 */
package com.calnotor.ocp.common.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Request context of a service call: tenant, user, market, locale, debug flag and log keys. */
public class ServiceSession implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/**
	 * 0 means no tenant: initInsertMember then keeps the bean's own ent_id instead of overwriting
	 * it.
	 */
	private long ent_id;
	private long user_id;
	private String user_code;
	private String user_name;
	private String market;
	/**
	 * Passed as is to MessageSourceHelper.getMessage when a failure text is looked up by code; a
	 * null session passes null instead.
	 */
	private String locale;
	private String debug_status;
	private String logkey;
	private String rootkey;
	/**
	 * Starts as an empty map so addExtdata works on a fresh session; setExtdata replaces the map
	 * itself, and later addExtdata calls write into the new one.
	 */
	private Map<String, String> extdata = new HashMap<String, String>();

	public long getEnt_id() {
		return ent_id;
	}

	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public long getUser_id() {
		return user_id;
	}

	public void setUser_id(long user_id) {
		this.user_id = user_id;
	}

	public String getUser_code() {
		return user_code;
	}

	public void setUser_code(String user_code) {
		this.user_code = user_code;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getDebug_status() {
		return debug_status;
	}

	public void setDebug_status(String debug_status) {
		this.debug_status = debug_status;
	}

	public String getLogkey() {
		return logkey;
	}

	public void setLogkey(String logkey) {
		this.logkey = logkey;
	}

	public String getRootkey() {
		return rootkey;
	}

	public void setRootkey(String rootkey) {
		this.rootkey = rootkey;
	}

	/** Extra routing data for outgoing REST calls (service_uri, mana_unit, term_no, ...). */
	public void addExtdata(String key, String value) {
		extdata.put(key, value);
	}

	public Map<String, String> getExtdata() {
		return extdata;
	}

	public void setExtdata(Map<String, String> extdata) {
		this.extdata = extdata;
	}
}
