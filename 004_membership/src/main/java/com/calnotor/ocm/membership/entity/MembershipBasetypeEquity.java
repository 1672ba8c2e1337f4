/*
 * Grants one equity to a level, stored in membership_basetype_equity.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * An equity (membership_equity.equity_code) granted to the level code of the membership basecode.
 */
@Document(collection = "membership_basetype_equity")
public class MembershipBasetypeEquity extends BillAbstractBean {

	private static final long serialVersionUID = 3317904285190512461L;
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;
	/**
	 * The master-slave key is the level code, not basecode, so equity rows group under a level.
	 */
	static final String MASTER_SLAVE_KEY = "code";

	private long ph_key;

	private String basecode;

	private String code;

	/**
	 * In the tests this is the equity_code returned by calnotor.ocm.membership.equity.save.
	 */
	private String equity_code;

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

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getEquity_code() {
		return equity_code;
	}

	public void setEquity_code(String equity_code) {
		this.equity_code = equity_code;
	}
}
