package com.calnotor.omp.event.calc;

import com.calnotor.ocp.common.component.BaseService;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.entity.calc.CalcConfig;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.event.EvtScopeItemBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

public class CommonCalc extends BaseService implements PromotionObjectIntf {

	protected EventCalcRule rule;

	CalcConfig calcConfig;

	/**
	 * 按照折上折模式计算，获取kord已有的优惠总金额
	 */
	protected double getUnzszLowerModeDiscount(boolean isonly, OrderMainBean ordermain, List<Integer> sellidx) {

		// 如果仅仅考虑当前正促销活动
		if (isonly) {
			double basezk = 0;
			for (int i = 0; i < ordermain.getSell_details().size(); i++) {

				OrderSellDetailBean sg = (OrderSellDetailBean) ordermain.getSell_details().get(i);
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
			return 0;
		}

		// 限制计入kord已有存量优惠计算的活动类型
		String[] unzsz = getCalcConfig().getUnzsz_etype().split(",");

		Map<String, Long> map = null;
		double basezk = 0;
		for (Integer i : sellidx) {
			OrderSellDetailBean sg = (OrderSellDetailBean) ordermain.getSell_details().get(i);
			if (sg.getPop_details() == null) {
				continue;
			}

			for (OrderSellPopBean pop : sg.getPop_details()) {
				if (StringUtils.isEmpty(pop.getPop_event_type())) {
					continue;
				}

				// Only the prefix before the first underscore of the event type is checked against
				// the configured list.
				String[] ss = pop.getPop_event_type().split("_");
				if (!Utils.stringArrayContainsKey(unzsz, ss[0], false)) {
					continue;
				}

				// Discounts from the current event are skipped so it never counts against itself.
				if (rule.getEvent().getEid() != pop.getPop_event_id()) {
					// 累积优惠金额
					if (pop.getDiscount_amount() > 0) {
						basezk = PrecisionUtils.doubleConvert(basezk + pop.getDiscount_amount());
					}

					// 如果有参加策略组的
					if (map == null) {
						map = new HashMap<String, Long>();
					}

					// Only the first event seen for each pop_select is kept. The map is used only
					// for its keys below.
					if (!StringUtils.isEmpty(pop.getPop_select()) && !map.containsKey(pop.getPop_select())) {
						map.put(pop.getPop_select(), pop.getPop_event_id());
					}
				}
			}
		}

		// 需要考虑活动组下的其它存量优惠
		if (map != null) {
			// Lines outside sellidx that share a strategy group with a counted discount also add
			// their discounts, so a whole group's existing discount is included.
			for (String selid : map.keySet()) {

				for (int j = 0; j < ordermain.getSell_details().size(); j++) {

					if (sellidx.contains(j)) {
						continue;
					}

					OrderSellDetailBean sell = (OrderSellDetailBean) ordermain.getSell_details().get(j);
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

	public static void allotSortItems(EventCalcItemGroup itemgroup, double popje) {
		// A group with fewer than two items has nothing to reorder.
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
				// Candidates are ranked by their price left after taking their share of popje, so
				// the item with the largest remainder ends up last; the last item later absorbs
				// the rounding difference, and a large remainder keeps it from going negative.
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
		// Only the two item maps trade places, and every other item keeps its position. Indexes
		// into the group taken before this call no longer point at the same items.
		if (m != n) {
			Map<String, Object> o1 = (Map<String, Object>) itemgroup.getItems().get(n);
			Map<String, Object> o2 = (Map<String, Object>) itemgroup.getItems().get(m);
			itemgroup.getItems().set(n, o2);
			itemgroup.getItems().set(m, o1);
		}
	}

	public static void allotSortItems(EventCalcItemGroup itemgroup) {
		// Passing -1 fails the popje > 0 checks, so items are ranked by sale amount alone.
		allotSortItems(itemgroup, -1);
	}

	// 获取请求item参与的分组分慨率百分比
	public static EvtScopeItemBean getAllotGroupPerc(EventCalcItemGroup itemgroup, int index) {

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
				// This stores the share on the itemgroup as a side effect, and allotScaleDiscount
				// reads it back. The first matching CUSTOM-SHARE group wins.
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

		EvtScopeItemBean sharegrp = null;
		if (rule != null)
			sharegrp = getAllotGroupPerc(itemgroup, index);

		double zke = 0;

		// 最后一个减去前面的
		if (index == itemgroup.getItemsCount() - 1) {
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
				// The price is scaled to the counted quantity. For example, list 100, combo
				// discount 10, qty 3 and calcsl 2 give (100-10)/3*2 = 60.
				calccjj = PrecisionUtils.doubleConvert((sg.getList_amount() - sg.Discountdelcomb()) / sg.getQty() * calcsl);
				calcpay = PrecisionUtils.doubleConvert((rule != null ? getItemAllotPay(sg) : sg.calcAllotPay()) / sg.getQty() * calcsl);
			}
			// A positive per-item cap from the group limits both the base amount and the sale
			// price used for the ratio.
			if (itemgroup.getItemsCalcCjj(index) > 0) {
				calczje = Math.min(calczje, itemgroup.getItemsCalcCjj(index));
				calccjj = Math.min(calccjj, itemgroup.getItemsCalcCjj(index));
			}

			if (sharegrp != null) {
				if (zsz) {
					// With a custom share group the ratio is taken against the group's condje at 4
					// decimals, then multiplied by the group share that getAllotGroupPerc stored
					// on the itemgroup.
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
			String[] limitnext = getCalcConfig().getLimitfindnext().split(",");
			// The event type is matched against the limitfindnext list with the third argument set
			// to true, while the unzsz lookup passes false.
			if (Utils.stringArrayContainsKey(limitnext, rule.getEvent().getEtype(), true)) {
				return true;
			}
		}
		return false;
	}

	// 根据不同的优惠法则计算优惠金额
	protected double calcSingleDiscountForPrcmode(String prcmode, double popje, OrderSellDetailBean sell, double sl) {
		return calcSingleDiscountForPrcmode(false, prcmode, popje, sell, sl);
	}
}
