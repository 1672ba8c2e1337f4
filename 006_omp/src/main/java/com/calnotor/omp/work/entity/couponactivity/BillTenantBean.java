/*
 * Maps one tenant row of a coupon type bill to the billtenantdetail MongoDB collection through
 * plain getters and setters. The static constants hold field names as strings: ID_KEY names ph_key
 * and MASTER_SLAVE_KEY names billno, so renaming either field also means updating the matching
 * string.
 */
package com.calnotor.omp.work.entity.couponactivity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Tenant (merchant) row of a coupon type bill.
 */
@Document(collection = "billtenantdetail")
public class BillTenantBean extends BillAbstractBean {
	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;
	static final String MASTER_SLAVE_KEY = "billno";

	long ph_key;
	String billno;
	/**
	 * A primitive int, so a row whose rowno was never set reads as 0 rather than null.
	 */
	int rowno;
	String tenantid;
	String tenantid_name;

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

	public String getTenantid() {
		return tenantid;
	}

	public void setTenantid(String tenantid) {
		this.tenantid = tenantid;
	}

	public String getTenantid_name() {
		return tenantid_name;
	}

	public void setTenantid_name(String tenantid_name) {
		this.tenantid_name = tenantid_name;
	}
}
