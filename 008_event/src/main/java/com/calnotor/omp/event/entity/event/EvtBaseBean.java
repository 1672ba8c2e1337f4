/*
 * Shared base for the event beans in this package, adding a bill id, a status code and created and
 * modified timestamps to AbstractEntityBean. The fields are package-private, so subclasses in the
 * same package can read them directly.
 */
package com.calnotor.omp.event.entity.event;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

public class EvtBaseBean extends AbstractEntityBean{

	private static final long serialVersionUID = -3354054545991249404L;
	
	public static interface Status{
	    static final long NORMAL = 2021L;
	    static final long INVALID = 2022L;
	}

    String billid;
    
    /**
     * 记录状态，取值见 Status
     */
	long nsta = Status.NORMAL;

	/**
	 * 记录创建时间
	 */
	long tcrd;

	/**
	 * 记录修改时间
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
