/*
 * Holds one crowd-type row of a promotion bill in the popeventcustdet collection. Rows declare no
 * unique key of their own and find their head through the shared billno, which PopEventHeadBean
 * also uses as master-slave key and lists as unique. Bean validation guards the two keys.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Crowd-type detail rows of a bill (the head's custtype), joined to the head by billno.
 */
@Document(collection = "popeventcustdet")
public class PopEventCustBean extends BillAbstractBean {

	private static final long serialVersionUID = -2244264891892239205L;
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;
	static final String MASTER_SLAVE_KEY = "billno";

	@Min(1)
	private long ph_key;
	@NotEmpty
	private String billno;
	/**
	 * Primitive, so an unset row number reads as 0.
	 */
	private int rowno;
	private String cancelflag;
	private String billmoduleid;
	private String custtype;
	private String cust_name;
	private String tags;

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

	public String getCusttype() {
		return custtype;
	}

	public void setCusttype(String custtype) {
		this.custtype = custtype;
	}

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
}
