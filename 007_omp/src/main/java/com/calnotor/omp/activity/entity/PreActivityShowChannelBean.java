/*
 * Maps one document of the MongoDB collection "preactivityshowchannel" to a bean through Spring
 * Data's @Document mapping, holding a channel_id together with ent_id, event_id and show_key. The
 * class only stores values; Bean Validation rules on ph_key and the id fields take effect when a
 * validator is run, and there is no static getIdKey here, so ID_KEY can only be read from inside
 * the package.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "preactivityshowchannel")
public class PreActivityShowChannelBean extends AbstractEntityBean{

	/**
	 * Fixed stream version for Java serialization; changing it makes instances serialized under
	 * the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -7870262007257166495L;

	final static String ID_KEY = "ph_key";

    private @Min(1)
    long ph_key;
	
    private Date ph_timestamp;
	
    private @NotNull
    long ent_id;
	
    private @NotNull
    long event_id;
	
    private @NotNull
    String channel_id;
	
    private String lastmodby;
	
    private String lastmodby_name;
	
    private long tcrd;
	
    private long tmdd;
	
    private long nsta;
	
    private long show_key;
    
    
    public long getShow_key() {
		return show_key;
	}

	public void setShow_key(long show_key) {
		this.show_key = show_key;
	}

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
	 * stores it here.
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

}
