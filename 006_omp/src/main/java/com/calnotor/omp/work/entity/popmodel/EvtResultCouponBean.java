/*
 * Maps one coupon result row of an activity policy to the meventresultcoupon MongoDB collection,
 * extending the promotion base bean. A row ties itself to an activity, policy and ladder, then
 * carries the payment it applies to, how the coupon is valued and capped, how and when it is
 * issued, its validity window, the pot_* settings and two spare extension fields. Every value
 * passes through a plain getter and setter; only evt_level is marked @Transient, so it lives on
 * the in-memory bean and is never written to or read from the collection.
 */
package com.calnotor.omp.work.entity.popmodel;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "meventresultcoupon")
public class EvtResultCouponBean extends EvtBaseBean{

	private static final long serialVersionUID = 1021704665000923066L;

	/*
	 * m$eventresultcoupon 政策套券结果表
	 */
	long seqno;                  //流水号
	long evt_id;                 //活动ID
	String corp_id;              //公众号ID
	long evt_scd;                //活动编号
	long policy_id;              //活动政策ID
	long ladder_id;              //阶梯ID
	String resulttype;           //发券种类
	String pay_type;             //支付类别
	String pay_code;             //支付代码
	String pay_name;             //支付信息 
	String cop_type;             //政策券类型
	String calc_mode;            //计算模式
	/**
	 * use_levelje, use_condje and use_prclimit are doubles that read 0.0 until set, so a row with
	 * no threshold stored looks the same as one with a zero threshold.
	 */
	double use_levelje;          //使用前置金额
	double use_condje;           //使用条件金额
	double use_prclimit;         //使用条件折扣率
	String use_mutex;            //使用排它号
	String cop_faceval_mode;     //政策券面值方式 
	/**
	 * Held beside cop_faceval_mode; nothing here derives the value from the mode or checks that
	 * the two agree.
	 */
	double cop_faceval;          //政策券面值
	/**
	 * The counts (cop_zs, cop_maxzs, gain_days, validity_days) are ints while amounts and rates
	 * are doubles, which carry binary rounding: 0.1 + 0.2 gives 0.30000000000000004, so sums of
	 * these fields should not be compared for exact equality.
	 */
	int cop_zs;                  //政策券次数
	double cop_je;               //政策券金额
	double cop_je2;              //政策券金额2
	int cop_maxzs;               //政策券最大次数
	double cop_maxje;            //政策券最大金额
	String cop_gain_hall;        //线下发放方式
	String cop_gain_nall;        //线上发放方式
	/**
	 * pot_cashje and pot_cashrate are independent doubles; nothing here derives one from the
	 * other.
	 */
	double pot_cashje;           //返现金额
	double pot_cashrate;         //返现折算率
	double pot_maxje;            //拆分最大面额
	String pot_isrebate;         //拆分退货标志
	String pot_expiremode;       //拆分有效期类型
	/**
	 * gain_use_evt_id and gain_use_evt_scd are Strings although evt_id and evt_scd are longs, so
	 * matching them against another activity's keys needs a conversion such as
	 * Long.toString(evt_id).
	 */
	String gain_use_evt_id;      //指定产生活动ID  
	String gain_use_evt_scd;     //指定产生活动编码
	String gain_use_scope;       //赠券使用范围
	String gain_time_type;       //即时发放标志
	int gain_days;               //延时使用天数 
	String validity_mode;        //有效期类型
	int validity_days;           //有效天数   
	/**
	 * The validity bounds and validity_exttime are text, not dates; nothing here parses or orders
	 * them.
	 */
	String validity_sdate;       //开始时间  
	String validity_edate;       //结束时间 
	String validity_exttime;     //有效期延长时间
	String memo;                 //备注
	/**
	 * cstr1 and nnum1 are open extension slots, persisted like the other fields.
	 */
	String cstr1;                //扩展字段1
	double nnum1;                //扩展数字1      
	
	@Transient
	int evt_level;               //活动级别
	
