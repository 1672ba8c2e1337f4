/*
 * Works out the return coupons earned by a promotion ladder and records them on the order.
 * matchRuleItems first runs checkPayScope, which sets payscope_money and flags the payments in
 * scope. It then gathers the excluded payments into excpays and spreads the ones not yet used over
 * the sale lines. While payscope_money is 0 or more, the two ladder hooks measure against payments
 * in scope. doCouponGift filters each coupon rule. calcGainCoupon derives an amount and count, and
 * addGainCoupon applies the cumulative and policy limits, adds EventCalcGain entries to the
 * order's gains list and has allotGainCoupon spread each amount over the sale lines.
 */
package com.calnotor.omp.event.calc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.event.component.CouponUseImpl;
import com.calnotor.omp.event.component.PromotionImpl;
import com.calnotor.omp.event.entity.calc.EventCalcAllotGroup;
import com.calnotor.omp.event.entity.calc.EventCalcGain;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.calc.EventConstant;
import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;
import com.calnotor.omp.event.entity.event.EvtPolicyLimitBean;
import com.calnotor.omp.event.entity.event.EvtResultCouponBean;
import com.calnotor.omp.event.entity.order.OrderCopGainAllotBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * 事件计算-返券策略
 */
public class GainCouponPolicy extends CommonCalc {

	/**
	 * Payments whose allotted use amounts getItemAllotPay subtracts from a line. It is set by
	 * matchRuleItems only when the policy's payexcpispop is non-empty and not "0"; while it is
	 * null, getItemAllotPay returns 0.
	 */
	List<OrderSellPayBean> excpays = null;
	
	/**
	 * Payment-scope rows that checkPayScope loaded for the current event and organisation.
	 */
	List<Map<String, Object>> scopepaysList = null;
	/**
	 * A value of -1 means no payment matched a scope row. Once one matches, it starts from 0 and
	 * sums the money of every matching payment, which switches changeLadderCondition and
	 * deductionLadderCondition to scope-payment mode.
	 */
	double payscope_money = -1;
 
	/**
	 * Acts only in the GAIN scene. It loads the coupon details for the ladder, skips invalid rules
	 * and rules barred for customers without a consumer id, and calls calcGainCoupon for each
	 * remaining rule. It returns true if at least one rule produced a gain. When no details exist,
	 * it records a loss reason.
	 */
	@Override
	protected boolean doCouponGift(EvtPolicyLadderBean ladrule, int ladbs) {
		// Other scenes return false without recording a reason.
		if (!"GAIN".equalsIgnoreCase(calc_out.getCalc_scene())) {
			return false;
		}

		//查找返券规则明细
		List<EvtResultCouponBean> gains = doSearchCouponRule(ladrule);
		if (gains != null && gains.size() > 0) {
			boolean havegain = false;

			for (int i = 0; i < gains.size(); i++) {
				EvtResultCouponBean coprule = gains.get(i);

				//找一个有效的
				if (StringUtils.isEmpty(coprule.getPay_type()) || StringUtils.isEmpty(coprule.getCop_type())) {
					// Pay type and coupon type are compared with equals later in addGainCoupon and
					// checkGainCouponLimit, so rules lacking either are reported and skipped.
					calc_out.addPopLose("活动[{0}]找到的返券明细无效", rule.getEvent().getEid());
					continue;
				}
				//排除
				if (StringUtils.isEmpty(order.getConsumers_id()) && "01".equals(coprule.getPay_type())) {
					// On orders without a consumer id, rules of pay type "01" are skipped
					// silently, with no loss message.
					continue;
				}
				//非持卡顾客不返券
				if (StringUtils.isEmpty(order.getConsumers_id())
						&& "2".equalsIgnoreCase(coprule.getCop_gain_nall())) {
					// A cop_gain_nall of "2" means customers without a consumer id get nothing
					// from this rule.
					calc_out.addPopLose("活动[{0}]非持卡顾客不返券", rule.getEvent().getEid());
					continue;
				}

				//设置leve
				coprule.setEvt_level(rule.getEvent().getElevel());
				//计算返券
				if (calcGainCoupon(coprule, ladrule, ladbs, gains)) {
					// The loop does not stop at the first success, so each valid rule adds its own
					// gain.
					havegain = true;
				}
			}

			// The result is true if any rule produced a gain, even if others failed.
			return havegain;
		}
		// Reached when the lookup returns null or an empty list.
		calc_out.addPopLose("活动[{0}]-[{1}]阶梯找不到返券明细", rule.getEvent().getEid(), ladrule.getLname());
		return false;
	}

	/**
	 * 从策略返券明细里面查询激活的明细,不含闯关和赠送商品等信息
	 * 
	 * @param ladrule
	 * @return
	 */
	protected List<EvtResultCouponBean> doSearchCouponRule(EvtPolicyLadderBean ladrule) {
		// Subclasses can override this to supply a different rule list.
		return EventRuleUtils.getRuleUtils().loadResultCoupon(ladrule);
	}

