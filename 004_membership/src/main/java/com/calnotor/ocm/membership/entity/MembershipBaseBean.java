/*
 * Maps one membership to the Mongo collection membership_base, with its market and goods-range
 * lists attached in memory. Unlike the detail rows, it declares only ID_KEY and no master-slave
 * key.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;
import java.util.List;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Membership (会籍) keyed by basecode. upgrade_flag "Y" turns on the upgrade by consumption;
 * upgrade_mode "2" limits it to the goods of membershipbaserange in the markets of
 * membershipbasemktdetail. The two lists are saved in their own tables.
 */
@Document(collection = "membership_base")
public class MembershipBaseBean extends AbstractEntityBean {

	private static final long serialVersionUID = -4987700131640153172L;

	static final String ID_KEY = "ph_key";

	/**
	 * ph_key is the record id and basecode is the membership code the detail rows point to.
	 */
	private long ph_key;

	private Date ph_timestamp;

	private String basecode;

	private String base_name;

	/**
	 * In the tests, "Y" here is paired with upgrade_mode "1" and an empty range list, or with mode
	 * "2" and a range of barcode 69001.
	 */
	private String upgrade_flag;

	private String upgrade_mode;

	@Transient
	private List<MembershipBaseMktdetail> membershipbasemktdetail;

	@Transient
	private List<MembershipBaseRange> membershipbaserange;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public Date getPh_timestamp() {
		return ph_timestamp;
	}

	public void setPh_timestamp(Date ph_timestamp) {
		this.ph_timestamp = ph_timestamp;
	}

	public String getBasecode() {
		return basecode;
	}

	public void setBasecode(String basecode) {
		this.basecode = basecode;
	}

	public String getBase_name() {
		return base_name;
	}

	public void setBase_name(String base_name) {
		this.base_name = base_name;
	}

	public String getUpgrade_flag() {
		return upgrade_flag;
	}

	public void setUpgrade_flag(String upgrade_flag) {
		this.upgrade_flag = upgrade_flag;
	}

	public String getUpgrade_mode() {
		return upgrade_mode;
	}

	public void setUpgrade_mode(String upgrade_mode) {
		this.upgrade_mode = upgrade_mode;
	}

	public List<MembershipBaseMktdetail> getMembershipbasemktdetail() {
		return membershipbasemktdetail;
	}

	public void setMembershipbasemktdetail(List<MembershipBaseMktdetail> membershipbasemktdetail) {
		this.membershipbasemktdetail = membershipbasemktdetail;
	}

	public List<MembershipBaseRange> getMembershipbaserange() {
		return membershipbaserange;
	}

	public void setMembershipbaserange(List<MembershipBaseRange> membershipbaserange) {
		this.membershipbaserange = membershipbaserange;
	}
}
