/*
 * Maps a rule code bill to the MongoDB collection rulecode: a rule id, type, name and description
 * plus a date range. The class holds no logic, so whatever happens for a given ruletype is decided
 * by the code that reads these fields.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;

import java.util.Date;
import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Rule code bill; a rule of type 1 is also created and cancelled as an account type (tid = ruleid).
 */
@Document(collection = "rulecode")
public class RuleCodeBean extends BillAbstractHeadBean {
	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = { "billno" };
	static final Map<String, Object> DEPENDENCY = null;
	static final String MASTER_SLAVE_KEY = "billno";

	long ph_key;
	String ruleid;
	/**
	 * ruletype is stored as a String, and the class puts no limit on its values.
	 */
	String ruletype;
	String rulename;
	String ruledesc;
	/**
	 * sdate and edate are independent; nothing here requires sdate to come before edate, and
	 * either may be null.
	 */
	Date sdate;
	Date edate;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public String getRuleid() {
		return ruleid;
	}

	public void setRuleid(String ruleid) {
		this.ruleid = ruleid;
	}

	public String getRuletype() {
		return ruletype;
	}

	public void setRuletype(String ruletype) {
		this.ruletype = ruletype;
	}

	public String getRulename() {
		return rulename;
	}

	public void setRulename(String rulename) {
		this.rulename = rulename;
	}

	public String getRuledesc() {
		return ruledesc;
	}

	public void setRuledesc(String ruledesc) {
		this.ruledesc = ruledesc;
	}

	public Date getSdate() {
		return sdate;
	}

	public void setSdate(Date sdate) {
		this.sdate = sdate;
	}

	public Date getEdate() {
		return edate;
	}

	public void setEdate(Date edate) {
		this.edate = edate;
	}
}
