package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.calc.CommonCalc;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponGainBean;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.order.OrderCopGainAllotBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

public class SaleReturnBase extends PromotionImpl {
	private boolean theAccntTypeisCanBeUse(JSONObject useaccnt, String kh_accnt_group,
			String kh_accnt_type) {
		
		String point_usemode = useaccnt.getString("point_usemode");
		String type_id = useaccnt.getString("type_id");
		
		if (StringUtils.isEmpty(point_usemode)) {
			// With no point_usemode the account only matches when its type equals type_id,
			// ignoring case.
			if(kh_accnt_type.equalsIgnoreCase(type_id))
				return true;
			return false;
		}
		
		if (point_usemode.equalsIgnoreCase("Y") || point_usemode.equalsIgnoreCase("N")
				|| point_usemode.equalsIgnoreCase("H"))
			return true;

		// Otherwise the account matches when point_usemode appears as a substring of the customer
		// account type.
		if (kh_accnt_type.indexOf(point_usemode) > -1)
			return true;

		return false;
	}

	protected boolean isSamePayment(OrderSellPayBean pay1, OrderSellPayBean pay2) {
		if (!StringUtils.isEmpty(pay1.getConsumers_id())
				&& !StringUtils.isEmpty(pay2.getConsumers_id())) {
			if (!pay1.getConsumers_id().equalsIgnoreCase(pay2.getConsumers_id()))
				return false;
		}

		if (!pay1.getPaytype().equalsIgnoreCase(pay2.getPaytype())
				|| !pay1.getPaycode().equalsIgnoreCase(pay2.getPaycode()))
			return false;

		// Payments on different rows only count as the same when neither carries change above zero
		// at two decimals.
		if (!pay1.getRownoid().equalsIgnoreCase(pay2.getRownoid())) {
			if (PrecisionUtils.doubleCompare(pay1.getOverage(), 0, 2) > 0
					|| PrecisionUtils.doubleCompare(pay2.getOverage(), 0, 2) > 0)
				return false;
		}

		// Without a coupon group or type on pay1 the match ends here, so coupon fields are
		// compared only for coupon payments.
		if (StringUtils.isEmpty(pay1.getCoupon_group()) || StringUtils.isEmpty(pay1.getCoptype()))
			return true;

		if (!pay1.getCoupon_group().equalsIgnoreCase(pay2.getCoupon_group())
				|| !pay1.getCoptype().equalsIgnoreCase(pay2.getCoptype()))
			return false;

		// When either side has a real payno (non-empty and not "0"), pay1 must have one and both
		// must be equal.
		if ((!StringUtils.isEmpty(pay1.getPayno()) && !"0".equals(pay1.getPayno()))
				|| (!StringUtils.isEmpty(pay2.getPayno()) && !"0".equals(pay2.getPayno()))) {
			if (!StringUtils.isEmpty(pay1.getPayno()) && !"0".equals(pay1.getPayno())) {
				if (!pay1.getPayno().equals(pay2.getPayno()))
					return false;
			} else {
				return false;
			}
		}

		return true;
	}

	protected boolean isUseCouponPay(OrderSellPayBean pay) {
		if (StringUtils.isEmpty(pay.getConsumers_id()) || StringUtils.isEmpty(pay.getCoupon_group())
				|| StringUtils.isEmpty(pay.getCoptype()))
			return false;

		return true;
	}

	public boolean isDkGainPay(OrderSellPayBean pay) {
		if ("DK".equalsIgnoreCase(pay.getPaytype()) && "DK".equalsIgnoreCase(pay.getCoptype())) {
			return true;
		}

		return false;
	}

