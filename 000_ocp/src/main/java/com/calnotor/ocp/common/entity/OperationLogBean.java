/*
 * Maps one operation-log row onto table operationlog. Besides the ent_id inherited from the base
 * class, every instance field declared here is stored as a column under its own name, so adding or
 * renaming a field changes the stored columns. The accessors below just set and return the fields,
 * with no checks.
 */
package com.calnotor.ocp.common.entity;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One row of the bill operation log: who did what (billstatus holds the action, e.g. 新增, 审核,
 * 删除) to which bill, and for field changes the column with its old and new value.
 */
@Document(collection = "operationlog")
public class OperationLogBean extends AbstractEntityBean {
	private static final long serialVersionUID = 1L;

	/**
	 * Component code reads these constants by field name, as MasterSlaveComponent does with ID_KEY
	 * and UNIQUE_KEYS on detail classes, so the names must stay spelled as they are; the id column
	 * is ph_key.
	 */
	static final String ID_KEY = "ph_key";
	/**
	 * null declares no unique key columns besides the id.
	 */
	static final String[] UNIQUE_KEYS = null;

	long ph_key;
	String billno;
	String billmoduleid;
	String billstatus;
	String usercode;
	String username;
	/**
	 * The time of the logged action; the column takes the field's spelling, updatadate.
	 */
	Date updatadate;
	String code;
	/**
	 * Filled for field changes, together with code naming the changed column.
	 */
	String oldvalue;
	String newvalue;
	String tid;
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

	public String getUsercode() {
		return usercode;
	}

	public void setUsercode(String usercode) {
		this.usercode = usercode;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Date getUpdatadate() {
		return updatadate;
	}

	public void setUpdatadate(Date updatadate) {
		this.updatadate = updatadate;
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

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
