/*
 * Holds the usable state of one coupon account for a calculation: identity and kind flags, money
 * amounts and limits, point-exchange settings, validity and issue dates, source-account fields,
 * usage texts, and a group of string-valued helper fields. Plain getters and setters store and
 * return values exactly as given, with no validation, defaults or derived fields. Any consistency
 * between amounts, dates and flags must therefore be kept by the callers that fill the bean.
 */
package com.calnotor.omp.event.entity.calc;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;
import java.util.Date;

/**
 * Every field is non-transient, so any object placed in a field, including the JSONArray and Date
 * values, is written out when the bean is Java-serialized. The fields are package-private, so
 * classes in this package can also change them directly.
 */
public class CalcOutputCouponUsesBean implements Serializable{

	/**
	 * Changing this value makes previously serialized instances fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 4289971345095875069L;

	/**
	 * No set of allowed modes is defined or checked here; the string is stored as given.
	 */
	String mode; // 模式

	String consumers_id; // 消费者标识

	String coupon_group; // 类别
	String coupon_type; // 类型
	/**
	 * These switches are strings, not booleans, and the setters accept any text. Readers must
	 * agree on the encoding used by whoever fills them.
	 */
	String coupon_need_pwd; // 启用密码
	String coupon_is_cash; // 是否购物券
	String coupon_allow_outpay; // 是否允许外部支付
	String coupon_repeat_use; // 是否重复使用
	String coupon_name; // 促销券名称
	String paycode; // 内部账号
	/**
	 * Event and policy ids are primitive longs that default to 0 when never set, so 0 and unset
	 * cannot be told apart.
	 */
	long coupon_event_scd;
	long coupon_event_id; 
	long coupon_policy_id; 
	/**
	 * Kept by reference: the setter stores the given array and the getter returns that same
	 * instance. Edits made through either side change the bean's list.
	 */
	JSONArray coupon_mutex; // 券互斥列表
    String coupon_tag; //标签
	
	String account; // 券号
	/**
	 * The three amounts are independent doubles. Setting balance does not adjust available, and no
	 * field is computed from another. Sums of these double values can carry binary rounding error.
	 */
	double available; // 可用金额
	double balance; // 券面余额
	double face_value; // 券面面额
	/**
	 * limitje is a double and limit is an int. Both start at 0, which the bean does not
	 * distinguish from a limit that was never set.
	 */
	double limitje; // 使用优惠额度
	int limit; // 使用数量
	/**
	 * According to its own comment, this one field carries two meanings. Nothing in the bean
	 * records which meaning a given value has.
	 */
	double rate; // 充值赠送比例 -- 则存放优惠额
	int point_exchange; // 积分兑换规则
	double point_exchange_money; // 积分兑换面额
	/**
	 * These are mutable java.util.Date objects stored and returned by reference, so changing a
	 * returned Date changes the bean.
	 */
	Date eff_date; // 生效时间
	Date exp_date; // 有效期
	String use_scope; // 使用范围
	String describe;
	
	/**
	 * The source-account fields are free strings set one by one; none is checked against the
	 * others.
	 */
	String src_accntno;// 指定账号卡号
	String src_buid;// 指定账号渠道
	String src_channel;//指定账号渠道
	String src_tenant_code;
	
	/**
	 * The cached JSON text is not parsed or refreshed here. It can fall out of step with the typed
	 * fields if those are changed later.
	 */
	String cache_couponuse;//缓存json
	double cash_cost;
	
	String simple_usage_desc; //用法说明
	String simple_usage_rule; //用法规则描述 ，json格式
	String simple_usage_tag; //标签名称

	String coupon_class; //'卡类别'
	