	protected Map<String, Double> getGainPayAmount(List<OrderSellDetailBean> items,
			List<OrderSellPayBean> sellpays) {
		Map<String, Double> map = new HashMap<String, Double>();
		for (OrderSellDetailBean item : items) {
			List<OrderCopUsesAllotBean> uses = item.getCoupon_uses();
			if (uses == null)
				continue;

			for (OrderCopUsesAllotBean use : uses) {
				for (OrderSellPayBean pay : sellpays) {
					if (StringUtils.isEmpty(pay.getRownoid())) {
						// Rows without a rownoid are matched on the numeric row number; the others
						// match on rownoid.
						if (pay.getRowno() == use.getPay_rowno() && isDkGainPay(pay)) {
							double je = 0;
							String key = pay.getPaycode();
							if (map.containsKey(key)) {
								je = map.get(key).doubleValue();
							}
							je = PrecisionUtils.doubleConvert(je + use.getOriamount());
							map.put(key, je);
						}
					} else {
						// A fresh unique id replaces each null rownoid, so a null on either side
						// never matches.
						if (nvl(pay.getRownoid(), String.valueOf(UniqueID.getUniqueID()))
								.equals(nvl(use.getRownoid(),
										String.valueOf(UniqueID.getUniqueID())))
								&& isDkGainPay(pay)) {
							double je = 0;
							String key = pay.getPaycode();
							if (map.containsKey(key)) {
								je = map.get(key).doubleValue();
							}
							je = PrecisionUtils.doubleConvert(je + use.getOriamount());
							map.put(key, je);
						}
					}
				}
			}
		}
		return map;
	}

	protected Map<String, Double> getUseCouponAmount(List<OrderSellDetailBean> items) {
		Map<String, Double> map = new HashMap<String, Double>();
		for (OrderSellDetailBean item : items) {
			List<OrderCopUsesAllotBean> uses = item.getCoupon_uses();
			if (uses == null)
				continue;

			for (OrderCopUsesAllotBean use : uses) {
				if (StringUtils.isEmpty(use.getCoupon_group())
						|| StringUtils.isEmpty(use.getCoupon_type()))
					continue;

				// Groups beginning with A or B and group 03 are left out of the coupon-use totals.
				if (use.getCoupon_group().startsWith("A") || use.getCoupon_group().startsWith("B")
						|| "03".equalsIgnoreCase(use.getCoupon_group()))
					continue;

				String key = use.getCoupon_group() + '-' + use.getCoupon_type();
				
				// Each key stores two totals: oriamount under the group-type key and amount under
				// the RMB- key, and the two are always put together so the pair stays consistent.
				String keyzs = "RMB-"+key; //放面值
				
				double je = 0;
				double zsje = 0;
				if (map.containsKey(key)) {
					je = map.get(key).doubleValue();
					zsje = map.get(keyzs).doubleValue();
				}
				je = PrecisionUtils.doubleConvert(je + use.getOriamount());
				zsje = PrecisionUtils.doubleConvert(zsje + use.getAmount());
				map.put(key, je);
				map.put(keyzs, zsje);
			}
		}
		return map;
	}

	protected Map<String, Double> getGainCouponAmount(List<OrderSellDetailBean> items) {
		Map<String, Double> map = new HashMap<String, Double>();
		for (OrderSellDetailBean item : items) {
			List<OrderCopGainAllotBean> allots = item.getCoupon_gains();
			if (allots == null)
				continue;

			for (OrderCopGainAllotBean allot : allots) {

				String key = allot.getCoupon_group() + '-' + allot.getCoupon_type();

				double je = 0;
				if (map.containsKey(key)) {
					je = map.get(key).doubleValue();
				}
				je = PrecisionUtils.doubleConvert(je + allot.getAmount());
				map.put(key, je);
			}
		}
		return map;
	}

