/*
 * Spring Data maps each instance to one document in the MongoDB collection activityorders,
 * recording an order placed under an event. The record holds the customer id cid, the channel, a
 * quantity with amount and points, a status and type, and delivery, coupon, return, refund, tenant
 * and assemble details with a parent_order_id. Every method except the static getIdKey is a plain
 * accessor that neither checks nor derives anything. Callers therefore keep related values such as
 * amount, points, gift_points and mail_points consistent themselves. Of all the fields, only
 * oldMarket stays out of the stored document.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "activityorders")
public class ActivityOrdersBean extends AbstractEntityBean {

	private static final long serialVersionUID = -8701792135328326364L;
	/**
	 * Field name of the key as text; it has to equal the field name ph_key, since that name is
	 * also the stored document key.
	 */
	static final String ID_KEY = "ph_key";

	/**
	 * Returns a value that exists only in memory: after a load from MongoDB it is null unless code
	 * in the same process has set it.
	 */
	public String getOldMarket() {
		return oldMarket;
	}

	public void setOldMarket(String oldMarket) {
		this.oldMarket = oldMarket;
	}

	public Date getChange_edate() {
		return change_edate;
	}

	public void setChange_edate(Date change_edate) {
		this.change_edate = change_edate;
	}

	public String getTpid() {
		return tpid;
	}

	public void setTpid(String tpid) {
		this.tpid = tpid;
	}

	public String getExchangeBillno() {
		return exchangeBillno;
	}

	public void setExchangeBillno(String exchangeBillno) {
		this.exchangeBillno = exchangeBillno;
	}

	public String getCancel_remark() {
		return cancel_remark;
	}

	public void setCancel_remark(String cancel_remark) {
		this.cancel_remark = cancel_remark;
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

	public String getTerm() {
		return term;
	}

	public void setTerm(String term) {
		this.term = term;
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

	public String getEvent_type_code() {
		return event_type_code;
	}

	public void setEvent_type_code(String event_type_code) {
		this.event_type_code = event_type_code;
	}

	public String getCoupon_type_code() {
		return coupon_type_code;
	}

	public void setCoupon_type_code(String coupon_type_code) {
		this.coupon_type_code = coupon_type_code;
	}

	public String getCusttype() {
		return custtype;
	}

	public void setCusttype(String custtype) {
		this.custtype = custtype;
	}

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	/**
	 * Returns the stored Date object itself, not a copy, so a caller that mutates it changes this
	 * bean; the same holds for every Date getter here.
	 */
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
	 * Overrides the setter declared by AbstractEntityBean, keeping the value in this class's
	 * ent_id, which getEnt_id reads.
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

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getChannel_id() {
		return channel_id;
	}

	public void setChannel_id(String channel_id) {
		this.channel_id = channel_id;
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

	public String getOrder_status() {
		return order_status;
	}

	public void setOrder_status(String order_status) {
		this.order_status = order_status;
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
	 * The accessor names keep the field's spelling exchage_mode, so renaming one without the other
	 * breaks the pairing that property-based mapping relies on.
	 */
	public String getExchage_mode() {
		return exchage_mode;
	}

	public void setExchage_mode(String exchage_mode) {
		this.exchage_mode = exchage_mode;
	}

	public String getPost_address() {
		return post_address;
	}

	public void setPost_address(String post_address) {
		this.post_address = post_address;
	}

	public double getGift_points() {
		return gift_points;
	}

	public void setGift_points(double gift_points) {
		this.gift_points = gift_points;
	}

	public double getMail_points() {
		return mail_points;
	}

	public void setMail_points(double mail_points) {
		this.mail_points = mail_points;
	}

	public String getExpress_company() {
		return express_company;
	}

	public void setExpress_company(String express_company) {
		this.express_company = express_company;
	}

	public String getExpress_number() {
		return express_number;
	}

	public void setExpress_number(String express_number) {
		this.express_number = express_number;
	}

	public String getE_coupon_code() {
		return e_coupon_code;
	}

	public void setE_coupon_code(String e_coupon_code) {
		this.e_coupon_code = e_coupon_code;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getCoupon_type_name() {
		return coupon_type_name;
	}

	public void setCoupon_type_name(String coupon_type_name) {
		this.coupon_type_name = coupon_type_name;
	}

	public String getPost_mobile() {
		return post_mobile;
	}

	public void setPost_mobile(String post_mobile) {
		this.post_mobile = post_mobile;
	}

	public Date getPost_date() {
		return post_date;
	}

	public void setPost_date(Date post_date) {
		this.post_date = post_date;
	}

	public String getCust_name() {
		return cust_name;
	}

	public void setCust_name(String cust_name) {
		this.cust_name = cust_name;
	}

	public String getDeliverer() {
		return deliverer;
	}

	public void setDeliverer(String deliverer) {
		this.deliverer = deliverer;
	}

	public String getHandler() {
		return handler;
	}

	public void setHandler(String handler) {
		this.handler = handler;
	}

	public String getMkt_name() {
		return mkt_name;
	}

	public void setMkt_name(String mkt_name) {
		this.mkt_name = mkt_name;
	}

	public long getRtnnum() {
		return rtnnum;
	}

	public void setRtnnum(long rtnnum) {
		this.rtnnum = rtnnum;
	}

	public String getRorderno() {
		return rorderno;
	}

	public void setRorderno(String rorderno) {
		this.rorderno = rorderno;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getGh_state() {
		return gh_state;
	}

	public void setGh_state(String gh_state) {
		this.gh_state = gh_state;
	}

	public String getWxid() {
		return wxid;
	}

	public void setWxid(String wxid) {
		this.wxid = wxid;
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

	public String getCust_img() {
		return cust_img;
	}

	public void setCust_img(String cust_img) {
		this.cust_img = cust_img;
	}

	public long getParent_order_id() {
		return parent_order_id;
	}

	public void setParent_order_id(long parent_order_id) {
		this.parent_order_id = parent_order_id;
	}

	public String getAssemble_status() {
		return assemble_status;
	}

	public void setAssemble_status(String assemble_status) {
		this.assemble_status = assemble_status;
	}

	public Date getAssemble_end_date() {
		return assemble_end_date;
	}

	public void setAssemble_end_date(Date assemble_end_date) {
		this.assemble_end_date = assemble_end_date;
	}

	public Date getAssemble_success_date() {
		return assemble_success_date;
	}

	public void setAssemble_success_date(Date assemble_success_date) {
		this.assemble_success_date = assemble_success_date;
	}

	/**
	 * order_type is an int, unlike the long counters around it, so its range is that of int and an
	 * unset value reads 0.
	 */
	public int getOrder_type() {
		return order_type;
	}

	public void setOrder_type(int order_type) {
		this.order_type = order_type;
	}

	public String getAccnt_no() {
		return accnt_no;
	}

	public void setAccnt_no(String accnt_no) {
		this.accnt_no = accnt_no;
	}

	public String getRefund_saleno() {
		return refund_saleno;
	}

	public void setRefund_saleno(String refund_saleno) {
		this.refund_saleno = refund_saleno;
	}

	/**
	 * Validation fails for the default 0 and for negatives; only keys of 1 or more pass.
	 */
	@Min(1)
	private long ph_key;

	private Date ph_timestamp;

	@NotNull
	private long ent_id;

	@NotNull
	private long event_id;

	/**
	 * Only null is rejected for cid, channel_id and order_status; empty strings pass validation.
	 */
	@NotNull
	private String cid;

	@NotNull
	private String channel_id;

	/**
	 * num, amount and points are primitives, so an order built without setting them carries 0 and
	 * 0.0 rather than null, and this constraint on them always holds.
	 */
	@NotNull
	private long num;

	@NotNull
	private double amount;

	@NotNull
	private double points;

	@NotNull
	private String order_status;

	private int order_type;

	private long tcrd;

	private long tmdd;

	private long nsta;
	
	private String event_type_code;
	
	private String coupon_type_code;
	
	private String coupon_type_name;
	
	private String custtype;
	
	private String corp;
	
	private String market;
	
	/**
	 * Spring Data skips this field when writing and reading, so it never reaches the document and
	 * lives only as long as the object.
	 */
	@Transient
	private String oldMarket;
	
	private String mkt_name;
	
	private String term;
	
	/**
	 * invno is a primitive long, so an unset value is stored as 0 while saleno and refund_saleno
	 * stay null.
	 */
	private long invno;
	
	private String saleno;
	
	private String refund_saleno;
	
	private String exchage_mode;
	
	private String post_address;
	
	private String receiver;
	
	private String mobile;
	
	/**
	 * gift_points and mail_points are kept apart from points; no method here adds or compares
	 * them.
	 */
	private double gift_points;
	
	private double mail_points;
	
	private String express_company;
	
	private String express_number;
	
	private String e_coupon_code;
	
	private String post_mobile;
	
	private Date post_date;
	
	private String cust_name;
	
	private String deliverer;
	
	private String handler;
	
	private String cancel_remark;
	
	private String exchangeBillno;
	
	/**
	 * rtnnum holds 0 until set, like num, and nothing in the class limits it relative to num.
	 */
	private long  rtnnum;

	private String rorderno;
	
	private String accnt_no;
	
	private String city;
	
	private String gh_state;
	
	private String wxid;
	
	private String tenantcode;
	
	private String tenantname;
	
	private String tpid;
	
	private Date change_edate;
	
	private String cust_img;
	
	/**
	 * As a primitive long, parent_order_id reads 0 until it is set.
	 */
	private long parent_order_id;
	
	private String assemble_status;
	
	/**
	 * Both assemble dates stay null until set and are stored as date values through the Date
	 * mapping Spring Data applies.
	 */
	private Date assemble_end_date;
	
	private Date assemble_success_date;

}