	/**
	 * 计算返券 返券规则必须满足以下条件： 1，有限定商品范围才能返券 2，比例返券或者满送的判断不能小于坎阶
	 * 
	 * @param coprule
	 * @param ladrule
	 * @param ladbs
	 * @return
	 */
	protected boolean calcGainCoupon(EvtResultCouponBean coprule, EvtPolicyLadderBean ladrule, int ladbs,
			List<EvtResultCouponBean> gains) {
		// 计算可分摊的商品金额
		double syje = PrecisionUtils
				.doubleConvert(ladrule.getCalcbaseje() >= 0 ? ladrule.getCalcbaseje()
						: (calcitems.getHjcxje() + calcitems.getLjcxje()), 2);

		// syje above is the ladder's calcbaseje when that is 0 or more, otherwise hjcxje plus
		// ljcxje, rounded to 2 places. gainje and gainzs start at -1. A gainzs of -1 marks an
		// amount-only coupon with no count, and addGainCoupon treats it as a single entry.
		double gainje = -1;
		int gainzs = -1;

		// The policy precision is converted in mode "3" into a step jd, a rounding flag and an
		// offset add. add is added before rounding, and dec is the scale of jd that is passed to
		// doubleConvert.
		JSONObject jdjson = OrderSellDetailBean.convertPrecisionMode(rule.getPolicy().getPrcprecision(), "3");
		double jd = jdjson.getDouble("jd");
		int flag = jdjson.getInteger("flag");
		double add = jdjson.getDouble("add");
		int dec = PrecisionUtils.getDoubleScale(jd);

		// Mode 1 gives a fixed amount per ladder multiple: cop_je 20 with ladbs 3 gives 60 plus
		// add. Mode 2 gives a count of cop_zs times ladbs, each coupon worth either syje times
		// cop_je or cop_faceval. Modes 3 and 4 give a single amount of syje times cop_je.
		if ("1".equals(coprule.getCalc_mode())) {
			// 确定返券金额: =定义金额*坎阶
			gainje = PrecisionUtils.doubleConvert((coprule.getCop_je() * ladbs) + add, dec, flag);
		} else if ("2".equals(coprule.getCalc_mode())) {
			// A count of zero or less is treated as one coupon per multiple. The change is written
			// back onto the rule object itself.
			if (coprule.getCop_zs() <= 0) {
				coprule.setCop_zs(1);
			}

			// 确定返券张数: =定义张数*坎阶
			gainzs = coprule.getCop_zs() * ladbs;
			// 判断按金额还是按比例：3-金额，2-比例
			if ("3".equals(coprule.getCop_faceval_mode())) {
				// Face value mode "3" takes a share of syje per coupon: syje 400 with cop_je 0.05
				// gives 20 per coupon.
				gainje = PrecisionUtils.doubleConvert(syje * coprule.getCop_je() + add, dec, flag);
			} else {
				// A face value of 0 or less makes isGainBalanceCoupon treat this rule as a balance
				// coupon later.
				gainje = coprule.getCop_faceval();
			}
		} else if ("3".equals(coprule.getCalc_mode()) || "4".equals(coprule.getCalc_mode())) {
			// 返券金额为折扣金额
			gainje = (syje * coprule.getCop_je()) + add;
			// Ratio example: syje 500 with cop_je 0.1 gives 50 before add and rounding.
			gainje = PrecisionUtils.doubleConvert(gainje, dec, flag);
		}
		
		// Result type "0" may carry a zero amount. Any other type needs a positive amount, so an
		// unknown calc_mode, which leaves gainje at -1, ends here.
		if(!"0".equals(coprule.getResulttype()) && gainje <= 0) {
			calc_out.addPopLose("活动[{0}]定义的返券金额为0", rule.getEvent().getEid());
			return false;
		}
		
		// 返券张数不能超出范围
		if (coprule.getCop_maxzs() > 0 && gainzs > coprule.getCop_maxzs()) {
			// With cop_maxzs 5, a count of 7 becomes 5. An amount-only gainzs of -1 never exceeds
			// the cap.
			gainzs = coprule.getCop_maxzs();
		}
		// 返券金额不能超出范围
		if (coprule.getCop_maxje() > 0 && gainje > coprule.getCop_maxje()) {
			// With cop_maxje 100, a computed 120 becomes 100.
			gainje = coprule.getCop_maxje();
		}
		// Passed as true, so addGainCoupon spreads every gain from this path onto sale lines.
		boolean allocgain = true; 
		
		// 调整返券金额、张数
		return addGainCoupon(coprule, gainzs, gainje, allocgain);
	}

