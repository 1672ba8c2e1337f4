/*
 * Links a membership to one market; rows group under the base through basecode.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A market the membership of basecode applies in.
 */
@Document(collection = "membership_base_mktdetail")
public class MembershipBaseMktdetail extends BillAbstractBean {

	private static final long serialVersionUID = -6316893407286815262L;
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;
	/**
	 * The master-slave key is basecode, not billno, so these rows hang off a membership, not a
	 * bill.
	 */
	static final String MASTER_SLAVE_KEY = "basecode";

	private long ph_key;

	private String basecode;

	/**
	 * The tests save market M001 here and send sales with market M001.
	 */
	private String mktid;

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
}
