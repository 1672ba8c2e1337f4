/*
 * Holds one payment or change row of a sales bill for the saleorderpay MongoDB collection, adding
 * pay-method, amount, exchange-rate and coupon data to OrderBasicBean. Fields marked with Spring
 * Data's @Transient are not written to or read from the stored document, so they carry only
 * in-memory working values such as allocation progress, return-processing amounts and coupon
 * display details. Validation annotations take effect only when a Bean Validation validator runs
 * on the object; the setters do no checking. The class does no arithmetic: callers set amount,
 * money, rate and overage themselves, and clone delegates to the superclass to copy a row.
 */
package com.calnotor.omp.event.entity.order;

import com.alibaba.fastjson.JSONArray;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.Date;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 支付流水表
 */
@Document(collection = "saleorderpay")
public class OrderSellPayBean extends OrderBasicBean implements Serializable, Cloneable {

	private static final long serialVersionUID = 3337844654837540283L;

	// 顺序号
	long seqno;

	// 单据号
	String billno;

	// 支付序号
	@Min(1)
	int rowno;

	// 支付标志3.付款 4.找零
	@NotEmpty
	String flag;

	// 支付类型
	@NotEmpty
	String paytype;

	// 支付方式
	@NotEmpty
	String paycode;

	// 支付方式名称
	String payname;

	// 类型方式
	String coptype;

	// 支付账号
	String payno;

	// 备注信息
	String paymemo;

	// 支付汇率
	double rate;

	// 支付帐号
	@Transient
	String payaccountno;

	// 支付金额(用self,pay,本位币表示)
	@NotNull
	double amount;

	// 支付金额(用self,baseother,本位币*汇率表示)
	@NotNull
	double money;

	// 顾客交款（支付账号只能交款，少了可以补，多了需要找零）
	double overage;

	// 超额支付
	@Transient
	double overpay;

	// 顾客Id
	String consumers_id;

	// 优惠券组别
	String coupon_group;

	// 优惠券用券序号
	String coupon_event_scd;

	// 优惠券方案ID
	long coupon_event_id;

	// 优惠政策Id
	long coupon_policy_id;

	// 优惠券是否现金持有
	String coupon_is_cash;

	// 电子券发券表里的序列号
	long coupon_trace_seqno;

	// 优惠券余额（实时优惠券余额）
	double coupon_balance;

	// 优惠券名称
	@Transient
	String coupon_name;

	// 优惠券生效日期
	@Transient
	String coupon_eff_date;

	// 优惠券失效日期
	@Transient
	String coupon_exp_date;

	// 优惠券租户编码
	@Transient
	String coupon_tenant_code;

	// 优惠券使用说明
	@Transient
	String coupon_usedesc;

	// 支付ID
	String rownoid;

	// 原始支付序号
	@Transient
	int ori_rowno;

	// 支付剩余
	@Transient
	double remain_charge;

	// 优惠券互斥
	@Transient
	JSONArray coupon_mutex;

	// 电子券标签
	@Transient
	String coupon_tag;

	// 电子券pay的唯一标示
	@Transient
	String coupon_pay_token;

	// 是否已经分摊
	@Transient
	boolean already_allot;

	// 已经分摊金额
	@Transient
	double already_calc;

	// 是否按比例分摊付款方式支付
	@Transient
	boolean is_scoppay;

	// 原始单号,退货处理用
	@Transient
	String original_billno;

	// 原始付款金额,退货处理用
	@Transient
	double paymoney;

	// 可用缓存券号
	@Transient
	String cache_couponuse;

	// 排他折扣
	@Transient
	double exclusivezk;

	@Transient
	String batchid;

	/**
	 * zero is held as a String and is also left out of the stored document.
	 */
	@Transient
	String zero;

	// 券的媒介
	@Transient
	String media;

	// 营销市场
	String sale_market;

	// 营销日期
	Date sale_date;

	// 单据线下类型
	String dxtype;

	// 现金成本
	double cash_cost;

	// 成本金额
	@Transient
	double cost_overage;

	// 面值比例
	@Transient
	double scale;

	// 券面值
	@Transient
	double face_val;

	// 实收比例
	@Transient
	double billrate;

	// 所属计算参数
	@Transient
	String belongsto;

	// 原始品牌
	@Transient
	String srcbuid;

	// 优惠券部门
	@Transient
	String coupon_depaet;

	/**
	 * seqno is a primitive long, so an unset value reads as 0 rather than null.
	 */
	public void setSeqno(long seqno) {
		this.seqno = seqno;
	}

	public long getSeqno() {
		return seqno;
	}

	/**
	 * billno has no validation annotation on this class, so null or empty values are accepted.
	 */
	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getBillno() {
		return this.billno;
	}

