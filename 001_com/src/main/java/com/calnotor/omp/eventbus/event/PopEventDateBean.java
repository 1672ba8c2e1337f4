/*
 * A serializable bean for the popeventdatedet collection, holding one time-slot row of a bill:
 * key, bill number, row number, start and end time strings, and one string flag per weekday. The
 * static constants name ph_key as the key field and billno as the master-slave field, and declare
 * no unique keys or dependency. None of the fields is checked for format here; only ph_key and
 * billno carry validation annotations.
 */
package com.calnotor.omp.eventbus.event;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.io.Serializable;
import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 描述: 促销日期细表 (one time slot and its weekdays of a promotion bill), the columns the publish
 * steps read; the bill side (program B) keeps the full row.
 **/
@Document(collection = "popeventdatedet")
public class PopEventDateBean extends BillAbstractBean implements Serializable {

	private static final long serialVersionUID = -5711832000741756770L;

	/**
	 * These package-level constants are settings for code that handles the bean. UNIQUE_KEYS and
	 * DEPENDENCY are null, so the bean declares neither.
	 */
	final static String ID_KEY = "ph_key";
	final static String[] UNIQUE_KEYS = null;
	final static Map<String, Object> DEPENDENCY = null;
	final static String MASTER_SLAVE_KEY = "billno";

	/**
	 * Under bean validation, ph_key must be at least 1, so the default 0 fails.
	 */
	@Min(1)
	long ph_key;
	/**
	 * Rejects a null or empty billno.
	 */
	@NotEmpty
	String billno;
	/**
	 * Row number of this slot within the bill.
	 */
	int rowno;
	/**
	 * Start and end times are plain strings; this class enforces no format or order between them.
	 */
	String popstime;//开始时间
	String popetime;//截止时间
	/**
	 * Each weekday flag is a free string; this class does not check its values.
	 */
	String popsun;//星期日是否开启
	String popmon;//星期一是否开启
	String poptue;//星期二是否开启
	String popwed;//星期三是否开启
	String popthu;//星期四是否开启
	String popfri;//星期五是否开启
	String popsat;//星期六是否开启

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
}
