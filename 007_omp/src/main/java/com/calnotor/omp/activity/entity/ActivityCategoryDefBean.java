/*
 * Holds one category definition row as a mutable bean in the activitycategorydef collection, built
 * on AbstractEntityBean; its private fields are reached only through getters and setters that pass
 * values straight through.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Activity categories a channel offers, by group.
 */
@Document(collection = "activitycategorydef")
public class ActivityCategoryDefBean extends AbstractEntityBean {

	private static final long serialVersionUID = 1L;
	/**
	 * Its value is the name of the ph_key field below, a primitive long that reads 0 until set.
	 */
	static final String ID_KEY = "ph_key";

	private long ph_key;
	private Date ph_timestamp;
	private String channel_id;
	private String groupid;
	private String category_code;
	private String category_name;
	private String status;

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

	public String getChannel_id() {
		return channel_id;
	}

	public void setChannel_id(String channel_id) {
		this.channel_id = channel_id;
	}

	public String getGroupid() {
		return groupid;
	}

	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	public String getCategory_code() {
		return category_code;
	}

	public void setCategory_code(String category_code) {
		this.category_code = category_code;
	}

	public String getCategory_name() {
		return category_name;
	}

	public void setCategory_name(String category_name) {
		this.category_name = category_name;
	}

	/**
	 * Overrides the parent's status accessors so they use this class's own status field, which
	 * stays null until set.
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
