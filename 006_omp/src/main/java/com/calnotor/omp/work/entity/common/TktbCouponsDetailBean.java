/*
 * Maps one coupon type detail row to the MongoDB collection billcoupontypedetail, tied to its bill
 * by billno and numbered by rowno.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Coupon type row of a goods share bill (TktbGoodsfqHeadBean).
 */
@Document(collection = "billcoupontypedetail")
public class TktbCouponsDetailBean extends BillAbstractBean {
	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;
	/**
	 * MASTER_SLAVE_KEY names billno, the field this detail row shares with its head bill.
	 */
	static final String MASTER_SLAVE_KEY = "billno";

	long ph_key;
	String billno;
	/**
	 * rowno is a primitive int, so an unset row number reads 0.
	 */
	int rowno;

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
}
