/*
 * Holds one channel row of a bill, stored as a document in the billchanneldetail MongoDB
 * collection and checked by Bean Validation. Each row ties a bill number and row number to a
 * required channel id and an optional channel group, with a display name kept beside each code.
 * The static key constants name fields of this class as plain strings, so they must be updated
 * whenever those fields are renamed.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Spring Data maps each non-static field under its own name, so renaming a field such as chid_name
 * changes the stored key and older documents no longer fill it.
 */
@Document(collection = "billchanneldetail")
public class BillChannelBean extends BillAbstractBean {
	private static final long serialVersionUID = 4212147532584738739L;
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
	 * The group code and its name are separate strings with no constraint; nothing here fills
	 * chgroup_name from chgroup.
	 */
	String chgroup;//渠道范围
	
	String chgroup_name;
	
	@NotEmpty
	String chid;
	
	String chid_name;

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

	public String getChgroup() {
		return chgroup;
	}

	public void setChgroup(String chgroup) {
		this.chgroup = chgroup;
	}

	public String getChid() {
		return chid;
	}

	public void setChid(String chid) {
		this.chid = chid;
	}

	public String getChgroup_name() {
		return chgroup_name;
	}

	public void setChgroup_name(String chgroup_name) {
		this.chgroup_name = chgroup_name;
	}

	public String getChid_name() {
		return chid_name;
	}

	public void setChid_name(String chid_name) {
		this.chid_name = chid_name;
	}

	public String getCancelflag() {
		return cancelflag;
	}

	public void setCancelflag(String cancelflag) {
		this.cancelflag = cancelflag;
	}
	
	
}
