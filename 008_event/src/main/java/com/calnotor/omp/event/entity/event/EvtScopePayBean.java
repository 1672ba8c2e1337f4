/*
 * Maps one payment scope row of an event to a MongoDB document through Spring Data. A row names a
 * payment mode, type and code and whether it joins, and adds four crd_ fields: two ints and two
 * strings. evt_id, evt_scd and corp_id tie the row to its event and tenant. The class holds only
 * fields and plain accessors, with no checks.
 */
package com.calnotor.omp.event.entity.event;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "m$eventscopepay")
public class EvtScopePayBean extends EvtBaseBean{

	private static final long serialVersionUID = 8179010233525486797L;
	long seqno;
	long evt_id;
	String corp_id;
	long evt_scd;
	String  pay_mode; // 支付方式模式
	String  pay_type; // 关联支付方式
	String pay_code;  // 具体的支付编码
    /**
     * cop_type, joinmode and pay_name carry no rule in this class; they are stored and returned
     * exactly as set.
     */
    String cop_type;
    String joinmode;
    String pay_name;
    
    /**
     * crd_location and crd_length are ints that read 0 when never set, while crd_begin and crd_end
     * stay null. Nothing here compares or checks these four fields.
     */
    int crd_location;
    int crd_length;
    String crd_begin;
    String crd_end;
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
	public String getPay_mode() {
		return pay_mode;
	}
	public void setPay_mode(String pay_mode) {
		this.pay_mode = pay_mode;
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
	public String getCop_type() {
		return cop_type;
	}
	public void setCop_type(String cop_type) {
		this.cop_type = cop_type;
	}
	public String getJoinmode() {
		return joinmode;
	}
	public void setJoinmode(String joinmode) {
		this.joinmode = joinmode;
	}
	public int getCrd_location() {
		return crd_location;
	}
	public void setCrd_location(int crd_location) {
		this.crd_location = crd_location;
	}
	public int getCrd_length() {
		return crd_length;
	}
	public void setCrd_length(int crd_length) {
		this.crd_length = crd_length;
	}
	public String getCrd_begin() {
		return crd_begin;
	}
	public void setCrd_begin(String crd_begin) {
		this.crd_begin = crd_begin;
	}
	public String getCrd_end() {
		return crd_end;
	}
	public void setCrd_end(String crd_end) {
		this.crd_end = crd_end;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public String getPay_name() {
		return pay_name;
	}
	public void setPay_name(String pay_name) {
		this.pay_name = pay_name;
	}

	
	
}
