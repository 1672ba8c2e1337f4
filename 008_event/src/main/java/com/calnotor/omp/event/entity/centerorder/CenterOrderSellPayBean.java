/*
 * Maps one payment line of a center order to the MongoDB collection centersaleorderpay. A line
 * holds its row number and row id, a flag, the pay type, code and name, the figures rate, amount,
 * money, overage and roundUpOverageValue, and the consumer. It also holds the coupon fields that
 * tie a coupon payment to its group, event, policy, class flag, trace number and balance, plus the
 * cash cost and dxtype. The class has no logic, so any relation between these figures is kept by
 * the code that fills it.
 */
package com.calnotor.omp.event.entity.centerorder;

import java.io.Serializable;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 中心订单支付对象
 */
@Document(collection = "centersaleorderpay")
public class CenterOrderSellPayBean implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * rowNo is an int and rowNoId a long; each is stored separately, and nothing here keeps them
	 * in step.
	 */
	int rowNo;
	long rowNoId;
	/**
	 * flag is a bare int with no set of values enforced here; unset, it is 0.
	 */
	int flag;
	String payType;
	String payCode;
	String payName;
	String copType;
	String payNo;
	String payMemo;
	/**
	 * rate, amount, money, overage and roundUpOverageValue are independent doubles; nothing here
	 * derives one from another or rounds them.
	 */
	double rate;
	double amount;
	double money;
	double overage;
	double roundUpOverageValue;
	String consumersId;
	String couponGroup;
	String couponEventScd;
	/**
	 * couponEventId and couponPolicyId read 0 when not set, while the coupon strings stay null.
	 */
	long couponEventId;
	long couponPolicyId;
	/**
	 * couponIsClass is a string, not a boolean, so its values are whatever the caller sets.
	 */
	String couponIsClass;
	String couponTraceSeqno;
	/**
	 * couponBalance is stored with the payment line and is not recomputed here.
	 */
	double couponBalance;
	double cashCost;
	String dxtype;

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

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public String getPayCode() {
		return payCode;
	}

	public void setPayCode(String payCode) {
		this.payCode = payCode;
	}

	public String getPayName() {
		return payName;
	}

	public void setPayName(String payName) {
		this.payName = payName;
	}

	public String getCopType() {
		return copType;
	}

	public void setCopType(String copType) {
		this.copType = copType;
	}

	public String getPayNo() {
		return payNo;
	}

	public void setPayNo(String payNo) {
		this.payNo = payNo;
	}

	public String getPayMemo() {
		return payMemo;
	}

	public void setPayMemo(String payMemo) {
		this.payMemo = payMemo;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getMoney() {
		return money;
	}

	public void setMoney(double money) {
		this.money = money;
	}

	public double getOverage() {
		return overage;
	}

	public void setOverage(double overage) {
		this.overage = overage;
	}

	public double getRoundUpOverageValue() {
		return roundUpOverageValue;
	}

	public void setRoundUpOverageValue(double roundUpOverageValue) {
		this.roundUpOverageValue = roundUpOverageValue;
	}

	public String getConsumersId() {
		return consumersId;
	}

	public void setConsumersId(String consumersId) {
		this.consumersId = consumersId;
	}

	public String getCouponGroup() {
		return couponGroup;
	}

	public void setCouponGroup(String couponGroup) {
		this.couponGroup = couponGroup;
	}

	public String getCouponEventScd() {
		return couponEventScd;
	}

	public void setCouponEventScd(String couponEventScd) {
		this.couponEventScd = couponEventScd;
	}

	public long getCouponEventId() {
		return couponEventId;
	}

	public void setCouponEventId(long couponEventId) {
		this.couponEventId = couponEventId;
	}

	public long getCouponPolicyId() {
		return couponPolicyId;
	}

	public void setCouponPolicyId(long couponPolicyId) {
		this.couponPolicyId = couponPolicyId;
	}

	public String getCouponIsClass() {
		return couponIsClass;
	}

	public void setCouponIsClass(String couponIsClass) {
		this.couponIsClass = couponIsClass;
	}

	public String getCouponTraceSeqno() {
		return couponTraceSeqno;
	}

	public void setCouponTraceSeqno(String couponTraceSeqno) {
		this.couponTraceSeqno = couponTraceSeqno;
	}

	public double getCouponBalance() {
		return couponBalance;
	}

	public void setCouponBalance(double couponBalance) {
		this.couponBalance = couponBalance;
	}

	public double getCashCost() {
		return cashCost;
	}

	public void setCashCost(double cashCost) {
		this.cashCost = cashCost;
	}

	public String getDxtype() {
		return dxtype;
	}

	public void setDxtype(String dxtype) {
		this.dxtype = dxtype;
	}
}
