/*
 * Holds one coupon's use against a center sale order row, stored as a document in the
 * centersaleorderusecoupon MongoDB collection and serializable so it can be passed between
 * processes. Every field has a plain getter and setter that store and return the value unchanged,
 * with no checks, so callers keep the fields consistent with each other.
 */
package com.calnotor.omp.event.entity.centerorder;

import java.io.Serializable;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 中心订单优惠券批次对象
 */
@Document(collection = "centersaleorderusecoupon")
public class CenterOrderCopUsesAllotBean implements Serializable, Cloneable {

	private static final long serialVersionUID = -5579234162442644449L;
	
	/**
	 * Fields are package-private and have no initialisers, so numbers start at 0 and strings at
	 * null until a setter or the mapper fills them.
	 */
	int rowNo;
	long rowNoId; //优惠券唯一标识
	String payCode; //支付编码
	int payRowNo; //支付行号
	String couponGroup; // 优惠券分组
	String couponType; // 优惠券类型
	String couponClass; //优惠券小类
	/**
	 * amount is what this coupon covers, and originalMount is the whole row amount it was drawn
	 * against; nothing here keeps amount within originalMount.
	 */
	double amount; //使用金额
	double originalMount; //当前行金额
	long eventId; //育种使用当前活动
	long policyId; //育种使用当前策略
	String khFlag; //卡券标志A-已出小票  B-出小票取消或者退销售
	/**
	 * Only the sign of nsta carries meaning: negative marks a return and positive marks
	 * consumption. A fresh bean's 0 is neither, so readers should test the sign and treat 0 as
	 * unset.
	 */
	long nsta; //优惠券状态负值退货正值消费
	
	public int getRowNo() {
		return rowNo;
	}
	public void setRowNo(int rowNo) {
		this.rowNo = rowNo;
	}
	public long getRowNoId() {
		return rowNoId;
	}
	public void setRowNoId(long rowNoId) {
		this.rowNoId = rowNoId;
	}
	public String getPayCode() {
		return payCode;
	}
	public void setPayCode(String payCode) {
		this.payCode = payCode;
	}
	public int getPayRowNo() {
		return payRowNo;
	}
	public void setPayRowNo(int payRowNo) {
		this.payRowNo = payRowNo;
	}
	public String getCouponGroup() {
		return couponGroup;
	}
	public void setCouponGroup(String couponGroup) {
		this.couponGroup = couponGroup;
	}
	public String getCouponType() {
		return couponType;
	}
	public void setCouponType(String couponType) {
		this.couponType = couponType;
	}
	public String getCouponClass() {
		return couponClass;
	}
	public void setCouponClass(String couponClass) {
		this.couponClass = couponClass;
	}
	public double getAmount() {
		return amount;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public double getOriginalMount() {
		return originalMount;
	}
	public void setOriginalMount(double originalMount) {
		this.originalMount = originalMount;
	}
	public long getEventId() {
		return eventId;
	}
	public void setEventId(long eventId) {
		this.eventId = eventId;
	}
	public long getPolicyId() {
		return policyId;
	}
	public void setPolicyId(long policyId) {
		this.policyId = policyId;
	}
	/**
	 * The lower-case k after get and set still gives the bean property name khFlag, matching the
	 * field.
	 */
	public String getkhFlag() {
		return khFlag;
	}
	public void setkhFlag(String khFlag) {
		this.khFlag = khFlag;
	}
	public long getNsta() {
		return nsta;
	}
	public void setNsta(long nsta) {
		this.nsta = nsta;
	}
	
	
	
}
