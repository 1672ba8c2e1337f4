/*
 * Applies an exchange-purchase promotion on top of CommonCalc, working on the rule, order,
 * calcitems, popresult, calc_out and calcConfig fields it inherits. doCouponGift loads the payment
 * coupons for a ladder, folds the ladder gift amounts into the promotion amount, and tries the
 * coupons in order with calcPayResult until one succeeds. calcPayResult limits the quantity on
 * rows flagged "7" by the remaining promotion limits and attaches pop details. Except in calc
 * modes "3", "6" and "7", it then checks the member balance through getAccountDetail. It then adds
 * a "DK" payment and allots it over the same rows as coupon uses.
 */
package com.calnotor.omp.event.calc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.component.AccntAccessImpl;
import com.calnotor.omp.event.component.ext.ExtPointService;
import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;
import com.calnotor.omp.event.entity.event.EvtResultCouponBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.util.StringUtils;

public class PointExchangePolicy extends CommonCalc {

	// 执行满赠计算
	@Override
	protected boolean doCouponGift(EvtPolicyLadderBean ladrule, int ladbs) {
		List<EvtResultCouponBean> pays = doSearchCouponRule(ladrule);
		// With no coupon the ladder cannot be applied, so a lose reason is recorded and false is
		// returned.
		if (pays == null || pays.size() <= 0) {
			calc_out.addPopLose("活动[{0}]-[{1}]阶梯找不到换购付款", rule.getEvent().getEid(), ladrule.getLname());
			return false;
		}

		boolean havepay = false;
		for (int i = 0; i < pays.size(); i++) {
			EvtResultCouponBean pay = pays.get(i);
			// 阶梯赠品金额全部计入优惠金额，并移除阶梯赠品
			popresult.setPopje(0.0);
			for (int j = 0; j < popresult.getGiftLadderCount(); j++) {
				EvtPolicyLadderBean ladr = popresult.getGiftLadderRule(j);
				double popje = ladr.getCalcladerje();
				popje = PrecisionUtils.doubleConvert(popresult.getPopje() + popje);
				popresult.setPopje(popje);
				// The j-- offsets the removal, so the gift that shifts into slot j is read on the
				// next pass instead of being skipped.
				popresult.getLaddergitfs().remove(j--);
			}
			// The cap applies only when the policy max is positive. For example, gifts summing
			// 30.0 with maxpopje 20.0 leave popje at 20.0.
			if (rule.getPolicy().getMaxpopje() > 0.0 && popresult.getPopje() > rule.getPolicy().getMaxpopje()) {
				popresult.setPopje(rule.getPolicy().getMaxpopje());
			}
			
			if (calcPayResult(pay, ladrule, ladbs, pays)) {
				havepay = true;
			}
			
			// The first coupon that calcPayResult accepts ends the search, so at most one coupon
			// is applied per ladder.
			if (havepay) {
				break;
			}
		}
		return havepay;
	}

	// 查找赠品或赠品券对应编号的支付券
	protected List<EvtResultCouponBean> doSearchCouponRule(EvtPolicyLadderBean ladrule) {
		return EventRuleUtils.getRuleUtils().loadResultCoupon(ladrule);
	}

