/*
 * Holds one detail line of a purchase bill as a mutable BillAbstractBean, tied to its head through
 * billno, which MASTER_SLAVE_KEY names. It carries price, act_price, periods, validmonth, payment,
 * pay_time and pay_status. Each of these is read and written directly with no checks.
 */
package com.calnotor.ocm.membership.zdeprecated.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Date;
import java.util.Map;

@Deprecated
public class MembershipPurchasedetBean extends BillAbstractBean {

	static final String ID_KEY = "ph_key";

	static final String[] UNIQUE_KEYS = null;

	static final Map<String, Object> DEPENDENCY = null;

	static final String MASTER_SLAVE_KEY = "billno";

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	@Override
	public Date getPh_timestamp() {
		return ph_timestamp;
	}

	/**
	 * Unlike MembershipBasetype, which converts to java.sql.Date, this override keeps the caller's
	 * java.util.Date reference as is.
	 */
	@Override
	public void setPh_timestamp(Date ph_timestamp) {
		this.ph_timestamp = ph_timestamp;
	}

	public long getEnt_id() {
		return ent_id;
	}

	@Override
	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getBasecode() {
		return basecode;
	}

	public void setBasecode(String basecode) {
		this.basecode = basecode;
	}

	public String getBtcode() {
		return btcode;
	}

	public void setBtcode(String btcode) {
		this.btcode = btcode;
	}

	/**
	 * Prices are doubles, so a value such as 0.1 is held as the nearest binary fraction, and sums
	 * of such values can drift by small amounts.
	 */
	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	/**
	 * periods and validmonth are ints, so they default to 0 when never set and hold values up to
	 * Integer.MAX_VALUE.
	 */
	public int getPeriods() {
		return periods;
	}

	public void setPeriods(int periods) {
		this.periods = periods;
	}

	public double getAct_price() {
		return act_price;
	}

	public void setAct_price(double act_price) {
		this.act_price = act_price;
	}

	public String getPayment() {
		return payment;
	}

	public void setPayment(String payment) {
		this.payment = payment;
	}

	public Date getPay_time() {
		return pay_time;
	}

	/**
	 * Stores the given Date object itself, so later changes to it by the caller show here.
	 */
	public void setPay_time(Date pay_time) {
		this.pay_time = pay_time;
	}

	public String getPay_status() {
		return pay_status;
	}

	public void setPay_status(String pay_status) {
		this.pay_status = pay_status;
	}


	public int getValidmonth() {
		return validmonth;
	}

	public void setValidmonth(int validmonth) {
		this.validmonth = validmonth;
	}

	private long ph_key;

	private Date ph_timestamp;

	private long ent_id;

	private String billno;

	private String basecode;

	private String btcode;

	private double price;

	private int periods;

	private double act_price;

	private String payment;

	private Date pay_time;

	private String pay_status;

	private int validmonth;

}
