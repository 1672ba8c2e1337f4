/*
 * Holds one payment-scope row of an event in the MongoDB collection meventscopepay. It describes a
 * payment method, a card type or a card-number range that a payment is matched against, plus
 * joinmode. Which of pay_code, cop_type or the crd_ fields matters depends on pay_mode. The
 * accessors store values as given and apply no such rule themselves.
 */
package com.calnotor.omp.work.entity.popmodel;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="meventscopepay")
public class EvtScopePayBean extends EvtBaseBean{
	
	private static final long serialVersionUID = 8179010233525486797L;
	
	long seqno; //  int(11) not null
	long evt_id;  //  int(11) not null
	String corp_id; // varchar(4) not null
	long evt_scd;  //int(11)
	String pay_mode; //varchar(1)  0付款方式 1卡号 2卡类 3专柜 4 门店  付款方式 0  与PAY_CODE一起使用  卡类取COP_TYPE
	String pay_type; //varchar(10)   0 所有付款方式  2 所有银行卡 
	String pay_code; // varchar(20)
	String cop_type; //varchar(10)     卡类
	String joinmode; //varchar(1)
	/**
	 * pay_name is persisted like the other fields, because nothing marks it transient.
	 */
	String pay_name;
	/**
	 * crd_location and crd_length are primitive ints, so an unset card rule reads as position 0
	 * and length 0 rather than null. Code that reads them has to decide whether 0 means "not set"
	 * or is a real value.
	 */
	int crd_location; //int(11)   卡号开始位置
	int crd_length;   // int(11) 卡号长度
	/**
	 * The segment bounds are strings, so leading zeros in a card number survive. Compared as text,
	 * "9" sorts after "10", so only bounds of equal length keep text order and numeric order the
	 * same.
	 */
	String crd_begin; // varchar(20) 卡号开始号段
	String crd_end; //varchar(20)  卡号结束号段
	String memo; //  varchar(500)
	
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
