/*
 * Works out the points a points-gift policy awards on an order, building on the coupon-gift policy
 * it extends. It reads state it shares with that parent (order, calcitems, rule, calcConfig,
 * payscope_money, scopepaysList, calc_out). calcGainCoupon first spreads payscope_money over the
 * item rows from last to first. It then picks a formula by the rule's calc_mode: fixed, ratio, or
 * a multiple of base-policy points already recorded on the items. It caps the result at cop_maxje,
 * trimming per-item rows through allotDiffGainPoint, and hands the total to addGainCoupon.
 */
package com.calnotor.omp.event.calc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.omp.event.entity.calc.EventCalcGain;
import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;
import com.calnotor.omp.event.entity.event.EvtResultCouponBean;
import com.calnotor.omp.event.entity.order.OrderCopGainAllotBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * 赠送积分
 */
public class GainPointPolicy extends GainCouponPolicy {

	/**
	 * 有消费者时才进行赠送
	 *
	 */
	@Override
	protected boolean doCouponGift(EvtPolicyLadderBean ladrule, int ladbs) {
		// 无消费者不生成返券
		if (StringUtils.isEmpty(order.getConsumers_id())) {
			// Without a consumer id no points can be credited, so the parent gift logic is never
			// reached.
			return false;
		}
		return super.doCouponGift(ladrule, ladbs);
	}

