/*
 * Shared base of the promotion bill beans in this package: it adds billid, the header status nsta
 * and the tcrd and tmdd longs, which subclasses inherit with their accessors; a new bean starts
 * with nsta at Status.NORMAL rather than 0.
 */
package com.calnotor.omp.work.entity.popmodel;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

/**
 * 促销单抽象实体类
 *
 */
public class EvtBaseBean extends AbstractEntityBean {

	private static final long serialVersionUID = -3354054545991249404L;

	/**
	 * Plain long constants rather than an enum, so nsta accepts any long and nothing here checks
	 * it against these four codes.
	 */
	public interface Status {

		/**
		 * 待发布
		 */
		long PENDING = 2020;

		/**
		 * 正常
		 */
		long NORMAL = 2021;

		/**
		 * 已失效
		 */
		long INVALID = 2022;

		/**
		 * 延迟
		 */
		long DELAYED = 2023;
	}

	/**
	 * 单号
	 */
	String billid;

	/**
	 * 抬头状态
	 */
	long nsta = Status.NORMAL;

	/**
	 * 制单
	 */
	long tcrd;

	/**
	 * 修改
	 */
	long tmdd;

	public String getBillid() {
		return billid;
	}

	public void setBillid(String billid) {
		this.billid = billid;
	}

	public long getNsta() {
		return nsta;
	}

	public void setNsta(long nsta) {
		this.nsta = nsta;
	}

	public long getTcrd() {
		return tcrd;
	}

	public void setTcrd(long tcrd) {
		this.tcrd = tcrd;
	}

	public long getTmdd() {
		return tmdd;
	}

	public void setTmdd(long tmdd) {
		this.tmdd = tmdd;
	}

}
