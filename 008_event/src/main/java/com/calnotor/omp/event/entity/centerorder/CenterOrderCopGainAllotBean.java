/*
 * Maps one coupon-gain share of a center order row to the MongoDB collection
 * centersaleordergaincoupon through Spring Data's @Document, with each field stored under its own
 * name. rowNo ties the share to a goods row, and eventId and policyId tie it to the promotion that
 * gave it.
 */
package com.calnotor.omp.event.entity.centerorder;

import java.io.Serializable;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 中心订单商品行赠券分摊对象（按 rowNo 对应商品行）
 */
@Document(collection = "centersaleordergaincoupon")
public class CenterOrderCopGainAllotBean implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * rowNo, the two ids and amount are primitives, so unset values are stored as 0.
	 */
	int rowNo;
	long eventId;
	long policyId;
	/**
	 * The coupon strings may be null; nothing here fills them in or checks them.
	 */
	String couponGroup;
	String couponType;
	String couponName;
	String couponClass;
	String couponAccount;
	/**
	 * amount is a double and is not rounded here.
	 */
	double amount;

	public int getRowNo() {
		return rowNo;
	}

	public void setRowNo(int rowNo) {
		this.rowNo = rowNo;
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

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}
}
