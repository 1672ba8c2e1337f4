/*
 * Plain serializable bean for one payment-scope row of an event policy. It ties event_id and
 * policy_id to a pay type, pay code and coupon type, together with a discount amount, a discount
 * rate, card-number check values and texts. It has no logic beyond getters and setters.
 */
package com.calnotor.omp.event.entity.calc;

import java.io.Serializable;

/**
 * Output bean for one payment excluded from (or limited by) a promotion: the pay scope of an event policy.
 */
public class CalcOutputExceptPayBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * mode is a free string; no set of values is enforced here.
	 */
	String mode;		// 模式
	/**
	 * event_id and policy_id are primitives, so an unset id reads as 0 rather than null.
	 */
	long event_id;
	long policy_id;
	String paytype;		// 支付类型
	String paycode;		// 支付方式
	String payname;
	String coptype;		// 券类型
	String popmode;		// 优惠方式
	/**
	 * popje and popzkl are separate fields; nothing here makes them exclusive or checks their
	 * ranges.
	 */
	double popje;		// 优惠金额
	double popzkl;		// 优惠折扣率
	/**
	 * The card check fields are stored as given; this class checks neither the position and length
	 * nor the begin/end range.
	 */
	long crd_location;		// 卡号校验起始位
	long crd_length;		// 卡号校验长度
	String crd_begin;		// 卡号起始
	String crd_end;		// 卡号截止
	String describe;		// 描述
	String memo;		// 备注

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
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

	public String getPaytype() {
		return paytype;
	}

	public void setPaytype(String paytype) {
		this.paytype = paytype;
	}

	public String getPaycode() {
		return paycode;
	}

	public void setPaycode(String paycode) {
		this.paycode = paycode;
	}

	public String getPayname() {
		return payname;
	}

	public void setPayname(String payname) {
		this.payname = payname;
	}

	public String getCoptype() {
		return coptype;
	}

	public void setCoptype(String coptype) {
		this.coptype = coptype;
	}

	public String getPopmode() {
		return popmode;
	}

	public void setPopmode(String popmode) {
		this.popmode = popmode;
	}

	public double getPopje() {
		return popje;
	}

	public void setPopje(double popje) {
		this.popje = popje;
	}

	public double getPopzkl() {
		return popzkl;
	}

	public void setPopzkl(double popzkl) {
		this.popzkl = popzkl;
	}

	public long getCrd_location() {
		return crd_location;
	}

	public void setCrd_location(long crd_location) {
		this.crd_location = crd_location;
	}

	public long getCrd_length() {
		return crd_length;
	}

	public void setCrd_length(long crd_length) {
		this.crd_length = crd_length;
	}

	public String getCrd_begin() {
		return crd_begin;
	}

	public void setCrd_begin(String crd_begin) {
		this.crd_begin = crd_begin;
	}

	public String getCrd_end() {
		return crd_end;
	}

	public void setCrd_end(String crd_end) {
		this.crd_end = crd_end;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
