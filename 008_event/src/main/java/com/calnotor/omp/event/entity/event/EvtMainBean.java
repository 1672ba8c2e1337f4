/*
 * Holds one event record that Spring Data MongoDB maps to the m$events collection, adding its own
 * fields to those inherited from EvtBaseBean. Callers fill and read it through plain getters and
 * setters, none of which validate or convert values. Two fields are marked Transient, so they hold
 * working state only while the object is in memory. clone gives a shallow copy, so a caller can
 * change the copy's fields without touching the original.
 */
package com.calnotor.omp.event.entity.event;

import java.io.Serializable;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="m$events")
public class EvtMainBean extends EvtBaseBean implements Serializable,Cloneable{

	/**
	 * Fixed so that streams written before a compatible field change still deserialize; changing
	 * it makes older streams fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -2441007362164272050L;


	/**
	 * Fields have no access modifier, so other classes in this package can read and write them
	 * directly, bypassing the setters.
	 */
	long 	eid;

	String corp_id;

	String ename;

	long evt_scd;

	String evt_scd_name;

	/**
	 * Start and end dates are plain strings; nothing here parses or orders them, so their format
	 * is whatever the caller stores.
	 */
	String sta_date;

	String end_date;

	int pri;

	int elevel;

	String etype;

	String egroup;

	String isexclusive;

	String ispoint;

	String memo;

	String    billtype ;

	String    dimension;

	String    yhcode;

	String    region;

	/**
	 * Spring Data's Transient leaves this field and corpcover out of the stored document, so an
	 * event just loaded from the collection starts with oldpri 0 and corpcover false until a
	 * caller sets them.
	 */
	@Transient
	int oldpri;
	@Transient
	boolean corpcover;

	@Override
	public  EvtMainBean clone()   {
		// super.clone copies every field, including those of EvtBaseBean, into a new object, but
		// referenced objects such as the strings are shared rather than copied. If super.clone
		// throws, the stack trace is printed and the method returns null, so callers get null
		// instead of an exception.
		try {
           return (EvtMainBean)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	  }


	public long getEid() {
		return eid;
	}

	public void setEid(long eid) {
		this.eid = eid;
	}

	public String getCorp_id() {
		return corp_id;
	}

	public void setCorp_id(String corp_id) {
		this.corp_id = corp_id;
	}

	public String getEname() {
		return ename;
	}

	public void setEname(String ename) {
		this.ename = ename;
	}

	public long getEvt_scd() {
		return evt_scd;
	}

	public void setEvt_scd(long evt_scd) {
		this.evt_scd = evt_scd;
	}

	public String getSta_date() {
		return sta_date;
	}

	public void setSta_date(String sta_date) {
		this.sta_date = sta_date;
	}

	public String getEnd_date() {
		return end_date;
	}

	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}


	public int getPri() {
		return pri;
	}

	public void setPri(int pri) {
		this.pri = pri;
	}

	public String getEtype() {
		return etype;
	}

	public void setEtype(String etype) {
		this.etype = etype;
	}

	public int getElevel() {
		return elevel;
	}

	public void setElevel(int elevel) {
		this.elevel = elevel;
	}

	public String getIspoint() {
		return ispoint;
	}

	public void setIspoint(String ispoint) {
		this.ispoint = ispoint;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getEgroup() {
		return egroup;
	}

	public void setEgroup(String egroup) {
		this.egroup = egroup;
	}

	public String getIsexclusive() {
		return isexclusive;
	}

	public void setIsexclusive(String isexclusive) {
		this.isexclusive = isexclusive;
	}

	public String getEvt_scd_name() {
		return evt_scd_name;
	}

	public void setEvt_scd_name(String evt_scd_name) {
		this.evt_scd_name = evt_scd_name;
	}

	public int getOldpri() {
		return oldpri;
	}

	public void setOldpri(int oldpri) {
		this.oldpri = oldpri;
	}

	public String getBilltype() {
		return billtype;
	}

	public void setBilltype(String billtype) {
		this.billtype = billtype;
	}



	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public String getYhcode() {
		return yhcode;
	}

	public void setYhcode(String yhcode) {
		this.yhcode = yhcode;
	}


	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public boolean isCorpcover() {
		return corpcover;
	}

	public void setCorpcover(boolean corpcover) {
		this.corpcover = corpcover;
	}
}
