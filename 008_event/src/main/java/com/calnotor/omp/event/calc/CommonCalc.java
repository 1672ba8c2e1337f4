/*
 * Evaluates one promotion rule against a sales order and writes the outcome onto the order's
 * lines. calcPromotion binds the order, rule and output context to instance fields, matchRuleItems
 * gathers the qualifying order lines into an EventCalcItemGroup, checkCalcItemGroup and the limit
 * checks filter that group, calcPopResult walks the rule's ladders to get a discount amount and
 * the applicable gift ladders, and doPopMoneyResult and doPopGiftResult record the result as pop
 * details on each line. Every helper reads the shared fields rule, order, calc_out, calcitems and
 * popresult rather than taking parameters, so calls on one instance must run one rule at a time.
 * Per-line group quantity and amount maps are incremented while matching and rolled back through
 * bcgroup when the rule fails. Subclasses hook in through doItemGift, doCouponGift,
 * matchLadderCondition, changeLadderCondition, deductionLadderCondition and doSellPopDetail.
 */
package com.calnotor.omp.event.calc;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BaseService;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.rest.ServiceRestReflect;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.omp.event.entity.calc.CalcConfig;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.calc.EventCalcResult;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.component.PromotionImpl;
import com.calnotor.omp.event.entity.event.EvtScopeItemBean;
import java.util.ArrayList;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import java.util.Collections;
import java.util.Comparator;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.event.entity.calc.CalcOutputExceptPayBean;
import com.calnotor.omp.event.entity.event.EvtResultCouponBean;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omp.event.component.CouponUseImpl;
import com.calnotor.omp.event.entity.calc.EventCalcAllotGroup;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponUsesBean;
import com.calnotor.omp.event.entity.calc.EventConstant;
import java.lang.reflect.Field;
import java.util.regex.Pattern;
import java.util.Random;
/**
 * Base promotion evaluator: holds the per-call state of one rule evaluation, and most of its
 * protected methods assume calcPromotion has already set rule, order and calc_out.
 */
public class CommonCalc extends BaseService implements PromotionObjectIntf {

	/**
	 * Rule being evaluated, set by calcPromotion; helpers such as getItemAllotPay, isPopZsz
	 * callers and addSellPopDetail read it implicitly, so calling them outside calcPromotion uses
	 * whatever rule was bound last, or null.
	 */
	protected EventCalcRule rule;

	/**
	 * Order being evaluated; the sell indexes stored in the item group are positions in this
	 * order's sell_details list, so that list must not be reordered while a rule is being
	 * evaluated.
	 */
	protected OrderMainBean order;

	/**
	 * Output context for the current call: supplies calc scene, calc mode, back_recalc and selpop
	 * flags, and collects pop-lose messages, coupon-use descriptions and except-pay lists.
	 */
	protected CalcOutputBean calc_out;

	/**
	 * Item group built by matchRuleItems for the current rule; null when the rule matched nothing,
	 * which makes checkCalcItemGroup return false.
	 */
	protected EventCalcItemGroup calcitems;

	/**
	 * Ladder result from calcPopResult; null when a select-type calc or a payment exception stops
	 * the calculation early, in which case no money or gift result is written.
	 */
	protected EventCalcResult popresult;

	/**
	 * Calculation configuration injected through setCalcConfig; many methods dereference it
	 * without a null check, so it must be set before calcPromotion runs.
	 */
	CalcConfig calcConfig;

	/**
	 * One map per line whose group condition contributed, holding sellindex, eid, condsl and
	 * condje; clearGroupCond subtracts these amounts from the lines' group maps when the rule ends
	 * up not applying. Reset to null at the start of each calcPromotion.
	 */
	List<Map<String, Object>> bcgroup;
	/**
	 * Keys of the form "dimension-value" collected by matchSumFlag when the policy requires
	 * several different items (nnum2 > 1); calcPromotion compares its size with nnum2 to decide
	 * whether enough distinct items were bought.
	 */
	Map<String, String> dimengroup;

	@Override
	public CalcConfig getCalcConfig() {
		return this.calcConfig;
	}

	/**
	 * Must be called before calcPromotion, since matching, totals and discount calculation all
	 * read fields of this configuration.
	 */
	@Override
	public void setCalcConfig(CalcConfig config) {
		this.calcConfig = config;
	}

	/**
	 * Builds one JSON log line {logkey, logtype "calc", logmsg}. billno may be null, a bill number
	 * String, or a JSONObject already holding context; keys is a comma list paired by position
	 * with vals, and keys beyond vals.length are dropped, so keys "a,b,c" with two values logs
	 * only a and b. Every exception, including a missing session or a billno of another type
	 * failing the cast, is swallowed so logging cannot interrupt a calculation.
	 */
	public static void printCalcLog(Logger log, Object billno, String keys, Object... vals) {
		try {

			JSONObject json = null;

			if (billno == null) {
				json = new JSONObject();
			} else if (billno instanceof String) {
				json = new JSONObject();
				json.put("billno", billno);
			} else {
				json = (JSONObject) billno;
			}

			// An empty key list still logs the context object alone.
			if (!StringUtils.isEmpty(keys)) {
				String[] ss = keys.split(",");
				for (int i = 0; i < ss.length; i++) {
					if (vals.length > i)
						json.put(ss[i], vals[i]);
				}
			}

			JSONObject rtn = new JSONObject();
			// The log key comes from the ServiceSession held by ServiceRestReflect's locale
			// holder; if none is bound the resulting exception is caught below and nothing is
			// logged.
			rtn.put("logkey", ((ServiceSession) ServiceRestReflect.getLocale().get()).getLogkey());
			rtn.put("logtype", "calc");
			rtn.put("logmsg", json);

			log.info(rtn.toJSONString());
		} catch (Exception ex) {
		}
	}

	/**
	 * Instance variant that prefixes the bill number, the event id and whether the rule runs in
	 * self-discount (popzsz) mode, each only when order or rule is bound.
	 */
	protected void printCalcLog(String keys, Object... vals) {
		try {
			JSONObject json = new JSONObject();
			if (order != null)
				json.put("billno", order.getBillno());
			if (rule != null) {
				json.put("evt_id", rule.getEvent().getEid());
				json.put("popzsz", isPopZsz(rule));
			}

			printCalcLog(this.getLogger(), json, keys, vals);
		} catch (Exception ex) {
		}
	}

	/**
	 * Picks a display name by fallback: item memo, then policy name, then the single ladder's name
	 * (only when there is exactly one ladder with a name and popmode is not "0"), then event name.
	 * Can still return an empty value when all of these are empty.
	 */
	protected static String getPromotionDescribe(EventCalcRule rule) {
		String desc = rule.getItem().getMemo();
		if (StringUtils.isEmpty(desc))
			desc = rule.getPolicy().getPname();
		if (StringUtils.isEmpty(desc) && rule.getLadders() != null && rule.getLadders().size() == 1 && !StringUtils.isEmpty(rule.getLadders().get(0).getLname())
				&& !"0".equals(rule.getPolicy().getPopmode()))
			desc = rule.getLadders().get(0).getLname();
		if (StringUtils.isEmpty(desc))
			desc = rule.getEvent().getEname();
		return desc;
	}

	/**
	 * Rounds an amount according to a mode code: the mode chooses the step jd (whose scale gives
	 * the decimal count), a flag passed on to PrecisionUtils.doubleConvert, and an amount added
	 * first. Modes "0" to "4" only change step and flag; "5" adds 0.09 before converting to one
	 * decimal, "6" adds 0.9 before converting to zero decimals. Any other mode behaves like step 1
	 * with flag 1 and nothing added.
	 */
	public static double calcPrecision(String jdmode, double amount) {

		double jd = 1;
		int flag = 1;
		double add = 0;
		if ("0".equals(jdmode)) {
			jd = 0.01d;
			flag = 1;
		} else if ("1".equals(jdmode)) {
			jd = 0.1d;
			flag = 1;
		} else if ("2".equals(jdmode)) {
			jd = 0.1d;
			flag = 0;
		} else if ("3".equals(jdmode)) {
			jd = 1;
			flag = 1;
		} else if ("4".equals(jdmode)) {
			jd = 1;
			flag = 0;
		} else if ("5".equals(jdmode)) {
			add = 0.09d;
			jd = 0.1d;
			flag = 0;
		} else if ("6".equals(jdmode)) {
			add = 0.9d;
			jd = 1;
			flag = 0;
		}

		// The decimal count is derived from the step, so 0.01 gives 2, 0.1 gives 1 and 1 gives 0
		// digits.
		int dec = PrecisionUtils.getDoubleScale(jd);

		return PrecisionUtils.doubleConvert(amount + add, dec, flag);
	}

	/**
	 * Shared grouped number format for amount display, created once for all instances with the
	 * default locale.
	 */
	protected static NumberFormat qfwFmt = null;
	static {
		qfwFmt = NumberFormat.getNumberInstance();
		qfwFmt.setGroupingUsed(true);
	}

	/**
	 * Uses this instance's configuration; calling it before setCalcConfig fails on the null
	 * config.
	 */
	public String showAmount(double amount) {
		return showAmount(amount, getCalcConfig());
	}

	/**
	 * Amount display mode "0" uses the grouped default-locale format (1234.5 shows as "1,234.5" in
	 * an English locale); every other mode uses PrecisionUtils with two decimals.
	 */
	public static String showAmount(double amount, CalcConfig cfg) {
		if ("0".equals(cfg.getAmountshowmode()))
			return qfwFmt.format(amount);
		else
			return PrecisionUtils.doubleToString(amount, 2, 1, true, 0);
	}

	// ============= calc promotion check

	/**
	 * 计算是否满足当前规则的商品行检查
	 *
	 * @param order
	 *            订单主对象
	 * @param rule
	 *            促销规则
	 * @param sellindex
	 *            当前商品行行号
	 * @param ruleindex
	 *            当前规则在商品行上的行号
	 * @param calc_out
	 *            会计算上下文
	 * @return true/false 满/不满足
	 * @throws Exception
	 */
	@Override
	public boolean calcPromotion(OrderMainBean order, EventCalcRule rule, int sellindex, int ruleindex, CalcOutputBean calc_out) throws Exception {

		// The parameters are copied into fields first because every helper below reads these
		// fields instead of taking them as arguments.
		this.order = order;
		this.rule = rule;
		this.calc_out = calc_out;
		// bcgroup is cleared so clearGroupCond only undoes the group accumulations made during
		// this call, not those of the previous rule.
		bcgroup = null;
		// dimengroup is reused across calls and emptied here so distinct-item counts from an
		// earlier rule do not carry over.
		if (this.dimengroup == null)
			this.dimengroup = new HashMap<String, String>();
		else
			this.dimengroup.clear();

		// 计算规则内行号的商品项集合
		calcitems = matchRuleItems(sellindex, ruleindex);

		// 检查条件是否匹配 同时累计满足条件促销次数
		if (!checkCalcItemGroup()) {
			// Undoing the group accumulations lets later rules still use the quantity and amount
			// this failed rule had reserved on each line.
			clearGroupCond();
			return false;
		}

		// 检查渠道的促销限额
		if (checkPolicyLimit()) {

			// Reverse (BACK) recalculation skips the per-policy count limit;
			// calcRemainderPromotionLimit also reports -1 (unlimited) in that mode.
			if (!"BACK".equalsIgnoreCase(calc_out.getBack_recalc())) {
				// Remaining use count across all item keys ("%"); -1 means no count limit applies,
				// and only an exact remaining count of 0 rejects the rule.
				double cs = calcRemainderPromotionLimit(null, "CS", "%");
				if (PrecisionUtils.doubleCompare(cs, 0d, 2) == 0) {
					calc_out.addPopLose("活动策略[{0}-{1}]的剩余限量次数为0", rule.getEvent().getEid(), rule.getPolicy().getPid());
					clearGroupCond();
					return false;
				}
			}
		}

		// check diff count
		if (PrecisionUtils.doubleCompare(rule.getPolicy().getNnum2(), 1, 0) > 0 && PrecisionUtils.doubleCompare(this.dimengroup.size(), rule.getPolicy().getNnum2(), 0) < 0) {
			// Reached when the policy needs at least nnum2 distinct items (nnum2 > 1) and fewer
			// distinct dimension keys were collected; the block only works out which dimension
			// name to show in the message.
			String key = null;
			// With no keys collected, the dimension is taken from the first non-'0' character of
			// sumflag, with sumflag aligned to the right end of the ten-name list. For example
			// sumflag "0001" gives pos 6, the '1' at i 3 maps to index 9, "itemcode"; a sumflag
			// longer than ten characters keeps only its last ten.
			if (this.dimengroup.size() <= 0) {
				String[] dimension = new String[] { "barcode", "poptag", "klm", "unitcode", "market", "category", "brand", "gz", "counter", "itemcode" };
				String sumflag = rule.getPolicy().getSumflag();
				if (sumflag.length() > dimension.length) {
					sumflag = sumflag.substring(sumflag.length() - dimension.length);
				}
				int pos = dimension.length - sumflag.length();
				for (int i = 0; i < sumflag.length(); i++) {
					if (sumflag.charAt(i) != '0') {
						key = dimension[pos + i];
						break;
					}
				}
			} else {
				// Otherwise the dimension name is the prefix before "-" of the first collected
				// key, as written by matchSumFlag.
				Iterator iterator = this.dimengroup.keySet().iterator();
				if (iterator.hasNext()) {
					String k = (String) iterator.next();
					key = k.split("-")[0];
				}
			}
			String popmsg = MessageSourceHelper.formatMessage("[{0}]活动至少需要{1}个不同[{2}]的商品", getPromotionDescribe(rule), (int) rule.getPolicy().getNnum2(), key);
			// Every matched line gets a non-applied pop detail carrying the message, so the reason
			// is visible on each line.
			for (int j = 0; j < calcitems.getItemsCount(); j++) {
				OrderSellDetailBean sg = calcitems.getItemsSellBean(j);
				addSellPopDetail(false, sg, 0, 0, popmsg);
			}
			clearGroupCond();
			return false;
		}
		// 计算促销计算结果
		popresult = calcPopResult();
		// popresult is null when a select-type calc or a payment exception stopped calcPopResult;
		// money and gift results are then not written.
		if (popresult != null) {
			// 正向执行，应该已经达到了执行促销动作的条件
			doPopMoneyResult();
			doPopGiftResult();
		}

		// skip over process without all item valid
		if (!calcitems.isExistpop()) {
			// When no line actually received a promotion, the group accumulations are undone the
			// same way as for a failed condition.
			clearGroupCond();
		}

		return calcitems.isExistpop();
	}

	/**
	 * Key used in each line's groupsl/groupje maps: the event's yhcode, or "%" when it is empty,
	 * so events sharing a yhcode share one accumulation per line.
	 */
	private String getGroupCondKey() {
		return StringUtils.isEmpty(rule.getEvent().getYhcode()) ? "%" : rule.getEvent().getYhcode();
	}

	/**
	 * Reverses what matchRuleItems added for group conditions: for each bcgroup entry it subtracts
	 * condsl from the line's groupsl and condje from its groupje under the key matched
	 * case-insensitively, then sets this rule's pop quantity on that line to 0. Lines lacking the
	 * key are left unchanged.
	 */
	private void clearGroupCond() {
		if (bcgroup == null)
			return;
		for (Map<String, Object> map : bcgroup) {
			OrderSellDetailBean item = order.getSell_details().get(Integer.parseInt(map.get("sellindex").toString()));
			String grpkey = getGroupCondKey();
			for (String key : item.getGroupsl().keySet()) {
				if (key.equalsIgnoreCase(grpkey)) {
					Map<String, Double> slmap = item.getGroupsl();
					// Values are parsed from toString because the bcgroup maps hold boxed ints and
					// doubles as Object.
					double sl = slmap.get(key) - Double.parseDouble(map.get("condsl").toString());
					slmap.put(key, sl);
					break;
				}
			}

			for (String key : item.getGroupje().keySet()) {
				if (key.equalsIgnoreCase(grpkey)) {
					Map<String, Double> jemap = item.getGroupje();
					double je = jemap.get(key) - Double.parseDouble(map.get("condje").toString());
					jemap.put(key, je);
					break;
				}
			}

			// The rule's own pop detail may not exist yet on the line, hence the null check.
			OrderSellPopBean pop = getSellPopDetail(rule, item);
			if (pop != null)
				pop.setPop_qty(0d);
		}
	}

	// 判断是否需要检查策略限量（USERULE/GAIN 场景不检查）
	protected boolean checkPolicyLimit() {

		// USERULE and GAIN scenes return false, so every limit lookup guarded by this method is
		// skipped there and treated as unlimited.
		if ("USERULE".equalsIgnoreCase(calc_out.getCalc_scene()) || "GAIN".equalsIgnoreCase(calc_out.getCalc_scene()))
			return false;

		return true;
	}

	// 标记一个优惠码 剔除其它品类
	protected boolean markYHM(String yhm, EventCalcItemGroup calcitemgroup) {
		// Marks the lines tied to a promotion code: a line with flag "9" whose itemcode equals the
		// code gets this rule's pop detail and joins the group once, with limit -1; a sale-coupon
		// payment (coupon group "05") whose "coupon_" + coptype equals the code also counts as
		// found. Returns true when either kind was found; callers treat false as the rule not
		// applying.
		boolean have = false;
		if (order.getSell_details() == null)
			return false;

		// 标记商品
		for (int i = 0; i < order.getSell_details().size(); i++) {
			OrderSellDetailBean sg = order.getSell_details().get(i);

			// 标记选择品类
			if ("9".equals(sg.getFlag()) && sg.getItemcode().equals(yhm)) {
				// 查找看是否已经存在此行
				OrderSellPopBean pop = getSellPopDetail(rule, sg);
				// EXIST_IGNORE makes addSellPopDetail leave an existing pop detail untouched and
				// only create one when missing.
				if (pop == null)
					pop = addSellPopDetail(rule, false, order, sg, 0, 0, "EXIST_IGNORE");

				have = true;
				boolean exist = false;
				for (int j = 0; j < calcitemgroup.getItemsCount(); j++) {
					if (calcitemgroup.getItemsSellIndex(j) == i) {
						exist = true;
						break;
					}
				}

				if (!exist) {
					// The rule index stored for the line is the position of this rule's pop detail
					// in its pop_details, since code lines have no matching rule of their own.
					calcitemgroup.addItems(-1, i, sg.getPop_details().indexOf(pop));
				}
			}

			// 只标记可用优惠劵的商品行
			if (order.getSell_payments() == null)
				continue;
			// Payments are scanned for every line, so a matching coupon payment ensures each line
			// has a pop detail for this rule.
			for (int k = 0; k < order.getSell_payments().size(); k++) {
				OrderSellPayBean sp = order.getSell_payments().get(k);
				if ("05".equals(sp.getCoupon_group()) && ("coupon_".concat(sp.getCoptype()).equals(yhm))) {
					// 查找看是否已经存在此行
					OrderSellPopBean pop = getSellPopDetail(rule, sg);
					if (pop == null)
						pop = addSellPopDetail(rule, false, order, sg, 0, 0, "EXIST_IGNORE");

					have = true;
					boolean exist = false;
					for (int j = 0; j < calcitemgroup.getItemsCount(); j++) {
						if (calcitemgroup.getItemsSellIndex(j) == i) {
							exist = true;
							break;
						}
					}
				}
			}
		}

		return have;
	}

	/**
	 * Counts available uses of a promotion code: each matching "05" coupon payment adds 999999;
	 * only when none matched are the quantities of flag-"9" lines with that itemcode summed.
	 * Returns -1 when the total is not positive. Example: no payment and two code lines of qty 1
	 * and 2 give 3.
	 */
	protected int getYHMCount(String yhm) {

		int n = 0;
		if (order.getSell_payments() != null) {
			for (int i = 0; i < order.getSell_payments().size(); i++) {
				OrderSellPayBean sp = order.getSell_payments().get(i);
				if ("05".equals(sp.getCoupon_group()) && ("coupon_".concat(sp.getCoptype()).equals(yhm)))
					n += 999999;
			}
		}
		if (n <= 0) {
			// 标记商品
			for (int i = 0; i < order.getSell_details().size(); i++) {
				OrderSellDetailBean sg = order.getSell_details().get(i);

				// 标记选择品类
				if ("9".equals(sg.getFlag()) && sg.getItemcode().equals(yhm)) {

					n += sg.getQty();
				}
			}
			if (n <= 0)
				return -1;
			else
				return n;
		} else
			return n;
	}