	@Override
	protected boolean calcGainCoupon(EvtResultCouponBean coprule, EvtPolicyLadderBean ladrule, int ladbs,
			List<EvtResultCouponBean> gains) {

		// 计算基数
		double syje = PrecisionUtils
				.doubleConvert(ladrule.getCalcbaseje() >= 0 ? ladrule.getCalcbaseje() : calcitems.getHjcxje() + calcitems.getLjcxje(), 2);
		// Sentinel -1 survives when calc_mode is none of 1, 3 or 4, so the check before the return
		// rejects the rule.
		double gainje = -1.0d;
		
		// 积分的计算模式
		String jfbsmode = calcConfig.getJfbsmode();
		if (StringUtils.isEmpty(jfbsmode)) {
			// An empty mode becomes "0", which matches no numbered case and falls into the plain
			// base times cop_je formulas.
			jfbsmode = "0";
		}

		// jd is the rounding step, flag the rounding mode and add a fixed offset added to every
		// result; dec, the number of decimals used in every doubleConvert below, is derived from
		// jd.
		JSONObject jdjson = OrderSellDetailBean.convertPrecisionMode(rule.getPolicy().getPrcprecision(), "3");
		double jd = jdjson.getDouble("jd");
		int flag = jdjson.getInteger("flag");
		double add = jdjson.getDouble("add");
		int dec = PrecisionUtils.getDoubleScale(jd);

		//根据累计分摊的金额，按照商品行从后往前分摊
		double allotpay = payscope_money;
		double allotedpay = 0;
		if(allotpay > 0) {
			for (int i = calcitems.getItemsCount() - 1; i >= 0; i--) {
				OrderSellDetailBean sg = calcitems.getItemsSellBean(i);

				List<OrderCopUsesAllotBean> uses = sg.getCoupon_uses();
				double useje = 0.0d;
				if (uses != null) {
					for (int j = 0; j < uses.size(); j++) {
						// 此处判断是否为支付活动使用的优惠券
						if (checkAllotCopepay(uses.get(j), scopepaysList) == false) {
							useje += uses.get(j).getAmount();
						}
					}
				}
				// Reset first so a row skipped by this pass does not keep a value from an earlier
				// call.
				sg.setAllotpay(0.0d);
				// 增加比较分摊要求支付金额（累计优惠）
				allotedpay = Math.min(allotpay, sg.getSale_amount() - useje - sg.getLjallotpay());
				allotpay -= allotedpay;
				sg.setAllotpay(allotedpay);// 设置当前商品行，分摊支付金额
				// ljallotpay accumulates over successive calls, so a later rule only allots what
				// earlier rules left on the row.
				sg.setLjallotpay(sg.getLjallotpay() + allotedpay); // 累计商品分摊支付金额（多券）
			}
		}

		// Stays true unless mode 4 writes per-item rows itself; addGainCoupon then receives false
		// so it does not allot the total again.
		boolean needallot = true;
		List<OrderCopGainAllotBean> gainAllotList = null;
		if ("1".equals(coprule.getCalc_mode())) {// 赠送积分固定
			// Example: cop_je 50, ladder multiple 2, add 0 gives 100 points before rounding.
			gainje = ((coprule.getCop_je() * ladbs) + add);
			gainje = PrecisionUtils.doubleConvert(gainje, dec, flag);
		} else if ("3".equals(coprule.getCalc_mode())) {
			// 赠送积分比例
			double jfl = coprule.getCop_je(); // 积分比例
			// For the base points policy the rate comes from the item's settings rather than from
			// cop_je.
			if ("POINTGAINBASE".equalsIgnoreCase(rule.getPolicy().getPgroup())) {
				boolean area = false;
				// 判断门店的策略设置是否包含毛利折扣设置,从小到大排序
				if (!StringUtils.isEmpty(rule.getItem().getPoplsjfdff()) && rule.getItem().getPoplsjfdff().startsWith("[")
						&& rule.getItem().getPoplsjfdff().endsWith("]")) {
					JSONObject json = null;
					// The band table is expected in ascending lower_disc order, as the matching
					// loop assumes.
					JSONArray array = JSON.parseArray(rule.getItem().getPoplsjfdff());
					// 增加默认积分规则 例[{lower_disc:0.9,rate:10},{lower_disc:1,rate:1}]
					if (array.getJSONObject(0).getDouble("lower_disc") > 0) {
						json = new JSONObject();
						json.put("lower_disc", 0);
						json.put("rate", 0);
						array.add(0, json);
					}
					// 会员价折扣率匹配规则上限
					for (int i = 0; i < array.size(); i++) {
						json = array.getJSONObject(i);
						// 计算得到折扣率
						double zkl = calcitems.getHjzje() <= 0 ? 1
								: PrecisionUtils.doubleConvert(calcitems.getHjcjj() / calcitems.getHjzje(), 4);
						// zkl is hjcjj / hjzje to 4 decimals, 1 when hjzje is not positive, and
						// never above 1; with the example table, 0.85 falls in [0, 0.9) for rate
						// 0, 0.95 in [0.9, 1) for rate 10, and 1 in the last band for rate 1.
						if (zkl > 1) {
							zkl = 1;
						}
						// 大于等于规则的普通扣率 ,
						// 1.不存在下一个区间
						// 2:存在下一个区间 && 小于下一个区间的普通扣率
						if (PrecisionUtils.doubleCompare(zkl, json.getDouble("lower_disc"), 4) >= 0 && (
							(i + 1 >= array.size()) || (i + 1 < array.size() && PrecisionUtils.doubleCompare(zkl, array.getJSONObject(i + 1).getDouble("lower_disc"), 4) < 0)
						)) {
							// The first band whose lower bound is at or below zkl and whose next
							// bound is above it wins; the last band has no upper bound.
							jfl = json.getDouble("rate");
							area = true;
							break;
						}
					}
				}
				// Example for the fallback: poppfj 0.8, hjzje 100 and hjcjj 75 is below 80, so the
				// member rate pophyj replaces the retail rate poplsj.
				if (!area) {// 如果不在规则范围内,使用统一积分率
					// 没有配置，则使用零售积分
					jfl = rule.getItem().getPoplsj();
					if ((1 >= rule.getItem().getPoppfj() && rule.getItem().getPoppfj() >= 0) && 
							// 成交价低于折扣阈值时使用会员积分
							PrecisionUtils.doubleCompare(calcitems.getHjcjj(),calcitems.getHjzje() * rule.getItem().getPoppfj(), 2) < 0) {
						// 低于阈值的情况下,把零售积分修改为会员积分
						jfl = rule.getItem().getPophyj();
					}
				}
			}
			// The rate is rounded to 8 decimals before multiplying the base syje, then the product
			// plus add is rounded to dec with flag.
			jfl = PrecisionUtils.doubleConvert(jfl, 8);
			// 按比例返回
			gainje = PrecisionUtils.doubleConvert(((jfl * syje) + add), dec, flag);
		} else if ("4".equals(coprule.getCalc_mode())) { // 赠送共用积分
			// 赠送积分比例
			gainje = 0.0d;

			// A single order-level total is computed only when summode is not "0", payscope_money
			// is negative and this policy is not itself the base policy; every other case takes
			// the per-item branch below.
			if (!"0".equals(rule.getPolicy().getSummode()) && this.payscope_money < 0 && !"POINTGAINBASE".equalsIgnoreCase(rule.getPolicy().getPgroup())) {
				// 计算积分使用的基数
				double ljbasejf = 0.0d;
				double sfbsjf = 0.0d;

				OrderCopGainAllotBean lastfindgain = null;

				for (int j = 0; j < this.calcitems.getItemsCount(); j++) {
					OrderSellDetailBean sg = this.calcitems.getItemsSellBean(j);

					List<OrderCopGainAllotBean> gaindetails = sg.getCoupon_gains();
					if (gaindetails == null) {
						gaindetails = new ArrayList<OrderCopGainAllotBean>();
						// The empty list is stored on the item so later appends land on the row.
						sg.setCoupon_gains(gaindetails);
					}

					OrderCopGainAllotBean findgain = null;
					for (OrderCopGainAllotBean allot : gaindetails) {
						// Only base-policy rows with a type, whose group equals pay_type (or group
						// "01" when pay_type is "07"), can serve as the base; the one whose type
						// sorts first case-insensitively is kept.
						if ((coprule.getPay_type().equalsIgnoreCase(allot.getCoupon_group())
								|| (coprule.getPay_type().equals("07") && allot.getCoupon_group().equals("01")))
								&& !StringUtils.isEmpty(allot.getCoupon_type())) {
							// 判断是否基础政策赠送，存在基础政策赠送时，取该积分的计算基数
							if ("POINTGAINBASE".equalsIgnoreCase(allot.getPolicy_group())) {
								if (findgain == null) {
									findgain = allot;
								} else if (allot.getCoupon_type().compareToIgnoreCase(findgain.getCoupon_type()) < 0) {
									// 非叠加计算积分，直接取最小的
									if ("4".equals(jfbsmode)
											|| ("5".equals(jfbsmode) && "JFB".equals(coprule.getCop_type()))) {
										// Cloning keeps the summed amount from being written back
										// into the item's stored allotment.
										findgain = (OrderCopGainAllotBean) findgain.clone();
										findgain.setAmount(findgain.getAmount() + allot.getAmount());
									} else {
										findgain = allot;
									}
								} else {
									// 模式4时合并积分基数
									if ("4".equals(jfbsmode)) {
										// In mode 4 a later-sorting type is merged too, keeping
										// the earlier type's amount on a clone of the new row.
										double amount = findgain.getAmount();
										findgain = (OrderCopGainAllotBean) allot.clone();
										findgain.setAmount(findgain.getAmount() + amount);
									}
								}
							}
						}

						// 获取当前可用积分
						if ("JFE".equalsIgnoreCase(allot.getCoupon_type()) && "JFB".equals(coprule.getCop_type())
								&& "3".equals(jfbsmode)) {// 可用积分重新计算
							// Other group "01" rows count only once a base has been found earlier
							// in the same list, so list order affects sfbsjf.
							sfbsjf += allot.getAmount();
						} else if (allot.getCoupon_group().equals("01")
								&& !"JFA".equalsIgnoreCase(allot.getCoupon_type())
								&& findgain != null && !allot.getCoupon_type().equals(findgain.getCoupon_type())) {
							// 积分券、积分可作为优惠基数计算使用（不包含当前使用积分）
							sfbsjf += allot.getAmount();
						}
					}

					if (findgain != null) {
						if (this.payscope_money > 0) {
							// 计算积分总基数
							ljbasejf = PrecisionUtils
									.doubleConvert(ljbasejf + (findgain.getAmount() * (sg.getAllotpay() / sg.getSale_amount())));
						} else {
							// ljbasejf sums the base amount over all items.
							ljbasejf = PrecisionUtils.doubleConvert(ljbasejf + findgain.getAmount());
						}
						lastfindgain = findgain;
					}
				}
				if(calcitems.getLjgains()!=null && calcitems.getLjgains().size()>0) {
					for (Map<String, Object> mp : calcitems.getLjgains()) {
						// Earlier accumulated gains on the order with the same group and type as
						// the last base found, and from the base policy, add to the base.
						if (lastfindgain!=null && lastfindgain.getCoupon_group().equals(mp.get("coupon_group"))
								&& lastfindgain.getCoupon_type().equals(mp.get("coupon_type"))
								&& "POINTGAINBASE".equalsIgnoreCase(mp.get("pop_policy_group").toString())) {
							ljbasejf = PrecisionUtils
									.doubleConvert(ljbasejf + Double.parseDouble(mp.get("amount").toString()));
						}
					}
				}

				if ("1".equals(jfbsmode)) {// 全部基数叠加计算
					// Mode 1 gives only the extra above the base: base 100, other 20, cop_je 2
					// gives 120 * 2 - 120 = 120.
					gainje = ((ljbasejf + sfbsjf) * coprule.getCop_je() - (ljbasejf + sfbsjf)) + add;
					gainje = PrecisionUtils.doubleConvert(gainje, dec, flag);
				} else if ("2".equals(jfbsmode)) {// 只计算一次
					// 获取赠送积分的基数
					gainje = ((ljbasejf * coprule.getCop_je()) - (sfbsjf == 0 ? ljbasejf : 0)) + add;
					gainje = PrecisionUtils.doubleConvert(gainje, dec, flag);
				} else {
					gainje = PrecisionUtils.doubleConvert((ljbasejf * coprule.getCop_je()) + add, dec, flag);
				}
			} else {
				// Per-item branch: each item's points are computed from its own base and recorded
				// as a row on that item.
				double ljbasejf = 0.0d;
				for (int j = 0; j < this.calcitems.getItemsCount(); j++) {
					OrderSellDetailBean sg = this.calcitems.getItemsSellBean(j);

					List<OrderCopGainAllotBean> gaindetails = sg.getCoupon_gains();
					if (gaindetails == null) {
						gaindetails = new ArrayList<OrderCopGainAllotBean>();
						sg.setCoupon_gains(gaindetails);
					}

					OrderCopGainAllotBean findgain = null;
					for (OrderCopGainAllotBean allot : gaindetails) {
						if ((coprule.getPay_type().equalsIgnoreCase(allot.getCoupon_group()) 
								|| (coprule.getPay_type().equals("07") && allot.getCoupon_group().equals("01")))
								&& !StringUtils.isEmpty(allot.getCoupon_type())) {
							// 判断是否基础政策赠送，存在基础政策赠送时，取该积分的计算基数
							if ("POINTGAINBASE".equalsIgnoreCase(allot.getPolicy_group())) {
								if (findgain == null) {
									findgain = allot;
									// The first base found needs no comparison, so the rest of the
									// loop body is skipped for it.
									continue;
								}

								if (allot.getCoupon_type().compareToIgnoreCase(findgain.getCoupon_type()) < 0) {
									// 非叠加计算积分，直接取最小的
									if ("4".equals(jfbsmode)
											|| ("5".equals(jfbsmode) && "JFB".equals(coprule.getCop_type()))) {
										findgain = (OrderCopGainAllotBean) findgain.clone();
										findgain.setAmount(findgain.getAmount() + allot.getAmount());
									} else {
										findgain = allot;
									}
								} else {
									// 模式4时合并积分基数
									if ("4".equals(jfbsmode)) {
										double amount = findgain.getAmount();
										findgain = (OrderCopGainAllotBean) allot.clone();
										findgain.setAmount(findgain.getAmount() + amount);
									}
								}
							}
						}
					}

					if (findgain != null) {
					    // 计算剩余积分使用不可叠加积分
						double sfbsjf = 0.0d;
						for (OrderCopGainAllotBean allot : gaindetails) {
							if (("JFE".equalsIgnoreCase(allot.getCoupon_type())) && "JFB".equals(coprule.getCop_type())
									&& "3".equals(jfbsmode)) {
								if(!(allot.getCoupon_type().equals(findgain.getCoupon_type())) && allot.getPayscopejf() != 1) {
									sfbsjf += allot.getAmount();
								}
							} else if (allot.getCoupon_group().equals("01")
									&& !"JFA".equalsIgnoreCase(allot.getCoupon_type())
									&& !allot.getCoupon_type().equals(findgain.getCoupon_type())
									&& allot.getPayscopejf() != 1) {
								// 积分、积分券作为优惠基数计算使用（不包含当前使用积分及有支付范围限制的积分）
								sfbsjf += allot.getAmount();
							}
						}
						String policy_group = rule.getPolicy().getPgroup();
						double je = 0.0d;
						// 支付金额分摊按比例分摊
						if (this.payscope_money > 0) {
							if ("1".equals(jfbsmode)) {// 全部基数叠加计算
								// The base is scaled by the item's share of the scoped payment,
								// over pointcalc, or sale_amount when pointcalc is 0: base 50,
								// allotpay 40, sale 80, cop_je 2, mode 0 gives 50 * 0.5 * 2 = 50.
								je = ((findgain.getAmount() + sfbsjf) * (sg.getAllotpay() / (sg.getPointcalc() == 0 ?sg.getSale_amount():sg.getPointcalc())) * (coprule.getCop_je() - 1)) + add;
								je = PrecisionUtils.doubleConvert(je, dec, flag);
							} else if ("2".equals(jfbsmode)) {// 只计算一次
								// 获取赠送积分的基数
								je = ((findgain.getAmount() * (sg.getAllotpay() / (sg.getPointcalc() == 0 ?sg.getSale_amount():sg.getPointcalc())) * coprule.getCop_je())
										- (sfbsjf == 0 ? findgain.getAmount() * (sg.getAllotpay() / (sg.getPointcalc() == 0 ?sg.getSale_amount():sg.getPointcalc())) : 0)) + add;
								je = PrecisionUtils.doubleConvert(je, dec, flag);
							} else {
								je = PrecisionUtils.doubleConvert(
										(findgain.getAmount() * (sg.getAllotpay() / (sg.getPointcalc() == 0 ?sg.getSale_amount():sg.getPointcalc())) * coprule.getCop_je()) + add, dec, flag);
							}
						} else {
							if ("1".equals(jfbsmode)) {// 全部基数叠加计算
								je = ((findgain.getAmount() + sfbsjf) * (coprule.getCop_je() - 1)) + add;
								je = PrecisionUtils.doubleConvert(je, dec, flag);
							} else if ("2".equals(jfbsmode)) {// 只计算一次
								// 获取赠送积分的基数
								je = ((findgain.getAmount() * coprule.getCop_je()) - (sfbsjf == 0 ? findgain.getAmount() : 0)) + add;
								je = PrecisionUtils.doubleConvert(je, dec, flag);
							} else {
								je = PrecisionUtils.doubleConvert((findgain.getAmount() * coprule.getCop_je()) + add, dec, flag);
							}
						}
						// Negative results, possible when mode 2 subtracts the base, are clamped
						// to zero.
						if (je < 0) {
							je = 0.0d;
						}

						// 判断是否存在基础政策
						// 当基础政策与当前政策赠送同类积分时,剔除基础政策的积分赠送并扣减已计算的赠送积分
						if (findgain.getCoupon_group().equalsIgnoreCase(coprule.getPay_type())
								&& findgain.getCoupon_type().equalsIgnoreCase(coprule.getCop_type())) {
							// When the base gives the same points type as this rule, its row is
							// dropped from the item and its amount is taken back from matching
							// order gains; policy_group is switched so the new row takes the
							// base's place.
							policy_group = findgain.getPolicy_group();
							for (int i = 0; i < gaindetails.size(); i++) {
								OrderCopGainAllotBean allot = gaindetails.get(i);
								// 剔除基础政策的积分赠送
								if ("POINTGAINBASE".equalsIgnoreCase(allot.getPolicy_group())
										&& findgain.getCoupon_group().equalsIgnoreCase(allot.getCoupon_group())
										&& findgain.getCoupon_type().equalsIgnoreCase(allot.getCoupon_type())) {
									gaindetails.remove(i);
									// Step back after removing so the row that shifted into index
									// i is not skipped.
									i--;
									List<EventCalcGain> gainslist = this.order.getGainslist();
									if (gainslist != null) {
										for (int k = 0; k < this.order.getGainslist().size(); k++) {
											EventCalcGain gain = this.order.getGainslist().get(k);
											if (findgain.getCoupon_group()
													.equalsIgnoreCase(gain.getCoprule().getPay_type())
													&& findgain.getCoupon_type().equalsIgnoreCase(gain.getCoprule().getCop_type())) {
												double yje = gain.getGainje();
												// Example: gain 100, base row 30, add 0 leaves 70;
												// the row's amount becomes 30 - (100 - 70) = 0,
												// which ends the deduction.
												double sje = gain.getGainje() - allot.getAmount() + add;
												sje = PrecisionUtils.doubleConvert(sje, dec, flag);
												if (sje <= 0) {
													sje = 0.0d;
												}
												gain.setGainje(sje);
												if (gain.getGainje() <= 0) {
													this.order.getGainslist().remove(k);
													// Removal shifts the list, so k steps back to visit
													// the next gain.
													k--;
												}
												allot.setAmount(PrecisionUtils.doubleConvert(allot.getAmount() - (yje - sje)));
												// 剩余待扣减积分小于等于0时结束
												if (allot.getAmount() <= 0) {
													break;
												}
											}
										}
									}
								}
							}
						}

						// 找到同类型的积分合并计算
						findgain = null;
						// Points of the same group and type merge into one row per item rather
						// than adding a second.
						for (OrderCopGainAllotBean allot : gaindetails) {
							if (allot.getCoupon_group().equalsIgnoreCase(coprule.getPay_type())
									&& allot.getCoupon_type().equalsIgnoreCase(coprule.getCop_type())) {
								findgain = allot;
								break;
							}
						}

						if (findgain != null) {
							findgain.setAmount(PrecisionUtils.doubleConvert(findgain.getAmount() + je));
						} else {
							findgain = new OrderCopGainAllotBean();
							findgain.setEvent_id(coprule.getEvt_id());
							findgain.setPolicy_id(coprule.getPolicy_id());
							findgain.setPolicy_type(rule.getPolicy().getPtype());
							findgain.setPolicy_symbol(rule.getPolicy().getPsymbol());
							findgain.setCoupon_group(coprule.getPay_type());
							findgain.setCoupon_type(coprule.getCop_type());
							findgain.setCoupon_name(coprule.getPay_name());
							findgain.setJfbs(coprule.getCop_je());// 积分倍数
							findgain.setAmount(je);
							if (payscope_money>0) {//积分赠送有支付范围限制标识
								// The flag keeps these points out of sfbsjf when a later rule
								// computes its extra base.
								findgain.setPayscopejf(1);
							}
							// 基础政策的积分放在第一个，标记为基础参考优惠券
							if ("POINTGAINBASE".equalsIgnoreCase(policy_group)) {
								findgain.setPolicy_group(policy_group);
								// Base-policy rows go first in the list.
								gaindetails.add(0, findgain);
							} else {
								gaindetails.add(findgain);
							}
						}

						// Rows are already written per item, so addGainCoupon must not allot
						// again.
						needallot = false;
						gainje = PrecisionUtils.doubleConvert(gainje + je);

						if (coprule.getCop_maxje() > 0) {
							if (gainAllotList == null) {
								gainAllotList = new ArrayList<OrderCopGainAllotBean>();
							}
							// Rows are collected only when a cap exists, so allotDiffGainPoint can
							// trim them.
							gainAllotList.add(findgain);
						}
					}
				}
			}
		}

		if (gainje <= 0) {
			// Also reached with the -1 sentinel, so unknown modes and zero results both record a
			// lost-policy message.
			calc_out.addPopLose("活动[{0}]定义的积分金额为0", rule.getEvent().getEid());
			return false;
		}

		if (coprule.getCop_maxje() > 0 && gainje > coprule.getCop_maxje()) {
			
			if (!needallot) {
				double diff = PrecisionUtils.doubleConvert(gainje - coprule.getCop_maxje());
				// Example: gainje 150, cop_maxje 100 trims 50 from the per-item rows before the
				// total becomes 100.
				allotDiffGainPoint(gainAllotList, diff, gainje);
			}
			
			gainje = coprule.getCop_maxje();
		}

		// 加入列表
		return addGainCoupon(coprule, -1, gainje, needallot);
	}

