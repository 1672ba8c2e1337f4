package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponGainBean;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.order.OrderCopGainAllotBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.intf.SaleReturnService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

public class SaleReturnImpl extends PromotionImpl implements SaleReturnService {

	private boolean theAccntTypeisCanBeUse(JSONObject useaccnt, String kh_accnt_group, String kh_accnt_type) {
		String point_usemode = useaccnt.getString("point_usemode");// 账户可用类型
		String type_id = useaccnt.getString("type_id");

		if (StringUtils.isEmpty(point_usemode)) {
			// 普通账户与活动积分只能自用
			if (kh_accnt_type.equalsIgnoreCase(type_id)) {
				return true;
			} else {
				return false;
			}
		} else if (point_usemode.equalsIgnoreCase("Y") || point_usemode.equalsIgnoreCase("N")
				|| point_usemode.equalsIgnoreCase("H")) {
			return true;

		} else {
			// 其他可用类型按字符串包含匹配
			if (kh_accnt_type.indexOf(point_usemode) > -1) {
				return true;
			} else {
				return false;
			}
		}

	}

	protected boolean isSamePayment(OrderSellPayBean pay1, OrderSellPayBean pay2) {

		if (!pay1.getPaytype().equalsIgnoreCase(pay2.getPaytype())
				|| !pay1.getPaycode().equalsIgnoreCase(pay2.getPaycode())) {

			return false;
		}

		if (StringUtils.isEmpty(pay1.getCoupon_group()) || StringUtils.isEmpty(pay1.getCoptype())) {
			// 非卡券付款方式
			return true;
		}

		if (!pay1.getCoupon_group().equalsIgnoreCase(pay2.getCoupon_group())
				|| !pay1.getCoptype().equalsIgnoreCase(pay2.getCoptype())) {
			return false;
		}

		if ((StringUtils.isEmpty(pay1.getPayno()) || "0".equals(pay1.getPayno()))
				&& (StringUtils.isEmpty(pay2.getPayno()) || "0".equals(pay2.getPayno()))) {
			// 卡券付款未指定Payno
			return true;
		}

		if (!StringUtils.isEmpty(pay1.getPayno()) && !"0".equals(pay1.getPayno())) {
			if (pay1.getPayno().equals(pay2.getPayno())) {
				return true;
			}
		}

		return false;
	}

	protected boolean isUseCouponPay(OrderSellPayBean pay) {
		if (StringUtils.isEmpty(pay.getConsumers_id()) || StringUtils.isEmpty(pay.getCoupon_group())
				|| StringUtils.isEmpty(pay.getCoptype())) {
			// 非卡券付款方式
			return false;
		}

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
			if (uses == null) {
				continue;
			}

			for (OrderCopUsesAllotBean use : uses) {

				for (OrderSellPayBean pay : sellpays) {

					if (StringUtils.isEmpty(pay.getRownoid())) {
						// Pays without a rownoid are matched to coupon uses by their numeric row
						// number instead.
						if (pay.getRowno() != use.getPay_rowno()) {
							continue;
						}
					} else {
						// A blank rownoid on either side is replaced by a fresh unique id, so two
						// blank ids never compare equal and a blank use never matches.
						if (!nvl(pay.getRownoid(), String.valueOf(UniqueID.getUniqueID()))
								.equals(nvl(use.getRownoid(), String.valueOf(UniqueID.getUniqueID())))) {
							continue;
						}
					}

					if (!isDkGainPay(pay)) {
						continue;
					}

					double je = 0;
					String key = pay.getPaycode();
					if (map.containsKey(key)) {
						je = map.get(key);
					}

					je = PrecisionUtils.doubleConvert(je + use.getOriamount());

					map.put(key, je);
				}
			}
		}

