/*
 * Holds one goods line of a sales order as a document of saleorderdetail, together with in-memory
 * state used while promotions and payments are calculated. The stored part is the goods codes,
 * price, quantity and amounts. The @Transient part (promotion rows, coupon allotments, matched
 * rules, group counters) is not saved. countDiscount sums pop_details into total_discount and
 * sale_amount, clearDiscount cuts discounts from those rows and then calls countDiscount, and the
 * precision helpers round a discount by a policy's mode. clone rebuilds the row lists and group
 * maps so that a trial calculation on the copy leaves the original intact.
 */
package com.calnotor.omp.event.entity.order;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.calc.EventConstant;

import jakarta.validation.constraints.Min;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.util.StringUtils;

/**
 * 销售订单商品明细。Amounts: list_amount = price * qty, total_discount = sum of the promotion
 * rows (pop_details), sale_amount = list_amount - total_discount (kept by countDiscount).
 */
@Document(collection = "saleorderdetail")
public class OrderSellDetailBean extends OrderBasicBean implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	// 顺序号
	long seqno;

	// 单据号
	String billno;

	// 商品序号
	@Min(1)
	int rowno;

	// 商品编码
	@NotEmpty
	String itemcode;

	// 商品名称
	String itemname;

	// 商品条码
	String barcode;

	// 扩展码
	String klm;

	// 分析码
	String analcode;

	// 柜组
	String gz;

	// 品类
	String category;

	// 品牌
	String brand;

	// 供应商
	String supplier;

	// 合同
	String contract;

	// 柜台
	String counter;

	// 经营单位（仓库）
	String mana_unit;

	// 门店
	String market;

	// 计量单位
	String unitcode;

	// 商品标志（0/8/9 非商品行）
	String flag;

	// 辅助标志（优先于 flag）
	String flag_assist;

	// 电子秤/定制商品标志
	String isdzc;

	// 售价
	double price;

	// 数量
	double qty;

	// 包装系数
	double factor;

	// 原价金额（售价*数量）
	double list_amount;

	// 优惠合计
	double total_discount;

	// 成交金额（原价金额-优惠合计）
	double sale_amount;

	// 原单号（退货）
	String original_billno;

	// 原单行号
	int original_rowno;

	// 原单多行号
	String original_rowno_multi;

	// 换货对应销售行
	String exchange_salerowno;

	// 退货单号
	String return_billno;

	// 是否已退完
	String return_over;

	// 不参与促销标志（Y 不参与）
	String poptag;

	// 终端会员促销标志
	String termpopvip;

	// 不积分标志
	String nojf;

	// 优惠码能否使用
	String yhmiscanuse;

	// 数量重算标志
	int qtyrecalc;

	// 数量重算金额
	double qtyrecalc_amount;

	// 数量重算活动
	long qtyrecalc_evtid;

	// 营销市场
	String sale_market;

	// 营销日期
	Date sale_date;

	// 促销明细
	@Transient
	List<OrderSellPopBean> pop_details;

	// 支付分摊明细
	@Transient
	List<OrderCopUsesAllotBean> coupon_uses;

	// 赠券分摊明细
	@Transient
	List<OrderCopGainAllotBean> coupon_gains;

	// 匹配到的促销规则
	@Transient
	List<EventCalcRule> pop_rules;

	// 计算所属订单
	@Transient
	OrderMainBean orderrule;

	// 规则缓存键
	@Transient
	String md5key;

	// 已查找用券规则
	@Transient
	boolean finduserule;

	// 已计算赠品
	@Transient
	boolean giftcalced;

	// 已计算赠品数量
	@Transient
	double giftcalcsl;

	// 当前分摊支付金额
	@Transient
	double allotpay;

	// 累计分摊支付金额（多券）
	@Transient
	double ljallotpay;

	// 积分获取基数
	@Transient
	double pointcalc;

	// 分组已用数量
	@Transient
	Map<String,Double> groupsl = new HashMap<String, Double>();

	// 分组已用金额
	@Transient
	Map<String,Double> groupje = new HashMap<String, Double>();

	// 用券上限（金额,活动-政策）
	@Transient
	HashMap<String,String> use_maxje;

	// 退货冲销的用券
	@Transient
	List<OrderCopUsesAllotBean> c_uses;

	// 退货扣回的赠券
	@Transient
	List<OrderCopGainAllotBean> c_gains;

	// 退货冲正信息
	@Transient
	List<Object> reverse;

	// 营业员（商城订单）
	@Transient
	String salesclerk;

	// 已退数量（商城订单）
	@Transient
	double qty_refunded;

	/**
	 * Recounts total_discount from the promotion rows and sale_amount from it. A line without
	 * promotion rows keeps the total_discount it was given.
	 */
	public void countDiscount() {
		// A null list leaves total_discount as it was, so a value set from outside survives; an
		// empty list sets it to 0.
		if (pop_details != null) {
			double zk = 0;
			for (OrderSellPopBean pop : pop_details) {
				// Each partial sum passes through doubleConvert, so rounding is applied at every
				// step rather than once at the end.
				zk = PrecisionUtils.doubleConvert(zk + pop.getDiscount_amount());
			}
			total_discount = zk;
		}
		// This line runs on both branches, so sale_amount follows the current list_amount even
		// when there are no promotion rows. Example: a list_amount of 100 with rows of 5 and 3.5
		// gives total_discount 8.5 and sale_amount 91.5.
		sale_amount = PrecisionUtils.doubleConvert(list_amount - total_discount);
	}

	/**
	 * Discount granted by combination (COMBO) promotions on this line.
	 */
	public double Discountdelcomb() {
		// Only rows whose pop_policy_group matches the Combo constant, ignoring case, are counted.
		// Because equalsIgnoreCase is called on the constant, a row with a null group is skipped
		// rather than throwing. A null pop_details ends the loop at once and gives 0.
		double zk = 0;
		for (int i = 0; pop_details != null && i < pop_details.size(); i++) {
			OrderSellPopBean pop = pop_details.get(i);
			if (EventConstant.EventPolicy.Combo.equalsIgnoreCase(pop.getPop_policy_group())) {
				zk = PrecisionUtils.doubleConvert(zk + pop.getDiscount_amount());
			}
		}
		return zk;
	}

	/**
	 * Discount of the line apart from the member discount (VIP) promotions (derived, not stored).
	 */
	@JSONField(serialize = false)
	public double getExceptzzk() {
		// @JSONField(serialize = false) keeps this computed getter out of fastjson output. A row
		// with a null group is counted, since it does not equal Vip. Example: a Vip row of 4 plus
		// a row of 2 in another group gives 2.
		double zk = 0;
		for (int i = 0; pop_details != null && i < pop_details.size(); i++) {
			OrderSellPopBean pop = pop_details.get(i);
			if (!EventConstant.EventPolicy.Vip.equalsIgnoreCase(pop.getPop_policy_group())) {
				zk = PrecisionUtils.doubleConvert(zk + pop.getDiscount_amount());
			}
		}
		return zk;
	}

	/**
	 * Payments already allotted to this line (sum of its coupon_uses).
	 */
	public double calcAllotPay() {
		// Sums every allotted amount in coupon_uses, whatever payment row it came from, and gives
		// 0 for a null or empty list. calcAllotPay(pay) keeps only one payment row's share.
		double je = 0;
		for (int i = 0; coupon_uses != null && i < coupon_uses.size(); i++) {
			je = PrecisionUtils.doubleConvert(je + coupon_uses.get(i).getAmount());
		}
		return je;
	}

	/**
	 * Part of the payment row allotted to this line: matched by rownoid when both carry one,
	 * else by payment row number and pay code.
	 */
	public double calcAllotPay(OrderSellPayBean pay) {
		double je = 0;
		for (int i = 0; coupon_uses != null && i < coupon_uses.size(); i++) {
			OrderCopUsesAllotBean use = coupon_uses.get(i);
			// rownoid decides when both sides carry one, compared ignoring case. If either side
			// lacks one, the row number and the pay code must both match, and a null paycode on
			// pay matches nothing. pay must not be null. Example: pay row 2 with code X and no
			// rownoid matches a use with pay_rowno 2 and pay_code x.
			boolean same = pay.getRownoid() != null && use.getRownoid() != null ? pay.getRownoid().equalsIgnoreCase(use.getRownoid())
					: pay.getRowno() == use.getPay_rowno() && pay.getPaycode() != null && pay.getPaycode().equalsIgnoreCase(use.getPay_code());
			if (same) {
				je = PrecisionUtils.doubleConvert(je + use.getAmount());
			}
		}
		return je;
	}

	/**
	 * Clears the replaceable discounts of the line (promotion rows whose event type prefix is in
	 * unzsz, or every typed row when unzsz is null), except the rows of the rule itself. Returns
	 * the cleared amount per pop_select.
	 */
	public Map<String, Double> clearDiscount(EventCalcRule rule, String[] unzsz) {
		// Passes sl 0, which the overload treats as the whole line.
		return clearDiscount(0, rule, unzsz);
	}

	/**
	 * As clearDiscount(rule, unzsz) but only for sl units of the line (sl <= 0 or >= qty: all).
	 */
	public Map<String, Double> clearDiscount(double sl, EventCalcRule rule, String[] unzsz) {
		Map<String, Double> cleared = new HashMap<String, Double>();
		// With no promotion rows, returns an empty map and leaves the totals untouched.
		if (pop_details == null) {
			return cleared;
		}
		// whole is true when sl <= 0, or when sl is not below qty at the scale 4 passed to
		// doubleCompare. In that case each matching row loses its full discount and pop_qty is
		// left unchanged.
		boolean whole = sl <= 0 || PrecisionUtils.doubleCompare(sl, qty, 4) >= 0;
		for (OrderSellPopBean pop : pop_details) {
			// Rows with no positive discount or no event type are kept, and so are the rule's own
			// rows. rule.getEvent() must not be null once a row gets this far, and rule.getItem()
			// must not be null when the event id matches.
			if (pop.getDiscount_amount() <= 0 || StringUtils.isEmpty(pop.getPop_event_type())
					|| (rule != null && pop.getPop_event_id() == rule.getEvent().getEid() && pop.getPop_policy_id() == rule.getItem().getPolicy_id())) {
				continue;
			}
			// Only the part of the event type before the first underscore is matched, so a type
			// A_1 is cleared when unzsz holds A. A null unzsz clears every type, and an empty
			// array clears none.
			if (unzsz != null && !java.util.Arrays.asList(unzsz).contains(pop.getPop_event_type().split("_")[0])) {
				continue;
			}
			double part = pop.getDiscount_amount();
			if (!whole) {
				// the row's discount is spread over its own units (pop_qty, else the line qty)
				double base = pop.getPop_qty() > 0 ? pop.getPop_qty() : qty;
				double units = Math.min(sl, base);
				// The row's discount is spread evenly over its units. Example: a discount of 10
				// over pop_qty 4 with sl 1 gives part 2.5, leaving pop_qty 3 and a discount of
				// 7.5. With sl 6 on a line of qty 8, units is capped at 4, so the whole 10 goes
				// and pop_qty drops to 0.
				part = PrecisionUtils.doubleConvert(pop.getDiscount_amount() / base * units);
				if (pop.getPop_qty() > 0) {
					pop.setPop_qty(PrecisionUtils.doubleConvert(pop.getPop_qty() - units, 4));
				}
			}
			// The describe is built only when a rule is given, from the amount cut and the unit
			// count (0 for the whole line). It replaces pop_describe only when non-empty, so a row
			// already marked IGNORE= keeps its earlier text.
			String msg = rule == null ? null : buildIgnorePopDescribe(pop, String.valueOf(part), whole ? 0 : sl, rule);
			if (!StringUtils.isEmpty(msg)) {
				pop.setPop_describe(msg);
			}
			pop.setDiscount_amount(PrecisionUtils.doubleConvert(pop.getDiscount_amount() - part));
			// Amounts are summed per pop_select, with a null pop_select under the empty key, so
			// two rows of the same selection give one entry.
			String key = pop.getPop_select() == null ? "" : pop.getPop_select();
			cleared.put(key, PrecisionUtils.doubleConvert((cleared.containsKey(key) ? cleared.get(key) : 0) + part));
		}
		// Recomputes total_discount and sale_amount only when something was cut. Rows are changed
		// in place, so run this on a clone to keep the original line.
		if (!cleared.isEmpty()) {
			countDiscount();
		}
		return cleared;
	}

	/**
	 * Describe for a promotion row given up to the rule: with amount, its discount (for qty
	 * units when qty > 0) was cancelled; without, the row was dropped although its condition was
	 * met. Null when the row already tells why it was ignored.
	 */
	public static String buildIgnorePopDescribe(OrderSellPopBean pop, String amount, double qty, EventCalcRule rule) {
		// A null return tells clearDiscount to keep the row's existing IGNORE= text.
		if (pop.getPop_describe() != null && pop.getPop_describe().startsWith("IGNORE=")) {
			return null;
		}
		// The name shown falls back from the rule item's memo to the policy's pname, then to the
		// event's ename; the event is read only when the first two are empty.
		String desc = rule.getItem() != null ? rule.getItem().getMemo() : null;
		if (StringUtils.isEmpty(desc) && rule.getPolicy() != null) {
			desc = rule.getPolicy().getPname();
		}
		if (StringUtils.isEmpty(desc)) {
			desc = rule.getEvent().getEname();
		}
		// The IGNORE= prefix is added outside formatMessage, so it survives translation and the
		// check at the top recognises the text on a later call.
		if (amount == null) {
			return "IGNORE=" + MessageSourceHelper.formatMessage("[{0}]活动商品已购满条件,非折上折取低被放弃", desc);
		}
		// qty > 0 selects the form with a unit count; clearDiscount passes 0 for a whole line, so
		// the shorter form is used there.
		if (qty > 0) {
			return "IGNORE=" + MessageSourceHelper.formatMessage("[{0}]活动非折上折取低,本活动{1}件折扣({2})被取消", desc, String.valueOf(qty), amount);
		}
		return "IGNORE=" + MessageSourceHelper.formatMessage("[{0}]活动非折上折取低,本活动折扣({1})被取消", desc, amount);
	}

	/**
	 * Rounding of a precision mode (EvtPolicyBean.prcprecision; defmode when empty):
	 * jd = step, flag = 1 round / 0 cut, add = amount added before cutting (modes 5/6 round up).
	 * 0 cent, 1 round to 0.1, 2 cut to 0.1, 3 round to 1, 4 cut to 1, 5 up to 0.1, 6 up to 1.
	 */
	public static JSONObject convertPrecisionMode(String mode, String defmode) {
		// A null or empty mode takes defmode; if that is also empty or unlisted, the defaults
		// below apply.
		if (StringUtils.isEmpty(mode)) {
			mode = defmode;
		}
		// The defaults are step 1 with rounding, so mode 3 needs no branch, and any other unlisted
		// value, including null, behaves the same way.
		double jd = 1, add = 0;
		int flag = 1;
		if ("0".equals(mode)) {
			jd = 0.01d;
		} else if ("1".equals(mode)) {
			jd = 0.1d;
		} else if ("2".equals(mode)) {
			jd = 0.1d;
			flag = 0;
		} else if ("4".equals(mode)) {
			flag = 0;
		} else if ("5".equals(mode)) {
			// add sits just below one step, so a remainder in the next digit pushes the cut up.
			// Example: 12.31 + 0.09 = 12.40 cuts to 12.4, while 12.30 + 0.09 = 12.39 cuts to 12.3.
			add = 0.09d;
			jd = 0.1d;
			flag = 0;
		} else if ("6".equals(mode)) {
			// The same idea for whole units: 12.1 + 0.9 = 13.0 cuts to 13, while 12.0 + 0.9 cuts
			// to 12.
			add = 0.9d;
			flag = 0;
		}
		// calcPrecisionDiscount reads the keys jd, flag and add back by name, so they must keep
		// these names.
		JSONObject json = new JSONObject();
		json.put("jd", jd);
		json.put("flag", flag);
		json.put("add", add);
		return json;
	}

	/**
	 * A discount rounded by the precision mode (defmode when mode is empty).
	 */
	public static double calcPrecisionDiscount(double zke, String mode, String defmode) {
		JSONObject json = convertPrecisionMode(mode, defmode);
		// add is applied before rounding, jd is turned into a scale by
		// PrecisionUtils.getDoubleScale, and flag chooses between rounding and cutting.
		return PrecisionUtils.doubleConvert(zke + json.getDoubleValue("add"), PrecisionUtils.getDoubleScale(json.getDoubleValue("jd")), json.getIntValue("flag"));
	}

	/**
	 * The discount of this line rounded by its precision mode.
	 */
	public double calcPrecisionDiscount(double zke, String mode) {
		// getCalcPrecision has already replaced an empty mode with 0, so an unset policy mode
		// rounds to the cent.
		return calcPrecisionDiscount(zke, getCalcPrecision(mode), "0");
	}

	/**
	 * Precision mode that applies to this line: the policy's, to the cent when none is set.
	 */
	public String getCalcPrecision(String mode) {
		// Only emptiness is checked; an unknown mode is passed on and ends as step-1 rounding in
		// convertPrecisionMode.
		return StringUtils.isEmpty(mode) ? "0" : mode;
	}

	/**
	 * Copy whose promotion and allotment rows are copies too.
	 */
	@Override
	public OrderSellDetailBean clone() {
		try {
			// The lists and maps handled below are rebuilt so the copy owns them. pop_rules,
			// orderrule, use_maxje, c_uses, c_gains, reverse and sale_date are not touched here
			// and stay as super.clone() left them.
			OrderSellDetailBean copy = (OrderSellDetailBean) super.clone();
			if (pop_details != null) {
				copy.pop_details = new ArrayList<OrderSellPopBean>();
				for (OrderSellPopBean pop : pop_details) {
					// Each promotion row is cloned as well, because clearDiscount edits rows in
					// place.
					copy.pop_details.add((OrderSellPopBean) pop.clone());
				}
			}
			if (coupon_uses != null) {
				copy.coupon_uses = new ArrayList<OrderCopUsesAllotBean>();
				for (OrderCopUsesAllotBean use : coupon_uses) {
					copy.coupon_uses.add((OrderCopUsesAllotBean) use.clone());
				}
			}
			if (coupon_gains != null) {
				copy.coupon_gains = new ArrayList<OrderCopGainAllotBean>();
				for (OrderCopGainAllotBean gain : coupon_gains) {
					copy.coupon_gains.add((OrderCopGainAllotBean) gain.clone());
				}
			}
			// Each map is copied entry by entry; Double values are immutable, so a new map is
			// enough. A null map stays null.
			copy.groupsl = groupsl == null ? null : new HashMap<String, Double>(groupsl);
			copy.groupje = groupje == null ? null : new HashMap<String, Double>(groupje);
			return copy;
		} catch (CloneNotSupportedException e) {
			// The checked exception is rethrown unchecked, so callers of clone need no try block.
			throw new IllegalStateException(e);
		}
	}

	public long getSeqno() {
		return seqno;
	}

	public void setSeqno(long seqno) {
		this.seqno = seqno;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public int getRowno() {
		return rowno;
	}

	public void setRowno(int rowno) {
		this.rowno = rowno;
	}

	public String getItemcode() {
		return itemcode;
	}

	public void setItemcode(String itemcode) {
		this.itemcode = itemcode;
	}

	public String getItemname() {
		return itemname;
	}

	public void setItemname(String itemname) {
		this.itemname = itemname;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getKlm() {
		return klm;
	}

	public void setKlm(String klm) {
		this.klm = klm;
	}

	public String getAnalcode() {
		return analcode;
	}

	public void setAnalcode(String analcode) {
		this.analcode = analcode;
	}

	public String getGz() {
		return gz;
	}

	public void setGz(String gz) {
		this.gz = gz;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getSupplier() {
		return supplier;
	}

	public void setSupplier(String supplier) {
		this.supplier = supplier;
	}

	public String getContract() {
		return contract;
	}

	public void setContract(String contract) {
		this.contract = contract;
	}

	public String getCounter() {
		return counter;
	}

	public void setCounter(String counter) {
		this.counter = counter;
	}

	public String getMana_unit() {
		return mana_unit;
	}

	public void setMana_unit(String mana_unit) {
		this.mana_unit = mana_unit;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getUnitcode() {
		return unitcode;
	}

	public void setUnitcode(String unitcode) {
		this.unitcode = unitcode;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getFlag_assist() {
		return flag_assist;
	}

	public void setFlag_assist(String flag_assist) {
		this.flag_assist = flag_assist;
	}

	public String getIsdzc() {
		return isdzc;
	}

	public void setIsdzc(String isdzc) {
		this.isdzc = isdzc;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getQty() {
		return qty;
	}

	/**
	 * clearDiscount reads qty to decide whether a cut covers the whole line, and as the spreading
	 * base when a row has no pop_qty. Setting qty does not update list_amount.
	 */
	public void setQty(double qty) {
		this.qty = qty;
	}

	public double getFactor() {
		return factor;
	}

	public void setFactor(double factor) {
		this.factor = factor;
	}

	public double getList_amount() {
		return list_amount;
	}

	/**
	 * sale_amount follows this value only when countDiscount runs next.
	 */
	public void setList_amount(double list_amount) {
		this.list_amount = list_amount;
	}

	public double getTotal_discount() {
		return total_discount;
	}

	/**
	 * countDiscount overwrites this value whenever pop_details is not null.
	 */
	public void setTotal_discount(double total_discount) {
		this.total_discount = total_discount;
	}

	public double getSale_amount() {
		return sale_amount;
	}

	public void setSale_amount(double sale_amount) {
		this.sale_amount = sale_amount;
	}

	public String getOriginal_billno() {
		return original_billno;
	}

	public void setOriginal_billno(String original_billno) {
		this.original_billno = original_billno;
	}

	public int getOriginal_rowno() {
		return original_rowno;
	}

	public void setOriginal_rowno(int original_rowno) {
		this.original_rowno = original_rowno;
	}

	public String getOriginal_rowno_multi() {
		return original_rowno_multi;
	}

	public void setOriginal_rowno_multi(String original_rowno_multi) {
		this.original_rowno_multi = original_rowno_multi;
	}

	public String getExchange_salerowno() {
		return exchange_salerowno;
	}

	public void setExchange_salerowno(String exchange_salerowno) {
		this.exchange_salerowno = exchange_salerowno;
	}

	public String getReturn_billno() {
		return return_billno;
	}

	public void setReturn_billno(String return_billno) {
		this.return_billno = return_billno;
	}

	public String getReturn_over() {
		return return_over;
	}

	public void setReturn_over(String return_over) {
		this.return_over = return_over;
	}

	public String getPoptag() {
		return poptag;
	}

	public void setPoptag(String poptag) {
		this.poptag = poptag;
	}

	public String getTermpopvip() {
		return termpopvip;
	}

	public void setTermpopvip(String termpopvip) {
		this.termpopvip = termpopvip;
	}

	public String getNojf() {
		return nojf;
	}

	public void setNojf(String nojf) {
		this.nojf = nojf;
	}

	public String getYhmiscanuse() {
		return yhmiscanuse;
	}

	public void setYhmiscanuse(String yhmiscanuse) {
		this.yhmiscanuse = yhmiscanuse;
	}

	public int getQtyrecalc() {
		return qtyrecalc;
	}

	public void setQtyrecalc(int qtyrecalc) {
		this.qtyrecalc = qtyrecalc;
	}

	public double getQtyrecalc_amount() {
		return qtyrecalc_amount;
	}

	public void setQtyrecalc_amount(double qtyrecalc_amount) {
		this.qtyrecalc_amount = qtyrecalc_amount;
	}

	public long getQtyrecalc_evtid() {
		return qtyrecalc_evtid;
	}

	public void setQtyrecalc_evtid(long qtyrecalc_evtid) {
		this.qtyrecalc_evtid = qtyrecalc_evtid;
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

	public List<OrderSellPopBean> getPop_details() {
		return pop_details;
	}

	/**
	 * Setting the list does not recompute the totals; call countDiscount afterwards. clone copies
	 * this list row by row.
	 */
	public void setPop_details(List<OrderSellPopBean> pop_details) {
		this.pop_details = pop_details;
	}

	public List<OrderCopUsesAllotBean> getCoupon_uses() {
		return coupon_uses;
	}

	/**
	 * Read by both calcAllotPay methods; a null list makes them return 0.
	 */
	public void setCoupon_uses(List<OrderCopUsesAllotBean> coupon_uses) {
		this.coupon_uses = coupon_uses;
	}

	public List<OrderCopGainAllotBean> getCoupon_gains() {
		return coupon_gains;
	}

	public void setCoupon_gains(List<OrderCopGainAllotBean> coupon_gains) {
		this.coupon_gains = coupon_gains;
	}

	public List<EventCalcRule> getPop_rules() {
		return pop_rules;
	}

	/**
	 * clone does not rebuild this list, so a copy keeps the same rule list reference.
	 */
	public void setPop_rules(List<EventCalcRule> pop_rules) {
		this.pop_rules = pop_rules;
	}

	public OrderMainBean getOrderrule() {
		return orderrule;
	}

	public void setOrderrule(OrderMainBean orderrule) {
		this.orderrule = orderrule;
	}

	public String getMd5key() {
		return md5key;
	}

	public void setMd5key(String md5key) {
		this.md5key = md5key;
	}

	public boolean isFinduserule() {
		return finduserule;
	}

	public void setFinduserule(boolean finduserule) {
		this.finduserule = finduserule;
	}

	public boolean getGiftcalced() {
		return giftcalced;
	}

	public void setGiftcalced(boolean giftcalced) {
		this.giftcalced = giftcalced;
	}

	public double getGiftcalcsl() {
		return giftcalcsl;
	}

	public void setGiftcalcsl(double giftcalcsl) {
		this.giftcalcsl = giftcalcsl;
	}

	public double getAllotpay() {
		return allotpay;
	}

	public void setAllotpay(double allotpay) {
		this.allotpay = allotpay;
	}

	public double getLjallotpay() {
		return ljallotpay;
	}

	public void setLjallotpay(double ljallotpay) {
		this.ljallotpay = ljallotpay;
	}

	public double getPointcalc() {
		return pointcalc;
	}

	public void setPointcalc(double pointcalc) {
		this.pointcalc = pointcalc;
	}

	public Map<String,Double> getGroupsl() {
		return groupsl;
	}

	/**
	 * clone copies this map, so a copy keeps its own counts; a null map is accepted and stays null
	 * in the copy.
	 */
	public void setGroupsl(Map<String,Double> groupsl) {
		this.groupsl = groupsl;
	}

	public Map<String,Double> getGroupje() {
		return groupje;
	}

	public void setGroupje(Map<String,Double> groupje) {
		this.groupje = groupje;
	}

	public HashMap<String,String> getUse_maxje() {
		return use_maxje;
	}

	public void setUse_maxje(HashMap<String,String> use_maxje) {
		this.use_maxje = use_maxje;
	}

	public List<OrderCopUsesAllotBean> getC_uses() {
		return c_uses;
	}

	public void setC_uses(List<OrderCopUsesAllotBean> c_uses) {
		this.c_uses = c_uses;
	}

	public List<OrderCopGainAllotBean> getC_gains() {
		return c_gains;
	}

	public void setC_gains(List<OrderCopGainAllotBean> c_gains) {
		this.c_gains = c_gains;
	}

	public List<Object> getReverse() {
		return reverse;
	}

	public void setReverse(List<Object> reverse) {
		this.reverse = reverse;
	}

	public String getSalesclerk() {
		return salesclerk;
	}

	public void setSalesclerk(String salesclerk) {
		this.salesclerk = salesclerk;
	}

	public double getQty_refunded() {
		return qty_refunded;
	}

	public void setQty_refunded(double qty_refunded) {
		this.qty_refunded = qty_refunded;
	}
}
