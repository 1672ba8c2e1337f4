/*
 * Spring Data maps each instance to one document in the MongoDB collection activitymerchant,
 * attaching a merchant code and name and a channel_id to an event under an entity. Apart from the
 * static getIdKey, the methods are plain accessors over the private fields declared at the end of
 * the class. The constraints on ph_key, ent_id, event_id and channel_id are checked only when a
 * validator runs on the bean.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "activitymerchant")
public class ActivityMerchantBean extends AbstractEntityBean {

	private static final long serialVersionUID = 1232851489469316752L;
	/**
	 * Holds the field name ph_key as text for callers that name the key by string. It must match
	 * the field exactly, because the mapped document stores the field under its Java name.
	 */
	static final String ID_KEY = "ph_key";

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
	 * Overrides the AbstractEntityBean setter so the value goes into this class's private ent_id,
	 * which getEnt_id returns.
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

	public String getMerchant_code() {
		return merchant_code;
	}

	public void setMerchant_code(String merchant_code) {
		this.merchant_code = merchant_code;
	}

	public String getMerchant_name() {
		return merchant_name;
	}

	public void setMerchant_name(String merchant_name) {
		this.merchant_name = merchant_name;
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

	public static String getIdKey() {
		return ID_KEY;
	}

	/**
	 * A key still at its default 0 fails this check when validated; the smallest accepted value is
	 * 1.
	 */
	@Min(1)
	private long ph_key;

	private Date ph_timestamp;

	/**
	 * Being primitive, ent_id and event_id hold 0 until set and can never be null.
	 */
	@NotNull
	private long ent_id;

	@NotNull
	private long event_id;
	
	/**
	 * Validation rejects only a null channel_id; an empty string passes.
	 */
	@NotNull
	private String channel_id;

	private String merchant_code;

	private String merchant_name;

	private String lastmodby;

	private String lastmodby_name;

	private long tcrd;

	private long tmdd;

	private long nsta;

}
