package com.calnotor.omp.event.entity.order;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

/**
 * Base of the order tables (saleorders and its detail tables): every row carries the record
 * status nsta (2021 normal, 2022 cancelled) and its create/modify times in seconds (database clock).
 */
public abstract class OrderBasicBean extends AbstractEntityBean {

	private static final long serialVersionUID = 1L;

	/**
	 * 记录状态 2021 正常 2022 作废
	 */
	long nsta = 2021L;

	/**
	 * 记录创建时间
	 */
	long tcrd;

	/**
	 * 记录修改时间
	 */
	long tmdd;

	/**
	 * Stamps a row that is about to be inserted: created and modified now, status normal.
	 */
	public void initInsertMember(long utctime) {
		this.tcrd = utctime;
		this.tmdd = utctime;
		// The status is reset as well, so a bean marked 2022 and reused for a new insert is stored
		// as normal.
		this.nsta = 2021L;
	}

	public long getNsta() {
		return nsta;
	}

	/**
	 * Any value is accepted here; nothing limits nsta to 2021 or 2022.
	 */
	public void setNsta(long nsta) {
		this.nsta = nsta;
	}

	public long getTcrd() {
		return tcrd;
	}

	public void setTcrd(long tcrd) {
		this.tcrd = tcrd;
	}
}
