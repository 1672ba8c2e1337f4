/*
 * Maps one scope row of a marketing policy to a MongoDB document through Spring Data: which goods,
 * brands, categories, tags or stores the policy covers, when it runs, its entry conditions and its
 * discount caps. Rows of one policy are tied together by evt_id and policy_id, and arranged by
 * itemgroup and grouprow, with relation telling how a row combines with the rest of its group.
 * getCodemode is the only getter that computes anything: when codemode is unset it derives a flag
 * string from the code columns. Fields marked @Transient hold working values for a calculation and
 * are not stored.
 */
package com.calnotor.omp.event.entity.event;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

//营销方案作用商品范围
@Document(collection = "m$eventscopeitem")
public class EvtScopeItemBean extends EvtBaseBean implements Serializable, Cloneable{

	/**
	 * Narrows the return type so callers need no cast. The copy is the one super.clone() makes,
	 * and no field is copied by hand here, so a mutable field such as groupcondlist is shared with
	 * the original unless a superclass copies it.
	 */
	@Override
	public EvtScopeItemBean clone() throws CloneNotSupportedException {
		return (EvtScopeItemBean) super.clone();
	}

	private static final String 	ID_KEY = "seqno";

	/**
	 * Keep this value unchanged so instances serialized earlier still deserialize; changing it
	 * makes Java serialization reject them.
	 */
	private static final long serialVersionUID = 2791015681973438804L;

	//商品营销范围
	long 	seqno;			//open	与工作流自增key 一样
	long 	evt_id;			//op copy	活动ID
	String 	corp_id;		//租户编号
	long 	evt_scd;		//相同方案，活动基于此进一步处理 scd
	long 	policy_id;		//op copy	营销方案id
	String policy_type;		//op copy	方案类型  01：普通组合  02：得券赠券 03：加价购 04:均摊券 05: 固定赠券  08:首次消费送积分 09:普通赠券
	String policy_group;    //op copy   方案组
	String relation;		//	与组内其他行关系[&,|]
	/**
	 * Together with grouprow this places the row inside the policy: rows that share itemgroup form
	 * one group, and relation joins each row to the rest of that group. Both are ints, so a row
	 * built without them sits in group 0, row 0.
	 */
	int 	itemgroup;		//org	组
	int 	grouprow;		//org	组内行序号
	/**
	 * Read through getCodemode, which replaces a null or empty value with flags derived from the
	 * code columns. The getter's result can therefore be a ten-character flag string rather than
	 * one of the single codes listed here.
	 */
	String 	codemode;		//config	条件模式  0-指定商品 1-指定品牌 2-指定品类 3-自定义编码 4-中台标签 5多属性
	String 	goods_code;		//config	商品编码
	String 	counter_code;	//ignore	柜组编码
	String 	gz_code;		//ignore	固资编码
	String 	brand_code;		//config	品牌编码
	String 	cate_code;		//config	品类编码
	String 	tag_code1;		//open	自定义标签-群组
	String 	tag_code2;		//open	自定义标签-:特区
	String 	tag_code3;		//config	自定义标签-亚组-商品所属的小组，如果是课组(商品：课，则对应课组)
	String 	tag_code4;		//config	特价标签-课组(商品所属课组)
	String 	tag_code5;		//config	自定义标签-品类小类(SysTypes:“GOODSCLS”)
	String 	org_code;		//config	门店编码
	String 	unit_code;		//config	单位属性(SysTypes:"UNIT")
	String 	joinmode;		//config	是否参与
	/**
	 * The dates and times are plain strings in the formats noted; this class neither parses nor
	 * validates them.
	 */
	String 	sta_date;		//op copy	起始日期	yyyyMMddHHmmss
	String 	end_date;		//op copy	结束日期	yyyyMMddHHmmss
	String 	sta_time;		//open	起始时间	HHmm
	String 	end_time;		//open	结束时间	HHmm
	String 	weeklist;		//open	工作日[周一,周二,周三,周四,周五,周六,周日] 1：周一  2：周二  3：周三  4：周四  5：周五  6：周六  7：周日
	String 	condmode;		//open	进入条件模式  ABCD中的   小写蓝 大写黑色
	/**
	 * These condition and cap amounts are doubles that read 0 when never set, and this class does
	 * not check their sign or range.
	 */
	double 	condsl;			//open	数量参与条件
	double 	condje;			//open	金额参与条件
	double 	popmax;			//open	优惠金额or优惠数量
	String 	poszsz;			//	计算目标 0: 零售价 1: 会员价 2: 积分价值
	double 	levelzkl;		//config	会员折扣率
	String 	prcmode;		//op copy	规则模式
	double 	poplsj;			//open	零售价优惠金额（运费专用）
	double 	pophyj;			//open	会员价优惠金额（运费专用）
	double 	poppfj;			//open	批发价优惠金额（运费专用）
	String 	poplsjfdff;		//open	零售价非打断方式[默认空：直接销售;1.更大折上折;2.乘除运算;D必打断]（运费专用）
	double 	poplsjzkfd;		//open	零售价优惠折扣分点（运费专用）
	String 	pophyjfdff;     //open	会员价非打断方式[默认空：直接销售;1.更大折上折;2.乘除运算;D必打断]（运费专用）
	double 	pophyjzkfd;     //open	会员价优惠折扣分点（运费专用）
	String 	poppfjfdff;     //open	批发价非打断方式[默认空：直接销售;1.更大折上折;2.乘除运算;D必打断]（运费专用）
	double 	poppfjzkfd;     //open	批发价优惠折扣分点（运费专用）
	String 	popmemo;		//config	优惠说明（冗余展示时用）
	String 	memo;			//config	说明
	String 	cstr1;			//ignore	扩展字段(R-PRICE原促销标志存放)
	String 	cstr2;			//ignore	扩展字段
	String 	cstr3;			//ignore	扩展字段
	String 	cstr4;			//ignore	扩展字段
	String 	monthdays;		//open	每月参与日期
	double 	nnum1;			//ignore	扩展字段
	double 	nnum2;			//ignore	扩展字段
	double 	nnum3;			//ignore	扩展字段

