/*
 * Spring Data maps each instance to one document in the MongoDB collection activityshow, which
 * holds what is displayed for an event. It keeps picture URLs for the event, the coupon and four
 * more gift pictures, usage rule, description and HTML text, display switches stored as strings,
 * and two ordering numbers. The class is pure state with plain accessors and the static getIdKey.
 * Nothing derives or checks values, so the show_* switches are kept exactly as set, with no
 * parsing here.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "activityshow")
public class ActivityShowBean extends AbstractEntityBean {

	/**
	 * Fixed serialization version; changing it stops instances serialized with the old value from
	 * deserializing.
	 */
	private static final long serialVersionUID = 2080115128326808796L;
	/**
	 * Equals the field name ph_key, which is also the stored document key, so the two must change
	 * together.
	 */
	static final String ID_KEY = "ph_key";

	public String getDetail_usage_html() {
		return detail_usage_html;
	}

	public void setDetail_usage_html(String detail_usage_html) {
		this.detail_usage_html = detail_usage_html;
	}

	public String getShow_in_list() {
		return show_in_list;
	}

	public void setShow_in_list(String show_in_list) {
		this.show_in_list = show_in_list;
	}

	public String getShow_activity_day() {
		return show_activity_day;
	}

	public void setShow_activity_day(String show_activity_day) {
		this.show_activity_day = show_activity_day;
	}

	public String getShow_sold_out() {
		return show_sold_out;
	}

	public void setShow_sold_out(String show_sold_out) {
		this.show_sold_out = show_sold_out;
	}

	public String getGift_id() {
		return gift_id;
	}

	public void setGift_id(String gift_id) {
		this.gift_id = gift_id;
	}

	/**
	 * cur_order_seq and order_seq are independent fields; no method here keeps one in step with
	 * the other.
	 */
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
	 * Overrides the setter declared by AbstractEntityBean so the value is held in this class's
	 * ent_id, which getEnt_id returns.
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
	 * Static, so callers get the key field name without an instance.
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

	/**
	 * A key still at its default 0 fails validation; 1 is the lowest value accepted.
	 */
	@Min(1)
	private long ph_key;

	private Date ph_timestamp;

	/**
	 * ent_id and event_id are primitives, so they read 0 until set and can never be null.
	 */
	@NotNull
	private long ent_id;

	@NotNull
	private long event_id;

	/**
	 * Primitive, so an unset order_seq is stored as 0 rather than left out.
	 */
	private long order_seq;

	private String event_pic_url;

	private String coupon_pic_url;

	private String detail_usage_rule;

	private String detail_usage_desc;

	/**
	 * Kept as a plain string and returned exactly as set; the class does no processing of the
	 * HTML.
	 */
	private String detail_usage_html;

	private String lastmodby;

	private String lastmodby_name;

	private long tcrd;

	private long tmdd;

	private long nsta;

	private String billno;

	private String moduleid;
	
	private long cur_order_seq;
	
	private String gift_id;
	
	/**
	 * The three show_* switches are strings that stay null until set, so a caller has to handle
	 * null as well as whatever text values it stores.
	 */
	private String show_in_list;
	
	private String show_activity_day;
	
	private String show_sold_out;
	
	/**
	 * The extra gift pictures are four separate fields, stored as four document keys; one more
	 * picture would need a new field with its own accessors.
	 */
	private String gift_pic_url2;
	
	private String gift_pic_url3;
	
	private String gift_pic_url4;
	
	private String gift_pic_url5;

}
