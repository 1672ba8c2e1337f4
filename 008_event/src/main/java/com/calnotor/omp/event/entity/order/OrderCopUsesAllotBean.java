/*
 * Records each coupon used in paying for a sale as one row in the MongoDB collection
 * saleorderusecoupon. Each row is tied to its goods row, payment row and pay code, with the amount
 * used, the original face value, the card flag and the cost deduction rate. The coupon class,
 * discount scale, cache flag, policy symbol and coupon department are Spring Data @Transient: they
 * exist only on the in-memory bean and are not written to MongoDB. As in the gift bean, rowno is
 * written through setRowno and read through getGoodsrow, and copies come from the superclass
 * clone.
 */
package com.calnotor.omp.event.entity.order;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 对应表：saleorderusecoupon（目前为集合）
 * memo 数据库备注：	coupon_group优惠券组（组内优惠券同时使用），coupon_type优惠券类型，
 * 					seqno主键自增，billno、rowno预留；pay_rowno支付明细对应的支付行号 ； khflag 主卡副卡标志 ; rownoid 优惠券实际使用行关联ID
 */
@Document(collection="saleorderusecoupon")
public class OrderCopUsesAllotBean extends OrderBasicBean implements Serializable,Cloneable{

	private static final long serialVersionUID = -5579234162442644449L;

	long seqno;

	String billno;

	/**
	 * Primitive int, so an unset goods row number reads as 0.
	 */
	int rowno;

	/**
	 * 支付行号
	 */
	int pay_rowno;

	/**
	 * 优惠券策略组号（组内优惠券同时使用 )
	 */
	String coupon_group;

	/**
	 * 优惠券类型（某一活动使用的那个优惠券）
	 */
	String coupon_type;

	/**
	 * 本次优惠券使用的实际金额
	 */
	double amount;

	/**
	 * 本次使用的优惠券原面额,原金额=0表示使用折扣券
	 */
	double oriamount;

	/**
	 * 活动号
	 */
	long event_id;

	/**
	 * 优惠券使用政策id
	 */
	long policy_id;

	/**
	 * 支付编码
	 */
	String pay_code;

	/**
	 * 主副卡标记（0 主卡 1 副卡）
	 */
	String khflag;

	/**
	 * 商品行ID
	 */
	String rownoid;

	/**
	 * 优惠券类型（分为 现金券，商品券）
	 */
	@Transient
	String coupon_class;

	/**
	 * 券扣率，打折券才有
	 */
	@Transient
	double scale;

	/**
	 * 支付成本倒扣率（钱款倒扣成本缩多少）
	 */
	double cash_cost;

	/**
	 * 缓存标记（CANCEL- 对应用券冲正来冲对应的优抵券；BACK-对应用退货来冲对应的优抵券）
	 */
	@Transient
	String flag;

	/**
	 * 政策类型代号（便于前台弹出不同提示信息）
	 */
	@Transient
	String policy_symbol;
	
	/**
     * 券类型部门档（coupontype表的depart字段）
     */
	@Transient
	String coupon_depaet;
	
	/**
	 * 营销编号
	 */
	String sale_market;

	
	/**
	 * 销售日期,把销售日期也暂时存放进去，冲正接口会用到
	 */
	Date sale_date;
	
	public void setSeqno(long seqno) {
		this.seqno = seqno;
	}

	public long getSeqno() {
		return this.seqno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getBillno() {
		return this.billno;
	}

	public void setRowno(int rowno) {
		this.rowno = rowno;
	}

	/**
	 * Returns rowno, but by JavaBeans naming the readable property is goodsrow while the writable
	 * one is rowno, so getter-based serializers show goodsrow.
	 */
	public int getGoodsrow() {
		return this.rowno;
	}

	/**
	 * Delegates to the superclass clone and returns Object, so callers must cast. If
	 * CloneNotSupportedException is thrown, the trace is printed and null is returned.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	public int getPay_rowno() {
		return pay_rowno;
	}

	public void setPay_rowno(int pay_rowno) {
		this.pay_rowno = pay_rowno;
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

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	/**
	 * khflag is a String, so it must be compared as text ("0" or "1") and not as a number.
	 */
	public String getKhflag() {
		return khflag;
	}

	public void setKhflag(String khflag) {
		this.khflag = khflag;
	}

	public String getPay_code() {
		return pay_code;
	}

	public void setPay_code(String pay_code) {
		this.pay_code = pay_code;
	}

	/**
	 * oriamount is stored, but the discount scale that goes with a face value of 0 is transient. A
	 * discount-coupon row reloaded from MongoDB has oriamount 0 and scale 0.0.
	 */
	public double getOriamount() {
		return oriamount;
	}

	public void setOriamount(double oriamount) {
		this.oriamount = oriamount;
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

	public String getCoupon_class() {
		return coupon_class;
	}

	public void setCoupon_class(String coupon_class) {
		this.coupon_class = coupon_class;
	}

	/**
	 * scale is transient and defaults to 0.0 on a fresh or reloaded bean.
	 */
	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public String getRownoid() {
		return rownoid;
	}

	public void setRownoid(String rownoid) {
		this.rownoid = rownoid;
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

	public void setSale_date(Date sale_date) {
		this.sale_date = sale_date;
	}

	/**
	 * Unlike coupon_class and scale, cash_cost is persisted with the row.
	 */
	public double getCash_cost() {
		return cash_cost;
	}

	public void setCash_cost(double cash_cost) {
		this.cash_cost = cash_cost;
	}

	/**
	 * flag is transient. The CANCEL or BACK mark lives only on the in-memory bean and is lost once
	 * the row is saved and reloaded.
	 */
	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getPolicy_symbol() {
		return policy_symbol;
	}

	public void setPolicy_symbol(String policy_symbol) {
		this.policy_symbol = policy_symbol;
	}

	/**
	 * coupon_depaet is transient, so it must be filled in again after this row is read from
	 * MongoDB.
	 */
	public String getCoupon_depaet() {
		return coupon_depaet;
	}

	public void setCoupon_depaet(String coupon_depaet) {
		this.coupon_depaet = coupon_depaet;
	}
}
