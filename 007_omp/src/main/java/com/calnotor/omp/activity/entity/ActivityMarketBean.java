/*
 * Spring Data maps each instance to one document in the MongoDB collection activitymarket, tying a
 * market and a city, each by code and name, to an event and an entity through their numeric ids.
 * The class only carries state: every getter returns its field and every setter overwrites it
 * without checks. The constraints on the fields apply only when a Bean Validation validator is run
 * on the bean.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "activitymarket")
public class ActivityMarketBean extends AbstractEntityBean {

	/**
	 * Fixed stream version for Java serialization; changing it makes instances serialized under
	 * the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 5507189449443035109L;
	 
	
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
	 * Overrides the setter declared by AbstractEntityBean, so the value lands in this class's own
	 * ent_id, the field getEnt_id reads back.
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
	
	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCity_name() {
		return city_name;
	}

	public void setCity_name(String city_name) {
		this.city_name = city_name;
	}
	
	public String getCorpid() {
		return corpid;
	}
	
	public void setCorpid(String corpid) {
		this.corpid = corpid;
	}
	
	
	public String getMarket() {
		return market;
	}
	
	public void setMarket(String market) {
		this.market = market;
	}
	
	public String getMarket_name() {
		return market_name;
	}
	
	public void setMarket_name(String market_name) {
		this.market_name = market_name;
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
	 * Validation rejects any value below 1: a bean whose key was never set still holds the
	 * primitive default 0 and fails, while 1 passes.
	 */
	@Min(1)
	private long ph_key;
	
	private Date ph_timestamp;
	
	/**
	 * As a primitive long this field can never be null; it reads 0 until a setter stores a value.
	 */
	@NotNull
	private long ent_id;
	
	@NotNull
	private long event_id;
	
	/**
	 * Only null is rejected here; an empty string passes, so corpid and market may still be blank.
	 */
	@NotNull
	private String corpid;
	
	@NotNull
	private String market;
	
	private String market_name;
	
	private String city;
	
	private String city_name;
	
	private String lastmodby;
	
	private String lastmodby_name;
	
	private long tcrd;
	
	private long tmdd;
	
	private long nsta;
	
}