		return map;
	}

	protected Map<String, Double> getUseCouponAmount(List<OrderSellDetailBean> items) {

		Map<String, Double> map = new HashMap<String, Double>();

		for (OrderSellDetailBean item : items) {
			List<OrderCopUsesAllotBean> uses = item.getCoupon_uses();
			if (uses == null) {
				continue;
			}

			for (OrderCopUsesAllotBean use : uses) {
				if (StringUtils.isEmpty(use.getCoupon_group()) || StringUtils.isEmpty(use.getCoupon_type())) {
					continue;
				}

				// Groups starting with "A" or "B", and group "03", are left out of the totals
				// entirely.
				if (use.getCoupon_group().startsWith("A") || use.getCoupon_group().startsWith("B")
						|| "03".equalsIgnoreCase(use.getCoupon_group())) {
					continue;
				}

				String key = use.getCoupon_group() + "-" + use.getCoupon_type();
				// The plain key sums original amounts (oriamount) and the "RMB-" key sums settled
				// amounts (amount) for the same coupon group and type.
				String keyzs = "RMB-" + key;

				double je = 0;
				double zsje = 0;

				if (map.containsKey(key)) {
					je = map.get(key);
					// The "RMB-" entry is always written together with its plain key, so when the
					// plain key exists the paired entry exists too.
					zsje = map.get(keyzs);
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
			if (allots == null) {
				continue;
			}

			for (OrderCopGainAllotBean allot : allots) {

				String key = allot.getCoupon_group() + "-" + allot.getCoupon_type();

				double je = 0;
				if (map.containsKey(key)) {
					je = map.get(key);
				}

				je = PrecisionUtils.doubleConvert(je + allot.getAmount());

				map.put(key, je);
			}
		}

		// 按积分精度规则对每个积分账户单独处理
		for (String key : map.keySet()) {

			// Keys are built as group + "-" + type, so the text before the first "-" is the coupon
			// group; only group "01" gets the rounding below.
			int sep = key.indexOf("-");
			String cop_group = key.substring(0, sep);

			if (!"01".equals(cop_group)) {
				continue;
			}

			// An unrecognised mode keeps jd = 1, flag = 1 and add = 0, which rounds half-up to
			// whole units.
			String jfjdmode = calcConfig.getJfjdmode();

			double jd = 1;
			int flag = 1;
			double add = 0;

			if ("0".equals(jfjdmode)) {
				// 四舍五入精确到2位小数
				jd = 0.01;
				flag = 1;
			} else if ("1".equals(jfjdmode)) {
				// 四舍五入精确到1位小数
				jd = 0.1;
				flag = 1;
			} else if ("2".equals(jfjdmode)) {
				// 四舍五去精确到1位小数
				jd = 0.1;
				flag = 0;
			} else if ("3".equals(jfjdmode)) {
				// 四舍五入精确到个位
				jd = 1;
				flag = 1;
			} else if ("4".equals(jfjdmode)) {
				// 四舍五去精确到个位
				jd = 1;
				flag = 0;
			} else if ("5".equals(jfjdmode)) {
				// 进位到1个小数位
				add = 0.09;
				jd = 0.1;
				flag = 0;
			} else if ("6".equals(jfjdmode)) {
				// 进位到个位
				add = 0.9;
				jd = 1;
				flag = 0;
			}

			int dec = PrecisionUtils.getDoubleScale(jd);

			double je = map.get(key);

			je = PrecisionUtils.doubleConvert(je + add, dec, flag);

			map.put(key, je);
		}

		return map;
	}

	protected List<CalcOutputCouponGainBean> getGainCouponList(List<OrderSellDetailBean> items,
			Map<String, Double> already_back_gain) {

		List<CalcOutputCouponGainBean> gains = new ArrayList<CalcOutputCouponGainBean>();

		for (OrderSellDetailBean item : items) {
			List<OrderCopGainAllotBean> allots = item.getCoupon_gains();
			if (allots == null) {
				continue;
			}

			for (OrderCopGainAllotBean allot : allots) {

				CalcOutputCouponGainBean gain = null;
				for (CalcOutputCouponGainBean out : gains) {
					if (!allot.getCoupon_group().equalsIgnoreCase(out.getCoupon_group())
							|| !allot.getCoupon_type().equalsIgnoreCase(out.getCoupon_type())) {
						continue;
					}

					// Gains without a valid account merge into the first entry of the same group
					// and type; gains with a valid account merge only with an entry holding the
					// same account.
					if (!isValidAccount(allot.getCoupon_account())) {
						// 有效账户的券按账户区分,无账户的同类型券合并为一条
						gain = out;
						break;
					}

					if (allot.getCoupon_account().equalsIgnoreCase(out.getAccount())) {
						gain = out;
						break;
					}
				}

				if (gain != null) {
					gain.setAmount(PrecisionUtils.doubleConvert(gain.getAmount() + allot.getAmount()));
					// Face value follows the amount only for gains tied to a valid account; pooled
					// gains carry a face value of 0.
					if (isValidAccount(gain.getAccount())) {
						gain.setFace_value(gain.getAmount());
					} else {
						gain.setFace_value(0d);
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
						copgain.setFace_value(0d);
					}

					copgain.setGain_event_id(allot.getEvent_id());
					copgain.setGain_policy_id(allot.getPolicy_id());
					gains.add(copgain);
				}
			}
		}

		// 按卡券组、卡券类型降序,金额从大到小排序
		Collections.sort(gains, new Comparator<CalcOutputCouponGainBean>() {

			@Override
			public int compare(CalcOutputCouponGainBean o1, CalcOutputCouponGainBean o2) {
				int n = o2.getCoupon_group().compareToIgnoreCase(o1.getCoupon_group());
				if (n != 0) {
					return n;
				}

				n = o2.getCoupon_type().compareToIgnoreCase(o1.getCoupon_type());
				if (n != 0) {
					return n;
				}

				if (o2.getAmount() > o1.getAmount()) {
					return 1;
				} else if (o2.getAmount() < o1.getAmount()) {
					return -1;
				}

				return 0;
			}
		});

		// 对已返还过的积分进行折减
		if (already_back_gain != null && already_back_gain.size() > 0) {
			for (String key : already_back_gain.keySet()) {
				double khje = already_back_gain.get(key);

				// An already-returned total is taken from matching gains in list order; a gain
				// that is fully used up is removed and the index stepped back so the next entry is
				// not skipped. Example: gains 50 and 30 with 60 already returned leave one gain of
				// 20.
				for (int i = 0; i < gains.size(); i++) {

					if (khje <= 0) {
						break;
					}

					CalcOutputCouponGainBean gain = gains.get(i);
					if (!key.equalsIgnoreCase(gain.getCoupon_group() + "-" + gain.getCoupon_type())) {
						continue;
					}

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

	protected OrderSellPayBean chargeReturnKHPay(List<OrderSellPayBean> pays, String paycode, String group,
			String coptype, EventCalcItemGroup itemgroup, OrderSellPayBean khp) {

		// The order's own return_mode, when set, overrides the configured mode and must parse as
		// an integer.
		int Return_mode = this.getCalcConfig().getReturnMode();
		if (!StringUtils.isEmpty(itemgroup.getOrder().getReturn_mode())) {
			Return_mode = Integer.valueOf(itemgroup.getOrder().getReturn_mode()).intValue();
		}

		for (int i = 0; i < pays.size(); i++) {
			OrderSellPayBean pay = pays.get(i);

			// Flag "3" marks deduction rows, including the ones this method appends, so they are
			// never treated as payments to deduct from.
			if ("3".equals(pay.getFlag())) {
				continue;
			}

			// 负数付款项不处理
			if (pay.getMoney() <= 0 && !"SYTK".equalsIgnoreCase(pay.getPaycode())) {
				continue;
			}

			boolean exist = false;

			if (!StringUtils.isEmpty(paycode)) {
				// 指定付款方式抵扣时,付款方式一致即抵扣
				if (paycode.equalsIgnoreCase(pay.getPaycode())) {
					exist = true;
				}
			} else {
				if (StringUtils.isEmpty(pay.getConsumers_id()) || StringUtils.isEmpty(pay.getCoupon_group())
						|| StringUtils.isEmpty(pay.getCoptype())) {
					// 非卡券
				} else if (pay.getCoupon_group().equalsIgnoreCase(group)) {
					// 同类型优惠券
					exist = true;

					// 02类券只抵扣coupon_is_cash为Y或2的付款项
					if ("02".equals(group)) {
						if (!"Y".equalsIgnoreCase(pay.getCoupon_is_cash())
								&& !"2".equalsIgnoreCase(pay.getCoupon_is_cash())) {
							exist = false;
						}
					}

					// 油券特殊处理,必须同类型油券才能抵扣
					if ("YQKH".equalsIgnoreCase(khp.getPaytype()) || "YJKH".equalsIgnoreCase(khp.getPaytype())) {
						if (!StringUtils.isEmpty(coptype) && coptype.equalsIgnoreCase(pay.getCoptype())) {
							exist = true;
						} else {
							exist = false;
						}
					}

					if ("FQKH".equalsIgnoreCase(khp.getPaytype()) || "JFKH".equalsIgnoreCase(khp.getPaytype())) {
						if (!StringUtils.isEmpty(coptype) && coptype.equalsIgnoreCase(pay.getCoptype())) {
							exist = true;
						}
					}

				}
			}

			if (exist) {
				// 只处理还有未抵扣余额的付款项
				if (pay.getRemain_charge() > 0 || "SYTK".equalsIgnoreCase(pay.getPaycode())) {

				} else {
					continue;// 只处理未被抵扣完的付款项,避免1退多,多个冲1个的情况
				}

				// 扣回金额
				double je = !StringUtils.isEmpty(paycode) ? khp.getMoney()
						: Math.min(pay.getRemain_charge(), khp.getMoney());

				// 冲销方式为补现方式
				OrderSellPayBean oripay = null;
				// KHTK with a return mode other than 3 shrinks the original payment by the
				// deducted amount and books it back onto a positive KHTK refund row, reusing one
				// of the same code, group and type or creating a virtual one.
				if ("KHTK".equalsIgnoreCase(itemgroup.getOrder().getOriginal_mode()) && Return_mode != 3) {
					// 补现:
					// 将退款项拆出来,
					// 添加一条正数付款项用来冲销退货付款项并且可以额外退款(现金)
					// 并将拆出来的钱还回到卡券上

					oripay = pay;

					oripay.setMoney(PrecisionUtils.doubleConvert(pay.getMoney() - je));
					oripay.setAmount(PrecisionUtils.doubleConvert(pay.getMoney() / pay.getRate()));

					EventCalcItemGroup newgroup = this.getAllotUseItemGroup(itemgroup.getOrder(), oripay, true);
					if (newgroup.getItemsCount() <= 0) {
						// 按整单分摊
						newgroup = this.getAllotAllItemGroup(itemgroup.getOrder());
					}

					this.allotReturnKHPay(oripay, newgroup);

					String khcode = pay.getPaycode();
					pay = null;
					for (OrderSellPayBean p : pays) {
						if (!"0".equals(p.getFlag()))
							continue;

						if (!"KHTK".equalsIgnoreCase(p.getPaytype()))
							continue;

						if (!khcode.equalsIgnoreCase(p.getPaycode())) {
							continue;
						}

						// 卡券处理
						if (!StringUtils.isEmpty(khp.getCoupon_group())
								&& khp.getCoupon_group().equalsIgnoreCase(p.getCoupon_group())
								|| StringUtils.isEmpty(khp.getCoupon_group())
										&& StringUtils.isEmpty(p.getCoupon_group())) {
						} else {
							continue;
						}

						if (!StringUtils.isEmpty(khp.getCoptype()) && khp.getCoptype().equalsIgnoreCase(p.getCoptype())
								|| StringUtils.isEmpty(khp.getCoptype()) && StringUtils.isEmpty(p.getCoptype())) {
							pay = p;
							break;
						}
					}

					if (pay != null) {
						// 找到匹配的退款项
						pay.setMoney(PrecisionUtils.doubleConvert(pay.getMoney() + je));
						pay.setAmount(PrecisionUtils.doubleConvert(pay.getMoney() / pay.getRate()));
						pay.setRemain_charge(pay.getMoney());

						newgroup = this.getAllotUseItemGroup(itemgroup.getOrder(), pay, true);
						if (newgroup.getItemsCount() <= 0) {
							// 按整单分摊
							newgroup = this.getAllotAllItemGroup(itemgroup.getOrder());
						}

						this.allotReturnKHPay(pay, newgroup);

					} else {
						// 未找到匹配的现金退款项
						// 添加一个新的正数退款项用来冲销负数退款项
						pay = (OrderSellPayBean) oripay.clone();

						pay.setConsumers_id(null);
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
						// Row numbers are the 1-based list position, so the new row must be added
						// before its rowno is read.
						pay.setRowno(pays.size());

						this.allotReturnKHPay(pay, newgroup);
					}
				}

				// 添加负数退款项用来冲销负数退款项
				OrderSellPayBean khpay = (OrderSellPayBean) khp.clone();
				double khamount = PrecisionUtils.doubleConvert(je / khp.getRate());
				// When the whole deduction is consumed, the original amount is copied so no
				// rounding residue remains from dividing money by rate.
				if (PrecisionUtils.doubleCompare(je, khp.getMoney(), 2) == 0) {
					khamount = khp.getAmount();
				}

				khpay.setMoney(0 - je);
				khpay.setAmount(0 - khamount);
				khpay.setFlag("3");
				khpay.setPaycode(pay.getPaycode());

				String desc = "被第[" + pay.getRowno() + "]行的退款项抵扣";
				if (StringUtils.isEmpty(khpay.getPaymemo())) {
					khpay.setPaymemo(desc);
				} else {
					khpay.setPaymemo(khpay.getPaymemo() + ";" + desc);
				}

				khpay.setCoupon_trace_seqno(pay.getRowno());

				pays.add(khpay);
				khpay.setRowno(pays.size());

				this.allotReturnKHPay(khpay, itemgroup);

				// 退款项被本次退货项扣回
				// 处理被扣回的正数付款项
				if (oripay != null) {
					pay = oripay;
				}

				pay.setRemain_charge(PrecisionUtils.doubleConvert(pay.getRemain_charge() - je));

				// 处理退货项的不足
				je = PrecisionUtils.doubleConvert(khp.getMoney() - je);
				khp.setMoney(je);
				khp.setAmount(khp.getAmount() - khamount);

				if (je <= 0) {
					// 该付款项处理完了,已经抵扣完了
					break;
				}
			}
		}

		// 可能会出现多退的情况
		if (!StringUtils.isEmpty(paycode) && khp.getMoney() > 0) {
			double je = khp.getMoney();

			// 添加负数退款项用来冲销负数退款项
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
			if (StringUtils.isEmpty(khpay.getPaymemo())) {
				khpay.setPaymemo(desc);
			} else {
				khpay.setPaymemo(khpay.getPaymemo() + ";" + desc);
			}

			pays.add(khpay);
			khpay.setRowno(pays.size());

			this.allotReturnKHPay(khpay, itemgroup);

			khp.setMoney(0);
			khp.setAmount(0);

		}

		return khp;

	}

	/**
	 * Builds a deduction row (flag "3") at rate 1, so amount equals money, with a fresh unique
	 * rownoid.
	 */
	protected OrderSellPayBean createReturnKHPay(String type, String name, String desc, double je) {

		OrderSellPayBean pay = new OrderSellPayBean();

		pay.setFlag("3");
		pay.setPaytype(type);
		pay.setPaycode(type);
		pay.setPayname(name);
		pay.setPaymemo(desc);
		pay.setRate(1d);
		pay.setAmount(PrecisionUtils.doubleConvert(je));
		pay.setMoney(PrecisionUtils.doubleConvert(je));
		pay.setRownoid(String.valueOf(UniqueID.getUniqueID()));

		return pay;
	}
}