	//积分限额差额进行分摊
	protected void allotDiffGainPoint(List<OrderCopGainAllotBean> gainAllotList, double diff, double gainje) {
		// Spreads diff over the rows in proportion to amount / gainje at 2 decimals, giving the
		// last row whatever remains; rows 90 and 60, gainje 150, diff 50 lose 30 and 20. No row
		// goes below zero, and the loop stops once the trimmed total reaches diff.
		double ftje = 0.0d;

		if (gainAllotList == null || gainAllotList.size() == 0)
			return;

		for (int i = 0; i < gainAllotList.size() && PrecisionUtils.doubleCompare(diff - ftje, 0, 2) > 0; i++) {
			OrderCopGainAllotBean gainAllotBean = gainAllotList.get(i);
			if (gainAllotBean == null)
				continue;

			double amount = gainAllotBean.getAmount();
			double diffallot = 0.0d;
			// 最后一行分摊剩余差额
			if (i == gainAllotList.size() - 1) {
				diffallot = PrecisionUtils.doubleConvert(diff - ftje);
			} else {
				diffallot = PrecisionUtils.doubleConvert((amount / gainje) * diff, 2);
			}

			if (PrecisionUtils.doubleCompare(diffallot, 0, 2) > 0) {
				if (PrecisionUtils.doubleCompare(diffallot, amount, 2) > 0) {
					diffallot = amount;
				}

				gainAllotBean.setAmount(PrecisionUtils.doubleConvert(amount - diffallot));

				ftje = PrecisionUtils.doubleConvert(ftje + diffallot);
			}
		}
	}

