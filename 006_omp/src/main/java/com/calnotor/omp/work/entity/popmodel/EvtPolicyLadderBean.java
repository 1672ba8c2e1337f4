/*
 * Maps one ladder record to the MongoDB collection meventpolicyladder, extending EvtBaseBean. It
 * carries policy_id and evt_id as longs, the same type as EvtPolicyBean's pid and evt_id, and
 * holds its amounts as primitives that default to 0. calcbaseje and calcladerje are @Transient
 * working values kept only in memory. clone follows EvtMainBean and returns null on failure rather
 * than throwing.
 */
package com.calnotor.omp.work.entity.popmodel;

import java.io.Serializable;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "meventpolicyladder")
public class EvtPolicyLadderBean extends EvtBaseBean implements Serializable, Cloneable {

	/**
	 * Fixed serialization id; changing it breaks deserialization of instances written under the
	 * old value.
	 */
	private static final long serialVersionUID = -3246097514996439335L;

	long lid;
	
	String lname;
	
	long evt_id;
	
	String corp_id;
	
	long evt_scd;
	
	/**
	 * A long, the same type EvtPolicyBean uses for pid.
	 */
	long policy_id;
	
	int pri;
	
	/**
	 * levelsl and levelje are doubles defaulting to 0.0, so a record whose thresholds were never
	 * set reads as a zero threshold, not as missing.
	 */
	double levelsl;
	
	double levelje;
	
	/**针对全场满抵,表单字段冗余(仅中台识别校验用)*/
	double condsl;
	
	double condje;
	
	/**
	 * Held as text, unlike the numeric level fields around it, so it cannot take part in
	 * arithmetic without being parsed.
	 */
	String levelminus;
	
	/**仅针对满折的定义*/
	String prcmode;
	
	/**每结多少元,弹出一次优惠券*/
	double popje;
	
	/**非满折:每笔最大反券面值,满折:每笔最大减免优惠金额\人 ; 需要按最高级别的捆绑(比如VIP)*/
	int maxfb;
	
	/**每人最高优惠折扣*/
	double maxsl;
	
	/**每人最高优惠金额 ;不用于存储设置*/
	double maxje;
	
	String memo;	
	
	String cstr1;
	
	String cstr2;
	
	String cstr3;
	
	double nnum1;
	
	double nnum2;
	
	double nnum3;
	
	/**仅运行过程的还原态遍历,不存储*/
	@Transient
	double calcbaseje;
	
	@Transient
	double calcladerje;
	
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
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

	/**
	 * maxfb is an int, unlike the double amount fields around it, so the setter accepts no
	 * fractional value.
	 */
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

}
