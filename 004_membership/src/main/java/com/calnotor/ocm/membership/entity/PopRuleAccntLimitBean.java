/*
 * Stores one per-account-type limit row of a promotion bill in popruleaccntlimit, giving a period
 * limit and an order limit for accnttype, and links to its head by billno.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Account-type limit rows of a bill (period and order limits), joined to the head by billno.
 */
@Document(collection = "popruleaccntlimit")
public class PopRuleAccntLimitBean extends BillAbstractBean {

	private static final long serialVersionUID = -565499275788994928L;
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;
	static final String MASTER_SLAVE_KEY = "billno";

	@Min(1)
	private long ph_key;
	@NotEmpty
	private String billno;
	private int rowno;
	private String accnttype;
	/**
	 * Primitive doubles: a limit left unset reads 0.0, the same as an explicit zero, so any
	 * meaning of 0 is left to whoever reads the row.
	 */
	private double periodlimit;
	private double orderlimit;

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

	public String getAccnttype() {
		return accnttype;
	}

	public void setAccnttype(String accnttype) {
		this.accnttype = accnttype;
	}

	public double getPeriodlimit() {
		return periodlimit;
	}

	public void setPeriodlimit(double periodlimit) {
		this.periodlimit = periodlimit;
	}

	public double getOrderlimit() {
		return orderlimit;
	}

	public void setOrderlimit(double orderlimit) {
		this.orderlimit = orderlimit;
	}
}
