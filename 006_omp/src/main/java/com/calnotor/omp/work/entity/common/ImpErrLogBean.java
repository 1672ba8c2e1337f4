/*
 * Maps a rejected import row to the MongoDB collection implog. A row records its bill and module,
 * its row number, the goods codes with their _name texts and the supplier pair. It also holds a
 * popsetmode, the numeric return code with its message, and who entered the row and when. The bean
 * has no logic; other code fills it and reads it back.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;
import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Rejected row of a goods import (retcode/retmsg say why), kept per bill for the user to review.
 */
@Document(collection = "implog")
public class ImpErrLogBean extends AbstractEntityBean {
	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "ph_key";
	/**
	 * No field is declared unique; rows are told apart only by ph_key, which ID_KEY names.
	 */
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;

	long ph_key;
	/**
	 * billno and billmoduleid hold the bill and module text the row belongs to.
	 */
	String billno;
	String billmoduleid;
	/**
	 * An int row number, 0 when unset.
	 */
	int rowno;
	String gbid;
	String barcode;
	String catcode;
	String catcode_name;
	String ppcode;
	String ppcode_name;
	String mfid;
	String mfid_name;
	/**
	 * supid and supid_name are a code and its text, each set on its own.
	 */
	String supid;
	String supid_name;
	String popsetmode;
	/**
	 * retcode is a long code and retmsg its text; the bean does not check that the two agree.
	 */
	long retcode;
	String retmsg;
	String inputer;
	String inputer_name;
	/**
	 * inputdate is text while timestamp is a Date; they are set separately, and nothing here keeps
	 * them in step.
	 */
	String inputdate;
	/**
	 * Null until set; no default time is assigned here.
	 */
	Date timestamp;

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

	public String getBillmoduleid() {
		return billmoduleid;
	}

	public void setBillmoduleid(String billmoduleid) {
		this.billmoduleid = billmoduleid;
	}

	public int getRowno() {
		return rowno;
	}

	public void setRowno(int rowno) {
		this.rowno = rowno;
	}

	public String getGbid() {
		return gbid;
	}

	public void setGbid(String gbid) {
		this.gbid = gbid;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getCatcode() {
		return catcode;
	}

	public void setCatcode(String catcode) {
		this.catcode = catcode;
	}

	public String getCatcode_name() {
		return catcode_name;
	}

	public void setCatcode_name(String catcode_name) {
		this.catcode_name = catcode_name;
	}

	public String getPpcode() {
		return ppcode;
	}

	public void setPpcode(String ppcode) {
		this.ppcode = ppcode;
	}

	public String getPpcode_name() {
		return ppcode_name;
	}

	public void setPpcode_name(String ppcode_name) {
		this.ppcode_name = ppcode_name;
	}

	public String getMfid() {
		return mfid;
	}

	public void setMfid(String mfid) {
		this.mfid = mfid;
	}

	public String getMfid_name() {
		return mfid_name;
	}

	public void setMfid_name(String mfid_name) {
		this.mfid_name = mfid_name;
	}

	public String getSupid() {
		return supid;
	}

	public void setSupid(String supid) {
		this.supid = supid;
	}

	public String getSupid_name() {
		return supid_name;
	}

	public void setSupid_name(String supid_name) {
		this.supid_name = supid_name;
	}

	public String getPopsetmode() {
		return popsetmode;
	}

	public void setPopsetmode(String popsetmode) {
		this.popsetmode = popsetmode;
	}

	public long getRetcode() {
		return retcode;
	}

	public void setRetcode(long retcode) {
		this.retcode = retcode;
	}

	public String getRetmsg() {
		return retmsg;
	}

	public void setRetmsg(String retmsg) {
		this.retmsg = retmsg;
	}

	public String getInputer() {
		return inputer;
	}

	public void setInputer(String inputer) {
		this.inputer = inputer;
	}

	public String getInputer_name() {
		return inputer_name;
	}

	public void setInputer_name(String inputer_name) {
		this.inputer_name = inputer_name;
	}

	public String getInputdate() {
		return inputdate;
	}

	public void setInputdate(String inputdate) {
		this.inputdate = inputdate;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}
