/*
 * Maps one organisation-scope row of an event to its MongoDB collection. It carries the same four
 * key fields as the other scope beans plus organisation, channel, city and province codes, a
 * joinmode and a memo, all exposed through plain getters and setters.
 */
package com.calnotor.omp.event.model.entity;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Reads and writes go to this collection name exactly as written.
 */
@Document(collection = "m$eventscopeorg")
public class EvtScopeOrgBean extends EvtBaseBean {

	/**
	 * This field only takes effect if EvtBaseBean is Serializable, since this class does not
	 * declare the interface itself.
	 */
	private static final long serialVersionUID = -3707591768009718811L;

	/**
	 * The primitive keys read 0 when a stored document lacks them.
	 */
	long seqno;
	long evt_id;
	String corp_id;
	long evt_scd;
	/**
	 * The org, channel, city and province codes are unchecked strings, and any of them may be
	 * null.
	 */
	String org_mode;
	String org_code;
	String chl_code;
	String city_code;
	String prov_code;
	String joinmode;
	String memo;
	
	public long getSeqno() {
		return seqno;
	}
	public void setSeqno(long seqno) {
		this.seqno = seqno;
	}
	public long getEvt_id() {
		return evt_id;
	}
	public void setEvt_id(long evt_id) {
		this.evt_id = evt_id;
	}
	public String getCorp_id() {
		return corp_id;
	}
	public void setCorp_id(String corp_id) {
		this.corp_id = corp_id;
	}
	public long getEvt_scd() {
		return evt_scd;
	}
	public void setEvt_scd(long evt_scd) {
		this.evt_scd = evt_scd;
	}
	public String getOrg_mode() {
		return org_mode;
	}
	public void setOrg_mode(String org_mode) {
		this.org_mode = org_mode;
	}
	public String getChl_code() {
		return chl_code;
	}
	public void setChl_code(String chl_code) {
		this.chl_code = chl_code;
	}
	public String getOrg_code() {
		return org_code;
	}
	public void setOrg_code(String org_code) {
		this.org_code = org_code;
	}
	public String getJoinmode() {
		return joinmode;
	}
	public void setJoinmode(String joinmode) {
		this.joinmode = joinmode;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public String getCity_code() {
		return city_code;
	}
	public void setCity_code(String city_code) {
		this.city_code = city_code;
	}
	public String getProv_code() {
		return prov_code;
	}
	public void setProv_code(String prov_code) {
		this.prov_code = prov_code;
	}

}
