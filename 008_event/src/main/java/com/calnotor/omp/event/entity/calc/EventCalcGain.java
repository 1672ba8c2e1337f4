/*
 * Records one gain as a Serializable holder: the coupon rule behind it, an account, an amount and
 * a description, each with plain accessors.
 */
package com.calnotor.omp.event.entity.calc;

import com.calnotor.omp.event.entity.event.EvtResultCouponBean;

import java.io.Serializable;

public class EventCalcGain implements Serializable{
	// 成员对象
	private static final long serialVersionUID = -916325486228484218L;
	/**
	 * This field is serialized with the gain, so a non-null coprule must itself be Serializable,
	 * or writing throws NotSerializableException.
	 */
	EvtResultCouponBean coprule;
	String account;
	double gainje;
	String gaindesc;
	
	public EvtResultCouponBean getCoprule() {
		return coprule;
	}
	public void setCoprule(EvtResultCouponBean coprule) {
		this.coprule = coprule;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public double getGainje() {
		return gainje;
	}
	public void setGainje(double gainje) {
		this.gainje = gainje;
	}
	public String getGaindesc() {
		return gaindesc;
	}
	public void setGaindesc(String gaindesc) {
		this.gaindesc = gaindesc;
	}
}
