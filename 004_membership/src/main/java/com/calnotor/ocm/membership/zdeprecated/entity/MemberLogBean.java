/*
 * Records one deprecated membership transaction for a customer: the bill, corporation, market and
 * channel it happened in, transaction code and type, date, base and level codes, operator, and
 * transaction number. It also holds the covered period mblsdate to mbledate and the amount. Unlike
 * the bill beans it extends AbstractEntityBean and declares only ID_KEY, with no unique,
 * dependency or master-slave key. ph_timestamp sits beside ph_key as its own Date.
 */
package com.calnotor.ocm.membership.zdeprecated.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

/**
 * Deprecated membership purchase log: customer mblcid bought level mblbtcode of mblbasecode for
 * mblsdate..mbledate (mbltrans "01" = buy).
 */
@Deprecated
public class MemberLogBean extends AbstractEntityBean {

	/**
	 * Names ph_key as the identifier field; static, so it is not stored with the entity.
	 */
	static final String ID_KEY = "ph_key";

	private long ph_key;

	private Date ph_timestamp;

	private String billno;

	private String corp_id;

	private String mktid;

	private String chid;

	private String mblcid;

	private String mbltrans;

	private String mbltype;

	/**
	 * mbldate is the transaction date, separate from the mblsdate to mbledate period the
	 * membership covers.
	 */
	private Date mbldate;

	private String mblbasecode;

	private String mblbtcode;

	private String mbloperby;

	/**
	 * mbltransno is a transaction number kept as text, distinct from billno.
	 */
	private String mbltransno;

	/**
	 * Period bounds are java.util.Date values with a time of day; nothing in the class requires
	 * mblsdate to precede mbledate.
	 */
	private Date mblsdate;

	private Date mbledate;

	/**
	 * Primitive double, so an entry without an amount reads 0.0.
	 */
	private double mblamount;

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

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getCorp_id() {
		return corp_id;
	}

	public void setCorp_id(String corp_id) {
		this.corp_id = corp_id;
	}

	public String getMktid() {
		return mktid;
	}

	public void setMktid(String mktid) {
		this.mktid = mktid;
	}

	public String getChid() {
		return chid;
	}

	public void setChid(String chid) {
		this.chid = chid;
	}

	public String getMblcid() {
		return mblcid;
	}

	public void setMblcid(String mblcid) {
		this.mblcid = mblcid;
	}

	public String getMbltrans() {
		return mbltrans;
	}

	public void setMbltrans(String mbltrans) {
		this.mbltrans = mbltrans;
	}

	public String getMbltype() {
		return mbltype;
	}

	public void setMbltype(String mbltype) {
		this.mbltype = mbltype;
	}

	public Date getMbldate() {
		return mbldate;
	}

	public void setMbldate(Date mbldate) {
		this.mbldate = mbldate;
	}

	public String getMblbasecode() {
		return mblbasecode;
	}

	public void setMblbasecode(String mblbasecode) {
		this.mblbasecode = mblbasecode;
	}

	public String getMblbtcode() {
		return mblbtcode;
	}

	public void setMblbtcode(String mblbtcode) {
		this.mblbtcode = mblbtcode;
	}

	public String getMbloperby() {
		return mbloperby;
	}

	public void setMbloperby(String mbloperby) {
		this.mbloperby = mbloperby;
	}

	public String getMbltransno() {
		return mbltransno;
	}

	public void setMbltransno(String mbltransno) {
		this.mbltransno = mbltransno;
	}

	public Date getMblsdate() {
		return mblsdate;
	}

	public void setMblsdate(Date mblsdate) {
		this.mblsdate = mblsdate;
	}

	public Date getMbledate() {
		return mbledate;
	}

	public void setMbledate(Date mbledate) {
		this.mbledate = mbledate;
	}

	public double getMblamount() {
		return mblamount;
	}

	public void setMblamount(double mblamount) {
		this.mblamount = mblamount;
	}
}
