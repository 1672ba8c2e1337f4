/*
 * Maps one marketing policy to a document in the m$eventpolicy collection, with its rule settings
 * held as short code strings and its limits as doubles. Only ptag and ladder are excluded from
 * MongoDB mapping. The ladder list is filled by other code and attached through either setLadder
 * overload. Unlike EvtMainBean, clone here declares CloneNotSupportedException and returns the
 * subclass type, so callers get either a typed copy or an exception, never null.
 */
package com.calnotor.omp.event.model.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

//促销方案信息
@Document(collection = "m$eventpolicy")
public class  EvtPolicyBean extends EvtBaseBean implements Serializable, Cloneable{

	/**
	 * The covariant return type lets callers skip the cast, and any exception from the superclass
	 * clone is passed on to the caller rather than caught.
	 */
	@Override
	public EvtPolicyBean clone() throws CloneNotSupportedException {
		return (EvtPolicyBean) super.clone();
	}

	/**
	 * Fixed serialization version. Altering it makes instances that were serialized earlier fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = -6884819907616409355L;

	/*
	 * m$eventpolicy
	 */
	long 	pid;			//open	方案ID	
	String 	pname;			//config	方案名称
	long 	evt_id;			//open 	活动ID
	String 	corp_id;		//  	租户编号
	long 	evt_scd;		//open	相同活动；进一步优化此项
	int 	pri;			//open	方案优先级
	String 	ptype;			//config	营销方案类型  01：普通组合  02：得券赠券 03：加价购 04:均摊券 05: 固定赠券 	  08:首次消费送积分 09:普通赠券
	String 	pgroup;			//config	营销方案组:同组互斥

	String 	popmode;		//config	优惠模式： 0：全场 、1：全场指定商品、2：商品、3：品牌、4：品类、5:按中台标签、6：自定义编码、7：组合
	String 	selmode;		//config	电子券选择方式		0:最佳拼券  1：按券面额由大到小 2：按券ID由小到大 3：按促销组合设置的券序列	另外有线上专享渠道营销，选中则优先于普通营销
	String 	prcprecision;	//config	精度处理 0:四舍五入 1：四舍五入到2位小数  2:直接取整 3: 四舍五入到2位小数 , 末尾尾数单独做赠品处理（夹价补货）
	String 	summode;		//config	多个营销方案组合的累加规则 	0：先进行 满减、满赠运算，再进行折扣运算  1：先进行折扣运算，再进行 满减、满赠运算
	String 	sumflag;		//config	多个营销方案组合的进入条件累加规则 	0：促销单品之间独立，不累加   1：促销单品累加后，满足进入条件即进行其他营销方案运算
	/**
	 * condtype and condmode are set independently, so callers keep them consistent: per the
	 * comment beside condmode, a condtype of 0 pairs with an uppercase letter and 1 pairs with a
	 * lowercase one.
	 */
	String 	condtype;		//config	0：按金额；1：按数量;
	String 	condmode;		//config	进入条件模式  ABCD中的;当condtype = 0 ：此项存为：ABCD中某一位大写;当condtype = 1 ：此项存为：abcd中某一位小写
	/**
	 * calcmaxje, maxpopsl and maxpopje are primitive doubles, so an unset limit reads as 0.0, and
	 * the getters cannot tell it apart from an explicit zero.
	 */
	double 	calcmaxje;		//config	计算最大金额
	String 	islowrule;		//config	连减是否从高到低依次使用(Y/N)
	String 	payexcpispop;	//...	同条码多件优惠是否需要计算赠品
	String 	paypopcheck;	//config	优惠限次判断依据 0：判断单据方案次数是否超过限次;1：判断日累计金额是否超过限次;2：判断周累计金额是否超过限次;3：判断月累计金额是否超过限次;4：判断季累计金额是否超过限次;5：判断年累计金额是否超过限次
	double 	maxpopsl;		//config	最多优惠商品数量(件)
	double 	maxpopje;		//config	最多优惠金额
	String 	memo;			//config	备注
	String 	psymbol;		//op copy	方案简称
	double 	nnum1;			//ignore	满足营销条件的商品数量
	String 	cstr1;			//ignore	扩展字段(暂时用做级差营销 customer)
	String 	cstr2;			//ignore	扩展字段(数量起点区间在前end,后,开关1开0关，to_number())
	String 	cstr3;			//ignore	扩展字段(金额起点区间前end,后,开关1开0关，to_number())
	double 	nnum2;			//ignore	扩展字段
	double 	nnum3;			//ignore	扩展字段

	/**
	 * Both annotated fields are Spring Data transient, so they are neither written to nor read
	 * from m$eventpolicy. As plain Java fields, they still take part in serialization.
	 */
	@Transient
	String 	ptag;			//赠品跟随类型 0-优惠基础篮子 1- 营销基础篮子
	@Transient
	List<EvtPolicyLadderBean>	ladder;			//此营销方案具备的所有级差营销（如果有）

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
	/**
	 * Returns the held list itself, or null when none was attached, so edits made through it
	 * change this policy.
	 */
	public List<EvtPolicyLadderBean> getLadder() {
		return ladder;
	}
	/**
	 * Keeps the caller's list by reference, so later changes the caller makes to that list are
	 * visible here.
	 */
	public void setLadder(List<EvtPolicyLadderBean> ladder) {
		this.ladder = ladder;
	}

	/**
	 * Replaces any earlier ladder list with a new ArrayList that holds just this bean. A bare null
	 * argument is ambiguous between the two overloads and needs a cast.
	 */
	public void setLadder(EvtPolicyLadderBean ladder){
		List<EvtPolicyLadderBean> list = new ArrayList<>();
		list.add(ladder);
		this.ladder = list;
	}
}
