/*
 * Holds one tier of an event policy as a MongoDB document in the collection named on the class,
 * with plain getters and setters for its stored columns. It also carries two working numbers and
 * three lists marked with Spring Data's @Transient, which are used only in memory. A freshly
 * loaded bean therefore has zeros and null lists there until a caller sets them. Each list can be
 * set from a whole list or from a single element, and clone gives a shallow copy.
 */
package com.calnotor.omp.event.model.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "m$eventpolicyladder")
public class EvtPolicyLadderBean extends EvtBaseBean implements Serializable,Cloneable {

	/**
	 * Java serialization checks this value; changing it makes earlier serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -3246097514996439335L;
	
	/**
	 * Fields have package access, so classes in this package can read and write them without going
	 * through the accessors.
	 */
	long lid;                                              //阶梯ID
	String lname;                                          //阶梯名称
	long evt_id;                                           //活动ID
	String corp_id;                                        //公司ID
	long evt_scd;                                          //活动编码
	long policy_id;                                        //政策ID
	int pri;                                               //优先级
	double levelsl;                                        //达成数量
	double levelje;                                        //达成金额
	double condsl;                                         //限定数量
	double condje;                                         //限定金额
	/**
	 * Held as a String flag with no check here; nothing in this class reads it, so the code that
	 * consumes the tier decides which values are accepted.
	 */
	String levelminus;                                     //减法标志
	String prcmode;                                        //促销模式
	double popje;                                          //促销金额
	int maxfb;                                             //最大发布次数
	double maxsl;                                          //最大标的数量
	double maxje;                                          //最大标的金额
	String memo;                                           //备注
	String cstr1;                                          //扩展字段1
	String cstr2;                                          //扩展字段2
	String cstr3;                                          //扩展字段3
	double nnum1;                                          //扩展数字1
	double nnum2;                                          //扩展数字2
	double nnum3;                                          //扩展数字3
	
	@Transient
	double calcbaseje;                                     //业务字段，计算标的基数
	@Transient
	double calcladerje;                                    //业务字段，计算阶梯金额
	
	/**
	 * Left null by the constructor; setGifts either stores the given list or wraps a single
	 * element in a new list.
	 */
	@Transient
	List<EvtResultGiftBean> gifts;                         //业务字段，分层赠品
	@Transient
	List<EvtResultCouponBean> results;                     //业务字段，分层赠券
	@Transient
	List<EvtPolicyLimitBean> limits;                       //业务字段，分层对单限制
	
	/**
	 * The no-argument constructor allows creating the bean before its fields are filled; every
	 * number starts at zero and every reference at null.
	 */
	public EvtPolicyLadderBean(){
		super();
	}
	
	/**
	 * super.clone gives a shallow copy, so the gifts, results and limits lists are shared with the
	 * original, and adding to one copy's list changes the other's. If super.clone throws, the
	 * stack trace is printed and null is returned, so callers must cast the Object result and
	 * check it for null.
	 */
	@Override
	public Object clone(){
		Object result = null;
		try {
			result = super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public long getLid() {
		return lid;
	}
	public void setLid(long lid) {
		this.lid = lid;
	}
	public String getLname() {
		return lname;
	}
	public void setLname(String lname) {
		this.lname = lname;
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
	public long getPolicy_id() {
		return policy_id;
	}
	public void setPolicy_id(long policy_id) {
		this.policy_id = policy_id;
	}
	public int getPri() {
		return pri;
	}
	public void setPri(int pri) {
		this.pri = pri;
	}
	public double getLevelsl() {
		return levelsl;
	}
	public void setLevelsl(double levelsl) {
		this.levelsl = levelsl;
	}
	public double getLevelje() {
		return levelje;
	}
	public void setLevelje(double levelje) {
		this.levelje = levelje;
	}
	public double getCondsl() {
		return condsl;
	}
	public void setCondsl(double condsl) {
		this.condsl = condsl;
	}
	public double getCondje() {
		return condje;
	}
	public void setCondje(double condje) {
		this.condje = condje;
	}
	public String getLevelminus() {
		return levelminus;
	}
	public void setLevelminus(String levelminus) {
		this.levelminus = levelminus;
	}
	public String getPrcmode() {
		return prcmode;
	}
	public void setPrcmode(String prcmode) {
		this.prcmode = prcmode;
	}
	public double getPopje() {
		return popje;
	}
	public void setPopje(double popje) {
		this.popje = popje;
	}
	public int getMaxfb() {
		return maxfb;
	}
	public void setMaxfb(int maxfb) {
		this.maxfb = maxfb;
	}
	public double getMaxsl() {
		return maxsl;
	}
	public void setMaxsl(double maxsl) {
		this.maxsl = maxsl;
	}
	public double getMaxje() {
		return maxje;
	}
	public void setMaxje(double maxje) {
		this.maxje = maxje;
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
	public double getCalcbaseje() {
		return calcbaseje;
	}
	public void setCalcbaseje(double calcbaseje) {
		this.calcbaseje = calcbaseje;
	}
	public double getCalcladerje() {
		return calcladerje;
	}
	public void setCalcladerje(double calcladerje) {
		this.calcladerje = calcladerje;
	}
	/**
	 * Returns the stored list itself, not a copy, so changes made through it affect this bean.
	 */
	public List<EvtResultGiftBean> getGifts() {
		return gifts;
	}
	public void setGifts(List<EvtResultGiftBean> gifts) {
		this.gifts = gifts;
	}
	public List<EvtPolicyLimitBean> getLimits() {
		return limits;
	}

	public void setLimits(List<EvtPolicyLimitBean> limits) {
		this.limits = limits;
	}

	public List<EvtResultCouponBean> getResults() {
		return results;
	}

	public void setResults(List<EvtResultCouponBean> results) {
		this.results = results;
	}

	/**
	 * Replaces any existing gifts with a new single-element ArrayList rather than appending:
	 * passing one gift after a list of three leaves one gift. A bare null literal will not compile
	 * here because it matches both setGifts overloads.
	 */
	public void setGifts(EvtResultGiftBean gifts) {
		List<EvtResultGiftBean> list = new ArrayList<EvtResultGiftBean>();
		list.add(gifts);
		this.gifts = list;
	}

	/**
	 * The results list becomes exactly one coupon, as with the single-gift setter; a typed null
	 * argument yields a one-element list holding null.
	 */
	public void setResults(EvtResultCouponBean coupons) {
		List<EvtResultCouponBean> list = new ArrayList<EvtResultCouponBean>();
		list.add(coupons);
		this.results = list;
	}

	/**
	 * Same single-element replacement for limits; call setLimits with a list to keep several
	 * limits.
	 */
	public void setLimits(EvtPolicyLimitBean limits) {
		List<EvtPolicyLimitBean> list = new ArrayList<EvtPolicyLimitBean>();
		list.add(limits);
		this.limits = list;
	}
	
}
