/*
 * Persistent limit record stored through Spring Data MongoDB. It attaches caps and running figures
 * to an event, policy and ladder through evt_id, corp_id, evt_scd, policy_id and ladder_id.
 * Besides maxpopsl and maxpopje it holds four families of figures, prefixed cons_day_, cons_, day_
 * and tot_. Accessors do no checks, and clone returns a typed shallow copy.
 */
package com.calnotor.omp.event.entity.event;

import java.io.Serializable;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "m$eventpolicylimit")
public class EvtPolicyLimitBean extends EvtBaseBean implements Serializable,Cloneable{
 

	private static final long serialVersionUID = -3246097514996439335L;

	long seqno;

	long evt_id;

	String corp_id;

	long evt_scd;
	
	long policy_id;
	
	/**
	 * Defaults to 0 when never set, as do policy_id and every numeric limit below, so a zero can
	 * mean either an explicit value or an unset field.
	 */
	long ladder_id;

	String cop_type;

	/**
	 * Stored as a free String; the letters V, Y and N named in the note are not checked here, so
	 * any text is accepted.
	 */
	String limit_mode; //V--约束vip_id+tenant+corp_id+org+{evt_id,policy_id,l_id}*Y--tenant+corp_id+org+{evt_id,policy_id,l_id}*N--corp_id+org+{evt_id,policy_id,l_id}
	
	double maxpopsl;

	double maxpopje;

	/**
	 * The four families share one naming scheme: the prefix picks the family and the suffix picks
	 * popcs (an int), popsl or popje (both doubles).
	 */
	int cons_day_popcs;

	double cons_day_popsl;

	double cons_day_popje;

	int cons_popcs;

	double cons_popsl;

	double cons_popje;

	int day_popcs;

	double day_popsl;

	double day_popje;

	int tot_popcs;

	double tot_popsl;

	double tot_popje;
	
	String cstr2;
	
	@Transient
	boolean inmarket;//是否导购
 

	/**
	 * Covariant override of Object.clone. The shallow copy carries inmarket too, and because every
	 * declared field is a primitive or String, the copy's values can be changed independently.
	 */
	@Override
	public EvtPolicyLimitBean clone() throws CloneNotSupportedException{
	 	return (EvtPolicyLimitBean) super.clone();
	}
	
	public long getSeqno() {
		return seqno;
	}

	public void setSeqno(long seqno) {
		this.seqno = seqno;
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

	public String getCop_type() {
		return cop_type;
	}

	public void setCop_type(String cop_type) {
		this.cop_type = cop_type;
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

	public int getCons_day_popcs() {
		return cons_day_popcs;
	}

	public void setCons_day_popcs(int cons_day_popcs) {
		this.cons_day_popcs = cons_day_popcs;
	}

	public double getCons_day_popsl() {
		return cons_day_popsl;
	}

	public void setCons_day_popsl(double cons_day_popsl) {
		this.cons_day_popsl = cons_day_popsl;
	}

	public double getCons_day_popje() {
		return cons_day_popje;
	}

	public void setCons_day_popje(double cons_day_popje) {
		this.cons_day_popje = cons_day_popje;
	}

	public int getCons_popcs() {
		return cons_popcs;
	}

	public void setCons_popcs(int cons_popcs) {
		this.cons_popcs = cons_popcs;
	}

	public double getCons_popsl() {
		return cons_popsl;
	}

	public void setCons_popsl(double cons_popsl) {
		this.cons_popsl = cons_popsl;
	}

	public double getCons_popje() {
		return cons_popje;
	}

	public void setCons_popje(double cons_popje) {
		this.cons_popje = cons_popje;
	}

	public int getDay_popcs() {
		return day_popcs;
	}

	public void setDay_popcs(int day_popcs) {
		this.day_popcs = day_popcs;
	}

	public double getDay_popsl() {
		return day_popsl;
	}

	public void setDay_popsl(double day_popsl) {
		this.day_popsl = day_popsl;
	}

	public double getDay_popje() {
		return day_popje;
	}

	public void setDay_popje(double day_popje) {
		this.day_popje = day_popje;
	}

	public int getTot_popcs() {
		return tot_popcs;
	}

	public void setTot_popcs(int tot_popcs) {
		this.tot_popcs = tot_popcs;
	}

	public double getTot_popsl() {
		return tot_popsl;
	}

	public void setTot_popsl(double tot_popsl) {
		this.tot_popsl = tot_popsl;
	}

	public double getTot_popje() {
		return tot_popje;
	}

	public void setTot_popje(double tot_popje) {
		this.tot_popje = tot_popje;
	}

	public String getLimit_mode() {
		return limit_mode;
	}

	public void setLimit_mode(String limit_mode) {
		this.limit_mode = limit_mode;
	}

	public long getLadder_id() {
		return ladder_id;
	}

	public void setLadder_id(long ladder_id) {
		this.ladder_id = ladder_id;
	}

	public boolean isInmarket() {
		return inmarket;
	}

	public void setInmarket(boolean inmarket) {
		this.inmarket = inmarket;
	}

	public String getCstr2() {
		return cstr2;
	}

	public void setCstr2(String cstr2) {
		this.cstr2 = cstr2;
	}

	
}
