/*
 * Holds one follow-up order row as a mutable bean in the activityerrorders collection, pairing
 * event_id and order_id with a status, a remark and an update time, all behind pass-through
 * accessors.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Order whose payment needs follow-up (status T pending), keyed by ent_id and order_id.
 */
@Document(collection = "activityerrorders")
public class ActivityErrOrdersBean extends AbstractEntityBean {

	private static final long serialVersionUID = 1L;
	/**
	 * Its value is the name of the ph_key field below.
	 */
	static final String ID_KEY = "ph_key";

	private long ph_key;
	private Date ph_timestamp;
	private long event_id;
	private long order_id;
	/**
	 * The overriding accessors below read and write this field, which stays null until set.
	 */
	private String status;
	private String remark;
	/**
	 * update_timestamp is separate from ph_timestamp; setting one does not touch the other.
	 */
	private Date update_timestamp;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public Date getPh_timestamp() {
		return ph_timestamp;
	}

	public void setPh_timestamp(Date ph_timestamp) {
		this.ph_timestamp = ph_timestamp;
	}

	public long getEvent_id() {
		return event_id;
	}

	public void setEvent_id(long event_id) {
		this.event_id = event_id;
	}

	public long getOrder_id() {
		return order_id;
	}

	public void setOrder_id(long order_id) {
		this.order_id = order_id;
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Date getUpdate_timestamp() {
		return update_timestamp;
	}

	public void setUpdate_timestamp(Date update_timestamp) {
		this.update_timestamp = update_timestamp;
	}
}
