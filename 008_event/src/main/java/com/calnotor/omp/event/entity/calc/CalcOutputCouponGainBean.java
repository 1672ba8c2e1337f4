/*
 * Carries the description of one granted coupon as plain mutable state: its kind fields, media,
 * coupon number, values, validity dates, usage texts, the granting event and policy ids, and a
 * tenant code. Each field is read and written through a matching getter and setter, with no checks
 * and no derived values.
 */
package com.calnotor.omp.event.entity.calc;

public class CalcOutputCouponGainBean {

	/**
	 * These fields have no access modifier, so classes in the same package can read or write them
	 * directly and skip the setters.
	 */
	String coupon_group;	//卡类
	String coupon_type;	//卡种
	String coupon_class; //卡类别
	String coupon_name; //卡名称
	
	String media;//媒介类型
	
	String account;//券号
	
	/**
	 * Both values are primitive doubles that start at 0.0. Nothing here ties amount to face_value,
	 * so each one is set on its own.
	 */
	double amount; //卡面值
	double face_value; //卡面值

    /**
     * Dates are kept as strings exactly as supplied. No format is parsed or checked, so ordering
     * or comparing them depends on the format the caller used.
     */
    String eff_date; // 生效时间
	String exp_date; // 有效期
	
	String describe;
	
	String usedesc; //用法描述
	
	/**
	 * Primitive longs default to 0, so a bean whose ids were never set reports 0 rather than null.
	 */
	long gain_event_id;//发券活动
	long gain_policy_id;//发券政策
	
	String detail_usage_desc; //具体的用法说明
	/**
	 * Holds JSON text as it is given; the bean never parses, validates or reads it.
	 */
	String detail_usage_rule; //具体的用法规则  json
	
	String tenant_code;
	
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
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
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
	public long getGain_event_id() {
		return gain_event_id;
	}
	public void setGain_event_id(long gain_event_id) {
		this.gain_event_id = gain_event_id;
	}
	public long getGain_policy_id() {
		return gain_policy_id;
	}
	public void setGain_policy_id(long gain_policy_id) {
		this.gain_policy_id = gain_policy_id;
	}
	public String getCoupon_class() {
		return coupon_class;
	}
	public void setCoupon_class(String coupon_class) {
		this.coupon_class = coupon_class;
	}
	public String getMedia() {
		return media;
	}
	public void setMedia(String media) {
		this.media = media;
	}
	public String getUsedesc() {
		return usedesc;
	}
	public void setUsedesc(String usedesc) {
		this.usedesc = usedesc;
	}
	public String getDetail_usage_desc() {
		return detail_usage_desc;
	}
	public void setDetail_usage_desc(String detail_usage_desc) {
		this.detail_usage_desc = detail_usage_desc;
	}
	public String getDetail_usage_rule() {
		return detail_usage_rule;
	}
	public void setDetail_usage_rule(String detail_usage_rule) {
		this.detail_usage_rule = detail_usage_rule;
	}
	public String getTenant_code() {
		return tenant_code;
	}
	public void setTenant_code(String tenant_code) {
		this.tenant_code = tenant_code;
	}
	
}