	// 判断是否已经执行了更高的促销，不再累加低级的促销
	protected boolean alreadyExecHighPriPop(OrderSellDetailBean sg, long evt_id) {

		// Scans the line's pop details in order up to this event's own entry and returns true when
		// an earlier entry has pop mode "0" (applied, as written by addSellPopDetail with ok
		// true). Entries after the event's own are ignored: [A mode 1, B mode 0, self] gives true,
		// [self, B mode 0] gives false.
		List<OrderSellPopBean> pops = sg.getPop_details();
		for (int i = 0; pops != null && i < pops.size(); i++) {
			OrderSellPopBean pop = pops.get(i);
			if (pop.getPop_event_id() == evt_id)
				break;

			if ("0".equals(pop.getPop_mode())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 按优惠明细规则进行匹配，在匹配过程中分组，处理条件符合的商品
	 */
	protected EventCalcItemGroup matchRuleItems(int sellindex, int ruleindex) {
		
		// A rule already pulled into another line's group is marked used, so it cannot start a
		// second group in the same pass; SELPOP processing in calcPopResult resets the flag.
		if(rule.isUsed()) {
			return null;
		}
		rule.setUsed(true);
		
		// item is the line that starts the group; other lines can only join it through the scan
		// below.
		OrderSellDetailBean item = order.getSell_details().get(sellindex);
		
		EventCalcItemGroup calcitemgroup = new EventCalcItemGroup();
		calcitemgroup.setOrder(this.order);
		
		// A fresh group id is written to pop_select of each applied pop, which later lets the
		// lower-mode code find every line discounted by this same group.
		rule.setCalcgroupid(String.valueOf(UniqueID.getUniqueID()));
		
		// Becomes true when an item-level quantity limit exists, which forces summode "1" below so
		// the limit is shared across all lines of the rule.
		boolean limitsum = false;
		// Quantity already assigned per item seqno within this group. Example: a limit of 5 with a
		// first line of qty 3 stores 3, so the next line with the same seqno sees 5 − 3 = 2.
		Map<String,Integer> limitmap = new HashMap<String,Integer>();
		
		// 只有未参加任何活动的商品才能参与活动
		boolean zszexcludepop_mode = false;
		// Poszsz "E", or config calczszexclude "Y" with poszsz "N", means only lines with no
		// earlier applied promotion may join.
		if("E".equalsIgnoreCase(rule.getItem().getPoszsz())) {
			zszexcludepop_mode = true;
		}
		if("Y".equalsIgnoreCase(calcConfig.getCalczszexclude()) && "N".equalsIgnoreCase(rule.getItem().getPoszsz())) {
			zszexcludepop_mode = true;
		}
		
		// If the starting line already carries an applied promotion, it is marked as not promoted
		// and the whole rule stops with no group.
		if(zszexcludepop_mode == true) {
			OrderSellDetailBean sg = order.getSell_details().get(sellindex);
			if(alreadyExecHighPriPop(sg, rule.getItem().getEvt_id())) {
				String popmsg = MessageSourceHelper.formatMessage("[{0}]活动只有未参加任何活动的商品才能参加,本行商品不促销", new Object[]{getPromotionDescribe(rule)});
				this.addSellPopDetail(false, item, 0, rule.getItem().getPoplsjzkfd(), popmsg);
				return null;
			}
		}
		
		// 优惠后价格>=停止促销时的价格才执行优惠
		if(1 >= rule.getItem().getLevelzkl() && 
				rule.getItem().getLevelzkl()>0 && PrecisionUtils.doubleCompare(item.getTotal_discount(),item.getList_amount()*(1-rule.getItem().getLevelzkl()),2)>0) {
			// Reached when levelzkl lies in (0,1] and the line's existing discount already exceeds
			// list_amount × (1 − levelzkl). For example levelzkl 0.8 on list 100 gives a threshold
			// of 20, so a line already discounted 25 is only reported; it is not added, but other
			// lines may still join below.
			calc_out.addPopLose("活动[{0}]的商品已经低于折扣门槛", rule.getEvent().getEid());
		}
		else {
			// -1 means no limit for both the remaining limit and the per-line limit.
			int zdsl = -1;
			int limitsl = -1;
			
			String limitkey = String.valueOf(rule.getItem().getSeqno());
			// The item's popmax and the remaining "SL" limit for its seqno are combined by taking
			// the smaller one, ignoring whichever is -1; e.g. popmax 10 with 4 remaining gives 4.
			if(checkPolicyLimit()) {
				int maxsl = -1;
				if(rule.getItem().getPopmax()>0) {
					maxsl = (int)rule.getItem().getPopmax();
				}
				zdsl = (int)this.calcRemainderPromotionLimit(null, "SL", limitkey);
				if(zdsl >=0 ) {
					if(maxsl>=0) {
						maxsl = Math.min(maxsl,zdsl);
					}
					else {
						maxsl = zdsl;
					}
				}
				zdsl = maxsl;
				
				limitsl = zdsl;
				
				//存在商品项限量时按限量进行分摊
				if(limitsl > 0) {
					// Any positive item limit makes allocation cover all lines of the rule.
					limitsum = true;
				}
				
				// The quantity already given to earlier lines of the same seqno is taken off, not
				// going below 0.
				if(limitsl > 0 && limitmap.containsKey(limitkey)) {
					limitsl = limitsl - limitmap.get(limitkey);
					if(limitsl<0) {
						limitsl = 0;
					}
				}
			}
			
			// A per-line limit of 0 means the limit is used up, so the line is recorded as not
			// promoted; a negative value means unlimited and the line joins normally.
			if(limitsl != 0) {
				if(limitsl > 0) {
					String popmsg = MessageSourceHelper.formatMessage("[{0}]活动的促销限量剩余[{1}]件", new Object[]{getPromotionDescribe(rule),zdsl});
					calcitemgroup.setPopmsg(popmsg);
					
					// When the remaining limit covers the whole line, -1 is stored so the line is
					// not partly capped; e.g. limit 5 on qty 3 stores -1, on qty 8 stores 5.
					if(limitsl >= item.getQty()) {
						limitsl = -1;	//如果少于实际商品量才进行控制
					}
				}
				
				// Group entries hold the per-line limit, the index in sell_details and the index
				// of the rule on that line.
				calcitemgroup.addItems(limitsl,sellindex,ruleindex);
				
				//全部商品项参加限量,累计剩余限量
				if(limitsl < 0) {
					// Unlimited lines use up their full quantity in limitmap.
					limitsl = (int) item.getQty();
				}
				if(limitmap.containsKey(limitkey)) {
					limitsl = limitsl + limitmap.get(limitkey);
				}
				limitmap.put(limitkey, limitsl);
			}
			else {
				
				// The same remaining value fills both placeholders because the limit is fully used
				// by this order.
				String popmsg = MessageSourceHelper.formatMessage("[{0}]活动的促销限量剩余[{1}]件,本单已促销[{2}]件,本行商品不促销", new Object[]{getPromotionDescribe(rule), zdsl,zdsl});
				
				OrderSellPopBean pop = this.addSellPopDetail(false, item, 0, rule.getItem().getPoplsjzkfd(), popmsg);
				
				// When the policy forces limit tracking, the whole line quantity is recorded as
				// over the limit.
				if(pop!=null && isAlwaysLimitPolicyPop() == true) {
					pop.setPop_limit_overage(item.getQty());
				} 
			}
		}
		
		//使用规则的策略强制设置分摊方式为1
		if(PromotionImpl.isUseRule(rule.getPolicy().getPgroup())) {
			// Rules used by coupons (use-rule groups) are always allocated over all lines; the
			// policy object is marked changed because it is altered in place.
			rule.getPolicy().setChanged(true);
			rule.getPolicy().setSummode("1");
		}
		
		//促销分摊是动态的,对于分摊方式是商品项,并且有限量或满足并单约定条件的才按规则的全部商品进行分摊
		if("0".equals(rule.getPolicy().getPopmode()) && 
				(rule.getItem().getPopmax()>0 || (!StringUtils.isEmpty(rule.getItem().getCstr1())&& rule.getItem().getPophyjzkfd()<0) || limitsum == true)) {
			// Item-mode (popmode "0") rules with a popmax, with a promotion code and a negative
			// pophyjzkfd, or with an item limit switch from summode "0" to "1"; sumflag is reset
			// to "0" unless it contains "2", which keeps the one-per-item check.
			limitsum = true;
			if("0".equals(rule.getPolicy().getSummode())) {
				rule.getPolicy().setChanged(true);
				rule.getPolicy().setSummode("1");
				
				// 综合支付的忽略掉后续按商品满足的检查
				if(StringUtils.isEmpty(rule.getPolicy().getSumflag()) || rule.getPolicy().getSumflag().indexOf("2")<0) {
					// This change is made on the shared policy object, so later lines and later
					// calls see summode "1".
					rule.getPolicy().setSumflag("0");
				}
			}
		}
		
		boolean isgroup = false;
		//分摊类型为按商品项并支持设置分组条件时也要按所有商品并进行分组的检查
		if((rule.getItem().getGrouprow()>0 && rule.getItem().getItemgroup()>0) || !"0".equals(rule.getItem().getRelation())) {
			// Grouped conditions apply when both grouprow and itemgroup are positive, or when the
			// item has a relation; these also need all lines, so summode is raised the same way.
			isgroup = true;
			if("0".equals(rule.getPolicy().getSummode())) {
				rule.getPolicy().setChanged(true);
				rule.getPolicy().setSummode("1");
				
				// 综合支付的忽略掉后续按商品满足的检查
				if(StringUtils.isEmpty(rule.getPolicy().getSumflag()) || rule.getPolicy().getSumflag().indexOf("2")<0) {
					rule.getPolicy().setSumflag("0");
				}
			}
		}
		
		//存在优惠码的也进行全部商品的匹配
		if(!StringUtils.isEmpty(rule.getItem().getCstr1()) || 
				( rule.getLadders()!=null && rule.getLadders().size()>0 && !StringUtils.isEmpty(rule.getLadders().get(0).getCstr1()))  ) {
			//优惠码
			String yhm = null;

			// The code comes from the item's cstr1 and otherwise from the first ladder's cstr1.
			if(!StringUtils.isEmpty(rule.getItem().getCstr1())) {
				yhm = rule.getItem().getCstr1();
			}
			else {
				yhm = rule.getLadders().get(0).getCstr1();
			}
			// A code with no matching line or payment ends the rule with no group; the rule stays
			// marked used for this pass.
			boolean haveyhm = this.markYHM(yhm, calcitemgroup);
			if(haveyhm == false) {
				return null;
			}
		}
		
		//按优惠促销策略的分摊方式进行同类商品积累的检查，也按设置的商品组对象处理
		if(!"0".equals(rule.getPolicy().getSummode())) {
			// For summode other than "0", every other line is scanned and can join through the
			// first of its rules that is compatible.
			for(int i=0;i<order.getSell_details().size();i++) {
				if(i!=sellindex) {
					OrderSellDetailBean sg = order.getSell_details().get(i);
					List<EventCalcRule> rules = sg.getPop_rules();
					
					// 只有未参加任何活动的商品才能参与活动
					if(zszexcludepop_mode == true) {
						// In exclusion mode a line that already has an applied promotion is
						// skipped entirely.
						if(alreadyExecHighPriPop(sg, rule.getItem().getEvt_id())) {
							continue;
						}
					}
					
					for(int j=0;rules!=null && j<rules.size();j++) {
						EventCalcRule sgrule = rules.get(j);
						
						//已匹配过的规则跳过
						if(sgrule.isUsed()) {
							// Rules already pulled into a group cannot join a second one.
							continue;
						}
						
						// Summode "4" pools only lines holding the same event and policy; other
						// modes pool by same schedule, event type, level and policy.
						if("4".equals(rule.getPolicy().getSummode())) {
							if(sgrule.getEvent().getEid() != rule.getEvent().getEid()) {
								continue;
							}
							if(sgrule.getPolicy().getPid() != rule.getPolicy().getPid()) {
								continue;
							}
						}
						else if(sgrule.getEvent().getEvt_scd() != rule.getEvent().getEvt_scd()
								|| !sgrule.getEvent().getEtype().equals(rule.getEvent().getEtype())
								|| sgrule.getEvent().getElevel() != rule.getEvent().getElevel()
								|| sgrule.getPolicy().getPid() != rule.getPolicy().getPid()) {
							continue;
						}
						
						// 优惠后价格>=停止促销时的价格才执行优惠
						if(1 >= sgrule.getItem().getLevelzkl() && 
								sgrule.getItem().getLevelzkl()>0 && PrecisionUtils.doubleCompare(sg.getTotal_discount(),sg.getList_amount()*(1-sgrule.getItem().getLevelzkl()),2)>0) {
							// The same discount-level threshold as for the starting line, applied
							// to the joining line.
							continue;
						}
						
						//分摊随商品类型进行同类等级积累的才进行比较
						if(!this.matchSumFlag(item, sg, sgrule) && isgroup == false) {
							// Lines must share the sumflag dimensions with the starting line,
							// unless grouped conditions decide membership instead.
							continue;
						}
						
						//如果没有其他限制的要按所有商品分摊的,只比较策略是否相同
						if(isgroup == false && limitsum == true) {
							// With limits and no grouping, only the same scope item (seqno) may
							// join so the limit is applied per item.
							if(sgrule.getItem().getSeqno() != rule.getItem().getSeqno()) {
								continue;
							}
						}
						
						//总量分组时用Itemgroup处理
						if(isgroup == true) {
							//比较是否在规定策略
							boolean ok = false;
							// With relation "0" a line joins when its itemgroup equals the rule's;
							// with a relation it joins when the relation codes match, ignoring
							// case.
							if("0".equals(rule.getItem().getRelation()) && sgrule.getItem().getItemgroup() == rule.getItem().getItemgroup()) {
								ok = true;
							}
							
							if(!"0".equals(rule.getItem().getRelation()) &&
									sgrule.getItem().getRelation().equalsIgnoreCase(rule.getItem().getRelation())) {
								ok = true;
							}
							
							if(ok == false) {
								continue;
							}
						}
						
						// The rule is marked used before its limit is checked, so a line rejected
						// for an exhausted limit is still consumed for this pass.
						sgrule.setUsed(true);
						
						int zdsl = -1;
						int limitsl = -1;
						
						// Same limit computation as for the starting line, keyed by the joining
						// rule's seqno.
						String limitkey = String.valueOf(sgrule.getItem().getSeqno());
						if(checkPolicyLimit()) {
							int maxsl = -1;
							if(sgrule.getItem().getPopmax()>0) {
								maxsl = (int)sgrule.getItem().getPopmax();
							}
							
							zdsl = (int)this.calcRemainderPromotionLimit(null, "SL", limitkey);
							if(zdsl>=0) {
								if(maxsl>=0) {
									maxsl = Math.min(maxsl,zdsl);
								}
								else {
									maxsl = zdsl;
								}
							}
							zdsl = maxsl;
							
							limitsl = zdsl;
							
							if(limitsl>0 && limitmap.containsKey(limitkey)) {
								limitsl = limitsl - limitmap.get(limitkey);
								if(limitsl<0) {
									limitsl = 0;
								}
							}
						}
						
						// A per-line limit of 0 marks the line not promoted and skips it; a
						// positive one sets the group message and becomes -1 when it covers the
						// whole line.
						if(limitsl >= 0) {
							if(limitsl <=0) {
								String popmsg = MessageSourceHelper.formatMessage("[{0}]活动的促销限量剩余[{1}]件,本单已促销[{2}]件,本行商品不促销", new Object[]{getPromotionDescribe(sgrule), zdsl,zdsl});
								
								OrderSellPopBean pop = this.addSellPopDetail(false, sg, 0, sgrule.getItem().getPoplsjzkfd(), popmsg);
								
								if(pop!=null && isAlwaysLimitPolicyPop() == true) {
									pop.setPop_limit_overage(sg.getQty());
								}
								continue;
							}
							else {
								String popmsg = MessageSourceHelper.formatMessage("[{0}]活动的促销限量剩余[{1}]件", new Object[]{getPromotionDescribe(sgrule),zdsl});
								calcitemgroup.setPopmsg(popmsg);
								
								if(limitsl >= sg.getQty()) {
									limitsl = -1;	//如果少于实际商品量才进行控制
								}
							}
							
						}
						
						//按排序位置将商品加入商品组
						int n = this.sortCalcItemGroup(sg, rules, calcitemgroup);
						// sortCalcItemGroup returns the insertion position; appending at the end
						// and inserting in the middle use different addItems forms.
						if(n >= calcitemgroup.getItemsCount()) {
							calcitemgroup.addItems(limitsl,i,j);
						}
						else {
							calcitemgroup.addItems((int)sg.getQty(),limitsl,i,j,n);
						}
						
						//全部商品项参加限量,累计剩余限量
						if(limitsl < 0) {
							// As for the starting line, unlimited lines count their full quantity
							// against the seqno.
							limitsl = (int) sg.getQty();
						}
						if(limitmap.containsKey(limitkey)) {
							limitsl = limitsl + limitmap.get(limitkey);
						}
						limitmap.put(limitkey, limitsl);
						
						// Only one rule per other line joins the group.
						break;
					}
				}
			}
			
			//累计当前订单的同口径订单累计
			if(this.isMoreOrderTotal()) {
				// Totals from the customer's earlier orders are loaded into the group's lj* fields
				// before ladder checks use them.
				this.calcMoreOrderTotal(item, calcitemgroup);
			}
			
			//检查本规则项所对应的组合,如果条件不满足则不参加
			if(isgroup) {
				// 然后是扫描组合的行
				int groupno = rule.getItem().getItemgroup();
				// With a relation, -1 asks for every group of that relation instead of one
				// itemgroup.
				if(!"0".equals(rule.getItem().getRelation())) {
					groupno = -1;
				}
				
				// Each returned scope item is one group condition that must hold for the rule to
				// apply.
				List<EvtScopeItemBean> scopegroup = queryItemScopGroup(rule.getItem(), groupno);	
				
				if(scopegroup!=null) {
					boolean match = true;
					
					int groupbs = -1;
					boolean groupcond = false;
					
					String msg = null;
					
					//处理绑定的限定商品的过滤
					boolean bindpop = false;
					// Binding sets are recognised from the first scope item only; filterBindingPop
					// then trims the group to the master/secondary pattern before conditions are
					// counted.
					if(scopegroup!=null && scopegroup.size()>0 && isBindingPop(scopegroup.get(0))) {
						bindpop = true;
						
						this.filterBindingPop(scopegroup, calcitemgroup);
					}
					
					// First pass: for each group condition, sum the quantity and amount of the
					// matching group lines still free under the group key, and stop at the first
					// condition that is not met.
					for(EvtScopeItemBean groupitem : scopegroup) {
						
						//每次进行分组条件处理时都进行清空
						groupitem.setGroupcondlist(null);
						
						//对于YHM进行优惠码的检查
						boolean isyhm = false;
						// A YHM condition first pulls the code lines into the group so they can be
						// counted below.
						if("YHM".equals(groupitem.getUnit_code())) {
							this.markYHM(groupitem.getGoods_code(), calcitemgroup);
							isyhm = true;
						}
						
						double grpsl = 0;
						double grpje = 0;
						
						for(int i=0;i<calcitemgroup.getItemsCount();i++) {
							OrderSellDetailBean sg = calcitemgroup.getItemsSellBean(i);
							boolean ok = false;
							
							//判定优惠码的情况
							if(isyhm && sg.getItemcode().equals(groupitem.getGoods_code()) && "9".equals(sg.getFlag())) {
								// Code lines count only toward the YHM condition whose goods code
								// matches; non-YHM conditions ignore flag "9" lines.
								ok = true;
							}
							else if(!isyhm && "9".equals(sg.getFlag())) {
								ok = false;
							}
							else {
								EventCalcRule sgrule = calcitemgroup.getItemsRuleBean(i);
								//比较是否在规定策略
								if(!"0".equals(rule.getItem().getRelation()) && sgrule.getItem().getItemgroup() == groupitem.getItemgroup()) {
									ok = true;
								}
								else if("0".equals(rule.getItem().getRelation()) && sgrule.getItem().getItemgroup() == groupitem.getItemgroup()
										&& sgrule.getItem().getGrouprow() == groupitem.getGrouprow()) {
									ok = true;
								}
							}
							
							if(ok == false) {
								continue;
							}
							
							//累计条件已经满足的记录
							List<Integer> list = groupitem.getGroupcondlist();
							if(list == null) {
								list = new ArrayList<Integer>();
								groupitem.setGroupcondlist(list);
							}
							
							boolean addok = false;
							// When sumflag contains "2" each distinct itemcode is counted only
							// once per condition, as one unit.
							boolean specis = rule.getPolicy().getSumflag().indexOf("2")>=0 ? true : false;
							boolean specok = false;
							if(specis == true) {
								// Lines whose itemcode is already in the condition's list are
								// skipped in that one-per-item mode.
								for(int j=0;j<list.size();j++) {
									OrderSellDetailBean sg1 = order.getSell_details().get(list.get(j));
									if(sg.getItemcode().equals(sg1.getItemcode())) {
										specok = true;
										break;
									}
								}
								
								if(specok == true) {
									continue;
								}
								else {
									addok = true;
								}
							}
							else {
								addok = true;
							}
							
							// 计算已累计的数量和金额
							double sumsl = 0;
							double sumje = 0;
							
							// In lower mode with configured non-stacking types, a
							// non-self-discount rule whose event type prefix is listed ignores
							// what earlier rules consumed on the line.
							boolean minussl = true;
							if(this.getCalcConfig().isUnzszlowermode() && !StringUtils.isEmpty(this.getCalcConfig().getUnzsz_etype()) && !isPopZsz(rule)) {
								String ss[] = rule.getEvent().getEtype().split("_");
								if(Utils.stringArrayContainsKey(this.getCalcConfig().getUnzsz_etype().split(","), ss[0], false)) {
									minussl = false;
								}
							}
							
							if(minussl) {
								// sumsl and sumje are the quantity and amount that earlier rules
								// with the same group key already consumed on this line.
								String grpkey = this.getGroupCondKey();
								for(String key:sg.getGroupsl().keySet()) {
									if(key.equalsIgnoreCase(grpkey)) {
										sumsl = sg.getGroupsl().get(key);
										break;
									}
								}
								
								for(String key:sg.getGroupje().keySet()) {
									if(key.equalsIgnoreCase(grpkey)) {
										sumje = sg.getGroupje().get(key);
										break;
									}
								}
							}
							
							// Free quantity is the line quantity minus what was consumed, not
							// below 0; e.g. qty 5 with 3 consumed leaves 2. In one-per-item mode
							// it is 1.
							double sl = specis ? 1: sg.getQty()-sumsl;
							if(sl < 0) {
								sl = 0;
							}
							grpsl = PrecisionUtils.doubleConvert(grpsl + sl, 4);
							
							// Free amount is the sale amount (self-discount) or the non-stacking
							// list amount, minus allotted excluded payments and consumed amount.
							// In one-per-item mode it is one unit's amount minus the average
							// consumed per unit: sale 100, qty 4, sumje 30, sumsl 2 gives 25 − 15
							// = 10.
							if(isPopZsz(rule)) {
								double je = PrecisionUtils.doubleConvert(sg.getSale_amount() - this.getItemAllotPay(sg) - sumje);
								if(specis) {
									je = PrecisionUtils.doubleConvert((sg.getSale_amount() - this.getItemAllotPay(sg))/sg.getQty());
									if(sumsl > 0) {
										je = PrecisionUtils.doubleConvert(je -sumje/sumsl);
									}
								}
								if(je <0) {
									je = 0;
								}
								grpje = PrecisionUtils.doubleConvert(grpje + je, 2);
							}
							else {
								double je = PrecisionUtils.doubleConvert(getSellUnzszListAmount(sg,0) - this.getItemAllotPay(sg) - sumje);
								if(specis) {
									je = PrecisionUtils.doubleConvert((getSellUnzszListAmount(sg,0) - this.getItemAllotPay(sg))/sg.getQty());
									if(sumsl > 0) {
										je = PrecisionUtils.doubleConvert(je -sumje/sumsl);
									}
								}
								if(je <0) {
									je = 0;
								}
								grpje = PrecisionUtils.doubleConvert(grpje + je, 2);
							}
							
							// For quantity-based conditions (1 and 3), a line with no free
							// quantity is removed from the group; i-- keeps the loop on the next
							// entry after the removal.
							if(("1".equals(groupitem.getCondmode()) || "3".equals(groupitem.getCondmode())) && sl <= 0) {
								//因为商品本行已经无条件可参加本组满足条件的，所以需要移除
								calcitemgroup.getItems().remove(i);
								i--;
							}
							else {
								// 记录满足条件的商品行
								list.add(calcitemgroup.getItemsSellIndex(i));
							}
						}
						
						//检查条件
						int bs = this.matchGroupCond(groupitem, grpsl, grpje);
						// A non-negative multiple means the condition holds; a zero multiple from
						// a non-YHM condition (mode "0") marks the group as unconditional.
						// groupcond reflects the last condition that held.
						if(bs >= 0) {
							groupcond = false;
							if(bs==0 && isyhm==false) {
								groupcond = true;
							}
							
							// The group multiple is the smallest multiple over all conditions,
							// e.g. 3 and 2 give 2.
							if(groupbs<0 || ((bs >=0 && bs < groupbs))) {
								groupbs = bs;
							}
						}
						else {
							// One failing condition fails the whole rule; the message chosen
							// depends on the condition mode, and binding sets get one shared
							// message.
							match = false;
							
							if(bindpop) {
								msg =  MessageSourceHelper.formatMessage("[{0}]捆绑商品不足条件", new Object[]{getPromotionDescribe(rule)});
							}
							else {
								if("1".equals(groupitem.getCondmode())) {
									msg =  MessageSourceHelper.formatMessage("[{0}]活动分组数量{1}件,已购满{2}件,需再加{3}件", new Object[]{getPromotionDescribe(rule),groupitem.getCondsl(),grpsl,PrecisionUtils.doubleConvert(groupitem.getCondsl()-grpsl)});
									calc_out.addPopLose("活动[{0}]的[{1}]SEQNO分组数量条件[{2}]购买[{3}]未达条件", rule.getEvent().getEid(),groupitem.getSeqno(),groupitem.getCondsl(),grpsl);
								}
								else if("2".equals(groupitem.getCondmode())) {
									msg =  MessageSourceHelper.formatMessage("[{0}]活动分组金额{1}元,已购满{2}元,需再加{3}元", new Object[]{getPromotionDescribe(rule),this.showAmount(groupitem.getCondje()),showAmount(grpje),showAmount(groupitem.getCondje()-grpje)});
									calc_out.addPopLose("活动[{0}]的[{1}]SEQNO分组金额条件[{2}]购买[{3}]未达条件", rule.getEvent().getEid(),groupitem.getSeqno(),groupitem.getCondje(),grpje);
								}
								else if("3".equals(groupitem.getCondmode())) {
									calc_out.addPopLose("活动[{0}]的[{1}]SEQNO分组数量金额[{2}-{3}]购买[{4}-{5}]未达条件", rule.getEvent().getEid(),groupitem.getSeqno(),groupitem.getCondsl(),groupitem.getCondje(),grpsl,grpje);
								}
								else {
									calc_out.addPopLose("活动[{0}]的[{1}]SEQNO分组行未能达到购买条件", rule.getEvent().getEid(),groupitem.getSeqno());
								}
							}
							break;
						}
					}
					
					// The reason is written onto this rule's pop detail on every line remaining in
					// the group.
					if(match == false) {
						if(!StringUtils.isEmpty(msg)) {
							for(int i=0;i<calcitemgroup.getItemsCount();i++) {
								OrderSellDetailBean sg = calcitemgroup.getItemsSellBean(i);
								OrderSellPopBean pop = this.getSellPopDetail(rule, sg);
								pop.setPop_describe(msg);
							}
						}
						
						calc_out.addPopLose("活动[{0}]的商品未能达到组合购买条件", rule.getEvent().getEid());
						
						return null;
					}
					
					// 满足条件后，查找匹配出来的每条具体商品记录对应的condmode条件，通过计算找出每个条件参加的数量
					if(groupbs > 0 || groupcond == true) {
						// The group multiple is capped by the remaining "SL" limit of the policy;
						// a remaining 0 rejects the rule.
						int limitsl = -1;
						if(this.checkPolicyLimit()) {
							limitsl = (int) this.calcRemainderPromotionLimit(null, "SL", "%");
						}
						
						if(limitsl >=0 ) {
							if(groupbs > 0) {
								groupbs = Math.min(groupbs, limitsl);
							}
							else {
								groupbs = limitsl;
							}
							
							if(groupbs <=0) {
								calc_out.addPopLose("活动[{0}]的商品剩余限量为0", rule.getEvent().getEid());
								return null;
							}
							
							String popmsg = MessageSourceHelper.formatMessage("[{0}]活动的促销限量剩余[{1}]件", new Object[]{getPromotionDescribe(rule), limitsl});
							calcitemgroup.setPopmsg(popmsg);
						}
						
						// calcPopResult uses groupbs as the hit count for condition mode "4" and
						// as an upper bound for the others.
						calcitemgroup.setGroupbs(groupbs);
						
						// Second pass: within each condition, lines are walked in list order and
						// anything beyond condition × groupbs is excluded. Example: mode "1",
						// condsl 2, groupbs 1, lines of qty 1 and 3; after the second line grpsl
						// is 4, the excess is 2, so that line joins with 3 − 2 = 1 unit.
						for(EvtScopeItemBean groupitem : scopegroup) {
							String condmode = groupitem.getCondmode();
						
							double condsl = groupitem.getCondsl() * groupbs;
							double condje = groupitem.getCondje() * groupbs;
							double grpsl = 0;
							double grpje = 0;
							List<Integer> list = groupitem.getGroupcondlist();
							// With groupbs 0 (unconditional group) nothing is trimmed.
							for(int k=0;groupbs > 0 && list!=null && k<list.size();k++) {
								OrderSellDetailBean sg = order.getSell_details().get(list.get(k));
								
								grpsl = PrecisionUtils.doubleConvert(grpsl + sg.getQty(),4);
								
								if(isPopZsz(rule)) {
									grpje = PrecisionUtils.doubleConvert(grpje + (sg.getSale_amount() - this.getItemAllotPay(sg)),2);
								}
								else {
									grpje = PrecisionUtils.doubleConvert(grpje + (getSellUnzszListAmount(sg,0) - this.getItemAllotPay(sg)),2);
								}
								
								// 默认为所有商品参加促销
								if(("1".equals(condmode) && PrecisionUtils.doubleCompare(grpsl, condsl, 4)>0) || ("2".equals(condmode) && PrecisionUtils.doubleCompare(grpje, condje, 2)> 0 && 
										PrecisionUtils.doubleCompare(grpje - condje, sg.getSale_amount()/sg.getQty(),2)>=0) ||
										("3".equals(condmode) && PrecisionUtils.doubleCompare(grpsl, condsl, 4)>0 && 	// 数量和金额都是大于条件才减
										PrecisionUtils.doubleCompare(grpje - condje, sg.getSale_amount()/sg.getQty(),2)>=0 &&  
										PrecisionUtils.doubleCompare(grpje, condje, 2)>0)) {

									// sl and je start as the whole line and are replaced by the
									// excess that must be left out.
									double sl = sg.getQty();
									double je = sg.getSale_amount();
									
									if("1".equals(condmode)) {
										sl = PrecisionUtils.doubleConvert(grpsl-condsl, 4,1);
									}
									else if("2".equals(condmode)) {
										je = PrecisionUtils.doubleConvert(grpje-condje,2);
									}
									else if("3".equals(condmode)) {
										sl = PrecisionUtils.doubleConvert(grpsl-condsl, 4,1);
										je = PrecisionUtils.doubleConvert(grpje-condje,2);
										
										// For mode "3" the excess is bounded by both quantity and
										// amount: the excess quantity is limited to the number of
										// whole units the excess amount buys, and the excess
										// amount to that many units' value.
										double nsl = PrecisionUtils.integerDiv(je, sg.getSale_amount()/sg.getQty());
										sl = Math.min(sl, nsl);
										
										double nje = PrecisionUtils.doubleConvert(sl * sg.getSale_amount()/sg.getQty(),2);
										je = Math.min(je, nje);
									}
									
									if("1".equals(condmode) || "3".equals(condmode)) {
										// When the excess reaches the whole line, the line leaves
										// the group and the list; k-- keeps the walk aligned, and
										// later lines, whose running totals are all excess, are
										// removed the same way.
										if(PrecisionUtils.doubleCompare(sg.getQty(), sl, 4)<=0) {
											// 如果扣减数量后已为0，去掉该商品
											int j = calcitemgroup.getGroupIndexBySellIndex(list.get(k));
											if(j >= 0) {
												calcitemgroup.getItems().remove(j);
											}
											list.remove(k);
											k--;
											continue;
										}
										else {
											//商品可参加数量
											int calcsl = (int) (sg.getQty() - sl);
											
											// The line stays with only the non-excess units,
											// written both to the group and to this rule's pop
											// quantity.
											int j = calcitemgroup.getGroupIndexBySellIndex(list.get(k));
											if(j >= 0) {
												calcitemgroup.setItemsCalcQty(j, calcsl);
												OrderSellPopBean pop = this.getSellPopDetail(rule, sg);
												if(pop!=null) {
													pop.setPop_qty(calcsl);
												}
											}
										}
									}
									
									// Amount modes cap the line's joined amount at sale amount
									// minus excess. In mode "2" an excess of at least one unit
									// price also cuts whole units: sale 300, price 100, qty 3,
									// excess 150 gives a cap of 150 and 3 − 1 = 2 joined units.
									if("2".equals(condmode) || "3".equals(condmode)) {
										// 如果扣减金额还有剩余，取剩余金额为条件
										if(PrecisionUtils.doubleCompare(sg.getSale_amount(), je, 2)>0) {
											
											//商品可参加加价金额
											double calcje = PrecisionUtils.doubleConvert(sg.getSale_amount() - je);
											
											int j = calcitemgroup.getGroupIndexBySellIndex(list.get(k));
											if(j >= 0) {
												calcitemgroup.setItemsCalcCjj(j, calcje);
												if("2".equals(condmode) && PrecisionUtils.doubleCompare(je, sg.getPrice(), 2)>=0) {
													int calcsl = PrecisionUtils.integerDiv(je, sg.getPrice());
													if(calcsl > 0) {
														calcsl = (int) (sg.getQty() - calcsl);
														calcitemgroup.setItemsCalcQty(j, calcsl);
														
														OrderSellPopBean pop = this.getSellPopDetail(rule, sg);
														if(pop!=null) {
															pop.setPop_qty(calcsl);
														}
													}
												}
												
											}
										}
										else {
											// 如果扣减金额后已为0，去掉该商品
											int j = calcitemgroup.getGroupIndexBySellIndex(list.get(k));
											// A line whose whole sale amount is excess is removed,
											// as for the quantity case.
											if(j >= 0) {
												calcitemgroup.getItems().remove(j);
											}
											list.remove(k);
											k--;
										}
									}
								}
							}
						}
						
						// Each joined line's contribution is recorded so clearGroupCond can take
						// it back if the rule does not apply.
						if(bcgroup==null) {
							bcgroup = new ArrayList<Map<String,Object>>();
						}
						
						// 最终计算过的商品为促销参加商品的数量与金额
						for(int i=0;i<calcitemgroup.getItems().size();i++) {
							int idx = calcitemgroup.getItemsSellIndex(i);
							OrderSellDetailBean sg = order.getSell_details().get(idx);
							
							double csl = calcitemgroup.getItemsCalcQty(i);
							double joinje = calcitemgroup.getItemsCalcCjj(i);
							
							// When no amount cap was set, the joined amount is the whole line or
							// the per-unit share times the joined quantity, based on sale amount
							// for self-discount rules and list amount otherwise, minus allotted
							// payments.
							if(this.isPopZsz(rule)) {
								if(joinje <= 0) {
									if(csl <= 0) {
										joinje = PrecisionUtils.doubleConvert(sg.getSale_amount() - this.getItemAllotPay(sg),2);
									}
									else {
										joinje = PrecisionUtils.doubleConvert((sg.getSale_amount() - this.getItemAllotPay(sg))/sg.getQty()*csl,2);
									}
								}
							}
							else {
								if(joinje <= 0) {
									if(csl <= 0) {
										joinje = PrecisionUtils.doubleConvert(sg.getList_amount() - this.getItemAllotPay(sg),2);
									}
									else {
										joinje = PrecisionUtils.doubleConvert((sg.getList_amount() - this.getItemAllotPay(sg))/sg.getQty()*csl,2);
									}
								}
							}
							
							// A joined quantity of 0 or less means the whole line takes part.
							if(csl <= 0) {
								csl = sg.getQty();
							}
							
							Map<String,Object> map = new HashMap<String,Object>();
							map.put("sellindex", idx);	//商品所在行
							map.put("eid",rule.getEvent().getEid());
							map.put("condsl", csl);
							map.put("condje", joinje);
							bcgroup.add(map);
							
							// The contribution is added to the line's groupsl/groupje entry whose
							// key matches case-insensitively, or stored under a new key; later
							// rules with the same key subtract it as already used.
							String grpkey = this.getGroupCondKey();
							boolean exist = false;
							for(String key:sg.getGroupsl().keySet()) {
								if(key.equalsIgnoreCase(grpkey)) {
									Map<String,Double> slmap = sg.getGroupsl();
									double sl = slmap.get(key) + csl;
									slmap.put(key, sl);
									exist = true;
									break;
								}
							}
							if(exist == false) {
								sg.getGroupsl().put(grpkey, csl);
							}
							
							exist = false;
							for(String key:sg.getGroupje().keySet()) {
								if(key.equalsIgnoreCase(grpkey)) {
									Map<String,Double> jemap = sg.getGroupje();
									double je = jemap.get(key) + joinje;
									jemap.put(key, je);
									exist = true;
									break;
								}
							}
							if(exist == false) {
								sg.getGroupje().put(grpkey, joinje);
							}
						}
						
						// The group keeps its scope items so getAllotGroupPerc can find the custom
						// share of each line during allocation.
						calcitemgroup.setGroupscope(scopegroup);
						
						//重新处理自定义的份额方式
						for(EvtScopeItemBean groupitem : scopegroup) {
							
							// Custom share is reset first, so it only holds when this
							// recomputation finds shares totalling 100%.
							groupitem.setPoppfjfdff(null);
							
							double hjbl = 0;
							List<Integer> list = new ArrayList<Integer>();
							for(EvtScopeItemBean gpitem : scopegroup) {
								if(!groupitem.getRelation().equals(gpitem.getRelation())) {
									continue;
								}
								
								// Without a relation, shares of conditions with the same itemgroup
								// are summed; with a relation, the share is copied across
								// conditions of the same itemgroup and counted once per distinct
								// itemgroup.
								if("0".equals(groupitem.getRelation())) {
									if(groupitem.getItemgroup() == gpitem.getItemgroup()) {
										hjbl = PrecisionUtils.doubleConvert(hjbl + gpitem.getPoppfjzkfd(),4);
									}
								}
								else {
									if(groupitem.getItemgroup() == gpitem.getItemgroup()) {
										gpitem.setPoppfjzkfd(groupitem.getPoppfjzkfd());
									}
									if(!list.contains(gpitem.getItemgroup())) {
										hjbl = PrecisionUtils.doubleConvert(hjbl + gpitem.getPoppfjzkfd(),4);
										list.add(gpitem.getItemgroup());
									}
								}
							}
							
							// 组合占比和不等于100%的不管
							if(PrecisionUtils.doubleCompare(hjbl,1,2)!=0) {
								// Only a total of exactly 1 (to two decimals), e.g. 0.6 + 0.4,
								// enables custom sharing.
								continue;
							}
							groupitem.setPoppfjfdff("CUSTOM-SHARE");
							
							double grpsl = 0;
							double grpje = 0;
							// The condition's quantity and amount are replaced by what its lines
							// actually joined with, which allotScaleDiscount then uses as the
							// divisor.
							list = groupitem.getGroupcondlist();
							for(int k=0;list!=null && k<list.size();k++) {
								OrderSellDetailBean sg = order.getSell_details().get(list.get(k));
								int j = calcitemgroup.getGroupIndexBySellIndex(list.get(k));
								double calcsl = calcitemgroup.getItemsCalcQty(j);
								double calczje = 0;
								double calccjj = 0;
								double calcpay = 0;
								if(calcsl<=0) {
									calczje = sg.getList_amount();
									calccjj = sg.getSale_amount();
									calcpay = sg.calcAllotPay();
								}
								else {
									calczje = PrecisionUtils.doubleConvert(sg.getPrice() * calcsl);
									calccjj = PrecisionUtils.doubleConvert(sg.getSale_amount()/sg.getQty() * calcsl);
									calcpay = PrecisionUtils.doubleConvert(sg.calcAllotPay()/sg.getQty() * calcsl);
								}
								
								// A line amount cap from the trimming pass also caps the amounts
								// used here.
								if(calcitemgroup.getItemsCalcCjj(j) > 0) {
									calczje = Math.min(calczje, calcitemgroup.getItemsCalcCjj(j));
									calccjj = Math.min(calccjj, calcitemgroup.getItemsCalcCjj(j));
								}
								
								grpsl = PrecisionUtils.doubleConvert(grpsl + calcsl,4);
								if(this.isPopZsz(rule)) {
									grpje = PrecisionUtils.doubleConvert(grpje + PrecisionUtils.doubleConvert(calccjj - calcpay));
								}
								else {
									grpje = PrecisionUtils.doubleConvert(grpje + PrecisionUtils.doubleConvert(calczje - calcpay));
								}
							}
							
							groupitem.setCondsl(grpsl);
							groupitem.setCondje(grpje);
						}
						
					}
				}
			}
		}
		
		//按同口径进行数量限制
		if(PrecisionUtils.doubleCompare(rule.getPolicy().getMaxpopsl(), 0,4)>0 ) {

			//按不同维度对商品分组
			Map<String,Double> sum = new HashMap<String,Double>();
			Map<String,List<Integer>> grp = new HashMap<String,List<Integer>>();
			// With a policy maxpopsl, lines are grouped by itemcode and each itemcode may join
			// with at most maxpopsl units in total.
			this.groupDifferentDimenItems(calcitemgroup, sum, grp);
			
			for(String key:grp.keySet()) {
				double sysl = rule.getPolicy().getMaxpopsl();
				
				List<Integer> lst = grp.get(key);
				for(int i=0;i<lst.size();i++) {
					int idx = lst.get(i).intValue();
					// -9999 marks a group entry to drop once the itemcode's quantity is used up.
					if(PrecisionUtils.doubleCompare(sysl, 0, 4)<=0) {
						calcitemgroup.setItemsCalcQty(idx, -9999);
					}
					else {
						double calcsl = calcitemgroup.getItemsCalcQty(idx);
						if(calcsl<=0) {
							calcsl = calcitemgroup.getItemsSellBean(idx).getQty();
						}
						
						if(PrecisionUtils.doubleCompare(calcsl, sysl, 4)>=0) {
							calcitemgroup.setItemsCalcQty(idx, (int)sysl);
						}
						else {
							calcitemgroup.setItemsCalcQty(idx, (int)calcsl);
						}
						// Remaining quantity falls by the line's full joined quantity; e.g.
						// maxpopsl 3 with two lines of 2 sets them to 2 and 1, and any third line
						// is dropped.
						sysl = PrecisionUtils.sub(sysl, calcsl);
					}
				}
			}
			
			// 移除超出限量的商品
			for(int i = 0;i<calcitemgroup.getItemsCount();i++) {
				// Entries are removed after the pass, since removing during it would shift the
				// indexes held in grp.
				if(calcitemgroup.getItemsCalcQty(i)==-9999) {
					calcitemgroup.getItems().remove(i);
					i--;
				}
			}
		}
		
		//汇总规则商品合计
		sumRuleItemsTotal(calcitemgroup);
		
		// Totals were recomputed after every removal above, so the group returned is ready for
		// calcPopResult.
		return calcitemgroup;
	}


    /**
     * Binding items are marked by cstr4 "M" (main) or "S" (secondary).
     */
    protected boolean isBindingPop(EvtScopeItemBean item) {

        if ("M".equalsIgnoreCase(item.getCstr4()) || "S".equalsIgnoreCase(item.getCstr4())) {
            return true;
        }

        return false;
    }

    /**
     * Orders the binding conditions with secondary after main and otherwise by the sell index of
     * their last matching line, works out the main condition's multiple, drops secondary
     * conditions that fail, then keeps only as many secondary conditions as that multiple, in
     * sorted order. Example: main multiple 2 with three passing secondary conditions keeps the
     * first two and removes the third's lines.
     */
    protected void filterBindingPop(List<EvtScopeItemBean> scopegroup, EventCalcItemGroup calcitemgroup) {

        // The comparator reads calcitemgroup from the enclosing method, which is why that
        // parameter is effectively final.
        Collections.sort(scopegroup, new Comparator<EvtScopeItemBean>() {
            public int compare(EvtScopeItemBean o1, EvtScopeItemBean o2) {

                // 主副排序为主数量优先
                if ("S".equalsIgnoreCase(o1.getCstr4()) && "M".equalsIgnoreCase(o2.getCstr4())) {
                    return 1;
                }

                int o1idx = -1;
                for (int i = 0; i < calcitemgroup.getItemsCount(); i++) {
                    EventCalcRule sgrule = calcitemgroup.getItemsRuleBean(i);
                    if (sgrule.getItem().getItemgroup() == o1.getItemgroup()
                            && sgrule.getItem().getGrouprow() == o1.getGrouprow()) {
                        o1idx = calcitemgroup.getItemsSellIndex(i);
                    }
                }

                int o2idx = -1;
                for (int i = 0; i < calcitemgroup.getItemsCount(); i++) {
                    EventCalcRule sgrule = calcitemgroup.getItemsRuleBean(i);
                    if (sgrule.getItem().getItemgroup() == o2.getItemgroup()
                            && sgrule.getItem().getGrouprow() == o2.getGrouprow()) {
                        o2idx = calcitemgroup.getItemsSellIndex(i);
                    }
                }

                if (o2idx < o1idx)
                    return 1;

                return -1;
            }
        });

        // 多个绑定品-商品数量和金额满足任意组合

        int masterbs = -1;
        for (EvtScopeItemBean groupitem : scopegroup) {
            groupitem.setGroupcondlist(null);

            // 计算数量金额
            double grpsl = 0;
            double grpje = 0;
            List<Integer> list = new ArrayList<Integer>();
            for (int i = 0; i < calcitemgroup.getItemsCount(); i++) {
                OrderSellDetailBean sg = calcitemgroup.getItemsSellBean(i);
                EventCalcRule sgrule = calcitemgroup.getItemsRuleBean(i);
                if (sgrule.getItem().getItemgroup() == groupitem.getItemgroup()
                        && sgrule.getItem().getGrouprow() == groupitem.getGrouprow()) {
                    grpsl = PrecisionUtils.doubleConvert(grpsl + sg.getQty(), 4);
                    if (isPopZsz(rule)) {
                        double je = PrecisionUtils
                                .doubleConvert(sg.getSale_amount() - getItemAllotPay(sg));
                        grpje = PrecisionUtils.doubleConvert(grpje + je, 2);
                    } else {
                        double je = PrecisionUtils.doubleConvert(
                                getSellUnzszListAmount(sg, 0) - getItemAllotPay(sg));
                        grpje = PrecisionUtils.doubleConvert(grpje + je, 2);
                    }

                    list.add(calcitemgroup.getItemsSellIndex(i));
                }
            }

            // 先计算满足条件的倍数
            int bs = matchGroupCond(groupitem, grpsl, grpje);
            // A main condition that fails leaves masterbs at -1, so no secondary conditions are
            // kept below.
            if ("M".equalsIgnoreCase(groupitem.getCstr4())) {
                // 主商品
                if (bs >= 0) {
                    masterbs = bs;
                }
            } else {
                // 副商品
                if (bs >= 0) {
                    groupitem.setGroupcondlist(list);
                } else {
                    // 不满足移除掉
                    for (int i = 0; i < calcitemgroup.getItemsCount(); i++) {
                        EventCalcRule sgrule = calcitemgroup.getItemsRuleBean(i);
                        if (sgrule.getItem().getItemgroup() == groupitem.getItemgroup()
                                && list.contains(Integer.valueOf(calcitemgroup.getItemsSellIndex(i)))) {
                            // i-- keeps the walk on the next entry after removing a line.
                            calcitemgroup.getItems().remove(i);
                            i--;
                        }
                    }
                }
            }
        }

        // 根据主倍数移除副
        List<Integer> list = new ArrayList<Integer>();
        for (EvtScopeItemBean groupitem : scopegroup) {
            if ("S".equalsIgnoreCase(groupitem.getCstr4()) && groupitem.getGroupcondlist() != null && masterbs > 0) {
                list.addAll(groupitem.getGroupcondlist());

                // Each kept secondary condition uses up one unit of the main multiple.
                masterbs--;
            }
        }
        for (int i = 0; i < calcitemgroup.getItemsCount(); i++) {
            EventCalcRule sgrule = calcitemgroup.getItemsRuleBean(i);
            if ("S".equalsIgnoreCase(sgrule.getItem().getCstr4())
                    && !list.contains(Integer.valueOf(calcitemgroup.getItemsSellIndex(i)))) {
                // Any secondary line not in a kept condition's list is dropped.
                calcitemgroup.getItems().remove(i);
                i--;
            }
        }

    }

    /**
     * Returns -1 when the condition does not hold, otherwise how many times it holds: mode "0"
     * needs any positive quantity or amount and returns 0; "1" divides quantity by condsl; "2"
     * amount by condje; "3" takes the smaller of both; modes 1 to 3 with a zero threshold do not
     * hold. The multiple is capped by popmax; e.g. mode "3", condsl 2, condje 100, qty 5, amount
     * 250 gives min(2, 2) = 2.
     */
    protected int matchGroupCond(EvtScopeItemBean groupitem, double grpsl, double grpje) {

        // 先按条件模式判断是否满足
        if ((("0".equals(groupitem.getCondmode()) && (grpsl > 0 || grpje > 0))
                        || ("1".equals(groupitem.getCondmode()) && grpsl >= groupitem.getCondsl() && groupitem.getCondsl() > 0)
                        || ("2".equals(groupitem.getCondmode()) && grpje >= groupitem.getCondje() && groupitem.getCondje() > 0)
                        || ("3".equals(groupitem.getCondmode()) && grpsl >= groupitem.getCondsl()
                                && groupitem.getCondsl() > 0 && grpje >= groupitem.getCondje()
                                && groupitem.getCondje() > 0))) {

            // 再计算倍数
            int bs = -1;
            if ("1".equals(groupitem.getCondmode())) {
                bs = PrecisionUtils.integerDiv(grpsl, groupitem.getCondsl());
            } else if ("2".equals(groupitem.getCondmode())) {
                bs = PrecisionUtils.integerDiv(grpje, groupitem.getCondje());
            } else if ("3".equals(groupitem.getCondmode())) {
                bs = PrecisionUtils.integerDiv(grpsl, groupitem.getCondsl());
                if (PrecisionUtils.integerDiv(grpje, groupitem.getCondje()) < bs) {
                    bs = PrecisionUtils.integerDiv(grpje, groupitem.getCondje());
                }
            } else {
                bs = 0;
            }

            if (groupitem.getPopmax() > 0 && (groupitem.getPopmax() < bs)) {
                bs = (int) groupitem.getPopmax();
            }

            return bs;
        }

        return -1;
    }

    /**
     * Lines with flag "0", "8" or "9" are left out of rule totals.
     */
    protected boolean isCalcItemsDetail(OrderSellDetailBean sg) {
        // 有效商品明细
        if ("0".equalsIgnoreCase(sg.getFlag()) || "8".equalsIgnoreCase(sg.getFlag())
                || "9".equalsIgnoreCase(sg.getFlag())) {
            return false;
        }

        return true;
    }

    /**
     * Returns the list amount without discounts of non-stacking types: when a type list is
     * configured, every positive discount whose event type prefix is not in the list, or that has
     * no type, is taken off. sl ≤ 0 returns the whole line, otherwise sl units. Example: price
     * 100, qty 2, discounts 30 (unlisted) and 20 (listed), sl 1 gives (100 − 15) × 1 = 85.
     */
    protected double getSellUnzszListAmount(OrderSellDetailBean sg, double sl) {

        if (!StringUtils.isEmpty(getCalcConfig().getUnzsz_etype())) {
            // 自定义不折扣促销项

            // 计算基准折扣金额
            String[] unzsz = getCalcConfig().getUnzsz_etype().split(",");
            double basezk = 0;
            // A line with no pop details adds no base discount.
            for (OrderSellPopBean pop : sg.getPop_details() == null ? new ArrayList<OrderSellPopBean>() : sg.getPop_details()) {
                if (pop.getDiscount_amount() > 0) {
                    if (StringUtils.isEmpty(pop.getPop_event_type())) {
                        basezk = PrecisionUtils.doubleConvert(basezk + pop.getDiscount_amount());
                    } else {
                        String[] ss = pop.getPop_event_type().split("_");
                        if (!Utils.stringArrayContainsKey(unzsz, ss[0], false)) {
                            basezk = PrecisionUtils.doubleConvert(basezk + pop.getDiscount_amount());
                        }
                    }
                }
            }

            if (sl <= 0) {
                return PrecisionUtils.doubleConvert(sg.getList_amount() - basezk);
            } else {
                return PrecisionUtils.doubleConvert((sg.getPrice() - basezk / sg.getQty()) * sl);
            }
        } else {
            if (sl <= 0) {
                return sg.getList_amount();
            } else {
                return PrecisionUtils.doubleConvert(sg.getPrice() * sl);
            }
        }
    }

    /**
     * Complement of getSellUnzszListAmount: sums only positive discounts whose type prefix is
     * listed; without a list it returns the line's whole total discount.
     */
    protected double getSellUnzszEtypeDiscount(OrderSellDetailBean sg) {

        if (!StringUtils.isEmpty(getCalcConfig().getUnzsz_etype())) {
            // 自定义不折扣促销项

            // 计算基准折扣金额
            String[] unzsz = getCalcConfig().getUnzsz_etype().split(",");
            double basezk = 0;
            if (sg.getPop_details() != null) {
                for (OrderSellPopBean pop : sg.getPop_details()) {
                    if (pop.getDiscount_amount() <= 0 || StringUtils.isEmpty(pop.getPop_event_type()))
                        continue;
                    String[] ss = pop.getPop_event_type().split("_");
                    if (Utils.stringArrayContainsKey(unzsz, ss[0], false)) {
                        basezk = PrecisionUtils.doubleConvert(basezk + pop.getDiscount_amount());
                    }
                }
            }

            return basezk;
        } else {
            return sg.getTotal_discount();
        }
    }

    /**
     * Returns null when no non-stacking type list is configured.
     */
    protected String[] getSellUnzszEtypeList() {
        String[] unzsz = null;
        if (!StringUtils.isEmpty(getCalcConfig().getUnzsz_etype())) {
            unzsz = getCalcConfig().getUnzsz_etype().split(",");
        }
        return unzsz;
    }

    protected void sumRuleItemsTotal(EventCalcItemGroup calcitemgroup) {
        sumRuleItemsTotal(calcitemgroup, false);
    }

    /**
     * Recomputes the group totals: hjzje (non-stacking list amount), hjcjj (deal amount), hjcxsl
     * (quantity) and hjcxje (condition amount: deal amount for self-discount rules, list amount
     * otherwise, less allotted payments). A calc quantity ≤ 0 means the whole line; a positive one
     * scales by units; a per-line amount cap lowers both amounts. onlysum skips clearing and
     * adding back default member-level discounts.
     */
    protected void sumRuleItemsTotal(EventCalcItemGroup calcitemgroup, boolean onlysum) {

        // 重新计算成交总金额和总成交价,成交数
        double hjzje = 0, hjcjj = 0, hjcxsl = 0, hjcxje = 0;

        for (int i = 0; i < calcitemgroup.getItemsCount(); i++) {
            OrderSellDetailBean sg = calcitemgroup.getItemsSellBean(i);
            if (this.isCalcItemsDetail(sg)) {

                if (!onlysum) {
                    // 清除商品上面次要类型的VIPZK折扣
                    clearCYVipzkPop(rule, sg);
                }

                double calcsl = calcitemgroup.getItemsCalcQty(i); // 表单数量
                double calczje = 0, calccjj = 0, calcpay = 0; // 表单金额

                if (calcsl <= 0) {
                    calczje = getSellUnzszListAmount(sg, calcsl); // 不折扣的列表
                    calccjj = sg.getSale_amount();
                    calcpay = this.getItemAllotPay(sg);
                    calcsl = sg.getQty();
                } else {
                    calczje = getSellUnzszListAmount(sg, calcsl); // 不折扣的列表
                    calccjj = PrecisionUtils.doubleConvert(
                            (sg.getList_amount() - sg.Discountdelcomb()) / sg.getQty() * calcsl);
                    calcpay = PrecisionUtils.doubleConvert(this.getItemAllotPay(sg) / sg.getQty() * calcsl);
                }

                // 指定了计算成交价时不超过该成交价
                if (calcitemgroup.getItemsCalcCjj(i) > 0) {
                    calczje = Math.min(calczje, calcitemgroup.getItemsCalcCjj(i));
                    calccjj = Math.min(calccjj, calcitemgroup.getItemsCalcCjj(i));
                }

                hjzje = PrecisionUtils.doubleConvert(hjzje + calczje, 2);
                hjcjj = PrecisionUtils.doubleConvert(hjcjj + calccjj, 2);
                hjcxsl = PrecisionUtils.doubleConvert(hjcxsl + calcsl, 4);

                // 是否自身折扣
                boolean zszmode = isPopZsz(rule);

                // Gift events with no non-stacking list configured are counted on deal amount like
                // self-discount rules.
                if (!zszmode) {
                    if ("GIFT".equals(rule.getEvent().getEgroup())
                            && StringUtils.isEmpty(getCalcConfig().getUnzsz_etype())) {
                        zszmode = true;
                    }
                }

                if (zszmode) {
                    hjcxje = PrecisionUtils.doubleConvert(hjcxje + PrecisionUtils.doubleConvert(calccjj - calcpay),
                            2);

                    // The default member-level discount is added back so it still counts toward
                    // the condition amount.
                    if (!onlysum && calcConfig.getVipzk_corpid_etype() != null
                            && calcConfig.getVipzk_corpid_etype().size() > 0) {
                        double vipzke = getCYVipzkAmount(rule, sg, -1);
                        if (PrecisionUtils.doubleCompare(vipzke, 0, 2) > 0) {
                            hjcxje = PrecisionUtils.doubleConvert(hjcxje + vipzke);
                        }
                    }

                } else {
                    hjcxje = PrecisionUtils.doubleConvert(hjcxje + PrecisionUtils.doubleConvert(calczje - calcpay),
                            2);
                }

                // Point-base policies store each line's base amount for later point calculation.
                if ("POINTGAINBASE".equals(rule.getPolicy().getPgroup())) {
                    // 积分获取基数-分摊结果
                    sg.setPointcalc(PrecisionUtils.doubleConvert(calccjj - calcpay));
                }
            }
        }

        calcitemgroup.setHjcxsl(hjcxsl);
        calcitemgroup.setHjcxje(hjcxje);
        calcitemgroup.setHjzje(hjzje);
        calcitemgroup.setHjcjj(hjcjj);
    }

    /**
     * Totals across the customer's orders apply only for summode "2" (per day) or "3", with a
     * customer id and invoice type "1".
     */
    protected boolean isMoreOrderTotal() {
        // 计算多订单条件
        if (("2".equals(rule.getPolicy().getSummode()) || "3".equals(rule.getPolicy().getSummode()))
                && !StringUtils.isEmpty(order.getConsumers_id()) && "1".equals(order.getInvoice_type())) {
            return true;
        }

        return false;
    }

    /**
     * Prefers the order-specific storage bean when the container has one.
     */
    public <T> T getOrderStorage(Class<T> clazz) {
        String ordStorage = "StorageOperationByOrder";
        if (SpringBeanFactory.containsBean(ordStorage)) {
            return SpringBeanFactory.getBean(ordStorage, clazz);
        }
        return SpringBeanFactory.getBean("StorageOperation", clazz);
    }

	
	//执行规则计算逻辑，计算商品的成交量、成交额、可参与积分的商品金额等
	protected void calcMoreOrderTotal(OrderSellDetailBean item, EventCalcItemGroup calcitemgroup) {
		
		// Accumulations start from zero so recalculating the same rule does not double them.
		calcitemgroup.setLjcxje(0);
		calcitemgroup.setLjcxsl(0);
		calcitemgroup.setLjpopje(0);
		
		FMybatisTemplate storage = null;
		try {
			storage = getOrderStorage(FMybatisTemplate.class);
			SqlSessionTemplate db = storage.getSqlSessionTemplate();
			
			//mybatis参数统一整理
			HashMapCase<String, Object> map = new HashMapCase<String, Object>();
			map.put("ent_id", order.getEnt_id());
			map.put("mana_unit", item.getMana_unit());
			map.put("consumers_id", order.getConsumers_id());
			map.put("invoice_type", order.getInvoice_type());
			map.put("evt_scd", rule.getEvent().getEvt_scd());
			map.put("event_type", rule.getEvent().getEtype());
			map.put("event_level", getEventLevel(rule)); //根据规则计算
			map.put("policy_id", rule.getPolicy().getPid());
			map.put("policy_type", rule.getPolicy().getPtype());
			
			//积分赠送规则加上标记
			 if("POINTGAIN".equalsIgnoreCase(rule.getPolicy().getPgroup())) {
				 map.put("pointgain", rule.getPolicy().getPgroup());
			}
			
			//日累积
			if("2".equals(rule.getPolicy().getSummode())) {
				try {
					SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
					Calendar c = Calendar.getInstance();
					
					c.setTime(datefmt.parse(datefmt.format(order.getSale_date())));
					map.put("start_date", c.getTime());
					c.add(Calendar.DATE, 1);
					map.put("end_date", c.getTime());
				} catch(Exception e) {
					
				}
			}
			
			//限定了某些小票
			if(!StringUtils.isEmpty(order.getBillno()) && !"0".equals(order.getBillno())) {
				// A bill number other than empty or "0" is passed to the query, which lets the
				// mapper restrict by it.
				map.put("billno", order.getBillno());
			}
			
			//查询累计促销前消费
			List<Map<String, Object>> lists = db.selectList
					(FMybatisTemplate.makeFullSqlStatement("event.calc", "select_MoreOrderTotalDetail"), map);
			
            // Coupon uses, excluded payments, gains and returns are only loaded when there is
            // earlier sales history.
            if(lists != null && lists.size() > 0) {
            	
            	//查询累计用券
            	List<Map<String, Object>> uses = db.selectList
    					(FMybatisTemplate.makeFullSqlStatement("event.calc", "select_MoreOrderTotalUseCoupon"), map);
            	
            	//取出排除付款，根据规则的定义条件动态取值
            	List<CalcOutputExceptPayBean> excpays = doPayExcp(rule);
            	
            	//查询累计积分赠券
            	if(PromotionImpl.isGainEvent(rule.getPolicy().getPgroup())) {
            		List<Map<String, Object>> gains = db.selectList
        					(FMybatisTemplate.makeFullSqlStatement("event.calc", "select_MoreOrderTotalGainCoupon"), map);
            		
            		calcitemgroup.setLjgains(gains);
            	}
            	
            	//收集原始小票号
            	List<String> bills = new ArrayList<String>();
            	for(Map<String, Object> mp : lists) {
            		String billno = mp.get("billno").toString();
            		if(!bills.contains(billno)) {
            			bills.add(billno);
            		}
            	}
            	
            	//查询退货
            	Criteria criteria = Criteria.where("ent_id").is(order.getEnt_id())
        				.and("original_billno").in(bills);
            	
            	Query query = new Query(criteria);
            	List<Map<String, Object>> backs = storage.select(query, 
            			AbstractEntityBean.fetchAnnotationTableName(OrderSellDetailBean.class));
            	
            	
            	//查询退货赠款
        		List<Map<String, Object>> back_gains = null;
            	if(backs != null && backs.size() > 0) {
            		
            		bills = new ArrayList<String>();
            		for(Map<String, Object> mp : backs) {
                		String billno = mp.get("billno").toString();
                		if(bills.contains(billno)) continue;
                		bills.add(billno);
                	}
            		
            		if(bills.size() > 0) {
            			// Pay rows with flag "3" on the return bills are the gains taken back by
            			// those returns.
            			criteria = Criteria.where("ent_id").is(order.getEnt_id())
                				.and("billno").in(bills);
                		criteria = criteria.and("flag").is("3");
                		query = new Query(criteria);
                		back_gains = storage.select(query, 
                    			AbstractEntityBean.fetchAnnotationTableName(OrderSellPayBean.class));
            		}
                	
                	//退货赠送扣积分和赠送优惠券
                	if(back_gains != null && back_gains.size() > 0) {
                		
                		List<EvtResultCouponBean> result = EventRuleUtils.getRuleUtils().loadResultCoupon(
        						rule.getEvent().getEnt_id(), rule.getEvent().getEid(), rule.getPolicy().getPid());
        				
                		// Only point or coupon take-backs (FQKH, JFKH) with coupon type and group
                		// that match a coupon result of this event and policy (policy id equal or
                		// "0") are kept; i-- keeps the walk aligned after each removal.
                		for(int i = 0 ; i < back_gains.size(); i ++) {
                			Map<String, Object> backmp = back_gains.get(i);
                			
                			String paytype = backmp.get("paytype").toString();
                			String coptype = (String) backmp.get("coptype");
                			String copgroup = (String) backmp.get("coupon_group");
                			
                			if(!"FQKH".equalsIgnoreCase(paytype) && !"JFKH".equalsIgnoreCase(paytype)) {
                				back_gains.remove(i); i --;
                				continue;
                			}
                			
                			if(StringUtils.isEmpty(coptype) || StringUtils.isEmpty(copgroup)) {
                				back_gains.remove(i); i --;
                				continue;
                			}
                			
                			//查找规则返券定义
                			boolean exist = false;
            				if(result != null && result.size() > 0) {
            					for(EvtResultCouponBean r : result) {
                					if(!copgroup.equalsIgnoreCase(r.getPay_type())) continue;
                					if(!coptype.equalsIgnoreCase(r.getCop_type())) continue;
                					
                					if(String.valueOf(r.getPolicy_id()).equals(String.valueOf(backmp.get("coupon_policy_id")))
                							|| "0".equals(String.valueOf(backmp.get("coupon_policy_id")))) {
                						exist = true;
                						break;
                					}
                				}
            				}
            				
            				if(!exist) {
            					back_gains.remove(i); i --;
                				continue;
            				}
            				
                		}
                	}
            	}
            	
            	ArrayList<String> valid = new ArrayList<String>();
            	String lastitemkey = null;
            	
            	//逐个累加计算结果
            	for(Map<String, Object> mp : lists) {
            		OrderSellDetailBean sg = storage.toJavaObject(mp, OrderSellDetailBean.class);
            		
            		String billno = mp.get("billno").toString();
            		int rowno = Integer.parseInt(mp.get("rowno").toString());
            		
            		//跳过重复的商品行
            		if(lastitemkey != null && lastitemkey.equals(billno + "_" + rowno)) continue;
            		lastitemkey = billno + "_" + rowno;
            		
            		//如果商品已经做过一次同促销的等级折扣，则不能参加累积
            		if(1 >= rule.getItem().getLevelzkl() && rule.getItem().getLevelzkl() > 0) {
            			if(PrecisionUtils.doubleCompare(sg.getTotal_discount(), sg.getList_amount() * (1.0 - rule.getItem().getLevelzkl()), 2) > 0)
            				continue;
            		}
            		
            		//匹配条件
            		OrderSellDetailBean factitem = item;
            		// Rows must share the sumflag dimensions with the current line; null rule
            		// means the category and counter exceptions do not apply.
            		if(!matchSumFlag(factitem, sg, null))
            			continue;
            		
            		valid.add(billno + "|" + rowno);
            		
            		double allot = 0.0;
            		//累计排除付款方式对应的用券金额
                    if(uses != null && uses.size() > 0 && excpays != null && excpays.size() > 0) {
                    	String lastbillno = null;
                    	
                    	//已经按小票排序
                    	for(Map<String, Object> m : uses) {
                    		if(lastbillno != null && !lastbillno.equals(m.get("billno"))) {
            					//break统计结束
                    			break;
            				}
            				if(!billno.equals(m.get("billno"))) continue;
            				
            				lastbillno = (String) m.get("billno");
            				if(rowno != Integer.parseInt(m.get("rowno").toString())) continue;
            				
            				String paycode = (String) m.get("pay_code");
            				String coptype = (String) m.get("coupon_type");
            				
            				for(CalcOutputExceptPayBean exp : excpays) {
	            				if(exp.getPaycode().equalsIgnoreCase(paycode)) {
	            					//数据库中记录没有编码时表示都匹配，如果数据库中有记录，则必须确保编码一样才相加
	            					if(StringUtils.isEmpty(exp.getCoptype()) 
	            									|| (!StringUtils.isEmpty(exp.getCoptype()) 
	            													&& exp.getCoptype().equalsIgnoreCase(coptype))) {
	            						allot = PrecisionUtils.doubleConvert(allot + Double.parseDouble(m.get("amount").toString()));
	            						break;
	            					}
	            				}
            				}
            			}
                    }
            		
            		//统计退货数量，累计时扣除退货的金额和数量
                    double backqty = 0.0;
            		// Returned quantity for this row is summed over distinct return rows and
            		// capped at the row's sold quantity.
            		if(backs != null && backs.size() > 0) {
            			String lastbackkey = null;
            			for(Map<String, Object> backmp : backs) {
            				//退货销售记录
            				if(StringUtils.isEmpty(backmp.get("original_billno")) ||
            						StringUtils.isEmpty(backmp.get("original_rowno")))
            					continue;
            				
            				String backbillno = backmp.get("billno").toString();
                    		int backrowno = Integer.parseInt(backmp.get("rowno").toString());
                    		
                    		//跳过重复的退货行
                    		if(lastbackkey != null && lastbackkey.equals(backbillno + "_" + backrowno)) continue;
                    		lastbackkey = backbillno + "_" + backrowno;
            				
            				String oribillno = (String) backmp.get("original_billno");
            				int orirowno = Integer.parseInt(backmp.get("original_rowno").toString());
            				
            				if(billno.equalsIgnoreCase(oribillno) && rowno == orirowno) {
            					backqty = PrecisionUtils.doubleConvert(backqty + Double.parseDouble(backmp.get("qty").toString()));
            				}
            			}
            			
            			backqty = backqty > sg.getQty() ? sg.getQty() : backqty;
            		}
            		
            		//累计促销前后的订单金额
            		double f = 0.0;
            		// Accumulated amount is reduced in proportion to returned units; e.g. list
            		// 100, allotted 10, qty 4, 1 returned gives 90 − 22.5 = 67.5.
            		if(isPopZsz(rule)) {
            			//特价商品，以成交金额为准
            			f = PrecisionUtils.doubleConvert(sg.getSale_amount() - allot);
            			//减去退货后
            			if(backqty > 0) {
            				f = PrecisionUtils.doubleConvert(f - f / sg.getQty() * backqty);
            			}
            			f = PrecisionUtils.doubleConvert(calcitemgroup.getLjcxje() + f, 2);
            		} else {
            			//普通商品，以原价金额为准，退货扣减
            			f = PrecisionUtils.doubleConvert(sg.getList_amount() - allot);
            			if(backqty > 0) {
            				f = PrecisionUtils.doubleConvert(f - f / sg.getQty() * backqty);
            			}
            			f = PrecisionUtils.doubleConvert(calcitemgroup.getLjcxje() + f, 2);
            		}
            		calcitemgroup.setLjcxje(f);
            		
            		//累计用券后成交数量
            		f = PrecisionUtils.doubleConvert(calcitemgroup.getLjcxsl() + (sg.getQty() - backqty), 4);
            		calcitemgroup.setLjcxsl(f);
            		
            		//可参与积分的金额累计，如果有退货，则要扣除相应退货的可参与积分降低后的金额
            		f = Double.parseDouble(sg.getTermpopvip());
            		if(backqty > 0) {
            			f = PrecisionUtils.doubleConvert(f - f / sg.getQty() * backqty);
            		}
            		
            		f = PrecisionUtils.doubleConvert(calcitemgroup.getLjpopje() + f, 2);
            		calcitemgroup.setLjpopje(f);
            	}
            	
            	//如果类型是返券定义，则需要对返券集合进行累加
            	if(calcitemgroup.getLjgains() != null) {
            		
            		//校验valid
            		for(int i = 0; i < calcitemgroup.getLjgains().size(); i++) {
                		Map<String, Object> mp = calcitemgroup.getLjgains().get(i);
                		
                		String billno = mp.get("billno").toString();
                		int rowno = Integer.parseInt(mp.get("rowno").toString());
                		
                		boolean exist = false;
                		for(String key : valid) {
                			String[] ss = key.split("\\|");
                			if(billno.equals(ss[0]) && rowno == Integer.parseInt(ss[1])) {
                				exist = true;
                				break;
                			}
                		}
                		
                		if(!exist) {
                			calcitemgroup.getLjgains().remove(i); i--;
                			continue;
                		}
                	}
            		
            		//累积赠券校验与退货赠款相匹配
                	if(order.getGainsmany_back() == null) {
                		order.setGainsmany_back(new HashMap<>());
                	} 
                	
                	if(order.getGainsmany() == null) {
                		order.setGainsmany(new HashMap<>());
                	}
                	
                	//退货赠款和积分用掉的不应该再赠送
                	if(back_gains != null && back_gains.size() > 0) {
                		
                		List<String> list = new ArrayList<String>();
                		for(Map<String, Object> backmp : back_gains) {
                			String coptype = (String) backmp.get("coptype");
                			String copgroup = (String) backmp.get("coupon_group");
                			String copkey = (String) backmp.get("billno") + "-" + copgroup + "-" + coptype;
                			
                			//已经处理过的，不要处理
                			if(order.getGainsmany_back().containsKey(copkey)) {
                				for(Map<String, Object> mp : calcitemgroup.getLjgains()) {
    	                			if(copgroup.equals(mp.get("coupon_group")) && coptype.equals(mp.get("coupon_type")))
    	                				mp.put("amount", 0);
    	                		}
                				continue;
                			}
                				
                			if(!list.contains(copkey)) {
                				list.add(copkey);
                			} 
                			
                			double zje = Math.abs(Double.parseDouble(backmp.get("amount").toString()));
                			for(Map<String, Object> mp : calcitemgroup.getLjgains()) {
	                			if(zje <= 0) break; //无需走到下一个扣除
	                			if(copgroup.equals(mp.get("coupon_group")) && coptype.equals(mp.get("coupon_type"))) {
	                				
	                				double je = Double.parseDouble(mp.get("amount").toString());
	                				if(je <= 0)
	                					continue;
	                				
	                				if(PrecisionUtils.doubleCompare(zje, je, 2) >= 0) {
	                					zje = PrecisionUtils.doubleConvert(zje - je);
	                					mp.put("amount", 0);
	                				} else {
	                					mp.put("amount", PrecisionUtils.doubleConvert(je - zje));
	                					zje = 0;
	                				}
	                			}
	                		}
                			
                			//记录成负数
                			if(zje > 0) {
                				String key = copgroup + "-" + coptype;
                				double je = 0.0;
                				if(order.getGainsmany().containsKey(key)) {
                					je = order.getGainsmany().get(key);
                				}
                				je = PrecisionUtils.doubleConvert(je + (0.0 - zje));
                				
                				order.getGainsmany().put(key, je);
                			}
                			
                		}
                		
                		// Keys are marked handled only after all take-backs have been applied.
                		for(String key : list) {
                			order.getGainsmany_back().put(key, 1.0);
                		}
                	}
                	
            		//按券组和券类型累加返券金额
            		for(Map<String, Object> mp : calcitemgroup.getLjgains()) {
            			if("POINTGAINBASE".equals(mp.get("pop_policy_group"))) {
            				continue; //积分规则赠积分不算在这里
            			}
            			
            			String key = mp.get("coupon_group") + "-" + mp.get("coupon_type");
            			double je = 0.0;
            			if(order.getGainsmany().containsKey(key)) {
            				je = order.getGainsmany().get(key);
            			}
            			je = PrecisionUtils.doubleConvert(je + Double.parseDouble(mp.get("amount").toString()));
            			
            			order.getGainsmany().put(key, je);
            		}
            	}
            	
            }
		} finally {
			// Storage is released in finally, since the queries above can throw.
			if(storage != null) {
				storage.destroy();
			}
		}
	}
	
	
	
	
	//查询为item的组
	protected List<EvtScopeItemBean> queryItemScopGroup(EvtScopeItemBean item, int group) {
		// Loads the group conditions for the item's event, policy and relation; group -1 asks for
		// every group.
		long eid = item.getEvt_id();
		long pid = item.getPolicy_id();
		String relation = item.getRelation();
		
		//分组
		List<EvtScopeItemBean> scopegroup = EventRuleUtils.getRuleUtils().loadItemScopeGroup
				(item.getEnt_id(), eid, pid, relation, group);
		
		//如果限定了优惠码，则不考虑YHM的商品，取出
		String yhm = item.getCstr1();
		// When the item already carries a promotion code, YHM conditions are removed so the code
		// is not checked twice.
		if(!StringUtils.isEmpty(yhm) && scopegroup != null) {
			for(int i = 0; i < scopegroup.size(); i++) {
				EvtScopeItemBean itm = scopegroup.get(i);
				if("YHM".equalsIgnoreCase(itm.getUnit_code())) {
					scopegroup.remove(i); i --;
				}
			}
		}
		
		return scopegroup;
	}
	
	
	
	//返回商品sg在计算组中的插入位置
	protected int sortCalcItemGroup(OrderSellDetailBean sg, List<EventCalcRule> rules, EventCalcItemGroup calcitemgroup) {
		// Returns where sg should go in the group. In normal scenes the group is ordered by unit
		// price, highest first (sale amount for self-discount rules, list amount otherwise), with
		// ties broken by lower row number; e.g. units 50 and 30 with sg at 40 give 1. Gain scenes
		// instead order by priority: the highest COUPONGAIN nnum1 or POINTGAINBASE poplsj among a
		// line's rules, with sg placed before the first line of higher priority and after equal
		// ones.
		int n = 0;
		
		//非用户确认、非赠送场景，按单价降序排列
		if(!"USERULE".equalsIgnoreCase(calc_out.getCalc_scene())
				&& !"GAIN".equalsIgnoreCase(calc_out.getCalc_scene())
				 && !"PAYGAIN".equalsIgnoreCase(rule.getPolicy().getPgroup())
				  && !"POINTGAINBASE".equalsIgnoreCase(rule.getPolicy().getPgroup())) {
			for(; n < calcitemgroup.getItemsCount(); n++) {
				OrderSellDetailBean rg = calcitemgroup.getItemsSellBean(n);
				double sgcxje = 0.0;
				double rgcxje = 0.0;
				
				//特价以成交金额计算单价，否则以原价金额计算单价
				if(isPopZsz(rule)) {
					sgcxje = PrecisionUtils.doubleConvert(sg.getSale_amount() / sg.getQty());
					rgcxje = PrecisionUtils.doubleConvert(rg.getSale_amount() / rg.getQty());
				} else {
					sgcxje = PrecisionUtils.doubleConvert(sg.getList_amount() / sg.getQty());
					rgcxje = PrecisionUtils.doubleConvert(rg.getList_amount() / rg.getQty());
				}
				
				//比较单价，如果同等单价，则先进先出，ROWNO小者排前面
				if(PrecisionUtils.doubleCompare(sgcxje, rgcxje, 2) > 0
						|| (PrecisionUtils.doubleCompare(sgcxje, rgcxje, 2) == 0
										&& sg.getRowno() < rg.getRowno())) {
					return n;
				}
			}
			return n;
		}
		
		//赠送场景，取返券规则N1或积分规则倍率的最大值作为优先级
		double sgpri = -1.0;
		for(int k = 0; k < rules.size(); k++) {
			EventCalcRule sggain = rules.get(k);
			if("COUPONGAIN".equalsIgnoreCase(sggain.getPolicy().getPgroup())) {
				if(sggain.getPolicy().getNnum1() > sgpri) {
					sgpri = sggain.getPolicy().getNnum1();
				}
			} else if("POINTGAINBASE".equalsIgnoreCase(sggain.getPolicy().getPgroup())
					&& sggain.getItem().getPoplsj() > sgpri) {
				sgpri = sggain.getItem().getPoplsj();
			}
		}
		
		for(; n < calcitemgroup.getItemsCount(); n++) {
			OrderSellDetailBean rg = calcitemgroup.getItemsSellBean(n);
			List<EventCalcRule> rgrules = rg.getPop_rules();
			double rgpri = -1.0;
			for(int k = 0; k < rgrules.size(); k++) {
				EventCalcRule rggain = rgrules.get(k);
				if("COUPONGAIN".equalsIgnoreCase(rggain.getPolicy().getPgroup())) {
					if(rggain.getPolicy().getNnum1() > rgpri) {
						rgpri = rggain.getPolicy().getNnum1();
					}
				} else if("POINTGAINBASE".equalsIgnoreCase(rggain.getPolicy().getPgroup())
						&& rggain.getItem().getPoplsj() > rgpri) {
					rgpri = rggain.getItem().getPoplsj();
				}
			}
			
			if(sgpri < rgpri) {
				break;
			}
		}
		return n;
	}

	// 优惠券处理 : 
	protected boolean checkCalcItemGroup() throws Exception {
		
		// An empty or missing group fails the rule immediately.
		if(calcitems == null)
			return false ;
		
		if(calcitems.getItemsCount() <= 0)
			return false ;
		
		boolean ok = true ;
		
		// Without payment exclusion on the policy there is nothing else to check.
		if(StringUtils.isEmpty(rule.getPolicy().getPayexcpispop()) || "0".equals(rule.getPolicy().getPayexcpispop()))
			return ok ;
		
		// 如果有优惠券,那么指定优惠券分摊商品计算额度
		if("COLLECT".equalsIgnoreCase(calc_out.getCalc_scene()) && "2".equalsIgnoreCase(calc_out.getCalc_mode()) && order.getSell_payments() != null) {
			
			CouponUseImpl couponuse = null ;
			
			boolean allotagain = false ;
			
			// In COLLECT scene with calc mode "2", each valid (flag "1") payment that is not a
			// sale coupon ("05") and is not yet allotted to any line is spread over lines with
			// positive sale amount.
			for(OrderSellPayBean pay : order.getSell_payments()) {
				// 取有效的付款信息
				if(!"1".equals(pay.getFlag()))
					continue ;
				// 只针对优惠券付款
				if("05".equalsIgnoreCase(pay.getCoupon_group()))
					continue ;
				
				// 查找此付款行是否已经参与分摊，如果有，那么跳过此付款行
				boolean allot = false ;
				for(OrderSellDetailBean sell : order.getSell_details()) {
					
					List<OrderCopUsesAllotBean> uses = sell.getCoupon_uses() ;
					if(uses == null)
						continue ;
					
					for(OrderCopUsesAllotBean use : uses) {
						
						if(use.getAmount() <= 0)
							continue ;
						
						// Allocations are matched to payments by rownoid when the payment has one,
						// otherwise by payment row number.
						if(StringUtils.isEmpty(pay.getRownoid())) {
							if(use.getPay_rowno() != pay.getRowno())
								continue ;
						}
						else {
							if(!use.getRownoid().equals(pay.getRownoid()))
								continue ;
						}
						
						allot = true ;
						break ;
					}
					if(allot)
						break ;
				}
				
				if(allot)
					continue ;
				
				// 此付款行没分摊到订单，那么就分摊后重新计算折扣
				allotagain = true ;
				
				if(couponuse == null)
					couponuse = CouponUseImpl.getInstance() ;

				// 分摊所有订单行
				List<EventCalcAllotGroup> calcallots = new ArrayList<EventCalcAllotGroup>() ;
				
				for(OrderSellDetailBean sg : order.getSell_details()) {
					if(sg.getSale_amount() <= 0)
						continue ;
					
					couponuse.addCalcAllotGroup(pay, order, sg, calcallots, rule.getPolicy().getPgroup()) ;
				}
				
				// 分摊这张优惠券金额
				double syje = PrecisionUtils.doubleConvert(pay.getMoney() - pay.getOverage());
				syje = couponuse.calcAllotGroup(pay, syje, calcallots, order, rule.getPolicy().getPgroup()) ;
				
				// 如果剩余金额有余,这里记下这张券的超额部分
				if(syje > 0)
					pay.setOverpay(syje) ;
			}
			
			// 如果有新的优惠券分摊进去，应该重新计算折扣，这里必须重新计算满足阶梯内的所有商品
			if(allotagain)
				sumRuleItemsTotal(calcitems);
		}
		
		// 不是用券试算，并且优惠券实效标志为N,那么再检查一遍是否有非法的优惠券(已经不是原订单行去掉优惠券计算mykzjm的)
		if(!"USERULE".equalsIgnoreCase(calc_out.getCalc_scene()) && "N".equalsIgnoreCase(rule.getPolicy().getPayexcpispop())) {
			
			// 检查所有行是否都还是原订单行(如果是一行一行计算那么只要检查当前行就可以了)
			for(int i = 0; i < calcitems.getItemsCount(); i++) {
				
				// When the policy marks exclusion "N", a coupon use on a grouped line whose
				// payment still has flag "1" fails the group; a use pointing to a payment missing
				// from the order raises error 50000.
				OrderSellDetailBean sell = calcitems.getItemsSellBean(i) ;
				
				List<OrderCopUsesAllotBean> uses = sell.getCoupon_uses() ;
				if(uses == null)
					continue ;
				
				for(OrderCopUsesAllotBean use : uses) {
					
					if(use.getAmount() <= 0)
						continue ;
					
					// 查找付款行
					OrderSellPayBean existpay = null ;
					
					for(OrderSellPayBean pay : order.getSell_payments() == null ? new ArrayList<OrderSellPayBean>() : order.getSell_payments()) {
						if(StringUtils.isEmpty(pay.getRownoid())) {
							if(use.getPay_rowno() == pay.getRowno()) {
								existpay = pay ;
								break ;
							}
						}
						else {
							if(use.getRownoid().equals(pay.getRownoid())) {
								existpay = pay ;
								break ;
							}
						}
					}
					
					if(existpay == null) {
						throw new ServiceException("50000", "订单没有[{0}]付款行", new Object[]{use.getPay_rowno()}) ;
					}
					
					// 这笔优惠券付款已经不再原订单行使用
					if("1".equals(existpay.getFlag())) {
						ok = false ;
						break ;
					}
				}
				
				if(!ok)
					break ;
			}
		}
		
		return ok ;
	}

	// 随机抽取的条件,部分条件比较特殊
	protected boolean isRandomPopRule() {
		
		// Condition mode "5" marks a random-draw rule, which picks its ladder through
		// getProbability.
		if("5".equals(rule.getPolicy().getCondmode()))
			return true ;
		
		return false ;
	}
	
	// 满足阶梯的商品分组计算(按商品不同维度计算组货次)
	protected void groupDifferentDimenItems(EventCalcItemGroup calcitemgroup, Map<String, Double> sum, Map<String, List<Integer>> grp) {
		
		// Groups valid lines by itemcode: sum holds the total joined quantity per itemcode (whole
		// line when calc quantity ≤ 0) and grp the group indexes in order. Flags "0", "8" and "9"
		// are skipped.
		for(int i = 0; i < calcitemgroup.getItemsCount(); i++) {
			
			OrderSellDetailBean sg = calcitemgroup.getItemsSellBean(i);
			
			if(!isCalcItemsDetail(sg))
				continue ;
			
			double calcsl = calcitemgroup.getItemsCalcQty(i);
			if(calcsl <= 0)
				calcsl = sg.getQty() ;
			
			String md5 = sg.getItemcode() ;
			if(sum.containsKey(md5)) {
				sum.put(md5, sum.get(md5) + calcsl) ;
				grp.get(md5).add(i) ;
			}
			else {
				sum.put(md5, calcsl) ;
				List<Integer> lst = new ArrayList<Integer>() ;
				lst.add(i) ;
				grp.put(md5, lst) ;
			}
		}
	}
	
	// 修改阶梯的匹配行(一项商品走一个阶梯),重新合计折扣
	protected void calcDifferentDimenItemsTotal(EvtPolicyLadderBean ladrule) {
		
		// 商品可以重复参与多组货次
		if(StringUtils.isEmpty(rule.getPolicy().getSumflag()) || rule.getPolicy().getSumflag().indexOf("2") < 0) 
			return ;
		
		// 阶梯可以组成货次的组数
		int cnt = (int)ladrule.getNnum3() ;
		// The number of distinct items that make one set comes from nnum3 and otherwise from
		// condsl.
		if(cnt <= 0)
			cnt = (int)ladrule.getCondsl() ;
		
		// 将满足促销单品合计成一品，如果包含单品数不足，那么已经是错的
		Map<String, Double> sum = new HashMap<String, Double>() ;
		Map<String, List<Integer>> grp = new HashMap<String, List<Integer>>() ;
		groupDifferentDimenItems(calcitems, sum, grp) ;
		
		// 按最大数量满足多少个阶梯条件
		if(cnt > 0 && (!(ladrule.getCondsl() >= 1) || ladrule.getMaxfb() != 1)) {
			
			// 商品种类不满足最大阶梯可满足条件
			if(sum.size() < cnt) {
				// With fewer distinct itemcodes than one set needs, every line is removed from the
				// group.
				calcitems.setItems(null) ;
				sumRuleItemsTotal(calcitems);
				return ;
			}
			
			// 需要找出符合条件的商品将对应的key标上1,外面只标至0的会被删除
			Map<String, Integer> keep = new HashMap<String, Integer>() ;
			// Sets are built round by round: each round takes one more unit from up to cnt
			// itemcodes that still have quantity, and keep counts units per group index. Example:
			// cnt 2, item A qty 2, item B qty 1; round one takes A and B, round two finds only A,
			// so A and B each keep 1.
			while(true) {
				
				List<Integer> its = new ArrayList<Integer>() ;
				
				// 每轮每种商品最多取一件,扣减该商品的剩余数量,最多取cnt种
				for(String key : grp.keySet()) {
					
					if(PrecisionUtils.doubleCompare(sum.get(key), 0, 4) <= 0)
						continue ;

					List<Integer> lst = grp.get(key) ;

					for(int i = 0; i < lst.size(); i++) {
						
						int idx = lst.get(i) ;
						
						if(!keep.containsKey(String.valueOf(idx))) {
							its.add(idx) ;
							sum.put(key, sum.get(key) - 1);
							break ;
						}
						
						double calcsl = calcitems.getItemsCalcQty(idx) ;
						if(calcsl <= 0)
							calcsl = calcitems.getItemsSellBean(idx).getQty() ;

						if(PrecisionUtils.doubleCompare(calcsl, keep.get(String.valueOf(idx)) + 1, 4) >= 0) {
							its.add(idx) ;
							sum.put(key, sum.get(key) - 1);
							break ;
						}
					}
					
					if(its.size() >= cnt)
						break ;
				}
				
				// 本次组货次时商品种类已经不够了
				if(its.size() < cnt) {
					
					// Lines join with exactly the units kept; lines with none are marked -9999 and
					// removed, then totals are recomputed.
					for(int i = 0; i < calcitems.getItemsCount(); i++) {
						
						String s = String.valueOf(i) ;
						
						if(keep.containsKey(s))
							calcitems.setItemsCalcQty(i, keep.get(s));
						else 
							calcitems.setItemsCalcQty(i, -9999);
					}
					
					// 清除计算数量设为-9999的行
					for(int i = 0; i < calcitems.getItemsCount(); i++)  {
						
						if(calcitems.getItemsCalcQty(i) == -9999) {
							calcitems.getItems().remove(i) ;
							i -- ;
						}
					}

					sumRuleItemsTotal(calcitems);
					return ;
				}
				
				// 组货次
				for(Integer idx : its) {
					
					String s = String.valueOf(idx) ;
					
					if(keep.containsKey(s))
						keep.put(s, keep.get(s) + 1) ;
					else 
						keep.put(s, 1);
				}
			}
		}
		
		// 按1组计算
		for(String key : grp.keySet()) {

			// Otherwise each itemcode joins once: its first line with one unit, its other lines
			// removed.
			List<Integer> lst = grp.get(key) ;
			
			if(lst.size() > 0)
				calcitems.setItemsCalcQty(lst.get(0), 1) ;
			
			for(int i = 1; i < lst.size(); i++) 
			    calcitems.setItemsCalcQty(lst.get(i), -9999) ;
		}

		// 清除Calc_qty为-9999的行
		for(int i = 0; i < calcitems.getItemsCount(); i++)  {
			
			if(calcitems.getItemsCalcQty(i) == -9999) {
				calcitems.getItems().remove(i) ;
				i -- ;
			}
		}
		
		// 重新计算阶梯金额
		sumRuleItemsTotal(calcitems) ;
	}

		
	/**
	 * 计算促销结果
	 * @return 计算结果，选择型促销或需要支付例外时返回 null
	 */
	protected EventCalcResult calcPopResult(){
		
		//阶梯的计算结果
		EventCalcResult result = new EventCalcResult();

		//判断规则定义的生效模式是否生效
		if ( (StringUtils.isEmpty(rule.getPolicy().getCondmode()) ||
				"0".equals(rule.getPolicy().getCondmode())) &&
				( "Z".equalsIgnoreCase(rule.getPolicy().getPopmode()) ||
				  "0".equals(rule.getPolicy().getPopmode())) ) {						
					// Condition mode empty or "0" with popmode "Z" or "0" means no ladder
					// condition; an empty result is returned and the lines are handled by
					// doPopMoneyResult.
					return result;
		}
		
		// The surplus message is cleared so a value from an earlier order cannot show on this one.
		rule.setCalcyemsg(null); //重置补差额度	
		
		boolean needshare = false;
		
		double popje = 0;
		
		List<EvtPolicyLadderBean> ladders = rule.getLadders();		
		
		int hitline = -1;
		JSONObject hitcache = null;
		if ( ladders != null && ladders.size() > 0 ) {
			//计算促销条件
			int yhmcount = -1;		
			
			int yhmyfsl = 0;
			
			boolean nopop = true;
			
			// csl/cje are shortfalls, sysl/syje what is still free, yfsl/yfje what earlier ladders
			// used, baseje the base amount, bs/ssl/zsl work counters.
			double csl,cje,levelje,price,sysl,syje,yfsl,yfje,baseje;
			int bs,ssl,zsl;
			
			boolean loopladder = false;
			// Condition type empty or "0" lets several ladders apply one after another, each using
			// part of the quantity or amount.
			if ( StringUtils.isEmpty(rule.getPolicy().getCondtype()) || "0".equals(rule.getPolicy().getCondtype()) ) {
				loopladder = true; //循环阶梯 可以摊分阶梯
			}		
			
			yfsl = 0;
			yfje = 0;
			//随机规则在满足场景且尚未随机计算时确定命中的阶梯
			if ( isRandomPopRule() && ( "7".equals(calc_out.getCalc_mode()) && "COLLECT".equalsIgnoreCase(calc_out.getCalc_scene()) || 
					"GAIN".equalsIgnoreCase(calc_out.getCalc_scene()) ) && !rule.getRandomcalc() ) {
				//如果该订单已经计算过随机规则则重用该命中结果
				hitcache = OrderSceneUtils.getOrderRandomPop( order.getBillno(),order.getOught_pay() );
				// A random rule picks its ladder once per bill and amount due; the cached pick is
				// reused so recalculation gives the same ladder.
				if ( hitcache != null ) {
					hitline = hitcache.getInteger("hitline");
				}
				else {
					hitline = getProbability( ladders );
				}			
				//该规则是随机计算的规则，控制标志
				rule.setRandomcalc(true); 
			}
			for ( int i = 0; i < ladders.size(); i++ ) {
				EvtPolicyLadderBean ladrule = ladders.get(i);
				//规则的阶梯没有备注信息时添加备注信息
				if ( StringUtils.isEmpty( ladrule.getLname() ) ) ladrule.setLname( getPromotionDescribe(rule) );
				//计算不同条件的商品件数和金额
				calcDifferentDimenItemsTotal(ladrule);
				//计算剩余商品件数和剩余金额
				sysl = PrecisionUtils.doubleConvert( calcitems.getHjcxsl() + calcitems.getLjcxsl() - yfsl,4 );
				syje = PrecisionUtils.doubleConvert( calcitems.getHjcxje() + calcitems.getLjcxje() - yfje,2 );
				int laderbs = 0;
				
				if ( sysl < 0 || syje < 0 ) break;
				
				// For cross-order totals the current total is exposed as the surplus message, in
				// pieces for mode "1" and yuan otherwise.
				if ( isMoreOrderTotal() ) {
					if ( "1".equals( rule.getPolicy().getCondmode() ) ) {
						rule.setCalcyemsg(sysl+" 件");
					}
					else {
						rule.setCalcyemsg(syje+" 元");
					}
				}
				//计算该阶梯命中的次数
				int lbs = matchLadderCondition( ladrule );
				// matchLadderCondition is a subclass hook returning 0 by default; a negative value
				// skips the ladder without a message.
				if ( lbs >= 0 ) {
					//抵扣设置 增量阶梯抵扣
					baseje = -1;				
					// changeLadderCondition returns -1 by default, which leaves syje unchanged and
					// lets the base amount be worked out below.
					baseje = changeLadderCondition( yfje );						
					if ( baseje >= 0 ) syje = Math.min( baseje , syje);
					// Quantity mode: with levelminus "Y" only the units above the threshold count
					// (sysl 7, levelsl 3, condsl 2 gives 2); with "S" the first line's unit price
					// must reach the threshold and the count is bounded by sysl / condsl;
					// otherwise the count is sysl / condsl.
					if ( "1".equals(rule.getPolicy().getCondmode()) 
							&& sysl >= ladrule.getLevelsl() ) {
						//数量积分
						if ( "Y".equalsIgnoreCase(ladrule.getLevelminus()) ) {
							//递进优惠
							laderbs = PrecisionUtils.integerDiv( sysl-ladrule.getLevelsl(),ladrule.getCondsl() );
						}					
						else if ( "S".equalsIgnoreCase(ladrule.getLevelminus()) ) {
							//单件商品达到门槛金额才享受优惠
							levelje = ladrule.getLevelje();
							if ( PrecisionUtils.doubleCompare(levelje,0,2) <= 0 ) levelje = ladrule.getCondje();
							price = calcitems.getItemsSellBean(0).getPrice(); //单件商品价值
							//如果是整单折扣则商品价格需要取不含整单折扣后的价格
							if ( isPopZsz( rule ) ) {
								price = PrecisionUtils.integerDiv( calcitems.getItemsSellBean(0).getSale_amount(), 
										calcitems.getItemsSellBean(0).getQty() );
							}
							if ( PrecisionUtils.doubleCompare( price, levelje, 2 ) >= 0 ) {
								laderbs = PrecisionUtils.integerDiv( price, ladrule.getCondje() ) 
										* PrecisionUtils.integerDiv( calcitems.getItemsSellBean(0).getQty(),1 );
							}
							else {
								laderbs = 0;
							}
							bs = PrecisionUtils.integerDiv( sysl, ladrule.getCondsl() );
							if ( bs < laderbs ) laderbs = bs;
						}
						else {
							// Plain quantity mode counts whole multiples of condsl in the free
							// quantity.
							laderbs = PrecisionUtils.integerDiv( sysl, ladrule.getCondsl() );
						}
					}
					else if ( "2".equals(rule.getPolicy().getCondmode()) 
							  && syje >= ladrule.getLevelje() ) {
						//金额积分
						if ( "Y".equalsIgnoreCase( ladrule.getLevelminus() ) ) {
							//递进优惠
							laderbs = PrecisionUtils.integerDiv( syje-ladrule.getLevelje(),ladrule.getCondje() );
						}
						else if ( "S".equalsIgnoreCase(ladrule.getLevelminus()) ) {
							//如果阶梯必须达到某个门槛商品才享受优惠,请判断
							levelje = ladrule.getLevelje();
							if ( PrecisionUtils.doubleCompare(levelje, 0, 2) <= 0 ) levelje = ladrule.getCondje();
							price = calcitems.getItemsSellBean(0).getPrice(); //单件商品价值
							//如果是整单折扣则商品价格需要取不含整单折扣后的价格
							if ( isPopZsz( rule ) ) {
								price = PrecisionUtils.integerDiv(calcitems.getItemsSellBean(0).getSale_amount(),
										calcitems.getItemsSellBean(0).getQty());
							}
							if ( PrecisionUtils.doubleCompare(price, levelje, 2) >= 0 ) {
								laderbs = PrecisionUtils.integerDiv(price,ladrule.getCondje()) 
										* PrecisionUtils.integerDiv(calcitems.getItemsSellBean(0).getQty(),1);						
							}
							else {
								laderbs = 0;
							}						
						}
						else {
							// Amount mode counts whole multiples of condje in the free amount,
							// with the same "Y" and "S" variants as quantity mode.
							laderbs = PrecisionUtils.integerDiv( syje, ladrule.getCondje() );
						}
					}
					else if ( "3".equals(rule.getPolicy().getCondmode())
							 && sysl >= ladrule.getLevelsl() 
							 && syje >= ladrule.getLevelje() ){
						//数量和金额积分
						if ( "Y".equalsIgnoreCase(ladrule.getLevelminus()) ) {
							//递进优惠 , 按照数量递进
							laderbs = PrecisionUtils.integerDiv(sysl-ladrule.getLevelsl(),ladrule.getCondsl());
							//如果按照金额递进
							bs = PrecisionUtils.integerDiv(syje-ladrule.getLevelje(),ladrule.getCondje());
							if ( bs < laderbs ) laderbs = bs;
						}
						else if ( "S".equalsIgnoreCase(ladrule.getLevelminus()) ) {
							//单件商品达到门槛金额才享受优惠
							levelje = ladrule.getLevelje();
							if ( PrecisionUtils.doubleCompare(levelje, 0, 2) <= 0 ) levelje = ladrule.getCondje();
							price = calcitems.getItemsSellBean(0).getPrice(); //单件商品价值
							//如果是整单折扣则商品价格需要取不含整单折扣后的价格
							if ( isPopZsz( rule ) ) {
								price = PrecisionUtils.integerDiv(calcitems.getItemsSellBean(0).getSale_amount(),
										calcitems.getItemsSellBean(0).getQty());
							}
							//单个商品的最低价值是否达到阶梯金额
							if ( PrecisionUtils.doubleCompare(price, levelje, 2) >= 0 ) {
								laderbs = PrecisionUtils.integerDiv(price, ladrule.getCondje()) 
										* PrecisionUtils.integerDiv(calcitems.getItemsSellBean(0).getQty(),1);
							}
							else {
								laderbs = 0;
							}
							bs = PrecisionUtils.integerDiv(sysl, ladrule.getCondsl());
							if ( bs < laderbs ) laderbs = bs;
						}
						else {
							laderbs = PrecisionUtils.integerDiv(sysl,ladrule.getCondsl());
							bs = PrecisionUtils.integerDiv(syje,ladrule.getCondje());
							// Mode "3" takes the smaller of the quantity and amount counts.
							if ( bs < laderbs ) laderbs = bs;
						}
					}
					else if ( "4".equals(rule.getPolicy().getCondmode()) ) {
						//恒成立
						laderbs = calcitems.getGroupbs();
					}
					else if ( isRandomPopRule() && (syje >= ladrule.getLevelje()) ) {
						//是否是命中梯度
						if ( hitline >= 0 && hitline == i ) laderbs = 1;
						else continue;					
					}
					
					//处理购买换购规则
					if ( isBuyExchange( ladrule ) ) {
						// Trade-up ladders limit the count by how many trade-ups the amount pays
						// for, and add one more when that ends cheaper. Example with bs 2, syje
						// 250, popje 100, condje 30: leftover 50 + 60 = 110 against 0 + 90 = 90,
						// so bs becomes 3.
						bs = PrecisionUtils.integerDiv( syje , ladrule.getPopje() );
						if ( PrecisionUtils.doubleCompare(bs*ladrule.getPopje(),syje,2) < 0 ) {
							//判断下如果减去一次之后剩余的余额还能再换的时候贵还是不贵
							double minje = PrecisionUtils.doubleConvert(syje-ladrule.getPopje() * bs);
							if ( minje < 0 ) minje = 0;
							minje = PrecisionUtils.doubleConvert(minje + ladrule.getCondje() * bs);
							double maxje = PrecisionUtils.doubleConvert(syje-ladrule.getPopje() * (bs+1));
							if ( maxje < 0 ) maxje = 0;
							maxje = PrecisionUtils.doubleConvert(maxje + ladrule.getCondje() * (bs+1));
							if ( PrecisionUtils.doubleCompare(minje,maxje,2) > 0 ) bs+=1;				
						}							
						if ( bs > 0 && bs < laderbs ) laderbs = bs;
					}
					//处理印花卡
					if ( !StringUtils.isEmpty( ladrule.getCstr1() ) ) {
						// Stamp-card count is looked up once per rule and reused for every ladder.
						if ( yhmcount < 0 ) {
							yhmcount = getYHMCount( ladrule.getCstr1() );
						}
						// No usable card disables the ladder; with nnum1 cards per hit the count
						// is bounded by unused cards / nnum1, otherwise by the card count itself.
						if ( yhmcount < 0 ) laderbs = 0; //没有可用的印花卡则该阶梯不生效
						else if ( ladrule.getNnum1() > 0 ) {
							int yhmlbs = PrecisionUtils.integerDiv( yhmcount-yhmyfsl, ladrule.getNnum1() );
							if ( yhmlbs <= 0 ) laderbs = 0;
							else if( laderbs >= 0 ) {
								laderbs = Math.min(laderbs,yhmlbs);
							}
							else {
								laderbs = yhmlbs;
							}
						}
						else {
							if ( laderbs >= 0 ) laderbs = Math.min(laderbs, yhmcount);
							else laderbs = yhmcount;
						}
					}
					//商品分组的金额积分条件自动过滤次数
					if ( calcitems.getGroupbs() > 0 
							&& laderbs > calcitems.getGroupbs() ) laderbs = calcitems.getGroupbs();
					
					//按照规则的命中次数扣减
					if ( lbs > 0 && laderbs > lbs ) laderbs = lbs;
					
					//活动的最大份数
					if ( ladrule.getMaxfb() > 0 && laderbs > ladrule.getMaxfb() ) {
						// maxfb caps the count; for "S" ladders the cap is maxfb per unit of the
						// first line.
						if ( "S".equalsIgnoreCase(ladrule.getLevelminus()) ) {
							bs = ladrule.getMaxfb() * PrecisionUtils.integerDiv( calcitems.getItemsSellBean(0).getQty(),1 );
							if ( laderbs > bs ) laderbs = bs;
						}
						else {
							laderbs = ladrule.getMaxfb();
						}
					}
					
					// A ladder that does not hit builds a shortfall message: quantity short is
					// max(condsl, levelsl) − sysl, amount short likewise; e.g. condsl 3 with 1
					// bought asks for 2 more.
					if ( laderbs <= 0 ) {
						String popmsg = null;
						csl = 0;
						cje = 0;
						if ( "1".equals(rule.getPolicy().getCondmode()) ) { //数量积分
							csl = Math.max(ladrule.getCondsl(),ladrule.getLevelsl()) - sysl;
						}
						else if( "2".equals(rule.getPolicy().getCondmode()) ) { //金额积分
							cje = PrecisionUtils.doubleConvert( Math.max(ladrule.getCondje(), ladrule.getLevelje()) - syje );
						}
						else if( "3".equals(rule.getPolicy().getCondmode()) ) {
							csl = Math.max(ladrule.getCondsl(),ladrule.getLevelsl()) - sysl;
							cje = PrecisionUtils.doubleConvert( Math.max(ladrule.getCondje(), ladrule.getLevelje()) - syje );
						}
						else if ( isRandomPopRule() ) {
							cje = PrecisionUtils.doubleConvert( Math.max(ladrule.getCondje(), ladrule.getLevelje()) - syje );
						}
						else {
							popmsg = MessageSourceHelper.formatMessage(
									"[{0}]活动的满条件方式无效",
									new Object[]{ladrule.getLname()});						
						}
						if ( "S".equalsIgnoreCase(ladrule.getLevelminus()) ) {
							cje = Math.max(ladrule.getCondje(),ladrule.getLevelje());
							if ( StringUtils.isEmpty( popmsg ) ) {
								popmsg = MessageSourceHelper.formatMessage(
										"[{0}]活动商品未达到单件商品{1}元的门槛",
										new Object[]{ladrule.getLname(),
										showAmount(cje)});
							}
							else {
								popmsg += MessageSourceHelper.formatMessage(
										",未达到单件商品{0}元的门槛",
										new Object[]{showAmount(cje)});
							}						
						}
						else {
							if ( csl > 0 ) {
								String levelstr = ladrule.getLevelsl() > 0 ? MessageSourceHelper.formatMessage("门槛:{0}件,",
										new Object[]{ladrule.getLevelsl()}) : "";
								if ( StringUtils.isEmpty( popmsg ) ) {
									popmsg = MessageSourceHelper.formatMessage(
											"[{0}]活动商品已购满{1}件,{2}再加{3}件凑单",
											new Object[]{ladrule.getLname(),
											sysl,
											levelstr,
											PrecisionUtils.doubleConvert(csl)});
								}
								else {
									popmsg += MessageSourceHelper.formatMessage(
											",已购满{0}件,{1}再加{2}件凑单",
											new Object[]{sysl,
											levelstr,
											PrecisionUtils.doubleConvert(csl)});
								}
							}
							
							if ( cje > 0 ) {
								String levelstr = ladrule.getLevelje() > 0 ? MessageSourceHelper.formatMessage("门槛:{0}元,",
										new Object[]{showAmount( ladrule.getLevelje() )}) : "";
								if ( StringUtils.isEmpty( popmsg ) ) {
									popmsg = MessageSourceHelper.formatMessage(
											"[{0}]活动商品已购满{1}元,{2}再加{3}元凑单",
											new Object[]{ladrule.getLname(),
											showAmount( syje ),
											levelstr,
											showAmount( cje )});
								}
								else {
									popmsg += MessageSourceHelper.formatMessage(
											",已购满{0}元,{1}再加{2}元凑单",
											new Object[]{showAmount( syje ),
											levelstr,
											showAmount( cje )});
								}
							}
						}
						// When quantity and amount are both met but the ladder still failed, the
						// stamp-card condition is reported instead.
						if ( !StringUtils.isEmpty(ladrule.getCstr1()) && csl <= 0 && cje <= 0 ) {
							//件数和金额已满足，是印花条件不满足
							popmsg = MessageSourceHelper.formatMessage(
									"[{0}]活动的印花条件不满足",
									new Object[]{ladrule.getLname()});						
						}
						
						//非用券场景且尚未有阶梯生效时，把提示记录到商品上
						if ( !"USERULE".equalsIgnoreCase(calc_out.getCalc_scene()) && nopop ) {
							// Line messages are written only while no ladder has applied yet and
							// not in USERULE; otherwise the reason goes to pop-lose and to
							// matching coupon-use entries.
							if ( !StringUtils.isEmpty( popmsg ) ) {
								OrderSellDetailBean sg = null;
								for ( int j = 0; j < calcitems.getItemsCount(); j++ ) {
									sg = calcitems.getItemsSellBean( j );
									//如果是在多重阶梯环境下 促销未达点之前是不可以使用整单折扣
									addSellPopDetail( false,sg,0,rule.getItem().getPoplsjzkfd(),popmsg);
								}
							}
							else {
								popmsg = MessageSourceHelper.formatMessage(
										"[{0}]活动商品已购{1}元{2}件,无法达成{3}元{4}件的阶梯条件",
										new Object[]{ladrule.getEvt_id(),
										showAmount( syje ),
										sysl,
										showAmount( ladrule.getCondje() ),
										ladrule.getCondsl()}									
										);
								//排除阶梯金额累计计算时没达到的满足梯度信息
								calc_out.addPopLose( popmsg );
							}
						}
						else {
							if ( StringUtils.isEmpty( popmsg ) ) {
								popmsg = MessageSourceHelper.formatMessage(
										"[{0}]活动商品已购{1}元{2}件,无法达成{3}元{4}件的阶梯条件",
										new Object[]{ladrule.getEvt_id(),
										showAmount( syje ),
										sysl,
										showAmount( ladrule.getCondje() ),
										ladrule.getCondsl()}									
										);
							}
							//排除阶梯金额累计计算时没达到的满足梯度信息
							calc_out.addPopLose( popmsg );	
							if ( calc_out.getCoupon_uses() != null ) {
								//把未满足的原因写到对应的用券信息上
								int p = rule.getEvent().getEtype().lastIndexOf("_");
								// The coupon type is the event type's suffix after its last "_";
								// point-use policies map to group "01", others to "02", and
								// entries with mode "1" are not updated.
								String copgrp = "POINTUSE".equalsIgnoreCase( rule.getPolicy().getPgroup() ) ? "01" : "02";
								String coptyp = p > 0 ? rule.getEvent().getEtype().substring( p+1 ) : "";							
								for ( CalcOutputCouponUsesBean copuse:calc_out.getCoupon_uses() ) {
									if ( "1".equals( copuse.getMode() ) ) continue; //不是控制使用的不针对
									if ( copuse.getCoupon_group().equals( copgrp ) && 
											( copuse.getCoupon_type().equals( coptyp ) || 
											StringUtils.isEmpty(coptyp)	) ) {
										copuse.setDescribe( popmsg );
									}
								}
							}
						}
					}
					else {
						if ( !"1".equals( rule.getPolicy().getCondmode() ) ) {
							//需要从累加金额中扣减掉已满足的阶梯条件
							deductionLadderCondition( ladrule.getCondje() * laderbs );
						}		
						//如果是选择型促销则直接终止促销计算,选择型促销不会有阶梯型促销兼容问题
						//过来是因为选择型促销需要统计所有可选择的促销信息
						if ( "SELPOP".equalsIgnoreCase( calc_out.getCalc_selpop() ) ) {
							// Select-type calcs only need to know that a ladder can apply: the
							// group's rules are released for matching again, the group is flagged
							// and null is returned so no discount is written.
							for ( int j = 0; j < calcitems.getItemsCount(); j++ ) {
								EventCalcRule srule = calcitems.getItemsRuleBean(j);
								srule.setUsed( false );						 
							}
							//并且标识分组中存在可用的促销
							calcitems.setExistpop( true );
							return null;
						}
						
						//如果追踪满额差异信息，则显示出来
						if ( isMoreOrderTotal() ) {
							// For cross-order totals the surplus after this ladder is exposed,
							// e.g. 250 free with condje 100 and 2 hits shows 50.
							if ( "1".equals( rule.getPolicy().getCondmode() ) ) {
								rule.setCalcyemsg(PrecisionUtils.doubleConvert( sysl - ladrule.getCondsl() * laderbs )+" 件");
							}
							else {
								rule.setCalcyemsg(PrecisionUtils.doubleConvert( syje - ladrule.getCondje() * laderbs )+" 元");
							}
						}
						//计算该阶梯的计算基数
						if ( baseje < 0 && ( loopladder || "1".equals( ladrule.getPrcmode() ) ) ) {						
							// Quantity mode sums the unit prices that this ladder uses: each
							// joined unit is listed, ssl is how many of this order's units earlier
							// ladders used, and zsl the end position. Example: 5 units with
							// nothing used before, condsl 2 and 2 hits sums the first 4 unit
							// prices, or the last 4 when the policy type is in the reverse-order
							// config.
							if ( "1".equals(rule.getPolicy().getCondmode()) ) {
								//根据销售单拆分后的算法
								List<Double> singlelist = new ArrayList<>();
								int calcsl = 0;
								OrderSellDetailBean sg = null;
								for ( int j = 0; j < calcitems.getItemsCount(); j++ ) {
									sg = calcitems.getItemsSellBean(j);
									calcsl = calcitems.getItemsCalcQty( j );
									if ( calcsl <= 0 ) calcsl = (int)sg.getQty();
									for ( int k = 0; k < calcsl; k++ ) {
										if ( isPopZsz(rule) ) {
											singlelist.add( PrecisionUtils.doubleConvert(sg.getSale_amount()/sg.getQty()) );
										}
										else {
											//商品拆单的时候要去掉该条规则没有算上的折扣金额，不然整单折扣就改变了
											singlelist.add( 
													PrecisionUtils.doubleConvert(getSellUnzszListAmount( sg,0 )/sg.getQty()) );
										}
									}
								}							
								if ( ladrule.getCondsl() > 0 ) {
									baseje = 0;
									ssl = (int)(calcitems.getHjcxsl() - (sysl-calcitems.getLjcxsl()));
									zsl = (int)( ( ladrule.getCondsl() * laderbs - calcitems.getLjcxsl() ) + ssl );								
									//判断是按照正序还是倒序取单件价格
									boolean jeda = true;
									if ( !StringUtils.isEmpty( getCalcConfig().getCondslsort_ptype() ) ) {
										String[] types = getCalcConfig().getCondslsort_ptype().split(",");
										if ( !StringUtils.isEmpty( rule.getPolicy().getPtype() ) ) {									
											String ptype = rule.getPolicy().getPtype();
											if ( ptype.indexOf("_") > 0 ) ptype = ptype.split("_")[0];
											//配置了该规则类型则需要倒着取价
											if ( Utils.stringArrayContainsKey(types, ptype, true) ) {
												jeda = false;
											}
										}
									}
									if ( jeda ) {
										//正序累加
										//防止有正在处理的商品和最后剩下的商品 取的重复了
										for ( int k = ssl; ssl < zsl && k < singlelist.size(); ssl++,k++ ) {
											baseje = PrecisionUtils.doubleConvert(baseje+singlelist.get(k));
										}
									}
									else {
										//倒序累加
										for ( int k = singlelist.size()-1; ssl < zsl && k >= 0; ssl++,k-- ) {
											baseje = PrecisionUtils.doubleConvert(baseje+singlelist.get(k));
										}
									}
									// A price-mode "2" ladder with a cstr2 other than "2" is
									// switched to mode "5" and changes the policy's condition
									// type; both changes stay on the shared rule objects.
									if ( loopladder && "2".equals( ladrule.getPrcmode() ) 
											&& !StringUtils.isEmpty( ladrule.getCstr2() ) 
											&& !"2".equalsIgnoreCase( ladrule.getCstr2() )  ) {
										//多重阶梯的累加单位为单位复制组来计算当前的金额
										ladrule.setPrcmode("5");
										if ( jeda ) {
											rule.getPolicy().setCondtype("0");
										}
										else {
											//如果存在了单位复制，则需点数就是单位金额总数
											rule.getPolicy().setCondtype("5");
											ladrule.setNnum2(ladrule.getCondsl());
										}																				
									}
								}
							}
							else {
								if ( ladrule.getCondje() > 0 ) {
									// Amount modes use condje × hits as the base.
									baseje = PrecisionUtils.doubleConvert(ladrule.getCondje() * laderbs);									
								}
							}
						}
						ladrule.setCalcbaseje(baseje); //记录下计算的基数
						//阶梯未定义处理模式时取商品单独定义的处理模式
						String oldmode = null;
						// A ladder with price mode "0" borrows the item's mode, price and popmax
						// for this calculation and gets its mode back afterwards.
						if ( "0".equals(ladrule.getPrcmode()) ) {
							oldmode = ladrule.getPrcmode();
							ladrule.setPrcmode( rule.getItem().getPrcmode() );
							ladrule.setPopje( rule.getItem().getPoplsj() );
							if ( rule.getItem().getPopmax() > 0 ) {
								ladrule.setMaxsl( rule.getItem().getPopmax() );
							}
						}
						double laderje = calcLadderResult( popje, ladrule, laderbs, loopladder,sysl,syje ); //累计返回金额
						ladrule.setCalcladerje(laderje);
						//恢复促销的处理模式
						if ( !StringUtils.isEmpty( oldmode ) ) {
							ladrule.setPrcmode( oldmode );
						}
						// Each applied ladder is kept with its hit count so doPopGiftResult can
						// process gifts per ladder.
						result.addGiftLadder(ladrule, laderbs);
						popje = PrecisionUtils.doubleConvert(popje+laderje); //累计返回金额
						//记录可以进行均摊优惠券
						if ( "2".equals(ladrule.getCstr2()) ) {
							// cstr2 "2" marks shared discounts; in non-self-discount rules the
							// per-unit modes 4 to 6 have already cleared the non-stacking part,
							// which doPopMoneyResult then leaves alone.
							needshare = true;
							if ( !isPopZsz( rule ) ) {
								if ( "4".equals(ladrule.getPrcmode()) || "5".equals(ladrule.getPrcmode()) || 
										"6".equals(ladrule.getPrcmode()) )  {
									//标记已清除非整单折扣部分
									result.setAlready_clean_unzsz(true);
								}
							}
						}
						nopop = false;
						//累计已用掉的数量和金额
						if ( "1".equals(rule.getPolicy().getCondmode()) ) {
							// Used quantity or amount grows by condition × hits; trade-up ladders
							// use the trade-up price instead of condje.
							yfsl += PrecisionUtils.doubleConvert(ladrule.getCondsl() * laderbs,4);
						}
						else if ( "2".equals(rule.getPolicy().getCondmode()) ) {
							//如果换购规则时计算基数是拿兑换价来计算
							if ( isBuyExchange( ladrule ) ) {
								yfje += PrecisionUtils.doubleConvert(ladrule.getPopje() * laderbs,2);
							}
							else {
								yfje += PrecisionUtils.doubleConvert(ladrule.getCondje() * laderbs,2);
							}						
						}
						else if ( "3".equals(rule.getPolicy().getCondmode()) ) {
							yfsl += PrecisionUtils.doubleConvert(ladrule.getCondsl() * laderbs,4);
							yfje += PrecisionUtils.doubleConvert(ladrule.getCondje() * laderbs,2);
						}
						
						//如果条件里面有印花卡数量，则该印花卡已作为积分条件累计过，需要扣除
						if ( !StringUtils.isEmpty( ladrule.getCstr1() ) && ladrule.getNnum1() > 0 ) {
							// Cards used as a ladder condition are counted as spent for later
							// ladders.
							yhmyfsl += PrecisionUtils.doubleConvert(ladrule.getNnum1()*laderbs,4);  
						}
						// Non-looping ladders stop at the first hit, and random rules stop once
						// their ladder hits.
						if ( !loopladder || (isRandomPopRule() && laderbs > 0) ) break; //非循环阶梯直接中断	
					}
				}
			}
		}
		else {
			//如果没有梯度，默认创建一个0梯度
			EvtPolicyLadderBean ladrule = new EvtPolicyLadderBean();
			// With no ladders a single placeholder ladder (lid 0, base -1) with one hit is added
			// so gift handling still runs once.
			ladrule.setEnt_id( rule.getEvent().getEnt_id() );
			ladrule.setEvt_id( rule.getEvent().getEid() );
			ladrule.setPolicy_id( rule.getPolicy().getPid() );
			ladrule.setLid( 0L );
			ladrule.setLname(getPromotionDescribe(rule) );
			ladrule.setCalcbaseje( -1d );			
			result.addGiftLadder( ladrule , 1 );
		}
		
		//把商品均摊的优惠券计算到结果中
		if ( needshare 
				 && PrecisionUtils.doubleCompare( popje,0,2 ) <= 0 ) {
			// Shared ladders that wrote per-unit discounts directly onto lines, leaving popje at
			// 0, have those discounts taken back into popje so they are reallocated over the
			// group.
			OrderSellPopBean pop = null;
			OrderSellDetailBean sg = null;
			for ( int j = 0; j < calcitems.getItemsCount(); j++ ) {
				sg = calcitems.getItemsSellBean(j);
				pop = getSellPopDetail( rule,sg );
				if ( pop != null ) {
					popje = PrecisionUtils.doubleConvert( popje+pop.getDiscount_amount() );
					pop.setDiscount_amount(0);
					sg.countDiscount();
				}
			}			
		}
		
		//优惠金额不能超过规则的最大优惠金额
		if ( rule.getPolicy().getMaxpopje() > 0 && popje > rule.getPolicy().getMaxpopje() ) {
			// Caps in order: policy maxpopje, then the amount already given on earlier orders, not
			// below 0, then the deal total for self-discount rules or the list total otherwise.
			// Example: maxpopje 50 against 70 gives 50, minus 20 given before leaves 30.
			popje = rule.getPolicy().getMaxpopje();
		}

		//处理之前参与过的 多重阶梯的优惠金额
		popje = PrecisionUtils.doubleConvert( popje - calcitems.getLjpopje() );
		
		if ( popje < 0 ) popje = 0;
		
		//如果是整单折扣计算结果不能超过商品折扣金额
		if ( isPopZsz(rule) && popje > calcitems.getHjcjj() ) {
			popje = calcitems.getHjcjj();
		}
		
		//折价和返券不能大于控券金额
		if ( !isPopZsz(rule) && popje > calcitems.getHjzje() ) {
			popje = calcitems.getHjzje();
		}
		
		result.setPopje(popje);
		
		//处理额度控制
		if ( checkPolicyLimit() && popje > 0 ) {
			// A remaining policy amount limit caps the discount when one is set.
			double je = calcRemainderPromotionLimit(null,"JE","%");
			if ( je >= 0 && PrecisionUtils.doubleCompare(popje,je,2) > 0 ) {
				popje = je;
				result.setPopje(popje);
			}
		}
		
		if ( isRandomPopRule() && rule.getRandomcalc() ) {
			//记录随机活动的命中信息
			if ( hitcache == null ) {
				// The random result is stored for reuse; a cached entry instead replaces popje
				// with the stored amount.
				OrderSceneUtils.setOrderRandomPop(order.getBillno(),order.getOught_pay(),hitline,result.getPopje());
			}
			else {
				//重用已记录的命中金额
				popje = hitcache.getDouble("popje");
				result.setPopje(popje);
			}
			//如果是随机活动命中了中奖阶梯 则需要标注该规则为中奖规则
			if ( hitline >= 0 && ladders != null && ladders.size() > hitline
					&& PrecisionUtils.doubleCompare(ladders.get(hitline).getNnum3(),0,2) > 0 
					&& PrecisionUtils.doubleCompare(popje,ladders.get(hitline).getNnum3(),2) >= 0 ) {
				// The rule is tagged LUCKY when the drawn ladder defines a positive nnum3 and the
				// discount reaches it.
				rule.getPolicy().setPtag("LUCKY");
			}
			else {
				rule.getPolicy().setPtag(null);
			}
		}
		
		//集赞模式下 如果集赞达到条件 则必须要进行支付验证
		if ( "COLLECT".equalsIgnoreCase(calc_out.getCalc_scene()) && ( result.getPopje() > 0 || 
				( result.getLaddergitfs() != null && result.getLaddergitfs().size() > 0 ) )  ) {
			//规则定义了支付例外时进行支付例外处理
			if ( !StringUtils.isEmpty( rule.getPolicy().getPayexcpispop() ) 
					&& !"0".equals( rule.getPolicy().getPayexcpispop() ) 
					&& !PromotionImpl.isGainEvent( rule.getPolicy().getPgroup() )
					&& !PromotionImpl.isUseRule( rule.getPolicy().getPgroup() ) 
					&& ("0".equals(calc_out.getCalc_mode()) || "1".equals(calc_out.getCalc_mode())) ) {
				// In COLLECT scene with modes "0" or "1", a policy with payment exclusion that
				// finds restricted payments stops here and returns them through calc_out, with no
				// result.
				List<CalcOutputExceptPayBean> payexcps = doPayExcp(null);
				if ( payexcps != null && payexcps.size() > 0 ) {
					calc_out.setExcept_pays( payexcps );
					return null;
				}
			}
			if ( "Y".equalsIgnoreCase( rule.getPolicy().getPaypopcheck() ) && 
					!"3".equals( calc_out.getCalc_mode() ) && !"6".equals( calc_out.getCalc_mode() ) ) {
				// Policies that must match a payment method report this, then pay-discount and
				// pay-gain groups clear the discount unless calc mode "7" finds the payment within
				// scope.
				String popmsg = MessageSourceHelper.formatMessage("[{0}]活动需要匹配支付方式才生效", new Object[]{rule.getPolicy().getEvt_id()});
				calc_out.addPopLose( popmsg  );
				//支付类活动
				if ( "PAYDISCOUNT".equalsIgnoreCase(rule.getPolicy().getPgroup())
						|| "PAYGAIN".equalsIgnoreCase(rule.getPolicy().getPgroup()) ) {
					//计算模式7时检查支付范围并输出计算结果
					if ( "7".equals( calc_out.getCalc_mode() ) ) {
						List<CalcOutputExceptPayBean> payscopes  = checkPayScope(result);
						if ( payscopes != null && payscopes.size() > 0 ) {
							//不满足支付范围则清除优惠
							result.setPopje( 0 );
							result.setLaddergitfs( null );							
							calc_out.setCalc_result( "3" ); //道具失效
						}
						else {
							calc_out.setCalc_result( "0" );
						}
					}
					else {
						result.setPopje( 0 );
						result.setLaddergitfs( null );
					}
				}
				else {
					List<CalcOutputExceptPayBean> payscopes  = checkPayScope(result);
					if ( payscopes != null && payscopes.size() > 0 ) {
						//不满足支付范围则清除优惠
						result.setPopje( 0 );
						result.setLaddergitfs( null );
					}
				}				
			}
		}
		return result;
	}
	
	

	//梯度计算
	protected double calcLadderResult(double popje,EvtPolicyLadderBean ladrule,int laderbs,boolean loopladder,double sysl,double syje) {
		
		// Returns the amount this ladder adds. Price modes "1" (target price), "2" (rate) and "3"
		// (fixed amount) work on the group totals; "4", "5" and "6" work unit by unit and write
		// discounts straight onto lines.
		double laderje = 0.00;
		
		if (("1".equals(ladrule.getPrcmode()) && ladrule.getPopje() >= 0) 
		 || ("2".equals(ladrule.getPrcmode()) && 1 >= ladrule.getPopje() && ladrule.getPopje() >= 0)
		 || ("3".equals(ladrule.getPrcmode()) && ladrule.getPopje() > 0)){
			//金额单位
			double bhjzje = calcitems.getHjzje();	//合计总金额
			double bhjcjj = calcitems.getHjcjj();  //合计成交价金额
			//最多参与梯度计算次数
			if (ladrule.getMaxsl() > 0 && ladrule.getMaxsl() < laderbs) {
				// The ladder's maxsl caps how many hits are counted.
				laderbs = (int) ladrule.getMaxsl() ;
			}
			
			double baseje = ladrule.getCalcbaseje() ;
			if ("1".equals(ladrule.getPrcmode())){

				//按金额梯度计算
				//重新统计订单金额(避免出现负数)-订单调整后可能会出现负数金额
				double ce = 0;
				// Lines with an amount cap are rounded up to whole units and the difference is
				// added to both totals, so a cap of 50 on a unit of 30 counts as 2 units and adds
				// 10.
				for (int j=0;j<calcitems.getItemsCount();j++) {
					OrderSellDetailBean sg = calcitems.getItemsSellBean(j);
					double calcje = calcitems.getItemsCalcCjj(j);
					if (calcje > 0) {
						//按照原价取整数倍折扣金限差
						double cjsl = PrecisionUtils.integerDiv(calcje,(sg.getSale_amount() / sg.getQty()));
						if (PrecisionUtils.doubleCompare(cjsl * sg.getSale_amount() / sg.getQty(), calcje, 2) < 0) {
							cjsl += 1 ;
						}
						ce += PrecisionUtils.doubleConvert(cjsl * sg.getSale_amount() / sg.getQty() - calcje,2);
					}
				}
				bhjcjj += ce ;
				bhjzje += ce ;
				if (isPopZsz(rule)){
					// Target price: the base (or total) minus price × hits; e.g. base 300 with
					// price 199 and one hit gives 101, capped so all ladders together do not
					// exceed the total.
					laderje = (baseje >= 0 ? baseje : bhjcjj) - ladrule.getPopje() * laderbs;
					if (popje + laderje > bhjcjj){
						laderje = bhjcjj - popje ;
					}
				}else{
					laderje = (baseje >= 0 ? baseje : bhjzje) - ladrule.getPopje() * laderbs;
					if (popje + laderje > bhjzje){
						laderje = bhjzje - popje ;
					}
				}
			}else if ("2".equals(ladrule.getPrcmode())){
				if (isRandomPopRule()){
					// Rate mode: (1 − rate) × base, where random rules draw the rate with
					// getProbabilityPopje.
					laderje = (1-getProbabilityPopje(ladrule))*(baseje >= 0 ? baseje : syje);
					if (popje + laderje > syje){
						laderje = syje - popje ;
					}
				}else{
					if (isPopZsz(rule)){
						laderje = (1-ladrule.getPopje())*(baseje >= 0 ? baseje : calcitems.getHjcxje());
						if (popje + laderje > bhjcjj){
							laderje = bhjcjj - popje ;
						}
					}else{
						laderje = (1-ladrule.getPopje())*(baseje >= 0 ? baseje : calcitems.getHjcxje());
						if (popje + laderje > bhjzje){
							laderje = bhjzje - popje ;
						}
					}
				}
			}else if ("3".equals(ladrule.getPrcmode())){
				if (isRandomPopRule()){
					laderje = getProbabilityPopje(ladrule)*laderbs;
				}else{
					// Fixed mode: amount × hits, capped by the base, except trade-up ladders where
					// the base is a floor.
					laderje = ladrule.getPopje() * laderbs;
				}
				if (baseje >= 0){
					if (isBuyExchange(ladrule)) {
						laderje = Math.max(laderje, baseje);
					}else{
						laderje = Math.min(laderje,baseje);
					}
				}
				if (isPopZsz(rule)){
					if (popje + laderje > bhjcjj){
						laderje = bhjcjj - popje ;
					}
				}else{
					if (popje + laderje > bhjzje){
						laderje = bhjzje - popje ;
					}
				}

			}
			//1.避免意外情况发生	
			if (laderje < 0){
				// Negative results from the caps become 0, then the ladder's maxje applies.
				laderje = 0 ;
			}
			//2.最大金额限制
			if (ladrule.getMaxje() > 0){
				if (laderje > ladrule.getMaxje())
					laderje = ladrule.getMaxje();
			}
			laderje = PrecisionUtils.doubleConvert(laderje);
			if (PrecisionUtils.doubleCompare(laderje,0,2) > 0){
				// With ladder precision on, the discount is rounded directly; otherwise it is
				// reduced by the rounding gap of the resulting deal amount, so if 66.67 rounds to
				// 67.00 a discount of 33.33 becomes 33.00.
				if(getCalcConfig().isLadderzkprecision()) {
					laderje = OrderSellDetailBean.calcPrecisionDiscount(laderje, rule.getPolicy().getPrcprecision(), "0");
				}else {
					double cjj = isPopZsz(rule) ?
							PrecisionUtils.doubleConvert(bhjcjj - (popje + laderje)):
							PrecisionUtils.doubleConvert(bhjzje - (popje + laderje));
					double wce = PrecisionUtils.doubleConvert(OrderSellDetailBean.calcPrecisionDiscount(cjj,rule.getPolicy().getPrcprecision(),"0") - cjj);
					laderje = PrecisionUtils.doubleConvert(laderje - wce) ;
					if (PrecisionUtils.doubleCompare(laderje,0,2) < 0){
						laderje = 0 ;
					}
				}
			}
			
		}else if (("4".equals(ladrule.getPrcmode()) && ladrule.getPopje() >= 0) 
				|| ("5".equals(ladrule.getPrcmode()) && 1 >= ladrule.getPopje() && ladrule.getPopje() >= 0) 
				|| ("6".equals(ladrule.getPrcmode()) && ladrule.getPopje() > 0)) {
			//按件数梯度计算/按重量梯度计算
			List<Integer> singlelist = new ArrayList<Integer>() ;
			// Per-unit modes expand the group into one entry per joined unit; flag-"9" lines get a
			// zero-amount pop detail.
			boolean existpop = false ;   //是否存在优惠
			for (int j=0;j<calcitems.getItemsCount();j++) {
				OrderSellDetailBean sg = calcitems.getItemsSellBean(j);
				double calcsl = calcitems.getItemsCalcQty(j);
				calcsl = calcsl <= 0 ? sg.getQty() : calcsl ;
				for (int k=0;k<calcsl;k++) {
					singlelist.add(calcitems.getItemsSellIndex(j)) ;
				}
				//拆分类商品处理
				if ("9".equalsIgnoreCase(sg.getFlag())){
					addSellPopDetail(sg,0,rule.getItem().getPoplsjzkfd());
				}
			}
			//计算最大次数(忽略计算基数)
			double maxsl = -1 ;
			// The maximum units discounted is the smaller of the item's popmax and the ladder's
			// maxsl, ignoring whichever is not set.
			if (rule.getItem().getPopmax() > 0) {
				maxsl = rule.getItem().getPopmax() ;
			}
			if (ladrule.getMaxsl() > 0) {
				if (maxsl >= 0) {
					maxsl = Math.min(maxsl,ladrule.getMaxsl()) ;
				}else {
					maxsl = ladrule.getMaxsl() ;
				}
			}
			//取倍数起始(根据条件的调整计算基数)
			int pre = 0;
			// Progressive quantity ladders start after the threshold units; condition type "5"
			// with nnum2 starts so that hits × nnum2 units remain.
			if ("1".equals(rule.getPolicy().getCondmode()) && "Y".equalsIgnoreCase(ladrule.getLevelminus())) {
				pre = (int) ladrule.getLevelsl();
			}
			boolean condall = false;
			if ("5".equals(rule.getPolicy().getCondtype()) && PrecisionUtils.doubleCompare(ladrule.getNnum2(), 0.00, 2) > 0){
				pre = singlelist.size() - (int)(laderbs * ladrule.getNnum2());
				condall = true;
			}
			double yfje = 0 ;
			double yfsl = 0 ;
			// ssl is where this ladder's units begin, after units earlier ladders used.
			int ssl = (int)(calcitems.getHjcxsl() - (sysl - calcitems.getLjcxsl())) + pre;
			double maxpopje = rule.getPolicy().getMaxpopje();
			//分摊
			for (int k=ssl;k<singlelist.size();k++) {
				OrderSellDetailBean sg = order.getSell_details().get(singlelist.get(k)) ;
				int sl = 1 ;
				//条件阶梯值相等
				EvtPolicyLadderBean calclad = null ;
				// Condition types "3", "4" and "5" pick a ladder per unit position n from the
				// first ladder's condsl; e.g. in type "4" with condsl 3, positions 3 and 6 use the
				// first ladder and other positions the first ladder whose condsl fits the
				// remainder.
				if ("3".equals(rule.getPolicy().getCondtype())
						|| "4".equals(rule.getPolicy().getCondtype())
						|| "5".equals(rule.getPolicy().getCondtype())){
					//找到计算折扣的梯度
					int n = k + 1;
					ladrule = rule.getLadders().get(0);
					for (int i=0;i<rule.getLadders().size();i++){
						EvtPolicyLadderBean lad = rule.getLadders().get(i);
						if ("3".equals(rule.getPolicy().getCondtype())) {
							//组合折扣优惠计算
							if (n / (int)ladrule.getCondsl() >= 1) {
								calclad = ladrule;
								break;
							}
							if (n % (int) ladrule.getCondsl() >= lad.getCondsl()) {
								calclad = lad;
								break;
							}
						}else if ("4".equals(rule.getPolicy().getCondtype())){
							//跨档折扣优惠计算
							if (n % (int)ladrule.getCondsl() == 0){
								calclad = ladrule;
								break;
							}
							if (n % (int)ladrule.getCondsl() >= lad.getCondsl()) {
								calclad = lad;
								break;
							}
						}else if ("5".equals(rule.getPolicy().getCondtype())) {
							//跨档组合折扣优惠计算
							if (condall || n % (int)ladrule.getCondsl() == 0) {
								calclad = ladrule;
								break;
							}
							if (n % (int)ladrule.getCondsl() == (int)lad.getCondsl()) {
								calclad = lad;
								break;
							}
						}
					}
				}else{
					calclad = ladrule;
				}
				//计算折扣
				if (calclad != null) {
				    double zke = 0 ;
				    double oldzk = 0 ;
					// The line's existing discount for this rule is taken back first, so the new
					// amount replaces it rather than adding to it.
					OrderSellPopBean pop = getSellPopDetail(rule, sg);
					if (pop != null) {
						zke = pop.getDiscount_amount() ;
						oldzk = zke ;
						pop.setDiscount_amount(0);
						sg.countDiscount();
					}
					//组合活动折扣不减成交价计算-重新计算总折扣
					boolean needshare = false;
					if ("2".equalsIgnoreCase(calclad.getCstr2())){
						needshare = true;
					}
					// Each unit is priced one at a time (sl 1), allowing more than the deal amount
					// when the ladder is shared.
					double newzke = calcSingleDiscountForPrcmode(needshare,calclad.getPrcmode(),calclad.getPopje(),sg,sl);
					zke = PrecisionUtils.doubleConvert(zke + newzke) ;
					//超过允许的折上折的最大金额
					if (PrecisionUtils.doubleCompare(zke,maxpopje,4) >= 0 && maxpopje > 0) {
						zke = maxpopje ;
					}
					//重新统计该金额所在层所有实际折扣
					double zzke = 0 ;
					//重新统计折扣
					int oldIndex = -1 ;
					int index = -1 ;
					boolean beyondmaxje = false ;
					// Discounts already written for this rule on lines from ssl up to this unit
					// are summed so maxpopje is applied across the whole ladder.
					for (int j=ssl;j<=k;j++) {
						index = singlelist.get(j) ;
						if (index != oldIndex){
							OrderSellDetailBean sell = order.getSell_details().get(index) ;
							OrderSellPopBean pop1 = getSellPopDetail(rule, sell);
							if (pop1 != null) {
								zzke += pop1.getDiscount_amount() ;
							}
							oldIndex = index ;
						}
					}
					//按件分摊需累计考虑最大优惠金额
					if (maxpopje > 0) {
						if (PrecisionUtils.doubleCompare(zzke + zke, maxpopje, 4) >= 0){
							zke = maxpopje - zzke ;
							beyondmaxje = true;
						}
					}
					//检查折扣金额<=金限
					if (!needshare) {
						//不允许超过商品成交价金额
						zke = Math.min(zke, PrecisionUtils.doubleConvert(sg.getSale_amount() - sg.calcAllotPay()));
					}

					// With popje already positive the change is returned in laderje; otherwise it
					// is written straight onto the line, and the first one also gives every group
					// line a zero entry.
					if (zke > 0 ){
						if (PrecisionUtils.doubleCompare(popje,0,2) > 0){
							//返回累计折扣金额修改
							laderje = PrecisionUtils.doubleConvert(laderje + (zke - oldzk));
						}else{
							if (existpop == false) {
								existpop = true ;
								//第一次产生活动优惠时，重新统计先前品项以累计非活动的行为
								for (int j=0;j<calcitems.getItemsCount();j++) {
									OrderSellDetailBean sell = calcitems.getItemsSellBean(j);
									addSellPopDetail(sell,0,rule.getItem().getPoplsjzkfd());
								}
							}
							calcitems.setExistpop(true);
							pop = addSellPopDetail(sg,zke,rule.getItem().getPoplsjzkfd());
							pop.setPop_qty(sl) ;
							sg.countDiscount();
						}
					}

					// Units with no new discount do not count toward the used quantity or amount.
					if (newzke <= 0){
						//非分摊的折扣
						continue ;
					}

					//累计梯度折扣
					yfje = PrecisionUtils.doubleConvert(yfje + (sg.getSale_amount() * (sl / sg.getQty())));
					yfsl = PrecisionUtils.doubleConvert(yfsl + sl,4) ;

					//先判断订单最大可计算
					if (maxsl > 0 && PrecisionUtils.doubleCompare(yfsl,maxsl,4) >= 0){
						// The loop stops at the unit limit, at maxpopje, or once the looping
						// ladder's condition × hits is used up.
						break;
					}
					//后判断阶梯金额优惠达到最大优惠的时候，跳出优惠
					if (maxpopje > 0 && PrecisionUtils.doubleCompare(zke,maxpopje,4) >= 0){
						break;
					}
					//分摊到临界点跳出活动分摊
					if (beyondmaxje){
						break ;
					}
					//条件达到多次优惠跳出多次阶梯折扣
					if (loopladder
							&& ("1".equals(rule.getPolicy().getCondmode()) && ladrule.getCondsl() > 0 && PrecisionUtils.doubleCompare(yfsl, ladrule.getCondsl() * laderbs,2) >= 0
							|| "2".equals(rule.getPolicy().getCondmode()) && ladrule.getCondje() > 0 && PrecisionUtils.doubleCompare(yfje,ladrule.getCondje() * laderbs,2) >= 0
							|| "3".equals(rule.getPolicy().getCondmode()) && ladrule.getCondsl() > 0 && ladrule.getCondje() > 0 
							&& PrecisionUtils.doubleCompare(yfsl, ladrule.getCondsl() * laderbs,2) >= 0
							&& PrecisionUtils.doubleCompare(yfje,ladrule.getCondje() * laderbs,2) >= 0)) {
						break ;
					}
				}
			}
		}
		return laderje ;
	}

	
	/**
	 * 计算单特价项目层级的剩余优惠金额
	 * @param limit_mode 单个项目层级交易限制规则方式
	 * @param limit_type 类型 CS-次数  SL-数量 JE-金额
	 * @param limit_key 判断必须是订单指定项目
	 * @return 剩余
	 */
	protected double calcRemainderPromotionLimit(String limit_mode,String limit_type,String limit_key) {
	    // Without a key buffer the caller only gets the remaining value.
	    return this.calcRemainderPromotionLimit(limit_mode, limit_type, limit_key,null) ;
	}
	
	/**
	 * 计算单特价项目层级的剩余优惠金额
	 * @param limit_mode 单个项目层级交易限制规则方式
	 * @param limit_type 类型 CS-次数  SL-数量 JE-金额
	 * @param limit_key 判断必须是订单指定项目 
	 * @return 剩余
	 */
	protected double calcRemainderPromotionLimit(String limit_mode,String limit_type,String limit_key,StringBuffer keysb) {
	    // No mode means the built-in modes: customer day and total (only with a customer id), then
	    // event day and total; the smallest non-negative remainder wins (e.g. 3 and 5 give 3), and
	    // -1 means no limit.
	    if (StringUtils.isEmpty(limit_mode)) {
	    	//软件框架内置的
	    	double sy = -1 ;
	    	// 不累计反向单据交易限制信息
	    	if ("BACK".equalsIgnoreCase(calc_out.getBack_recalc())) {
	    		return sy ;
	    	}
	    	double n ;
	    	if (!StringUtils.isEmpty(order.getConsumers_id())) {
	        	
	    		n = calcRemainderPromotionLimit("CONSDAY",limit_type,limit_key,keysb) ;
	    		if (n >= 0) {
	    			if (sy >= 0) {
	    				sy = Math.min(sy, n) ;
	    			}else {
	    				sy = n ;
	    			}
	    		}
	    		
	    		n = calcRemainderPromotionLimit("CONSTOT",limit_type,limit_key,keysb) ;
	    		if (n >= 0) {
	    			if (sy >= 0) {
	    				sy = Math.min(sy, n) ;
	    			}else {
	    				sy = n ;
	    			}
	    		}
	    	}
	    	n = calcRemainderPromotionLimit("EVTSDAY",limit_type,limit_key,keysb) ;
    		if (n >= 0) {
    			if (sy >= 0) {
    				sy = Math.min(sy, n) ;
    			}else {
    				sy = n ;
    			}
    		}
	    	
	    	n = calcRemainderPromotionLimit("EVTSTOT",limit_type,limit_key,keysb) ;
    		if (n >= 0) {
    			if (sy >= 0) {
    				sy = Math.min(sy, n) ;
    			}else {
    				sy = n ;
    			}
    		}
    		
	    	return sy ;
	    }
	    
	    // Each limit key is "mode_event_policy_level_type_?_popmode" and each value "limit
	    // count,qty,amount|used count,qty,amount"; only entries with both parts count.
	    if (order.getLimit_events() == null) {
	    	return -1 ;
	    }
	    for (String key : order.getLimit_events().keySet()) {
	    	String[] ss = key.split("_");
	    	
	    	String mode= ss[0] ; //计算模式
	    	long evt_id = Long.parseLong(ss[1]); //活动ID
	    	long ply_id = Long.parseLong(ss[2]); //政策ID
	    	int evt_level = Integer.parseInt(ss[3]); //活动级别
	    	String cop_type = ss[4]; // 交易类型|小分类码
	    	
	    	String pop_mode = ss[6]; //活动方式
	    	if (!pop_mode.equalsIgnoreCase(limit_mode)) {
	    		continue ;
	    	}
	    	
	    	String[] sss = order.getLimit_events().get(key).split("\\|");
	    	
		    ss = sss[0].split(",");
		    int lmcs = Integer.parseInt(ss[0]) ;
		    double lmsl = Double.parseDouble(ss[1]) ;
		    double lmje = Double.parseDouble(ss[2]) ;
		    
		    int sycs = 0 ;
		    double sysl = 0 ;
		    double syje = 0 ;
		    if (sss.length > 1) {
				ss = sss[1].split(",");
				sycs = Integer.parseInt(ss[0]) ;
				sysl = Double.parseDouble(ss[1]) ;
				syje = Double.parseDouble(ss[2]) ;
		    }else {
		    	continue ;
		    }
		    
		    boolean is = false ;
		    // ITEM keys match by event id and policy; POLY keys match by schedule id, policy and
		    // level; the type must be "%" or the requested key.
		    if ("ITEM".equalsIgnoreCase(mode) &&
		    		evt_id == rule.getEvent().getEid() && 
		    		ply_id == rule.getPolicy().getPid() &&	        		
		    		("%".equals(cop_type) || cop_type.equalsIgnoreCase(limit_key))) {
		    	is = true ;
		    }else if ("POLY".equalsIgnoreCase(mode) && 
		    		evt_id == rule.getEvent().getEvt_scd() && 
		    		ply_id == rule.getPolicy().getPid() && 
		    		evt_level == rule.getEvent().getElevel() &&
		    		("%".equals(cop_type) || cop_type.equalsIgnoreCase(limit_key))) {
		    	is = true ;
		    }
	    	
	    	if (is) {
	    		if (keysb != null) {
	    			keysb.delete(0, keysb.length());
	    			keysb.append(cop_type) ;
	    		}
	        	// The first matching key with a positive limit for the requested kind returns
	        	// limit minus used, not below 0; e.g. "0,10,0|0,3,0" gives 7 for "SL". keysb
	        	// receives the matched type.
	        	if (lmcs > 0 && "CS".equalsIgnoreCase(limit_type)) {
	        		sycs = lmcs - sycs ;
	        		if (sycs < 0) {
	        			sycs = 0 ;
	        		}
	        		return sycs;
	        	}else if (lmsl > 0 && "SL".equalsIgnoreCase(limit_type)) {
	        		sysl = PrecisionUtils.doubleConvert(lmsl - sysl,4) ;
	        		if (sysl < 0) {
	        			sysl = 0.00 ;
	        		}
	        		return sysl;
	        	}else if (lmje > 0 && "JE".equalsIgnoreCase(limit_type)) {
	        		syje = PrecisionUtils.doubleConvert(lmje - syje,2) ;
	        		if (syje < 0) {
	        			syje = 0.00 ;
	        		}
	        		return syje;
	        	}
	    	}
	    }
	    
	    return -1 ;
	}
	

    /**
     * Writes the money result by popmode: "Z" marks every line with a zero discount, "0" prices
     * each line on its own, and "1" spreads the ladder discount over the lines. Returns whether
     * any line received a promotion.
     */
    protected boolean doPopMoneyResult() {
        if ("Z".equalsIgnoreCase(rule.getPolicy().getPopmode())) {
            for (int i = 0; i < calcitems.getItemsCount(); i++) {
                OrderSellDetailBean sell = calcitems.getItemsSellBean(i);
                calcitems.setExistpop(true);
                addSellPopDetail(sell, 0, rule.getItem().getPoplsjzkfd());
            }
        }
        // 逐行单品优惠
        else if ("0".equals(rule.getPolicy().getPopmode())) {
            // Item-mode limits are keyed by the scope item's seqno.
            String limitkey = String.valueOf(rule.getItem().getSeqno());

            // 剩余限量次数判定
            double cs = calcRemainderPromotionLimit(null, "CS", limitkey);
			// An exhausted count limit stops the rule before any line is priced.
			if (PrecisionUtils.doubleCompare(cs, 0, 2) == 0) {
				calc_out.addPopLose("活动[{0}]的商品剩余限量次数为0", rule.getEvent().getEid());
				return calcitems.isExistpop();
			}

            // 先判断最大值
            double maxsl = -1;
            if (rule.getItem().getPopmax() > 0) {
                maxsl = rule.getItem().getPopmax();
            }
            // The unit budget is the smaller of popmax and the remaining "SL" limit; -1 means
            // unlimited and 0 means nothing left.
            double lmtsl = calcRemainderPromotionLimit(null, "SL", limitkey);
            if (lmtsl >= 0) {
                if (maxsl >= 0) {
                    maxsl = Math.min(maxsl, lmtsl);
                } else {
                    maxsl = lmtsl;
                }
            }

            lmtsl = maxsl;

            String popmsg = null;
            // 有限量时提示剩余件数
            if (lmtsl >= 0) {
                popmsg = MessageSourceHelper.formatMessage("[{0}]活动的促销限量剩余[{1}]件", new Object[]{getPromotionDescribe(rule), lmtsl});
            }

            // 指定了优惠码且不打会员折扣时，按优惠码的剩余限用张数限量
            if (!StringUtils.isEmpty(rule.getItem().getCstr1())
                    && rule.getItem().getPophyjzkfd() < 0) {
				// A promotion code with negative pophyjzkfd limits units to the code count from
				// getYHMCount.
				lmtsl = getYHMCount(rule.getItem().getCstr1());
				if (maxsl >= 0) {
					maxsl = Math.min(maxsl, lmtsl);
				} else {
					maxsl = lmtsl;
				}
            }

            // 扣除同类型同级别其他活动已优惠的数量
   			if (isLimitFindNextRule()) {
   				// When the event type is configured to stop later rules, units already discounted
   				// on a line by another event of the same type and level are taken off the budget;
   				// a pop with no quantity counts the whole line.
   				for (int i = 0; i < calcitems.getItemsCount(); i++) {
					OrderSellDetailBean sell = calcitems.getItemsSellBean(i);
					List<OrderSellPopBean> pops = sell.getPop_details();
					if (pops == null) {
						continue;
					}
					
					double pop_qty = 0D;
					for (OrderSellPopBean pop : pops) {
						if (StringUtils.isEmpty(pop.getPop_event_type())) {
							continue;
						}
	
						if (pop.getPop_event_id() != rule.getEvent().getEid()
								&& pop.getPop_event_type().equalsIgnoreCase(rule.getEvent().getEtype())
								&& pop.getPop_event_level() == rule.getEvent().getElevel() 
								&& PrecisionUtils.doubleCompare(pop.getDiscount_amount(), 0, 2) > 0) {
							
							// 未记录优惠数量时按整行数量计算
							if ( PrecisionUtils.doubleCompare(pop.getPop_qty(),0,4) < 0 || PrecisionUtils.doubleCompare(pop.getPop_qty(),0,4) == 0 ) {
								pop_qty = PrecisionUtils.doubleConvert(pop_qty + sell.getQty(), 4);
								break;
							} else {
								pop_qty = PrecisionUtils.doubleConvert(pop_qty + pop.getPop_qty(), 4);
							}
							
						}
					}
					
					if (pop_qty > 0) {
						pop_qty = PrecisionUtils.doubleConvert(sell.getQty() - pop_qty, 4);
						if (pop_qty < 0 ) {
							pop_qty = 0;
						}
						
						if (maxsl >= 0) {
							maxsl = Math.min(maxsl, pop_qty);
						} else {
							maxsl = pop_qty;
						}
					}
				}
            }
           
			
            // 用于控制搭配销售同一组扣减的次数
            Map<String, Double> bindsl = null;
            // Binding rules track units left per role (cstr4) so each role is discounted at most
            // condsl × groupbs times.
            if (isBindingPop(rule.getItem())) {
                bindsl = new HashMap<String, Double>();
            }

            // 逐行计算
            String orimsg = popmsg;
            // 累计支付类优惠金额
            double paydiscount = 0;
            for (int i = 0; i < calcitems.getItemsCount(); i++) {
                OrderSellDetailBean sell = calcitems.getItemsSellBean(i);
                double zke = 0;
                double sl = sell.getQty();
                popmsg = orimsg;

                // 取相应的活动
                EvtScopeItemBean scopeitem = rule.getItem();
                // The line's own rule for this event supplies the scope item used for pricing.
                List<EventCalcRule> rules = sell.getPop_rules();
                int j = 0;
                while (rules != null && j < rules.size()) {
                    EventCalcRule sgrule = rules.get(j);
                    // 当前项为要计算的活动项
                    if (sgrule.getItem().getEvt_id() == rule.getItem().getEvt_id()) {
                        scopeitem = sgrule.getItem();

                        if (bindsl != null && calcitems.getGroupbs() > 0 && scopeitem.getCondsl() > 0) {
                            if (!bindsl.containsKey(scopeitem.getCstr4())) {
                                bindsl.put(scopeitem.getCstr4(), scopeitem.getCondsl() * calcitems.getGroupbs());
                            }

                            // Each line takes what remains for its role; e.g. condsl 2 and groupbs
                            // 3 allow 6 units shared over that role's lines.
                            double grpsl = bindsl.get(scopeitem.getCstr4());
                            sl = Math.min(sl, grpsl);
                            grpsl = PrecisionUtils.sub(grpsl, sl);
                            bindsl.put(scopeitem.getCstr4(), grpsl);
                        }
                        break;
                    }
                    j++;
                }

                // A budget of exactly 0 skips pricing; -1 (unlimited) and positive budgets
                // continue.
                if (PrecisionUtils.doubleCompare(sl, 0, 4) > 0
                        && PrecisionUtils.doubleCompare(maxsl, 0, 4) != 0) {
                    if (maxsl > 0 && sl > maxsl) {
                        // 根据限量(优惠码限量,活动限量)取最小值
                        sl = maxsl;
                        // A line larger than the budget is priced for the budget only and its calc
                        // quantity is lowered to match.
                        calcitems.setItemsCalcQty(i, (int) sl);
                    }

                    zke = calcSingleDiscountForPrcmode(scopeitem.getPrcmode(), scopeitem.getPoplsj(), sell, sl);

                    EventCalcResult result = new EventCalcResult();
                    EvtPolicyLadderBean ladrule = new EvtPolicyLadderBean();
                    ladrule.setEnt_id(rule.getEvent().getEnt_id());
                    ladrule.setEvt_id(rule.getEvent().getEid());
                    ladrule.setPolicy_id(rule.getPolicy().getPid());
                    ladrule.setLid(0L);
                    ladrule.setLname(getPromotionDescribe(rule));
                    ladrule.setCalcbaseje(-1.0);
                    result.addGiftLadder(ladrule, 1);

                    // In COLLECT scene payment-checked pay-discount or pay-gain policies collect
                    // the discount into paydiscount instead of the line; mode "7" also folds in
                    // and removes this event's earlier except-pay amount and checks payment scope.
                    if ("COLLECT".equalsIgnoreCase(calc_out.getCalc_scene())
                            && "Y".equalsIgnoreCase(rule.getPolicy().getPaypopcheck())
                            && !"3".equals(calc_out.getCalc_mode())
                            && !"6".equals(calc_out.getCalc_mode())
                            && zke > 0) {
                        if ("Y".equalsIgnoreCase(rule.getPolicy().getPaypopcheck())
                                && !"3".equals(calc_out.getCalc_mode())
                                && !"6".equals(calc_out.getCalc_mode())
                                && ("PAYDISCOUNT".equalsIgnoreCase(rule.getPolicy().getPgroup())
                                || "PAYGAIN".equalsIgnoreCase(rule.getPolicy().getPgroup()))) {
                            // 合并付款排除记录中本活动的金额并校验付款范围
                            if ("7".equals(calc_out.getCalc_mode())) {
                                List<CalcOutputExceptPayBean> excpays = calc_out.getExcept_pays();
                                if (excpays == null) {
                                    excpays = new ArrayList<CalcOutputExceptPayBean>();
                                }
								double popje = 0;
								for (int j1 = 0; j1 < excpays.size(); j1++) {
									CalcOutputExceptPayBean exp = excpays.get(j1);
									if (exp.getEvent_id() == rule.getEvent().getEid()) {
										popje = exp.getPopje();
										excpays.remove(j1);
										j1--;
									}
								}

                                paydiscount += zke + popje;

                                result.setPopje(paydiscount);
                                List<CalcOutputExceptPayBean> payscopes = checkPayScope(result);
                                if (payscopes != null && payscopes.size() > 0) {
                                    calc_out.setCalc_result("3");
                                }

                                zke = 0;
                            } else if (!"3".equals(calc_out.getCalc_mode())) {
                                paydiscount += zke;
                                zke = 0;
                            }
                        }
                    }

                    // With no discount the line still gets a pop detail: applied with no message,
                    // otherwise marked not applied with the limit message.
                    if (zke <= 0) {
                        if (StringUtils.isEmpty(popmsg) && !(paydiscount > 0)) {
                            OrderSellPopBean pop = addSellPopDetail(true, sell, 0, scopeitem.getPoplsjzkfd(), popmsg);
                            if (isAlwaysLimitPolicyPop() && pop != null && lmtsl >= 0) {
                                pop.setPop_limit_overage(PrecisionUtils.doubleConvert(sell.getQty() - lmtsl, 4));
                            }
                        } else {
                            addSellPopDetail(false, sell, 0, scopeitem.getPoplsjzkfd(), popmsg);
                        }

                        if ("9".equalsIgnoreCase(sell.getFlag())) {
                            addSellPopDetail(true, sell, 0, scopeitem.getPoplsjzkfd(), popmsg);
                        }
                    } else {
                        // 加入计算标识
                        popmsg = MessageSourceHelper.formatMessage("{0},已减{1}元",
                                new Object[]{StringUtils.isEmpty(popmsg) ? getPromotionDescribe(rule) : popmsg, showAmount(zke)});
                        // An applied line records its discount, its units, and compares against
                        // default member-level discounts.
                        calcitems.setExistpop(true);
                        OrderSellPopBean pop = addSellPopDetail(true, sell, zke, scopeitem.getPoplsjzkfd(), popmsg);
                        // 反馈参与优惠的数量
                        pop.setPop_qty(sl);

                        compareCYVipzk(rule, sell, zke, popmsg);
                        sell.countDiscount();

                        // The budget shrinks by the units just used, not below 0.
                        if (maxsl > 0) {
                            maxsl -= sl;
                            if (maxsl <= 0) {
                                maxsl = 0;
                            }
                        }
                    }
                } else {
                    if (!StringUtils.isEmpty(popmsg)) {
                        addSellPopDetail(false, sell, 0, scopeitem.getPoplsjzkfd(), popmsg);
                    }
                }

            }
        }
        // 整组优惠金额按比例分摊到各行
        else if ("1".equals(rule.getPolicy().getPopmode())) {
            // Group mode spreads popresult's amount over the lines.
            if (popresult.getPopje() > 0) {
                double popje = popresult.getPopje();

                // 非折上折取低模式
                if (popje > 0 && !isPopZsz(rule) && getCalcConfig().isUnzszlowermode()) {
                    // In lower mode a non-self-discount rule keeps its discount only if it beats
                    // the existing non-stacking discounts; otherwise every line is marked with the
                    // cancel message.
                    popje = calcUnzszLowerModeDiscount(popje);

                    // 本活动折扣被取消
                    if (PrecisionUtils.doubleCompare(popje, 0, 2) <= 0) {
                        calcitems.setExistpop(true);
                        String popmsg = "IGNORE=" + MessageSourceHelper.formatMessage("[{0}]活动非折上折取低,本活动折扣({1})被取消", new Object[]{getPromotionDescribe(rule), showAmount(popresult.getPopje())});
                        for (int i = 0; i < calcitems.getItemsCount(); i++) {
                            OrderSellDetailBean sg = calcitems.getItemsSellBean(i);
                            addSellPopDetail(true, sg, 0, rule.getItem().getPoplsjzkfd(), popmsg);
                        }
                    }
                }

                if (popje > 0) {
                    // 已分摊金额
                    double ftje = 0;
 
					// The line with the largest deal amount is moved last, so it takes the
					// rounding remainder.
					allotSortItems ( calcitems , popje ) ;
                   
                    // 逐行分配金额
                    for (int i = 0; i < calcitems.getItemsCount(); i++) {
                        OrderSellDetailBean sg = calcitems.getItemsSellBean(i);
                        // groupshare is reset per line because getAllotGroupPerc sets it as a side
                        // effect.
                        calcitems.setGroupshare(0d);
                        // 本商品实际优惠
                        double zke = 0;

                        double zszoldzk = 0;
                    
                        if (PrecisionUtils.doubleCompare(popje - ftje, 0, 2) > 0) {
							// Each line's share comes from allotScaleDiscount; the last line gets
							// whatever is left.
							zke = allotScaleDiscount ( calcitems , i , sg , popje , ftje , 0 , isPopZsz ( rule ) ) ;
                        }

                        if (zke > 0) {
                            // 最后一行之外按计算精度处理
                            if (i != calcitems.getItemsCount ( ) - 1) {
                                // Lines other than the last are rounded to the policy precision,
                                // and no line may exceed what is still unallotted.
                                zke = sg.calcPrecisionDiscount(zke, rule.getPolicy().getPrcprecision());
                            }

                            // 严格保证分配后总体金额不能溢出
                            if (PrecisionUtils.doubleCompare (zke, popje - ftje, 2 ) > 0) {
								zke = PrecisionUtils.doubleConvert(popje - ftje);
                            }

                            // 本行剩余可优惠金额
                            double syje = PrecisionUtils.doubleConvert(!isPopZsz(rule) ? sg.getList_amount() : (sg.getSale_amount() - sg.calcAllotPay()));
                            // A line can take at most its list amount, or for self-discount rules
                            // its sale amount less allotted payments.
                            if (syje < 0) {
                                syje = 0;
                            }

                            // 实际扣减金额取 剩余可优惠金额 和 分摊金额 最小值
                            zke = Math.min(zke, syje);

                            // 非折上折: 不高于原有折扣时取消本次折扣, 否则清除原有折扣
                            if (zke > 0 && !isPopZsz(rule) && !popresult.isAlready_clean_unzsz()) {
                                // Without prior clearing, a non-self-discount share not larger
                                // than the line's existing listed-type discount is cancelled; a
                                // larger one clears those discounts.
                                if (PrecisionUtils.doubleCompare(zke, getSellUnzszEtypeDiscount(sg), 2) <= 0) {
                                    zszoldzk = zke;
                                    zke = 0;
                                } else if (!popresult.isAlready_clean_unzsz()) {
                                    sg.clearDiscount(rule, getSellUnzszEtypeList());
                                }
                            }

                            // 折后金额不能为负
                            if (sg.getList_amount() - (sg.getTotal_discount() + zke) < 0) {
                                // A discount that would push the line below zero is replaced by
                                // the line's sale amount.
                                zke = PrecisionUtils.doubleConvert(sg.getSale_amount(), 2);
                            }
                        }

                        // 加入计算标识
                        String popmsg = null;
                        // Without a group message the text shows the quantity, amount or both
                        // matched, by condition mode.
                        if (StringUtils.isEmpty(calcitems.getPopmsg())) {
                            String cxmsg = "";
                            if ("1".equals(rule.getPolicy().getCondmode())) {
                                cxmsg = MessageSourceHelper.formatMessage("({0}件)", new Object[]{calcitems.getHjcxsl()});
                            } else if ("2".equals(rule.getPolicy().getCondmode())) {
                                cxmsg = MessageSourceHelper.formatMessage("({0}元)", new Object[]{showAmount(calcitems.getHjcxje())});
                            } else if ("3".equals(rule.getPolicy().getCondmode())) {
								cxmsg = MessageSourceHelper.formatMessage("({0}件{1}元)", new Object[] { calcitems.getHjcxsl(),
										showAmount(calcitems.getHjcxje()) });
							}

                            popmsg = MessageSourceHelper.formatMessage("[{0}]活动商品{1}达购满条件,已减{2}元", new Object[]{
                                    getPromotionDescribe(rule), cxmsg, showAmount(popresult.getPopje())
                            });
                        } else {
                            popmsg = MessageSourceHelper.formatMessage("{0},已减{1}元", new Object[]{calcitems.getPopmsg(), showAmount(popresult.getPopje())});
                        }

                        if (PrecisionUtils.doubleCompare(zszoldzk, 0, 2) > 0) {
                            popmsg = "IGNORE=" + MessageSourceHelper.formatMessage("{0};活动非折上折取低,本活动折扣({1})被取消", new Object[]{popmsg, showAmount(zszoldzk)});
                        }

                        calcitems.setExistpop(true);
                        OrderSellPopBean pop = addSellPopDetail(true, sg, zke, rule.getItem().getPoplsjzkfd(), popmsg);
                        // A positive calc quantity, the group multiple and a custom share are
                        // copied onto the pop detail.
                        if (calcitems.getItemsCalcQty(i) > 0) {
                            pop.setPop_qty(calcitems.getItemsCalcQty(i));
                        }
                        if (calcitems.getGroupbs() > 0) {
                            pop.setPop_grp(calcitems.getGroupbs());
                        }
                        if (PrecisionUtils.doubleCompare(calcitems.getGroupshare(), 0, 4) > 0) {
                            pop.setPop_grp_share(calcitems.getGroupshare());
                        }

                        compareCYVipzk(rule, sg, zke, popmsg);
                        sg.countDiscount();

                        // 被取消的折扣也计入已分摊金额
                        ftje += zszoldzk > 0 ? zszoldzk : zke;
                    }
                }
            }
        }

        // Existpop is also set by earlier steps such as the SELPOP branch.
        return calcitems.isExistpop();
    }
	
	/*
	 * 非折上折取低: 本活动折扣高于原有非折上折折扣时清除原有折扣并返回本活动折扣，否则返回0
	 */
	protected double calcUnzszLowerModeDiscount(double popje) {

		// Collects the sell indexes of the group so existing non-stacking discounts can be summed
		// over these lines and their groups.
		List<Integer> sellidx = new ArrayList<Integer>();
		for (int i = 0; i < calcitems.getItemsCount(); i++) {
			sellidx.add(calcitems.getItemsSellIndex(i));
		}

		double unzszje = getUnzszLowerModeDiscount(false, order, sellidx);

		// 没有原有折扣时直接使用本活动折扣
		if (PrecisionUtils.doubleCompare(unzszje, 0, 2) <= 0) {
			// Without existing discounts the new discount is kept as it is.
			return popje;
		}

		// A larger new discount clears the listed-type discounts on the group's lines and zeroes
		// the same groups' discounts on other lines, rewriting their descriptions; a smaller or
		// equal one returns 0.
		if (PrecisionUtils.doubleCompare(popje, unzszje, 2) > 0) {
			for (int i = 0; i < calcitems.getItemsCount(); i++) {
				OrderSellDetailBean sg = calcitems.getItemsSellBean(i);
				Map<String, Double> map = sg.clearDiscount(rule, getSellUnzszEtypeList());
				if (map == null) {
					continue;
				}

				// 清零被清除规则在各行上的折扣并改写描述
				for (String selid : map.keySet()) {
					for (int j = 0; j < order.getSell_details().size(); j++) {
						OrderSellDetailBean sell = order.getSell_details().get(j);
						if (sell.getPop_details() == null) {
							continue;
						}

						boolean ok = false;
						for (OrderSellPopBean pop : sell.getPop_details()) {
							if (StringUtils.isEmpty(pop.getPop_event_type())) {
								continue;
							}

							if (selid.equals(pop.getPop_select())) {
								if (pop.getDiscount_amount() > 0) {
									String popmsg = OrderSellDetailBean.buildIgnorePopDescribe(pop, showAmount(pop.getDiscount_amount()), 0D, rule);
									if (!StringUtils.isEmpty(popmsg)) {
										pop.setPop_describe(popmsg);
									}

									pop.setDiscount_amount( 0.0 );
									ok = true;
									continue ;
								} else if ("0".equals(pop.getPop_mode()) && !PromotionImpl.isUseRule(pop.getPop_policy_group())) {
									String popmsg = OrderSellDetailBean.buildIgnorePopDescribe(pop, null, 0D, rule);
									if (!StringUtils.isEmpty(popmsg)) {
										pop.setPop_describe(popmsg);
									}
								}
							}
						}
						if (ok) {
							sell.countDiscount();
						}
					}
				}
			}
		} else {
			popje = 0;
		}
		return popje;
	}


	/**
	 * 按照折上折模式计算，获取kord已有的优惠总金额
	 */
	protected double getUnzszLowerModeDiscount(boolean isonly, OrderMainBean ordermain, List<Integer> sellidx) {

		// 如果仅仅考虑当前正促销活动
		if (isonly) {
			// isonly sums only discounts of this calc group, or of this event when no group id is
			// set, across the whole order.
			double basezk = 0;
			for (int i = 0; i < ordermain.getSell_details().size(); i++) {

				OrderSellDetailBean sg = ordermain.getSell_details().get(i);
				if (sg.getPop_details() != null) {
					for (OrderSellPopBean pop : sg.getPop_details()) {
						// 仅处理有优惠的行
						if (!(pop.getDiscount_amount() > 0) || StringUtils.isEmpty(pop.getPop_event_type())) {
							continue;
						}

						if (!StringUtils.isEmpty(rule.getCalcgroupid())) {
							if (rule.getCalcgroupid().equals(pop.getPop_select())) {
								basezk = PrecisionUtils.doubleConvert(basezk + pop.getDiscount_amount());
							}
						} else {
							if (rule.getEvent().getEid() == pop.getPop_event_id()) {
								basezk = PrecisionUtils.doubleConvert(basezk + pop.getDiscount_amount());
							}
						}
					}
				}
			}
			return basezk;
		}

		// 如果门店未配置 不计入折上折的活动类型
		if (StringUtils.isEmpty(getCalcConfig().getUnzsz_etype())) {
			// Without a listed-type config there is nothing to compare, so 0 is returned.
			return 0;
		}

		// 限制计入kord已有存量优惠计算的活动类型
		String[] unzsz = getCalcConfig().getUnzsz_etype().split(",");

		Map<String, Long> map = null;
		double basezk = 0;
		// Sums other events' positive listed-type discounts on the given lines, then adds their
		// groups' discounts on lines outside the set; e.g. 10 on a grouped line and 5 on a line
		// outside in the same group give 15.
		for (Integer i : sellidx) {
			OrderSellDetailBean sg = ordermain.getSell_details().get(i);
			if (sg.getPop_details() == null) {
				continue;
			}

			for (OrderSellPopBean pop : sg.getPop_details()) {
				if (StringUtils.isEmpty(pop.getPop_event_type())) {
					continue;
				}

				String[] ss = pop.getPop_event_type().split("_");
				if (!Utils.stringArrayContainsKey(unzsz, ss[0], false)) {
					continue;
				}

				if (rule.getEvent().getEid() != pop.getPop_event_id()) {
					// 累积优惠金额
					if (pop.getDiscount_amount() > 0) {
						basezk = PrecisionUtils.doubleConvert(basezk + pop.getDiscount_amount());
					}

					// 如果有参加策略组的
					if (map == null) {
						map = new HashMap<String, Long>();
					}

					if (!StringUtils.isEmpty(pop.getPop_select()) && !map.containsKey(pop.getPop_select())) {
						map.put(pop.getPop_select(), pop.getPop_event_id());
					}
				}
			}
		}

		// 需要考虑活动组下的其它存量优惠
		if (map != null) {
			for (String selid : map.keySet()) {

				for (int j = 0; j < ordermain.getSell_details().size(); j++) {

					if (sellidx.contains(j)) {
						continue;
					}

					OrderSellDetailBean sell = ordermain.getSell_details().get(j);
					if (sell.getPop_details() == null) {
						continue;
					}

					for (OrderSellPopBean pop : sell.getPop_details()) {
						if (StringUtils.isEmpty(pop.getPop_event_type())) {
							continue;
						}
						if (selid.equals(pop.getPop_select()) && pop.getDiscount_amount() > 0) {
							basezk = PrecisionUtils.doubleConvert(basezk + pop.getDiscount_amount());
						}
					}
				}
			}
		}
		return basezk;
	}

	/**
	 * Moves the line with the largest deal amount to the end; with custom shares the amount
	 * compared is sale amount minus popje × share. Ties keep the current last line, and groups of
	 * fewer than two lines are unchanged.
	 */
	public static void allotSortItems(EventCalcItemGroup itemgroup, double popje) {
		if (itemgroup.getItemsCount() < 2) {
			return;
		}
		// 找出成交价最大的商品，放到最后
		int n = itemgroup.getItemsCount() - 1;
		OrderSellDetailBean sg = itemgroup.getItemsSellBean(n);
		EvtScopeItemBean gperc = getAllotGroupPerc(itemgroup, n);
		double maxcjj = sg.getSale_amount();
		if (gperc != null && popje > 0) {
			maxcjj = PrecisionUtils.doubleConvert(sg.getSale_amount() - popje * gperc.getPoppfjzkfd());
		}

		int m = n;
		for (int j = itemgroup.getItemsCount() - 2; j >= 0; j--) {
			OrderSellDetailBean rg = itemgroup.getItemsSellBean(j);
			EvtScopeItemBean rperc = getAllotGroupPerc(itemgroup, j);
			if (gperc != null && rperc != null && popje > 0) {
				if (PrecisionUtils.doubleCompare(rg.getSale_amount() - popje * rperc.getPoppfjzkfd(), maxcjj, 2) > 0) {
					maxcjj = PrecisionUtils.doubleConvert(rg.getSale_amount() - popje * rperc.getPoppfjzkfd());
					m = j;
				}
			} else {
				if (PrecisionUtils.doubleCompare(rg.getSale_amount(), maxcjj, 2) > 0) {
					maxcjj = rg.getSale_amount();
					m = j;
				}
			}
		}
		if (m != n) {
			Map<String, Object> o1 = itemgroup.getItems().get(n);
			Map<String, Object> o2 = itemgroup.getItems().get(m);
			itemgroup.getItems().set(n, o2);
			itemgroup.getItems().set(m, o1);
		}
	}

	/**
	 * Sorts by plain sale amount, since -1 disables the share adjustment.
	 */
	public static void allotSortItems(EventCalcItemGroup itemgroup) {
		allotSortItems(itemgroup, -1);
	}

	// 获取请求item参与的分组分慨率百分比
	public static EvtScopeItemBean getAllotGroupPerc(EventCalcItemGroup itemgroup, int index) {

		// Finds the custom-share condition listing this line's sell index and sets the group's
		// current share to it as a side effect; null when there is none.
		if (itemgroup.getGroupscope() == null) {
			return null;
		}

		EvtScopeItemBean sharegrp = null;
		for (EvtScopeItemBean groupitem : itemgroup.getGroupscope()) {

			if (!"CUSTOM-SHARE".equalsIgnoreCase(groupitem.getPoppfjfdff())) {
				continue;
			}

			List<Integer> list = groupitem.getGroupcondlist();
			boolean ok = false;
			for (Integer n : list) {
				if (n.intValue() == itemgroup.getItemsSellIndex(index)) {
					ok = true;
					break;
				}
			}

			if (ok) {
				itemgroup.setGroupshare(groupitem.getPoppfjzkfd());
				sharegrp = groupitem;
				break;
			}
		}
		return sharegrp;
	}

	// 按折扣率法则分摊
	protected double allotScaleDiscount(EventCalcItemGroup itemgroup, int index, OrderSellDetailBean sg, double popje,
			double ftje, double fixje, boolean zsz) {

		// Share lookups run only with a bound rule, as the static callers may use this without
		// one.
		EvtScopeItemBean sharegrp = null;
		if (rule != null)
			sharegrp = getAllotGroupPerc(itemgroup, index);

		double zke = 0;

		// 最后一个减去前面的
		if (index == itemgroup.getItemsCount() - 1) {
			// The last line takes whatever is not yet allotted, so rounding on earlier lines
			// cannot lose or add money.
			zke = PrecisionUtils.doubleConvert(popje - ftje);
			printCalcLog("popje,ftje,fixje,hjcxje,hjzje,itemcode,last,calccjj,calczje,zke", popje, ftje, fixje,
					itemgroup.getHjcxje(), itemgroup.getHjzje(), sg.getItemcode(), index, sg.getSale_amount(),
					sg.getList_amount(), zke);
		}
		// 按分摊率计算
		else {
			double popzb = 1;
			double cjjzb = 1;

			double calcsl = itemgroup.getItemsCalcQty(index);
			double calczje = 0, calccjj = 0;
			double calcpay = 0;
			if (calcsl <= 0) {
				calczje = getSellUnzszListAmount(sg, calcsl);
				calccjj = sg.getSale_amount();
				calcpay = (rule != null ? getItemAllotPay(sg) : sg.calcAllotPay());
			} else {
				calczje = getSellUnzszListAmount(sg, calcsl);
				calccjj = PrecisionUtils.doubleConvert((sg.getList_amount() - sg.Discountdelcomb()) / sg.getQty() * calcsl);
				calcpay = PrecisionUtils.doubleConvert((rule != null ? getItemAllotPay(sg) : sg.calcAllotPay()) / sg.getQty() * calcsl);
			}
			if (itemgroup.getItemsCalcCjj(index) > 0) {
				calczje = Math.min(calczje, itemgroup.getItemsCalcCjj(index));
				calccjj = Math.min(calccjj, itemgroup.getItemsCalcCjj(index));
			}

			// With a custom share: popje × share × line amount / condition amount; e.g. 30 × 0.6 ×
			// 100/200 = 9. Otherwise the line's share of the group total: 100/300 of 30 gives 10.
			if (sharegrp != null) {
				if (zsz) {
					cjjzb = PrecisionUtils.doubleConvert((calccjj - calcpay) / sharegrp.getCondje(), 4);
				} else {
					cjjzb = PrecisionUtils.doubleConvert((calczje - calcpay) / sharegrp.getCondje(), 4);
				}
				zke = PrecisionUtils.doubleConvert(popje * itemgroup.getGroupshare() * cjjzb);
			} else {
				if (zsz) {
					zke = PrecisionUtils
							.doubleConvert(((calccjj - calcpay) / ((itemgroup.getHjcxje() + fixje) * cjjzb)) * (popje * popzb), 2);
				} else {
					zke = PrecisionUtils
							.doubleConvert(((calczje - calcpay) / ((itemgroup.getHjzje() + fixje) * cjjzb)) * (popje * popzb), 2);
				}
			}

			printCalcLog("popje,ftje,fixje,hjcxje,hjzje,itemcode,index,cjjzb,calccjj,calczje,zke", popje, ftje, fixje,
					itemgroup.getHjcxje(), itemgroup.getHjzje(), sg.getItemcode(), index, cjjzb, calccjj, calczje, zke);
		}
		return zke;
	}// 按折扣率法则分摊 end

	/**
	 * Single-item rules are the five policy groups listed; calcSingleDiscountForPrcmode rounds
	 * them per unit when discountmode is "N".
	 */
	protected boolean isSingleRule() {
		if (!("PREFE".equalsIgnoreCase(rule.getPolicy().getPgroup())
				|| "DISCOUNT".equalsIgnoreCase(rule.getPolicy().getPgroup())
				|| "VIP".equalsIgnoreCase(rule.getPolicy().getPgroup())
				|| "VIPE".equalsIgnoreCase(rule.getPolicy().getPgroup())
				|| "AEONGRANTPA".equalsIgnoreCase(rule.getPolicy().getPgroup()))) {
			return false;
		}
		return true;
	}

	// 判断是否是当前促销引起的在量折模式下失效的优惠
	protected boolean isDZCMQTY_invalidEvt(OrderSellDetailBean sell) {

		// 仅在需要量折重算时判断
		if (isQtyrecalc(calcConfig.getItemflag_qtyrecalc(), rule.getEvent().getEtype(), rule.getPolicy().getPtype())) {
			// With quantity recalculation on, a line already recalculated by another event ("E"
			// with a recalc mark, or "5" with a recalc amount) is skipped by this event.
			if ("E".equals(sell.getFlag())) {
				// 前面标识有量折的，如果不是同一个活动引起的，需要涉及价格
				if (sell.getQtyrecalc() != 0 && sell.getQtyrecalc_evtid() > 0
						&& sell.getQtyrecalc_evtid() != rule.getEvent().getEid()) {
					return true;
				}
			} else if ("5".equals(sell.getFlag())) {
				// 前面标识有量折的，如果不是同一个活动引起的，需要涉及价格
				if (PrecisionUtils.doubleCompare(sell.getQtyrecalc_amount(), 0, 2) > 0
						&& sell.getQtyrecalc_evtid() > 0 && sell.getQtyrecalc_evtid() != rule.getEvent().getEid()) {
					return true;
				}
			}
		}
		return false;
	}

	// 按数量计算已有优惠金额
	protected double calcExistDiscountByQty(OrderSellDetailBean sell, double sl) {

		// Returns the existing discount on the last sl units: pops without a quantity spread
		// evenly (whole amount when sl covers the line); pops with a quantity cover the last
		// pop_qty units. Example: qty 5, pop_qty 2, discount 20, sl 4 gives 10 per unit × (4 − 3)
		// = 10.
		double slpop = 0;
		for (int x = 0; sell.getPop_details() != null && x < sell.getPop_details().size(); x++) {
			OrderSellPopBean pop = sell.getPop_details().get(x);

			if (PrecisionUtils.doubleCompare(pop.getDiscount_amount(), 0, 2) <= 0) {
				continue;
			}

			// 单价优惠
			double disc = 0;
			// 无量优惠
			if (pop.getPop_qty() <= 0) {

				disc = PrecisionUtils.doubleConvert(pop.getDiscount_amount() / sell.getQty());
				// 如果商品总卖数大于当前优惠商品的数量
				if (PrecisionUtils.doubleCompare(sell.getQty(), sl, 4) > 0) {
					disc = PrecisionUtils.doubleConvert(disc * sl);
				} else {
					disc = pop.getDiscount_amount();
				}
			} else {
				disc = PrecisionUtils.doubleConvert(pop.getDiscount_amount() / pop.getPop_qty());
				// 去掉历史优惠的数量以后面进行折算
				if (PrecisionUtils.doubleCompare(sell.getQty() - pop.getPop_qty(), sl, 4) >= 0) {
					disc = 0;
				} else {
					disc = PrecisionUtils.doubleConvert((sl - (sell.getQty() - pop.getPop_qty())) * disc);
				}
			}
			slpop = PrecisionUtils.doubleConvert(slpop + disc);
		}
		return slpop;
	}

	// 判断是否活动有限制请求后面活动
	protected boolean isLimitFindNextRule() {

		// 检查是否有限制循环计算
		if (!StringUtils.isEmpty(getCalcConfig().getLimitfindnext())) {
			// Event types in the configured list stop later rules from adding to the same units.
			String[] limitnext = getCalcConfig().getLimitfindnext().split(",");
			if (Utils.stringArrayContainsKey(limitnext, rule.getEvent().getEtype(), true)) {
				return true;
			}
		}
		return false;
	}

	// 根据不同的优惠法则计算优惠金额
	protected double calcSingleDiscountForPrcmode(String prcmode, double popje, OrderSellDetailBean sell, double sl) {
		// Default form with the cap at sale amount minus allotted payments.
		return calcSingleDiscountForPrcmode(false, prcmode, popje, sell, sl);
	}

	/*
	 * 按价格模式计算单个订单行的折扣金额
	 */
	protected double calcSingleDiscountForPrcmode(boolean allowover,String prcmode,double popje,OrderSellDetailBean sell,double sl){
		//行折扣金额
		double zke = 0.0;

		/*当策略类型在基本单位折扣类型中，且订单明细单位码不是基本单位码，则优惠额按换算率转换*/
		if(!StringUtils.isEmpty(getCalcConfig().getBaseunit_ptype())) {
			// For configured base-unit policy types in non-rate modes, an item coded by base unit
			// applied to a line with a larger unit multiplies the price or amount by the factor,
			// e.g. 2 × 6 gives 12.
			String ptype = rule.getItem().getPolicy_type(); //折扣类型
			if(Utils.stringArrayContainsKey(getCalcConfig().getBaseunit_ptype().split(","), ptype, true)
				&& !"5".equals(prcmode) && !"2".equals(prcmode)
			
				// 策略编码方式为基本单位时才需要转换
				&& !StringUtils.isEmpty(rule.getItem().getCodemode()) && rule.getItem().getCodemode().endsWith("1")
				// 策略基本单位
				&& (StringUtils.isEmpty(rule.getItem().getUnit_code()) || "00".equalsIgnoreCase(rule.getItem().getUnit_code()))
				// 订单行单位编码
				&& !StringUtils.isEmpty(sell.getUnitcode()) && !"00".equals(sell.getUnitcode()) && sell.getFactor() > 1.0) {
				// 如果订单行明细的单位不是策略的基本单位，优惠额度需要乘以换算率
				popje = PrecisionUtils.doubleConvert(popje*sell.getFactor());
			}
		}
		
		//标记该订单行商品在该策略下，是否是最后的规则(即后面不允许使用下级策略优惠)
		boolean limitfindnext = isLimitFindNextRule();
		
		//精度
		double jd = 0.01;
		// Amounts are converted to 2 decimals with flag 0 after adding 0.009, 0.005 in ROUND mode
		// or 0 in FLOOR mode.
		int flag = 0;	//精度运算取舍方式
		double add = 0.009; //默认加上精度误差补差
		if("ROUND".equalsIgnoreCase(calcConfig.getPrecisionmode())) {
			add = 0.005;
		}else if("FLOOR".equalsIgnoreCase(calcConfig.getPrecisionmode())) {
			add = 0.0;
		}
		int dec = PrecisionUtils.getDoubleScale(jd);   //精度取值
		//重新统计该行已有折扣
		sell.countDiscount();
		
		//定制商品不参与本活动时直接返回
		if(this.isDZCMQTY_invalidEvt(sell)) {
			return zke;
		}
		//积分金额
		double erpvipzk = 0.0;
		//代金兑换-积分兑换
		double aeongrantyh = 0.0;
		// Gift allotments of ERPVIP pops and GRANT pops (no memo, or memo PRE:1) are summed as
		// points already given; the memo is read as comma-separated key:value pairs.
		if(sell.getPop_details() != null) {
			for(int x = 0; x < sell.getPop_details().size(); x++) {
				//解析备注中的PRE标记
				String pop_memo = sell.getPop_details().get(x).getPop_memo();
				String pre = "0";
				if(!StringUtils.isEmpty(pop_memo)){
					String[] sss = pop_memo.split(",");
					for(String ss:sss){
						String[] key = ss.split(":");
						if(key.length == 2){
							if("PRE".equalsIgnoreCase(key[0])){
								pre = key[1];
							}
						}
					}
				}
				String pgroup = sell.getPop_details().get(x).getPop_policy_group();
				if("ERPVIP".equalsIgnoreCase(pgroup) || ("GRANT".equalsIgnoreCase(pgroup) && StringUtils.isEmpty(pop_memo))
						|| ("GRANT".equalsIgnoreCase(pgroup) && !StringUtils.isEmpty(pop_memo) && "1".equals(pre))){
					erpvipzk += sell.getPop_details().get(x).getGiftallot_amount();
				}
				if("AEONGRANTYH".equalsIgnoreCase(pgroup) && StringUtils.isEmpty(pop_memo)
						|| ("AEONGRANTYH".equalsIgnoreCase(pgroup) && !StringUtils.isEmpty(pop_memo) && "1".equals(pre))){
					aeongrantyh += sell.getPop_details().get(x).getGiftallot_amount();
				}
			}
		}

		// Price modes "4" and "1": discount = (price − promo price) × units − points; e.g. price
		// 50, promo 40, 3 units gives 30.
		if(("4".equals(prcmode) || "1".equals(prcmode)) && sell.getPrice()>popje && popje>=0.0) {
			/*
			 * popje为优惠后的单价，优惠额 = (原价-优惠价)*数量，并扣除积分金额
			 */
			zke = PrecisionUtils.doubleConvert((sell.getPrice()-popje)*sl-erpvipzk+add,dec,flag);
			// For VIP policies an ERPVIP allotment at least as large cancels this discount,
			// otherwise the allotment is cleared.
			if("VIP".equalsIgnoreCase(rule.getItem().getPolicy_group())) {
				//已有积分金额不小于本次优惠时不再优惠，否则清除积分金额
				for(int z = 0; z < sell.getPop_details().size(); z++) {
					if("ERPVIP".equalsIgnoreCase(sell.getPop_details().get(z).getPop_policy_group())) {
						if(sell.getPop_details().get(z).getGiftallot_amount() >= zke) {
							zke = 0.0;
						}else {
							sell.getPop_details().get(z).setGiftallot_amount(0.0);
						}
					}
				}
			}
			
			//累计代金兑换的单件优惠金额
			double singlezke = 0.0;
			// Exchange allotments not marked PRE:0 add their per-unit amount (by pop quantity or
			// line quantity) to the discount already on these units.
			for(int x = 0;sell.getPop_details()!=null && x < sell.getPop_details().size(); x++) {
				OrderSellPopBean pop = sell.getPop_details().get(x);
				//代金兑换-积分兑换：AEONGRANTYH
				if("AEONGRANTYH".equalsIgnoreCase(pop.getPop_policy_group())
						&& PrecisionUtils.doubleCompare(pop.getGiftallot_amount(),0.0, 2) > 0) {
					String pop_memo = sell.getPop_details().get(x).getPop_memo();
					String pre = "1";
					if(!StringUtils.isEmpty(pop_memo)){
						String[] sss = pop_memo.split(",");
						for(String ss:sss){
							String[] key = ss.split(":");
							if(key.length == 2){
								if("PRE".equalsIgnoreCase(key[0])){
									pre = key[1];
								}
							}
						}
					}
					if(!"0".equals(pre)){	
						double disc = 0.0;
						//没有优惠数量时按订单行数量分摊
						if(pop.getPop_qty()<=0) {
							disc = PrecisionUtils.doubleConvert(pop.getGiftallot_amount()
									/sell.getQty());
						}else {
							//按优惠数量分摊
							disc = PrecisionUtils.doubleConvert(pop.getGiftallot_amount()
									/pop.getPop_qty());
						}
						singlezke = PrecisionUtils.doubleConvert(singlezke+disc);
					}
				}
			}
			//已有优惠金额 = 代金兑换优惠 + 该数量已有折扣
			double slpop = PrecisionUtils.doubleConvert(singlezke*sl);
			
			slpop = PrecisionUtils.doubleConvert(slpop+calcExistDiscountByQty(sell, sl));
			
            //扣除整单折
           if(!StringUtils.isEmpty(getCalcConfig().getUnzsz_etype())) {
        	   // With a non-stacking list, the share of non-listed discounts on these units is
        	   // taken off both the existing and the new amount.
        	   double zszke = PrecisionUtils.doubleConvert((sell.getTotal_discount() - getSellUnzszEtypeDiscount(sell)) / sell.getQty() * sl);
        	   slpop = PrecisionUtils.doubleConvert(slpop - zszke);
        	   zke = PrecisionUtils.doubleConvert(zke - zszke);
           }
			
			printCalcLog("prcmode,popje,itemcode,popsl,price,already_zke,calc_zke", prcmode,popje,sell.getItemcode(),sl,sell.getPrice(),slpop,zke);

			// Only the part beyond the existing discount is added: directly for self-discount
			// rules or partial lines of stopping types, otherwise after clearing existing
			// discounts and subtracting what could not be cleared.
			if(PrecisionUtils.doubleCompare(slpop, zke, 2) < 0) {
				if(isPopZsz(rule) || (limitfindnext && PrecisionUtils.doubleCompare(sl, sell.getQty(), 4)!=0)) {
					//直接减去已有优惠
					zke = PrecisionUtils.doubleConvert(zke-slpop+add,dec,flag);
				}else {
					//先清理掉已有优惠，再减去未清理掉的部分
					Map<String, Double> map = sell.clearDiscount(sl, rule, getSellUnzszEtypeList());
					double cleanzke = 0.0;
					if(map != null) {
						for(String key : map.keySet()) {
							cleanzke = PrecisionUtils.doubleConvert(cleanzke+map.get(key));
						}
					}
					//实际应该优惠还需要减去的金额
					cleanzke = PrecisionUtils.doubleConvert(slpop-cleanzke);
					if(cleanzke < 0) {
						cleanzke = 0;
					}
					zke = PrecisionUtils.doubleConvert(zke-cleanzke+add,dec,flag);
				}
			} else {
				zke = 0.0;
			}
		}else if(("5".equals(prcmode) || "2".equals(prcmode)) && 1>=popje && popje>=0.0) {
			/*
			 * 比例折扣，popje为折扣率
			 */
			if(limitfindnext) {				
				// Stopping types add only the part of the rate discount beyond what is already on
				// these units.
				double slpop = calcExistDiscountByQty(sell, sl);
				if(isPopZsz(rule)) {
					zke = PrecisionUtils.doubleConvert((1-popje)*(sell.getPrice()*sl-slpop)+add, dec, flag);		
				}else {
					//此时zke是当前优惠的金额
					zke = PrecisionUtils.doubleConvert((1-popje)*(sell.getPrice()*sl));
					if(PrecisionUtils.doubleCompare(slpop, zke, 2) < 0) {
						zke = PrecisionUtils.doubleConvert(zke-slpop+add,dec,flag);
					}
				}
				printCalcLog("prcmode,popje,itemcode,popsl,price,already_zke,zke", prcmode,popje,sell.getItemcode(),sl,sell.getPrice(),slpop,zke);
			}else {
				// Self-discount rates apply to the sale amount (plus default member discount, less
				// points); poszsz "P" applies to list amount less exceptzzk. Single-item rules
				// round the per-unit amount or the discounted price.
				if(isPopZsz(rule)) {
					double vipzke = 0.0;
					if(calcConfig.getVipzk_corpid_etype() != null && calcConfig.getVipzk_corpid_etype().size() > 0) {
						vipzke = getCYVipzkAmount(rule, sell, sl);
					}
					// 单品折处理
					if(this.isSingleRule() && "N".equalsIgnoreCase(this.calcConfig.getDiscountmode())) {								
						String precision = sell.getCalcPrecision(rule.getPolicy().getPrcprecision());
						if(!StringUtils.isEmpty(rule.getItem().getPoszsz()) && "P".equalsIgnoreCase(rule.getItem().getPoszsz())) {
							if("0".equals(precision)) {
								zke = sl * PrecisionUtils.doubleConvert((1 - popje)* ((sell.getList_amount() -sell.getExceptzzk() - erpvipzk - aeongrantyh) / sell.getQty())+add, dec, flag);
							}else {
						     	//按精度取整折后单价，单件优惠 = 原价 - 折后单价
						     	zke = sl * (sell.getPrice() - calcPrecision(precision, sell.getPrice() - (1 - popje)* ((sell.getList_amount() -sell.getExceptzzk() - erpvipzk - aeongrantyh) / sell.getQty())));
							}					
						}else {
							if("0".equals(precision)) {
								zke = sl * PrecisionUtils.doubleConvert((1 - popje) * ((sell.getSale_amount() + vipzke -erpvipzk - aeongrantyh) / sell.getQty())+add, dec, flag);
							}else {
								zke = sl * (sell.getPrice() - calcPrecision(precision, sell.getPrice() - (1 - popje)* ((sell.getSale_amount() + vipzke - erpvipzk - aeongrantyh) / sell.getQty())));
							}
						}
	
					}else {
						if(!StringUtils.isEmpty(rule.getItem().getPoszsz()) && "P".equalsIgnoreCase(rule.getItem().getPoszsz())) {
							zke = PrecisionUtils.doubleConvert((1 - popje) * ((sell.getList_amount() -sell.getExceptzzk() - erpvipzk - aeongrantyh) * (sl / sell.getQty()))+add, dec, flag);	
						} else {
							//按销售金额计算比例优惠
							zke = PrecisionUtils.doubleConvert((1-popje)*((sell.getSale_amount()+vipzke-erpvipzk-aeongrantyh)*(sl/sell.getQty()))+add,dec,flag);		
						}
					}
					printCalcLog("prcmode,popje,itemcode,popsl,sale_amount,zke", prcmode,popje,sell.getItemcode(),sl,sell.getSale_amount(),zke);
				}else {
					//记录优惠之前的基础价格
					double baseje = sell.getPrice();
					// Non-self-discount rates compare per-unit amounts: e.g. price 100 at rate 0.8
					// gives 20 new against 15 existing, so existing discounts are cleared and 20
					// per unit applies.
					double unzsze = 0.0;
					//扣除整单折
					if(!StringUtils.isEmpty(getCalcConfig().getUnzsz_etype())) {
						baseje = PrecisionUtils.doubleConvert(baseje - PrecisionUtils.doubleConvert((sell.getTotal_discount() - getSellUnzszEtypeDiscount(sell)) / sell.getQty()));
						//整单折金额合计
						unzsze = PrecisionUtils.doubleConvert(sell.getTotal_discount() - getSellUnzszEtypeDiscount(sell));
					}
					
					//已有单件优惠(不含整单折，含积分)
					double oldzk = PrecisionUtils.doubleConvert((getSellUnzszEtypeDiscount(sell)+erpvipzk+aeongrantyh)/sell.getQty(), 2);
					//当前计算出来的优惠金额
					double newzk = PrecisionUtils.doubleConvert((1-popje)*baseje, 2);
					printCalcLog("prcmode,popje,itemcode,popsl,price,baseje,already_zke,calc_zke", prcmode,popje,sell.getItemcode(),sl,sell.getPrice(),baseje,oldzk,newzk);
					//当前优惠的金额  比上一次优惠多 重新计算优惠
					if(PrecisionUtils.doubleCompare(oldzk, newzk, 2) < 0) {
						//整行计算
						if(PrecisionUtils.doubleCompare(sl, sell.getQty(), 4) == 0) {
							//清理已有优惠
							sell.clearDiscount(rule, getSellUnzszEtypeList());
							
							// 单品折处理
							if(this.isSingleRule() && "N".equalsIgnoreCase(this.calcConfig.getDiscountmode())) {
        						String precision = sell.getCalcPrecision(rule.getPolicy().getPrcprecision());
        						
        						if("0".equals(precision)) {
        							//单件优惠取精度后再乘以数量
        							zke = sl * PrecisionUtils.doubleConvert((1 - popje) * baseje + add, dec, flag);
        						}else {
        							zke = sl * (baseje - calcPrecision(precision, baseje - (1 - popje) * baseje));
        						}
        					}else {
            					zke = PrecisionUtils.doubleConvert((1-popje)*(sell.getList_amount()-unzsze)+add,dec,flag);
        					}
						}else {
							//清理该数量的已有优惠
							sell.clearDiscount(sl, rule, getSellUnzszEtypeList());
							// 单品折处理
							if(this.isSingleRule() && "N".equalsIgnoreCase(this.calcConfig.getDiscountmode())) {
        						String precision = sell.getCalcPrecision(rule.getPolicy().getPrcprecision());
        						if("0".equals(precision)) {  
                                    //单件优惠取精度后再乘以数量
                                    zke = sl * PrecisionUtils.doubleConvert(newzk+add, dec, flag);
                                }else {
                                    zke = sl * (baseje - calcPrecision(precision, baseje - newzk));    
                                }
        					}else {
        						//当前计算的优惠金额多，则以当前计算的优惠为准
        						zke = PrecisionUtils.doubleConvert(newzk*sl+add,dec,flag);
        					}
						}
					}
				}
			}
			// The same ERPVIP check as for price modes.
			if("VIP".equalsIgnoreCase(rule.getItem().getPolicy_group())) {
				//已有积分金额不小于本次优惠时不再优惠，否则清除积分金额
				for(int z = 0; z < sell.getPop_details().size(); z++) {
					if("ERPVIP".equalsIgnoreCase(sell.getPop_details().get(z).getPop_policy_group())) {
						if(sell.getPop_details().get(z).getGiftallot_amount() >= zke) {
							zke = 0.0;
						}else {
							sell.getPop_details().get(z).setGiftallot_amount(0.0);
						}
					}
				}
			}
		}else {
			/*
			 * 固定单价优惠，popje为单件优惠金额(7时为该数量的总优惠金额)
			 */
			if(("6".equals(prcmode) || "3".equals(prcmode) || "7".equals(prcmode)) && popje > 0.0) {
				// Fixed modes "6", "3" and "7": popje is the per-unit amount, and for "7" the
				// total is divided by units first (30 over 3 gives 10).
				if("7".equals(prcmode)) {
					//总优惠金额折算为单件优惠
					popje = PrecisionUtils.doubleConvert(popje/sl, 2);
				}
				if(limitfindnext) {
					double slpop = calcExistDiscountByQty(sell, sl);
					if(isPopZsz(rule)) {
						if(PrecisionUtils.doubleCompare(sell.getPrice()*sl-slpop, popje*sl, 2) >= 0) {
							zke = PrecisionUtils.doubleConvert(popje*sl+add,dec,flag);
						}else if(PrecisionUtils.doubleCompare(sl, sell.getQty(), 4) == 0) {
							zke = PrecisionUtils.doubleConvert(sell.getSale_amount(),dec,flag);
						}else {
							zke = PrecisionUtils.doubleConvert(sell.getPrice()*sl-slpop+add,dec,flag);
						}
					}else if(PrecisionUtils.doubleCompare(slpop, popje*sl, 2) < 0) {
						//只补足超出已有优惠的部分
						zke = PrecisionUtils.doubleConvert(popje*sl-slpop+add,dec,flag);
					}
					printCalcLog("prcmode,popje,itemcode,popsl,price,already_zke,calc_zke", prcmode,popje,sell.getItemcode(),sl,sell.getPrice(),slpop,zke);
				}else if(isPopZsz(rule)) {
					//当前成交单价
					double singlecjj = PrecisionUtils.doubleConvert(sell.getPrice()-(sell.getTotal_discount()+erpvipzk+aeongrantyh)/sell.getQty(), 2);
					// Self-discount fixed amounts apply in full while the unit deal price covers
					// them; otherwise the whole sale amount or the deal price times units is used.
					if(PrecisionUtils.doubleCompare(singlecjj, popje, 2) >= 0) {
						zke = PrecisionUtils.doubleConvert(popje*sl+add,dec,flag);
					}else if(PrecisionUtils.doubleCompare(sl, sell.getQty(), 4) == 0) {
						zke = PrecisionUtils.doubleConvert(sell.getSale_amount(),dec,flag);
					}else {
						zke = PrecisionUtils.doubleConvert(singlecjj*sl+add,dec,flag);
					}
					printCalcLog("prcmode,popje,itemcode,popsl,price,singlecjj,zke", prcmode,popje,sell.getItemcode(),sl,sell.getPrice(),singlecjj,zke);
				}else {
					//记录优惠之前的基础价格
					double baseje = sell.getPrice();
					//扣除整单折
					if(!StringUtils.isEmpty(getCalcConfig().getUnzsz_etype())) {
						baseje = PrecisionUtils.doubleConvert(baseje - PrecisionUtils.doubleConvert((sell.getTotal_discount() - getSellUnzszEtypeDiscount(sell)) / sell.getQty()));
					}
					//已有单件优惠(不含整单折，含积分)
					double oldzk = PrecisionUtils.doubleConvert((getSellUnzszEtypeDiscount(sell)+erpvipzk+aeongrantyh)/sell.getQty(), 2);
					//当前计算出来的优惠金额
					double newzk = PrecisionUtils.doubleConvert(popje, 2);
					// Non-self-discount fixed amounts replace smaller existing per-unit discounts,
					// capped at the base price.
					printCalcLog("prcmode,popje,itemcode,popsl,price,baseje,already_zke,calc_zke", prcmode,popje,sell.getItemcode(),sl,sell.getPrice(),baseje,oldzk,newzk);
					//当前优惠的金额  比上一次优惠多 重新计算优惠
					if(PrecisionUtils.doubleCompare(oldzk, newzk, 2) < 0) {
						sell.clearDiscount(sl, rule, getSellUnzszEtypeList());
						if(PrecisionUtils.doubleCompare(baseje, popje, 2) >= 0) {
							zke = PrecisionUtils.doubleConvert(popje*sl+add,dec,flag);
						}else {
							//优惠不超过基础价格
							zke = PrecisionUtils.doubleConvert(baseje*sl+add,dec,flag);
						}
					}
				}
				if("VIP".equalsIgnoreCase(rule.getItem().getPolicy_group())) {
					//已有积分金额不小于本次优惠时不再优惠，否则清除积分金额
					for(int z = 0; z < sell.getPop_details().size(); z++) {
						if("ERPVIP".equalsIgnoreCase(sell.getPop_details().get(z).getPop_policy_group())) {
							if(sell.getPop_details().get(z).getGiftallot_amount() >= zke) {
								zke = 0.0;
							}else {
								sell.getPop_details().get(z).setGiftallot_amount(0.0);
							}
						}
					}
				}
			}
		}
		//负数优惠置零
		if(zke<0) {
			// Negative results become 0.
			zke = 0.0;
		}
		
		//折扣类策略扣回已有的积分及折扣优惠
		if((EventConstant.POLICY_DISCOUNT.containsKey(
				rule.getItem().getPolicy_group()) || "DISCOUNT".equalsIgnoreCase(rule.getItem().getPolicy_group()))
				&& !StringUtils.isEmpty(rule.getItem().getPoszsz()) && ("Z".equalsIgnoreCase(rule.getItem().getPoszsz()) ||"P".equalsIgnoreCase(rule.getItem().getPoszsz())) ) {
			// Discount policies in modes "Z" or "P" take off existing ERPVIP, VIP, VIPE and
			// DISCOUNT amounts when a PREFE or DISCOUNT pop is present, not below 0.
			double zzk = 0.0;
			boolean iscompare = false;
			for(int z = 0; z < sell.getPop_details().size(); z++){
				if("ERPVIP".equalsIgnoreCase(sell.getPop_details().get(z).getPop_policy_group())){
					zzk += sell.getPop_details().get(z).getGiftallot_amount();
				}
				else if("VIP".equalsIgnoreCase(sell.getPop_details().get(z).getPop_policy_group()) 
						|| "VIPE".equalsIgnoreCase(sell.getPop_details().get(z).getPop_policy_group())
						|| "DISCOUNT".equalsIgnoreCase(sell.getPop_details().get(z).getPop_policy_group())){
					zzk += sell.getPop_details().get(z).getDiscount_amount();
				}
				
				if("PREFE".equalsIgnoreCase(sell.getPop_details().get(z).getPop_policy_group()) || 
						"DISCOUNT".equalsIgnoreCase(sell.getPop_details().get(z).getPop_policy_group())){
					iscompare = true;
				}
				
			}
			if(iscompare ){
				if(zzk > zke){
					zke = 0.0;
				}else{
					zke = zke-zzk;
				}				
			}
		}
		
		//按精度及数量重算处理优惠额
		if(zke > 0.0) {
			//判断是否为数量重算
			boolean isqtyrecalc = isQtyrecalc(this.calcConfig.getItemflag_qtyrecalc(), rule.getEvent().getEtype(),
					rule.getPolicy().getPtype()); 
			// With quantity recalculation, "E" lines round to the default precision (recording the
			// promo price for price modes), and "5" lines subtract the recalc gap; lines already
			// recalculated by another event get nothing.
			if(isqtyrecalc) {
            	if("E".equals(sell.getFlag())) {
		           if(sell.getQtyrecalc() == 0) {
		        	   zke = sell.calcPrecisionDiscount(zke,"0");
		        	   //记录优惠单价
					   if("4".equals(prcmode) || "1".equals(prcmode)) {
							OrderSellPopBean pop = getSellPopDetail(rule, sell);
							if(pop != null) {
								pop.setFreight_amount(popje);
							}
					   }
		           }else {
		        	   if(PrecisionUtils.doubleCompare(sell.getQtyrecalc_amount(),0.0,2)>0) {
		        		  double wc = PrecisionUtils.doubleConvert(
		  	        			sell.getQtyrecalc_amount()-
		  	        			PrecisionUtils.doubleConvert(
		  	        					sell.getSale_amount()-zke)
		        		        );
		        			zke = PrecisionUtils.doubleConvert(zke-wc);
		        	   }
		        	   //存在过数量重算，如果已经过其他的数量重算就不重复计算
		        	   if(sell.getQtyrecalc_evtid()>0 && sell.getQtyrecalc_evtid()!=rule.getEvent().getEid()) {
		        		   zke = 0.0;
		        	   }
		           }
            	}else if("5".equals(sell.getFlag()) && PrecisionUtils.doubleCompare(sell.getQtyrecalc_amount(),0.0,2)>0) {
            		if(!"P".equalsIgnoreCase(String.valueOf(sell.getIsdzc()))) {
            			//非定制商品按数量重算金额扣回误差
        				double wc = PrecisionUtils.doubleConvert(
        			        		sell.getQtyrecalc_amount()-
        			        		PrecisionUtils.doubleConvert(
        			        				sell.getSale_amount()-zke)
        			            );
            			zke = PrecisionUtils.doubleConvert(zke-wc);
            		}
            		//存在过数量重算，如果已经过其他的数量重算就不重复计算
		        	if(sell.getQtyrecalc_evtid()>0 && sell.getQtyrecalc_evtid()!=rule.getEvent().getEid()) {
		        		zke = 0.0;
		        	}
            	}else {
            		zke = sell.calcPrecisionDiscount(zke, rule.getPolicy().getPrcprecision());		
            	}         	
            }else {
            	// Other lines round to the policy precision.
            	zke = sell.calcPrecisionDiscount(zke, rule.getPolicy().getPrcprecision());		
            }            
		}		

		//优惠额不超过扣除已分摊支付后的剩余金额
		double pyje = sell.calcAllotPay();
		
		// allowover drops the allotted payments from the cap when the policy has no payment
		// exclusion.
		if((StringUtils.isEmpty(rule.getPolicy().getPayexcpispop()) || "0".equals(rule.getPolicy().getPayexcpispop())) && allowover) {
			//允许超额时不扣除已分摊支付
			pyje = 0;
		}
		double syje = PrecisionUtils.doubleConvert(sell.getSale_amount() - pyje);
		if(syje<0) {
			syje = 0;
		}
		// The discount cannot exceed the sale amount less allotted payments.
		zke = Math.min(zke, syje);
		return zke;
	}


    /**
     * Self-discount mode: poszsz "1" to "5" when default member-level config exists, or poszsz
     * empty, "Y" or "P".
     */
    protected boolean isPopZsz(EventCalcRule rule) {
        if (calcConfig.getVipzk_corpid_etype() != null && calcConfig.getVipzk_corpid_etype().size() > 0) {
            if ("1".equals(rule.getItem().getPoszsz()) || "2".equals(rule.getItem().getPoszsz()) || "3".equals(rule.getItem().getPoszsz())
                    || "4".equals(rule.getItem().getPoszsz()) || "5".equals(rule.getItem().getPoszsz())) {
                return true;
            }
        }
        if (StringUtils.isEmpty(rule.getItem().getPoszsz()) || "Y".equalsIgnoreCase(rule.getItem().getPoszsz())
                || "P".equalsIgnoreCase(rule.getItem().getPoszsz())) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否换购的情况:
     * 条件模式为2, 梯度 prcmode=3, 且梯度 popje 大于 condje
     * 
     * @param ladrule
     * @return
     */
    protected boolean isBuyExchange(EvtPolicyLadderBean ladrule) {

        // Example: condition 100 with trade-up price 129 is a trade-up ladder.
        if ("2".equals(rule.getPolicy().getCondmode()) && "3".equals(ladrule.getPrcmode())) {
            // 换购梯度: popje 大于 condje
            if (ladrule.getPopje() > ladrule.getCondje()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Subclass hook; -1 leaves the free amount unchanged in calcPopResult.
     */
    protected double changeLadderCondition(double yfje) {

        return -1;
    }

    /**
     * Subclass hook called after an amount ladder hits; the default does nothing.
     */
    protected double deductionLadderCondition(double decje) {

        return -1;
    }

    /**
     * 检测满足的支付非当前支付的规则限定执行规则
     */
    
    protected List<CalcOutputExceptPayBean> doPayExcp(EventCalcRule specrule) {

        // Lists restricted payment methods for rules on the order's lines: with specrule null,
        // each rule with payment exclusion that is not gain or use-rule; with specrule set, only
        // that rule, queried once.
        List<CalcOutputExceptPayBean> excpays = new ArrayList<CalcOutputExceptPayBean>();

        SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");

        HashMapCase<String, Object> map = new HashMapCase<String, Object>();
        for (OrderSellDetailBean sell : order.getSell_details()) {
            if (sell.getPop_rules() == null) {

                continue;
            }
            List<EventCalcRule> rules = sell.getPop_rules();
            for (EventCalcRule r : rules) {

                // 符合自动计算促销时,检测规则是否带有支付方式限定规则
                if ((specrule == null && // 自动检测，在完成促销计算以后检测
                        !StringUtils.isEmpty(r.getPolicy().getPayexcpispop()) &&
                        !"0".equals(r.getPolicy().getPayexcpispop()) &&
                        !PromotionImpl.isGainEvent(r.getPolicy().getPgroup()) && // 换购活动不做自动检测
                        !PromotionImpl.isUseRule(r.getPolicy().getPgroup())) || // 引用规则不做自动检测
                        specrule != null // 手动检测
                ) {

                    if (specrule != null) {
                        r = specrule;
                    }

                    map.clear();
                    map.put("order_no", order.getBillno());
                    map.put("ent_id", order.getEnt_id());
                    map.put("corp_id", !StringUtils.isEmpty(order.getMana_unit()) ? order.getMana_unit() : rule.getItem().getCorp_id());
                    map.put("saledate", datefmt.format(order.getSale_date()));
                    map.put("evt_id", r.getEvent().getEid());
                    map.put("policy_id", r.getPolicy().getPid());
                    map.put("policy_group", StringUtils.isEmpty(r.getPolicy().getCstr2()) ? r.getPolicy().getPgroup() : r.getPolicy().getCstr2());
                    map.put("channel", order.getChannel() == null ? "" : order.getChannel());
                    map.put("market", order.getMarket());
                    List<Map<String,Object>>  nopays  =  EventRuleUtils.getRuleUtils().getNopaysList(map);

                    if (nopays != null && nopays.size() > 0) {

                        String lastpay = null;
                        for (Map<String,Object> nopay : nopays) {

                            // Rows without a pay code are skipped; adjacent duplicate pay code and
                            // coupon type pairs and joinmode "N" rows too.
                            if (StringUtils.isEmpty(nopay.get("pay_code"))) {
                                continue;
                            }

                            String paykey = nopay.get("pay_code") + "-" + nopay.get("cop_type"); //记录上一次paycode和coptype。
                            if (lastpay != null && lastpay.equals(paykey)) {
                                continue;
                            }
                            lastpay = paykey;
                            
                            if (nopay.containsKey("joinmode") && "N".equalsIgnoreCase((String)nopay.get("joinmode"))){
                                continue;
                            }

                            CalcOutputExceptPayBean except = new CalcOutputExceptPayBean();
                            except.setMode("0");
                            except.setDescribe(MessageSourceHelper.formatMessage("[{0}]活动有受限支付方式,请先行支付", new Object[]{getPromotionDescribe(r)}));
                            except.setPaytype((String)nopay.get("pay_type"));
                            except.setPaycode((String)nopay.get("pay_code"));
                            except.setPayname((String)nopay.get("pay_name"));
                            except.setCoptype((String)nopay.get("cop_type"));
                            except.setEvent_id(r.getEvent().getEid());
                            except.setPolicy_id(r.getPolicy().getPid());

                            // Entries are unique by pay type, pay code and coupon type, with two
                            // empty values treated as equal.
                            boolean exist = false;
                            for (CalcOutputExceptPayBean exp : excpays) {
                                if (((!StringUtils.isEmpty(exp.getPaytype()) && exp.getPaytype().equals(except.getPaytype())))
                                        || StringUtils.isEmpty(exp.getPaytype()) && StringUtils.isEmpty(except.getPaytype())) {
                                    if ((!StringUtils.isEmpty(exp.getPaycode()) && exp.getPaycode().equals(except.getPaycode()))
                                            || StringUtils.isEmpty(exp.getPaycode()) && StringUtils.isEmpty(except.getPaycode())) {
                                        if ((!StringUtils.isEmpty(exp.getCoptype()) && exp.getCoptype().equals(except.getCoptype()))
                                                || StringUtils.isEmpty(exp.getCoptype()) && StringUtils.isEmpty(except.getCoptype())) {
                                            exist = true;

                                            break;
                                        }
                                    }
                                }
                            }
                            if (!exist) {

                                excpays.add(except);
                            }

                        }
                    }
                }
                if (specrule != null) {
                    break;
                }
            }

            // With a given rule, the list is returned after the first line that has rules.
            if (specrule != null) {
                return excpays;
            }
        }

        return excpays;
    }

    /**
     * 检测当前支付方式执行计算规则的限定时，检测结果返回：
     * - 符合促销促销参数(正在计算的规则rule)，且该规则的支付方式限定规则没有符合的正在执行支付方式，返回限定的支付方式
     */
    
    protected List<CalcOutputExceptPayBean> checkPayScope(EventCalcResult result) {

        // Appends the event's payment scope to calc_out's except-pay list, creating it when
        // missing, and returns that list.
        List<CalcOutputExceptPayBean> excpays = this.calc_out.getExcept_pays();
        if (excpays == null) {
            excpays = new ArrayList<CalcOutputExceptPayBean>();
            this.calc_out.setExcept_pays(excpays);
        }
        
        

        HashMapCase<String, Object> map = new HashMapCase<String, Object>();
        map.put("ent_id", order.getEnt_id());
        map.put("corp_id", rule.getItem().getCorp_id());
        map.put("evt_id", rule.getEvent().getEid());

        List<Map<String,Object>> scopepays = EventRuleUtils.getRuleUtils().getScopePaysList(map);

        if (scopepays != null && scopepays.size() > 0) {
            for (Map<String,Object> scopepay : scopepays) {

                CalcOutputExceptPayBean except = new CalcOutputExceptPayBean();
                except.setMode("1");
                if (result != null) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("[");
                    sb.append(getPromotionDescribe(rule));
                    sb.append("]活动的商品使用本支付方式");
                    // A card range is shown only when begin and end are set and the length is
                    // positive.
                    if (!StringUtils.isEmpty(scopepay.get("crd_begin")) && !StringUtils.isEmpty(scopepay.get("crd_end")) && scopepay.containsKey("crd_length") && Integer.parseInt(scopepay.get("crd_length").toString())>0) {
                        sb.append("(卡号段:"+scopepay.get("crd_begin")+" - "+scopepay.get("crd_end")+")");
                    }
                    sb.append(",可减: " + result.getPopje() + " 元");
                    except.setDescribe(sb.toString());

                    // 有梯度规则时取第一个梯度的方式和金额
                    if (result.getGiftLadderCount() > 0) {
                        except.setPopmode(result.getGiftLadderRule(0).getPrcmode());
                        except.setPopzkl(result.getGiftLadderRule(0).getPopje());
                    }
                } else {
                    except.setDescribe(getPromotionDescribe(rule));
                }
                except.setPaytype((String)scopepay.get("pay_type"));
                except.setPaycode((String)scopepay.get("pay_code"));
                except.setPayname((String)scopepay.get("pay_name"));
                except.setCoptype((String)scopepay.get("cop_type"));
                except.setEvent_id(rule.getEvent().getEid());
                except.setPolicy_id(rule.getPolicy().getPid());
                except.setCrd_location(Long.parseLong(scopepay.get("crd_location").toString()));
                except.setCrd_length(Long.parseLong(scopepay.get("crd_length").toString()));
                except.setCrd_begin((String)scopepay.get("crd_begin"));
                except.setCrd_end((String)scopepay.get("crd_end"));
                if (result != null) {
                    except.setPopje(result.getPopje());
                }
                except.setMemo(scopepay.containsKey("memo")?(String)scopepay.get("memo"):"");

                boolean exist = false;
                for (CalcOutputExceptPayBean exp : excpays) {
                    if (((!StringUtils.isEmpty(exp.getPaytype()) && exp.getPaytype().equals(except.getPaytype())))
                            || StringUtils.isEmpty(exp.getPaytype()) && StringUtils.isEmpty(except.getPaytype())) {
                        if ((!StringUtils.isEmpty(exp.getPaycode()) && exp.getPaycode().equals(except.getPaycode()))
                                || StringUtils.isEmpty(exp.getPaycode()) && StringUtils.isEmpty(except.getPaycode())) {
                            if ((!StringUtils.isEmpty(exp.getCoptype()) && exp.getCoptype().equals(except.getCoptype()))
                                    || StringUtils.isEmpty(exp.getCoptype()) && StringUtils.isEmpty(except.getCoptype())) {
                                // Entries count as duplicates only for the same event as well as
                                // the same payment.
                                if (exp.getEvent_id() == except.getEvent_id()) {
                                    exist = true;

                                    break;
                                }
                            }
                        }
                    }
                }
                if (!exist) {

                    excpays.add(except);
                }
            }
        }

        return excpays;
    }

    /**
     * Checks that sg shares the policy's sumflag dimensions with item; an empty or "0" sumflag, or
     * one containing "2", always passes. Sumflag "1" uses the item's codemode over a second name
     * list. Digits align to the right end of the ten names, and '0' positions are ignored.
     */
    protected boolean matchSumFlag(OrderSellDetailBean item, OrderSellDetailBean sg, EventCalcRule sgrule) {

        String[] dimension = { "barcode", "poptag", "klm", "unitcode", "market", "category", "brand", "gz", "counter", "itemcode" };

        String sumflag = rule.getPolicy().getSumflag();

        if (StringUtils.isEmpty(sumflag) || "0".equals(sumflag)) {
            // 不参考
            return true;
        }

        if (sumflag.indexOf("2") >= 0) {
            return true;
        }
        
        if("1".equals(sumflag)){
        	dimension = new String[] { "barcode", "poptag", "klm", "contract", "supplier", "category", "brand", "gz", "counter", "itemcode" };
        	sumflag = rule.getItem().getCodemode();
        }

        if (sumflag.length() > dimension.length) {
            sumflag = sumflag.substring(sumflag.length() - dimension.length);
        }
        int pos = dimension.length - sumflag.length();
        boolean ok = true;
        for (int i = 0; i < sumflag.length(); i++) {
            char flag = sumflag.charAt(i);
            if (flag == '0') {
                // 不参考
                continue;
            }

            String key = dimension[pos + i];
            try {
                Field fld = AbstractEntityBean.fetchDeclaredField(OrderSellDetailBean.class, key);
                // 多品条件 nnum2 > 1,就放人多品条件对比组
                if (PrecisionUtils.doubleCompare(rule.getPolicy().getNnum2(), 1.0d, 0) > 0) {
                    if (fld != null) {
                        String key_item = String.valueOf(fld.get(item));
                        String key_sg = String.valueOf(fld.get(sg));

                        if (this.getCalcConfig().getDimen_sumflag() != null && this.getCalcConfig().getDimen_sumflag().containsKey(key)) {
                            String val = this.getCalcConfig().getDimen_sumflag().get(key);
                            // A configured "a-b" compares characters a to b (1-based, inclusive),
                            // so "1-4" compares the first four; a plain number compares that level
                            // of the tag hierarchy.
                            if (val.indexOf("-") > 0) {// 截取位置
                                String[] ss = val.split("-");
                                key_item = key_item.substring(Integer.parseInt(ss[0]) - 1, Integer.parseInt(ss[1]));
                                key_sg = key_sg.substring(Integer.parseInt(ss[0]) - 1, Integer.parseInt(ss[1]));
                            } else {// 阶层关系
                                int idx = Integer.parseInt(val);

                                String levkey = rule.getPolicy().getEnt_id() + "." + rule.getPolicy().getCorp_id() + "." + key + ".%." + key_item;
                                String levstr = EventRuleUtils.getRuleUtils().getTagRely(rule.getPolicy().getEnt_id(), levkey);
                                if (!StringUtils.isEmpty(levstr)) {
                                    String[] ss = levstr.split(",");

                                    if (ss.length >= idx) {
                                        key_item = ss[idx - 1].trim();
                                    }
                                }
                                levkey = rule.getPolicy().getEnt_id() + "." + rule.getPolicy().getCorp_id() + "." + key + ".%." + key_sg;
                                levstr = EventRuleUtils.getRuleUtils().getTagRely(rule.getPolicy().getEnt_id(), levkey);
                                if (!StringUtils.isEmpty(levstr)) {
                                    String[] ss = levstr.split(",");
                                    if (ss.length >= idx) {
                                        key_sg = ss[idx - 1].trim();
                                    }
                                }
                            }
                        }

                        dimengroup.put(key + "-" + key_item, String.valueOf(fld.get(item)));
                        dimengroup.put(key + "-" + key_sg, String.valueOf(fld.get(sg)));
                    }
                }
                // 单品条件,单条延续的规则必须相等
                else if (fld == null || !fld.get(item).equals(fld.get(sg))) {
                    if (sgrule != null && "category".equalsIgnoreCase(key) && !StringUtils.isEmpty(rule.getItem().getCate_code())
                            && !"%".equalsIgnoreCase(rule.getItem().getCate_code()) &&
                            rule.getItem().getSeqno() == sgrule.getItem().getSeqno()) {
                        // pass
                    } else if (sgrule != null && "gz".equalsIgnoreCase(key) && !StringUtils.isEmpty(rule.getItem().getGz_code())
                            && !"%".equalsIgnoreCase(rule.getItem().getGz_code()) && rule.getItem().getSeqno() == sgrule.getItem().getSeqno()) {
                        // pass
                    } else {

                        ok = false;
                        return ok;
                    }
                }
            } catch (Exception ex) {
                // Any reflection or parsing failure counts as not matching.
                ok = false;
                return ok;
            }
        }

        return ok;
    }

    /**
     * 判断是否强制重新计算条件头规则
     * 
     * @return
     */
    protected boolean isAlwaysLimitPolicyPop() {

        // Forced limit tracking is flagged by 'Y' as the second character of the policy's cstr3.
        if (!StringUtils.isEmpty(rule.getPolicy().getCstr3()) && rule.getPolicy().getCstr3().length() >= 2 && rule.getPolicy().getCstr3().charAt(1) == 'Y') {
            return true;
        }

        return false;
    }

    /**
     * 常用接口
     * 
     * @param sell
     * @param zke
     * @param zkfd
     * @return
     */
    protected OrderSellPopBean addSellPopDetail(OrderSellDetailBean sell, double zke, double zkfd) {
        // Records an applied pop detail with no message.
        return addSellPopDetail(true, sell, zke, zkfd, null);
    }

    /**
     * 明细内促销直接记录
     * 
     * @param sell
     * @param zke
     * @param zkfd
     * @return
     */
    protected OrderSellPopBean addSellPopDetail(boolean ok, OrderSellDetailBean sell, double zke, double zkfd, String msg) {

        // Delegates to the static form with this instance's rule and order, then lets subclasses
        // adjust the result.
        OrderSellPopBean pop = addSellPopDetail(rule, ok, order, sell, zke, zkfd, msg);

        if (pop != null) {
            pop = doSellPopDetail(pop);
        }

        return pop;
    }

    /**
     * Subclass hook for a recorded pop detail; returns it unchanged by default.
     */
    protected OrderSellPopBean doSellPopDetail(OrderSellPopBean pop) {

        return pop;
    }

    /**
     * 取得促销的级别。
     * 
     * @param rule
     * @return
     */
    protected static int getEventLevel(EventCalcRule rule) {
        // 如果前段传入修改的类型
        if (!StringUtils.isEmpty(rule.getEvent().getIspoint())) {

            // 修改类型必须是数字
            if (!Pattern.compile("[0-9]*").matcher(rule.getEvent().getIspoint()).matches()) {
                // A non-numeric ispoint is ignored and the event level is used.
                return rule.getEvent().getElevel();
            }

            // A numeric ispoint replaces the event level.
            return Integer.parseInt(rule.getEvent().getIspoint());
        }

        return rule.getEvent().getElevel();
    }

    /**
     * 获取商品有效pop规则明细（公开）
     */

    /**
     * @param rule
     *            相应的优惠规则, 一般采用 rule.getPopseq()来精确定位, 非价格商品规则也可以直接用 rule.getRuleid()
     * @param sell
     * @return
     */
    public static OrderSellPopBean getSellPopDetail(EventCalcRule rule, OrderSellDetailBean sell) {

        // Returns the first pop detail matching by nonzero equal seqno, by same event and policy,
        // or by same schedule, type, level and policy; null when none match.
        List<OrderSellPopBean> pops = sell.getPop_details();
        if (pops == null) {
            return null;
        }

        int level = getEventLevel(rule);

        for (OrderSellPopBean poprule : pops) {

            // 长序号匹配时直接返回
            if (poprule.getPop_seqno() != 0 && rule.getPopseq() != 0) {
                if (poprule.getPop_seqno() == rule.getPopseq()) {
                    return poprule;
                }
            }

            if (poprule.getPop_event_id() == rule.getEvent().getEid()) {
                if (poprule.getPop_policy_id() == rule.getPolicy().getPid()) {
                    return poprule;
                }
            }

            if (rule.getEvent().getEvt_scd() == poprule.getPop_event_scd() && rule.getEvent().getEtype().equals(poprule.getPop_event_type())) {
                if (level == poprule.getPop_event_level()) {
                    if ((rule.getPolicy().getPid() == poprule.getPop_policy_id())) {
                        return poprule;
                    }
                }
            }
        }

        return null;
    }

    /**
     * 构造购码生成活动memo
     * 
     * @param sell
     *            商品明细
     * @param rule
     *            促销规则
     * @param market
     *            市场
     * @param popmemo
     *            参数串
     * @return
     */
    public static String convertDetailPopMemo(OrderSellDetailBean sell, EventCalcRule rule,String market, String popmemo) {

        // The date and time window is written as "key:value" pairs with the braces and quotes of
        // the JSON text removed.
        JSONObject jsonmemo = new JSONObject();
        jsonmemo.put("sta_date", rule.getItem().getSta_date());
        jsonmemo.put("end_date", rule.getItem().getEnd_date());
        jsonmemo.put("sta_time", rule.getItem().getSta_time());
        jsonmemo.put("end_time", rule.getItem().getEnd_time());

        // 去头尾符号"{"  和"}"
        String memo = jsonmemo.toString().substring(1, jsonmemo.toString().length() - 1).replace("\"", "");
        
        String  zkfd = null;
        if(sell!= null){
            // The item-flag super-type config maps a line flag (assist flag first) to
            // "share|type|type…"; the share applies when a type is "%" or the event type's prefix.
            CalcConfig cfg =  SpringBeanFactory.getBean("CalcConfig", CalcConfig.class);
            if(cfg != null && !StringUtils.isEmpty(cfg.getItemflag_supetype())){
                String flag = StringUtils.isEmpty(sell.getFlag_assist())?sell.getFlag():sell.getFlag_assist();
                Map<String,String> supetype = EventRuleUtils.getConfigMap(cfg.getItemflag_supetype());
                for(String key : supetype.keySet()){
                    if(flag.equals(key)){
                        String[] sup = supetype.get(key).split("\\|");
                        String etype = rule.getEvent().getEtype();
                        if(etype.indexOf("_") > 0){
                            etype = etype.split("_")[0];
                        }
                        for(int i =1;i< sup.length;i++){
                            if("%".equals(sup[i]) || etype.equalsIgnoreCase(sup[i])){
                                zkfd = sup[0];
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        }

        if (!StringUtils.isEmpty(popmemo)) {

            // popmemo holds "&"-separated entries; "market=" entries override the default "0="
            // entry only on a match, and plain entries replace the value directly.
            String[] s = popmemo.split("&");
            popmemo = null;
            for (int i = 0; i < s.length; i++) {
                String[] ss = s[i].split("=");
                // 如果长度大于1,需要获取市场
                if (ss.length > 1) {
                    // 以默认值开始匹配，避免多个市场被匹配到
                    if (ss[0].trim().equals("0")) {
                        popmemo = ss[1];
                    }
                    // 匹配到市场,以匹配到为准
                    else if (ss[0].trim().equals(market)) {
                        popmemo = ss[1];
                        break;
                    }
                } else {
                    popmemo = s[i];
                }
            }

            if (!StringUtils.isEmpty(popmemo)) {
                // The chosen "k:v,k:v" text becomes JSON so short keys (fdm, fdr, zkfd, mod, sup)
                // can be renamed; the result then comes before the date pairs.
                popmemo = popmemo.replaceAll(":", "\":\"");
                popmemo = "{\"" + popmemo.replaceAll(",", "\",\"") + "\"}";

                JSONObject json = JSONObject.parseObject(popmemo);
                if (json.containsKey("fdm")) {
                    json.put("fdmode", json.get("fdm"));
                }
                if (json.containsKey("fdr")) {
                    json.put("fdresult", json.get("fdr"));
                }
                if(json.containsKey("zkfd")){
                    json.put("popzkfd", json.get("zkfd"));
                }
                if(!StringUtils.isEmpty(zkfd)){
                    json.put("popzkfd", zkfd); //商品子表等级分担
                }

                if (json.containsKey("mod")) {
                    json.put("modifytype", json.get("mod"));
                }

                if (json.containsKey("sup")) {
                    json.put("supzkfd", json.get("sup"));// 创建商品的分单比例
                }

                json.remove("fdm");
                json.remove("fdr");
                json.remove("zkfd");
                json.remove("mod");
                json.remove("sup");

                // 去头尾符号"{"  和"}"
                popmemo = json.toString().substring(1, json.toString().length() - 1).replace("\"", "");

            }
        }

        return StringUtils.isEmpty(popmemo) ? memo : popmemo + "," + memo;
    }


	/**
	 * Creates or updates the rule's pop detail on the line. "EXIST_IGNORE" keeps any existing
	 * detail; "MATCH_IGNORE" keeps one whose mode already matches ok. Updates refresh mode,
	 * message (the promotion name in brackets when empty), amount, share and group id; new details
	 * copy event, policy and item fields.
	 */
	public static OrderSellPopBean addSellPopDetail(EventCalcRule rule, boolean ok, OrderMainBean order, OrderSellDetailBean sell, double zke, double zkfd, String msg) {

		boolean exist_ignore = false;
		boolean match_ignore = false;
		if ("EXIST_IGNORE".equalsIgnoreCase(msg)) {
			exist_ignore = true;
			msg = null;
		} else if ("MATCH_IGNORE".equalsIgnoreCase(msg)) {
			match_ignore = true;
			msg = null;
		}
    	OrderSellPopBean pop = getSellPopDetail(rule, sell);
    	if (pop != null) {
			if (exist_ignore || (match_ignore && 
					( (ok && "0".equals(pop.getPop_mode())) || (!ok && "1".equals(pop.getPop_mode()))))) {
			} else {
    			if (StringUtils.isEmpty(msg) && !StringUtils.isEmpty(getPromotionDescribe(rule))) {
	    			msg = "[" + getPromotionDescribe(rule) + "]";
    			}
		    if (ok && "X".equals(pop.getPop_flag())) {
		        // 从排除类型变为促销类型
		        pop.setPop_flag(null);
		    }
			pop.setPop_mode(ok ? "0" : "1");
	    	pop.setPop_describe(msg);
	    	pop.setDiscount_amount(PrecisionUtils.doubleConvert(zke));
	    	pop.setDiscount_share(PrecisionUtils.doubleConvert(zkfd,4));
            if (ok && !StringUtils.isEmpty(rule.getCalcgroupid()))
                pop.setPop_select(rule.getCalcgroupid());
            else
                pop.setPop_select(null);
            pop.setPop_yemsg(rule.getCalcyemsg());
            pop.setPop_policy_tag(rule.getPolicy().getPtag());
        }
    	} else {
    	    if (StringUtils.isEmpty(msg) && !StringUtils.isEmpty(getPromotionDescribe(rule))) {
    	        msg = "["+getPromotionDescribe(rule)+"]";
    	    }
    	    
            pop = new OrderSellPopBean();
            pop.setEnt_id(order.getEnt_id());
            pop.setPop_mode(ok ? "0" : "1");
            pop.setPop_describe(msg);
            pop.setPop_seqno(rule.getItem().getSeqno());
            pop.setPop_event_billid(rule.getEvent().getBillid());
            pop.setPop_event_billtype(rule.getEvent().getBilltype());
            pop.setPop_event_id(rule.getEvent().getEid());
            pop.setPop_event_type(rule.getEvent().getEtype());
            pop.setPop_event_scd(rule.getEvent().getEvt_scd());
            pop.setPop_event_scd_name(rule.getEvent().getEvt_scd_name());
            pop.setPop_policy_id(rule.getPolicy().getPid());
            pop.setPop_policy_type(rule.getPolicy().getPtype());
            pop.setPop_policy_group(rule.getPolicy().getPgroup());
            pop.setPop_policy_symbol(rule.getPolicy().getPsymbol());
            pop.setPop_policy_tag(rule.getPolicy().getPtag());
            pop.setPop_coupon_exclude(rule.getPolicy().getCstr1());
            pop.setPop_limit_overage(0.0);
            pop.setDiscount_amount(PrecisionUtils.doubleConvert(zke));
        	pop.setDiscount_share(PrecisionUtils.doubleConvert(zkfd,4));
        	pop.setSta_date(rule.getItem().getSta_date());
        	pop.setEnd_date(rule.getItem().getEnd_date());
        	pop.setRowno(sell.getRowno());
        	// format卡券分配memo
        	pop.setPop_memo(convertDetailPopMemo(sell, rule, order.getMarket(), rule.getItem().getPopmemo()));
            if (ok && !StringUtils.isEmpty(rule.getCalcgroupid()))
                pop.setPop_select(rule.getCalcgroupid());
            else
                pop.setPop_select(null);
            pop.setPop_yemsg(rule.getCalcyemsg());
            pop.setPop_event_level(getEventLevel(rule));
    	    if ( sell.getPop_details() == null) sell.setPop_details(new ArrayList <OrderSellPopBean>());            
    	    List< OrderSellPopBean> pops =  sell.getPop_details();
    	    pops.add(pop);
    	    pop.setPop_policy_memo(rule.getPolicy().getMemo()); //促销内容填充

            // 积分兑换活动
            if ("POINTEXCH".equalsIgnoreCase(rule.getPolicy().getPgroup())) {
                pop.setFreight_amount(rule.getItem().getPophyj());//运费金额
                pop.setFreight_mode(rule.getItem().getPoplsj() + "," + rule.getItem().getPoppfj());
            }
        }

        // 如果是算内排除，pop_flag='G'
        if ("G".equalsIgnoreCase(rule.getItem().getJoinmode())) {
            pop.setPop_flag("G");
            pop.setPop_mode("1");
        }
    	return pop;
	}
	
	/**
	 * Default form: payments count only when the policy has payment exclusion.
	 */
	protected double getItemAllotPay(OrderSellDetailBean item) {
		return getItemAllotPay(item, false);
	}
	
	/**
	 * Sums coupon uses on the line whose payment (matched by rownoid when both sides have one,
	 * else row number) has flag "1" or is a gain payment, then adds the amount above calcmaxje.
	 * Example: calcmaxje 80, qty 2, list 200 gives a unit price of 100, adding 40.
	 */
	protected double getItemAllotPay(OrderSellDetailBean item, boolean always) {
		
		double je = 0;
		
		// 获取排除支付的金额
		if (always || (!StringUtils.isEmpty(rule.getPolicy().getPayexcpispop()) && !"0".equals(rule.getPolicy().getPayexcpispop()))) {
			List <OrderCopUsesAllotBean> uses= item.getCoupon_uses();
			if (uses != null) {
				for (OrderCopUsesAllotBean use : uses) {
					if (use.getAmount() > 0) {
						// 查找支付信息
						if (order.getSell_payments() != null) {
							for (OrderSellPayBean pay : order.getSell_payments()) {
								if (!StringUtils.isEmpty(pay.getRownoid()) && !StringUtils.isEmpty(use.getRownoid())) {
									if (use.getRownoid().equals(pay.getRownoid())) {
										if ("1".equals(pay.getFlag()) || PromotionImpl.isGainPayDetail(pay)) {
											je += use.getAmount();
											je = PrecisionUtils.doubleConvert(je);
										}
										break;
									}
								} else if (use.getPay_rowno() == pay.getRowno()) {
									if ("1".equals(pay.getFlag()) || PromotionImpl.isGainPayDetail(pay)) {
										je += use.getAmount();
										je = PrecisionUtils.doubleConvert(je);
									}
									break;
								}
							}
						}
					}
				}
			}
		}
		
		// 最高结算金额超限金额
		if (rule.getPolicy().getCalcmaxje() > 0) {
			double cjprice = 0;
			if (isPopZsz(rule))
				cjprice = PrecisionUtils.doubleConvert((item.getSale_amount() - je) / item.getQty());
			else
				cjprice = PrecisionUtils.doubleConvert((item.getList_amount() - je) / item.getQty());
			//最高结算金额>0 并且 成交金额>最高结算金额 
			if (PrecisionUtils.doubleCompare(cjprice, rule.getPolicy().getCalcmaxje(), 2) > 0) {
				double maxje = PrecisionUtils.doubleConvert((cjprice - rule.getPolicy().getCalcmaxje()) * item.getQty());
				je = PrecisionUtils.doubleConvert(je + maxje);
			}
		}
		
		return je;
	}
	
	/**
	 * 处理活动的赠品阶梯结果
	 */
	protected void doPopGiftResult () {
		// Gift ladders run by popmode: "2" gives items, "3" coupons; a gift marks every group line
		// as applied.
		for(int i=0;i<popresult.getGiftLadderCount();i++) {
			
			EvtPolicyLadderBean ladrule = popresult.getGiftLadderRule(i);
			int ladbs = popresult.getGiftLadderBs(i);
			
			boolean pop = false;
			
			if("2".equals(rule.getPolicy().getPopmode())) {// 赠品活动处理
				pop = doItemGift(ladrule, ladbs);
			} else if ("3".equals(rule.getPolicy().getPopmode())) {
				pop = doCouponGift(ladrule, ladbs);
			}
			
			if (pop) {
				calcitems.setExistpop(true);
				for (int j = 0; j < calcitems.getItemsCount(); j++) {
					OrderSellDetailBean sg = calcitems.getItemsSellBean(j);
					addSellPopDetail(true, sg, 0, rule.getItem().getPoplsjzkfd(), "MATCH_IGNORE");
				}
			}
			
		}
	}
	
	/**
	 *  商品赠品处理，子类实现
	 * @param ladrule
	 * @return 是否产生赠品
	 */
	protected boolean doItemGift(EvtPolicyLadderBean ladrule,int ladbs) { return false; }
	
	/**
	 * 优惠券设置处理，子类实现
	 * @param ladrule
	 * @return 是否产生赠品
	 */
	protected boolean doCouponGift(EvtPolicyLadderBean ladrule,int ladbs) { return false; }
	
	/**
	 * 验证阶梯赠品匹配条件是否有效
	 * @param ladrule
	 * @return 默认0
	 */
	protected int matchLadderCondition(EvtPolicyLadderBean ladrule) { return 0; }
	
	
	/**
	 * 返回机会抽取结果
	 * @param ladders
	 */
	protected int getProbability(List<EvtPolicyLadderBean> ladders) {
		
		// Weights come from each ladder's cstr3; ladders without one are not entered.
		if (ladders.size() < 0) return -1;
		
		List<GiftDraw> gifts = new ArrayList<GiftDraw>();
		double count = 0;
		
		for(int i=0;i<ladders.size();i++) {
			EvtPolicyLadderBean ladrule = ladders.get(i);
			double probability = 0;
			
			if(!StringUtils.isEmpty(ladrule.getCstr3())) {
				probability = Double.parseDouble(ladrule.getCstr3());
				gifts.add(new GiftDraw(i + 1, ladrule.getLid(), String.valueOf(i + 1),probability));
				count += probability;
			}
			
		}
		
		// 概率不足1时补一个未中奖项
		if(count < 1) {
			// Weights under 1 get a no-win entry for the rest; e.g. 0.2 and 0.3 add 0.5.
			gifts.add(new GiftDraw(gifts.size() + 1,0L,String.valueOf(gifts.size() + 1), PrecisionUtils.doubleConvert(1 - count,2)));
		}
		
		// 转换参数列表
		List<Double> orignalRates = new ArrayList<>(gifts.size());
		for (GiftDraw gift : gifts) {
			double probability = gift.getProbability();
			if(probability<0)probability=0;
			orignalRates.add(probability);
		}
		
		// The index from ProbabilityCalc.lottery is used by calcPopResult as the ladder position.
		return ProbabilityCalc.lottery(orignalRates);
	}
	
	/**
	 * With nnum2 set, the amount is drawn uniformly between popje and nnum2 in either order, e.g.
	 * 5 and 2 give a value from 2 to 5.
	 */
	protected double getProbabilityPopje(EvtPolicyLadderBean ladrule) {
		// 随机定义赠金
		if(PrecisionUtils.doubleCompare(ladrule.getNnum2(),0,2)>0) {
			
			double min = PrecisionUtils.doubleCompare(ladrule.getPopje(),ladrule.getNnum2(),4)>0?ladrule.getNnum2():ladrule.getPopje();
			double max = PrecisionUtils.doubleCompare(ladrule.getPopje(),ladrule.getNnum2(),4)>0?ladrule.getPopje():ladrule.getNnum2();
			
			double popje = min + (new Random().nextDouble() * (max - min));
			popje = PrecisionUtils.doubleConvert(popje);
			
			return popje;
		} else {
			return ladrule.getPopje();
		}
	}
	
	// 判断是否默认会员等级折扣促销
	protected boolean isCYVipzkPop(String etype) {
		// Default member-level events are listed in config as "mana unit_event type".
		if (calcConfig.getVipzk_corpid_etype() != null && calcConfig.getVipzk_corpid_etype().size() > 0) {
			if (calcConfig.getVipzk_corpid_etype().contains(order.getMana_unit()+"_"+etype))
				return true;
		}
		return false;
	}
	
	/*
	 * 有会员且本活动为取优(3/5)时，取默认会员等级折扣金额，按数量分摊
	 */
	protected double getCYVipzkAmount(EventCalcRule rule, OrderSellDetailBean sg, double sl) {
		
	    // For a customer order and a non-default event with poszsz "3" or "5", returns the default
	    // member discount on the line, when exactly one non-default stacking event comes before
	    // this one; positive sl scales it to units.
	    double basezk = 0;
	    
		// 会员非默认会员等级活动
		if (!StringUtils.isEmpty(order.getConsumers_id()) && !isCYVipzkPop(rule.getEvent().getEtype())) {
			if ("3".equals(rule.getItem().getPoszsz()) || "5".equals(rule.getItem().getPoszsz())) {
				
				// 查找促销活动中默认会员的会员卡优惠
			    for (OrderSellPopBean pop : sg.getPop_details()) {
			    	if (PrecisionUtils.doubleCompare(pop.getDiscount_amount(), 0, 2) > 0 && isCYVipzkPop(pop.getPop_event_type())) {
			    		
			    		// 是否只有一个非默认会员等级的有效叠加/取优活动参与计算
			    	    int count = 0;
				    	for (EventCalcRule erule : sg.getPop_rules()) {
				    		if ("1".equals(erule.getItem().getPoszsz())
							|| "2".equals(erule.getItem().getPoszsz())
							|| "3".equals(erule.getItem().getPoszsz()) 
							|| "4".equals(erule.getItem().getPoszsz()) 
							|| "5".equals(erule.getItem().getPoszsz())) {
				    			
				    			// 过滤掉默认会员等级促销
				    			if (!isCYVipzkPop(erule.getEvent().getEtype())) {
				    				//判断是否是同个活动
				    			    count++;
				    			    if(rule.getEvent().getEid()==erule.getEvent().getEid()) {
				    			        break;
				    			    }
				    			}
				    		}
				    	}
				    	// 只有一个非默认会员等级活动参与计算
				    	if (count == 1) {
				    		basezk = pop.getDiscount_amount();
				    		break;
				    	}
			    	}
			    }
			    
			    // 计算分摊数
			    if (sl > 0) {
				    basezk = PrecisionUtils.doubleConvert(basezk / sg.getQty() * sl);
			    }
			}
		}
		
		return basezk;
	}
	
	/*
	 * 本活动为叠加(2)且非默认会员等级活动时，取消默认会员等级折扣
	 */
	protected void clearCYVipzkPop(EventCalcRule rule, OrderSellDetailBean sg) {
		
		// 先清理其余活动的折扣
	    if (calcConfig.getVipzk_corpid_etype() != null && calcConfig.getVipzk_corpid_etype().size() > 0
	    		&& "2".equals(rule.getItem().getPoszsz())) {
	    	// Stacking (poszsz "2") non-default events cancel the first default member-level
	    	// discount on the line.
	    	if (isCYVipzkPop(rule.getEvent().getEtype())) return;
	    	
	    	List<OrderSellPopBean> pops = sg.getPop_details();
	    	if (pops != null) {
		    	for (OrderSellPopBean poprule : pops) {
			    	if (PrecisionUtils.doubleCompare(poprule.getDiscount_amount(), 0, 2) <= 0) {
			    		continue;
			    	}
			    	
					// 过滤会员默认等级促销
			    	if (!(isCYVipzkPop(poprule.getPop_event_type()))) {
                        continue;
                    }

			    	double zk = poprule.getDiscount_amount();
			    	
			    	if (PrecisionUtils.doubleCompare(zk, 0, 2) <= 0) continue;

			    	// 折扣金额、分摊数清零
			    	poprule.setDiscount_amount(0.0);
			    	poprule.setDiscount_share(0.0);
			    	poprule.setPop_qty(0.0);	//设置数量为0
			    	// 保留原活动描述
			    	poprule.setPop_describe("IGNORE=" + MessageSourceHelper.formatMessage("{0};[{1}]活动优先，本活动折扣被取消", new Object[]{poprule.getPop_describe(),rule.getEvent().getBillid()}));
	    			break;

		    	}
	    		sg.countDiscount();
	    	}
	    }
	}
	
	/*
	 * 非默认会员等级活动与默认会员等级折扣比较，按本活动模式(1/3/5)取消其中一方折扣
	 */
	protected void compareCYVipzk(EventCalcRule rule, OrderSellDetailBean sg, double zke, String msg) {
		
		// 整单比较
		if (calcConfig.getVipzk_corpid_etype() != null && calcConfig.getVipzk_corpid_etype().size() > 0) {
			// Non-default events against the default member discount: "1" cancels this event's,
			// "3" keeps the larger and "5" keeps the smaller.
			String popmsg = null;
			List<OrderSellPopBean> pops = sg.getPop_details();
			
		    if (!(isCYVipzkPop(rule.getEvent().getEtype())) && pops != null) {
			    for (OrderSellPopBean poprule : pops) {
			    	double zk = poprule.getDiscount_amount();
			    	// 查找做默认会员优惠
			    	if (isCYVipzkPop(poprule.getPop_event_type()) && PrecisionUtils.doubleCompare(zk, 0, 2) > 0) {
		    			if ("1".equals(rule.getItem().getPoszsz())) {
			    			// 会员活动优先
					        popmsg = "IGNORE=" + MessageSourceHelper.formatMessage("[{0}]活动优先，本活动折扣被取消", new Object[]{poprule.getPop_event_billid()});
			    			break;
			    		}
			    		// 取优
		    			else if ("3".equals(rule.getItem().getPoszsz())) {
		    				if (PrecisionUtils.doubleCompare(zke, zk, 2) >= 0) {
		    					poprule.setDiscount_amount(0.0);
					    		poprule.setDiscount_share(0.0);
		    					poprule.setPop_qty(0.0);	//设置数量为0
					    		poprule.setPop_describe("IGNORE=" + MessageSourceHelper.formatMessage("{0};[{1}]活动与本活动比低，本活动折扣被取消", new Object[]{poprule.getPop_describe(),rule.getEvent().getBillid()}));
					    	} else {
					    		popmsg = "IGNORE=" + MessageSourceHelper.formatMessage("[{0}]活动与本活动比低，本活动折扣被取消", new Object[]{poprule.getPop_event_billid()});
					    	}
				    		break;
		    			}
		    			// 取高
		    			else if ("5".equals(rule.getItem().getPoszsz())) {
		    				if (PrecisionUtils.doubleCompare(zke, zk, 2) <= 0) {
		    					poprule.setDiscount_amount(0.0);
					    		poprule.setDiscount_share(0.0);
		    					poprule.setPop_qty(0.0);	//设置数量为0
					    		poprule.setPop_describe("IGNORE=" + MessageSourceHelper.formatMessage("{0};[{1}]活动与本活动比高，本活动折扣被取消", new Object[]{poprule.getPop_describe(),rule.getEvent().getBillid()}));
					    	} else {
					    		popmsg = "IGNORE=" + MessageSourceHelper.formatMessage("[{0}]活动与本活动比高，本活动折扣被取消", new Object[]{poprule.getPop_event_billid()});
					    	}
		    				break;
		    			}
			    	}
			    }
			}
			
		    if (!StringUtils.isEmpty(popmsg)) {
		    	if (StringUtils.isEmpty(msg)) {
		    		msg = MessageSourceHelper.formatMessage("{0};{1}", new Object[]{"["+getPromotionDescribe(rule)+"]", popmsg});
		    	} else {
		    		msg = MessageSourceHelper.formatMessage("{0};{1}", new Object[]{msg, popmsg});
		    	}
		    	addSellPopDetail(true, sg, 0, rule.getItem().getPoplsjzkfd(), msg);
		    }
		}
	}

	// 计算时展开标识
    public static boolean isQtyrecalc(String itemflag_qtyrecalc, String etype, String ptype) {
	    // Config is "flag=item|item,…" entries: "P"-prefixed items match the policy type, others
	    // the event type's prefix before "_"; e.g. "E=P01|SALE" matches policy type "01" or event
	    // type "SALE_X".
	    if (StringUtils.isEmpty(itemflag_qtyrecalc) || StringUtils.isEmpty(etype) || StringUtils.isEmpty(ptype))
            return false;

        if (etype.indexOf("_") > 0)
            etype = etype.split("_")[0];

	    //校验dicts参数配置规则示例:01=P10000367|MKTGROUP_01
        String[] sss = itemflag_qtyrecalc.split(",");
        for (int m = 0; m < sss.length; m++) {
	        String[] ss = sss[m].split("=");
	        String[] inc = ss[1].split("\\|");

            for (int n = 0; n < inc.length; n++) {
                if (!StringUtils.isEmpty(inc[n])) {
                    if ("P".equalsIgnoreCase(inc[n].substring(0, 1))) {
                        if (ptype.equals(inc[n].substring(1)))
                            return true;
                    } else {
                        if (etype.equals(inc[n]))
                            return true;
                    }
                }
            }
        }
        return false;
    }
}
