/*
 * Carries one marketing event as a Spring Data MongoDB document in the m$events collection,
 * together with in-memory views of its related scope, policy and time-period rows. Only fields
 * without @Transient are mapped to the stored document. The transient fields, including all five
 * lists, must be filled by code that loads the related beans and then attached through the
 * setters. Each list setter has an overload that takes one bean and replaces the whole list with a
 * new one-element ArrayList. Getters return the held references as they are, so callers share the
 * lists with the bean.
 */
package com.calnotor.omp.event.model.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Stored as documents of the m$events collection; changing this name sends every read and write of
 * this type to another collection.
 */
@Document(collection = "m$events")
public class EvtMainBean extends EvtBaseBean implements Serializable, Cloneable{
	private static final long serialVersionUID = -2441007362164272050L;

	private static final String 	ID_KEY = "eid";

	/*
	 * m$events
	 */
	long	eid;			//open		yyyyMMddHHmmss+8位多线程流水号
	String 	corp_id;		//  		租户编号
	String 	ename;			//open		活动名称
	long 	evt_scd;		//open		相同方案；活动基于此进一步处理 
	String 	evt_scd_name;	//	open	活动方案名称
	/**
	 * Both dates are kept as fixed-width yyyyMMddHHmmss digit strings, so String.compareTo orders
	 * two complete 14-digit values the same way as the instants they encode.
	 */
	String 	sta_date;		//open		yyyyMMddHHmmss
	String 	end_date;		//open		yyyyMMddHHmmss
	/**
	 * This is a primitive int, so an event built without a priority reports 0, and getPri cannot
	 * tell that apart from an explicit 0.
	 */
	int 	pri;			//open		优先级
	int 	elevel;			//open		活动等级
	String 	etype;			//open		活动类别	01-系统级 02-门店级别 03-商家级别
	String 	egroup;			//open		活动分组
	String 	isexclusive;	//open		互斥
	String 	ispoint;		// open		是否积分销售
	String 	memo;			// open		活动说明
	String 	billtype;		// open		单据类型
	String 	dimension;		// open		计算维度（0：客户维度 1：单据维度，默认为客户维度）
	String 	yhcode;			//customer, 扩展用户
	String 	yhname;			//customer
	
	//活动修改前优先级
	@Transient
	int 	oldpri;
	
	/*
	 * m$eventpolicy
	 */
	@Transient
	String 	pname;			// 营销名称

	/**
	 * pname and ptype are Spring Data transient here, so they are not written to m$events, even
	 * though EvtPolicyBean maps fields with the same names into its own collection.
	 */
	@Transient
	String 	ptype;			// open	营销方案类型  01：普通组合  02：得券赠券 03：加价购 04:均摊券 05: 固定赠券

	@Transient
	String    async;          // open    是否并行执行该营销方案 0=不需要 1=需要

	/*
	 * m$eventscopeorg
	 */
	//营销中商品或直接指定品牌商品包含适用门店的情况 当营销中商品门店和指定的商品适用门店都有时实际适用门店为同时拥有营销中门店和商品适用门店
	@Transient
	String 	bizmkt;			//所在区域

	@Transient
	List<EvtScopeOrgBean>	orgs;			//open	可能存在多个门店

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

	// 促销活动范围 商品
	@Transient
	List<EvtScopeItemBean>	items;		//open	可能存在多个商品
	//经营方式
	@Transient
	List<EvtScopeConsBean>	cons;			//open	可能存在多个经营方式
	// 单据经营方式
	@Transient
	List<EvtScopePayBean>   pays;

	// 营销方案
	@Transient
	List<EvtPolicyBean>   policy;			 //营销方案
	// 时间段设置
	@Transient
	List<EvtTimePeriod>  period;
	
	/**
	 * Delegates to the superclass clone and returns its result. If that call throws
	 * CloneNotSupportedException, the stack trace is printed and null is returned, so a caller
	 * that casts the result must handle null.
	 */
	@Override
	public Object clone() {
		Object o = null;
		try {
			o = super.clone();
		}catch(CloneNotSupportedException e){
			e.printStackTrace();
		}
		return o;
	}

	//gets & sets
	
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
	
	/**
	 * oldpri is transient, so after a load from MongoDB it stays 0 until code sets it.
	 */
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


	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}

	public String getPtype() {
		return ptype;
	}

	public void setPtype(String ptype) {
		this.ptype = ptype;
	}

	public String getAsync() {
		return async;
	}

	public void setAsync(String async) {
		this.async = async;
	}

	/**
	 * Returns the bean's own list, or null if none was set, so changes the caller makes through it
	 * are seen by the bean.
	 */
	public List<EvtScopeOrgBean> getOrgs() {
		return orgs;
	}

	public void setOrgs(List<EvtScopeOrgBean> orgs) {
		this.orgs = orgs;
	}

	public List<EvtScopeConsBean> getCons() {
		return cons;
	}

	public void setCons(List<EvtScopeConsBean> cons) {
		this.cons = cons;
	}

	public List<EvtScopePayBean> getPays() {
		return pays;
	}

	public void setPays(List<EvtScopePayBean> pays) {
		this.pays = pays;
	}

	public List<EvtScopeItemBean> getItems() {
		return items;
	}

	public void setItems(List<EvtScopeItemBean> items) {
		this.items = items;
	}

	public List<EvtPolicyBean> getPolicy() {
		return policy;
	}

	public void setPolicy(List<EvtPolicyBean> policy) {
		this.policy = policy;
	}

	public List<EvtTimePeriod> getPeriod() {
		return period;
	}

	public void setPeriod(List<EvtTimePeriod> period) {
		this.period = period;
	}
	
	public String getBizmkt() {
		return bizmkt;
	}

	public void setBizmkt(String bizmkt) {
		this.bizmkt = bizmkt;
	}

	/**
	 * Discards any earlier list and stores a new mutable ArrayList that holds only this item.
	 * Passing a null variable gives a one-element list containing null, not a null list. setCons,
	 * setOrgs, setPolicy and setPeriod below follow the same rule.
	 */
	public void setItems(EvtScopeItemBean item){
		List<EvtScopeItemBean> list = new ArrayList<>();
		list.add(item);
		this.items = list;
	}
	public void setCons(EvtScopeConsBean con){
		List<EvtScopeConsBean> list = new ArrayList<>();
		list.add(con);
		this.cons = list;
	}
	public void setOrgs(EvtScopeOrgBean org){
		List<EvtScopeOrgBean> list = new ArrayList<>();
		list.add(org);
		this.orgs = list;
	}
	public void setPolicy(EvtPolicyBean policy){
		List<EvtPolicyBean> list = new ArrayList<>();
		list.add(policy);
		this.policy = list;
	}
	/**
	 * A bare literal null is ambiguous between this overload and setPeriod(List), so it does not
	 * compile without a cast that picks one of them.
	 */
	public void setPeriod(EvtTimePeriod period){
		List<EvtTimePeriod> list = new ArrayList<>();
		list.add(period);
		this.period = list;
	}
}
