package com.calnotor.omp.event.component;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.calc.EventConstant;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.SaleReturnService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Recalculates, for a partial return, what each promotion, coupon and freight benefit is worth
 * now, and turns the difference into deduction (KH) or compensation pay lines added to the
 * return's payment list.
 */
public class SaleReturnImpl extends PromotionImpl implements SaleReturnService {

	/*
	 * 重算规则： 1:获取已退回的用券，按用券退回 2：计算本次新用券金额， 比较已用券是否满足条件，不满足条件，需要将当时用券全额退回， 并计算出原折扣的全额折扣金额是否满足当前条件，
	 * 满足将需要退回的用券金额转成多个子支付项，记到原支付项之下， 不满足则需要将部分用券金额转成原支付项（同券种同品类）， 并记录结余金额
	 */
	protected void calcBackYQKH(OrderMainBean order, CalcOutputBean output, Map<String, Double> already_back_uses,
			Map<String, Double> history_back_yqkh, Map<String, Double> current_back_uses,
			OrderMainBean original_order, OrderMainBean calc_order, List<OrderSellPayBean> orderpays,
			OrderSellPayBean sytkpay) throws Exception {
		// Coupon usage maps are keyed "group-type" for amount, with "RMB-group-type" keys holding
		// the money value of the same usage.
		double orije, newje, newmoney;
		orije = newje = newmoney = 0;
		// 获取原单子用券明细
		Map<String, Double> oriuses = this.getUseCouponAmount(original_order.getSell_details());
		// No coupon was used on the original order, so there is nothing to take back.
		if (oriuses == null || oriuses.size() <= 0) {
			return;
		}
		// 获取折扣后用券明细
		List<OrderSellPayBean> old_pays = new ArrayList<>();
		for (OrderSellPayBean pay : calc_order.getSell_payments()) {
			if (PromotionImpl.isGainPayDetail(pay)) {
				old_pays.add(pay);
			}
		}
		// 按用券规则重新分摊支付
		output.setCalc_scene("USERULE");
		CouponUseImpl couponuse = CouponUseImpl.getInstance();
		couponuse.allotAccountPay(old_pays, calc_order, output, true);
		// 获取新用券明细
		Map<String, Double> newuses = this.getUseCouponAmount(calc_order.getSell_details());

		// 遍历原用券明细，按种类进行退回
		for (String key : oriuses.keySet()) {
			// Money entries are read through their paired key, so they are skipped as loop keys of
			// their own.
			if (key.startsWith("RMB-")) {
				continue;
			}

			String keyzs = "RMB-".concat(key);
			// Keys are split at the first dash, so a key with no dash makes substring throw;
			// "01-A-B" gives group "01" and type "A-B".
			int sep = key.indexOf("-");
			String cop_group = key.substring(0, sep);
			String cop_type = key.substring(sep + 1);
			// The overage is always zero here, so orije equals the original amount and khje equals
			// newje.
			double overage = 0;// 找零金额
			orije = oriuses.get(key) + overage;
			newje = 0;
			if (newuses != null && newuses.containsKey(key)) {
				newje = newuses.get(key);
			}
			// 重算本次可退用券金额=原金额-现金额-已退金额-历史已退金额
			double already_back_yqkh = 0;
			double already_back_yqmoney = 0;
			// Everything already returned for this coupon comes from three sources: earlier
			// returns, history and the current return.
			already_back_yqkh = PrecisionUtils.doubleConvert(already_back_yqkh + MapUtils.getDouble(already_back_uses, key));
			already_back_yqkh = PrecisionUtils.doubleConvert(already_back_yqkh + MapUtils.getDouble(history_back_yqkh, key));
			already_back_yqkh = PrecisionUtils.doubleConvert(already_back_yqkh + MapUtils.getDouble(current_back_uses, key));

			already_back_yqmoney = PrecisionUtils.doubleConvert(already_back_yqmoney + MapUtils.getDouble(already_back_uses, keyzs));
			already_back_yqmoney = PrecisionUtils.doubleConvert(already_back_yqmoney + MapUtils.getDouble(history_back_yqkh, keyzs));
			already_back_yqmoney = PrecisionUtils.doubleConvert(already_back_yqmoney + MapUtils.getDouble(current_back_uses, keyzs));

			// 重算应返用券
			newje = PrecisionUtils.doubleConvert(orije - newje - already_back_yqkh);
			newmoney = PrecisionUtils.doubleConvert(MapUtils.getDouble(oriuses, keyzs) - MapUtils.getDouble(newuses, keyzs) - already_back_yqmoney);

			// 不需要重算
			if (Math.abs(newje) <= 0
					&& (current_back_uses == null || !current_back_uses.containsKey(key)
							|| already_back_uses == null || !already_back_uses.containsKey(key)
							|| PrecisionUtils.doubleCompare(orije - already_back_uses.get(key), 0, 2) > 0)) {
				continue;
			}

			// 获取同类别的商品
			EventCalcItemGroup itemgroup = new EventCalcItemGroup();
			itemgroup.setOrder(order);

			// Collects the lines that used this coupon group and type, each counted once, as the
			// base for spreading the amount.
			for (int i = 0; i < order.getSell_details().size(); i++) {
				List<OrderCopUsesAllotBean> uses = (List<OrderCopUsesAllotBean>) order.getSell_details()
						.get(i).getCoupon_uses();
				if (uses == null)
					continue;

				for (OrderCopUsesAllotBean use : uses) {
					if (cop_group.equalsIgnoreCase(use.getCoupon_group())
							&& cop_type.equalsIgnoreCase(use.getCoupon_type())) {
						itemgroup.addItems(-1, i, 0,
								order.getSell_details().get(i).getSale_amount());
						itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj()
								+ order.getSell_details().get(i).getSale_amount()));
						break;
					}
				}
			}
			// 没有同类商品则分摊到全部商品
			if (itemgroup.getItemsCount() <= 0) {
				itemgroup = this.getAllotAllItemGroup(order);
			}

