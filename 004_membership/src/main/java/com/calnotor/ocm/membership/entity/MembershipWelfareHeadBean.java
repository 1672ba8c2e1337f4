/*
 * Maps a membership welfare bill head to the membership_welfare_head collection, adding only the
 * numeric key ph_key to what the inherited head bean holds.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Head of a membership welfare bill; handled entirely by the common bill service.
 */
@Document(collection = "membership_welfare_head")
public class MembershipWelfareHeadBean extends BillAbstractHeadBean {

	private static final long serialVersionUID = 2270374985217453160L;
	static final String ID_KEY = "ph_key";
	/**
	 * Static, so not stored with an instance; billno is declared unique here and is also the
	 * master-slave key.
	 */
	static final String[] UNIQUE_KEYS = { "billno" };
	static final Map<String, Object> DEPENDENCY = null;
	static final String MASTER_SLAVE_KEY = "billno";

	private long ph_key;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}
}
