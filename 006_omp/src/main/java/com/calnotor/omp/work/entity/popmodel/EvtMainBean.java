/*
 * Maps one activity record to the MongoDB collection mevents, extending EvtBaseBean with activity
 * fields, plain accessors and a clone override. oldpri is marked @Transient, so it lives only in
 * memory and is never written to the collection. Fields are package-private, so classes in the
 * same package can read and write them without going through the accessors.
 */
package com.calnotor.omp.work.entity.popmodel;

import java.io.Serializable;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "mevents")
public class EvtMainBean  extends EvtBaseBean implements Serializable, Cloneable  {
	
	/**
	 * Fixed serialization id; changing it makes instances serialized under the old value fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = -2441007362164272050L;
	
	/**
	 * The primitive key and priority fields default to 0, so an object that was never populated
	 * reports eid 0, pri 0 and elevel 0 rather than null.
	 */
	long eid;
	
	String corp_id;
	
	String ename;
	
	long evt_scd;
	
	String evt_scd_name;
	
	/**
	 * Start and end dates are held as text; nothing here parses them or checks their order.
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
	
	// 两特定(优惠码单号)-定义了本活动类型,用于引擎匹配策略
	String billtype;
	
	// 活动行为维度
	String dimension;
	
	/**
	*原始级别,与修改级别时赛选存在影响作用,但不作为持久化层的对应行数据
	* 修改提交返回后作为旧级别信息存在
	*/
	@Transient
	int oldpri;
	
	String yhcode;
	String yhname;
	
	/*区域*/
	String region;
	
	public String getYhcode() {
		return yhcode;
	}

	public void setYhcode(String yhcode) {
		this.yhcode = yhcode;
	}

	public String getYhname() {
		return yhname;
	}

	public void setYhname(String yhname) {
		this.yhname = yhname;
	}

	/**
	 * Delegates to the superclass clone. A CloneNotSupportedException is caught, its stack trace
	 * is printed and null is returned, so callers must handle null rather than an exception.
	 * EvtPolicyBean.clone, by contrast, lets that exception through.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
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

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

}
