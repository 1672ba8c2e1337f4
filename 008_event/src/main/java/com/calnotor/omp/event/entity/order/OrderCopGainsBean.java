/*
 * Records one coupon that a sales order earned, as a document of saleordergains. billno ties it to
 * the order, event_id and policy_id to the promotion that granted it, and coupon_account to the
 * account the coupon went to. Like the other order rows, it inherits nsta and the tcrd/tmdd stamps
 * from OrderBasicBean. The class has only fields and plain accessors, so no amount or date is
 * checked here.
 */
package com.calnotor.omp.event.entity.order;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 销售订单获得的优惠券（整单，按券账户记录）
 */
@Document(collection = "saleordergains")
public class OrderCopGainsBean extends OrderBasicBean implements Serializable {

	/**
	 * A fixed 1L, so Java serialization accepts instances written before a field was added; the
	 * added fields then read as their defaults.
	 */
	private static final long serialVersionUID = 1L;

	long seqno;		// 顺序号
	String billno;		// 单据号
	long event_id;		// 活动号
	long policy_id;		// 赠券政策id
	String coupon_group;		// 优惠券组
	String coupon_type;		// 优惠券类型
	/**
	 * Unlike its neighbours, coupon_name carries no comment; it is stored and returned as set.
	 */
	String coupon_name;
	String coupon_class;		// 优惠券大类
	String coupon_account;		// 优惠券账号
	String media;		// 发券介质
	/**
	 * amount and face_value are separate doubles that this class does not relate, so neither is
	 * derived from the other.
	 */
	double amount;		// 赠送金额
	double face_value;		// 券面值
	/**
	 * The effective and expiry dates are plain strings; nothing here parses them or checks that
	 * eff_date comes before exp_date.
	 */
	String eff_date;		// 生效日期
	String exp_date;		// 失效日期
	String describe;		// 赠券描述
	String sale_market;		// 营销市场
	/**
	 * sale_date is a mutable Date handed out by the getter as is, so replace it through the setter
	 * rather than changing it in place.
	 */
	Date sale_date;		// 营销日期

	public long getSeqno() {
		return seqno;
	}

	public void setSeqno(long seqno) {
		this.seqno = seqno;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public long getEvent_id() {
		return event_id;
	}

	public void setEvent_id(long event_id) {
		this.event_id = event_id;
	}

	public long getPolicy_id() {
		return policy_id;
	}

	public void setPolicy_id(long policy_id) {
		this.policy_id = policy_id;
	}

	public String getCoupon_group() {
		return coupon_group;
	}

	public void setCoupon_group(String coupon_group) {
		this.coupon_group = coupon_group;
	}

	public String getCoupon_type() {
		return coupon_type;
	}

	public void setCoupon_type(String coupon_type) {
		this.coupon_type = coupon_type;
	}

	public String getCoupon_name() {
		return coupon_name;
	}

	public void setCoupon_name(String coupon_name) {
		this.coupon_name = coupon_name;
	}

	public String getCoupon_class() {
		return coupon_class;
	}

	public void setCoupon_class(String coupon_class) {
		this.coupon_class = coupon_class;
	}

	public String getCoupon_account() {
		return coupon_account;
	}

	public void setCoupon_account(String coupon_account) {
		this.coupon_account = coupon_account;
	}

	public String getMedia() {
		return media;
	}

	public void setMedia(String media) {
		this.media = media;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getFace_value() {
		return face_value;
	}

	public void setFace_value(double face_value) {
		this.face_value = face_value;
	}

	public String getEff_date() {
		return eff_date;
	}

	public void setEff_date(String eff_date) {
		this.eff_date = eff_date;
	}

	public String getExp_date() {
		return exp_date;
	}

	public void setExp_date(String exp_date) {
		this.exp_date = exp_date;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public String getSale_market() {
		return sale_market;
	}

	public void setSale_market(String sale_market) {
		this.sale_market = sale_market;
	}

	public Date getSale_date() {
		return sale_date;
	}

	public void setSale_date(Date sale_date) {
		this.sale_date = sale_date;
	}
}
