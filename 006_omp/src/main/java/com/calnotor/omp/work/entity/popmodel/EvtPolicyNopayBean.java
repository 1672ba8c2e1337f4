/*
 * Maps one no-pay policy row to the meventpolicynopay MongoDB collection, extending the promotion
 * base bean with keys linking it to an activity and policy, the channel and store it applies to, a
 * start and end bound, and the original payment's type, code and name. All values pass through
 * plain getters and setters, and nothing here validates or converts them.
 */
package com.calnotor.omp.work.entity.popmodel;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "meventpolicynopay")
public class EvtPolicyNopayBean extends EvtBaseBean {

	private static final long serialVersionUID = 1343270235353963218L;
	
	long seqno;                   //流水号
	String corp_id;               //公众号ID
	long evt_scd;                 //活动编码
	/**
	 * nopay_mode, joinmode and policy_group are free-text codes with no fixed set enforced here;
	 * an unset one is null.
	 */
	String nopay_mode;            //伪支付类型
	long evt_id;                  //活动ID
	long policy_id;               //政策ID
	String policy_group;          //政策组别
	String chl_code;              //渠道编码
	String org_code;              //门店编码
	String joinmode;              //参与方式
	/**
	 * The start and end bounds are Strings, so ordering or range checks depend on the text layout
	 * stored; compared as strings they sort correctly only when every value shares one fixed-width
	 * layout.
	 */
	String sta_date;              //开始时间
	String end_date;              //结束时间
	String pay_type;              //原始支付方式 
	String pay_code;              //原始支付代码
	String pay_name;              //原始支付名称
	String cop_type;              //政策类型
	String memo;                  //备注
	
	/**
	 * No-arg constructor, which Spring Data can use to create the bean before setting fields from
	 * a stored document.
	 */
	public EvtPolicyNopayBean(){
		super();
	}
	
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

	/**
	 * Returns null when the row has no group set, since String fields default to null.
	 */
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
