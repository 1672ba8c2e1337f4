/*
 * Maps one history record of an event scope item to the MongoDB collection named in its mapping
 * annotation, as a plain field bag with one getter and one setter per field and a covariant clone.
 * Like the other scope beans here, it starts with seqno, evt_id, corp_id and evt_scd, followed by
 * policy, grouping, code, time-window, condition and price fields. Three fields are marked with
 * Spring Data's Transient, so they live only in memory and are never written to or read from the
 * collection. Nothing here validates, converts or links fields, so every rule about their values
 * lives in the code that fills them.
 */
package com.calnotor.omp.event.model.entity;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The collection name is used literally, dollar sign included, so a rename here points reads and
 * writes at a different collection.
 */
@Document(collection = "m$eventscopeitem_his")
public class EvtScopeItemHisBean extends EvtBaseBean implements Serializable, Cloneable{
	
	/**
	 * The cast works because super.clone() returns an object of the runtime class, as Object.clone
	 * does. The copy is field by field, so the groupcondlist reference would be shared between
	 * original and copy unless the inherited clone does more.
	 */
	public EvtScopeItemHisBean clone() throws CloneNotSupportedException {
		return (EvtScopeItemHisBean) super.clone();
	}
	
	/**
	 * Holds the field name seqno as a string constant for code that refers to that field by name.
	 */
	private static final String ID_KEY = "seqno";
	
	/**
	 * Java serialization compares this value, so changing it makes bytes written under the old
	 * value fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 2791015681973438804L;
	/**
	 * These four key fields repeat in the org and pay scope beans, so code that joins them expects
	 * matching values. As primitives, the long fields read 0 when a stored document lacks the key.
	 */
	long seqno;
	long evt_id;
	String corp_id;
	long evt_scd;
	
	/**
	 * policy_id is a primitive long, so "not set" and 0 cannot be told apart.
	 */
	long policy_id;
	String policy_type;
	String policy_group;
	
	String relation;
	/**
	 * itemgroup and grouprow default to 0 when missing, and a real 0 looks the same.
	 */
	int itemgroup;
	int grouprow;
	
	/**
	 * All code fields are plain strings with no format check, and each stays null until set or
	 * loaded.
	 */
	String codemode;
	String goods_code;
	String counter_code;
	String gz_code;
	String brand_code;
	String cate_code;
	String tag_code1;
	String tag_code2;
	String tag_code3;
	String tag_code4;
	String tag_code5;
	String org_code;
	String unit_code;
	
	/**
	 * Dates, times and weeklist are kept as raw strings and are never parsed here, so their format
	 * is whatever the writer stored.
	 */
	String joinmode;
	String sta_date;
	String end_date;
	String sta_time;
	String end_time;
	String weeklist;
	
	String condmode;
	/**
	 * These condition values are primitive doubles that default to 0.0, so a missing stored value
	 * reads the same as an explicit zero.
	 */
	double condsl;
	double condje;
	double popmax;
	String poszsz;
	
	double levelzkl;
	
	/**
	 * The price fields come in three parallel sets (poplsj, pophyj, poppfj), each a double value
	 * plus a String ...fdff and a double ...zkfd, so a change to one set usually needs the same
	 * change to the other two.
	 */
	String prcmode;
	double poplsj;
	double pophyj;
	double poppfj;
	String poplsjfdff;
	double poplsjzkfd;
	String pophyjfdff;
	double pophyjzkfd;
	String poppfjfdff;
	double poppfjzkfd;
	
	String popmemo;
	String memo;
	String cstr1;
	String cstr2;
	String cstr3;
	double nnum1;
	double nnum2;
	double nnum3;
	
	/**
	 * Spring Data's Transient keeps this list out of the stored document, so a bean loaded from
	 * the collection has it null. It is not Java's transient keyword, so Java serialization still
	 * includes it.
	 */
	@Transient
	List<Integer> groupcondlist;
	
	/**
	 * Like groupcondlist, this and ladderje are in-memory only and read 0.0 after a load from the
	 * collection.
	 */
	@Transient
	double laddersl;
	@Transient
	double ladderje;
	
	/**
	 * The accessors below only read or assign their field, with no checks, and setters accept any
	 * value including null for strings.
	 */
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
	public long getEvt_scd() {
		return evt_scd;
	}
	public void setEvt_scd(long evt_scd) {
		this.evt_scd = evt_scd;
	}
	public String getCorp_id() {
		return corp_id;
	}
	public void setCorp_id(String corp_id) {
		this.corp_id = corp_id;
	}

	public long getPolicy_id() {
		return policy_id;
	}

