/*
 * Holds one scope item as a mutable BillAbstractBean, linked through basecode, which
 * MASTER_SLAVE_KEY names. The item records a set of codes (goods, counter, gz, brand, cate, five
 * tags, unit and org) along with the codemode and joinmode strings. Every accessor reads or writes
 * its field directly with no checks or conversions, so null and empty strings are stored as given.
 */
package com.calnotor.ocm.membership.zdeprecated.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Date;
import java.util.Map;

@Deprecated
public class MembershipScopeitem extends BillAbstractBean {

	static final String ID_KEY = "ph_key";

	static final String[] UNIQUE_KEYS = null;

	static final Map<String, Object> DEPENDENCY = null;

	static final String MASTER_SLAVE_KEY = "basecode";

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
	 * Unlike MembershipRange, this setter overrides the superclass one and keeps the caller's
	 * java.util.Date reference without converting it to java.sql.Date.
	 */
	@Override
	public void setPh_timestamp(Date ph_timestamp) {
		this.ph_timestamp = ph_timestamp;
	}

	public long getEnt_id() {
		return ent_id;
	}

	/**
	 * Overrides the superclass setter, so calls made through a BillAbstractBean reference write
	 * this ent_id.
	 */
	@Override
	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public String getBasecode() {
		return basecode;
	}

	public void setBasecode(String basecode) {
		this.basecode = basecode;
	}

	/**
	 * Returns a primitive long that is 0 until setRowno is called, so an unset row number cannot
	 * be told from row 0.
	 */
	public long getRowno() {
		return rowno;
	}

	public void setRowno(long rowno) {
		this.rowno = rowno;
	}

	public String getCodemode() {
		return codemode;
	}

	public void setCodemode(String codemode) {
		this.codemode = codemode;
	}

	public String getCorp_id() {
		return corp_id;
	}

	public void setCorp_id(String corp_id) {
		this.corp_id = corp_id;
	}

	public String getGoods_code() {
		return goods_code;
	}

	public void setGoods_code(String goods_code) {
		this.goods_code = goods_code;
	}

	public String getCounter_code() {
		return counter_code;
	}

	public void setCounter_code(String counter_code) {
		this.counter_code = counter_code;
	}

	public String getGz_code() {
		return gz_code;
	}

	public void setGz_code(String gz_code) {
		this.gz_code = gz_code;
	}

	public String getBrand_code() {
		return brand_code;
	}

	public void setBrand_code(String brand_code) {
		this.brand_code = brand_code;
	}

	public String getCate_code() {
		return cate_code;
	}

	public void setCate_code(String cate_code) {
		this.cate_code = cate_code;
	}

	/**
	 * The five tag codes are separate fields with their own accessors. Setting one leaves the
	 * others untouched, and any that are never set stay null.
	 */
	public String getTag_code1() {
		return tag_code1;
	}

	public void setTag_code1(String tag_code1) {
		this.tag_code1 = tag_code1;
	}

	public String getTag_code2() {
		return tag_code2;
	}

	public void setTag_code2(String tag_code2) {
		this.tag_code2 = tag_code2;
	}

	public String getTag_code3() {
		return tag_code3;
	}

	public void setTag_code3(String tag_code3) {
		this.tag_code3 = tag_code3;
	}

	public String getTag_code4() {
		return tag_code4;
	}

	public void setTag_code4(String tag_code4) {
		this.tag_code4 = tag_code4;
	}

	public String getTag_code5() {
		return tag_code5;
	}

	public void setTag_code5(String tag_code5) {
		this.tag_code5 = tag_code5;
	}

	public String getUnit_code() {
		return unit_code;
	}

	public void setUnit_code(String unit_code) {
		this.unit_code = unit_code;
	}

	public String getOrg_code() {
		return org_code;
	}

	public void setOrg_code(String org_code) {
		this.org_code = org_code;
	}

	public String getJoinmode() {
		return joinmode;
	}

	public void setJoinmode(String joinmode) {
		this.joinmode = joinmode;
	}

	public long getTmdd() {
		return tmdd;
	}

	public void setTmdd(long tmdd) {
		this.tmdd = tmdd;
	}

	private long ph_key;

	private Date ph_timestamp;

	private long ent_id;

	private String basecode;

	/**
	 * Primitive, unlike the boxed Long rowno in MembershipRange, so it never holds null.
	 */
	private long rowno;

	private String codemode;

	private String corp_id;

	private String goods_code;

	private String counter_code;

	private String gz_code;

	private String brand_code;

	private String cate_code;

	private String tag_code1;

	private String tag_code2;

	private String tag_code3;

	private String tag_code4;

	private String tag_code5;

	private String unit_code;

	private String org_code;

	private String joinmode;

	/**
	 * Like rowno, a primitive long that defaults to 0.
	 */
	private long tmdd;
}