	/**
	 * 调整返券金额、张数
	 * 
	 * @param coprule
	 * @param gainzs
	 * @param gainje
	 * @return
	 */
	protected boolean addGainCoupon(EvtResultCouponBean coprule, int gainzs, double gainje, boolean allot) {
		// Holds the uncapped count when the engine-wide cap cuts gainzs. A positive value later
		// adds a zero-amount notice entry.
		int gainmx = -1;

		// 引擎配置项 每一种枚举单笔不能超过多少张, 0=表示不限制
		if (gainzs > 0 && getCalcConfig().getGaincoupon_maxzs() > 0 && gainzs > getCalcConfig().getGaincoupon_maxzs()) {
			// 规则返券张数是否有大于 最大张数限制
			if (coprule.getCop_maxzs() <= 0 || coprule.getCop_maxzs() >= 9999) {
				// The engine cap applies only when the rule's own cap is unset or 9999 or more.
				// Example: engine cap 10, gainzs 25 and rule cap 0 give gainmx 25 and gainzs 10.
				gainmx = gainzs;
				gainzs = getCalcConfig().getGaincoupon_maxzs(); // 返券数量扣除该张数
			}
		}

		// 在数组中插入的顺序
		int pos = 0;
		if (order.getGainslist() != null) {
			// Every entry this call adds goes in at this fixed index. They land after the entries
			// that already existed, and each later insert pushes the earlier ones from this call
			// back.
			pos = order.getGainslist().size();
		}

		// The remainder smaller than one coupon's value. When it is positive, it becomes one extra
		// coupon worth the remainder.
		double gainye = 0;

		// 不是退货重算才处理季累计限折
		if (!"BACK".equalsIgnoreCase(calc_out.getBack_recalc())) {
			//季累计返券限制处理
			if (calcitems.getLjgains() != null && calcitems.getLjgains().size() > 0) {
				// Each matching ljgains row's amount is deducted from the total value, and the row
				// is reduced or zeroed in place so the same amount is not deducted twice by a
				// later rule.
				double zje = 0;
				if (gainzs > 0) { // 单金额的返券不用算张
					zje = PrecisionUtils.doubleConvert(gainje * gainzs);
				} else {
					zje = gainje;
				}

				for (Map<String, Object> mp : calcitems.getLjgains()) {
					if (zje <= 0) {
						break;
					}
					
					// A row counts only when coupon group, coupon type, event schedule, policy and
					// event level all match. Rows missing any of these keys throw a
					// NullPointerException on toString.
					if (!(coprule.getPay_type().equals(mp.get("coupon_group"))
							&& coprule.getCop_type().equals(mp.get("coupon_type"))
							&& coprule.getEvt_scd() == Long.parseLong(mp.get("pop_event_scd").toString())
							&& coprule.getPolicy_id() ==Long.parseLong(mp.get("policy_id").toString())
							&& getEventLevel(rule) == Integer.parseInt(mp.get("pop_event_level").toString())))
						continue;

					double je = Double.parseDouble(mp.get("amount").toString());
					if (je <= 0) {
						continue;
					}
					
					// Example: a total of 100 against a row of 30 leaves 70 and zeroes the row; a
					// total of 20 against a row of 30 leaves the row at 10 and the total at 0.
					if (PrecisionUtils.doubleCompare(zje, je, 2) >= 0) {
						zje = PrecisionUtils.doubleConvert(zje - je);
						mp.put("amount", 0);
					} else {
						mp.put("amount", PrecisionUtils.doubleConvert(je - zje));
						zje = 0;
					}
				}

				if (gainzs > 0) {
					// The count is recomputed from what is left. With 60 left and 20 per coupon,
					// the count is 3 and gainye is 0.
					gainzs = (int) PrecisionUtils.doubleConvert((zje / gainje), 0, 0);
					if (gainzs <= 0) {
						gainzs = 0;
					}

					gainye = PrecisionUtils.doubleConvert(zje - gainje * gainzs);
				} else {
					// An amount-only coupon simply keeps the reduced total.
					gainje = zje;
				}
			}

			//引擎判断送券张数金额是否超限
			if (rule.getLimits() != null && rule.getLimits().size() > 0) {
				// The three StringBuffers act as in/out values so that checkGainCouponLimit can
				// hand back an adjusted count, amount and remainder.
				StringBuffer strzs = new StringBuffer();
				strzs.append(gainzs);
				StringBuffer strje = new StringBuffer();
				strje.append(gainje);
				StringBuffer strye = new StringBuffer();
				strye.append(gainye);

				if (checkGainCouponLimit(coprule, strzs, strje, strye)) {
					// 变更返券张数
					gainzs = Integer.parseInt(strzs.toString());
					gainje = Double.parseDouble(strje.toString());
					gainye = Double.parseDouble(strye.toString());
				}
			}
		}

		// 处理尾金额是否算一张
		if (gainye > 0) {
			// Example: 3 coupons with a remainder of 10 give 4 entries, the last worth 10.
			gainzs++;
		}

		// Zero means the limits consumed the whole gain. Amount-only gains keep -1 and pass this
		// check.
		if (gainzs == 0) {
			return false;
		}
		
		// Limits may have cut an amount-only gain to zero or below, which is rejected unless the
		// result type is "0".
		if(!"0".equals(coprule.getResulttype()) && gainje <= 0) {
			return false;
		}

		// 获取返券列表
		List<EventCalcGain> gainslist = order.getGainslist();
		// The order's list is created on first use and shared by all later rules in the
		// calculation.
		if (gainslist == null) {
			gainslist = new ArrayList<EventCalcGain>();
			order.setGainslist(gainslist);
		}

		// Counted coupons get one generated account each. Amount-only gains become a single entry
		// and may get a balance account below.
		List<String> acntlist = null;

		// 生成返券账号，电子账户
		if (gainzs > 0) {
			//构建券账号
			acntlist = buildAccountNo(gainzs,false);
		} else {
			gainzs = 1;
		}
		// A balance coupon (face value 0 or below) that is printable for this customer gets an
		// account if none was built. When the hall or nall setting that fits the customer is "3",
		// the number takes the 8000-prefixed form.
		if (acntlist == null && isGainBalanceCoupon(coprule) && isPrintBalanceCoupon(coprule, order)) {
			boolean yemode = ("3".equals(coprule.getCop_gain_hall()) && !StringUtils.isEmpty(order.getConsumers_id())) || 
				    ("3".equals(coprule.getCop_gain_nall()) && StringUtils.isEmpty(order.getConsumers_id()));
			acntlist = buildAccountNo(gainzs,yemode);
		}

		// 记录返券对应的模拟账号，写入到销售明细
		for (int i = 0; i < gainzs; i++) {
			// Entries without a generated account carry "0".
			String account = "0";
			if (acntlist != null) {
				account = acntlist.get(i);
			}

			double je = gainje;
			// Only the last coupon carries the remainder amount.
			if (gainye > 0 && i == gainzs - 1) {
				je = gainye;
			}

			// 储值类返券找是否在数组中有相同的
			EventCalcGain gain = null;
			// Balance coupons merge into an existing entry with the same event, policy, pay type
			// and coupon type. Because this branch already requires a balance coupon, the account
			// test does not narrow the match.
			if (isGainBalanceCoupon(coprule)) {
				for (EventCalcGain g : gainslist) {
					if (g.getCoprule().getEvt_id() == coprule.getEvt_id()
							&& g.getCoprule().getPolicy_id() ==  coprule.getPolicy_id()
							&& g.getCoprule().getPay_type().equalsIgnoreCase(coprule.getPay_type())
							&& g.getCoprule().getCop_type().equalsIgnoreCase(coprule.getCop_type())
							&& (g.getAccount().equals(account) || isGainBalanceCoupon(coprule))) {
						gain = g;
						break;
					}
				}
			}

			if (gain != null) {
				// A merged balance entry grows by this coupon's amount instead of adding a new
				// entry.
				gain.setGainje(PrecisionUtils.doubleConvert(gain.getGainje() + je));
			} else {
				gain = new EventCalcGain();
				//如果同类型券和相同方案,相同级别促销冲突为本方案id
				coprule.setUse_mutex(rule.getPolicy().getPname());
				coprule.setEvt_level(rule.getEvent().getElevel());
				
				gain.setCoprule(coprule);
				gain.setAccount(account);
				gain.setGainje(je);

				gainslist.add(pos, gain);
			}

			// The whole amount of each coupon is spread over sale lines, including amounts merged
			// into an existing entry.
			if (allot) {
				// 分摊到每一行商品上
				allotGainCoupon(gain, je);
			}
		}

		// 返券张数超过最大限制
		if (gainmx > 0 && gainzs >= getCalcConfig().getGaincoupon_maxzs()) {
			// This is added only when the count after limits still equals or exceeds the engine
			// cap. A cloned rule with result type "0" and policy id 0 marks the entry as a
			// zero-amount notice holding the message.
			EventCalcGain gain = new EventCalcGain();
			// 必须在最后，前面接口约定了，判断返券是否大于0 的值 之后才判断gaincoupons
			EvtResultCouponBean tmprule = coprule.clone();
			tmprule.setResulttype("0"); //用0结果类型来区分
			tmprule.setPolicy_id(0L);
			gain.setCoprule(tmprule);
			
			gain.setGaindesc(MessageSourceHelper.formatMessage("返券张数异常:{0} 张,超出 {1} 张的被忽略",
					new Object[] { gainmx, getCalcConfig().getGaincoupon_maxzs() }));
			gain.setGainje(0);
			gainslist.add(pos, gain);
		}

		return true;
	}
	
