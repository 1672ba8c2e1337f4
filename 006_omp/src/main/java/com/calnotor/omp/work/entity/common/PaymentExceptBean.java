/*
 * Holds one payment exclusion row in the MongoDB collection payexcept: a payment code with its
 * name and type, scoped by corpid, mktid and chid, plus three flags for points, promotions and
 * stored value gifts. It has getters and setters only, with no matching logic in this class.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Payment code excluded from points (isjf), promotions (ispop) or stored value gifts (isczz) for a company, store or channel.
 */
@Document(collection = "payexcept")
public class PaymentExceptBean extends AbstractEntityBean {
	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;

	long ph_key;
	/**
	 * corpid, mktid and chid are independent Strings; the class requires none of them to be set,
	 * so any of them may be null.
	 */
	String corpid;
	String mktid;
	String chid;
	String paycode;
	String payname;
	String paytype;
	/**
	 * The three flags are Strings rather than booleans, so they hold whatever text the writer
	 * stores, and an unset flag is null, not false.
	 */
	String isjf;
	String ispop;
	String isczz;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public String getCorpid() {
		return corpid;
	}

	public void setCorpid(String corpid) {
		this.corpid = corpid;
	}

	public String getMktid() {
		return mktid;
	}

	public void setMktid(String mktid) {
		this.mktid = mktid;
	}

	public String getChid() {
		return chid;
	}

	public void setChid(String chid) {
		this.chid = chid;
	}

	public String getPaycode() {
		return paycode;
	}

	public void setPaycode(String paycode) {
		this.paycode = paycode;
	}

	public String getPayname() {
		return payname;
	}

	public void setPayname(String payname) {
		this.payname = payname;
	}

	public String getPaytype() {
		return paytype;
	}

	public void setPaytype(String paytype) {
		this.paytype = paytype;
	}

	public String getIsjf() {
		return isjf;
	}

	public void setIsjf(String isjf) {
		this.isjf = isjf;
	}

	public String getIspop() {
		return ispop;
	}

	public void setIspop(String ispop) {
		this.ispop = ispop;
	}

	public String getIsczz() {
		return isczz;
	}

	public void setIsczz(String isczz) {
		this.isczz = isczz;
	}
}
