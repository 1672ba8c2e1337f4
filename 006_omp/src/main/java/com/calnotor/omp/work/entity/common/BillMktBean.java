/*
 * Holds one store row of a bill in the billmktdetail collection, linking a bill number and row
 * number to a required store id and an optional store group. Each code has a display name stored
 * beside it. Validation requires a positive ph_key and non-empty billno, billmoduleid and mktid.
 * The key constants hold field names as strings, so renaming ph_key or billno also means changing
 * them.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "billmktdetail")
public class BillMktBean extends BillAbstractBean {
	private static final long serialVersionUID = 4591909423456165175L;
	static final String ID_KEY="ph_key";
	static final String[] UNIQUE_KEYS=null;
	static final Map<String,Object> DEPENDENCY=null;
	static final String MASTER_SLAVE_KEY="billno";
	
	@Min(1)
	long ph_key;
	
	@NotEmpty
	String billno;
	
	int rowno ;
	
	String cancelflag;
	
	@NotEmpty
	String billmoduleid;//模块名称
	
	/**
	 * mktgroup has no constraint and may be null; mktgroup_name is set separately and is never
	 * derived from it.
	 */
	String mktgroup;//包含类型
	
	String mktgroup_name;
	
	@NotEmpty
	String mktid ;
	
	String mktid_name ;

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

	public String getBillmoduleid() {
		return billmoduleid;
	}

	public void setBillmoduleid(String billmoduleid) {
		this.billmoduleid = billmoduleid;
	}

	public int getRowno() {
		return rowno;
	}

	public void setRowno(int rowno) {
		this.rowno = rowno;
	}

	public String getMktgroup() {
		return mktgroup;
	}

	public void setMktgroup(String mktgroup) {
		this.mktgroup = mktgroup;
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

	public String getMktgroup_name() {
		return mktgroup_name;
	}

	public void setMktgroup_name(String mktgroup_name) {
		this.mktgroup_name = mktgroup_name;
	}

	public String getCancelflag() {
		return cancelflag;
	}

	public void setCancelflag(String cancelflag) {
		this.cancelflag = cancelflag;
	}
	
	
	
}
