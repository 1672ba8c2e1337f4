/*
 * Holds one customer-type detail row as a mutable bean in the billcustdetail collection, built on
 * BillAbstractBean, with getters and setters that pass values straight through.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Customer types a join activity is open to, detail rows of the head joined by billno.
 */
@Document(collection = "billcustdetail")
public class BillCustBean extends BillAbstractBean {

	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "ph_key";
	/**
	 * Its value names the billno field, the value this row shares with its head bill.
	 */
	static final String MASTER_SLAVE_KEY = "billno";

	private long ph_key;
	private String billno;
	/**
	 * rowno is an int that reads 0 until set; nothing here keeps it unique within one billno.
	 */
	private int rowno;
	private String custtype;
	private String custtype_name;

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

	public String getCusttype() {
		return custtype;
	}

	public void setCusttype(String custtype) {
		this.custtype = custtype;
	}

	public String getCusttype_name() {
		return custtype_name;
	}

	public void setCusttype_name(String custtype_name) {
		this.custtype_name = custtype_name;
	}
}
