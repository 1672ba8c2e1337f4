/*
 * Holds the head of a purchase bill under BillAbstractHeadBean and keeps its detail rows in a list
 * of MembershipPurchasedetBean. UNIQUE_KEYS and MASTER_SLAVE_KEY both name billno, the field that
 * each MembershipPurchasedetBean carries. Callers fill the head fields and the detail list through
 * the setters, and the bean does no checks.
 */
package com.calnotor.ocm.membership.zdeprecated.entity;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.data.annotation.Transient;

@Deprecated
public class MembershipPurchaseHeadBean extends BillAbstractHeadBean{

	static final String ID_KEY = "ph_key";

	static final String[] UNIQUE_KEYS = {"billno"};

	static final Map<String, Object> DEPENDENCY = null;

	static final String MASTER_SLAVE_KEY = "billno";

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	@Override
	public Date getPh_timestamp() {
		return ph_timestamp;
	}

	/**
	 * Stores the caller's Date reference itself, so later changes to that Date object show through
	 * getPh_timestamp.
	 */
	public void setPh_timestamp(Date ph_timestamp) {
		this.ph_timestamp = ph_timestamp;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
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

	private long ph_key;

	private Date ph_timestamp;

	private String cid;

	private String corpid;

	private String mktid;

	private String basecode;

	public String getBasecode() {
		return basecode;
	}

	public void setBasecode(String basecode) {
		this.basecode = basecode;
	}

	private long ent_id;

	public long getEnt_id() {
		return ent_id;
	}

	@Override
	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public String getPay_status() {
		return pay_status;
	}

	public void setPay_status(String pay_status) {
		this.pay_status = pay_status;
	}

	private String pay_status;



	public List<MembershipPurchasedetBean> getMembershipPurchasedetBeans() {
		return membershipPurchasedetBeans;
	}

	/**
	 * Keeps the given list reference rather than a copy. Adding to that list afterwards changes
	 * this bean's details, and null is accepted.
	 */
	public void setMembershipPurchasedetBeans(
			List<MembershipPurchasedetBean> membershipPurchasedetBeans) {
		this.membershipPurchasedetBeans = membershipPurchasedetBeans;
	}

	/**
	 * Marked with Spring Data's Transient, so Spring Data mapping skips this list when it persists
	 * or reads the head.
	 */
	@Transient
	List<MembershipPurchasedetBean> membershipPurchasedetBeans;

}