			String payusename = "用券";
			// Group "01" is labelled as points and "03" as balance; every other group is labelled
			// as a coupon.
			if ("01".equalsIgnoreCase(cop_group)) {
				payusename = "积分消费";
			} else if ("03".equalsIgnoreCase(cop_group)) {
				payusename = "余额";
			}

			// 1：如果在新单子中没有使用过或者使用的同一种券都全额退回，则将原单子的用券全额退回冲抵
			if (newje <= 0) {
				String msg = "";
				double khje = 0;
				if (newje < 0) {
					khje = Math.abs(newje);
					msg = "未退商品还够" + payusename + "条件";
				} else {
					// This is only reached through the skip test above, with current_back_uses
					// holding the key, so get() is not null.
					khje = current_back_uses.get(key);
					msg = payusename + "已经全部退回";
				}

				OrderSellPayBean tkpay = null;
				for (int i = 0; i < orderpays.size(); i++) {
					OrderSellPayBean pay = orderpays.get(i);
					if (cop_group.equalsIgnoreCase(pay.getCoupon_group())
							&& cop_type.equalsIgnoreCase(pay.getCoptype())) {
						tkpay = pay;
						break;
					}
				}
				// 需要从支付中扣回用券
				String desc = "扣回" + payusename + "退款不退" + payusename + "(" + msg + ")";
				// The refund pay type depends on the coupon group, and the result may be null for
				// a group not in the map.
				String khtype = EventConstant.AccountRefundTypeUse.get(cop_group);
				OrderSellPayBean khpay = this.createReturnKHPay(khtype, "扣回" + payusename + "退款",
						desc, khje);
				khpay.setCoupon_group(cop_group);
				khpay.setCoptype(cop_type);
				// With a matching pay line, the amount is converted to money at that line's rate,
				// e.g. amount 50 at rate 0.5 gives money 25.
				if (tkpay != null) {
					khpay.setRate(tkpay.getRate());
					khpay.setMoney(PrecisionUtils.doubleConvert(khpay.getAmount() * khpay.getRate()));
					khje = khpay.getMoney();
				}

				// 先扣减相同券型
				khpay = this.chargeReturnKHPay(orderpays, null, cop_group, cop_type, itemgroup, khpay);
				// 剩余部分从退款支付扣回
				if (khpay.getMoney() > 0) {
					String paycode = "SYTK";
					if (sytkpay != null) {
						paycode = sytkpay.getPaycode();
					}
					khpay = this.chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
				}
				// 开始补偿支付
				desc = "扣回" + payusename + "退款补偿(" + msg + ")";
				if (sytkpay != null) {
					khpay = (OrderSellPayBean) sytkpay.clone();
				} else {
					khpay = new OrderSellPayBean();
					khpay.setPaycode("SYTK");
					khpay.setPaytype("SYTK");
					khpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
				}
				khpay.setFlag("1");
				khpay.setPaytype(khtype);
				khpay.setPayname("扣回" + payusename + "退款" + "补偿");
				khpay.setPaymemo(desc);
				// A non-positive rate is forced to 1 so the amount = money / rate division below
				// stays valid.
				if (khpay.getRate() <= 0)
					khpay.setRate(1);
				khpay.setMoney(khje);
				khpay.setAmount(PrecisionUtils.doubleConvert(khpay.getMoney() / khpay.getRate()));
				khpay.setRemain_charge(khpay.getMoney());// 剩余冲抵
				orderpays.add(khpay);
				// Row numbers are 1-based positions in orderpays, so they are assigned only after
				// the add.
				khpay.setRowno(orderpays.size());
				allotReturnKHPay(khpay, itemgroup);
			} else {
				// 2：如果还有商品能撑起，但是条件不满足，则按比例扣回当次可用券，并且原用券也要按比例扣回
				// 1：扣原用券
				double khje = PrecisionUtils.doubleConvert(newje - overage);
				OrderSellPayBean tkpay = null;
				// Original payments are scanned newest first. Clones are capped so their summed
				// amounts reach newje, and the loop stops once it is covered.
				for (int i = original_order.getSell_payments().size() - 1; i >= 0; i--) {
					OrderSellPayBean pay = original_order.getSell_payments().get(i);
					if (cop_group.equalsIgnoreCase(pay.getCoupon_group())
							&& cop_type.equalsIgnoreCase(pay.getCoptype())) {
						tkpay = pay;
						OrderSellPayBean paynew = (OrderSellPayBean) pay.clone();
						if (paynew.getAmount() > newje) {
							paynew.setAmount(newje);
						}
						// 支付金额处理
						paynew.setMoney(newmoney);
						// The prefix check uses only the first two characters, so a shorter pay
						// type is compared whole instead of throwing.
						int endindex = paynew.getPaytype().length();
						if (endindex >= 2) {
							endindex = 2;
						}
						if ("DK".equals(paynew.getPaytype().substring(0, endindex))) {// 抵扣
							paynew.setFlag("4");
						} else if ("5".equals(paynew.getPaytype())) {
							paynew.setFlag("5");
						} else {
							paynew.setFlag("2");
						}
						if (overage > 0 && PrecisionUtils.doubleCompare(paynew.getMoney(), overage, 2) >= 0) {
							paynew.setOverage(overage);
							overage = 0;
						} else {
							paynew.setOverage(0);
						}
						paynew.setOverpay(0);
						paynew.setRemain_charge(paynew.getMoney());
						paynew.setCoupon_pay_token(null);
						// Clones must not carry the original coupon token or trace number into the
						// new pay line.
						paynew.setCoupon_trace_seqno(0L);
						// 内容处理
						if (khje > 0) {
							paynew.setPaymemo("退回多收的" + payusename + "(未退商品不够" + payusename + "条件)");
						} else {
							paynew.setPayname(paynew.getPayname() + "(溢余部分)");
							paynew.setPaymemo("退回多收的" + payusename + "(溢余部分)");
						}
						// Cash cost is scaled by the money ratio, e.g. cost 8 on money 20 with new
						// money 5 gives 2. A zero original money is guarded against division.
						if (pay.getMoney() == 0) {
							paynew.setCash_cost(0);
						} else {
							paynew.setCash_cost(pay.getCash_cost() * paynew.getMoney() / pay.getMoney());
						}

						orderpays.add(paynew);
						paynew.setRowno(orderpays.size());
						allotReturnKHPay(paynew, itemgroup);
						newje = PrecisionUtils.doubleConvert(newje - paynew.getAmount());
						if (newje <= 0)
							break;
					}
				}
				// 2：需扣回的退款项需从商品扣回
				if (khje > 0) {
					String desc = payusename + "扣回需补现(未退商品不够" + payusename + "条件)";
					String khtype = EventConstant.AccountRefundTypeUse.get(cop_group);
					OrderSellPayBean khpay = this.createReturnKHPay(khtype, payusename + "扣回", desc, khje);
					khpay.setCoupon_group(cop_group);
					khpay.setCoptype(cop_type);
					if (tkpay != null) {
						khpay.setRate(tkpay.getRate());
						khpay.setMoney(newmoney - PrecisionUtils.doubleConvert(overage * khpay.getRate()));
						khje = khpay.getMoney();
					}

					String paycode = "SYTK";
					if (sytkpay != null) {
						paycode = sytkpay.getPaycode();
					}
					khpay = this.chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
				}
			}
		}
	}

	// 重算规则： 计算同品类商品的清单级别的折扣是否满足，满足则全额退回，不满足则按比例退回
	protected void calcBackZKKH(OrderMainBean order, CalcOutputBean output, double already_back_cjj,
			double already_back_zkkh, OrderMainBean original_order, OrderMainBean calc_order,
			List<OrderSellPayBean> orderpays, OrderSellPayBean sytkpay, double already_back_giftkh)
			throws Exception {
		// The settled amounts exclude freight and rounding overage: this return (bc), remaining
		// items (sy) and original (or).
		double bccjj = PrecisionUtils.doubleConvert(order.getOught_pay() - order.getFreight_fact() - order.getSswr_overage());
		double sycjj = PrecisionUtils.doubleConvert(calc_order.getOught_pay() - calc_order.getFreight_fact() - calc_order.getSswr_overage());
		double orcjj = PrecisionUtils.doubleConvert(original_order.getOught_pay() - original_order.getFreight_fact() - original_order.getSswr_overage());

		// Discount to take back = (returned before + this return + remaining) minus original,
		// minus what was already taken back. A positive result means the remaining items lost a
		// discount; a negative one means compensation is owed.
		double zkkh = PrecisionUtils.doubleConvert(already_back_cjj + bccjj + sycjj - orcjj - already_back_zkkh);
		// 满赠赠品与其他折扣分开计算
		double bcgiftzk = 0;
		double giftzkkh = 0;
		for (int i = 0; i < order.getSell_details().size(); i++) {
			OrderSellDetailBean sell = (OrderSellDetailBean) order.getSell_details().get(i);
			if (sell.getPop_details() != null) {
				for (int j = 0; j < sell.getPop_details().size(); j++) {
					OrderSellPopBean pop = (OrderSellPopBean) sell.getPop_details().get(j);
					if ("GIFT".equalsIgnoreCase(pop.getPop_policy_group())) {
						bcgiftzk += pop.getDiscount_amount();
					}
				}
			}
		}
		// Gift discount handled separately is the amount already taken back minus this return's
		// GIFT discount.
		giftzkkh = PrecisionUtils.doubleConvert(already_back_giftkh - bcgiftzk);
		if (Math.abs(zkkh) <= 0 && Math.abs(giftzkkh) <= 0)
			return;
		// 获取同类别的商品
		EventCalcItemGroup itemgroup = new EventCalcItemGroup();
		itemgroup.setOrder(order);
		for (int i = 0; i < order.getSell_details().size(); i++) {
			List<OrderSellPopBean> pops = order.getSell_details().get(i).getPop_details();
			if (pops == null || pops.size() <= 0)
				continue;
			boolean exist = false;
			for (OrderSellPopBean pop : pops) {
				// Lines count as discounted only with a positive discount from a policy other than
				// member, points or grant.
				if (!"VIP".equalsIgnoreCase(pop.getPop_policy_group())
						&& !EventConstant.POLICY_DISCOUNT.containsKey(pop.getPop_policy_group())
						&& !"GRANT".equalsIgnoreCase(pop.getPop_policy_group())
						&& PrecisionUtils.doubleCompare(pop.getDiscount_amount(), 0, 2) > 0) {// 会员、积分不算折扣
					exist = true;
					break;
				}
			}
			if (exist) {
				itemgroup.addItems(-1, i, 0, order.getSell_details().get(i).getSale_amount());
				itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj()
						+ order.getSell_details().get(i).getSale_amount()));
			}
		}
		// 没有同类商品则分摊到全部商品
		if (itemgroup.getItemsCount() <= 0) {
			itemgroup = this.getAllotAllItemGroup(order);
		}
		// 满赠与其他折扣分开计算
		double otherzkkh = zkkh- giftzkkh;
		// Pass 0 handles the gift part and pass 1 handles the other discounts, each charged or
		// compensated on its own by sign. Both passes run even when one part is zero, so a zero
		// part also reaches the compensation branch.
		for (int i = 0; i < 2; i++) {
			if (i == 0) {
				zkkh = giftzkkh;
			} else {
				zkkh = otherzkkh;
			}
			if (zkkh > 0) {
				String desc = "折扣扣回冲抵退款(未退商品不够折扣条件)";
				OrderSellPayBean khpay = this.createReturnKHPay("ZKKH", "折扣扣回", desc, zkkh);
				// A discount deduction is charged against group 02 pays, then 03, then the refund
				// pay.
				khpay = this.chargeReturnKHPay(orderpays, null, "02", null, itemgroup, khpay);
				if (khpay.getMoney() > 0) {
					khpay = this.chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
				}
				if (khpay.getMoney() > 0) {
					String paycode = "SYTK";
					if (sytkpay != null) {
						paycode = sytkpay.getPaycode();
					}
					khpay = this.chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
				}
			} else {
				String desc = "折扣扣回补偿退款(未退商品还够折扣条件)";
				OrderSellPayBean khpay = null;
				if (sytkpay != null) {
					khpay = (OrderSellPayBean) sytkpay.clone();
				} else {
					khpay = new OrderSellPayBean();
					khpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
					khpay.setPaycode("SYTK");
				}
				khpay.setFlag("1");
				khpay.setPaytype("ZKKH");
				khpay.setPayname("折扣补偿");
				khpay.setPaymemo(desc);
				if (khpay.getRate() <= 0)
					khpay.setRate(1);
				khpay.setMoney(Math.abs(zkkh));
				khpay.setAmount(PrecisionUtils.doubleConvert(khpay.getMoney() / khpay.getRate()));
				orderpays.add(khpay);
				khpay.setRowno(orderpays.size());
				allotReturnKHPay(khpay, itemgroup);
			}
		}

	}

	// 重算规则： 获取原单子的总运费支付金额，如果因返回欠的运费减少或者是商品不够运费条件的情况，则查询原来支付金额，并转换成运费金额
	protected void calcBackYFKH(OrderMainBean order, CalcOutputBean output, double already_back_yfkh,
			OrderMainBean original_order, OrderMainBean calc_order, List<OrderSellPayBean> orderpays,
			OrderSellPayBean sytkpay) throws Exception {

		// 计算原运费减免金额
		double yfjm = PrecisionUtils.doubleConvert(original_order.getFreight() - original_order.getFreight_fact());
		if (yfjm <= 0)
			return;
		double newjm = 0;
		// 计算现运费减免金额
		newjm = PrecisionUtils.doubleConvert(calc_order.getFreight() - calc_order.getFreight_fact());
		// This is the freight waiver lost by returning, clamped at 0 so a bigger waiver now is
		// never charged back.
		newjm = PrecisionUtils.doubleConvert(yfjm - newjm);
		if (newjm < 0) {
			newjm = 0;
		}
		// 没有剩余商品时不扣回运费减免
		if (calc_order.getSell_details() == null || calc_order.getSell_details().size() <= 0) {
			newjm = 0;
		}

		// 剔除已经退货的部分
		newjm = PrecisionUtils.doubleConvert(newjm - already_back_yfkh);

		if (newjm > 0) {
			// 获取享受运费优惠的商品
			EventCalcItemGroup itemgroup = new EventCalcItemGroup();
			itemgroup.setOrder(order);
			for (int i = 0; i < order.getSell_details().size(); i++) {
				List<OrderSellPopBean> pops = order.getSell_details().get(i).getPop_details();
				if (pops == null || pops.size() <= 0)
					continue;
				boolean exist = false;
				for (OrderSellPopBean pop : pops) {
					if ("FREIGHT".equalsIgnoreCase(pop.getPop_policy_group())) {
						exist = true;
						break;
					}
				}
				if (exist) {
					itemgroup.addItems(-1, i, 0, order.getSell_details().get(i).getSale_amount());
					itemgroup.setHjcjj(PrecisionUtils.doubleConvert(itemgroup.getHjcjj()
							+ order.getSell_details().get(i).getSale_amount()));
				}
			}
			// 没有同类商品则分摊到全部商品
			if (itemgroup.getItemsCount() <= 0) {
				itemgroup = this.getAllotAllItemGroup(order);
			}

			String desc = "运费扣回冲抵退款(未退商品不够运费条件)";
			OrderSellPayBean khpay = this.createReturnKHPay("YFKH", "运费扣回", desc, newjm);
			// A freight deduction is charged against group 02 pays, then 01, then 03, then the
			// refund pay.
			khpay = this.chargeReturnKHPay(orderpays, null, "02", null, itemgroup, khpay);
			if (khpay.getMoney() > 0) {
				khpay = this.chargeReturnKHPay(orderpays, null, "01", null, itemgroup, khpay);
			}
			if (khpay.getMoney() > 0) {
				khpay = this.chargeReturnKHPay(orderpays, null, "03", null, itemgroup, khpay);
			}
			if (khpay.getMoney() > 0) {
				String paycode = "SYTK";
				if (sytkpay != null) {
					paycode = sytkpay.getPaycode();
				}
				khpay = this.chargeReturnKHPay(orderpays, paycode, null, null, itemgroup, khpay);
			}
		}

	}
}
