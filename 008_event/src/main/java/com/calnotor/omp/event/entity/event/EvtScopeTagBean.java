/*
 * Maps one tag dependency row of the tagrely collection to a MongoDB document. For a tenant
 * (corp_id) and a store (org_code) it holds tag_key, ckey, tag_code and tag_rely. The class has
 * only fields and plain accessors.
 */
package com.calnotor.omp.event.entity.event;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "m$tagrely")
public class EvtScopeTagBean extends EvtBaseBean{

	private static final long serialVersionUID = -4150499870165171038L;

	String corp_id;
	String tag_key;
	String ckey;
	String org_code;
	String tag_code;
	String tag_rely;
	String memo;
	/**
	 * noid is an int, so it reads 0 until set.
	 */
	int noid;
	
	public String getCorp_id() {
		return corp_id;
	}
	public void setCorp_id(String corp_id) {
		this.corp_id = corp_id;
	}
	public String getTag_key() {
		return tag_key;
	}
	public void setTag_key(String tag_key) {
		this.tag_key = tag_key;
	}
	public String getCkey() {
		return ckey;
	}
	public void setCkey(String ckey) {
		this.ckey = ckey;
	}
	public String getTag_code() {
		return tag_code;
	}
	public void setTag_code(String tag_code) {
		this.tag_code = tag_code;
	}
	public String getTag_rely() {
		return tag_rely;
	}
	public void setTag_rely(String tag_rely) {
		this.tag_rely = tag_rely;
	}
	public String getOrg_code() {
		return org_code;
	}
	public void setOrg_code(String org_code) {
		this.org_code = org_code;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public int getNoid() {
		return noid;
	}
	public void setNoid(int noid) {
		this.noid = noid;
	}
	
	
}