	/**
	 * 是否打印储值卡
	 * @param coprule
	 * @param order 
	 * @return
	 */
	protected boolean isPrintBalanceCoupon(EvtResultCouponBean coprule, OrderMainBean order) {
		// Returns true for customers with a consumer id when cop_gain_hall is "1" or "3", and for
		// customers without one when cop_gain_nall is "1" or "3". Every other case is false.
		if (!(("1".equals(coprule.getCop_gain_hall()) || "3".equals(coprule.getCop_gain_hall())) && !StringUtils.isEmpty(order.getConsumers_id())) && 
			!(("1".equals(coprule.getCop_gain_nall()) || "3".equals(coprule.getCop_gain_nall())) && StringUtils.isEmpty(order.getConsumers_id()))) {
			return false;
		}
		return true;
	}
	
	/**
	 * 判断是否返储值卡
	 * @param coprule
	 * @return
	 */
	protected boolean isGainBalanceCoupon(EvtResultCouponBean coprule) {
		// Compared to 2 decimals, so a face value of 0.004 also counts as a balance coupon.
		if(PrecisionUtils.doubleCompare(coprule.getCop_faceval(), 0.0, 2) <= 0)
			return true;
		return false;
	}
	
	/**
	 * 构建返券账号
	 * @param num
	 * @param yemode 是否是余额卡
	 * @return
	 */
	protected List<String> buildAccountNo(int num,boolean yemode) {
		// The number of accounts must equal num, because addGainCoupon reads one per coupon by
		// index. Balance-card numbers end up 20 characters long, and other accounts are 19.
		List<String> ls;
		if(yemode) {
			ls = UniqueID.getUniqueNoArray(num, 16);  //16位唯一号前加8000
			for(int i=0;i<ls.size();i++) {
				ls.set(i, "8000" + ls.get(i));
			}			
		} else {
			ls = UniqueID.getUniqueNoArray(num, 19);
		}
		return ls;
	}

	/**
	 * 判断返券限制
	 * 
	 * @param coprule
	 * @param strzs
	 * @param strje
	 * @return
	 */
	protected boolean checkGainCouponLimit(EvtResultCouponBean coprule, StringBuffer strzs, StringBuffer strje,
			StringBuffer strye) {
		// Only the first limit whose coupon type is empty or equal to the rule's is applied,
		// because the loop breaks after it.
		int gainzs = Integer.parseInt(strzs.toString());
		double gainje = Double.parseDouble(strje.toString());
		double gainye = Double.parseDouble(strye.toString());

		for (EvtPolicyLimitBean lmt : rule.getLimits()) {
			if (!StringUtils.isEmpty(lmt.getCop_type()) && !lmt.getCop_type().equalsIgnoreCase(coprule.getCop_type())) {
				continue;
			}

			int zzs = 0;
			double zje = 0;

			// 计算定义限制规则之前有多少张券已经返了
			for (int i = 0; order.getGainslist() != null && i < order.getGainslist().size(); i++) {
				EventCalcGain gain = order.getGainslist().get(i);
				if (coprule.getPay_type().equalsIgnoreCase(gain.getCoprule().getPay_type())
						&& coprule.getCop_type().equalsIgnoreCase(gain.getCoprule().getCop_type())
						&& coprule.getEvt_scd() == gain.getCoprule().getEvt_scd()
						&& coprule.getPolicy_id() == gain.getCoprule().getPolicy_id() 
						&& coprule.getEvt_level() == gain.getCoprule().getEvt_level()) {

					zzs++;
					zje = PrecisionUtils.doubleConvert(zje + gain.getGainje());
				}
			}

			// 判断是否超出张数限制
			if (lmt.getMaxpopsl() > 0 && gainzs >= 0) {
				// Example: a limit of 10 coupons with 7 already given cuts a request of 5 down to
				// 3.
				if ((lmt.getMaxpopsl() - zzs) < gainzs) {
					gainzs = (int) lmt.getMaxpopsl() - zzs;
					if (gainzs <= 0) {
						gainzs = 0;
					}
				}
			}

			// 判断是否超出金额限制，如果有返券金额，那么尾数也算一张
			if (lmt.getMaxpopje() > 0) {
				if (gainzs >= 0) {
					// Example: a limit of 100 with 40 given leaves 60. A request of 3 × 20 + 10 =
					// 70 is over, so the count becomes 60/20 = 3 and gainye becomes 0.
					if (PrecisionUtils.doubleCompare(lmt.getMaxpopje() - zje,
							PrecisionUtils.doubleConvert(gainje * gainzs + gainye), 2) < 0) {
						gainzs = (int) PrecisionUtils.doubleConvert(((lmt.getMaxpopje() - zje) / gainje), 0, 0);
						if (gainzs <= 0) {
							gainzs = 0;
						}

						gainye = PrecisionUtils.doubleConvert(lmt.getMaxpopje() - zje - gainzs * gainje);
					}
				} else {
					// For amount-only gains: a limit of 100 with 80 given cuts an amount of 50 to
					// 20.
					if (PrecisionUtils.doubleCompare(lmt.getMaxpopje() - zje, gainje, 2) < 0) {
						gainje = PrecisionUtils.doubleConvert(lmt.getMaxpopje() - zje);
					}
				}
			}

			break;
		}

		// The adjusted values are written back into the caller's buffers.
		strzs.delete(0, strzs.length());
		strzs.append(gainzs);
		strje.delete(0, strje.length());
		strje.append(gainje);
		strye.delete(0, strye.length());
		strye.append(gainye);

		// Always returns true, so the caller always takes the written values.
		return true;
	}

