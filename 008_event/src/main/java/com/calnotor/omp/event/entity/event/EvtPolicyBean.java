/*
 * Persistent policy record mapped by Spring Data MongoDB to the named collection. It holds a
 * policy's key fields (pid, evt_id, corp_id, evt_scd), its mode strings and its quantity and
 * amount caps, plus the status and timestamps inherited from EvtBaseBean. Every field is a
 * primitive or String reached through a plain getter and setter with no checks, so any value,
 * including null strings and zero or negative numbers, is stored as given. Two fields are marked
 * @Transient and live only in memory, and clone gives callers a copy they can change without
 * touching the original.
 */
package com.calnotor.omp.event.entity.event;

import java.io.Serializable;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The collection attribute fixes where Spring Data reads and writes instances; changing it points
 * the class at a different collection.
 */
@Document(collection = "m$eventpolicy")
public class EvtPolicyBean extends EvtBaseBean implements Serializable,Cloneable{

	private static final long serialVersionUID = -6884819907616409355L;

	long pid;

	String pname;

	long evt_id;

	String corp_id;

	long evt_scd;

	/**
	 * Held as an int with no range check; the bean itself never sorts or compares by it.
	 */
	int pri;
	
	String ptype;
	
	String pgroup;

	//popmode=ACash;popmodemode=SumPriceMax;popmodegoods=SumPriceMax;
	String psymbol;
	
	String popmode;
	
	String prcprecision;
	
	String selmode; //折扣只取促活  折扣后售价<bprc  取表达式，取促销  bpr,sprc,tprc  这种形式

	String summode;//none,ACash,Goods 当选择实时核销时，需要配置请该字段

	String sumflag; //Y/N 标记是否是需要累计的促销：如果为Y 在累计情况时，该促销参与累计；否则 不参与
	
	String condtype;
	
	String condmode;
	
	double calcmaxje;//参与计算的最大金额

	String islowrule;//是否按低原则执行 打折/促销

	String payexcpispop;//支付例外是否生效 默认是
	
	String paypopcheck;//支付判断参数  支付到活动
	
	/**
	 * Defaults to 0.0 when unset, since no initial value is assigned; code reading this cap
	 * decides what zero means.
	 */
	double maxpopsl;//最大促销数量/积分 最大核销数量/积分 超过这个数量，不做促销
	
	double maxpopje;//最大促销金额 最大核销金额， 超过这个数量，不做促销，除数量

	String memo;

	String cstr1;

	String cstr2;

	String cstr3;

	double nnum1;

	double nnum2;

	double nnum3;
	
	@Transient
	String ptag;//营销政策使用标记，记录使用层级关系
	
	@Transient
	boolean changed = false; //记录是否改变促销政策
	

 

	/**
	 * Object.clone copies every field, transient ones included, so the copy inherits the current
	 * ptag and changed values. Since the fields declared here are primitives or Strings, changing
	 * the copy's fields leaves the original's untouched. The covariant return type spares callers
	 * a cast.
	 */
	@Override
	public EvtPolicyBean clone() throws CloneNotSupportedException{
	    return (EvtPolicyBean)super.clone();
	}
	
	public long getPid() {
		return pid;
	}

	public void setPid(long pid) {
		this.pid = pid;
	}

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}

	public long getEvt_id() {
		return evt_id;
	}

	public void setEvt_id(long evt_id) {
		this.evt_id = evt_id;
	}

	public String getCorp_id() {
		return corp_id;
	}

	public void setCorp_id(String corp_id) {
		this.corp_id = corp_id;
	}

	public long getEvt_scd() {
		return evt_scd;
	}

	public void setEvt_scd(long evt_scd) {
		this.evt_scd = evt_scd;
	}

	public int getPri() {
		return pri;
	}

	public void setPri(int pri) {
		this.pri = pri;
	}

 

	public String getPtype() {
		return ptype;
	}

	public void setPtype(String ptype) {
		this.ptype = ptype;
	}

	public String getPopmode() {
		return popmode;
	}

	public void setPopmode(String popmode) {
		this.popmode = popmode;
	}
	
	public String getSelmode() {
		return selmode;
	}

	public void setSelmode(String selmode) {
		this.selmode = selmode;
	}

	public String getPrcprecision() {
		return prcprecision;
	}

	public void setPrcprecision(String prcprecision) {
		this.prcprecision = prcprecision;
	}

	public String getSummode() {
		return summode;
	}

	public void setSummode(String summode) {
		this.summode = summode;
	}

	public String getSumflag() {
		return sumflag;
	}

	public void setSumflag(String sumflag) {
		this.sumflag = sumflag;
	}

	public String getCondtype() {
		return condtype;
	}

	public void setCondtype(String condtype) {
		this.condtype = condtype;
	}
	
	public String getCondmode() {
		return condmode;
	}

	public void setCondmode(String condmode) {
		this.condmode = condmode;
	}

	public double getCalcmaxje() {
		return calcmaxje;
	}

	public void setCalcmaxje(double calcmaxje) {
		this.calcmaxje = calcmaxje;
	}

	public String getIslowrule() {
		return islowrule;
	}

	public void setIslowrule(String islowrule) {
		this.islowrule = islowrule;
	}

	public String getPayexcpispop() {
		return payexcpispop;
	}

	public void setPayexcpispop(String payexcpispop) {
		this.payexcpispop = payexcpispop;
	}

	public double getMaxpopsl() {
		return maxpopsl;
	}

	public void setMaxpopsl(double maxpopsl) {
		this.maxpopsl = maxpopsl;
	}

	public double getMaxpopje() {
		return maxpopje;
	}

	public void setMaxpopje(double maxpopje) {
		this.maxpopje = maxpopje;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getCstr1() {
		return cstr1;
	}

	public void setCstr1(String cstr1) {
		this.cstr1 = cstr1;
	}

	public String getCstr2() {
		return cstr2;
	}

	public void setCstr2(String cstr2) {
		this.cstr2 = cstr2;
	}

	public String getCstr3() {
		return cstr3;
	}

	public void setCstr3(String cstr3) {
		this.cstr3 = cstr3;
	}

	public double getNnum1() {
		return nnum1;
	}

	public void setNnum1(double nnum1) {
		this.nnum1 = nnum1;
	}

	public double getNnum2() {
		return nnum2;
	}

	public void setNnum2(double nnum2) {
		this.nnum2 = nnum2;
	}

	public double getNnum3() {
		return nnum3;
	}

	public void setNnum3(double nnum3) {
		this.nnum3 = nnum3;
	}

	public String getPsymbol() {
		return psymbol;
	}

	public void setPsymbol(String psymbol) {
		this.psymbol = psymbol;
	}

	public String getPgroup() {
		return pgroup;
	}

	public void setPgroup(String pgroup) {
		this.pgroup = pgroup;
	}

	public String getPaypopcheck() {
		return paypopcheck;
	}

	public void setPaypopcheck(String paypopcheck) {
		this.paypopcheck = paypopcheck;
	}

	public String getPtag() {
		return ptag;
	}

	public void setPtag(String ptag) {
		this.ptag = ptag;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	 
}