	protected List<CalcOutputCouponGainBean> getGainCouponList(List<OrderSellDetailBean> items,
			Map<String, Double> already_back_gain) {
		List<CalcOutputCouponGainBean> gains = new ArrayList<CalcOutputCouponGainBean>();
		for (OrderSellDetailBean item : items) {
			List<OrderCopGainAllotBean> allots = item.getCoupon_gains();
			if (allots == null)
				continue;

			for (OrderCopGainAllotBean allot : allots) {
				CalcOutputCouponGainBean gain = null;
				for (CalcOutputCouponGainBean out : gains) {
					if (allot.getCoupon_group().equalsIgnoreCase(out.getCoupon_group())
							&& allot.getCoupon_type().equalsIgnoreCase(out.getCoupon_type())
							// 相同的券组,券类型,相同的券账号才累计
							&& (!isValidAccount(allot.getCoupon_account()) || allot
									.getCoupon_account().equalsIgnoreCase(out.getAccount()))) {
						gain = out;
						break;
					}
				}

				if (gain != null) {
					gain.setAmount(PrecisionUtils.doubleConvert(gain.getAmount()
							+ allot.getAmount()));
					// Face value follows the amount only for a valid account and is zero
					// otherwise.
					if (isValidAccount(gain.getAccount())) {
						gain.setFace_value(gain.getAmount());
					} else {
						gain.setFace_value(0);
					}
				} else {
					CalcOutputCouponGainBean copgain = new CalcOutputCouponGainBean();
					copgain.setCoupon_group(allot.getCoupon_group());
					copgain.setCoupon_type(allot.getCoupon_type());
					copgain.setCoupon_class(allot.getCoupon_class());
					copgain.setCoupon_name(allot.getCoupon_name());
					copgain.setAccount(allot.getCoupon_account());
					copgain.setAmount(allot.getAmount());
					if (isValidAccount(copgain.getAccount())) {
						copgain.setFace_value(copgain.getAmount());
					} else {
						copgain.setFace_value(0);
					}
					copgain.setGain_event_id(allot.getEvent_id());
					copgain.setGain_policy_id(allot.getPolicy_id());
					gains.add(copgain);
				}
			}
		}

		// 按照券组、券类型、金额降序
		Collections.sort(gains, new Comparator<CalcOutputCouponGainBean>() {
			@Override
			public int compare(CalcOutputCouponGainBean o1, CalcOutputCouponGainBean o2) {
				// Group and type descend, then amount descends, so returned gains use up the
				// largest entries first.
				int n = o2.getCoupon_group().compareToIgnoreCase(o1.getCoupon_group());
				if (n != 0)
					return n;
				n = o2.getCoupon_type().compareToIgnoreCase(o1.getCoupon_type());
				if (n != 0)
					return n;

				if (o2.getAmount() > o1.getAmount())
					return 1;

				if (o2.getAmount() < o1.getAmount())
					return -1;

				return 0;
			}
		});

		// Already returned totals per group-type key are deducted from the sorted gains; fully
		// used entries are removed and i is stepped back so the next entry is not skipped.
		if (already_back_gain != null && already_back_gain.size() > 0) {
			for (String key : already_back_gain.keySet()) {
				double khje = already_back_gain.get(key).doubleValue();
				for (int i = 0; i < gains.size(); i++) {
					if (khje <= 0)
						break;

					CalcOutputCouponGainBean gain = gains.get(i);
					if (!key.equalsIgnoreCase(gain.getCoupon_group() + '-' + gain.getCoupon_type()))
						continue;

					if (gain.getAmount() > khje) {
						gain.setAmount(PrecisionUtils.doubleConvert(gain.getAmount() - khje));
						khje = 0;
					} else {
						khje = PrecisionUtils.doubleConvert(khje - gain.getAmount());
						gains.remove(i);
						i--;
					}
				}
			}
		}

		return gains;
	}

