/*
 * Stores one award of a deprecated effective rule, carrying BmemberActDetBean's coupon and point
 * fields without rights_detail and adding a status. seqno is both its identifier and its link to
 * MemberActRuleBean, while billno keeps the source bill as plain data.
 */
package com.calnotor.ocm.membership.zdeprecated.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

/**
 * Deprecated award of the effective rule seqno (see BmemberActDetBean for the fields).
 */
@Deprecated
public class MemberActRuleDetBean extends BillAbstractBean {

	/**
	 * seqno serves both as the identifier and as the key that matches these rows to their rule.
	 */
	static final String ID_KEY = "seqno";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;
	static final String MASTER_SLAVE_KEY = "seqno";

	private long seqno;

	private String billno;

	private String group_id;

	private String tid;

	private String name;

	private String qtname;

	private String face_mode;

	/**
	 * Primitive fields: face_val reads 0.0, and zs_zs and zs_num read 0, when unset.
	 */
	private double face_val;

	private int zs_zs;

	private int zs_num;

	private String msg_template;

	/**
	 * Status of this award row, kept apart from the rule's own status field.
	 */
	private String status;

	public long getSeqno() {
		return seqno;
	}

	public void setSeqno(long seqno) {
		this.seqno = seqno;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getGroup_id() {
		return group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getQtname() {
		return qtname;
	}

	public void setQtname(String qtname) {
		this.qtname = qtname;
	}

	public String getFace_mode() {
		return face_mode;
	}

	public void setFace_mode(String face_mode) {
		this.face_mode = face_mode;
	}

	public double getFace_val() {
		return face_val;
	}

	public void setFace_val(double face_val) {
		this.face_val = face_val;
	}

	public int getZs_zs() {
		return zs_zs;
	}

	public void setZs_zs(int zs_zs) {
		this.zs_zs = zs_zs;
	}

	public int getZs_num() {
		return zs_num;
	}

	public void setZs_num(int zs_num) {
		this.zs_num = zs_num;
	}

	public String getMsg_template() {
		return msg_template;
	}

	public void setMsg_template(String msg_template) {
		this.msg_template = msg_template;
	}

	/**
	 * Overrides the inherited getter and setter so the value lives in this class's field.
	 */
	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}
}
