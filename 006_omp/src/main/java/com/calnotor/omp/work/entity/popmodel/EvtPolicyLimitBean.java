/*
 * Maps one per-bill policy limit row to the meventpolicylimit MongoDB collection, extending the
 * promotion base bean with keys tying the row to an activity, policy and ladder, a limit mode and
 * a set of ceilings. Every field is read and written through a plain getter and setter, and clone
 * returns a copy typed as this class so a caller can derive a variant row without changing the
 * original.
 */
package com.calnotor.omp.work.entity.popmodel;

import java.io.Serializable;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "meventpolicylimit")
public class EvtPolicyLimitBean extends EvtBaseBean implements Serializable,Cloneable {

	private static final long serialVersionUID = -3246097514996439335L;
	
	/*m$eventpolicylimit	对单政策限制表*/
	long seqno;                   //流水号
	long evt_id;                  //活动ID
	String corp_id;               //公众号ID
	long evt_scd;                 //活动编码      
	long policy_id;               //政策ID
	long ladder_id;               //阶梯ID
	String cop_type;              //政策券类型
	String limit_mode;            //单据限制类型
	/**
	 * The ceilings are primitives, so an unset one reads and is stored as 0, indistinguishable
	 * from a limit deliberately set to zero.
	 */
	double maxpopsl;              //单件最高数量
	double maxpopje;              //单件最高金额
	/**
	 * The *popcs count ceilings are ints while the quantity and amount ceilings are doubles, so
	 * only the latter accept fractional limits.
	 */
	int cons_day_popcs;           //每日最高持有金欠次数
	double cons_day_popsl;        //每日最高持有金欠数量
	double cons_day_popje;        //每日最高持有金欠金额
	int cons_popcs;               //最高持有金欠次数
	double cons_popsl;            //最高持有金欠数量
	double cons_popje;            //最高持有金欠金额
	int day_popcs;                //每日最高持有政策券次数
	double day_popsl;             //每日最高持有政策券数量
	double day_popje;             //每日最高持有政策券金额
	int tot_popcs;                //最高持有政策券次数
	double tot_popsl;             //最高持有政策券数量 
	double tot_popje;             //最高持有政策券金额

	/**
	 * Explicit no-arg constructor, which Spring Data can use to instantiate the bean before
	 * filling its fields from a stored document.
	 */
	public EvtPolicyLimitBean() {
		super();
	}

	/**
	 * Delegates to the superclass clone and narrows the return type, so callers get an
	 * EvtPolicyLimitBean without a cast; implementing Cloneable lets Object.clone succeed when the
	 * chain reaches it, and that copy is shallow, which is harmless for the primitive and String
	 * fields declared here.
	 */
	@Override
	public EvtPolicyLimitBean clone() throws CloneNotSupportedException{
		return (EvtPolicyLimitBean)super.clone();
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

	/**
	 * limit_mode is free text, with no check here against a fixed set of modes.
	 */
	public String getLimit_mode() {
		return limit_mode;
	}

	public void setLimit_mode(String limit_mode) {
		this.limit_mode = limit_mode;
	}

	/**
	 * ladder_id, like evt_id and policy_id, is a long that reads 0 until set, so a row with no
	 * ladder assigned carries 0.
	 */
	public long getLadder_id() {
		return ladder_id;
	}

	public void setLadder_id(long ladder_id) {
		this.ladder_id = ladder_id;
	}
	
}
