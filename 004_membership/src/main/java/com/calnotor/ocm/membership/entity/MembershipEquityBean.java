/*
 * Maps one equity definition in membership_equity. Each definition has a code, a name, three text
 * descriptions, a tag picture value, a status and a tmdd number. equity_status is @Transient and
 * is not stored. Its getter builds a display label from status each time it is read.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "membership_equity")
public class MembershipEquityBean extends AbstractEntityBean {

	/**
	 * Fixed serialization version id; altering it breaks deserialization of instances serialized
	 * under the old id.
	 */
	private static final long serialVersionUID = -4987700131646861085L;

	private long ph_key;

	private Date ph_timestamp;

	private long ent_id;

	private String equity_code;

	private String equity_name;

	private String equity_simple_desc;

	private String equity_remark;

	private String equity_detail_desc;

	private String equity_tag_pic;

	/**
	 * Read by getEquity_status, which treats the exact string "Y" as one state and every other
	 * value as the other.
	 */
	private String status;

	/**
	 * Primitive long, so it reads back as 0 when the stored document has no tmdd.
	 */
	private long tmdd;

	/**
	 * Transient, so it is neither saved to nor loaded from membership_equity.
	 */
	@Transient
	private String equity_status;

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

	public long getEnt_id() {
		return ent_id;
	}

	@Override
	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public String getEquity_code() {
		return equity_code;
	}

	public void setEquity_code(String equity_code) {
		this.equity_code = equity_code;
	}

	public String getEquity_name() {
		return equity_name;
	}

	public void setEquity_name(String equity_name) {
		this.equity_name = equity_name;
	}

	public String getEquity_simple_desc() {
		return equity_simple_desc;
	}

	public void setEquity_simple_desc(String equity_simple_desc) {
		this.equity_simple_desc = equity_simple_desc;
	}

	public String getEquity_remark() {
		return equity_remark;
	}

	public void setEquity_remark(String equity_remark) {
		this.equity_remark = equity_remark;
	}

	public String getEquity_detail_desc() {
		return equity_detail_desc;
	}

	public void setEquity_detail_desc(String equity_detail_desc) {
		this.equity_detail_desc = equity_detail_desc;
	}

	public String getEquity_tag_pic() {
		return equity_tag_pic;
	}

	public void setEquity_tag_pic(String equity_tag_pic) {
		this.equity_tag_pic = equity_tag_pic;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Overrides the superclass setter, so status set through the base type drives getEquity_status
	 * here.
	 */
	@Override
	public void setStatus(String status) {
		this.status = status;
	}

	public long getTmdd() {
		return tmdd;
	}

	public void setTmdd(long tmdd) {
		this.tmdd = tmdd;
	}

	/**
	 * Derives the label from status on every call and ignores the value stored by
	 * setEquity_status. "Y" gives the first label, while "N", "y" or any other text gives the
	 * second, because equals is case-sensitive. status must be non-null, since equals is called on
	 * it.
	 */
	public String getEquity_status() {
		if (getStatus().equals("Y")) {
			return "已开启";
		} else {
			return "已关闭";
		}
	}

	public void setEquity_status(String equity_status) {
		this.equity_status = equity_status;
	}

}
