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

public class CommonCalc extends BaseService implements PromotionObjectIntf {

	protected EventCalcRule rule;

	protected OrderMainBean order;

	protected CalcOutputBean calc_out;

	protected EventCalcItemGroup calcitems;

	protected EventCalcResult popresult;

	CalcConfig calcConfig;

	List<Map<String, Object>> bcgroup;
	Map<String, String> dimengroup;

	@Override
	public CalcConfig getCalcConfig() {
		return this.calcConfig;
	}

	@Override
	public void setCalcConfig(CalcConfig config) {
		this.calcConfig = config;
	}

	public static void printCalcLog(Logger log, Object billno, String keys, Object... vals) {
		try {

			// The billno argument may be null, a bill number string, or a JSONObject that already
			// holds log fields. Any other type fails the cast, and the log line is then silently
			// dropped.
			JSONObject json = null;

			if (billno == null) {
				json = new JSONObject();
			} else if (billno instanceof String) {
				json = new JSONObject();
				json.put("billno", billno);
			} else {
				json = (JSONObject) billno;
			}

			if (!StringUtils.isEmpty(keys)) {
				String[] ss = keys.split(",");
				for (int i = 0; i < ss.length; i++) {
					// Keys that have no matching value are skipped. Extra values beyond the keys
					// are ignored.
					if (vals.length > i)
						json.put(ss[i], vals[i]);
				}
			}

			JSONObject rtn = new JSONObject();
			// This needs a ServiceSession in the current request locale. Without one, the
			// exception is swallowed and nothing is logged.
			rtn.put("logkey", ((ServiceSession) ServiceRestReflect.getLocale().get()).getLogkey());
			rtn.put("logtype", "calc");
			rtn.put("logmsg", json);

			log.info(rtn.toJSONString());
		} catch (Exception ex) {
		}
	}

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

	protected static String getPromotionDescribe(EventCalcRule rule) {
		String desc = rule.getItem().getMemo();
		if (StringUtils.isEmpty(desc))
			desc = rule.getPolicy().getPname();
		// A single ladder's name is used only when the policy's popmode is not "0".
		if (StringUtils.isEmpty(desc) && rule.getLadders() != null && rule.getLadders().size() == 1 && !StringUtils.isEmpty(((EvtPolicyLadderBean) rule.getLadders().get(0)).getLname())
				&& !"0".equals(rule.getPolicy().getPopmode()))
			desc = ((EvtPolicyLadderBean) rule.getLadders().get(0)).getLname();
		if (StringUtils.isEmpty(desc))
			desc = rule.getEvent().getEname();
		return desc;
	}

	public static double calcPrecision(String jdmode, double amount) {

		double jd = 1;
		int flag = 1;
		double add = 0;
		// The jdmode values 0 to 6 select the rounding step and the flag passed to doubleConvert.
		// Any other mode uses a step of 1 with flag 1.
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
			// Mode 5 adds 0.09 before truncating to one decimal, so any positive remainder rounds
			// up. For example, 12.31 becomes 12.40 and is cut to 12.4.
			add = 0.09d;
			jd = 0.1d;
			flag = 0;
		} else if ("6".equals(jdmode)) {
			// Mode 6 adds 0.9 before truncating to whole units, so 12.1 becomes 13.
			add = 0.9d;
			jd = 1;
			flag = 0;
		}

		int dec = PrecisionUtils.getDoubleScale(jd);