	protected OrderSellPayBean chargeReturnKHPay(List<OrderSellPayBean> pays, String paycode,
			String group, String coptype, EventCalcItemGroup itemgroup, OrderSellPayBean khp) {
		// An order-level return_mode overrides the configured mode and must parse as an integer.
		int returnMode = getCalcConfig().getReturnMode();
		if (!StringUtils.isEmpty(itemgroup.getOrder().getReturn_mode()))
			returnMode = Integer.valueOf(itemgroup.getOrder().getReturn_mode()).intValue();

		// 1.支付退款项，按照原销售支付顺序进行回补
		for (int i = 0; i < pays.size(); i++) {
			OrderSellPayBean pay = pays.get(i);
			// 排除已经被退回的金额,排除不能支付的退款项
			if ("3".equals(pay.getFlag()) || (pay.getMoney() <= 0 && !"SYTK".equalsIgnoreCase(pay.getPaycode())))
				continue;

			boolean exist = false;
			if (!StringUtils.isEmpty(paycode)) {
				if (paycode.equalsIgnoreCase(pay.getPaycode())) {
					exist = true;
					if (!StringUtils.isEmpty(group) && !group.equalsIgnoreCase(pay.getCoupon_group()))
						exist = false;
					if (!StringUtils.isEmpty(coptype) && !coptype.equalsIgnoreCase(pay.getCoptype()))
						exist = false;
				}
			} else {
				if (!StringUtils.isEmpty(pay.getConsumers_id())
						&& !StringUtils.isEmpty(pay.getCoupon_group())
						&& !StringUtils.isEmpty(pay.getCoptype())
						&& pay.getCoupon_group().equalsIgnoreCase(group)) {
					exist = true;
					// For group 02 only payments whose coupon_is_cash is Y or 2 qualify.
					if ("02".equals(group) && !"Y".equalsIgnoreCase(pay.getCoupon_is_cash())
							&& !"2".equalsIgnoreCase(pay.getCoupon_is_cash()))
						exist = false;
					// 这几类扣回,要确保券类型对应
					if ("YQKH".equalsIgnoreCase(khp.getPaytype())
							|| "YJKH".equalsIgnoreCase(khp.getPaytype())
							|| "FQKH".equalsIgnoreCase(khp.getPaytype())) {
						if (!StringUtils.isEmpty(coptype)
								&& coptype.equalsIgnoreCase(pay.getCoptype()))
							exist = true;
						else
							exist = false;
					}
					if ("JFKH".equalsIgnoreCase(khp.getPaytype()) && !StringUtils.isEmpty(coptype)) {
						if (coptype.equalsIgnoreCase(pay.getCoptype())) {
							exist = true;
						}
					}
				}
			}

			if (!exist)
				continue;

			if (pay.getRemain_charge() <= 0 && !"SYTK".equalsIgnoreCase(pay.getPaycode()))
				continue;

			// 单张券的回补
			boolean onebyone = false;
			// Offsetting goes coupon by coupon only when both group and coupon type are given.
			if (!StringUtils.isEmpty(group) && !StringUtils.isEmpty(coptype)) {
				onebyone = true;
			}

			// With a paycode the whole remaining khp money is offset against this one row;
			// otherwise the offset is capped by the row's remain_charge. In onebyone mode
			// remain_charge is divided by the row rate and compared with khp amount, so je is in
			// coupon units, e.g. remain 50 at rate 0.5 and amount 80 gives je 80.
			double je = !StringUtils.isEmpty(paycode) ? khp.getMoney()
					: onebyone ? Math.min(pay.getRemain_charge() / pay.getRate(), khp.getAmount())
							: Math.min(pay.getRemain_charge(), khp.getMoney());

			OrderSellPayBean oripay = null;

			// 原单为KHTK方式且退货模式不为3时,生成扣回补现的退款项
			if ("KHTK".equalsIgnoreCase(itemgroup.getOrder().getOriginal_mode())
					&& returnMode != 3) {
				oripay = pay;
				// 扣回的钱从sellpay里面去
				// 对应的分摊项也要减掉
				pay.setMoney(PrecisionUtils.doubleConvert(pay.getMoney() - je));
				pay.setAmount(PrecisionUtils.doubleConvert(pay.getMoney() / pay.getRate()));

				// 扣掉退款金额,需要重新分配
				EventCalcItemGroup newgroup = this.getAllotUseItemGroup(itemgroup.getOrder(), oripay, true);
				if (newgroup.getItemsCount() <= 0) {
					newgroup = this.getAllotAllItemGroup(itemgroup.getOrder());
				}
				this.allotReturnKHPay(oripay, newgroup);

				String khcode = pay.getPaycode();

				pay = null;

				// 找到以前生成的扣回退款项
				for (OrderSellPayBean p : pays) {
					if (!"0".equals(p.getFlag()))
						continue;

					if ((!"KHTK".equalsIgnoreCase(p.getPaytype()))
							|| !khcode.equalsIgnoreCase(p.getPaycode()))
						continue;

					// 券组需一致
					if ((!StringUtils.isEmpty(khp.getCoupon_group()) && khp.getCoupon_group()
							.equalsIgnoreCase(p.getCoupon_group()))
							|| (StringUtils.isEmpty(khp.getCoupon_group()) && StringUtils.isEmpty(p
									.getCoupon_group()))) {
					} else
						continue;

					if ((!StringUtils.isEmpty(khp.getCoptype()) && khp.getCoptype()
							.equalsIgnoreCase(p.getCoptype()))
							|| (StringUtils.isEmpty(khp.getCoptype()) && StringUtils.isEmpty(p
									.getCoptype()))) {
					} else
						continue;

					pay = p;
					break;
				}

				if (pay != null) {
					pay.setMoney(PrecisionUtils.doubleConvert(pay.getMoney() + je));
					pay.setAmount(PrecisionUtils.doubleConvert(pay.getMoney() / pay.getRate()));

					pay.setRemain_charge(pay.getMoney());

					newgroup = this.getAllotUseItemGroup(itemgroup.getOrder(), pay, true);
					if (newgroup.getItemsCount() <= 0) {
						newgroup = this.getAllotAllItemGroup(itemgroup.getOrder());
					}
					this.allotReturnKHPay(pay, newgroup);
				} else {
					// No earlier KHTK row exists, so one is cloned from the original payment with
					// the customer id cleared and rowno set to its new list position.
					pay = (OrderSellPayBean) oripay.clone();
					pay.setConsumers_id(null); // 扣回补现的项上面要清除顾客ID
					pay.setCoupon_group(khp.getCoupon_group());
					pay.setCoptype(khp.getCoptype());
					pay.setFlag("0");
					pay.setMoney(je);
					pay.setAmount(PrecisionUtils.doubleConvert(pay.getMoney() / pay.getRate()));
					pay.setRemain_charge(pay.getMoney());
					pay.setPaytype("KHTK");
					pay.setPaycode(khcode);
					pay.setPayname("扣回补现");
					pay.setPaymemo("虚拟退款项,用来冲抵扣回,不实际退款给顾客");
					pays.add(pay);
					pay.setRowno(pays.size());

					// 重新分摊扣回的退款金额
					this.allotReturnKHPay(pay, newgroup);
				}
			}

			OrderSellPayBean khpay = (OrderSellPayBean) khp.clone();
			double khamount = PrecisionUtils.doubleConvert(je / khp.getRate());
			// When je equals the whole remaining money, the stored amount is reused instead of je
			// divided by rate, so no rounding remainder is left in khp amount.
			if (PrecisionUtils.doubleCompare(je, khp.getMoney(), 2) == 0) {
				khamount = khp.getAmount();
			}
			khpay.setMoney(0 - je);
			khpay.setAmount(0 - khamount);

			// In onebyone mode je is a coupon amount, so money is rebuilt from the paying row's
			// rate: je 80 at rate 0.5 gives money -40.
			if (onebyone) { // 单张券一张张分摊的时候,金额以人民币计算
				khpay.setRate(pay.getRate());
				khpay.setAmount(0 - je);
				khpay.setMoney(0 - PrecisionUtils.doubleConvert(je * khpay.getRate()));
			}
			khpay.setFlag("3");
			khpay.setPaycode(pay.getPaycode());
			String desc = "被第[" + pay.getRowno() + "]行的退款项抵扣";
			if (StringUtils.isEmpty(khpay.getPaymemo()))
				khpay.setPaymemo(desc);
			else
				khpay.setPaymemo(khpay.getPaymemo() + ';' + desc);
			khpay.setCoupon_trace_seqno(pay.getRowno());
			pays.add(khpay);
			khpay.setRowno(pays.size());

			// 分摊扣回的退款项
			this.allotReturnKHPay(khpay, itemgroup);

			// Remain_charge is reduced on the original row, not on the virtual KHTK row that pay
			// may now point to; khpay money is negative, so adding it subtracts.
			if (oripay != null)
				pay = oripay;

			pay.setRemain_charge(PrecisionUtils.doubleConvert(pay.getRemain_charge()
					+ khpay.getMoney()));

			// 剩余还需要扣回的钱
			je = PrecisionUtils.doubleConvert(khp.getMoney() - je);
			khp.setMoney(je);
			khp.setAmount(khp.getAmount() - khamount);

			// Stops as soon as the whole offset is covered; otherwise later rows in original sale
			// order take the rest.
			if (je <= 0)
				break;
		}

		// 2.如果没有找到，则在原单没有的项,进行扣回
		if (!StringUtils.isEmpty(paycode) && khp.getMoney() > 0) {
			// 剩余还需要扣回的钱
			double je = khp.getMoney();
			OrderSellPayBean khpay = (OrderSellPayBean) khp.clone();
			double khamount = PrecisionUtils.doubleConvert(je / khp.getRate());
			if (PrecisionUtils.doubleCompare(je, khp.getMoney(), 2) == 0) {
				khamount = khp.getAmount();
			}
			khpay.setMoney(0 - je);
			khpay.setAmount(0 - khamount);
			khpay.setFlag("3");
			khpay.setPaycode(paycode);
			String desc = "没有退款项可供抵扣";
			if (StringUtils.isEmpty(khpay.getPaymemo()))
				khpay.setPaymemo(desc);
			else
				khpay.setPaymemo(khpay.getPaymemo() + ';' + desc);
			pays.add(khpay);
			khpay.setRowno(pays.size());

			// 分摊扣回的退款项
			this.allotReturnKHPay(khpay, itemgroup);

			// 已全部扣回
			khp.setMoney(0);
			khp.setAmount(0);
		}

		return khp;
	}