	/**
	 * 计算返券有效期 处理规则： 1，指定日期 2，按天为单位 3，当日有效 其他不限制；
	 * 销售时间不早于延长时点时结束日期加一天
	 * 
	 * @return
	 */
	public static Map<String, String> calcCouponValidityDate(OrderMainBean order, EvtResultCouponBean coprule) {
		// Returns eff_date and exp_date as yyyy-MM-dd, or empty strings when a date cannot be set.
		// Next-day coupons (gain_time_type "1") keep min_date null unless codpay is "X".
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
		Date min_date = null, max_date = null;

		try {
			//非次日返券,退单返券
			if (!"1".equals(coprule.getGain_time_type()) || "X".equalsIgnoreCase(order.getCodpay())) {
				min_date = order.getSale_date(); // 当日直接使用
			}

			// 机制日期
			if ("1".equals(coprule.getValidity_mode())) {
				// 这个日期是固定的，立即小票不用替换
				if (min_date != null)
					min_date = datefmt.parse(coprule.getValidity_sdate());
				// Fixed dates. The start is replaced only when a start already exists, so next-day
				// coupons get an end date only.
				max_date = datefmt.parse(coprule.getValidity_edate());
			} else if ("2".equals(coprule.getValidity_mode())) { // 按机制天数

				if (min_date != null) {
					// Example: validity_days 30 gives the sale date plus 30 × 86400000 ms.
					// Next-day coupons get neither date.
					max_date = new Date(min_date.getTime() + ((long) 86400000 * coprule.getValidity_days()));
				}
			} else if ("3".equals(coprule.getValidity_mode())) { // 当日有效
				// Same-day coupons start and end on the sale date, even for next-day types.
				min_date = order.getSale_date();
				max_date = order.getSale_date();
			} else {
				// 不限制
				if (min_date != null) {
					min_date = order.getSale_date();
				}
				// Unlimited validity ends on 2099-12-31.
				max_date = datefmt.parse("2099-12-31");
			}

			// 小票时间不早于延长时点时，结束日期加一天
			if (!StringUtils.isEmpty(coprule.getValidity_exttime()) && coprule.getValidity_exttime().charAt(2) == ':'
					&& max_date != null) {
				// Compares "HH:mm" strings as text: with validity_exttime "20:00", a sale at 21:15
				// moves the expiry one day later. The check at index 2 needs at least 3
				// characters.
				SimpleDateFormat timefmt = new SimpleDateFormat("HH:mm");
				if (timefmt.format(order.getSale_date()).compareTo(coprule.getValidity_exttime()) >= 0) {
					max_date = new Date(max_date.getTime() + 86400000);
				}
			}
		} catch (Exception ex) {
			// Any parse failure blanks both dates instead of throwing.
			min_date = null;
			max_date = null;
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("eff_date", min_date != null ? datefmt.format(min_date) : "");
		map.put("exp_date", max_date != null ? datefmt.format(max_date) : "");
		return map;
	}

	/**
	 * 分摊返券金额
	 * 
	 * @param gain
	 * @param gainje
	 */
	protected void allotGainCoupon(EventCalcGain gain, double gainje) {
		// ftje tracks how much is already spread. Lines are sorted first, and then each line gets
		// the share from the inherited allotScaleDiscount, capped at what remains.
		double ftje = 0;

		// 对分摊的商品进行排序后分摊
		allotSortItems(calcitems);

		//分摊返券到销售明细
		for (int j = 0; j < calcitems.getItemsCount(); j++) {
			OrderSellDetailBean sg = calcitems.getItemsSellBean(j);

			// 剩余需要返券的金额
			if (PrecisionUtils.doubleCompare(gainje - ftje, 0, 2) <= 0) {
				break;
			}

			double je = allotScaleDiscount(calcitems, j, sg, gainje, ftje, 0.0, isPopZsz(rule));
			if (je > 0) {
				if (PrecisionUtils.doubleCompare(je, gainje - ftje, 2) > 0) {
					je = PrecisionUtils.doubleConvert(gainje - ftje);
				}

				// Uses the line's own promotion event when one exists for this rule, otherwise the
				// rule's event id.
				long event_id = gain.getCoprule().getEvt_id();
				OrderSellPopBean sgrule = getSellPopDetail(rule, sg);
				if (sgrule != null) {
					event_id = sgrule.getPop_event_id();
				}
				// 插入到返券列表
				List<OrderCopGainAllotBean> gains = sg.getCoupon_gains();
				if (gains == null) {
					gains = new ArrayList<OrderCopGainAllotBean>();
					sg.setCoupon_gains(gains);
				}

				OrderCopGainAllotBean findgain = null;
				for (OrderCopGainAllotBean allot : gains) {
					// An existing allotment is reused for the same event, policy, group and type.
					// Balance coupons match regardless of account; others must share the account.
					if (allot.getEvent_id() == event_id
							&& allot.getPolicy_id() == gain.getCoprule().getPolicy_id()
							&& allot.getCoupon_group().equalsIgnoreCase(gain.getCoprule().getPay_type())
							&& allot.getCoupon_type().equalsIgnoreCase(gain.getCoprule().getCop_type())
							&& (isGainBalanceCoupon(gain.getCoprule()) || gain.getAccount()
							.equalsIgnoreCase(allot.getCoupon_account()))) {
						findgain = allot;
						break;
					}
				}

				if (findgain != null) {
					findgain.setAmount(PrecisionUtils.doubleConvert(findgain.getAmount() + je));
				} else {
					findgain = new OrderCopGainAllotBean();
					findgain.setEvent_id(event_id);
					findgain.setPolicy_id(gain.getCoprule().getPolicy_id());
					findgain.setPolicy_type(rule.getPolicy().getPtype());

					findgain.setPolicy_symbol(rule.getPolicy().getPsymbol());
					findgain.setCoupon_group(gain.getCoprule().getPay_type());
					findgain.setCoupon_type(gain.getCoprule().getCop_type());
					findgain.setCoupon_name(gain.getCoprule().getPay_name());
					findgain.setCoupon_class(gain.getCoprule().getPay_code()); //参考单据查询接口的coupon_class
					findgain.setCoupon_account(gain.getAccount());
					findgain.setAmount(je);
					
					//POINTGAINBASE 策略
					if("POINTGAINBASE".equalsIgnoreCase(rule.getPolicy().getPgroup()))
					{
						// POINTGAINBASE allotments record the policy group and point rate and go
						// to the head of the line's list. All others are appended.
						findgain.setPolicy_group(rule.getPolicy().getPgroup());
						//冗余下积分率
						findgain.setJfl(rule.getItem().getPoplsj());
						
						// 插入到头部
						gains.add(0, findgain);
					}
					else
						gains.add(findgain);
				}
			}
			// Accumulates the spread amount that the remainder check above compares with gainje.
			ftje += je;
		}
	}

	@Override
	protected double changeLadderCondition(double yfje) {
		// In scope mode, yfje is ignored. The base is the unconsumed money (money minus
		// already_calc) of flagged payments, capped at hjcxje after each step. Example: 250 and
		// 200 unconsumed with hjcxje 400 give min(250, 400) = 250, then min(450, 400) = 400.
		if(payscope_money >= 0) {
			double scoppay = 0;
			double paymoney = 0;
			double alreadpay = 0;
			for(int i=0;i<order.getSell_payments().size();i++) {
				if(order.getSell_payments().get(i).Getis_scoppay()) {
					paymoney = order.getSell_payments().get(i).getMoney();
					alreadpay = order.getSell_payments().get(i).getalready_calc();
					scoppay = paymoney - alreadpay + scoppay;
					scoppay = Math.min(scoppay, calcitems.getHjcxje());
				}
			}
			return scoppay;
		}
		return super.changeLadderCondition(yfje);
	}
	
	@Override
	protected double deductionLadderCondition(double decje) {
		// In scope mode, decje is consumed from flagged payments in list order and recorded in
		// already_calc, and the unconsumed rest is returned. Example: decje 300 against 250 and
		// 200 unconsumed takes 250 and then 50, and returns 0.
		if(payscope_money >= 0) {
			double scoppay = 0;
			double paymoney = 0;
			double alreadpay = 0;
			double thisje = 0;
			for(int i=0;i<order.getSell_payments().size();i++) {
				if(order.getSell_payments().get(i).Getis_scoppay()) {
					paymoney = order.getSell_payments().get(i).getMoney();
					alreadpay = order.getSell_payments().get(i).getalready_calc();
					scoppay = paymoney - alreadpay;
					if(PrecisionUtils.doubleCompare(scoppay,decje, 2) <= 0) {
						thisje = scoppay;
					}else {
						thisje = decje;
					}
					order.getSell_payments().get(i).setalready_calc(PrecisionUtils.doubleConvert(alreadpay + thisje,2));
					decje = PrecisionUtils.doubleConvert(decje - thisje,2);
					if(PrecisionUtils.doubleCompare(decje,0,2) <= 0) {
						return decje;
					}
				}
			}
			return decje;
		}
		return super.deductionLadderCondition(decje);
	}

	//判断支付范围特征
	protected boolean checkPayScope()
	{
		//传递到接口条件
		HashMapCase<String,Object> map = new HashMapCase<String,Object>();
		map.put("ent_id", order.getEnt_id());
		// The organisation falls back to the rule item's corp_id when the order has no mana_unit.
		map.put("corp_id", !StringUtils.isEmpty(order.getMana_unit())?order.getMana_unit():rule.getItem().getCorp_id());
		map.put("evt_id", rule.getEvent().getEid());
		
		List<Map<String, Object>> scopepays = EventRuleUtils.getRuleUtils().getScopePaysList(map);
		scopepaysList = scopepays;
		// Each payment matching any scope row adds its money to payscope_money and is flagged.
		// With scope rows present, a matched total of 0 or less (including no match, which leaves
		// -1) fails the rule. Without rows, the result is true and nothing changes.
		if(scopepays != null && scopepays.size() > 0){			
			for(OrderSellPayBean pay : order.getSell_payments())
			{
				boolean exist = false;
				for(Map<String, Object> payscope : scopepays)
				{
					if(matchPayDimension(pay, payscope))
						{
							exist = true;
							break;
						}
				}
				
				if(exist){
					if(payscope_money <= 0)
					{
						payscope_money = 0;
					}
					payscope_money = PrecisionUtils.doubleConvert(payscope_money + pay.getMoney());
					pay.setis_scoppay(exist);
				}
				
			}
			
			// 全部检查完，评估有金额的不能为负数
			if (payscope_money <= 0)
				return false;
		}
		return true;
	}
	
	//判断维度是否匹配
	protected boolean matchPayDimension(OrderSellPayBean pay, Map<String, Object> map)
	{
		// Each character of pay_mode switches on one dimension, right-aligned onto pay_type,
		// pay_code and cop_type. For example, "11" checks pay_code and cop_type, "101" checks
		// pay_type and cop_type, and a longer string uses its last three characters. An empty or
		// "0" mode matches everything.
		String[] paydimension = {"paytype","paycode","coptype"};
		String[] scpdimension = {"pay_type","pay_code","cop_type"};
		
		String codemode = (String)map.get("pay_mode");
		if(!StringUtils.isEmpty(codemode) && !"0".equals(codemode))
		{
			if(codemode.length() > scpdimension.length)
			{
				codemode = codemode.substring(codemode.length() - scpdimension.length);
			}
			int pos = scpdimension.length - codemode.length();
			
			boolean ok = true;
			for (int i = 0; i < codemode.length(); i++)
			{
				char flag = codemode.charAt(i);
				if (flag == '0')
					continue;

				String key = scpdimension[pos + i];
				String fieldName = paydimension[pos + i];

				try
				{
					String ruleval = (String) map.get(key);
					// The payment value is read by reflection using the field name that matches
					// the position. A rule value that is empty or "%" matches anything.
					Field payfld = AbstractEntityBean.fetchDeclaredField(OrderSellPayBean.class, fieldName);
					
					if (!StringUtils.isEmpty(ruleval) && !"%".equals(ruleval) && !ruleval.equals(payfld.get(pay)))
					{
						ok = false;
						break;
					}
					
					//校验支付卡号
					int crd_location = StringUtils.isEmpty(map.get("crd_location"))?0:Integer.parseInt(map.get("crd_location").toString());
					int crd_length = StringUtils.isEmpty(map.get("crd_length"))?0:Integer.parseInt(map.get("crd_length").toString());
					String crd_begin = (String)map.get("crd_begin");
					String crd_end = (String)map.get("crd_end");
					if(!StringUtils.isEmpty(crd_begin) && !StringUtils.isEmpty(crd_end) && (crd_length > 0))
					{
						ok = false;
						String no = pay.getPayno();
						if (!StringUtils.isEmpty(no) && no.length() >= crd_location + crd_length)
						{
							no = no.substring(crd_location, crd_location + crd_length);
							if (no.compareTo(crd_begin.substring(crd_location, crd_location + crd_length)) >= 0
									&& no.compareTo(crd_end.substring(crd_location, crd_location + crd_length)) <= 0)
							{
								ok = true;
							}
						}
						if(!ok)
						{
							break;
						}
					}
				}
				catch (Exception ex)
				{
					// Any failure, such as a missing field, a bad number or a range string that is
					// too short, counts as no match.
					ok = false;
					break;
				}
			}
			
			return ok;
		}
		return true;
	}

	/**
	 * 在小票中匹配能够参与的商品行
	 * 
	 * @return
	 */
	@Override
	protected EventCalcItemGroup matchRuleItems(int sellindex, int ruleindex) {	
		//适应支付范围
		if(!checkPayScope())
		{
			return null;
		}
		
		//找商品
		EventCalcItemGroup calcitemgroup = super.matchRuleItems(sellindex, ruleindex);
		if (calcitemgroup == null) {
			return calcitemgroup;
		}
		
		//参加返券的支付方式且是共用支付，可支持策略适应规则
		if(!StringUtils.isEmpty(rule.getPolicy().getPayexcpispop()) && 
				!"0".equals(rule.getPolicy().getPayexcpispop())) {
			
			// Assigned to the field so that getItemAllotPay can subtract these payments later.
			excpays = getExcpPay();
			if (excpays != null && excpays.size() > 0) {
				
				if ("N".equalsIgnoreCase(rule.getPolicy().getPayexcpispop())) {
					return null;
				}
				CouponUseImpl couponuse = null;
				for (OrderSellPayBean pay : excpays) {
					// 检查支付是否已经被使用
					boolean exist = false;
					for (OrderSellDetailBean sell : order.getSell_details()) {
						List<OrderCopUsesAllotBean> uses = sell.getCoupon_uses();
						if (uses != null) {
							for (OrderCopUsesAllotBean use : uses) {
								if (!StringUtils.isEmpty(pay.getRownoid()) && !StringUtils.isEmpty(use.getRownoid())) {
									// A use is matched by rownoid when both sides have one,
									// otherwise by payment row number.
									if (use.getRownoid().equals(pay.getRownoid())) {
										exist = true;
										break;
									}
								} else {
									if (use.getPay_rowno() == pay.getRowno()) {
										exist = true;
										break;
									}
								}
							}
						}

						if (exist) {
							break;
						}
					}

					if (!exist) {
						//特殊处理1，支付可能多个优惠组没有分组，用券分摊分组补充
						if(StringUtils.isEmpty(pay.getCoupon_group()) || 
								!EventConstant.AccountGroupSelfMap.containsKey(pay.getCoupon_group())) {
							//增加交易细分条件
							if(!StringUtils.isEmpty(pay.getCoupon_group()))
								pay.setPaymemo(pay.getPaymemo().concat(",").concat(pay.getCoupon_group()));
							// Payments without a known self group are put into group "B", and any
							// previous group is appended to paymemo.
							pay.setCoupon_group("B");  //设定为分摊组
						}
						
						//支持分摊
						if(couponuse == null)
							couponuse = CouponUseImpl.getInstance();
						
						List<EventCalcAllotGroup> calcallots = new ArrayList<EventCalcAllotGroup>();
						for (OrderSellDetailBean sg : order.getSell_details()) {
							// Lines with a sale amount of 0 or less take no share.
							if(sg.getSale_amount() <= 0)
								continue;
							
							couponuse.addCalcAllotGroup(pay, order, sg, calcallots, rule.getPolicy().getPgroup());
						}
						
						// The amount left after the allocation groups absorb money minus overage
						// is stored as overpay when it is positive.
						double syje = PrecisionUtils.doubleConvert(pay.getMoney() - pay.getOverage());
						syje = couponuse.calcAllotGroup(pay, syje, calcallots, order, rule.getPolicy().getPgroup());
						if(syje > 0) pay.setOverpay(syje);
					}
				}
			}
		}
		
		// Totals are summed only after the allocation above has run.
		sumRuleItemsTotal(calcitemgroup);
		return calcitemgroup;
	}
	
	@Override
	protected void sumRuleItemsTotal(EventCalcItemGroup calcitemgroup)
	{
		// When the order's overage is negative and the promotable total is no larger than its
		// absolute value, the total becomes 0. For example, an overage of -50 zeroes a total of 30
		// but leaves 80 unchanged.
		super.sumRuleItemsTotal(calcitemgroup);
		
		double hjcxje = calcitemgroup.getHjcxje();
		//当前券不足支付
		if (order.getSswr_overage() < 0 && hjcxje > 0 &&
				PrecisionUtils.doubleCompare(hjcxje, Math.abs(order.getSswr_overage()),2) <= 0) { 
			calcitemgroup.setHjcxje(0);
		}
	}
	
	/**
	 * 获取可用的支付列表
	 * @return
	 */
	protected List<OrderSellPayBean> getExcpPay() {
		// This local list hides the field. It starts with the payments that isGainPayDetail
		// accepts and then adds payments matched by the non-participating rows from getNopaysList.
		List<OrderSellPayBean> excpays = new ArrayList<OrderSellPayBean>();
		if(order.getSell_payments() != null) {
			for(OrderSellPayBean pay : order.getSell_payments()) {
				if(PromotionImpl.isGainPayDetail(pay)) {  //有效的甩到分摊范围
					excpays.add(pay);
				}
			}
		}
		
		SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
		//传递到接口条件
		HashMapCase<String,Object> map = new HashMapCase<String,Object>();
		map.put("order_no", order.getBillno());
		map.put("ent_id", order.getEnt_id());
		map.put("corp_id", !StringUtils.isEmpty(order.getMana_unit())?order.getMana_unit():rule.getItem().getCorp_id());
		// An organisation of "0" falls back to the mana_unit of the first sale line.
		if (map.get("corp_id").toString().equals("0") && order.getSell_details() != null && order.getSell_details().size() > 0)
			map.put("corp_id", order.getSell_details().get(0).getMana_unit()); // 时间管理公司取销售行
		map.put("saledate", datefmt.format(order.getSale_date()));
		//加上活动id
		map.put("evt_id", rule.getEvent().getEid());
		map.put("policy_id", rule.getPolicy().getPid());
		// cstr2 takes precedence over pgroup as the policy group.
		map.put("policy_group", StringUtils.isEmpty(rule.getPolicy().getCstr2())?rule.getPolicy().getPgroup():rule.getPolicy().getCstr2());
		map.put("channel", order.getChannel() == null ? "" : order.getChannel());
		map.put("market", order.getMarket());
		
		List<Map<String, Object>> nopays = EventRuleUtils.getRuleUtils().getNopaysList(map);
		if (nopays != null && nopays.size() > 0 && order.getSell_payments() != null) { // 指定的非参与券类型,支付
			List<String> lastpay = new ArrayList<String>();
			for (Map<String, Object> nopay : nopays) {
				if(StringUtils.isEmpty(nopay.get("pay_code")))
					continue;

				// Rows are deduplicated by pay code, coupon type ("%" when empty) and card range,
				// and duplicates are skipped.
				String paykey = nopay.get("pay_code") + "-" + (StringUtils.isEmpty(nopay.get("cop_type")) ? "%" : nopay.get("cop_type"));
				
				//增加crd_begin,crd_end段号处理
				if(!StringUtils.isEmpty(nopay.get("memo")) && nopay.get("memo").toString().trim().startsWith("{")) {
					JSONObject json = JSON.parseObject(nopay.get("memo").toString().trim());
					if(!StringUtils.isEmpty(json.getString("crd_begin")) && !StringUtils.isEmpty(json.getString("crd_end"))) {
						paykey = paykey + "-" + json.getString("crd_begin") + "-" + json.getString("crd_end");
					}
				}
				
				if (!lastpay.contains(paykey)) {
					lastpay.add(paykey);
				} else {
					continue;
				}
				// Rows with joinmode "N" add no payments but still occupy their key.
				if (nopay.containsKey("joinmode") && "N".equalsIgnoreCase((String) nopay.get("joinmode"))) {
					continue;
				}
					
				for (OrderSellPayBean pay : order.getSell_payments()){
					// The pay code must match ignoring case, and the coupon type must be empty on
					// the row or equal to the payment's.
					if (pay.getPaycode().equalsIgnoreCase((String) nopay.get("pay_code")) && (StringUtils.isEmpty(nopay.get("cop_type"))
							|| (!StringUtils.isEmpty(nopay.get("cop_type")) && !StringUtils.isEmpty(pay.getCoptype()) && pay.getCoptype().equalsIgnoreCase((String) nopay.get("cop_type"))))) {
						// 获取卡段配置
						if(!StringUtils.isEmpty(nopay.get("memo")) && nopay.get("memo").toString().trim().startsWith("{")) {
							JSONObject json = JSON.parseObject(nopay.get("memo").toString().trim());
							boolean match = true;
							if(!StringUtils.isEmpty(json.getString("crd_begin")) && !StringUtils.isEmpty(json.getString("crd_end"))) {
								match = false;
								String no = pay.getPayno();
								// With crd_length set, only that slice of the pay number is
								// compared, and a number that is too short skips the payment.
								// Without it, the whole number is compared with crd_begin and
								// crd_end as text.
								if (!StringUtils.isEmpty(no) && json.containsKey("crd_length")) {
									int crd_location = json.containsKey("crd_location") ? json.getInteger("crd_location") : 0;
									int crd_length = json.getInteger("crd_length");
									if (no.length() >= crd_location + crd_length) {
										no = no.substring(crd_location, crd_location + crd_length);
									} else 
										continue;
								}								
								if(!StringUtils.isEmpty(no) && no.compareTo(json.getString("crd_begin")) >= 0 && 
										no.compareTo(json.getString("crd_end")) <= 0) { 
									match = true;
								}
							}
							if(!match)
								continue;
						}
						
						// A payment is never added twice.
						if(excpays.contains(pay))
							continue;
						excpays.add(pay);
						//加入交易细分字段
						if(!StringUtils.isEmpty(map.get("policy_group"))) {
							String key = (String)map.get("policy_group");
							if (StringUtils.isEmpty(pay.getPaymemo()))
								pay.setPaymemo(key);
							else if (!Utils.stringArrayContainsKey(pay.getPaymemo().split(","), key, true))
								pay.setPaymemo(pay.getPaymemo() + "," + key);
						}
					}
				}
			}
		}
		return excpays;
	}
	
	/**
	 * 计算支付可行金额的扣除金额
	 * 
	 * @param pay
	 * @param use
	 * @return
	 */
	protected double getPayCashCost(OrderSellPayBean pay, OrderCopUsesAllotBean use) {
		// The deduction is proportional: cash_cost 10 on money 100 with a use amount of 30 gives
		// 3. It applies only when couponcostgain is empty, "A" or "F".
		if(pay.getCash_cost() > 0 && pay.getMoney() > 0
					&& (StringUtils.isEmpty(getCalcConfig().getCouponcostgain()) ||
							"A".equals(getCalcConfig().getCouponcostgain()) || "F".equals(getCalcConfig().getCouponcostgain()))) {
				return PrecisionUtils.doubleConvert(pay.getCash_cost() * use.getAmount() / pay.getMoney());
		}
		return 0;
	}
	
	/**
	 * 商品已经抵扣的额外支付,比如共用支付,那么
	 * 参与返券的计算，应该把这部分支付钱去除
	 * 
	 * @param item
	 * @return
	 */
	@Override
	protected double getItemAllotPay(OrderSellDetailBean item) {
		// Sums the item's coupon-use amounts that come from excluded payments, minus each use's
		// cash-cost share. It returns 0 before matchRuleItems has filled excpays.
		List<OrderCopUsesAllotBean> uses = item.getCoupon_uses();
		if (uses == null) return 0;
		if (excpays == null) return 0;
	
		double payje = 0;
		for (OrderCopUsesAllotBean use : uses) {
			for (OrderSellPayBean pay : excpays) {
				if (!StringUtils.isEmpty(pay.getRownoid()) && !StringUtils.isEmpty(use.getRownoid())) {
					if (use.getRownoid().equals(pay.getRownoid())) {
						payje = PrecisionUtils.doubleConvert(
								payje + use.getAmount() - getPayCashCost(pay,use));
						// Each use counts at most once, even if several payments could match it.
						break;
					}
				} else {
					// 此处判断，可能在商品行中会记录在同一条
					if (use.getPay_rowno() == pay.getRowno()) {
						payje = PrecisionUtils.doubleConvert(
								payje + use.getAmount() - getPayCashCost(pay,use));
						break;
					}
				}
			}
		}
		return payje;
	}
}
