/*
 * Maps one document of the MongoDB collection "preactivityshow" to a bean through Spring Data's
 * @Document mapping, holding the display data for one event_id: ordering numbers, picture URLs,
 * usage rule and description text, and gift fields. It shares the ent_id and event_id fields with
 * PreActivityShowChannelBean, but has no channel_id of its own. All members just store and return
 * values; Bean Validation rules sit only on ph_key, ent_id and event_id, and apply only when a
 * validator is run.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "preactivityshow")
public class PreActivityShowBean extends AbstractEntityBean{

	/**
	 * Fixed stream version for Java serialization; changing it makes instances serialized under
	 * the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 2080115128326808796L;

	/**
	 * Package-private; getIdKey gives callers outside the package the same "ph_key".
	 */
	final static String ID_KEY = "ph_key";
	
    private @Min(1)
    long ph_key;
	
    private Date ph_timestamp;
    
    /**
     * Primitive longs cannot be null, so ent_id and event_id read as 0 when never set.
     */
    private @NotNull
    long ent_id;
    
    private @NotNull
    long event_id;
    
    /**
     * Plain long with no validation; an unset order_seq reads as 0, the same as a value explicitly
     * set to 0.
     */
    private long order_seq;
    
    /**
     * The URL fields are plain strings, so any text is accepted, including null and "".
     */
    private String event_pic_url;
    
    private String coupon_pic_url;
    
    private String detail_usage_rule;
    
    private String detail_usage_desc;
    
    /**
     * Stores HTML as a String next to the plain rule and description texts; the bean does no
     * escaping or checking of it.
     */
    private String detail_usage_html;
    
    private String lastmodby;
    
    private String lastmodby_name;
    
    private long tcrd;
    
    private long tmdd;
    
    private long nsta;
    
    /**
     * billno and moduleid are free strings with no validation.
     */
    private String billno;
    
    private String moduleid;
    
    /**
     * Separate from order_seq: setting one never changes the other, and both start at 0.
     */
    private long cur_order_seq;
    
    /**
     * gift_id is a String, while event_id is a long.
     */
    private String gift_id;
    
    private String gift_pic_url2;
    
    private String gift_pic_url3;
    
    private String gift_pic_url4;
    
    private String gift_pic_url5;
    
    
	public String getDetail_usage_html() {
		return detail_usage_html;
	}

	public void setDetail_usage_html(String detail_usage_html) {
		this.detail_usage_html = detail_usage_html;
	}

	public String getGift_id() {
		return gift_id;
	}

	public void setGift_id(String gift_id) {
		this.gift_id = gift_id;
	}

	public long getCur_order_seq() {
		return cur_order_seq;
	}

	public void setCur_order_seq(long cur_order_seq) {
		this.cur_order_seq = cur_order_seq;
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
	 * writes this class's field.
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

	public long getOrder_seq() {
		return order_seq;
	}

	public void setOrder_seq(long order_seq) {
		this.order_seq = order_seq;
	}

	public String getEvent_pic_url() {
		return event_pic_url;
	}

	public void setEvent_pic_url(String event_pic_url) {
		this.event_pic_url = event_pic_url;
	}

	public String getCoupon_pic_url() {
		return coupon_pic_url;
	}

	public void setCoupon_pic_url(String coupon_pic_url) {
		this.coupon_pic_url = coupon_pic_url;
	}

	public String getDetail_usage_rule() {
		return detail_usage_rule;
	}

	public void setDetail_usage_rule(String detail_usage_rule) {
		this.detail_usage_rule = detail_usage_rule;
	}

	public String getDetail_usage_desc() {
		return detail_usage_desc;
	}

	public void setDetail_usage_desc(String detail_usage_desc) {
		this.detail_usage_desc = detail_usage_desc;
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
	 * Static, returning "ph_key" regardless of instance.
	 */
	public static String getIdKey() {
		return ID_KEY;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getModuleid() {
		return moduleid;
	}

	public void setModuleid(String moduleid) {
		this.moduleid = moduleid;
	}

	public String getGift_pic_url2() {
		return gift_pic_url2;
	}

	public void setGift_pic_url2(String gift_pic_url2) {
		this.gift_pic_url2 = gift_pic_url2;
	}

	public String getGift_pic_url3() {
		return gift_pic_url3;
	}

	public void setGift_pic_url3(String gift_pic_url3) {
		this.gift_pic_url3 = gift_pic_url3;
	}

	public String getGift_pic_url4() {
		return gift_pic_url4;
	}

	public void setGift_pic_url4(String gift_pic_url4) {
		this.gift_pic_url4 = gift_pic_url4;
	}

	public String getGift_pic_url5() {
		return gift_pic_url5;
	}

	public void setGift_pic_url5(String gift_pic_url5) {
		this.gift_pic_url5 = gift_pic_url5;
	}

	
}
