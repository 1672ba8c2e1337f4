/*
 * Maps one award line of a buy-rules bill in membership_buy_rules_award. Each line carries the
 * billno of its parent head and a rowno for its place on that bill, plus the award's type, group,
 * tid, names, face mode and value, count and amount. MembershipBuyRulesHeadBean holds these lines
 * in its transient award_det list, and the shared billno is what ties a line to its head.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "membership_buy_rules_award")
public class MembershipBuyRulesAwardBean extends BillAbstractBean{

	static final String ID_KEY = "ph_key";
	
	static final String[] UNIQUE_KEYS = null;
	
	/**
	 * Uses the same value as the head bean's MASTER_SLAVE_KEY, so billno is the field that joins
	 * award lines to their head.
	 */
	static final String MASTER_SLAVE_KEY = "billno";
	
	private long ph_key;
	
	private Date ph_timestamp;
	
	private long ent_id;
	
	private String billno;
	
	/**
	 * Boxed, so a line saved without a row number reads back as null rather than 0.
	 */
	private Integer rowno;
	
	private String award_type;
	
	private String group_id;
	
	private String tid;
	
	private String name;
	
	private String qtname;
	
	private String face_mode;
	
	/**
	 * face_val and award_amount are primitive doubles and read back as 0.0 when absent, whereas
	 * award_num is a Long and can be null.
	 */
	private double face_val;
	
	private Long award_num;
	
	private double award_amount;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	/**
	 * Overrides the superclass accessor, so code working through the base type gets this class's
	 * own ph_timestamp field.
	 */
	@Override
	public Date getPh_timestamp() {
		return ph_timestamp;
	}

	@Override
	public void setPh_timestamp(Date ph_timestamp) {
		this.ph_timestamp = ph_timestamp;
	}

	public long getEnt_id() {
		return ent_id;
	}

	/**
	 * Overrides the superclass setter, so an ent_id set through the base type lands in this
	 * class's field.
	 */
	@Override
	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public Integer getRowno() {
		return rowno;
	}

	public void setRowno(Integer rowno) {
		this.rowno = rowno;
	}

	public String getAward_type() {
		return award_type;
	}

	public void setAward_type(String award_type) {
		this.award_type = award_type;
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

	public Long getAward_num() {
		return award_num;
	}

	public void setAward_num(Long award_num) {
		this.award_num = award_num;
	}

	public double getAward_amount() {
		return award_amount;
	}

	public void setAward_amount(double award_amount) {
		this.award_amount = award_amount;
	}
	
}