	/**
	 * If no superclass overrides clone, Object.clone gives a shallow copy, so coupon_mutex and
	 * sale_date are the same objects in the original and the copy, and changing one changes the
	 * other.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// The exception is printed rather than rethrown, so on this path the caller receives
			// null and has to check for it before use.
			e.printStackTrace();
			return null;
		}
	}

	public int getRowno() {
		return rowno;
	}

	public void setRowno(int rowno) {
		this.rowno = rowno;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getPaytype() {
		return paytype;
	}

	public void setPaytype(String paytype) {
		this.paytype = paytype;
	}

	public String getPaycode() {
		return paycode;
	}

	public void setPaycode(String paycode) {
		this.paycode = paycode;
	}

	public String getPayname() {
		return payname;
	}

	public void setPayname(String payname) {
		this.payname = payname;
	}

	public String getPayno() {
		return payno;
	}

	public void setPayno(String payno) {
		this.payno = payno;
	}

	public String getPaymemo() {
		return paymemo;
	}

	public void setPaymemo(String paymemo) {
		this.paymemo = paymemo;
	}

	public double getRate() {
		return rate;
	}

	/**
	 * rate is stored as given; nothing here multiplies amount by it, so callers must keep money
	 * consistent with amount and rate.
	 */
	public void setRate(double rate) {
		this.rate = rate;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getMoney() {
		return money;
	}

	public void setMoney(double money) {
		this.money = money;
	}

	public double getOverage() {
		return overage;
	}

	/**
	 * overage is persisted, unlike overpay, so it survives a save and reload while overpay comes
	 * back as 0.
	 */
	public void setOverage(double overage) {
		this.overage = overage;
	}

	public String getConsumers_id() {
		return consumers_id;
	}

	public void setConsumers_id(String consumers_id) {
		this.consumers_id = consumers_id;
	}

	public String getCoupon_group() {
		return coupon_group;
	}

	public void setCoupon_group(String coupon_group) {
		this.coupon_group = coupon_group;
	}

	public String getCoupon_event_scd() {
		return coupon_event_scd;
	}

	public void setCoupon_event_scd(String coupon_event_scd) {
		this.coupon_event_scd = coupon_event_scd;
	}

	public long getCoupon_event_id() {
		return coupon_event_id;
	}

	public void setCoupon_event_id(long coupon_event_id) {
		this.coupon_event_id = coupon_event_id;
	}

	public long getCoupon_trace_seqno() {
		return coupon_trace_seqno;
	}

	public void setCoupon_trace_seqno(long coupon_trace_seqno) {
		this.coupon_trace_seqno = coupon_trace_seqno;
	}

	public double getCoupon_balance() {
		return coupon_balance;
	}

	public void setCoupon_balance(double coupon_balance) {
		this.coupon_balance = coupon_balance;
	}

	public String getCoptype() {
		return coptype;
	}

	public void setCoptype(String coptype) {
		this.coptype = coptype;
	}

	public long getCoupon_policy_id() {
		return coupon_policy_id;
	}

	public void setCoupon_policy_id(long coupon_policy_id) {
		this.coupon_policy_id = coupon_policy_id;
	}

	public boolean isAlready_allot() {
		return already_allot;
	}

	public void setAlready_allot(boolean already_allot) {
		this.already_allot = already_allot;
	}

	public JSONArray getCoupon_mutex() {
		return coupon_mutex;
	}

	/**
	 * Stores the given JSONArray reference itself, so later changes the caller makes to that array
	 * show up in this bean, and a clone shares it too.
	 */
	public void setCoupon_mutex(JSONArray coupon_mutex) {
		this.coupon_mutex = coupon_mutex;
	}

	public String getCoupon_pay_token() {
		return coupon_pay_token;
	}

	public void setCoupon_pay_token(String coupon_pay_token) {
		this.coupon_pay_token = coupon_pay_token;
	}

	public double getOverpay() {
		return overpay;
	}

	public void setOverpay(double overpay) {
		this.overpay = overpay;
	}

	public String getCoupon_is_cash() {
		return coupon_is_cash;
	}

	public void setCoupon_is_cash(String coupon_is_cash) {
		this.coupon_is_cash = coupon_is_cash;
	}

	public double getRemain_charge() {
		return remain_charge;
	}

	public void setRemain_charge(double remain_charge) {
		this.remain_charge = remain_charge;
	}

	public double getCash_cost() {
		return cash_cost;
	}

	public void setCash_cost(double cash_cost) {
		this.cash_cost = cash_cost;
	}

	public String getSale_market() {
		return sale_market;
	}

	public void setSale_market(String sale_market) {
		this.sale_market = sale_market;
	}

	public Date getSale_date() {
		return sale_date;
	}

	/**
	 * Keeps the caller's Date instance, so mutating that Date afterwards changes this bean's
	 * sale_date.
	 */
	public void setSale_date(Date sale_date) {
		this.sale_date = sale_date;
	}

	public int getOri_rowno() {
		return ori_rowno;
	}

	public void setOri_rowno(int ori_rowno) {
		this.ori_rowno = ori_rowno;
	}

	public String getRownoid() {
		return rownoid;
	}

	public void setRownoid(String rownoid) {
		this.rownoid = rownoid;
	}

	/**
	 * Although the letter after get is lowercase, JavaBeans introspection still derives the
	 * property name already_calc from this method.
	 */
	public double getalready_calc() {
		return already_calc;
	}

	public void setalready_calc(double already_calc) {
		this.already_calc = already_calc;
	}

	/**
	 * The capital G means JavaBeans introspection does not treat this as a getter for is_scoppay,
	 * so JSON or bean-copy tools that rely on get/is prefixes see only setis_scoppay; check
	 * callers before renaming.
	 */
	public boolean Getis_scoppay() {
		return is_scoppay;
	}

	public void setis_scoppay(boolean is_scoppay) {
		this.is_scoppay = is_scoppay;
	}

	public String getDxtype() {
		return dxtype;
	}

	public void setDxtype(String dxtype) {
		this.dxtype = dxtype;
	}

	public String getOriginal_billno() {
		return original_billno;
	}

	public void setOriginal_billno(String original_billno) {
		this.original_billno = original_billno;
	}

	public double getPaymoney() {
		return paymoney;
	}

	public void setPaymoney(double paymoney) {
		this.paymoney = paymoney;
	}

	public String getPayaccountno() {
		return payaccountno;
	}

	public void setPayaccountno(String payaccountno) {
		this.payaccountno = payaccountno;
	}

	public double getExclusivezk() {
		return exclusivezk;
	}

	public void setExclusivezk(double exclusivezk) {
		this.exclusivezk = exclusivezk;
	}

	public String getBatchid() {
		return batchid;
	}

	public void setBatchid(String batchid) {
		this.batchid = batchid;
	}

	public String getZero() {
		return zero;
	}

	public void setZero(String zero) {
		this.zero = zero;
	}

	public String getMedia() {
		return media;
	}

	public void setMedia(String media) {
		this.media = media;
	}

	public double getScale() {
		return scale;
	}

	/**
	 * scale, face_val and billrate are transient doubles that read as 0.0 after loading from the
	 * collection until they are set again.
	 */
	public void setScale(double scale) {
		this.scale = scale;
	}

	public double getFace_val() {
		return face_val;
	}

	public void setFace_val(double face_val) {
		this.face_val = face_val;
	}

	public double getBillrate() {
		return billrate;
	}

	public void setBillrate(double billrate) {
		this.billrate = billrate;
	}

	public double getCost_overage() {
		return cost_overage;
	}

	public void setCost_overage(double cost_overage) {
		this.cost_overage = cost_overage;
	}

	public String getCoupon_tag() {
		return coupon_tag;
	}

	public void setCoupon_tag(String coupon_tag) {
		this.coupon_tag = coupon_tag;
	}

	public String getCoupon_name() {
		return coupon_name;
	}

	public void setCoupon_name(String coupon_name) {
		this.coupon_name = coupon_name;
	}

	public String getCoupon_eff_date() {
		return coupon_eff_date;
	}

	public void setCoupon_eff_date(String coupon_eff_date) {
		this.coupon_eff_date = coupon_eff_date;
	}

	public String getCoupon_exp_date() {
		return coupon_exp_date;
	}

	public void setCoupon_exp_date(String coupon_exp_date) {
		this.coupon_exp_date = coupon_exp_date;
	}

	public String getCoupon_tenant_code() {
		return coupon_tenant_code;
	}

	public void setCoupon_tenant_code(String coupon_tenant_code) {
		this.coupon_tenant_code = coupon_tenant_code;
	}

	public String getCoupon_usedesc() {
		return coupon_usedesc;
	}

	public void setCoupon_usedesc(String coupon_usedesc) {
		this.coupon_usedesc = coupon_usedesc;
	}

	public String getBelongsto() {
		return belongsto;
	}

	public void setBelongsto(String belongsto) {
		this.belongsto = belongsto;
	}

	public String getSrcbuid() {
		return srcbuid;
	}

	public void setSrcbuid(String srcbuid) {
		this.srcbuid = srcbuid;
	}

	public String getCoupon_depaet() {
		return coupon_depaet;
	}

	/**
	 * coupon_depaet is transient, so it is never stored with the payment row.
	 */
	public void setCoupon_depaet(String coupon_depaet) {
		this.coupon_depaet = coupon_depaet;
	}
}