	@Override
	protected double getPayCashCost(OrderSellPayBean pay, OrderCopUsesAllotBean use) {
		// The fee is split only when couponcostgain is empty, "A" or "J"; otherwise 0 is returned.
		if (pay.getCash_cost() > 0 && pay.getMoney() > 0 && (StringUtils.isEmpty(getCalcConfig().getCouponcostgain()) 
				|| "A".equals(getCalcConfig().getCouponcostgain()) || "J".equals(getCalcConfig().getCouponcostgain()))) { // 判断是否按比例计算手续费
			// Fee share equals cash_cost times the coupon amount over the payment: cost 2, use 50,
			// money 100 gives 1.
			double cash_amt = PrecisionUtils
					.doubleConvert(pay.getCash_cost() * use.getAmount() / pay.getMoney());
			return cash_amt;
		}

		return 0.0d;
	}
	
	//优惠是否满足支付行支付方式条件
	protected boolean checkAllotCopepay(OrderCopUsesAllotBean use, List<Map<String, Object>> scopepays) {
		// Gives true only when the coupon's payment row exists and matches at least one scope
		// through matchPayDimension; a null or empty scope list gives false.
		boolean exist = false;
		
		if(scopepays == null || scopepays.size() == 0) {
			return false;
		}
		
		OrderSellPayBean existpay = null;
		List<OrderSellPayBean> pays = order.getSell_payments();
		if(pays != null){
			for(OrderSellPayBean pay: pays) {
				//根据rowno，rownoid来判断是否是同一个支付行
				if (StringUtils.isEmpty(pay.getRownoid())) {
					// Payments without a rownoid are matched by row number; otherwise rownoid
					// decides.
					if (use.getPay_rowno() == pay.getRowno()) {
						existpay = pay;
						break;
					}
				} else {
					if (use.getRownoid().equals(pay.getRownoid())) {
						existpay = pay;
						break;
					}
				}
			}
		}
		if(existpay != null) {
			for(Map<String, Object> payscope : scopepays) {
				if(matchPayDimension(existpay, payscope)) {
					exist = true;
					break;
				}
			}
		}
		
		return exist;
	}

}