	/**
	 * issue_date is null and cond_amt is 0.0 until they are set.
	 */
	Date  issue_date  ;
	double  cond_amt;

	
	/**
	 * 辅助数据
	 */
	String lastpolicyid; // 最后使用的政策
	/**
	 * Numeric-looking helper values are stored as strings. They start as null rather than 0, and
	 * callers must parse them before doing arithmetic.
	 */
	String lastuseje; // 最后使用的金额
	String lastusezs; // 最后使用的赠送
	String point_maxexch; // 最大兑换积分
	String point_maxcash; // 最大兑换金额
	String point_maxexch_last; // 剩余兑换积分
	String point_maxcash_last; // 剩余兑换金额
	
	String accnt_ext;
	
	
	String status; //状态
	/**
	 * Accessor names keep the field names with their underscores. Bean tools derive property names
	 * from accessors, so renaming an accessor changes the key under which that value is read or
	 * written.
	 */
	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getCoupon_group() {
		return coupon_group;
	}

	public void setCoupon_group(String coupon_group) {
		this.coupon_group = coupon_group;
	}

	public String getCoupon_type() {
		return coupon_type;
	}

	public void setCoupon_type(String coupon_type) {
		this.coupon_type = coupon_type;
	}

	public long getCoupon_event_scd() {
		return coupon_event_scd;
	}

	public void setCoupon_event_scd(long coupon_event_scd) {
		this.coupon_event_scd = coupon_event_scd;
	}

	public long getCoupon_event_id() {
		return coupon_event_id;
	}

