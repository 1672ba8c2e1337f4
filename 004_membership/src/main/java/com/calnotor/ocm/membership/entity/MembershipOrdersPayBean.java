/*
 * Maps one payment line of a membership order to membership_orders_pay. An order may hold several
 * lines, told apart by rowno, each with its own pay code, type, transaction id and amount.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Payment line rowno of the membership order orderno.
 */
@Document(collection = "membership_orders_pay")
public class MembershipOrdersPayBean extends AbstractEntityBean {

	private static final long serialVersionUID = 5710348297416027751L;

	static final String ID_KEY = "ph_key";

	/**
	 * ph_key is this line's own id; orderno is the order it belongs to.
	 */
	private long ph_key;

	private Date ph_timestamp;

	/**
	 * orderno and rowno are boxed, so either may be null on a line not yet filled.
	 */
	private Long orderno;

	private Integer rowno;

	private String paycode;

	private String payname;

	private String paytype;

	/**
	 * transaction_id is kept as a string as received, with no check here.
	 */
	private String transaction_id;

	/**
	 * This is the amount of this line only; the order's total is held in its own amount field.
	 */
	private Double amount;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public Date getPh_timestamp() {
		return ph_timestamp;
	}

	public void setPh_timestamp(Date ph_timestamp) {
		this.ph_timestamp = ph_timestamp;
	}

	public Long getOrderno() {
		return orderno;
	}

	public void setOrderno(Long orderno) {
		this.orderno = orderno;
	}

	public Integer getRowno() {
		return rowno;
	}

	public void setRowno(Integer rowno) {
		this.rowno = rowno;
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

	public String getPaytype() {
		return paytype;
	}

	public void setPaytype(String paytype) {
		this.paytype = paytype;
	}

	public String getTransaction_id() {
		return transaction_id;
	}

	public void setTransaction_id(String transaction_id) {
		this.transaction_id = transaction_id;
	}

	public Double getAmount() {
		return amount;
	}

	public void setAmount(Double amount) {
		this.amount = amount;
	}
}