	// 追加支付结果
	protected boolean calcPayResult(EvtResultCouponBean pay, EvtPolicyLadderBean ladrule, int ladbs, List<EvtResultCouponBean> pays) {
		boolean havepay = false;

		//剩余限量次数
		String limitkey = String.valueOf(rule.getItem().getSeqno());
		double cs = calcRemainderPromotionLimit(null, "CS", limitkey);
		// A remaining count of 0 at two decimals means the item's use limit is exhausted, so
		// nothing is applied and false is returned.
		if (PrecisionUtils.doubleCompare(cs, 0.0, 2) == 0) {
			calc_out.addPopLose("活动[{0}]的商品剩余限量次数为0", rule.getEvent().getEid());
			return havepay;
		}

		//剩余送量
		double maxsl = -1;
		// A maxsl of -1 means no quantity limit. With popmax > 0, quantities already given by this
		// event in mode "0" on "7" rows are subtracted. For example, popmax 5 with 2 already given
		// leaves 3.
		if (rule.getItem().getPopmax() > 0.0) {
			maxsl = rule.getItem().getPopmax();
			for (int i = 0; i < order.getSell_details().size(); i++) {
				OrderSellDetailBean sell = order.getSell_details().get(i);
				if ("7".equals(sell.getFlag())) {
					List<OrderSellPopBean> pops = sell.getPop_details();
					for (int j = 0; pops != null && j < pops.size(); j++) {
						OrderSellPopBean pop = pops.get(j);
						if ("0".equals(pop.getPop_mode()) && pop.getPop_event_id() == rule.getEvent().getEid()) {
							maxsl = PrecisionUtils.doubleConvert(maxsl - pop.getPop_qty());
						}
					}
				}
			}
		}

		double lmtsl = calcRemainderPromotionLimit(null, "SL", limitkey);
		// A negative SL limit means none, otherwise the smaller limit wins. For example, maxsl 3
		// and lmtsl 2 give 2, while maxsl -1 and lmtsl 4 give 4.
		if (lmtsl >= 0) {
			if (maxsl >= 0) {
				maxsl = Math.min(maxsl, lmtsl);
			} else {
				maxsl = lmtsl;
			}
		}

		lmtsl = maxsl;
		String popmsg = null;
		if (lmtsl >= 0.0) {
			popmsg = MessageSourceHelper.formatMessage("[{0}]活动的促销限量剩余[{1}]件", new Object[] { rule.getEvent().getEname(), lmtsl });
		}

		// 换购优惠金额及换购付款金额
		double popje = 0.0;
		double payamount = 0.0;

		// 是否存在换购商品
		boolean havehg = false;
		for (int i = 0; i < calcitems.getItemsCount(); i++) {
			OrderSellDetailBean sell = calcitems.getItemsSellBean(i);
			double zke = 0.0;
			double sl = sell.getQty();
			// 赠品数量不大于剩余送量
			if ("7".equals(sell.getFlag())) {
				havehg = true;
				// With nothing left to give, the row gets no discount. A zero pop detail is added
				// only when a limit message exists.
				if (PrecisionUtils.doubleCompare(maxsl, 0.0, 4) == 0) {
					// 超量
					if (!StringUtils.isEmpty(popmsg)) {
						addSellPopDetail(false, sell, 0.0, rule.getItem().getPoplsjzkfd(), popmsg);
					}
					continue;
				}

				// 判断商品剩余量
				if (maxsl > 0 && sl > maxsl) {
					sl = maxsl;
					calcitems.setItemsCalcQty(i, (int) sl);
				}

				// 单品抵扣金额
				zke = calcSingleDiscountForPrcmode(rule.getItem().getPrcmode(), rule.getItem().getPoplsj(), sell, sl);
				if (zke <= 0.0) {
					if ("9".equalsIgnoreCase(sell.getFlag())) {
						addSellPopDetail(true, sell, 0.0, rule.getItem().getPoplsjzkfd(), popmsg);
					}
					continue;
				}

				// 支付券换购商品金额
				double je = pay.getCop_je();
				// 商品指定的换购金额优先
				if (rule.getItem().getPophyj() > 0.0) {
					je = rule.getItem().getPophyj();
				}
				je = PrecisionUtils.doubleConvert(je * sl);
				payamount = PrecisionUtils.doubleConvert(payamount + je);

				// 支付券平台费用
				je = pay.getCop_je2();
				if (rule.getItem().getPoppfj() > 0.0) {
					je = rule.getItem().getPoppfj();
				}
				je = PrecisionUtils.doubleConvert(je * sl);
				// 单行折扣超过平台费用时，超出部分保留为行折扣
				if (PrecisionUtils.doubleCompare(zke, je, 2) > 0) {
					popje = PrecisionUtils.doubleConvert(popje + je);
					zke = PrecisionUtils.doubleConvert(zke - je);
				} else {
					popje = PrecisionUtils.doubleConvert(popje + zke);
					zke = 0;
				}
				if (zke <= 0.0) {
					zke = 0.0;
				}

				calcitems.setExistpop(true);
				OrderSellPopBean pop = addSellPopDetail(true, sell, zke, rule.getItem().getPoplsjzkfd(), popmsg);
				pop.setPop_qty(sl);
				// The remaining quantity is reduced only under a positive limit, so an unlimited
				// maxsl of -1 is never decremented.
				if (maxsl > 0) {
					maxsl = PrecisionUtils.doubleConvert(maxsl - sl);
				}

				// 重新统计明细折扣金额
				sell.countDiscount();
			}
		}

		// Without any "7" row there is nothing to exchange, so no payment is added and false is
		// returned.
		if (!havehg) {
			return false;
		}

		// In these calc modes only the pop details above are kept, and true is returned without
		// checking balance or adding a payment.
		if ("3".equals(calc_out.getCalc_mode()) || "6".equals(calc_out.getCalc_mode()) || "7".equals(calc_out.getCalc_mode()) || "7".equals(calc_out.getCalc_mode())) {
			return true;
		}

		List<OrderSellPayBean> sellpays = order.getSell_payments();
		if (sellpays == null) {
			sellpays = new ArrayList<OrderSellPayBean>();
			order.setSell_payments(sellpays);
		}

		// 计算换购券余额是否够
		if (payamount > 0.0) {
			double balance = 0.0;
			// The balance is summed over all returned accounts. Any failure is only printed and
			// leaves balance at 0, which then fails the check below unless this is a BACK
			// recalculation.
			try {
				JSONArray array = getAccountDetail(order, order.getEnt_id(), order.getChannel(), order.getConsumers_id(), StringUtils.isEmpty(pay.getPay_type()) ? "01" : pay.getPay_type(),
					StringUtils.isEmpty(pay.getCop_type()) ? "0101" : pay.getCop_type(), "0", pay.getPay_code(), "6");
				if (array != null && array.size() > 0) {
					for (int i = 0; i < array.size(); i++) {
						JSONObject json = array.getJSONObject(i);
						balance += json.getDouble("balance");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 换购券金额不够，不可换购
			// 原单退货重算时不检查余额
			if (balance >= payamount || "BACK".equalsIgnoreCase(calc_out.getBack_recalc())) {
				OrderSellPayBean sellpay = new OrderSellPayBean();
				sellpay.setRowno(sellpays.size() + 1);
				sellpay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
				sellpay.setFlag("0");
				sellpay.setPaytype("DK"); // 抵扣
				sellpay.setPaycode(pay.getPay_code());
				sellpay.setPayname(pay.getPay_name());
				// The rate is the share of the paid amount that counts as discount, kept to 8
				// decimals. For example, popje 10 over payamount 20 gives 0.5, and payamount is
				// positive here.
				sellpay.setRate(PrecisionUtils.doubleConvert(popje / payamount, 8));
				sellpay.setAmount(payamount);
				sellpay.setMoney(popje);
				sellpay.setCoptype(StringUtils.isEmpty(pay.getCop_type()) ? "0101" : pay.getCop_type());
				sellpay.setCoupon_group(StringUtils.isEmpty(pay.getPay_type()) ? "01" : pay.getPay_type());
				sellpay.setConsumers_id(order.getConsumers_id());
				sellpays.add(sellpay);

				// 换购商品分摊抵扣金额
				double ftje = 0.0;
				for (int j = 0; j < calcitems.getItemsCount(); j++) {
					OrderSellDetailBean sg = calcitems.getItemsSellBean(j);
					if (!"7".equals(sg.getFlag())) {
						continue;
					}

					// Once a positive popje has been fully allotted, the remaining rows get no
					// coupon use.
					if (PrecisionUtils.doubleCompare(popje, 0.0, 2) > 0 && popje - ftje <= 0.0) {
						continue;
					}

					double scale = 1.0;
					double maxje = PrecisionUtils.doubleConvert(sg.getSale_amount() * scale);
					double payje = PrecisionUtils.doubleConvert(popje - ftje);
					// 每行最多分摊本行金额，最后一行接收剩余
					if (PrecisionUtils.doubleCompare(payje, maxje, 2) > 0 && j != calcitems.getItemsCount() - 1) {
						payje = maxje;
					}

					if (PrecisionUtils.doubleCompare(popje, 0.0, 2) <= 0 || payje > 0.0) {
						// The allotment is further clamped so pays allotted to the row never
						// exceed its sale amount. For example, sale 50 with 45 already allotted
						// turns 8 into 5.
						if (sg.getSale_amount() - (sg.calcAllotPay() + payje) < 0.0) {
							payje = PrecisionUtils.doubleConvert(sg.getSale_amount() - sg.calcAllotPay(), 2);
						}

						List<OrderCopUsesAllotBean> coupon_uses = sg.getCoupon_uses();
						if (coupon_uses == null) {
							coupon_uses = new ArrayList<OrderCopUsesAllotBean>();
							sg.setCoupon_uses(coupon_uses);
						}

						OrderCopUsesAllotBean use = new OrderCopUsesAllotBean();
						use.setPay_rowno(sellpay.getRowno());
						use.setPay_code(sellpay.getPaycode());
						use.setCoupon_group(sellpay.getCoupon_group());
						use.setCoupon_type(sellpay.getCoptype());
						use.setCoupon_class(sellpay.getCoupon_is_cash());
						use.setAmount(payje);
						use.setOriamount(payamount);
						use.setEvent_id(rule.getEvent().getEid());
						use.setPolicy_id(rule.getPolicy().getPid());
						use.setPolicy_symbol(rule.getPolicy().getPsymbol());
						use.setRownoid(sellpay.getRownoid());
						coupon_uses.add(use);
					}

					// 更新分摊金额
					ftje += payje;
				}
			} else if (balance < payamount) { // 余额不够
				// A short balance outside BACK recalculation aborts the calculation with
				// ServiceException code "10000".
				throw new ServiceException("10000", "[ 账户余额不够不能换购! ]");
			}
		}
		// The result is also true when payamount is 0, in which case no payment row is added.
		havepay = true;
		return havepay;
	}


	/**
	 * 获取会员账户信息
	 *
	 * @throws Exception
	 */
	protected JSONArray getAccountDetail(OrderMainBean calc_order, long ent_id, String channel_id, String consumers_id, String coupon_group, String coupon_type, String accnt_no,
	                                     String paycode, String status) throws Exception {
		JSONObject param = new JSONObject();
		param.put("ent_id", ent_id);
		param.put("channel_id", channel_id == null ? "" : channel_id);
		param.put("cid", consumers_id);
		param.put("group_id", coupon_group);
		param.put("type_id", coupon_type);
		param.put("paycode", paycode);
		param.put("status", StringUtils.isEmpty(status) ? "6" : status);
		// The account query asks for a single page of up to 9999 accounts.
		param.put("page_no", 1);
		param.put("page_size", 9999);

		// 扣券
		if ("5".equals(status) || "7".equals(status)) {
			param.put("src_orderno", calc_order.getOriginal_billno());
			param.put("src_buid", calc_order.getMarket());
		}

		String paramstr = param.toJSONString();
		ServiceResponse response = AccntAccessImpl.getInstance().get(ent_id, paramstr);

		Object obj = response.getData();
		JSONArray array = null;
		// The response data may be an object holding cust_accnts or an array of accounts. Any
		// other shape leaves the result null.
		if (obj != null) {
			if (obj instanceof JSONObject) {
				param = (JSONObject) obj;
				if (param.containsKey("cust_accnts")) {
					array = param.getJSONArray("cust_accnts");
				}
			} else if (obj instanceof JSONArray) {
				array = (JSONArray) obj;
			}
		}

		// For group "01" with a point service configured, a synthetic account whose balance is the
		// point total is appended. A null result is turned into a new array first, so
		// calcPayResult's sum includes points.
		if ("01".equals(coupon_group) && !StringUtils.isEmpty(this.calcConfig.getPointService())) {
			ExtPointService svr = SpringBeanFactory.getBean(this.calcConfig.getPointService(), ExtPointService.class);
			double jf = svr.get(this.calcConfig.getPointService(), channel_id, consumers_id, JSON.parseObject(paramstr));

			JSONObject json = new JSONObject();
			json.put("group_id", "01");
			json.put("type_id", "JFXF");
			json.put("type_name", "积分余额");
			json.put("balance", jf);
			json.put("eff_date", new Date());
			json.put("exp_date", new Date());
			json.put("accnt_no", "0");

			if (array == null) {
				array = new JSONArray();
			}
			array.add(json);
		}

		return array;
	}
}
