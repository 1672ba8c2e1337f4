/*
 * Holds one customer rule row of a promotion bill, mapped to the popeventcustdet MongoDB
 * collection. Each row is linked to its head by billno, and rowno orders the rows. Its constants
 * match those of PopEventBankBean: ph_key as the id, no unique keys, and billno as the
 * master-slave key.
 */
package com.calnotor.omp.work.entity.event;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 发布会员规则
 *
 */
@Document(collection = "popeventcustdet")
public class PopEventCustBean extends BillAbstractBean {
	/**
	 * The value equals the one in PopEventBankBean; serialization compares it only for the same
	 * class, so the two do not interact.
	 */
	private static final long serialVersionUID = -5711832000741756770L;
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;
	static final String MASTER_SLAVE_KEY = "billno";
	
	/**
	 * ph_key must be 1 or more to pass validation, so the default of 0 fails.
	 */
	@Min(1L)
	long ph_key;
	@NotEmpty
	String billno;
	int rowno;
	/**
	 * cancelflag is a string with no constraint, so null is accepted.
	 */
	String cancelflag; 
	/**
	 * custtype must be non-null and non-empty, whereas cust_name and tags may be null.
	 */
	@NotEmpty
	String custtype;
	String cust_name;
	String tags;
	
	public String getCust_name() {
		return cust_name;
	}
	public void setCust_name(String cust_name) {
		this.cust_name = cust_name;
	}
	public String getTags() {
		return tags;
	}
	public void setTags(String tags) {
		this.tags = tags;
	}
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
	public String getCusttype() {
		return custtype;
	}
	public void setCusttype(String custtype) {
		this.custtype = custtype;
	}
	public String getCancelflag() {
		return cancelflag;
	}
	public void setCancelflag(String cancelflag) {
		this.cancelflag = cancelflag;
	}
}
