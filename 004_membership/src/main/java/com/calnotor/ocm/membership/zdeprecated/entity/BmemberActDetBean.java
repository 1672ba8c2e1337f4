/*
 * Describes one award line of a deprecated member equity rule bill. It names the coupon or point
 * item (group_id, tid, names), gives its value through face_mode and face_val, sets how many to
 * issue through zs_zs and zs_num, and holds a message template. MemberActRuleDetBean declares the
 * same award fields keyed by seqno, so the two classes need changing together to stay in step.
 */
package com.calnotor.ocm.membership.zdeprecated.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

/**
 * Deprecated detail of a member equity rule bill: a coupon/point award (group_id, tid, face_mode
 * "2" = by face value, zs_zs coupons of zs_num each) or, in rights_detail, the special equities.
 */
@Deprecated
public class BmemberActDetBean extends BillAbstractBean {

	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;
	static final String MASTER_SLAVE_KEY = "billno";

	private long ph_key;

	private String billno;

	private String group_id;

	private String tid;

	private String name;

	private String qtname;

	private String face_mode;

	private double face_val;

	/**
	 * Primitive ints, so unset counts read 0; with zs_zs 3 and zs_num 2 the line stands for three
	 * coupons of two each.
	 */
	private int zs_zs;

	private int zs_num;

	private String msg_template;

	/**
	 * A single String field; MemberActRuleDetBean, which mirrors the other award fields, has no
	 * such field.
	 */
	private String rights_detail;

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

	public String getGroup_id() {
		return group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getQtname() {
		return qtname;
	}

	public void setQtname(String qtname) {
		this.qtname = qtname;
	}

	public String getFace_mode() {
		return face_mode;
	}

	public void setFace_mode(String face_mode) {
		this.face_mode = face_mode;
	}

	public double getFace_val() {
		return face_val;
	}

	public void setFace_val(double face_val) {
		this.face_val = face_val;
	}

	public int getZs_zs() {
		return zs_zs;
	}

	public void setZs_zs(int zs_zs) {
		this.zs_zs = zs_zs;
	}

	public int getZs_num() {
		return zs_num;
	}

	public void setZs_num(int zs_num) {
		this.zs_num = zs_num;
	}

	public String getMsg_template() {
		return msg_template;
	}

	public void setMsg_template(String msg_template) {
		this.msg_template = msg_template;
	}

	public String getRights_detail() {
		return rights_detail;
	}

	public void setRights_detail(String rights_detail) {
		this.rights_detail = rights_detail;
	}
}
