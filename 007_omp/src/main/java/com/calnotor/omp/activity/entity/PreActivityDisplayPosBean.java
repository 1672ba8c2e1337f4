/*
 * Maps one document of the MongoDB collection "preactivitydisplaypos" to a bean through Spring
 * Data's @Document mapping, holding a display code and name under ent_id, channel_id and event_id.
 * The class does nothing beyond storing and returning field values; Bean Validation annotations
 * put rules on ph_key and the three id fields, and those rules take effect only when a validator
 * is run on the bean.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "preactivitydisplaypos")
public class PreActivityDisplayPosBean extends AbstractEntityBean{

	/**
	 * Fixed stream version for Java serialization; changing it makes instances serialized under
	 * the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -6921117784616111999L;
	
	/**
	 * Package-private; callers outside the package get the same string from getIdKey.
	 */
	final static String ID_KEY = "ph_key";

    private @Min(1)
    long ph_key;// 日期时间主键
	
    private Date ph_timestamp;// 时间戳
	
    /**
     * Being a primitive long, ent_id reads as 0 rather than null until it is set.
     */
    private @NotNull
    long ent_id;// 业态
	
    private @NotNull
    String channel_id;// 渠道
	
    private @NotNull
    long event_id;// 优惠券或礼品券ID
	
    private String display_code;// 陈列条码
	
    private String display_name;// 陈列名称
	
    private String lastmodby;// 最后更新人
	
    private String lastmodby_name;// 最后更新人名称
	
    /**
     * tcrd and tmdd have no validation and default to 0.
     */
    private long tcrd;
	
    private long tmdd;
	
    private long nsta;// 数据状态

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
	 * lands in this field.
	 */
	@Override
	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public String getChannel_id() {
		return channel_id;
	}

	public void setChannel_id(String channel_id) {
		this.channel_id = channel_id;
	}

	public long getEvent_id() {
		return event_id;
	}

	public void setEvent_id(long event_id) {
		this.event_id = event_id;
	}

	public String getDisplay_code() {
		return display_code;
	}

	public void setDisplay_code(String display_code) {
		this.display_code = display_code;
	}

	public String getDisplay_name() {
		return display_name;
	}

	public void setDisplay_name(String display_name) {
		this.display_name = display_name;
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
	 * Static accessor returning "ph_key", usable without an instance.
	 */
	public static String getIdKey() {
		return ID_KEY;
	}

	
}
