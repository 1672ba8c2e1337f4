/*
 * Maps one policy record to the MongoDB collection meventpolicy, extending EvtBaseBean. According
 * to its comment, evt_id names the activity the policy belongs to, and it is held as a long like
 * EvtMainBean.eid. The class holds policy settings with plain getters and setters, keeps ptag only
 * in memory through @Transient, and overrides clone with a covariant return type. Fields are
 * package-private and primitives default to 0, so an unset numeric setting reads as 0.
 */
package com.calnotor.omp.work.entity.popmodel;

import java.io.Serializable;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "meventpolicy")
public class EvtPolicyBean extends EvtBaseBean implements Serializable, Cloneable {
	/**
	 * Fixed serialization id; instances serialized under a different value fail to deserialize
	 * with InvalidClassException.
	 */
	private static final long serialVersionUID = -6884819907616409355L;
	
	/**
	 * Primitive long, so an unset value reads as 0, not null.
	 */
	long pid;
	
	/*策略名称*/
	String pname;
	
	/*所属活动ID*/
	long evt_id;
	
	String corp_id;
	
	/**
	 * evt_scd is a long here, as it is in EvtMainBean and EvtPolicyLadderBean.
	 */
	long evt_scd;
	
	/*策略优先级,同等级下-默认数值越高越靠后;最后一位>4 级别优先级判断*/
	int pri;
	
	String ptype;
	
	String pgroup;

	String psymbol;
		
	String popmode;
	
	/*对应取辅助里的价格精度定义*/
	String prcprecision;
	
	String selmode;
	
	String summode;
	
	String sumflag;

	String condtype;
	
	String condmode;
	
	/*扩展规则:封顶金额处理值模式,创见场景:单品折扣模式,避免重复封顶*/
	double calcmaxje;
	
	String islowrule;
	
	String payexcpispop;
	
	/*弹出黑名单支付-支付渠道检验开关,默认0不检验,只做支付方式检验*/
	String paypopcheck;
	
	/*每结多少单：弹出一次优惠券*/
	double maxpopsl;

	/*每结多少元：弹出一次优惠券*/
	double maxpopje;
	
	/**
	 * memo and the cstr and nnum slots have no meaning fixed in this class, and their setters
	 * store any value given.
	 */
	String memo;
	
	/*策略描述短句/短语,防止超长改为varchar2 类型*/
	String cstr1;
	
	String cstr2;
	
	String cstr3;
	
	/**
	 * nnum1 to nnum3 are doubles defaulting to 0.0, so an unset slot cannot be told apart from an
	 * explicit zero; cstr2 and cstr3 default to null instead.
	 */
	double nnum1;
	
	double nnum2;
	
	double nnum3;
	
	// 规则名称
	@Transient
	String ptag;

	
	/**
	 * Returns EvtPolicyBean directly through a covariant return type, so callers need no cast.
	 * Unlike the clone methods in EvtMainBean and EvtPolicyLadderBean, it declares and passes on
	 * CloneNotSupportedException instead of returning null.
	 */
	@Override
	public EvtPolicyBean clone() throws CloneNotSupportedException {
		return (EvtPolicyBean) super.clone();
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

	/**
	 * Returns the in-memory-only ptag, which is null on a policy read from the collection until
	 * code sets it.
	 */
	public String getPtag() {
		return ptag;
	}

	public void setPtag(String ptag) {
		this.ptag = ptag;
	}

}
