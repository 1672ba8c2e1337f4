/*
 * Holds one record of the erpauthorizationcard MongoDB collection through Spring Data's @Document;
 * each column is a String or a double, and the plain getters and setters store values exactly as
 * given.
 */
package com.calnotor.omp.event.entity.auth;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection ="erpauthorizationcard")
public class PopAuthGrantBean extends AbstractEntityBean {

	/**
	 * Pinned so that Java serialization of these beans does not depend on a fingerprint computed
	 * from the class, which would change when the class is edited.
	 */
	private static final long serialVersionUID = -7357650910771168265L;

	/**
	 * 卡号
	 */
	private String custno;

	/**
	 * 卡类别（卡主属性：临时卡，内购卡，贵宾卡，储值卡 VIP）
	 */
	private String klb;

	/**
	 * 折扣等级【单品折扣等级】
	 */
	private String zkdj;

	/**
	 * 付款模式
	 */
	private String dzxl;

	/**
	 * 折扣率上限
	 */
	private double maxzk;

	/**
	 * * 卡属性（卡主业态：超市，百货，大卖场，其它）
	 */
	private String hy;

	/**
	 * 卡姓名
	 */
	private String name;

	/**
	 * 开通日期
	 */
	private String khrq;

	/**
	 * 失效日期
	 */
	private String sxrq;

	/**
	 * 单据撤销调整申请人
	 */
	private String djyy;

	/**
	 * 单据撤销调整审核人
	 */
	private String mdh;

	/**
	 * * 受控科目代码
	 */
	private String kmcode;

	/**
	 * * 受控客商代码
	 */
	private String islmk;

	public String getCustno() {
		return custno;
	}

	public void setCustno(String custno) {
		this.custno = custno;
	}

	public String getKlb() {
		return klb;
	}

	public void setKlb(String klb) {
		this.klb = klb;
	}

	public String getZkdj() {
		return zkdj;
	}

	public void setZkdj(String zkdj) {
		this.zkdj = zkdj;
	}

	public String getDzxl() {
		return dzxl;
	}

	public void setDzxl(String dzxl) {
		this.dzxl = dzxl;
	}

	/**
	 * maxzk is returned as stored; this bean applies no range check, so negative values or values
	 * above any limit pass through.
	 */
	public double getMaxzk() {
		return maxzk;
	}

	public void setMaxzk(double maxzk) {
		this.maxzk = maxzk;
	}

	public String getHy() {
		return hy;
	}

	public void setHy(String hy) {
		this.hy = hy;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * khrq and sxrq are plain strings, so nothing here checks their format or that one comes
	 * before the other.
	 */
	public String getKhrq() {
		return khrq;
	}

	public void setKhrq(String khrq) {
		this.khrq = khrq;
	}

	public String getSxrq() {
		return sxrq;
	}

	public void setSxrq(String sxrq) {
		this.sxrq = sxrq;
	}

	public String getDjyy() {
		return djyy;
	}

	public void setDjyy(String djyy) {
		this.djyy = djyy;
	}

	public String getMdh() {
		return mdh;
	}

	public void setMdh(String mdh) {
		this.mdh = mdh;
	}

	public String getKmcode() {
		return kmcode;
	}

	public void setKmcode(String kmcode) {
		this.kmcode = kmcode;
	}

	public String getIslmk() {
		return islmk;
	}

	public void setIslmk(String islmk) {
		this.islmk = islmk;
	}
}
