/*
 * Holds a bill's store row in billmktdetail. Only ph_key and billno are validated, so mktid, the
 * group and cancelflag may be empty.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Store detail rows of a bill (the head's mktid), joined to the head by billno.
 */
@Document(collection = "billmktdetail")
public class BillMktBean extends BillAbstractBean {

	private static final long serialVersionUID = 1340858150695549362L;
	/**
	 * The id is ph_key and the rows join the head on billno; unique keys and dependencies are
	 * null.
	 */
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;
	static final String MASTER_SLAVE_KEY = "billno";

	@Min(1)
	private long ph_key;
	@NotEmpty
	private String billno;
	private int rowno;
	/**
	 * cancelflag and billmoduleid are plain strings, unchecked here, unlike billmoduleid in the
	 * channel row.
	 */
	private String cancelflag;
	private String billmoduleid;
	/**
	 * Each code field has a matching _name field that only labels it.
	 */
	private String mktgroup;
	private String mktgroup_name;
	private String mktid;
	private String mktid_name;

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

	public String getCancelflag() {
		return cancelflag;
	}

	public void setCancelflag(String cancelflag) {
		this.cancelflag = cancelflag;
	}

	public String getBillmoduleid() {
		return billmoduleid;
	}

	public void setBillmoduleid(String billmoduleid) {
		this.billmoduleid = billmoduleid;
	}

	public String getMktgroup() {
		return mktgroup;
	}

	public void setMktgroup(String mktgroup) {
		this.mktgroup = mktgroup;
	}

	public String getMktgroup_name() {
		return mktgroup_name;
	}

	public void setMktgroup_name(String mktgroup_name) {
		this.mktgroup_name = mktgroup_name;
	}

	public String getMktid() {
		return mktid;
	}

	public void setMktid(String mktid) {
		this.mktid = mktid;
	}

	public String getMktid_name() {
		return mktid_name;
	}

	public void setMktid_name(String mktid_name) {
		this.mktid_name = mktid_name;
	}
}
