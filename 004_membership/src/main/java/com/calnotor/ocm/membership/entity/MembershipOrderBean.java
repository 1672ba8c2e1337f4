/*
 * Maps one membership purchase to membership_order. It records who bought it, which membership and
 * level, what was paid in money or points, the period bought and the order's state over time.
 * Numeric amounts are boxed, so a missing value stays null instead of zero. pay_time and
 * cancel_time are timestamps, while the period bounds are plain date strings.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Membership purchase order (act_type 1 buy, 2 renew). status: N new, Y paid, C cancelled,
 * T refunded. sta_date/exp_date are yyyy-MM-dd strings of the bought period.
 */
@Document(collection = "membership_order")
public class MembershipOrderBean extends AbstractEntityBean {

	private static final long serialVersionUID = -1986218372516307548L;

	/**
	 * ph_key is a primitive long, so an unset key reads as 0.
	 */
	static final String ID_KEY = "ph_key";

	private long ph_key;

	private Date ph_timestamp;

	private String channel_id;

	private String order_type;

	/**
	 * cid is the customer. ctype, corp_id and mkt_id describe where and how the purchase was made.
	 */
	private String cid;

	private String ctype;

	private String corp_id;

	private String mkt_id;

	private String rule_no;

	private String act_type;

	private String period_type;

	private String description;

	/**
	 * basecode and code point at the membership and its level. base_name and name copy their
	 * labels into the order.
	 */
	private String basecode;

	private String base_name;

	private String code;

	private String name;

	/**
	 * amount, points and num are boxed types, so each can be null when not given.
	 */
	private Double amount;

	private Integer points;

	private Integer num;

	/**
	 * Both dates are kept as text, so comparing them as strings only orders correctly while every
	 * value keeps the yyyy-MM-dd form.
	 */
	private String sta_date;

	private String exp_date;

	private String invited_by;

	/**
	 * This is this class's own status field. The overrides below make getStatus and setStatus on
	 * any AbstractEntityBean reference read and write it.
	 */
	private String status;

	private String gh_state;

	/**
	 * pay_time and cancel_time are the moments of payment and cancellation, stored as Date unlike
	 * the period strings.
	 */
	private Date pay_time;

	private Date cancel_time;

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

	public String getOrder_type() {
		return order_type;
	}

	public void setOrder_type(String order_type) {
		this.order_type = order_type;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getCtype() {
		return ctype;
	}

	public void setCtype(String ctype) {
		this.ctype = ctype;
	}

	public String getCorp_id() {
		return corp_id;
	}

	public void setCorp_id(String corp_id) {
		this.corp_id = corp_id;
	}

	public String getMkt_id() {
		return mkt_id;
	}

	public void setMkt_id(String mkt_id) {
		this.mkt_id = mkt_id;
	}

	public String getRule_no() {
		return rule_no;
	}

	public void setRule_no(String rule_no) {
		this.rule_no = rule_no;
	}

	public String getAct_type() {
		return act_type;
	}

	public void setAct_type(String act_type) {
		this.act_type = act_type;
	}

	public String getPeriod_type() {
		return period_type;
	}

	public void setPeriod_type(String period_type) {
		this.period_type = period_type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBasecode() {
		return basecode;
	}

	public void setBasecode(String basecode) {
		this.basecode = basecode;
	}

	public String getBase_name() {
		return base_name;
	}

	public void setBase_name(String base_name) {
		this.base_name = base_name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Double getAmount() {
		return amount;
	}

	public void setAmount(Double amount) {
		this.amount = amount;
	}

	public Integer getPoints() {
		return points;
	}

	public void setPoints(Integer points) {
		this.points = points;
	}

	public Integer getNum() {
		return num;
	}

	public void setNum(Integer num) {
		this.num = num;
	}

	public String getSta_date() {
		return sta_date;
	}

	public void setSta_date(String sta_date) {
		this.sta_date = sta_date;
	}

	public String getExp_date() {
		return exp_date;
	}

	public void setExp_date(String exp_date) {
		this.exp_date = exp_date;
	}

	public String getInvited_by() {
		return invited_by;
	}

	public void setInvited_by(String invited_by) {
		this.invited_by = invited_by;
	}

	public String getGh_state() {
		return gh_state;
	}

	public void setGh_state(String gh_state) {
		this.gh_state = gh_state;
	}

	public Date getPay_time() {
		return pay_time;
	}

	public void setPay_time(Date pay_time) {
		this.pay_time = pay_time;
	}

	public Date getCancel_time() {
		return cancel_time;
	}

	public void setCancel_time(Date cancel_time) {
		this.cancel_time = cancel_time;
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}
}