	public void setPolicy_id(long policy_id) {
		this.policy_id = policy_id;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public int getItemgroup() {
		return itemgroup;
	}

	public void setItemgroup(int itemgroup) {
		this.itemgroup = itemgroup;
	}

	public int getGrouprow() {
		return grouprow;
	}

	public void setGrouprow(int grouprow) {
		this.grouprow = grouprow;
	}

	public String getCodemode() {
		return codemode;
	}

	public void setCodemode(String codemode) {
		this.codemode = codemode;
	}

	public String getGoods_code() {
		return goods_code;
	}

	public void setGoods_code(String goods_code) {
		this.goods_code = goods_code;
	}

	public String getUnit_code() {
		return unit_code;
	}

	public void setUnit_code(String unit_code) {
		this.unit_code = unit_code;
	}

	public String getGz_code() {
		return gz_code;
	}

	public void setGz_code(String gz_code) {
		this.gz_code = gz_code;
	}

	public String getCounter_code() {
		return counter_code;
	}

	public void setCounter_code(String counter_code) {
		this.counter_code = counter_code;
	}

	public String getBrand_code() {
		return brand_code;
	}

	public void setBrand_code(String brand_code) {
		this.brand_code = brand_code;
	}

	public String getCate_code() {
		return cate_code;
	}

	public void setCate_code(String cate_code) {
		this.cate_code = cate_code;
	}

	public String getTag_code1() {
		return tag_code1;
	}

	public void setTag_code1(String tag_code1) {
		this.tag_code1 = tag_code1;
	}

	public String getTag_code2() {
		return tag_code2;
	}

	public void setTag_code2(String tag_code2) {
		this.tag_code2 = tag_code2;
	}

	public String getTag_code3() {
		return tag_code3;
	}

	public void setTag_code3(String tag_code3) {
		this.tag_code3 = tag_code3;
	}

	public String getTag_code4() {
		return tag_code4;
	}

	public void setTag_code4(String tag_code4) {
		this.tag_code4 = tag_code4;
	}

	public String getOrg_code() {
		return org_code;
	}

	public void setOrg_code(String org_code) {
		this.org_code = org_code;
	}

	public String getJoinmode() {
		return joinmode;
	}

	public void setJoinmode(String joinmode) {
		this.joinmode = joinmode;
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

	public String getSta_time() {
		return sta_time;
	}

	public void setSta_time(String sta_time) {
		this.sta_time = sta_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public String getWeeklist() {
		return weeklist;
	}

	public void setWeeklist(String weeklist) {
		this.weeklist = weeklist;
	}

	public String getCondmode() {
		return condmode;
	}

	public void setCondmode(String condmode) {
		this.condmode = condmode;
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

	public double getPopmax() {
		return popmax;
	}

	public void setPopmax(double popmax) {
		this.popmax = popmax;
	}

	public String getPrcmode() {
		return prcmode;
	}

	public void setPrcmode(String prcmode) {
		this.prcmode = prcmode;
	}

	public double getPoplsj() {
		return poplsj;
	}

	public void setPoplsj(double poplsj) {
		this.poplsj = poplsj;
	}

	public double getPophyj() {
		return pophyj;
	}

	public void setPophyj(double pophyj) {
		this.pophyj = pophyj;
	}

	public double getPoppfj() {
		return poppfj;
	}

	public void setPoppfj(double poppfj) {
		this.poppfj = poppfj;
	}

	public String getPoplsjfdff() {
		return poplsjfdff;
	}

	public void setPoplsjfdff(String poplsjfdff) {
		this.poplsjfdff = poplsjfdff;
	}

	public double getPoplsjzkfd() {
		return poplsjzkfd;
	}

	public void setPoplsjzkfd(double poplsjzkfd) {
		this.poplsjzkfd = poplsjzkfd;
	}

	public String getPophyjfdff() {
		return pophyjfdff;
	}

	public void setPophyjfdff(String pophyjfdff) {
		this.pophyjfdff = pophyjfdff;
	}

	public double getPophyjzkfd() {
		return pophyjzkfd;
	}

	public void setPophyjzkfd(double pophyjzkfd) {
		this.pophyjzkfd = pophyjzkfd;
	}

	public String getPoppfjfdff() {
		return poppfjfdff;
	}

	public void setPoppfjfdff(String poppfjfdff) {
		this.poppfjfdff = poppfjfdff;
	}

	public double getPoppfjzkfd() {
		return poppfjzkfd;
	}

	public void setPoppfjzkfd(double poppfjzkfd) {
		this.poppfjzkfd = poppfjzkfd;
	}

	public String getPopmemo() {
		return popmemo;
	}

	public void setPopmemo(String popmemo) {
		this.popmemo = popmemo;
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

	public String getPolicy_type() {
		return policy_type;
	}

	public void setPolicy_type(String policy_type) {
		this.policy_type = policy_type;
	}

	public String getPolicy_group() {
		return policy_group;
	}

	public void setPolicy_group(String policy_group) {
		this.policy_group = policy_group;
	}

	public String getTag_code5() {
		return tag_code5;
	}

	public void setTag_code5(String tag_code5) {
		this.tag_code5 = tag_code5;
	}

	public double getLevelzkl() {
		return levelzkl;
	}

	public void setLevelzkl(double levelzkl) {
		this.levelzkl = levelzkl;
	}

	public String getPoszsz() {
		return poszsz;
	}

	public void setPoszsz(String poszsz) {
		this.poszsz = poszsz;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made by the caller show up in this
	 * bean.
	 */
	public List<Integer> getGroupcondlist() {
		return groupcondlist;
	}

	/**
	 * Keeps the caller's list reference, so later changes to that list by the caller also change
	 * this bean.
	 */
	public void setGroupcondlist(List<Integer> groupcondlist) {
		this.groupcondlist = groupcondlist;
	}

	public double getLaddersl() {
		return laddersl;
	}

	public void setLaddersl(double laddersl) {
		this.laddersl = laddersl;
	}

	public double getLadderje() {
		return ladderje;
	}

	public void setLadderje(double ladderje) {
		this.ladderje = ladderje;
	}

}
