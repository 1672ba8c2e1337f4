/*
 * Holds one record of the MongoDB collection mtagrely: a set of tag and organisation codes with a
 * memo and a numeric noid, read and written only through plain accessors. Unlike the scope beans
 * beside it, it has no seqno, evt_id or evt_scd field, so its own data does not tie it to a single
 * event.
 */
package com.calnotor.omp.work.entity.popmodel;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="mtagrely")
public class EvtScopeTagBean extends EvtBaseBean {
	private static final long serialVersionUID = -4150499870165171038L;
	
	String corp_id;   // varchar(4)
	String tag_key; //varchar(10)
	String ckey; //varchar(50)
	String org_code; // varchar(20)
	String tag_code;  //varchar(20)
	String tag_rely;  //varchar(20)
	String memo;  // varchar(200)
	/**
	 * noid is a primitive int and reads 0 until it is set.
	 */
	int noid; // int(11)
	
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
