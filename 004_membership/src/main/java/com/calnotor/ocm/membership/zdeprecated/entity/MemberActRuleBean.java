/*
 * Stores a deprecated effective member equity rule with the same fields as BmemberActHeadBean plus
 * a status, keyed by a numeric seqno rather than ph_key. billno keeps the bill the rule came from,
 * but the link to award lines runs through seqno, which is both ID_KEY and MASTER_SLAVE_KEY here
 * and in MemberActRuleDetBean. MemberBuyRuleBean pairs one of these with its award list.
 */
package com.calnotor.ocm.membership.zdeprecated.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Date;
import java.util.Map;

/**
 * Deprecated effective member equity rule, keyed by seqno; its awards are MemberActRuleDetBean rows
 * of the same seqno.
 */
@Deprecated
public class MemberActRuleBean extends BillAbstractBean {

	/**
	 * ID_KEY and MASTER_SLAVE_KEY both name seqno, so the identifier of a rule is also what its
	 * award rows store to point back at it.
	 */
	static final String ID_KEY = "seqno";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;
	static final String MASTER_SLAVE_KEY = "seqno";

	private long seqno;

	/**
	 * Kept only as data here; it names the originating bill but does not serve as a key.
	 */
	private String billno;

	private String corpid;

	private String custtype;

	private String custtype_name;

	private String description;

	private String membership_basecode;

	private String membership_btcode;

	private String status;

	private double price;

	private String validity_mode;

	private Date validity_sdate;

	private Date validity_edate;

	public long getSeqno() {
		return seqno;
	}

	public void setSeqno(long seqno) {
		this.seqno = seqno;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getCorpid() {
		return corpid;
	}

	public void setCorpid(String corpid) {
		this.corpid = corpid;
	}

	public String getCusttype() {
		return custtype;
	}

	public void setCusttype(String custtype) {
		this.custtype = custtype;
	}

	public String getCusttype_name() {
		return custtype_name;
	}

	public void setCusttype_name(String custtype_name) {
		this.custtype_name = custtype_name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMembership_basecode() {
		return membership_basecode;
	}

	public void setMembership_basecode(String membership_basecode) {
		this.membership_basecode = membership_basecode;
	}

	public String getMembership_btcode() {
		return membership_btcode;
	}

	public void setMembership_btcode(String membership_btcode) {
		this.membership_btcode = membership_btcode;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getValidity_mode() {
		return validity_mode;
	}

	public void setValidity_mode(String validity_mode) {
		this.validity_mode = validity_mode;
	}

	public Date getValidity_sdate() {
		return validity_sdate;
	}

	public void setValidity_sdate(Date validity_sdate) {
		this.validity_sdate = validity_sdate;
	}

	public Date getValidity_edate() {
		return validity_edate;
	}

	public void setValidity_edate(Date validity_edate) {
		this.validity_edate = validity_edate;
	}

	/**
	 * Overrides the inherited accessors so status is read from and written to this class's own
	 * field.
	 */
	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}
}
