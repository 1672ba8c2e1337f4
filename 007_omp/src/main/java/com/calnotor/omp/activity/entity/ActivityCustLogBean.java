/*
 * Records one customer action row as a mutable bean in the activitycustlog collection, built on
 * AbstractEntityBean. It holds identifiers for the event, customer, order and transaction
 * alongside quantities and free text, all as independent fields with pass-through getters and
 * setters. Nothing in the class links the fields to one another or checks them, so the code that
 * fills a row decides which fields are meaningful.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Log of what a customer did in an activity (buy, exchange, refund...), one row per step of an order.
 */
@Document(collection = "activitycustlog")
public class ActivityCustLogBean extends AbstractEntityBean {

	/**
	 * Fixed at 1 so Java serialization does not compute its own ID from the class shape, which
	 * would change whenever a field is added.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Its value is the name of the ph_key field below.
	 */
	static final String ID_KEY = "ph_key";

	/**
	 * ph_key, event_id, order_no, invno, trans_id and trans_id2 are primitive longs, so an unset
	 * id reads as 0 rather than null.
	 */
	private long ph_key;
	private Date ph_timestamp;
	private long event_id;
	/**
	 * The code and name pairs for event type and coupon type are stored side by side; setting a
	 * code neither fills in nor checks the matching name.
	 */
	private String event_type_code;
	private String event_type_name;
	private String coupon_name;
	private String coupon_type_code;
	private String coupon_type_name;
	private String group_id;
	private String channel_id;
	private String cid;
	private String custtype;
	/**
	 * num is a whole-number long while amount and points are doubles, so fractional amounts and
	 * points are kept as set, with no rounding applied here.
	 */
	private long num;
	private double amount;
	private double points;
	private long order_no;
	/**
	 * term, corp, market, saleno, tenantcode, tenantname and accnt_no are unchecked Strings that
	 * stay null until set.
	 */
	private String term;
	private String corp;
	private String market;
	private long invno;
	private String saleno;
	private String tenantcode;
	private String tenantname;
	private String accnt_no;
	/**
	 * trans and trans_type are Strings, alongside two separate long ids, trans_id and trans_id2,
	 * which both default to 0.
	 */
	private String trans;
	private String trans_type;
	private long trans_id;
	private long trans_id2;
	/**
	 * memo is free text with no length check in this bean.
	 */
	private String memo;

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

	public String getEvent_type_code() {
		return event_type_code;
	}

	public void setEvent_type_code(String event_type_code) {
		this.event_type_code = event_type_code;
	}

	public String getEvent_type_name() {
		return event_type_name;
	}

	public void setEvent_type_name(String event_type_name) {
		this.event_type_name = event_type_name;
	}

	public String getCoupon_name() {
		return coupon_name;
	}

	public void setCoupon_name(String coupon_name) {
		this.coupon_name = coupon_name;
	}

	public String getCoupon_type_code() {
		return coupon_type_code;
	}

	public void setCoupon_type_code(String coupon_type_code) {
		this.coupon_type_code = coupon_type_code;
	}

	public String getCoupon_type_name() {
		return coupon_type_name;
	}

	public void setCoupon_type_name(String coupon_type_name) {
		this.coupon_type_name = coupon_type_name;
	}

	public String getGroup_id() {
		return group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public String getChannel_id() {
		return channel_id;
	}

	public void setChannel_id(String channel_id) {
		this.channel_id = channel_id;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getCusttype() {
		return custtype;
	}

	public void setCusttype(String custtype) {
		this.custtype = custtype;
	}

	public long getNum() {
		return num;
	}

	public void setNum(long num) {
		this.num = num;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getPoints() {
		return points;
	}

	public void setPoints(double points) {
		this.points = points;
	}

	public long getOrder_no() {
		return order_no;
	}

	public void setOrder_no(long order_no) {
		this.order_no = order_no;
	}

	public String getTerm() {
		return term;
	}

	public void setTerm(String term) {
		this.term = term;
	}

	public String getCorp() {
		return corp;
	}

	public void setCorp(String corp) {
		this.corp = corp;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public long getInvno() {
		return invno;
	}

	public void setInvno(long invno) {
		this.invno = invno;
	}

	public String getSaleno() {
		return saleno;
	}

	public void setSaleno(String saleno) {
		this.saleno = saleno;
	}

	public String getTenantcode() {
		return tenantcode;
	}

	public void setTenantcode(String tenantcode) {
		this.tenantcode = tenantcode;
	}

	public String getTenantname() {
		return tenantname;
	}

	public void setTenantname(String tenantname) {
		this.tenantname = tenantname;
	}

	public String getAccnt_no() {
		return accnt_no;
	}

	public void setAccnt_no(String accnt_no) {
		this.accnt_no = accnt_no;
	}

	public String getTrans() {
		return trans;
	}

	public void setTrans(String trans) {
		this.trans = trans;
	}

	public String getTrans_type() {
		return trans_type;
	}

	public void setTrans_type(String trans_type) {
		this.trans_type = trans_type;
	}

	public long getTrans_id() {
		return trans_id;
	}

	public void setTrans_id(long trans_id) {
		this.trans_id = trans_id;
	}

	public long getTrans_id2() {
		return trans_id2;
	}

	public void setTrans_id2(long trans_id2) {
		this.trans_id2 = trans_id2;
	}

	public String getMemo() {
		return memo;
	}

	/**
	 * Like the other setters it stores the argument as given, including null.
	 */
	public void setMemo(String memo) {
		this.memo = memo;
	}
}
