/*
 * Holds one row of range data under BillAbstractBean, linked through basecode, which
 * MASTER_SLAVE_KEY names. Most fields are codes, several with a matching _name field such as mktid
 * and mktid_name, all stored as plain strings. corp_id can be read and written through two pairs
 * of accessors that share the one field. Only the timestamp setter does any work, converting its
 * argument to java.sql.Date.
 */
package com.calnotor.ocm.membership.zdeprecated.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

@Deprecated
public class MembershipRange extends BillAbstractBean {

	static final String ID_KEY = "ph_key";

	static final String[] UNIQUE_KEYS = null;

	static final Map<String, Object> DEPENDENCY = null;

	static final String MASTER_SLAVE_KEY = "basecode";

	/* 连锁体 */
	private String corp_id;

	/**
	 * Reads the same field as getOrp_id. A value set with setOrp_id("C1") comes back here as "C1",
	 * and the other way round.
	 */
	public String getCorp_id() {
		return corp_id;
	}

	public void setCorp_id(String corp_id) {
		this.corp_id = corp_id;
	}

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	@Override
	public java.sql.Date getPh_timestamp() {
		return ph_timestamp;
	}

	/**
	 * Builds a new java.sql.Date from the given date's milliseconds, so the caller's object is not
	 * kept. Null stays null.
	 */
	public void setPh_timestamp(java.util.Date ph_timestamp) {
		this.ph_timestamp = ph_timestamp == null ? null : new java.sql.Date(ph_timestamp.getTime());
	}

	public long getEnt_id() {
		return ent_id;
	}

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
	 * Returns the boxed Long as is, so it is null until set. Unboxing it into a long before
	 * setRowno is called throws NullPointerException.
	 */
	public Long getRowno() {
		return rowno;
	}

	public void setRowno(Long rowno) {
		this.rowno = rowno;
	}

	public String getSetmodel() {
		return setmodel;
	}

	public void setSetmodel(String popsetmodel) {
		this.setmodel = popsetmodel;
	}

	/* Alias accessors for corp_id */
	public String getOrp_id() {
		return corp_id;
	}

	/**
	 * Writes corp_id, overwriting whatever setCorp_id stored, so whichever of the two setters is
	 * called last wins.
	 */
	public void setOrp_id(String orp_id) {
		this.corp_id = orp_id;
	}

	public String getMktid() {
		return mktid;
	}

	public void setMktid(String mktid) {
		this.mktid = mktid;
	}

	public String getMktid_name() {
		return mktid_name;
	}

	public void setMktid_name(String mktid_name) {
		this.mktid_name = mktid_name;
	}

	public String getGbid() {
		return gbid;
	}

	public void setGbid(String gbid) {
		this.gbid = gbid;
	}

	public String getGbbarcode() {
		return gbbarcode;
	}

	public void setGbbarcode(String gbbarcode) {
		this.gbbarcode = gbbarcode;
	}

	public String getGbname() {
		return gbname;
	}

	public void setGbname(String gbname) {
		this.gbname = gbname;
	}

	public String getGoodstype() {
		return goodstype;
	}

	public void setGoodstype(String goodstype) {
		this.goodstype = goodstype;
	}

	public String getWmid() {
		return wmid;
	}

	public void setWmid(String wmid) {
		this.wmid = wmid;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCatcode() {
		return catcode;
	}

	public void setCatcode(String catcode) {
		this.catcode = catcode;
	}

	public String getCatcode_name() {
		return catcode_name;
	}

	public void setCatcode_name(String catcode_name) {
		this.catcode_name = catcode_name;
	}

	public String getPpcode() {
		return ppcode;
	}

	public void setPpcode(String ppcode) {
		this.ppcode = ppcode;
	}

	public String getMfid() {
		return mfid;
	}

	public void setMfid(String mfid) {
		this.mfid = mfid;
	}

	public String getMfid_name() {
		return mfid_name;
	}

	public void setMfid_name(String mfid_name) {
		this.mfid_name = mfid_name;
	}

	public String getShopid() {
		return shopid;
	}

	public void setShopid(String shopid) {
		this.shopid = shopid;
	}

	public String getShopid_name() {
		return shopid_name;
	}

	public void setShopid_name(String shopid_name) {
		this.shopid_name = shopid_name;
	}

	public String getSupid() {
		return supid;
	}

	public void setSupid(String supid) {
		this.supid = supid;
	}

	public String getSupid_name() {
		return supid_name;
	}

	public void setSupid_name(String supid_name) {
		this.supid_name = supid_name;
	}

	public long getTmdd() {
		return tmdd;
	}

	public void setTmdd(long tmdd) {
		this.tmdd = tmdd;
	}

	private long ph_key;

	private java.sql.Date ph_timestamp;

	private long ent_id;

	private String basecode;

	private Long rowno;

	private String setmodel;


	/**
	 * Each code and its _name partner are independent strings. Setting mktid does not fill
	 * mktid_name, so the two can disagree unless the caller sets both.
	 */
	private String mktid;

	private String mktid_name;

	private String gbid;

	private String gbbarcode;

	private String gbname;

	private String goodstype;

	private String wmid;

	private String status;

	private String catcode;

	private String catcode_name;

	private String ppcode;

	private String ppcode_name;

	public String getPpcode_name() {
		return ppcode_name;
	}

	public void setPpcode_name(String ppcode_name) {
		this.ppcode_name = ppcode_name;
	}

	private String mfid;

	private String mfid_name;

	private String shopid;

	private String shopid_name;

	private String supid;

	private String supid_name;

	/**
	 * Primitive long, so it is 0 until set, while rowno above is a boxed Long that can be null.
	 */
	private long tmdd;
}
