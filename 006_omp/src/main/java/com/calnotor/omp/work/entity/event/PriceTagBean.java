/*
 * Stores a per-item promotional price tag in the MongoDB collection pricetag as a flat
 * Serializable object that extends no bill base class and carries no validation constraints. Each
 * getter and setter pair only reads or assigns one field. The class has no id property, so the
 * object does not hold the _id that MongoDB assigns on insert. Unlike PopPublishHeadBean, it
 * declares no key-name constants.
 */
package com.calnotor.omp.work.entity.event;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

/**
* @Description: 促销结果_单品价格标签
*
* billid:活动单号
* org_code 线下门店
* chl_code  线上门店
* goods_code  商品编码
* bar_code 条码编码
* poplsj  促销零售价
* sta_date 开始日期
* end_date 结束日期
* weeklist  参与星期
* tmdd  时间段
* nsta  状态
*/
@Document(collection = "pricetag")
public class PriceTagBean implements Serializable,Cloneable {

	private static final long serialVersionUID = 5326354756607487729L;
	String ent_id;
	String billid;
	String evt_id;
	String org_code;
	String chl_code;
	String goods_code;
	String bar_code;
	/**
	 * A primitive double, so an unset promotional price reads as 0.0 and cannot be told apart from
	 * a stored zero.
	 */
	double poplsj;
	/**
	 * Dates are kept by reference, so a Date passed to a setter or taken from a getter is shared
	 * with this bean.
	 */
	Date sta_date;
	Date end_date;
	String weeklist;
	/**
	 * Unlike weeklist, this is a primitive long, so an unset value reads back as 0 rather than
	 * null.
	 */
	long tmdd;
	String nsta;
	String prcmode;
	String catcode;
	String supid;
	String mfid;
	String ppcode;

	public String getPrcmode() {
		return prcmode;
	}

	public void setPrcmode(String prcmode) {
		this.prcmode = prcmode;
	}

	public String getCatcode() {
		return catcode;
	}

	public void setCatcode(String catcode) {
		this.catcode = catcode;
	}

	public String getSupid() {
		return supid;
	}

	public void setSupid(String supid) {
		this.supid = supid;
	}

	public String getMfid() {
		return mfid;
	}

	public void setMfid(String mfid) {
		this.mfid = mfid;
	}

	public String getPpcode() {
		return ppcode;
	}

	public void setPpcode(String ppcode) {
		this.ppcode = ppcode;
	}

	public String getEnt_id() {
		return ent_id;
	}

	public void setEnt_id(String ent_id) {
		this.ent_id = ent_id;
	}

	public String getBillid() {
		return billid;
	}

	public void setBillid(String billid) {
		this.billid = billid;
	}

	public String getEvt_id() {
		return evt_id;
	}

	public void setEvt_id(String evt_id) {
		this.evt_id = evt_id;
	}

	public String getOrg_code() {
		return org_code;
	}

	public void setOrg_code(String org_code) {
		this.org_code = org_code;
	}

	public String getChl_code() {
		return chl_code;
	}

	public void setChl_code(String chl_code) {
		this.chl_code = chl_code;
	}

	public String getGoods_code() {
		return goods_code;
	}

	public void setGoods_code(String goods_code) {
		this.goods_code = goods_code;
	}

	public String getBar_code() {
		return bar_code;
	}

	public void setBar_code(String bar_code) {
		this.bar_code = bar_code;
	}

	public double getPoplsj() {
		return poplsj;
	}

	public void setPoplsj(double poplsj) {
		this.poplsj = poplsj;
	}

	public Date getSta_date() {
		return sta_date;
	}

	public void setSta_date(Date sta_date) {
		this.sta_date = sta_date;
	}

	public Date getEnd_date() {
		return end_date;
	}

	public void setEnd_date(Date end_date) {
		this.end_date = end_date;
	}

	public String getWeeklist() {
		return weeklist;
	}

	public void setWeeklist(String weeklist) {
		this.weeklist = weeklist;
	}

	public long getTmdd() {
		return tmdd;
	}

	public void setTmdd(long tmdd) {
		this.tmdd = tmdd;
	}

	public String getNsta() {
		return nsta;
	}

	public void setNsta(String nsta) {
		this.nsta = nsta;
	}

}
