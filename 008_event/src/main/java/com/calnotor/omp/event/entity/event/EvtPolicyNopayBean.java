/*
 * Persistent record stored through Spring Data MongoDB, on top of EvtBaseBean's status and
 * timestamps. It pairs an event policy scope (evt_id, policy_id, policy_group, corp_id, evt_scd,
 * org_code, chl_code) with payment details and a start and end date. All fields are plain values
 * set and read through unchecked accessors, and none is marked @Transient, so each field declared
 * here is mapped to the stored document.
 */
package com.calnotor.omp.event.entity.event;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "m$eventpolicynopay")
public class EvtPolicyNopayBean extends EvtBaseBean{

	private static final long serialVersionUID = 1343270235353963218L;
 
	/**
	 * Like evt_scd, evt_id and policy_id, this defaults to 0 when never set.
	 */
	long seqno;
	
	String corp_id;
	
	long evt_scd;
	
	/**
	 * nopay_mode, joinmode and pay_type are free Strings; no allowed values are enforced here.
	 */
	String nopay_mode;
	
	long evt_id;
	
	long policy_id;
	
	String policy_group;
	
	String chl_code;
	
	String org_code;
	
	String joinmode;
	
	/**
	 * Dates are kept as Strings with no parsing, so neither their format nor the order of sta_date
	 * against end_date is checked by this bean.
	 */
	String sta_date;
	
	String end_date;
	
	String pay_type;
	
	String pay_code;
	
	String pay_name;
	
	String cop_type;
	
	String memo;

	public long getSeqno() {
		return seqno;
	}

	public void setSeqno(long seqno) {
		this.seqno = seqno;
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

	public String getNopay_mode() {
		return nopay_mode;
	}

	public void setNopay_mode(String nopay_mode) {
		this.nopay_mode = nopay_mode;
	}

	public long getEvt_id() {
		return evt_id;
	}

	public void setEvt_id(long evt_id) {
		this.evt_id = evt_id;
	}

	public long getPolicy_id() {
		return policy_id;
	}

	public void setPolicy_id(long policy_id) {
		this.policy_id = policy_id;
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

	public String getSta_date() {
		return sta_date;
	}

	public void setSta_date(String sta_date) {
		this.sta_date = sta_date;
	}

	public String getEnd_date() {
		return end_date;
	}

	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}

	public String getPay_type() {
		return pay_type;
	}

	public void setPay_type(String pay_type) {
		this.pay_type = pay_type;
	}

	public String getPay_code() {
		return pay_code;
	}

	public void setPay_code(String pay_code) {
		this.pay_code = pay_code;
	}

	public String getPay_name() {
		return pay_name;
	}

	public void setPay_name(String pay_name) {
		this.pay_name = pay_name;
	}

	public String getCop_type() {
		return cop_type;
	}

	public void setCop_type(String cop_type) {
		this.cop_type = cop_type;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getPolicy_group() {
		return policy_group;
	}

	public void setPolicy_group(String policy_group) {
		this.policy_group = policy_group;
	}

	public String getJoinmode() {
		return joinmode;
	}

	public void setJoinmode(String joinmode) {
		this.joinmode = joinmode;
	}
	
}
