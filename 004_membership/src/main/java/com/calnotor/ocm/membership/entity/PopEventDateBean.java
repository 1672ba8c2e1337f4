/*
 * Stores one validity row of a promotion bill in popeventdatedet, linked to its head by billno
 * like the other detail rows. A row can carry a date range in popsdate and popedate and a daily
 * time window as text in popstime and popetime. It also has one String flag per week day with
 * popall beside them, and a date list held as a single String. The same validation rules on ph_key
 * and billno apply as for the other detail beans.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Date;
import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Validity rows of a bill (dates, times, week days or date list), joined to the head by billno.
 */
@Document(collection = "popeventdatedet")
public class PopEventDateBean extends BillAbstractBean {

	private static final long serialVersionUID = -2327687837341059856L;
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;
	static final String MASTER_SLAVE_KEY = "billno";

	@Min(1)
	private long ph_key;
	/**
	 * A null or zero-length billno fails validation, so a row without a bill reference does not
	 * pass.
	 */
	@NotEmpty
	private String billno;
	private int rowno;
	private String cancelflag;
	private String billmoduleid;
	/**
	 * Start and end times are plain Strings while the dates below are java.util.Date, so the time
	 * format is whatever callers write, and no check in this class ties start to end.
	 */
	private String popstime;
	private String popetime;
	private Date popsdate;
	private Date popedate;
	/**
	 * Seven separate week-day flags, one String field per day from popsun to popsat.
	 */
	private String popsun;
	private String popmon;
	private String poptue;
	private String popwed;
	private String popthu;
	private String popfri;
	private String popsat;
	private String popall;
	/**
	 * The whole date list travels as one String, not a collection.
	 */
	private String date_list;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public int getRowno() {
		return rowno;
	}

	public void setRowno(int rowno) {
		this.rowno = rowno;
	}

	public String getCancelflag() {
		return cancelflag;
	}

	public void setCancelflag(String cancelflag) {
		this.cancelflag = cancelflag;
	}

	public String getBillmoduleid() {
		return billmoduleid;
	}

	public void setBillmoduleid(String billmoduleid) {
		this.billmoduleid = billmoduleid;
	}

	public String getPopstime() {
		return popstime;
	}

	public void setPopstime(String popstime) {
		this.popstime = popstime;
	}

	public String getPopetime() {
		return popetime;
	}

	public void setPopetime(String popetime) {
		this.popetime = popetime;
	}

	public Date getPopsdate() {
		return popsdate;
	}

	public void setPopsdate(Date popsdate) {
		this.popsdate = popsdate;
	}

	public Date getPopedate() {
		return popedate;
	}

	public void setPopedate(Date popedate) {
		this.popedate = popedate;
	}

	public String getPopsun() {
		return popsun;
	}

	public void setPopsun(String popsun) {
		this.popsun = popsun;
	}

	public String getPopmon() {
		return popmon;
	}

	public void setPopmon(String popmon) {
		this.popmon = popmon;
	}

	public String getPoptue() {
		return poptue;
	}

	public void setPoptue(String poptue) {
		this.poptue = poptue;
	}

	public String getPopwed() {
		return popwed;
	}

	public void setPopwed(String popwed) {
		this.popwed = popwed;
	}

	public String getPopthu() {
		return popthu;
	}

	public void setPopthu(String popthu) {
		this.popthu = popthu;
	}

	public String getPopfri() {
		return popfri;
	}

	public void setPopfri(String popfri) {
		this.popfri = popfri;
	}

	public String getPopsat() {
		return popsat;
	}

	public void setPopsat(String popsat) {
		this.popsat = popsat;
	}

	public String getPopall() {
		return popall;
	}

	public void setPopall(String popall) {
		this.popall = popall;
	}

	public String getDate_list() {
		return date_list;
	}

	public void setDate_list(String date_list) {
		this.date_list = date_list;
	}
}
