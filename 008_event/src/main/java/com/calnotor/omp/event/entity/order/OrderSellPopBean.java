/*
 * Holds one promotion line of a sales order for the saleorderpop MongoDB collection, adding to
 * OrderBasicBean the event, level and policy that applied, the discount and its share, freight and
 * gift offsets, and the sale's market and date. Fields marked with Spring Data's @Transient stay
 * out of the stored document and hold only working or display values such as coupon counts, limits
 * and date strings. The class only stores values; callers compute discounts and shares. Its row
 * number is written with setRowno but read with getGoodsRow, and both methods act on the same
 * rowno field.
 */
package com.calnotor.omp.event.entity.order;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 销售订单促销明细表
 */

@Document(collection = "saleorderpop")
public class OrderSellPopBean extends OrderBasicBean implements Serializable, Cloneable {

	private static final long serialVersionUID = -1263929133885782931L;

	// 顺序号
	long seqno;

	// 单据号
	String billno;

	// 商品序号
	int rowno;

	// 促销混合方式 1.标准混合 2.促销优先，价格在大的前面，而券在小的前面，
	String pop_mode;

	// 优惠顺序号
	long pop_seqno;

	// 多事件Token
	String pop_event_billid;

	// 事件单据号
	long pop_event_scd;

	// 事件ID
	long pop_event_id;

	// 事件阶梯
	int pop_event_level;

	// 政策ID
	long pop_policy_id;

	// 促销政策种类
	String pop_policy_type;

	// 优惠政策组别
	String pop_policy_group;

	// 政策方式
	String pop_policy_symbol;

	// 优惠描述
	String pop_describe;

	// 是否选中(1.商品促销自动选中，0.商品促销不选中，2.第一行订单促销和商品促销都自动匹配)
	String pop_select;

	// 优惠合计
	double discount_amount;

	// 优惠分摊
	double discount_share;

	// 邮费模式
	String freight_mode;

	// 邮费金额
	double freight_amount;

	// 赠品抵价
	double giftallot_amount;

	// 政策的描述
	String pop_memo;

	// 营销市场
	String sale_market;

	// 营销日期
	Date sale_date;

	// 校验商品的执行标志 0.跳过 1.执行
	String pop_flag;

	// 事件类型
	@Transient
	String pop_event_type;

	// 多事件优先级
	@Transient
	String pop_event_billtype;

	// 发券上限keys
	@Transient
	String pop_limit_key;

	// 发券上限
	@Transient
	double pop_limit_overage;

	// 事件描述
	@Transient
	String pop_event_scd_name;

	// 政策描述
	@Transient
	String pop_policy_memo;

	// 显示的券数量
	@Transient
	double pop_qty;

	// 显示的券组别
	@Transient
	double pop_grp;

	// 显示的券分摊
	@Transient
	double pop_grp_share;

	// 券的排斥
	@Transient
	String pop_coupon_exclude;

	// 政策的tag
	@Transient
	String pop_policy_tag;

	// 优惠信息
	@Transient
	String pop_yemsg;

	// 开始时间
	@Transient
	String sta_date;

	// 结束时间
	@Transient
	String end_date;

	// 临时金额
	@Transient
	double temp_amount;

	// 促销行的prcmode
	@Transient
	String prcmode;

	// 折扣率
	@Transient
	double discount_rate;

	// 活动标志
	@Transient
	String pop_yhm_flag;

	public void setSeqno(long seqno) {
		this.seqno = seqno;
	}