		return PrecisionUtils.doubleConvert(amount + add, dec, flag);
	}

	/**
	 * This formatter is shared statically across all instances and threads.
	 */
	protected static NumberFormat qfwFmt = null;
	static {
		qfwFmt = NumberFormat.getNumberInstance();
		qfwFmt.setGroupingUsed(true);
	}

	public String showAmount(double amount) {
		return showAmount(amount, getCalcConfig());
	}

	public static String showAmount(double amount, CalcConfig cfg) {
		// Amount show mode "0" uses locale grouping separators. Every other mode uses a fixed
		// two-decimal format.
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

		this.order = order;
		this.rule = rule;
		this.calc_out = calc_out;
		bcgroup = null;
		// The same instance is reused across rules and lines, so the per-call state is reset here
		// before matching starts.
		if (this.dimengroup == null)
			this.dimengroup = new HashMap<String, String>();
		else
			this.dimengroup.clear();

		// 计算规则内行号的商品项集合
		calcitems = matchRuleItems(sellindex, ruleindex);

		// 检查条件是否匹配 同时累计满足条件促销次数
		if (!checkCalcItemGroup()) {
			clearGroupCond();
			return false;
		}

		// 检查渠道的促销限额
		if (checkPolicyLimit()) {

			// The remaining-count limit is skipped during a BACK recalculation. Otherwise a count
			// of 0, compared to two decimals, rejects the rule.
			if (!"BACK".equalsIgnoreCase(calc_out.getBack_recalc())) {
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
			String key = null;
			if (this.dimengroup.size() <= 0) {
				String[] dimension = new String[] { "barcode", "poptag", "klm", "unitcode", "market", "category", "brand", "gz", "counter", "itemcode" };
				String sumflag = rule.getPolicy().getSumflag();
				// A sumflag longer than the ten dimensions keeps only its rightmost ten
				// characters, so its last character always lines up with "itemcode".
				if (sumflag.length() > dimension.length) {
					sumflag = sumflag.substring(sumflag.length() - dimension.length);
				}
				// The sumflag is right-aligned against the dimension list. For example, sumflag
				// "0010" gives pos 6, and its first nonzero character at i=2 selects dimension[8],
				// "counter".
				int pos = dimension.length - sumflag.length();
				for (int i = 0; i < sumflag.length(); i++) {
					if (sumflag.charAt(i) != '0') {
						key = dimension[pos + i];
						break;
					}
				}
			} else {
				Iterator iterator = this.dimengroup.keySet().iterator();
				if (iterator.hasNext()) {
					String k = (String) iterator.next();
					// Dimension-group keys are read as "<dimension>-<value>", and only the
					// dimension part is reported in the message.
					key = k.split("-")[0];
				}
			}
			String popmsg = MessageSourceHelper.formatMessage("[{0}]活动至少需要{1}个不同[{2}]的商品", getPromotionDescribe(rule), (int) rule.getPolicy().getNnum2(), key);
			for (int j = 0; j < calcitems.getItemsCount(); j++) {
				OrderSellDetailBean sg = calcitems.getItemsSellBean(j);
				addSellPopDetail(false, sg, 0, 0, popmsg);
			}
			clearGroupCond();
			return false;
		}
		// 计算促销计算结果
		popresult = calcPopResult();
		if (popresult != null) {
			// 正向执行，应该已经达到了执行促销动作的条件
			doPopMoneyResult();
			doPopGiftResult();
		}

		// skip over process without all item valid
		if (!calcitems.isExistpop()) {
			clearGroupCond();
		}

		return calcitems.isExistpop();
	}

	private String getGroupCondKey() {
		// An event without a yhcode shares the "%" group key.
		return StringUtils.isEmpty(rule.getEvent().getYhcode()) ? "%" : rule.getEvent().getYhcode();
	}

	private void clearGroupCond() {
		if (bcgroup == null)
			return;
		for (Map<String, Object> map : bcgroup) {
			// Each bcgroup entry must hold "sellindex", "condsl" and "condje". A missing entry or
			// a non-numeric value throws.
			OrderSellDetailBean item = (OrderSellDetailBean) order.getSell_details().get(Integer.parseInt(map.get("sellindex").toString()));
			String grpkey = getGroupCondKey();
			for (String key : item.getGroupsl().keySet()) {
				if (key.equalsIgnoreCase(grpkey)) {
					Map<String, Double> slmap = item.getGroupsl();
					// This undoes the condition quantity that was added to the group total for
					// this rule, so a rule that fails does not leave its quantity counted toward
					// later rules in the same group.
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

			OrderSellPopBean pop = getSellPopDetail(rule, item);
			if (pop != null)
				pop.setPop_qty(0d);
		}
	}

	// 判断是否需要检查策略限量（USERULE/GAIN 场景不检查）
	protected boolean checkPolicyLimit() {

		// The policy limit is not checked for USERULE or GAIN calculations.
		if ("USERULE".equalsIgnoreCase(calc_out.getCalc_scene()) || "GAIN".equalsIgnoreCase(calc_out.getCalc_scene()))
			return false;

		return true;
	}

	// 标记一个优惠码 剔除其它品类
	protected boolean markYHM(String yhm, EventCalcItemGroup calcitemgroup) {
		boolean have = false;
		if (order.getSell_details() == null)
			return false;

		// 标记商品
		for (int i = 0; i < order.getSell_details().size(); i++) {
			OrderSellDetailBean sg = (OrderSellDetailBean) order.getSell_details().get(i);

			// 标记选择品类
			if ("9".equals(sg.getFlag()) && sg.getItemcode().equals(yhm)) {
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

				if (!exist) {
					// The item is added with group -1 and the index of its pop line on that item.
					calcitemgroup.addItems(-1, i, sg.getPop_details().indexOf(pop));
				}
			}

			// 只标记可用优惠劵的商品行
			if (order.getSell_payments() == null)
				continue;
			for (int k = 0; k < order.getSell_payments().size(); k++) {
				OrderSellPayBean sp = (OrderSellPayBean) order.getSell_payments().get(k);
				// A coupon payment matches the code when it is in group "05" and "coupon_"
				// followed by its coptype equals yhm.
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

	protected int getYHMCount(String yhm) {

		int n = 0;
		if (order.getSell_payments() != null) {
			for (int i = 0; i < order.getSell_payments().size(); i++) {
				OrderSellPayBean sp = (OrderSellPayBean) order.getSell_payments().get(i);
				if ("05".equals(sp.getCoupon_group()) && ("coupon_".concat(sp.getCoptype()).equals(yhm)))
					n += 999999;
			}
		}
		if (n <= 0) {
			// 标记商品
			for (int i = 0; i < order.getSell_details().size(); i++) {
				OrderSellDetailBean sg = (OrderSellDetailBean) order.getSell_details().get(i);

				// 标记选择品类
				if ("9".equals(sg.getFlag()) && sg.getItemcode().equals(yhm)) {

					n += sg.getQty();
				}
			}
			// Returns -1, not 0, when neither a coupon nor a flagged item matches, so callers can
			// tell "absent" apart from a count.
			if (n <= 0)
				return -1;
			else
				return n;
		} else
			return n;
	}

	// 判断是否已经执行了更高的促销，不再累加低级的促销
	protected boolean alreadyExecHighPriPop(OrderSellDetailBean sg, long evt_id) {

		List<OrderSellPopBean> pops = sg.getPop_details();
		for (int i = 0; pops != null && i < pops.size(); i++) {
			OrderSellPopBean pop = pops.get(i);
			// Pop lines are scanned in order only until this event's own line. A mode "0" pop line
			// found before it means a higher-priority promotion already applied.
			if (pop.getPop_event_id() == evt_id)
				break;

			if ("0".equals(pop.getPop_mode())) {
				return true;
			}
		}
		return false;
	}

}