	public void setCoupon_event_id(long coupon_event_id) {
		this.coupon_event_id = coupon_event_id;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public double getAvailable() {
		return available;
	}

	public void setAvailable(double available) {
		this.available = available;
	}

	public double getFace_value() {
		return face_value;
	}

	public void setFace_value(double face_value) {
		this.face_value = face_value;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public int getPoint_exchange() {
		return point_exchange;
	}

	public void setPoint_exchange(int point_exchange) {
		this.point_exchange = point_exchange;
	}

	public double getPoint_exchange_money() {
		return point_exchange_money;
	}

	public void setPoint_exchange_money(double point_exchange_money) {
		this.point_exchange_money = point_exchange_money;
	}

	public JSONArray getCoupon_mutex() {
		return coupon_mutex;
	}

	public void setCoupon_mutex(JSONArray coupon_mutex) {
		this.coupon_mutex = coupon_mutex;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public String getCoupon_name() {
		return coupon_name;
	}

	public void setCoupon_name(String coupon_name) {
		this.coupon_name = coupon_name;
	}

	public long getCoupon_policy_id() {
		return coupon_policy_id;
	}

	public void setCoupon_policy_id(long coupon_policy_id) {
		this.coupon_policy_id = coupon_policy_id;
	}

	public Date getEff_date() {
		return eff_date;
	}

	public void setEff_date(Date eff_date) {
		this.eff_date = eff_date;
	}

	public Date getExp_date() {
		return exp_date;
	}

	public void setExp_date(Date exp_date) {
		this.exp_date = exp_date;
	}

	public String getCoupon_need_pwd() {
		return coupon_need_pwd;
	}

	public void setCoupon_need_pwd(String coupon_need_pwd) {
		this.coupon_need_pwd = coupon_need_pwd;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public String getPaycode() {
		return paycode;
	}

	public void setPaycode(String paycode) {
		this.paycode = paycode;
	}

	public String getCoupon_allow_outpay() {
		return coupon_allow_outpay;
	}

	public void setCoupon_allow_outpay(String coupon_allow_outpay) {
		this.coupon_allow_outpay = coupon_allow_outpay;
	}

	public String getCoupon_is_cash() {
		return coupon_is_cash;
	}

	public void setCoupon_is_cash(String coupon_is_cash) {
		this.coupon_is_cash = coupon_is_cash;
	}

	public String getUse_scope() {
		return use_scope;
	}

	public void setUse_scope(String use_scope) {
		this.use_scope = use_scope;
	}

	public String getLastpolicyid() {
		return lastpolicyid;
	}

	public void setLastpolicyid(String lastpolicyid) {
		this.lastpolicyid = lastpolicyid;
	}

	public String getLastuseje() {
		return lastuseje;
	}

	public void setLastuseje(String lastuseje) {
		this.lastuseje = lastuseje;
	}

	public String getLastusezs() {
		return lastusezs;
	}

	public void setLastusezs(String lastusezs) {
		this.lastusezs = lastusezs;
	}

	public String getPoint_maxexch() {
		return point_maxexch;
	}

	public void setPoint_maxexch(String point_maxexch) {
		this.point_maxexch = point_maxexch;
	}

	public String getPoint_maxcash() {
		return point_maxcash;
	}

	public void setPoint_maxcash(String point_maxcash) {
		this.point_maxcash = point_maxcash;
	}

	public String getPoint_maxexch_last() {
		return point_maxexch_last;
	}

	public void setPoint_maxexch_last(String point_maxexch_last) {
		this.point_maxexch_last = point_maxexch_last;
	}

	public String getPoint_maxcash_last() {
		return point_maxcash_last;
	}

	public void setPoint_maxcash_last(String point_maxcash_last) {
		this.point_maxcash_last = point_maxcash_last;
	}

	public String getConsumers_id() {
		return consumers_id;
	}

	public void setConsumers_id(String consumers_id) {
		this.consumers_id = consumers_id;
	}

	public double getLimitje() {
		return limitje;
	}

	public void setLimitje(double limitje) {
		this.limitje = limitje;
	}

	public String getSrc_accntno() {
		return src_accntno;
	}

	public void setSrc_accntno(String src_accntno) {
		this.src_accntno = src_accntno;
	}

	public String getSrc_buid() {
		return src_buid;
	}

	public void setSrc_buid(String src_buid) {
		this.src_buid = src_buid;
	}

	public String getSrc_channel() {
		return src_channel;
	}

	public void setSrc_channel(String src_channel) {
		this.src_channel = src_channel;
	}

	public String getCoupon_repeat_use() {
		return coupon_repeat_use;
	}

	public void setCoupon_repeat_use(String coupon_repeat_use) {
		this.coupon_repeat_use = coupon_repeat_use;
	}

	public double getCash_cost() {
		return cash_cost;
	}

	public void setCash_cost(double cash_cost) {
		this.cash_cost = cash_cost;
	}

	public String getAccnt_ext() {
		return accnt_ext;
	}

	public void setAccnt_ext(String accnt_ext) {
		this.accnt_ext = accnt_ext;
	}

	public String getCoupon_class() {
		return coupon_class;
	}

	public void setCoupon_class(String coupon_class) {
		this.coupon_class = coupon_class;
	}

	public String getCache_couponuse() {
		return cache_couponuse;
	}

	public void setCache_couponuse(String cache_couponuse) {
		this.cache_couponuse = cache_couponuse;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSimple_usage_desc() {
		return simple_usage_desc;
	}

	public void setSimple_usage_desc(String simple_usage_desc) {
		this.simple_usage_desc = simple_usage_desc;
	}

	public String getSimple_usage_rule() {
		return simple_usage_rule;
	}

	public void setSimple_usage_rule(String simple_usage_rule) {
		this.simple_usage_rule = simple_usage_rule;
	}

	public String getSimple_usage_tag() {
		return simple_usage_tag;
	}

	public void setSimple_usage_tag(String simple_usage_tag) {
		this.simple_usage_tag = simple_usage_tag;
	}

	public String getCoupon_tag() {
		return coupon_tag;
	}

	public void setCoupon_tag(String coupon_tag) {
		this.coupon_tag = coupon_tag;
	}

	public Date getIssue_date() {
		return issue_date;
	}

	public void setIssue_date(Date issue_date) {
		this.issue_date = issue_date;
	}

	public double getCond_amt() {
		return cond_amt;
	}

	public void setCond_amt(double cond_amt) {
		this.cond_amt = cond_amt;
	}

	public String getSrc_tenant_code() {
		return src_tenant_code;
	}

	public void setSrc_tenant_code(String src_tenant_code) {
		this.src_tenant_code = src_tenant_code;
	}
	
	

}
