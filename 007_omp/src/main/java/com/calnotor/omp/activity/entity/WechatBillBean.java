/*
 * Holds one WeChat Pay bill record per instance, stored in the MongoDB collection wechat_bill
 * through the Spring Data @Document mapping. Each column is a plain snake_case field whose getter
 * and setter read and write it directly, with no conversion or checks. Money columns are boxed
 * Double, so an amount that is never filled stays null, while text columns such as rate stay
 * strings. Bean Validation annotations set the rules for the record key and the enterprise id
 * whenever an instance is validated.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 
 * @Description:用于封装微信导出的excel
 */
@Document(collection = "wechat_bill")
public class WechatBillBean extends AbstractEntityBean{

	private static final long serialVersionUID = -7870262007257166495L;
	/**
	 * Spells the record-key field name as a string for code in this package, so it has to stay
	 * equal to the ph_key field name if that field is ever renamed.
	 */
	static final String ID_KEY = "ph_key";
	
	/*记录ID*/
	@Min(value=1)
	private long ph_key;
	
	/*所属企业*/
	@NotNull
	private long ent_id;
	
	/*交易时间*/
	private Date bill_date;
	
	/**公众账号ID*/
	private String app_id;
	
	/**商户号*/
	private String business_id;
	
	/**子商户号，只在服务商模式下存在*/
	private String sbusiness_id;
	
	/**设备号*/
	private String term_id;
	
	/**微信订单号*/
	private String wx_pay_no;
	
	/**商户订单号*/
	private String business_document_no;
	
	/**用户标识*/
	private String user_openid;
	
	/**交易类型*/
	private String trans_mode;
	
	/**交易状态*/
	private String trans_status;
	
	/**付款银行*/
	private String pay_bank;
	
	/**货币*/
	private String pay_code;
	
	/**应结订单金额*/
	private Double ought_pay;
	
	/**代金券金额*/
	private Double coupon_amount;
	
	/**微信退款单号*/
	private String wx_refund_no;
	
	/**商户退款单号*/
	private String business_refund_no;
	
	/**退款金额*/
	private Double refund_money;
	
	/**充值券退款金额*/
	private Double coupon_money;
	
	/**退款类型*/
	private String refund_mode;
	
	/**退款状态*/
	private String refund_status;
	
	/**商品名称*/
	private String goods_code;
	
	/**商户数据包*/
	private String business_no;
	
	/**手续费*/
	private Double fee;
	
	/**费率*/
	private String rate;
	
	/**订单金额*/
	private Double budget_amount;
	
	/**申请退款金额*/
	private Double refund_amount;
	
	/**备注*/
	private String remark;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public long getEnt_id() {
		return ent_id;
	}

	/**
	 * Overrides the base-class setter so the id is written to this class's own ent_id field, the
	 * one getEnt_id reads back.
	 */
	@Override
	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	/**
	 * Returns the stored Date object itself rather than a copy, so a caller that changes it also
	 * changes this bean's trade time.
	 */
	public Date getBill_date() {
		return bill_date;
	}

	public void setBill_date(Date bill_date) {
		this.bill_date = bill_date;
	}

	public String getApp_id() {
		return app_id;
	}

	public void setApp_id(String app_id) {
		this.app_id = app_id;
	}

	public String getBusiness_id() {
		return business_id;
	}

	public void setBusiness_id(String business_id) {
		this.business_id = business_id;
	}

	public String getSbusiness_id() {
		return sbusiness_id;
	}

	public void setSbusiness_id(String sbusiness_id) {
		this.sbusiness_id = sbusiness_id;
	}

	public String getTerm_id() {
		return term_id;
	}

	public void setTerm_id(String term_id) {
		this.term_id = term_id;
	}

	public String getWx_pay_no() {
		return wx_pay_no;
	}

	public void setWx_pay_no(String wx_pay_no) {
		this.wx_pay_no = wx_pay_no;
	}

	public String getBusiness_document_no() {
		return business_document_no;
	}

	public void setBusiness_document_no(String business_document_no) {
		this.business_document_no = business_document_no;
	}

	public String getUser_openid() {
		return user_openid;
	}

	public void setUser_openid(String user_openid) {
		this.user_openid = user_openid;
	}

	public String getTrans_mode() {
		return trans_mode;
	}

	public void setTrans_mode(String trans_mode) {
		this.trans_mode = trans_mode;
	}

	public String getTrans_status() {
		return trans_status;
	}

	public void setTrans_status(String trans_status) {
		this.trans_status = trans_status;
	}

	public String getPay_bank() {
		return pay_bank;
	}

	public void setPay_bank(String pay_bank) {
		this.pay_bank = pay_bank;
	}

	public String getPay_code() {
		return pay_code;
	}

	public void setPay_code(String pay_code) {
		this.pay_code = pay_code;
	}

	/**
	 * Amount getters return boxed Double, so an amount never set comes back null, and unboxing it
	 * into a double throws NullPointerException; callers summing amounts must check for null
	 * first.
	 */
	public Double getOught_pay() {
		return ought_pay;
	}

	public void setOught_pay(Double ought_pay) {
		this.ought_pay = ought_pay;
	}

	public Double getCoupon_amount() {
		return coupon_amount;
	}

	public void setCoupon_amount(Double coupon_amount) {
		this.coupon_amount = coupon_amount;
	}

	public String getWx_refund_no() {
		return wx_refund_no;
	}

	public void setWx_refund_no(String wx_refund_no) {
		this.wx_refund_no = wx_refund_no;
	}

	public String getBusiness_refund_no() {
		return business_refund_no;
	}

	public void setBusiness_refund_no(String business_refund_no) {
		this.business_refund_no = business_refund_no;
	}

	public Double getRefund_money() {
		return refund_money;
	}

	public void setRefund_money(Double refund_money) {
		this.refund_money = refund_money;
	}

	public Double getCoupon_money() {
		return coupon_money;
	}

	public void setCoupon_money(Double coupon_money) {
		this.coupon_money = coupon_money;
	}

	public String getRefund_mode() {
		return refund_mode;
	}

	public void setRefund_mode(String refund_mode) {
		this.refund_mode = refund_mode;
	}

	public String getRefund_status() {
		return refund_status;
	}

	public void setRefund_status(String refund_status) {
		this.refund_status = refund_status;
	}

	public String getGoods_code() {
		return goods_code;
	}

	public void setGoods_code(String goods_code) {
		this.goods_code = goods_code;
	}

	public String getBusiness_no() {
		return business_no;
	}

	public void setBusiness_no(String business_no) {
		this.business_no = business_no;
	}

	public Double getFee() {
		return fee;
	}

	public void setFee(Double fee) {
		this.fee = fee;
	}

	/**
	 * The rate is kept as whatever text it was set with rather than as a number, so any arithmetic
	 * on it needs parsing first.
	 */
	public String getRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public Double getBudget_amount() {
		return budget_amount;
	}

	public void setBudget_amount(Double budget_amount) {
		this.budget_amount = budget_amount;
	}

	public Double getRefund_amount() {
		return refund_amount;
	}

	public void setRefund_amount(Double refund_amount) {
		this.refund_amount = refund_amount;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
	
}
