/*
 * Maps one coupon gain of a center order to the MongoDB collection centersaleordergains. It
 * records the event and policy that produced the gain, the coupon group, type, name, class and
 * account, the media, a promotion description, the validity dates, the face value and the amount.
 */
package com.calnotor.omp.event.entity.centerorder;

import java.io.Serializable;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 中心订单整单赠券对象
 */
@Document(collection = "centersaleordergains")
public class CenterOrderCopGainsBean implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * eventId and policyId are primitives and read 0 when unset.
	 */
	long eventId;
	long policyId;
	String couponGroup;
	String couponType;
	String couponName;
	String couponClass;
	String couponAccount;
	String media;
	String popDescribe;
	/**
	 * effDate and expDate are kept as strings; no date format or order is enforced here.
	 */
	String effDate;
	String expDate;
	/**
	 * faceValue and amount are separate doubles, so a gain may record both; neither is rounded or
	 * compared here.
	 */
	double faceValue;
	double amount;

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

	public String getCouponName() {
		return couponName;
	}

	public void setCouponName(String couponName) {
		this.couponName = couponName;
	}

	public String getCouponClass() {
		return couponClass;
	}

	public void setCouponClass(String couponClass) {
		this.couponClass = couponClass;
	}

	public String getCouponAccount() {
		return couponAccount;
	}

	public void setCouponAccount(String couponAccount) {
		this.couponAccount = couponAccount;
	}

	public String getMedia() {
		return media;
	}

	public void setMedia(String media) {
		this.media = media;
	}

	public String getPopDescribe() {
		return popDescribe;
	}

	public void setPopDescribe(String popDescribe) {
		this.popDescribe = popDescribe;
	}

	public String getEffDate() {
		return effDate;
	}

	public void setEffDate(String effDate) {
		this.effDate = effDate;
	}

	public String getExpDate() {
		return expDate;
	}

	public void setExpDate(String expDate) {
		this.expDate = expDate;
	}

	public double getFaceValue() {
		return faceValue;
	}

	public void setFaceValue(double faceValue) {
		this.faceValue = faceValue;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}
}
