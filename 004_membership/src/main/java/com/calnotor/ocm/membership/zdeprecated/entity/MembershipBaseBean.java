/*
 * Deprecated bill head for a membership base: a numeric key ph_key, the basecode and basename that
 * identify it, and validmonth. It adds these to BillAbstractHeadBean and has no logic of its own.
 */
package com.calnotor.ocm.membership.zdeprecated.entity;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;

import java.util.Map;

/**
 * Deprecated membership head keyed by basecode; a bought level lasts validmonth months.
 */
@Deprecated
public class MembershipBaseBean extends BillAbstractHeadBean {

	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;
	/**
	 * Matches the basecode field below.
	 */
	static final String MASTER_SLAVE_KEY = "basecode";

	/**
	 * Primitive long, so it reads 0 until set.
	 */
	private long ph_key;

	private String basecode;

	private String basename;

	private int validmonth;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public String getBasecode() {
		return basecode;
	}

	public void setBasecode(String basecode) {
		this.basecode = basecode;
	}

	public String getBasename() {
		return basename;
	}

	public void setBasename(String basename) {
		this.basename = basename;
	}

	public int getValidmonth() {
		return validmonth;
	}

	public void setValidmonth(int validmonth) {
		this.validmonth = validmonth;
	}
}