	/**
	 * The extension accessors come first but behave like the rest, with no conversion or
	 * defaulting beyond Java's null and 0.0.
	 */
	public String getCstr1() {
		return cstr1;
	}
	public void setCstr1(String cstr1) {
		this.cstr1 = cstr1;
	}
	public double getNnum1() {
		return nnum1;
	}
	public void setNnum1(double nnum1) {
		this.nnum1 = nnum1;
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
	public long getLadder_id() {
		return ladder_id;
	}
	public void setLadder_id(long ladder_id) {
		this.ladder_id = ladder_id;
	}
	public String getResulttype() {
		return resulttype;
	}
	public void setResulttype(String resulttype) {
		this.resulttype = resulttype;
	}
	public String getPay_type() {
		return pay_type;
	}
	public void setPay_type(String pay_type) {
		this.pay_type = pay_type;
	}
	public String getPay_code() {
		return pay_code;
	}
	public void setPay_code(String pay_code) {
		this.pay_code = pay_code;
	}
	public String getPay_name() {
		return pay_name;
	}
	public void setPay_name(String pay_name) {
		this.pay_name = pay_name;
	}
	public String getCop_type() {
		return cop_type;
	}
	public void setCop_type(String cop_type) {
		this.cop_type = cop_type;
	}
	public String getCalc_mode() {
		return calc_mode;
	}
	public void setCalc_mode(String calc_mode) {
		this.calc_mode = calc_mode;
	}
	public double getUse_levelje() {
		return use_levelje;
	}
	public void setUse_levelje(double use_levelje) {
		this.use_levelje = use_levelje;
	}
	public double getUse_condje() {
		return use_condje;
	}
	public void setUse_condje(double use_condje) {
		this.use_condje = use_condje;
	}
	public double getUse_prclimit() {
		return use_prclimit;
	}
	public void setUse_prclimit(double use_prclimit) {
		this.use_prclimit = use_prclimit;
	}
	public String getUse_mutex() {
		return use_mutex;
	}
	public void setUse_mutex(String use_mutex) {
		this.use_mutex = use_mutex;
	}
	public String getCop_faceval_mode() {
		return cop_faceval_mode;
	}
	public void setCop_faceval_mode(String cop_faceval_mode) {
		this.cop_faceval_mode = cop_faceval_mode;
	}
	public double getCop_faceval() {
		return cop_faceval;
	}
	public void setCop_faceval(double cop_faceval) {
		this.cop_faceval = cop_faceval;
	}
	public int getCop_zs() {
		return cop_zs;
	}
	public void setCop_zs(int cop_zs) {
		this.cop_zs = cop_zs;
	}
	public double getCop_je() {
		return cop_je;
	}
	public void setCop_je(double cop_je) {
		this.cop_je = cop_je;
	}
	public double getCop_je2() {
		return cop_je2;
	}
	public void setCop_je2(double cop_je2) {
		this.cop_je2 = cop_je2;
	}
	public double getPot_cashje() {
		return pot_cashje;
	}
	public void setPot_cashje(double pot_cashje) {
		this.pot_cashje = pot_cashje;
	}
	public int getCop_maxzs() {
		return cop_maxzs;
	}
	public void setCop_maxzs(int cop_maxzs) {
		this.cop_maxzs = cop_maxzs;
	}
	public double getCop_maxje() {
		return cop_maxje;
	}
	public void setCop_maxje(double cop_maxje) {
		this.cop_maxje = cop_maxje;
	}
	public String getGain_use_evt_id() {
		return gain_use_evt_id;
	}
	public void setGain_use_evt_id(String gain_use_evt_id) {
		this.gain_use_evt_id = gain_use_evt_id;
	}
	public String getGain_use_evt_scd() {
		return gain_use_evt_scd;
	}
	public void setGain_use_evt_scd(String gain_use_evt_scd) {
		this.gain_use_evt_scd = gain_use_evt_scd;
	}
	public String getValidity_mode() {
		return validity_mode;
	}
	public void setValidity_mode(String validity_mode) {
		this.validity_mode = validity_mode;
	}
	public String getValidity_sdate() {
		return validity_sdate;
	}
	public void setValidity_sdate(String validity_sdate) {
		this.validity_sdate = validity_sdate;
	}
	public String getValidity_edate() {
		return validity_edate;
	}
	public void setValidity_edate(String validity_edate) {
		this.validity_edate = validity_edate;
	}
	public String getGain_use_scope() {
		return gain_use_scope;
	}
	public void setGain_use_scope(String gain_use_scope) {
		this.gain_use_scope = gain_use_scope;
	}
	public String getGain_time_type() {
		return gain_time_type;
	}
	public void setGain_time_type(String gain_time_type) {
		this.gain_time_type = gain_time_type;
	}
	public int getGain_days() {
		return gain_days;
	}
	public void setGain_days(int gain_days) {
		this.gain_days = gain_days;
	}
	public int getValidity_days() {
		return validity_days;
	}
	public void setValidity_days(int validity_days) {
		this.validity_days = validity_days;
	}
	public String getValidity_exttime() {
		return validity_exttime;
	}
	public void setValidity_exttime(String validity_exttime) {
		this.validity_exttime = validity_exttime;
	}
	public String getPot_isrebate() {
		return pot_isrebate;
	}
	public void setPot_isrebate(String pot_isrebate) {
		this.pot_isrebate = pot_isrebate;
	}
	public String getPot_expiremode() {
		return pot_expiremode;
	}
	public void setPot_expiremode(String pot_expiremode) {
		this.pot_expiremode = pot_expiremode;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public double getPot_cashrate() {
		return pot_cashrate;
	}
	public void setPot_cashrate(double pot_cashrate) {
		this.pot_cashrate = pot_cashrate;
	}
	public String getCop_gain_hall() {
		return cop_gain_hall;
	}
	public void setCop_gain_hall(String cop_gain_hall) {
		this.cop_gain_hall = cop_gain_hall;
	}
	public String getCop_gain_nall() {
		return cop_gain_nall;
	}
	public void setCop_gain_nall(String cop_gain_nall) {
		this.cop_gain_nall = cop_gain_nall;
	}
	public int getEvt_level() {
		return evt_level;
	}
	public void setEvt_level(int evt_level) {
		this.evt_level = evt_level;
	}
	/**
	 * pot_maxje reads 0.0 until set, the same as an explicit zero.
	 */
	public double getPot_maxje() {
		return pot_maxje;
	}
	public void setPot_maxje(double pot_maxje) {
		this.pot_maxje = pot_maxje;
	}
	
}
