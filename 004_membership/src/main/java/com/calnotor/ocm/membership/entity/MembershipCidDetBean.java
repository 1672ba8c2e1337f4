/*
 * Maps one customer's membership record in membership_cid_det. The record ties a cid to a base
 * type (basecode and base_name) and a membership (code and name), with start and expiry dates. It
 * also keeps the date, billno and type of the last order that touched the record, the last
 * modification time and a sendStatus. The class is a plain holder with no derived values.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "membership_cid_det")
public class MembershipCidDetBean extends AbstractEntityBean {
	
	static final String ID_KEY = "ph_key";
	
	/**
	 * Fixed serialization version id; changing it makes previously serialized instances of this
	 * class fail to deserialize.
	 */
	private static final long serialVersionUID = -4997701548318621605L;

	private long ph_key;
	
	private Date ph_timestamp;
	
	private long ent_id;
	
	private String cid;
	
	/**
	 * The code and name pairs are stored side by side, so each name is the value at write time,
	 * not looked up from its code.
	 */
	private String basecode;
	
	private String base_name;
	
	private String code;
	
	private String name;
	
	/**
	 * sta_date and exp_date are Date objects and may be null, so any check against them must
	 * handle a missing bound.
	 */
	private Date sta_date;
	
	private Date exp_date;
	
	/**
	 * The three last_order fields describe the same order and are expected to be updated together.
	 */
	private Date last_order_date;
	
	private String last_order_billno;
	
	private String last_order_type;
	
	private Date last_mod_time;
	
	/**
	 * The only camelCase field in this class; by default Spring Data stores it under the Java
	 * name, so the document key is sendStatus.
	 */
	private String sendStatus;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public java.util.Date getPh_timestamp() {
		return ph_timestamp;
	}

	public void setPh_timestamp(java.util.Date ph_timestamp) {
		this.ph_timestamp = ph_timestamp;
	}

	public long getEnt_id() {
		return ent_id;
	}

	/**
	 * Overrides the superclass setter so an ent_id set through the base type reaches this field.
	 */
	@Override
	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getBasecode() {
		return basecode;
	}

	public void setBasecode(String basecode) {
		this.basecode = basecode;
	}

	public String getBase_name() {
		return base_name;
	}

	public void setBase_name(String base_name) {
		this.base_name = base_name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public java.util.Date getSta_date() {
		return sta_date;
	}

	public void setSta_date(java.util.Date sta_date) {
		this.sta_date = sta_date;
	}

	public java.util.Date getExp_date() {
		return exp_date;
	}

	public void setExp_date(java.util.Date exp_date) {
		this.exp_date = exp_date;
	}

	public java.util.Date getLast_order_date() {
		return last_order_date;
	}

	public void setLast_order_date(java.util.Date last_order_date) {
		this.last_order_date = last_order_date;
	}

	public String getLast_order_billno() {
		return last_order_billno;
	}

	public void setLast_order_billno(String last_order_billno) {
		this.last_order_billno = last_order_billno;
	}

	public String getLast_order_type() {
		return last_order_type;
	}

	public void setLast_order_type(String last_order_type) {
		this.last_order_type = last_order_type;
	}

	public java.util.Date getLast_mod_time() {
		return last_mod_time;
	}

	public void setLast_mod_time(java.util.Date last_mod_time) {
		this.last_mod_time = last_mod_time;
	}

	public String getSendStatus() {
		return sendStatus;
	}

	public void setSendStatus(String sendStatus) {
		this.sendStatus = sendStatus;
	}

}