	/**
	 * The four caps apply per customer per day, per customer overall, per store per day and
	 * store-wide. Like the other numeric fields, each reads 0 when never set.
	 */
	double popmax_cons_day;//每个顾客每日最大优惠；
	double popmax_cons_tot;//每个顾客总最大优惠；
	double popmax_day;//店日最大优惠 ；
	double popmax_tot;//全店最大额优惠；

	@Transient
	List<Integer>  groupcondlist;  // 组条件
	@Transient
	double  	laddersl;		//级差营销本届优惠比例（旧）---
	@Transient
	double  	ladderje;		//级差营销本届优惠金额（旧）---
	@Transient
	double  	ladderpop;		//级差营销本届优惠金额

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
	/**
	 * Returns the stored codemode when it has text, and the derived flag string for null or "", so
	 * this getter does not return null. A stored value is returned as is, even when it does not
	 * match which code columns are filled.
	 */
	public String getCodemode() {
		if(this.codemode==null||this.codemode.isEmpty()){
			return getDefault();
		}else{
			return this.codemode;
		}
	}
	/**
	 * Builds one character per code column, in the fixed order of the array below. Example: a row
	 * with only cate_code and brand_code filled gives 0000011000, a row with only goods_code gives
	 * 0000000001, and a row with no codes gives ten zeros.
	 */
	private String getDefault(){
		// one flag per code column, tag_code5 first and goods_code last: '1' where the row holds a code
		String[] cols = {tag_code5, tag_code4, tag_code3, tag_code2, tag_code1, cate_code, brand_code, gz_code, counter_code, goods_code};
		StringBuilder mode = new StringBuilder();
		for (String col : cols) {
			// An empty string counts the same as null, so a column set to "" leaves its flag at 0.
			mode.append(col == null || col.isEmpty() ? '0' : '1');
		}
		return mode.toString();
	}
	/**
	 * Setting null or "" does not fix a mode. getCodemode then re-derives the mode from the code
	 * columns on every call, so later changes to those columns change its result.
	 */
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
	 * Returns the live list, not a copy. Because the field is transient, it is null after a reload
	 * until it is set again.
	 */
	public List<Integer> getGroupcondlist() {
		return groupcondlist;
	}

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

	public double getPopmax_cons_day() {
		return popmax_cons_day;
	}

	public void setPopmax_cons_day(double popmax_cons_day) {
		this.popmax_cons_day = popmax_cons_day;
	}

	public double getPopmax_cons_tot() {
		return popmax_cons_tot;
	}

	public void setPopmax_cons_tot(double popmax_cons_tot) {
		this.popmax_cons_tot = popmax_cons_tot;
	}

	public double getPopmax_day() {
		return popmax_day;
	}

	public void setPopmax_day(double popmax_day) {
		this.popmax_day = popmax_day;
	}

	public double getPopmax_tot() {
		return popmax_tot;
	}

	public void setPopmax_tot(double popmax_tot) {
		this.popmax_tot = popmax_tot;
	}

	public double getLadderpop() {
		return ladderpop;
	}

	public void setLadderpop(double ladderpop) {
		this.ladderpop = ladderpop;
	}

	public String getCstr4() {
		return cstr4;
	}

	public void setCstr4(String cstr4) {
		this.cstr4 = cstr4;
	}

	public String getMonthdays() {
		return monthdays;
	}

	public void setMonthdays(String monthdays) {
		this.monthdays = monthdays;
	}
}
