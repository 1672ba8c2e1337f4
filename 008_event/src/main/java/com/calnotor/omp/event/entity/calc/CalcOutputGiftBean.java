/*
 * Carries one gift produced by a promotion calculation: the event, policy row and ladder step that
 * produced it, its gift group, the gift code and name, the quantities, how it is displayed and
 * paid for, and a memo. It is a plain mutable holder with a no-argument constructor and one getter
 * and setter per field. No setter checks or links its values, so whoever fills the bean must keep
 * its fields consistent.
 */
package com.calnotor.omp.event.entity.calc;

import com.alibaba.fastjson.JSONObject;

/**
 * The fields have package access, so classes in this package can read and write them directly as
 * well as through the accessors.
 */
public class CalcOutputGiftBean {
	
	/**
	 * Any string is accepted here; nothing limits it to the two listed modes.
	 */
	String mode;	         //类型  PM明细赠送  GM整单赠送
	/**
	 * The numeric ids default to 0 until they are set, so a 0 cannot be told apart from an id that
	 * was never set.
	 */
	long seqno;              //行号
	long event_id;           //策略单号
	long policy_id;          //策略行号
	long ladder_id;          //阶梯行号
	String group_select;
	String relate;           //赠品选择组别
	int group;               //赠品组别
	
	String code;             //赠品代码  
	String name;             //赠品代码描述
	/**
	 * The three quantities are doubles, so fractional values are allowed, and nothing enforces any
	 * order among them.
	 */
	double base_qty;         //免费基本数量
	double limit_qty;        //赠品限量
	double max_qty;          //可领赠品数量
	
	String codemode;         //赠品条码类型  0表示赠品代码  1表示条码返回json  用于前台展示
	/**
	 * Nothing ties this to codemode: callers must set both, and it stays null if it is never set.
	 */
	JSONObject codejson;
	String joinmode;         //赠品付款模式  0表示赠品零付款 1表示赠品要付款
	String prcmode;          //价格折扣类型0原价  1固定价 2折扣 3立减 4券支付(目前无)
	double poplsj;           //价格折扣值  配合prcmode
	String memo;             //用于返回赠品备注信息
	String extjjg;           //给第三方字段使用 
	
	public String getGroup_select() {
		return group_select;
	}

	public void setGroup_select(String group_select) {
		this.group_select = group_select;
	}

	public String getExtjjg() {
		return extjjg;
	}

	public void setExtjjg(String extjjg) {
		this.extjjg = extjjg;
	}

	public String getRelate() {
		return relate;
	}

	public void setRelate(String relate) {
		this.relate = relate;
	}

	public int getGroup() {
		return group;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getBase_qty() {
		return base_qty;
	}

	public void setBase_qty(double base_qty) {
		this.base_qty = base_qty;
	}

	public double getLimit_qty() {
		return limit_qty;
	}

	public void setLimit_qty(double limit_qty) {
		this.limit_qty = limit_qty;
	}

	public double getMax_qty() {
		return max_qty;
	}

	public void setMax_qty(double max_qty) {
		this.max_qty = max_qty;
	}
	
	public long getSeqno() {
		return seqno;
	}

	public void setSeqno(long seqno) {
		this.seqno = seqno;
	}

	public String getCodemode() {
		return codemode;
	}

	public void setCodemode(String codemode) {
		this.codemode = codemode;
	}

	public JSONObject getCodejson() {
		return codejson;
	}

	public void setCodejson(JSONObject codejson) {
		this.codejson = codejson;
	}

	public String getJoinmode() {
		return joinmode;
	}

	public void setJoinmode(String joinmode) {
		this.joinmode = joinmode;
	}
	
	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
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

	public long getEvent_id() {
		return event_id;
	}

	public void setEvent_id(long event_id) {
		this.event_id = event_id;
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

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
