/*
 * Records each coupon gifted by a sale as one row in the MongoDB collection saleordergaincoupon,
 * identified by event, policy, coupon group and coupon type, with quantity, market and sale date.
 * The fields marked Spring Data @Transient (policy type, gift basis, policy group, source flag,
 * deducted money, points-ratio switch, policy symbol, release rate, points ratio) are not written
 * to MongoDB. They only live on the in-memory bean while the gift is worked out. The row number is
 * written through setRowno but read through getGoodsRow. Copies come from the superclass clone.
 */
package com.calnotor.omp.event.entity.order;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * @Description : 销售赠券明细  对应表：saleordergaincoupon（目前为集合）
 * memo 数据库备注：coupon_group优惠券组（组内优惠券同时赠送），coupon_type优惠券类型，seqno主键自增，billno、rowno预留
 */
@Document(collection="saleordergaincoupon")
public class OrderCopGainAllotBean extends OrderBasicBean implements Serializable,Cloneable{

	
	private static final long serialVersionUID = -7742952587216882404L;

	/**
	 * Primitive long, so an unset sequence number reads as 0 rather than null.
	 */
	long seqno;

	String billno;

	/**
	 * Primitive int, so an unset row number reads as 0.
	 */
	int rowno;

	/**
	 * 活动号
	 */
	long event_id;

	/**
	 * 赠券政策id
	 */
	long policy_id;

	/**
	 * 优惠券策略组号（组内随机赠，组间均赠）
	 */
	String coupon_group;

	/**
	 * 优惠券类型（某一活动赠送的那个优惠券）
	 */
	String coupon_type;

	/**
	 * 优惠券名称
	 */
	String coupon_name;

	/**
	 * 优惠券大类（现金券 商品券）
	 */
	String coupon_class;

	/**
	 * 优惠券账号
	 */
	String coupon_account;

	/**
	 * 赠送数量
	 */
	double amount;

	/**
	 * 政策类型（买赠 积分返赠... 详见活动策略表）
	 */
	@Transient
	String policy_type;

	/**
	 * 赠券依据（参见活动策略表，赠券策略，1单据 2商品 3会员 4积分 5品牌）
	 */
	@Transient
	String gain_srcno;

	/**
	 * 赠券组（参见活动策略赠券组配置表）
	 */
	@Transient
	String policy_group;

	/**
	 * 标记来源（POSS - 金蝶赠送，POSP - 支付返券赠送）
	 */
	@Transient
	String flag;

	/**
	 * 实际抵扣金额（针对积分抵扣赠送优惠券比例赠送时才有用）
	 */
	@Transient
	double deduct_money;
	
	/**
	 * 是否按积分比例赠优惠券(0-否; 1-是：按积分比例赠)
	 */
	@Transient
	int payscopejf;

	/**
	 * 政策类型代号（便于前台弹出不同提示信息）
	 */
	@Transient
	String policy_symbol;
	
	/**
	 * 积分释放率（用于指定赠送积分券支付单收分时，如果是实时时间时，成功时计算的积分乘上积分释放率在返还给会员）默认值为1（钱赚完积分释放的比例）
	 */
	@Transient
	double jfl;
	
	/**
	 * 积分比例（积分抵扣金额*积分比例则是要返还的积分数）
	 */
	@Transient
	double jfbs;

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
	 * Reads rowno under another name. By JavaBeans naming the readable property is goodsRow while
	 * the writable one is rowno, so getter-based tools such as JSON serializers see goodsRow
	 * instead of rowno.
	 */
	public int getGoodsRow() {
		return this.rowno;
	}
	
	/**
	 * Delegates to the superclass clone and widens the return type to Object, so callers must
	 * cast. If CloneNotSupportedException is thrown, the stack trace is printed and null is
	 * returned, so callers get null rather than an exception.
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

	public String getPolicy_group() {
		return policy_group;
	}

	public void setPolicy_group(String policy_group) {
		this.policy_group = policy_group;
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

	public String getCoupon_account() {
		return coupon_account;
	}

	public void setCoupon_account(String coupon_account) {
		this.coupon_account = coupon_account;
	}

	public String getCoupon_name() {
		return coupon_name;
	}

	public void setCoupon_name(String coupon_name) {
		this.coupon_name = coupon_name;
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
	 * flag is transient, so the source mark set here is gone after this row is saved and read back
	 * from MongoDB.
	 */
	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getFlag() {
		return this.flag;
	}

	/**
	 * deduct_money is transient. It only matters while the gift is computed in memory and is not
	 * stored with the row.
	 */
	public double getDeduct_money() {
		return deduct_money;
	}

	public void setDeduct_money(double deduct_money) {
		this.deduct_money = deduct_money;
	}
	
	/**
	 * Takes an int flag where 1 means coupons are gifted in proportion to points. Being transient,
	 * it reads as 0 after a reload.
	 */
	public void setPayscopejf(int payscopejf) {
		this.payscopejf = payscopejf;
	}
	
	public int getPayscopejf() {
		return this.payscopejf;
	}
	
	/**
	 * policy_type and gain_srcno are transient. Code that reloads gift rows from MongoDB gets null
	 * for both.
	 */
	public String getPolicy_type() {
		return policy_type;
	}

	public void setPolicy_type(String policy_type) {
		this.policy_type = policy_type;
	}

	public String getGain_srcno() {
		return gain_srcno;
	}

	public void setGain_srcno(String gain_srcno) {
		this.gain_srcno = gain_srcno;
	}
	
	public String getPolicy_symbol() {
		return policy_symbol;
	}

	public void setPolicy_symbol(String policy_symbol) {
		this.policy_symbol = policy_symbol;
	}
	
	/**
	 * No initializer is shown for jfl, so a new instance holds 0.0 until setJfl is called.
	 */
	public double getJfl() {
		return jfl;
	}

	public void setJfl(double jfl) {
		this.jfl = jfl;
	}
	
	/**
	 * jfbs is transient and defaults to 0.0. Per its field comment, the points to return equal the
	 * deducted amount times this ratio, e.g. 50 × 2 = 100.
	 */
	public double getJfbs() {
		return jfbs;
	}

	public void setJfbs(double jfbs) {
		this.jfbs = jfbs;
	}

}
