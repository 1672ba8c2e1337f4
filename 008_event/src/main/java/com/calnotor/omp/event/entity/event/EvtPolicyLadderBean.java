/*
 * Persistent ladder record stored through Spring Data MongoDB. It ties a ladder id and name to
 * evt_id, corp_id, evt_scd and policy_id, and carries level, condition and cap figures in quantity
 * and amount pairs plus mode strings. Accessors store and return values unchanged, with no
 * validation. Two @Transient fields carry runtime calculation results that are never written to
 * the collection, and clone hands out a field-by-field copy.
 */
package com.calnotor.omp.event.entity.event;

import java.io.Serializable;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "m$eventpolicyladder")
public class EvtPolicyLadderBean extends EvtBaseBean implements Serializable,Cloneable{
 

	private static final long serialVersionUID = -3246097514996439335L;

	long lid;

	String lname;

	long evt_id;

	String corp_id;

	long evt_scd;

	/**
	 * Links this ladder to a policy by a long id; nothing in this class checks that the referenced
	 * record exists.
	 */
	long policy_id;

	int pri;

	double levelsl;

	double levelje;
	
	double condsl;
	
	double condje;

	String levelminus;
	
	String prcmode;

	double popje;

	/**
	 * The only int-typed cap here, alongside the double-typed maxsl and maxje; all three default
	 * to 0 when unset.
	 */
	int maxfb;

	double maxsl;

	double maxje;

	String memo;

	String cstr1;

	String cstr2;

	String cstr3;

	double nnum1;

	double nnum2;

	double nnum3;
	
	/**
	 * Not persisted: a bean read from the collection starts with 0.0 here, so the value only means
	 * something after setCalcbaseje runs in the current process.
	 */
	@Transient
	double calcbaseje;
	
	/**
	 * Same lifecycle as calcbaseje: memory-only and 0.0 on each newly loaded or constructed bean.
	 */
	@Transient
	double calcladerje;

	 

	/**
	 * Returns Object rather than the bean type, so callers must cast. Because the class implements
	 * Cloneable, super.clone returns a shallow copy that also carries both transient calculation
	 * fields, so a clone made after a calculation holds the same results.
	 */
	@Override
    public  Object clone(){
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
