/*
 * Maps one document of the MongoDB collection "preactivitycategory" to a bean through Spring
 * Data's @Document mapping, holding category code and name fields tied to ent_id, event_id and
 * channel_id. The class only stores values through getters and setters; Bean Validation
 * annotations put limits on the key and the id fields, and those limits apply only when a
 * validator is run on the bean.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "preactivitycategory")
public class PreActivityCategoryBean extends AbstractEntityBean{

	/**
	 * Package-private, so code outside this package reads the key name through getIdKey instead.
	 */
	static final String ID_KEY = "ph_key";
	
    private @Min(1)
    long ph_key;
	
    private Date ph_timestamp;//':日期
	
    /**
     * A long field always holds a number; when the setter is never called, ent_id and event_id
     * read back as 0.
     */
    private @NotNull
    long ent_id;//':数字', 
	
    private @NotNull
    long event_id;//':数字', 
	
    private @NotNull
    String channel_id;//':输入文本',
	
    private String groupid;//':输入文本', 
	
    private String category_code;//':输入文本', 
	
    private String category_name;//':输入文本', 
	
    private String lastmodby;//':输入文本', 
	
    private String lastmodby_name;//':输入文本',
	
    /**
     * tcrd, tmdd and nsta carry no validation and read as 0 until set.
     */
    private long tcrd;//':数字',
	
    private long tmdd;//':数字',
	
    private long nsta;//':数字'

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

	public long getEnt_id() {
		return ent_id;
	}

	/**
	 * Overrides the base class setter, so setting ent_id through an AbstractEntityBean reference
	 * stores it in this class's field.
	 */
	@Override
	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public long getEvent_id() {
		return event_id;
	}

	public void setEvent_id(long event_id) {
		this.event_id = event_id;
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

	public String getLastmodby() {
		return lastmodby;
	}

	public void setLastmodby(String lastmodby) {
		this.lastmodby = lastmodby;
	}

	public String getLastmodby_name() {
		return lastmodby_name;
	}

	public void setLastmodby_name(String lastmodby_name) {
		this.lastmodby_name = lastmodby_name;
	}

	public long getTcrd() {
		return tcrd;
	}

	public void setTcrd(long tcrd) {
		this.tcrd = tcrd;
	}

	public long getTmdd() {
		return tmdd;
	}

	public void setTmdd(long tmdd) {
		this.tmdd = tmdd;
	}

	public long getNsta() {
		return nsta;
	}

	public void setNsta(long nsta) {
		this.nsta = nsta;
	}

	/**
	 * Static, so it gives the same "ph_key" without needing an instance.
	 */
	public static String getIdKey() {
		return ID_KEY;
	}

 
}