	/**
	 * A new offset row has rate 1 so amount equals money, and a fresh rownoid so it never matches
	 * an existing row id.
	 */
	protected OrderSellPayBean createReturnKHPay(String type, String name, String desc, double je) {
		OrderSellPayBean pay = new OrderSellPayBean();
		pay.setFlag("3");
		pay.setPaytype(type);
		pay.setPaycode(type);
		pay.setPayname(name);
		pay.setPaymemo(desc);
		pay.setRate(1);
		pay.setAmount(PrecisionUtils.doubleConvert(je));
		pay.setMoney(PrecisionUtils.doubleConvert(je));
		pay.setRownoid(String.valueOf(UniqueID.getUniqueID()));
		return pay;
	}

	/**
	 * 把退款项按照行项进行分摊
	 */
	protected void allotReturnKHPay(OrderSellPayBean pay, EventCalcItemGroup itemgroup) {
		// 非找零金额被平分到各个明细项
		double ftzje = pay.getMoney() - pay.getOverage();
		if (PrecisionUtils.doubleCompare(ftzje, 0, 2) == 0)
			ftzje = pay.getAmount() - pay.getOverage();

		// 商品项排序后再分配
		CommonCalc.allotSortItems(itemgroup);

		double ftje = 0; // 已经分摊的金额
		for (int i = 0; i < itemgroup.getItemsCount(); i++) {
			OrderSellDetailBean sg = itemgroup.getItemsSellBean(i);
			List<OrderCopUsesAllotBean> coupon_uses = sg.getCoupon_uses();
			if (coupon_uses == null) {
				coupon_uses = new ArrayList<OrderCopUsesAllotBean>();
				sg.setCoupon_uses(coupon_uses);
			}

			double je = 0;
			// The last item takes the remainder, so the shares add up exactly to the total despite
			// per-line rounding; ftje sums absolute values and the sign is put back here.
			if (i == itemgroup.getItemsCount() - 1) // 最后一个商品项上余额全部摊完
				je = PrecisionUtils.doubleConvert((Math.abs(ftzje) - ftje)
						* (ftzje < 0 ? -1 : 1));
			else // 每行计算结果均按照支付的比率进行分摊
				je = PrecisionUtils.doubleConvert(ftzje
						* (itemgroup.getItemsCalcCjj(i) / itemgroup.getHjcjj()));
			ftje = PrecisionUtils.doubleConvert(ftje + Math.abs(je)); // 记录每行的绝对值
			// Marks the payment as allocated, so it is not merged into a later allocation.
			pay.setAlready_allot(true); // 本次卷已经分账，下次分账就不合进来

			OrderCopUsesAllotBean use = new OrderCopUsesAllotBean();
			use.setPay_rowno(pay.getRowno());
			use.setRownoid(pay.getRownoid());
			use.setPay_code(pay.getPaycode());
			use.setCoupon_group(pay.getCoupon_group());
			use.setCoupon_type(pay.getCoptype());
			use.setCoupon_class(pay.getCoupon_is_cash());
			use.setEvent_id(pay.getCoupon_event_id());
			use.setPolicy_id(pay.getCoupon_policy_id());
			use.setRownoid(pay.getRownoid());
			if (PrecisionUtils.doubleCompare(pay.getMoney(), 0, 2) == 0) {
				use.setOriamount(je);
				use.setAmount(0);
			} else {
				use.setAmount(je);
				// Oriamount scales the money share back to pay units: a share of 30 from money 60
				// and amount 120 gives 60.
				use.setOriamount(PrecisionUtils.doubleConvert(je / pay.getMoney()
						* pay.getAmount()));
			}
			// Every payment type ending in KH, and KHTK itself, stamps its type as the offset flag
			// on the allocation.
			if (pay.getPaytype().endsWith("KH")) {
				use.setKhflag(pay.getPaytype());
			}

			// 匹配扣回
			if (pay.getPaytype().equalsIgnoreCase("KHTK")) {
				use.setKhflag(pay.getPaytype());
			}

			use.setFlag(pay.getFlag());
			coupon_uses.add(use);
		}
	}

}
