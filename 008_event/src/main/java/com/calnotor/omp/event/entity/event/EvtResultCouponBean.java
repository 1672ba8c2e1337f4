/*
 * Describes one coupon result of an event, stored by Spring Data MongoDB in the
 * m$eventresultcoupon collection and carrying several long identifiers such as evt_id, policy_id
 * and ladder_id. Most of the class is getters and setters that store values unchanged, so the
 * codes listed in the field comments are not enforced here. Unlike EvtMainBean, clone does not use
 * Object.clone. It builds the copy by turning this bean into a fastjson string and parsing that
 * string back into a new instance.
 */
package com.calnotor.omp.event.entity.event;

import com.alibaba.fastjson.JSON;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.Utils;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="m$eventresultcoupon")
public class EvtResultCouponBean extends EvtBaseBean{

	private static final long serialVersionUID = 1021704665000923066L;

	/**
	 * The long id fields default to 0 when unset, so a bean that has not been filled in reports 0
	 * rather than null for seqno, evt_id, evt_scd, policy_id and ladder_id.
	 */
	long seqno;

	long evt_id;

	String corp_id;

	long evt_scd;

	long policy_id;

	long ladder_id;

	String resulttype ;

	//券来源渠道
	String pay_type;
	//券代码
	String pay_code;
	String pay_name;

	//cop_type   00-41303单券,01-41601组合券
	String cop_type;

	//计算方式: 1-按活动循环,2-单次,3-按循环次数,4-最多次数循环,5-组合循环,z-组合单次
	String calc_mode;

    //使用等级条件
	double  use_levelje;

	//使用条件金额
	double use_condje;

	//使用价格限制金额
	double use_prclimit;

	//使用行互斥: 0-不互斥,1-互斥
	String use_mutex;

	//面值方式 0-指定面值,1-任意面值
	String cop_faceval_mode;

	//该券的面值
  	double cop_faceval;

	//赠送数量
	int cop_zs;

	//赠送金额
  	double cop_je;


	//赠送金额上限值
  	double cop_je2;
  	
  	//抵现金额
  	double pot_cashje;
  	//抵現比例
  	double pot_cashrate;
  	/**
  	 * pot_isrebate and pot_expiremode are plain strings that are stored and returned unchanged;
  	 * this class defines and checks no allowed values for them.
  	 */
  	String pot_isrebate;
  	
  	String pot_expiremode;

	//最多赠送数量
	int cop_maxzs;
	//最多赠送金额
  	double cop_maxje;

  	//使用设定活动ids
	String gain_use_evt_id;
	//使用设定活动代码
	String gain_use_evt_scd;

  //使用设定范围: 00-全部,01-全在本商户使用,02-全在本收银
  	String gain_use_scope;



  	//滚动日期: E-为结束日期,S-为起始日期
  	String gain_time_type;

  	//滚动日期天数:-1为本月最后一天,-2为本季最后一天,-4为本年最后一天
  	int gain_days;
    //使用期效类型: 0-原来效期,1-设定结束时间
    String validity_mode;

  	//滚动起始日期天数,缺省为零
  	int validity_days;


	//使用期效固定起始时间
	String validity_sdate;

	//使用期效固定结束时间
	String validity_edate;

	/**
	 * validity_exttime is a string alongside validity_sdate and validity_edate; as with those,
	 * nothing here parses it, so its format is set by whoever writes it.
	 */
	String validity_exttime;

  	//卷的备注一
	String memo;


	/**
	 * cstr1 to cstr3 and nnum1 to nnum3 are persisted like the named fields and have getters and
	 * setters, but this class gives them no meaning.
	 */
	String cstr1;
	String cstr2;
	String cstr3;

	double nnum1;
	double nnum2;
	double nnum3;
	/**
	 * Spring Data's Transient leaves evt_level out of the stored document, so it is 0 in a bean
	 * just loaded from the collection and exists only for in-memory use.
	 */
	@Transient
	int evt_level;


	@Override
	public EvtResultCouponBean clone()   {
		// Converts this bean with Utils.toNormalJSONObject and serializes the result with
		// fastjson. StorageUtils.parseBeanObject then rebuilds a new EvtResultCouponBean from that
		// string. Which fields reach the copy depends on those conversions; a property they leave
		// out comes back at its default of 0, 0.0 or null. There is no try/catch, so an unchecked
		// exception from any step reaches the caller instead of producing null as
		// EvtMainBean.clone does.
		return StorageUtils.parseBeanObject(JSON.toJSONString(Utils.toNormalJSONObject(this)), EvtResultCouponBean.class);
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

	/**
	 * setCalc_mode stores the string as given; the mode codes in the field comment are not
	 * checked, so an unknown mode is kept as it is.
	 */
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

	/**
	 * use_condje and the other amounts are doubles, so decimal money values are held only
	 * approximately; for example 0.1 + 0.2 evaluates to 0.30000000000000004.
	 */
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

	/**
	 * setGain_days accepts any int, including the negative markers listed at the field (-1, -2,
	 * -4), so a negative value is not a plain day count.
	 */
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




	/**
	 * These accessors appear before the cop_gain_hall and cop_gain_nall fields they use, which are
	 * declared further down. Java allows this order, and since neither field is Transient, both
	 * are persisted like the others.
	 */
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

	String  cop_gain_hall;

	String  cop_gain_nall;


	public int getEvt_level() {
		return evt_level;
	}


	public void setEvt_level(int evt_level) {
		this.evt_level = evt_level;
	}


	public double getNnum1() {
		return nnum1;
	}


	public void setNnum1(double nnum1) {
		this.nnum1 = nnum1;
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
}
