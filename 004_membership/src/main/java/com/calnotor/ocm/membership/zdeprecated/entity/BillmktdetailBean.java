/*
 * Pairs a market id with its display name for one parent record; unlike the current detail beans,
 * its MASTER_SLAVE_KEY is basecode, not billno.
 */
package com.calnotor.ocm.membership.zdeprecated.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

/**
 * Deprecated market line of a membership, linked to it by basecode.
 */
@Deprecated
public class BillmktdetailBean extends BillAbstractBean {

	/**
	 * Static keys: ph_key identifies the line, and no unique keys or dependency map are declared.
	 */
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;
	static final String MASTER_SLAVE_KEY = "basecode";

	private long ph_key;

	/**
	 * Must equal the parent's basecode for the line to belong to it.
	 */
	private String basecode;

	private String mktid;

	private String mktname;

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

	public String getMktid() {
		return mktid;
	}

	public void setMktid(String mktid) {
		this.mktid = mktid;
	}

	public String getMktname() {
		return mktname;
	}

	public void setMktname(String mktname) {
		this.mktname = mktname;
	}
}
