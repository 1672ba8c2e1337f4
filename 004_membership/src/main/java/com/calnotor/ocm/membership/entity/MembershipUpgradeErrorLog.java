/*
 * Maps one error entry in membership_upgrade_errorlog. An entry records the basecode and order
 * billno being processed together with an error message, plus the usual key, timestamp and ent_id
 * fields.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "membership_upgrade_errorlog")
public class MembershipUpgradeErrorLog extends AbstractEntityBean{

	static final String ID_KEY = "ph_key";
	
	/**
	 * Fixed serialization version id; changing it makes existing serialized instances unreadable.
	 */
	private static final long serialVersionUID = -4987701582118645665L;

	private long ph_key;
	
	private Date ph_timestamp;
	
	private long ent_id;
	
	private String basecode;
	
	/**
	 * order_billno links the error back to the order whose processing failed.
	 */
	private String order_billno;
	
	private String error_msg;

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
	 * Overrides the superclass setter so ent_id set via the base type is stored here.
	 */
	@Override
	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public String getBasecode() {
		return basecode;
	}

	public void setBasecode(String basecode) {
		this.basecode = basecode;
	}

	public String getOrder_billno() {
		return order_billno;
	}

	public void setOrder_billno(String order_billno) {
		this.order_billno = order_billno;
	}

	public String getError_msg() {
		return error_msg;
	}

	public void setError_msg(String error_msg) {
		this.error_msg = error_msg;
	}

}