	public long getSeqno() {
		return seqno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getBillno() {
		return this.billno;
	}

	/**
	 * Writes rowno, which is read back through getGoodsRow; with no getRowno, JavaBeans-based
	 * tools see a write-only rowno property and a read-only goodsRow property.
	 */
	public void setRowno(int rowno) {
		this.rowno = rowno;
	}

	/**
	 * Returns the row number stored by setRowno; code that serializes through getters emits it as
	 * goodsRow, while Spring Data's field-based MongoDB mapping stores it as rowno.
	 */
	public int getGoodsRow() {
		return this.rowno;
	}

	/**
	 * If the superclass clone is Object.clone, the copy is shallow and shares the sale_date Date
	 * with the original.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Printing the stack trace and returning null means callers get null instead of an
			// exception if cloning is refused.
			e.printStackTrace();
			return null;
		}
	}

	public long getPop_seqno() {
		return pop_seqno;
	}

	public void setPop_seqno(long pop_seqno) {
		this.pop_seqno = pop_seqno;
	}

	public String getPop_policy_group() {
		return pop_policy_group;
	}

	public void setPop_policy_group(String pop_policy_group) {
		this.pop_policy_group = pop_policy_group;
	}

	public long getPop_event_id() {
		return pop_event_id;
	}

	public void setPop_event_id(long pop_event_id) {
		this.pop_event_id = pop_event_id;
	}

	public long getPop_policy_id() {
		return pop_policy_id;
	}

	public void setPop_policy_id(long pop_policy_id) {
		this.pop_policy_id = pop_policy_id;
	}

	public String getPop_policy_type() {
		return pop_policy_type;
	}

	public void setPop_policy_type(String pop_policy_type) {
		this.pop_policy_type = pop_policy_type;
	}

	public String getPop_describe() {
		return pop_describe;
	}

	public void setPop_describe(String pop_describe) {
		this.pop_describe = pop_describe;
	}

	public String getPop_select() {
		return pop_select;
	}

	/**
	 * pop_select is a String code, so compare values with equals; nothing here limits it to the
	 * codes listed on the field.
	 */
	public void setPop_select(String pop_select) {
		this.pop_select = pop_select;
	}

	public double getDiscount_amount() {
		return discount_amount;
	}

	/**
	 * discount_amount and discount_share are stored independently; the class does not check that
	 * the share fits within the total.
	 */
	public void setDiscount_amount(double discount_amount) {
		this.discount_amount = discount_amount;
	}

	public double getDiscount_share() {
		return discount_share;
	}

	public void setDiscount_share(double discount_share) {
		this.discount_share = discount_share;
	}

	public double getFreight_amount() {
		return freight_amount;
	}

	public void setFreight_amount(double freight_amount) {
		this.freight_amount = freight_amount;
	}

	public String getPop_policy_symbol() {
		return pop_policy_symbol;
	}

	public void setPop_policy_symbol(String pop_policy_symbol) {
		this.pop_policy_symbol = pop_policy_symbol;
	}

	public String getPop_mode() {
		return pop_mode;
	}

	public void setPop_mode(String pop_mode) {
		this.pop_mode = pop_mode;
	}

	public int getPop_event_level() {
		return pop_event_level;
	}

	/**
	 * pop_event_level is a primitive int, so an unset level reads as 0.
	 */
	public void setPop_event_level(int pop_event_level) {
		this.pop_event_level = pop_event_level;
	}

	public String getPop_coupon_exclude() {
		return pop_coupon_exclude;
	}

	public void setPop_coupon_exclude(String pop_coupon_exclude) {
		this.pop_coupon_exclude = pop_coupon_exclude;
	}

	public String getPop_event_billid() {
		return pop_event_billid;
	}

	public void setPop_event_billid(String pop_event_billid) {
		this.pop_event_billid = pop_event_billid;
	}

	public double getGiftallot_amount() {
		return giftallot_amount;
	}

	public void setGiftallot_amount(double giftallot_amount) {
		this.giftallot_amount = giftallot_amount;
	}

	public long getPop_event_scd() {
		return pop_event_scd;
	}

	/**
	 * pop_event_scd is a long here, while the payment bean keeps coupon_event_scd as a String, so
	 * matching the two needs a conversion.
	 */
	public void setPop_event_scd(long pop_event_scd) {
		this.pop_event_scd = pop_event_scd;
	}

	public double getPop_qty() {
		return pop_qty;
	}

	/**
	 * pop_qty is a transient double, so counts can carry fractions and are lost on save and
	 * reload.
	 */
	public void setPop_qty(double pop_qty) {
		this.pop_qty = pop_qty;
	}

	public String getPop_event_scd_name() {
		return pop_event_scd_name;
	}

	public void setPop_event_scd_name(String pop_event_scd_name) {
		this.pop_event_scd_name = pop_event_scd_name;
	}

	public String getFreight_mode() {
		return freight_mode;
	}

	public void setFreight_mode(String freight_mode) {
		this.freight_mode = freight_mode;
	}

	public String getPop_policy_memo() {
		return pop_policy_memo;
	}

	public void setPop_policy_memo(String pop_policy_memo) {
		this.pop_policy_memo = pop_policy_memo;
	}

	public String getPop_limit_key() {
		return pop_limit_key;
	}

	public void setPop_limit_key(String pop_limit_key) {
		this.pop_limit_key = pop_limit_key;
	}

	public String getPop_policy_tag() {
		return pop_policy_tag;
	}

	public void setPop_policy_tag(String pop_policy_tag) {
		this.pop_policy_tag = pop_policy_tag;
	}

	public String getPop_event_billtype() {
		return pop_event_billtype;
	}

	public void setPop_event_billtype(String pop_event_billtype) {
		this.pop_event_billtype = pop_event_billtype;
	}

	public double getPop_grp() {
		return pop_grp;
	}

	public void setPop_grp(double pop_grp) {
		this.pop_grp = pop_grp;
	}

	public String getPop_memo() {
		return pop_memo;
	}

	public void setPop_memo(String pop_memo) {
		this.pop_memo = pop_memo;
	}

	public String getPop_event_type() {
		return pop_event_type;
	}

	public void setPop_event_type(String pop_event_type) {
		this.pop_event_type = pop_event_type;
	}

	public double getPop_grp_share() {
		return pop_grp_share;
	}

	public void setPop_grp_share(double pop_grp_share) {
		this.pop_grp_share = pop_grp_share;
	}

	public String getPop_yemsg() {
		return pop_yemsg;
	}

	public void setPop_yemsg(String pop_yemsg) {
		this.pop_yemsg = pop_yemsg;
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
	 * Stores the caller's Date reference, so later changes to that Date alter this bean.
	 */
	public void setSale_date(Date sale_date) {
		this.sale_date = sale_date;
	}

	public String getSta_date() {
		return sta_date;
	}

	/**
	 * sta_date and end_date are transient Strings, not Dates, and no parsing or format check
	 * happens here.
	 */
	public void setSta_date(String sta_date) {
		this.sta_date = sta_date;
	}

	public String getEnd_date() {
		return end_date;
	}

	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}

	public double getTemp_amount() {
		return temp_amount;
	}

	/**
	 * temp_amount is transient scratch storage and is never written to the saleorderpop document.
	 */
	public void setTemp_amount(double temp_amount) {
		this.temp_amount = temp_amount;
	}

	public String getPop_flag() {
		return pop_flag;
	}

	/**
	 * pop_flag is persisted as a String code, and nothing here limits it to the two values listed
	 * on the field.
	 */
	public void setPop_flag(String pop_flag) {
		this.pop_flag = pop_flag;
	}

	public String getPrcmode() {
		return prcmode;
	}

	public void setPrcmode(String prcmode) {
		this.prcmode = prcmode;
	}

	public double getDiscount_rate() {
		return discount_rate;
	}

	/**
	 * discount_rate is transient, so a rate set during calculation does not survive a save.
	 */
	public void setDiscount_rate(double discount_rate) {
		this.discount_rate = discount_rate;
	}

	public double getPop_limit_overage() {
		return pop_limit_overage;
	}

	/**
	 * Like pop_limit_key, pop_limit_overage is transient, so neither is stored.
	 */
	public void setPop_limit_overage(double pop_limit_overage) {
		this.pop_limit_overage = pop_limit_overage;
	}

	public String getPop_yhm_flag() {
		return pop_yhm_flag;
	}

	/**
	 * pop_yhm_flag is transient, so it is null on any bean read back from the collection until
	 * set.
	 */
	public void setPop_yhm_flag(String pop_yhm_flag) {
		this.pop_yhm_flag = pop_yhm_flag;
	}

}
