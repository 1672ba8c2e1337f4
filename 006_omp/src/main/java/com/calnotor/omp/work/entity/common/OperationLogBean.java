/*
 * Holds one operation log entry in the MongoDB collection operation_log: who acted (username),
 * when (updatedate), on which bill (billno, billmoduleid, billstatus), and for a field change the
 * field code with its old and new text. It is a plain bean with getters and setters and no logic
 * of its own.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;
import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Row of the dictionary operation log written by OperationLogServiceImpl: one action or one changed field.
 */
@Document(collection = "operation_log")
public class OperationLogBean extends AbstractEntityBean {
	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "ph_key";
	/**
	 * UNIQUE_KEYS and DEPENDENCY are null here, unlike bill heads such as MsgTemplate, which list
	 * billno as a unique key.
	 */
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;

	long ph_key;
	String billno;
	String billmoduleid;
	String billstatus;
	String username;
	/**
	 * The setter stores the Date reference it is given without copying it, so a caller that later
	 * changes that Date object changes this entry too.
	 */
	Date updatedate;
	String code;
	/**
	 * Old and new values are kept as Strings whatever the type of the changed field, so any number
	 * or date arrives here already turned into text.
	 */
	String oldvalue;
	String newvalue;
	String memo;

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

	public String getBillstatus() {
		return billstatus;
	}

	public void setBillstatus(String billstatus) {
		this.billstatus = billstatus;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Date getUpdatedate() {
		return updatedate;
	}

	public void setUpdatedate(Date updatedate) {
		this.updatedate = updatedate;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getOldvalue() {
		return oldvalue;
	}

	public void setOldvalue(String oldvalue) {
		this.oldvalue = oldvalue;
	}

	public String getNewvalue() {
		return newvalue;
	}

	public void setNewvalue(String newvalue) {
		this.newvalue = newvalue;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
