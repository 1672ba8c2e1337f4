/*
 * Holds one company row of a bill in the billcorpdetail collection, pairing a bill number and row
 * number with a required company id and its display name. Validation requires a ph_key of at least
 * 1 and non-empty billno, billmoduleid and corpid. ID_KEY and MASTER_SLAVE_KEY name the ph_key and
 * billno fields as strings, so they must change with those fields.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "billcorpdetail")
public class BillCorpBean extends BillAbstractBean {
	private static final long serialVersionUID = -4939048795895162369L;
	static final String ID_KEY="ph_key";
	static final String[] UNIQUE_KEYS=null;
	static final Map<String,Object> DEPENDENCY=null;
	static final String MASTER_SLAVE_KEY="billno";
	
	@Min(1)
	long ph_key;
	
	@NotEmpty
	String billno;
	
	/**
	 * rowno is a primitive int with no constraint, so an unset row reads as 0 rather than null.
	 */
	int rowno;
	
	String cancelflag;
	
	@NotEmpty
	String billmoduleid;
	
	@NotEmpty
	String corpid;
	
	/**
	 * corpid_name is stored as given and is not looked up from corpid here.
	 */
	String corpid_name;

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

	public String getCorpid() {
		return corpid;
	}

	public void setCorpid(String corpid) {
		this.corpid = corpid;
	}

	public String getCorpid_name() {
		return corpid_name;
	}

	public void setCorpid_name(String corpid_name) {
		this.corpid_name = corpid_name;
	}
	

}
