/*
 * Maps one document of the membership_basetype_grade MongoDB collection, holding a grade code, its
 * basecode, an up_code and the two values upgxfje and upgxfcs.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "membership_basetype_grade")
public class MembershipBasetypeGrade extends BillAbstractBean{
	
	static final String ID_KEY = "ph_key";
	
	/**
	 * UNIQUE_KEYS and DEPENDENCY are null here, so this class declares no unique-key list and no
	 * dependency map of its own.
	 */
	static final String[] UNIQUE_KEYS = null;
	
	static final Map<String, Object> DEPENDENCY = null;
	
	/**
	 * Rows of this collection are related through code rather than through a bill number.
	 */
	static final String MASTER_SLAVE_KEY = "code";
	
	private long ph_key;
	
	private String code;

	private String basecode;

	private String up_code;

	/**
	 * upgxfje and upgxfcs are boxed, so they stay null when a stored document lacks them, while
	 * ph_key falls back to 0.
	 */
	private Double upgxfje;

	private Long upgxfcs;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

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

	public String getUp_code() {
		return up_code;
	}

	public void setUp_code(String up_code) {
		this.up_code = up_code;
	}

	public Double getUpgxfje() {
		return upgxfje;
	}

	public void setUpgxfje(Double upgxfje) {
		this.upgxfje = upgxfje;
	}

	public Long getUpgxfcs() {
		return upgxfcs;
	}

	public void setUpgxfcs(Long upgxfcs) {
		this.upgxfcs = upgxfcs;
	}
}
