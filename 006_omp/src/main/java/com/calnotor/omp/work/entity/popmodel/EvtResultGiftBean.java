/*
 * Carries one gift line as a mutable bean stored in the meventresultgift collection, on top of
 * whatever EvtBaseBean adds. Each field has a plain getter and setter pair with no checks,
 * conversion or derived values, so whatever a caller sets is exactly what is stored and read back.
 * The fields have package access rather than private, so classes in this package can also read and
 * write them directly without going through the accessors.
 */
package com.calnotor.omp.work.entity.popmodel;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Gift result of a promotion policy ladder: the gift goods (or group of gifts) and its price mode.
 */
@Document(collection = "meventresultgift")
public class EvtResultGiftBean extends EvtBaseBean {
	/**
	 * Fixed at 1 so Java serialization does not derive its own ID from the class shape, which
	 * would change whenever a member is added.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * seqno, evt_id, evt_scd, policy_id and ladder_id are primitive longs, so a row built without
	 * setting them holds 0, never null, and 0 cannot be told apart from an unset value.
	 */
	long seqno;
	long evt_id;
	String corp_id;
	long evt_scd;
	long policy_id;
	long ladder_id;
	/**
	 * giftgroup and grouprow are ints defaulting to 0; nothing in the bean checks that rows
	 * sharing a giftgroup have distinct grouprow values.
	 */
	int giftgroup;
	int grouprow;
	String relation;
	String gifttype;
	String giftname;
	/**
	 * giftsl and giftmaxsl are doubles, so fractional values are kept, and nothing here requires
	 * giftsl to stay at or below giftmaxsl.
	 */
	double giftsl;
	double giftmaxsl;
	/**
	 * codemode is a free String that the bean accepts as given, and goods_code through org_code
	 * are independent fields, so any number of them may be set at once.
	 */
	String codemode;
	String goods_code;
	String unit_code;
	String brand_code;
	String cate_code;
	String counter_code;
	String gz_code;
	String org_code;
	String joinmode;
	/**
	 * prcmode is stored as given; poplsj, pophyj and poppfj below are independent doubles
	 * defaulting to 0.0 and are not derived from it here.
	 */
	String prcmode;
	double poplsj;
	double pophyj;
	double poppfj;
	String popmemo;
	/**
	 * cstr1 and tag_code1 to tag_code5 are unchecked Strings that stay null until set.
	 */
	String cstr1;
	String tag_code1;
	String tag_code2;
	String tag_code3;
	String tag_code4;
	String tag_code5;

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

	public long getLadder_id() {
		return ladder_id;
	}

	public void setLadder_id(long ladder_id) {
		this.ladder_id = ladder_id;
	}

	public int getGiftgroup() {
		return giftgroup;
	}

	public void setGiftgroup(int giftgroup) {
		this.giftgroup = giftgroup;
	}

	public int getGrouprow() {
		return grouprow;
	}

	public void setGrouprow(int grouprow) {
		this.grouprow = grouprow;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public String getGifttype() {
		return gifttype;
	}

	public void setGifttype(String gifttype) {
		this.gifttype = gifttype;
	}

	public String getGiftname() {
		return giftname;
	}

	public void setGiftname(String giftname) {
		this.giftname = giftname;
	}

	public double getGiftsl() {
		return giftsl;
	}

	public void setGiftsl(double giftsl) {
		this.giftsl = giftsl;
	}

	public double getGiftmaxsl() {
		return giftmaxsl;
	}

	public void setGiftmaxsl(double giftmaxsl) {
		this.giftmaxsl = giftmaxsl;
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

	public String getCounter_code() {
		return counter_code;
	}

	public void setCounter_code(String counter_code) {
		this.counter_code = counter_code;
	}

	public String getGz_code() {
		return gz_code;
	}

	public void setGz_code(String gz_code) {
		this.gz_code = gz_code;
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

	public String getPopmemo() {
		return popmemo;
	}

	public void setPopmemo(String popmemo) {
		this.popmemo = popmemo;
	}

	public String getCstr1() {
		return cstr1;
	}

	public void setCstr1(String cstr1) {
		this.cstr1 = cstr1;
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

	public String getTag_code5() {
		return tag_code5;
	}

	/**
	 * Like every setter here it overwrites the field with no copy or validation, so null and empty
	 * strings are stored as given.
	 */
	public void setTag_code5(String tag_code5) {
		this.tag_code5 = tag_code5;
	}
}
