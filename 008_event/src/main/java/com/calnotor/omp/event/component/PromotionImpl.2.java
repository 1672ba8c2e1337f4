package com.calnotor.omp.event.component;
import com.calnotor.ocp.common.annotation.CallTime;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.event.calc.EventRuleUtils;
import com.calnotor.omp.event.calc.OrderSceneUtils;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputGiftBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.calc.EventConstant;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.OrderSaveService;
import com.calnotor.omp.event.intf.PromotionService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

/**
 * Promotion calculation entry point; doCalc validates an order, optionally merges it with cached
 * calculation data, resolves rules per item, applies promotions and writes the result back to the
 * cache.
 */
public class PromotionImpl extends PromotionBatch implements PromotionService {

	// Main calculation flow: validates the order, restores cached calculation data when a bill id is given,
	// resolves item pop rules, handles exchange-order items, applies promotions and builds the calculation output.
	@CallTime(Service = "OMP")
	protected CalcOutputBean doCalc(String calc_mode, String calc_billid, String promotion_type, OrderMainBean order,
			String scene, ServiceResponse response) throws Exception {
		// Only calc_mode values "0" to "8" are accepted; anything else, including null, is
		// rejected before the order is touched.
		if (!"0".equals(calc_mode) && !"1".equals(calc_mode) && !"2".equals(calc_mode) && !"5".equals(calc_mode)
				&& !"3".equals(calc_mode) && !"4".equals(calc_mode) && !"6".equals(calc_mode) && !"7".equals(calc_mode)
				&& !"8".equals(calc_mode))
			throw new ServiceException("50005", "{0} [{1}] is invalid", new Object[] { "calc_mode", calc_mode });

		// Defaults are filled before validateBean so that an empty bill number, sale date or
		// invoice type does not fail validation.
		if (StringUtils.isEmpty(order.getBillno()))
			order.setBillno("0");

		if (StringUtils.isEmpty(order.getSale_date()))
			order.setSale_date(new Date());

		if (StringUtils.isEmpty(order.getInvoice_type()))
			order.setInvoice_type("1");

		AbstractEntityBean.validateBean(order, new String[0]);

		// An order with no sell details cannot be calculated; a null list and an empty list are
		// treated the same.
		if (order.getSell_details() == null || order.getSell_details().size() <= 0)
			throw new ServiceException("50004", "{0} [{1}] is empty", new Object[] { "", "sell_details" });

		OrderSellDetailBean sellitem;
		int i;
		boolean isextjjg;
		boolean isextyh;
		validateSellDetails(order.getSell_details());

		if (order.getSell_payments() != null)
			validateSellPayments(order.getSell_payments());

		long start_time = System.currentTimeMillis();
		long end_time;
		CalcOutputBean output = new CalcOutputBean();

		OrderMainBean calc_order = order;
		OrderMainBean cache_order = null;

		StringBuffer cache_timestamp = new StringBuffer();
		if (!StringUtils.isEmpty(calc_billid)) {
			// In the SINGLE scene with split caching, the header and the details are stored under
			// separate keys. The details live in segments keyed "billid_N".
			if ("SINGLE".equalsIgnoreCase(scene) && getCalcConfig().getSplitCached() > 0) {
				cache_order = (OrderMainBean) CacheUtils.getCacheUtils().getData(calc_billid);
				if (cache_order != null) {
					cache_timestamp.delete(0, cache_timestamp.length());
					cache_timestamp.append(writeOrderCachedTimestamp(calc_billid));
					// Only the last segment is read, rounded up. For example, cache_total 25 with
					// split size 10 gives 2 remainder 5, so segment 3 is read. When the total
					// divides evenly, as with 20, the segment is 2.
					int segment = cache_order.getCache_total() / getCalcConfig().getSplitCached();
					if (cache_order.getCache_total() % getCalcConfig().getSplitCached() > 0) {
						segment++;
					}
					List<OrderSellDetailBean> list = (List<OrderSellDetailBean>) CacheUtils.getCacheUtils()
							.getData(calc_billid + "_" + segment);
					cache_order.setSell_details(list);

				}

			} else {
				cache_order = (OrderMainBean) getOrderCacheData(calc_billid, cache_timestamp);
			}

			// If a bill id is given but no cached order is found, the request fails rather than
			// being calculated from scratch.
			if (cache_order == null) {
				throw new ServiceException("88888", "[{0}] \u8ba2\u5355\u8ba1\u7b97\u6570\u636e\u4e0d\u5b58\u5728!", new Object[] { calc_billid });
			}

			end_time = System.currentTimeMillis();

			response.addElapsed("\u547d\u4e2d\u7f13\u5b58\u8017\u65f6", start_time, end_time);

			start_time = end_time;
			// The incoming order must match the cached one; on mismatch the difference report is
			// put into the error message.
			if (!validateOrderMain(cache_order, order)) {
				throw new ServiceException("10000", "[{0}] \u8ba2\u5355\u8ba1\u7b97\u6570\u636e\u4e0d\u5339\u914d! {1}",
						new Object[] { calc_billid, checkOrderDataDiff(order, cache_order) });
			}

			// Member data, limit settings and no-pay lists come from the cache, so a recalculation
			// keeps the state built by the first pass.
			order.setConsumers_data(cache_order.getConsumers_data());

			order.setLimit_affirm(cache_order.getLimit_affirm());
			order.setLimit_events(cache_order.getLimit_events());
			order.setLimit_onlyinmarket(cache_order.isLimit_onlyinmarket());

			order.setGainnopays(cache_order.getGainnopays());

			for (i = 0; i < order.getSell_details().size(); i++) {
				sellitem = (OrderSellDetailBean) order.getSell_details().get(i);
				String sellitemkey = buildItemMD5(sellitem);
				OrderSellDetailBean cacheitem = null;
				// The cached details are searched from the end, so when several cached rows share
				// the same item key, the last one wins.
				for (int j = cache_order.getSell_details().size() - 1; j >= 0; j--) {
					OrderSellDetailBean item = (OrderSellDetailBean) cache_order.getSell_details().get(j);
					String itemkey = buildItemMD5(item);
					// 业务要求:7试算价格发生变化的时候,需要重新试算,避免取到缓存金额
					if ((!"7".equals(calc_mode) && sellitemkey.equals(itemkey))
							|| ("7".equals(calc_mode) && sellitemkey.equals(itemkey))
									&& ((PrecisionUtils.doubleCompare(item.getSale_amount(), sellitem.getSale_amount(),
											2) == 0))) {
						cacheitem = item;
						break;
					}
				}

				if (cacheitem != null) {
					if ("9".equals(sellitem.getFlag())) {
						sellitem.setItemname(cacheitem.getItemname());
					}

					if (cacheitem.getOrderrule() != null) {
						sellitem.setOrderrule(cacheitem.getOrderrule());
					}

					sellitem.setPop_rules(EventRuleUtils.getRuleUtils().cloneRuleMap(cacheitem.getPop_rules()));

					sellitem.setFinduserule(cacheitem.isFinduserule());

					if (cacheitem.getPop_details() != null) {
						// 合并单品规则
						for (OrderSellPopBean pop : cacheitem.getPop_details()) {
							// Only pops in mode "0" whose policy group passes isUseRule are merged
							// into the incoming item. A pop already present, with the same event
							// and policy id, only has its mode updated.
							if (!isUseRule(pop.getPop_policy_group())) {
								continue;
							}

							// 忽略未命中商品的规则
							if (!"0".equals(pop.getPop_mode())) {
								continue;
							}

							if (sellitem.getPop_details() == null) {
								sellitem.setPop_details(new ArrayList<OrderSellPopBean>());
							}

							boolean exist = false;
							for (OrderSellPopBean sellpop : sellitem.getPop_details()) {
								if (sellpop.getPop_event_id() == pop.getPop_event_id()
										&& sellpop.getPop_policy_id() == pop.getPop_policy_id()) {

									sellpop.setPop_mode(pop.getPop_mode());
									exist = true;
									break;
								}
							}
							if (!exist) {
								sellitem.getPop_details().add((OrderSellPopBean) pop.clone());
							}
						}

						// Removing an element shifts the later ones down; the index is stepped
						// back so that the next element is not skipped.
						for (int xx = 0; sellitem.getPop_details() != null && xx < sellitem.getPop_details()
								.size(); xx++) {
							OrderSellPopBean pop = sellitem.getPop_details().get(xx);
							// 忽略随机返券
							if ("RANDOM".equalsIgnoreCase(pop.getPop_policy_group())) {
								sellitem.getPop_details().remove(xx);
								xx--;
							}
						}

						// 合并单品明细
						boolean emptyPop = false;
						if (sellitem.getPop_details() == null) {
							sellitem.setPop_details(new ArrayList<OrderSellPopBean>());
						}
						if (sellitem.getPop_details().size() <= 0) {
							emptyPop = true;
						}

						for (int xx = 0; xx < cacheitem.getPop_details().size(); xx++) {
							OrderSellPopBean pop = cacheitem.getPop_details().get(xx);

							if (emptyPop) {
								sellitem.getPop_details().add((OrderSellPopBean) pop.clone());
							} else if ("7".equals(calc_mode) && "RANDOM".equalsIgnoreCase(pop.getPop_policy_group())) {
								// 试算模式,命中新的随机返券,需要合并,否则不显示,后续累加了会导致重复累加
								sellitem.getPop_details().add((OrderSellPopBean) pop.clone());
							}
						}

						// Flag "G" and positive quantities, compared to 4 decimals, are carried
						// from cached pops onto pops that match on event and policy id.
						for (OrderSellPopBean pop : cacheitem.getPop_details()) {
							if ("G".equalsIgnoreCase(pop.getPop_flag())) {
								for (OrderSellPopBean sellpop : sellitem.getPop_details()) {
									if (sellpop.getPop_event_id() == pop.getPop_event_id()
											&& sellpop.getPop_policy_id() == pop.getPop_policy_id()) {
										sellpop.setPop_flag(pop.getPop_flag());
										break;
									}
								}
							}

							if ((PrecisionUtils.doubleCompare(pop.getPop_qty(), 0, 4) > 0)) {
								for (OrderSellPopBean sellpop : sellitem.getPop_details()) {
									if (sellpop.getPop_event_id() == pop.getPop_event_id()
											&& sellpop.getPop_policy_id() == pop.getPop_policy_id()) {

										sellpop.setPop_qty(pop.getPop_qty());
										break;
									}
								}
							}
						}

					}
				}

				// Outside the SINGLE scene, coupon uses are restored only from the cached row at
				// the same index and only when the item key matches. This relies on the detail
				// order staying stable between calls.
				if (!"SINGLE".equalsIgnoreCase(scene)) {
					// 合并优惠券使用情况
					if ((sellitem.getCoupon_uses() == null || sellitem.getCoupon_uses().size() <= 0)
							&& cache_order.getSell_details().size() > i) {
						cacheitem = (OrderSellDetailBean) cache_order.getSell_details().get(i);
						String itemkey = buildItemMD5(cacheitem);
						if (sellitemkey.equals(itemkey)) {
							// 缓存信息
							if (cacheitem.getCoupon_uses() != null) {
								sellitem.setCoupon_uses(
										EventRuleUtils.getRuleUtils().cloneUses(cacheitem.getCoupon_uses()));
							}
						}
					}

					// 校验优惠券使用情况
					for (int mm = 0; sellitem.getCoupon_uses() != null && mm < sellitem.getCoupon_uses()
							.size(); mm++) {
						OrderCopUsesAllotBean use = sellitem.getCoupon_uses().get(mm);
						OrderSellPayBean existpay = null;
						List<OrderSellPayBean> pays = order.getSell_payments();
						if (pays != null) {
							// A payment without a rownoid is matched by its numeric row number;
							// one with a rownoid is matched by rownoid. A coupon use with no
							// matching payment is dropped.
							for (OrderSellPayBean pay : pays) {
								if (StringUtils.isEmpty(pay.getRownoid())) {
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

						if (existpay == null) {
							// 付款信息不存在,丢弃规则优惠券
							sellitem.getCoupon_uses().remove(mm);
							mm--;
						}
					}
				}
			}
			end_time = System.currentTimeMillis();
			response.addElapsed("\u8bfb\u53d6\u7f13\u5b58\u8017\u65f6", start_time, end_time);
			start_time = end_time;
			calc_order = order;
		} else {
			// A fresh calculation starts with no limit state and with the in-market-only flag set.
			order.setLimit_affirm(null);
			order.setLimit_events(null);
			order.setLimit_onlyinmarket(true);
			// 订单预处理
			doPreProcessYJHX(order);
		}

		if (!StringUtils.isEmpty(getCalcConfig().getItemflag_qtyrecalc())) {
			for (i = 0; i < calc_order.getSell_details().size(); i++) {
				sellitem = (OrderSellDetailBean) calc_order.getSell_details().get(i);

				// For "E" items with a ratio recalculation, the recalculation amount is first
				// taken from the cache. This happens only in COLLECT, outside mode 0, and only
				// when the row at the same index has the same key. Otherwise it is derived from
				// the amounts.
				if ("E".equals(sellitem.getFlag()) && sellitem.getQtyrecalc() != 0) {// 用于记录是否使用E类商品做实销价调整
					// 如果比率重算标志为E开头的商品对应的分摊金额为0,尝试为重算金额赋值
					if (PrecisionUtils.doubleCompare(sellitem.getQtyrecalc_amount(), 0, 2) <= 0) {

						if ("COLLECT".equalsIgnoreCase(scene) && !"0".equalsIgnoreCase(calc_mode)
								&& cache_order != null && cache_order.getSell_details() != null
								&& cache_order.getSell_details().size() > i) {
							OrderSellDetailBean cacheitem = (OrderSellDetailBean) cache_order.getSell_details().get(i);
							if (cacheitem != null && buildItemMD5(cacheitem).equals(buildItemMD5(sellitem))) {
								sellitem.setQtyrecalc_amount(cacheitem.getQtyrecalc_amount());
								sellitem.setQtyrecalc_evtid(cacheitem.getQtyrecalc_evtid());
							}
						}

						if (PrecisionUtils.doubleCompare(sellitem.getQtyrecalc_amount(), 0, 2) <= 0) {
							double amount = PrecisionUtils.doubleConvert(sellitem.getPrice() * sellitem.getQty());
							double fix = Math.abs(PrecisionUtils.doubleConvert(amount - sellitem.getList_amount()));

							// If price × qty differs from list_amount by no more than 0.03, the
							// sale amount is used; otherwise list_amount is used. For example, 3 ×
							// 3.33 = 9.99 against a list amount of 10.00 gives a difference of
							// 0.01, so the sale amount is used.
							if (PrecisionUtils.doubleCompare(fix, 0.03, 2) <= 0) {
								sellitem.setQtyrecalc_amount(sellitem.getSale_amount());
							} else {
								sellitem.setQtyrecalc_amount(sellitem.getList_amount());
							}
						}
					}
					// 如果促销ID为0，EVENTTYPE =0 可能存在因为缓存构建不完整的情形
					if (sellitem.getQtyrecalc_evtid() <= 0 && cache_order != null
							&& cache_order.getSell_details() != null && cache_order.getSell_details().size() > i) {
						OrderSellDetailBean cacheitem = (OrderSellDetailBean) cache_order.getSell_details().get(i);
						if (cacheitem != null && buildItemMD5(cacheitem).equals(buildItemMD5(sellitem))) {

							sellitem.setQtyrecalc_evtid(cacheitem.getQtyrecalc_evtid());
						}
					}

					// list_amount is reset to price × qty only after the recalculation amount has
					// been captured, because the captured value can depend on the old list_amount.
					sellitem.setList_amount(PrecisionUtils.doubleConvert(sellitem.getPrice() * sellitem.getQty(), 2));
				}
			}

			// list_amout重新计算完成后再分摊一次
			for (i = 0; i < calc_order.getSell_details().size(); i++) {
				sellitem = (OrderSellDetailBean) calc_order.getSell_details().get(i);

				if ("5".equals(sellitem.getFlag()) && PrecisionUtils.doubleCompare(sellitem.getQtyrecalc_amount(), 0,
						2) > 0) {
					sellitem.setList_amount(PrecisionUtils.doubleConvert(sellitem.getPrice() * sellitem.getQty(), 2));
				}
			}

		}

		OrderSaveService ordersave = OrderSaveImpl.getInstance();

		// Only new calculations check for duplicate orders. "NOCACHED" and "0" bill numbers are
		// exempt because they are not real bill numbers.
		if (StringUtils.isEmpty(calc_billid)) {// 非缓存
			// 订单新计算,检查订单是否已经存在,已存在不能计算
			if (!"NOCACHED".equalsIgnoreCase(calc_order.getBillno())
					&& !"0".equalsIgnoreCase(calc_order.getBillno())
					&& ordersave.checkOrderExist(order.getEnt_id(), order.getBillno(), order.getMarket())) {
				throw new ServiceException("99999", "[{0}]\u8ba2\u5355\u5df2\u5b58\u5728,\u4e0d\u80fd\u91cd\u590d\u8bb0\u8d26!", new Object[] { order.getBillno() });
			}
		}
		end_time = System.currentTimeMillis();
		response.addElapsed("\u8ba2\u5355\u68c0\u67e5\u8017\u65f6", start_time, end_time);
		start_time = end_time;

		if (!StringUtils.isEmpty(calc_order.getConsumers_id())) {
			// 查找一次会员数据
			Map<String, Object> cons_data = null;
			try {
				cons_data = doSearchConsumer(calc_order);
			} catch (Exception ex) {
				throw new ServiceException("10000", "\u67e5\u627e\u4f1a\u5458\u8d44\u6599\u5931\u8d25:{0}", new Object[] { ex.getMessage() });
			}
			calc_order.setConsumers_data(cons_data);
		}

		end_time = System.currentTimeMillis();
		response.addElapsed("\u67e5\u627e\u4f1a\u5458\u8017\u65f6", start_time, end_time);

		start_time = end_time;
		List<OrderSellPayBean> pays;
		List<OrderSellDetailBean> items;
		OrderSellDetailBean sg;
		OrderMainBean ord;
		String extcode = null;

		isextjjg = false;
		isextyh = false;
		long popauth_elapsed = 0;
		// 查找规则
		for (i = 0; i < calc_order.getSell_details().size(); i++) {
			sellitem = (OrderSellDetailBean) calc_order.getSell_details().get(i);
			if (!"B".equals(sellitem.getFlag())) {
				if (StringUtils.isEmpty(sellitem.getOriginal_billno()) && !"9".equalsIgnoreCase(sellitem.getFlag())
						&& !"8".equalsIgnoreCase(sellitem.getFlag()))
					extcode = sellitem.getItemcode();
				continue;
			}

			// 不管是否有规则都要参与计算,
			// 场外换购计算关联券的比例
			if ("0".equalsIgnoreCase(calc_mode)) {
				calc_mode = "2"; // 将虚拟计算当作有效计算
			}

		}

		output.setCalc_scene(scene);
		output.setCalc_result(calc_mode);
		output.setCalc_mode(calc_mode);

		for (i = 0; i < calc_order.getSell_details().size(); i++) {
			sellitem = (OrderSellDetailBean) calc_order.getSell_details().get(i);
			// Row numbers are reassigned from 1 here. The later cache merge uses rowno-1 as the
			// index into the cached list.
			sellitem.setRowno(i + 1);

			if ("B".equals(sellitem.getFlag()) && sellitem.getOrderrule() == null) {
				String billno = sellitem.getItemcode();
				// An item code containing "-" past the first character is looked up with the
				// "@SYJH" prefix.
				if (sellitem.getItemcode().indexOf("-") > 0) {
					// 外部流水
					billno = "@SYJH" + billno;
				}

				ord = ordersave.loadOrder(order.getEnt_id(), billno, false, order.getMarket());
				if (ord == null) {
					sellitem.setItemname(null);
					sellitem.setPoptag("\u573a\u5916\u6362\u8d2d\u539f\u8ba2\u5355[" + sellitem.getItemcode() + "]\u4e0d\u5b58\u5728!");
					throw new ServiceException("10000", sellitem.getPoptag(), new Object[0]);
				}

				// 场外换购原订单不能重复换购
				List<OrderMainBean> lst = ordersave.getOrderHistoryByOriginal(order.getEnt_id(),
						sellitem.getItemcode(), "1", order.getMarket());
				if (lst != null && lst.size() > 0) {
					sellitem.setItemname(null);
					sellitem.setPoptag("\u573a\u5916\u6362\u8d2d\u539f\u8ba2\u5355\u5df2\u7ecf\u6362\u8d2d,\u4e0d\u80fd\u518d\u6b21\u6362\u8d2d!");
					throw new ServiceException("10000", sellitem.getPoptag(), new Object[0]);
				}

				for (OrderSellDetailBean sell : ord.getSell_details()) {
					List<OrderSellPopBean> pops = (List<OrderSellPopBean>) sell.getPop_details();
					if (pops == null)
						continue;

					List<Long> poplist = new ArrayList<Long>();
					for (OrderSellPopBean pop : pops) {
						poplist.add(Long.valueOf(pop.getPop_seqno()));
					}

					if (poplist != null && poplist.size() > 0) {
						List<EventCalcRule> itemrules = doSearchItemPopRule(ord, sell, poplist, output);
						sell.setPop_rules(itemrules);
					}
				}

				sellitem.setItemname("\u573a\u5916\u6362\u8d2d\u539f\u8ba2\u5355[" + ord.getBillno() + "]");
				sellitem.setOrderrule(ord);

				// The exchange order takes over the member of the original order.
				calc_order.setConsumers_id(ord.getConsumers_id());
				calc_order.setConsumers_cardno(ord.getConsumers_cardno());
				continue;
			}

			if ("9".equals(sellitem.getFlag()) && StringUtils.isEmpty(sellitem.getItemname())) {
				// 记录优惠码名称
				String name = doSearchYhmName(calc_order, sellitem);
				if (StringUtils.isEmpty(name))
					sellitem.setItemname(null);
				else
					sellitem.setItemname(name);
			}

			if (isJoinPromotion(sellitem)) {
				List<EventCalcRule> itemrules = null;
				if (sellitem.getPop_rules() != null) {
					itemrules = (List<EventCalcRule>) sellitem.getPop_rules();

					for (int k = 0; k < itemrules.size(); k++) {
						EventCalcRule rule = (EventCalcRule) itemrules.get(k);

						// Rules with a non-"0" payexcpispop add pay codes to gainnopays.
						// Consecutive duplicates of "pay_code-cop_type" are skipped, rows with
						// joinmode "N" are skipped, and each entry appears only once.
						if (!StringUtils.isEmpty(rule.getPolicy().getPayexcpispop())
								&& !"0".equals(rule.getPolicy().getPayexcpispop())) {
							// 如果规则金额不参与支付,设置不参与的支付
							List<String> gainnopays = calc_order.getGainnopays();
							if (gainnopays == null) {
								gainnopays = new ArrayList<String>();
								calc_order.setGainnopays(gainnopays);
							}

							HashMapCase<String, Object> map = new HashMapCase<String, Object>();
							map.clear();
							map.put("order_no", calc_order.getBillno());
							map.put("ent_id", calc_order.getEnt_id());
							map.put("corp_id", !StringUtils.isEmpty(calc_order.getMana_unit()) ? calc_order.getMana_unit()
									: rule.getItem().getCorp_id());
							Date orderdate = calc_order.getSale_date();

							SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
							Calendar c = Calendar.getInstance();
							c.setTime(orderdate);
							String saledate = datefmt.format(orderdate);
							map.put("saledate", saledate);

							map.put("evt_id", rule.getEvent().getEid());
							map.put("policy_id", rule.getPolicy().getPid());
							map.put("policy_group", StringUtils.isEmpty(rule.getPolicy().getCstr2())
									? rule.getPolicy().getPgroup()
									: rule.getPolicy().getCstr2());
							map.put("channel", calc_order.getChannel() == null ? "" : calc_order.getChannel());
							map.put("market", calc_order.getMarket());
							List<Map<String, Object>> nopays = EventRuleUtils.getRuleUtils().getNopaysList(map);
							if (nopays != null && nopays.size() > 0) {
								// 取出规则全局nopay设置
								String lastpay = null;
								for (Map<String, Object> nopay : nopays) {
									if (StringUtils.isEmpty(nopay.get("pay_code")))
										continue;

									// 检查是否重复工具
									String paykey = nopay.get("pay_code") + "-"
											+ (StringUtils.isEmpty(nopay.get("cop_type")) ? "%" : nopay.get("cop_type"));
									if (lastpay != null && lastpay.equals(paykey))
										continue;

									lastpay = paykey;

									if (nopay.containsKey("joinmode")
											&& "N".equalsIgnoreCase((String) nopay.get("joinmode")))
										continue;

									// The entry format is "pay_code" or "pay_code,cop_type".
									String s = nopay.get("pay_code") + (StringUtils.isEmpty(nopay.get("cop_type")) ? ""
											: ("," + nopay.get("cop_type"))); // 设置不参与的支付工具
									if (!gainnopays.contains(s))
										gainnopays.add(s);
								}
							}
						}
					}
				} else {
					String policygroups = null;
					StringBuffer etypesb = new StringBuffer();
					if (isSpecialItem(calc_order, sellitem)) {
						// 正式计算后更新促销缓存,或者正式计算
						policygroups = buildNormalRulePolicyGroup(true, calc_order, sellitem, promotion_type, etypesb);
						itemrules = doSearchSpecifiedItemPopRule(calc_mode, calc_order, sellitem, order.getSell_payments(),
								output, etypesb.toString(), policygroups.split(","));
						if (isOnlyUseItem(calc_order, sellitem)) {
							// 该商品只是用于使用权益，不作为订单判断依据
							sellitem.setFinduserule(false);
						} else {
							// 其他所有相关单品，表示订单有命中规则
							sellitem.setFinduserule(true);
						}
					} else {

						policygroups = buildNormalRulePolicyGroup(false, calc_order, sellitem, promotion_type, etypesb);
						if ("SINGLE".equalsIgnoreCase(scene)) {
							if (!StringUtils.isEmpty(policygroups)) {
								itemrules = doSearchAllItemPopRuleByExclude(calc_mode, calc_order, sellitem,
										order.getSell_payments(), output, etypesb.toString(), policygroups.split(","));
							} else {
								itemrules = doSearchAllItemPopRuleByExclude(calc_mode, calc_order, sellitem,
										order.getSell_payments(), output, etypesb.toString());
							}

							// 单品查询时判定，根据配置项判断订单是否命中
							if ("Y".equalsIgnoreCase(getCalcConfig().getCalcnofinduserule())) {
								// 设置订单没有找到规则
								sellitem.setFinduserule(false);
							} else {
								// 设置订单有找到规则
								sellitem.setFinduserule(true);
							}

						} else {
							// 集中算价不应该计算优惠券和会员积分
							policygroups = (StringUtils.isEmpty(policygroups) ? "" : (policygroups + ","))
									+ "COUPONUSE,POINTUSE";
							// 正式计算后更新促销缓存,或者正式计算
							itemrules = doSearchAllItemPopRuleByExclude(calc_mode, calc_order, sellitem,
									order.getSell_payments(), output, etypesb.toString(), policygroups.split(","));

							sellitem.setFinduserule(false);
						}
					}

					sellitem.setPop_rules(itemrules);
				}

				// In mode 0, itemrules is non-null here because each branch above assigns it.
				if ("0".equals(calc_mode)) {
					// 校验无效返券
					for (EventCalcRule rule : itemrules) {
						rule.setRandomcalc(false);
					}
					if (StringUtils.isEmpty(calc_billid)) {
						// 初始化订单随机券
						OrderSceneUtils.clearOrderRandomPop(calc_order.getBillno());
					}
				}

				// A "2" (VIP) item that has no rule outside the use, VIP and POINTGAINBASE groups
				// is removed. The index is stepped back to stay aligned.
				if ("2".equals(sellitem.getFlag())) {
					boolean exist = false;
					if (itemrules != null) {
						for (EventCalcRule rule : itemrules) {
							if (isUseRule(rule.getPolicy().getPgroup()) // 非VIP商品
									|| ("VIP".equalsIgnoreCase(rule.getPolicy().getPgroup())
											|| "POINTGAINBASE".equalsIgnoreCase(rule.getPolicy().getPgroup())))
								continue;

							exist = true;
							break;
						}
					}

					if (!exist) {
						// 没有一般算价规则,vip商品直接删除
						calc_order.getSell_details().remove(i);
						i--;
					}
				}
			}
		}

		end_time = System.currentTimeMillis();
		// popauth_elapsed is never increased in this method, so the first entry records 0.
		response.addElapsed("\u627e\u6263\u7387\u7801\u8017\u65f6", 0L, popauth_elapsed);
		response.addElapsed("\u67e5\u627e\u4fc3\u9500\u8017\u65f6", (start_time + popauth_elapsed), end_time);

		start_time = System.currentTimeMillis();

		// =============================================================//
		// 开始计算订单
		if ("1".equalsIgnoreCase(calc_mode)) {
			affirmComboPromotion(calc_order, scene);
		}

		for (i = 0; i < calc_order.getSell_details().size(); i++) {
			sellitem = (OrderSellDetailBean) calc_order.getSell_details().get(i);

			if (!"B".equals(sellitem.getFlag())) {
				if (StringUtils.isEmpty(sellitem.getOriginal_billno()) && !"9".equalsIgnoreCase(sellitem.getFlag())
						&& !"8".equalsIgnoreCase(sellitem.getFlag()))
					extcode = sellitem.getItemcode();
				continue;
			}

			String billno = sellitem.getItemcode();
			if (sellitem.getItemcode().indexOf("-") > 0) {
				// 外部流水
				billno = "@SYJH" + billno;
			}

			ord = ordersave.loadOrder(calc_order.getEnt_id(), billno, false, calc_order.getMarket());

			calc_order.setOriginal_billno(sellitem.getItemcode());

			// The original order's details and payments are appended, tagged with the original
			// bill. They are removed again after calculation.
			if (sellitem.getOrderrule() != null) {
				items = (List<OrderSellDetailBean>) sellitem.getOrderrule().getSell_details();
				for (OrderSellDetailBean sell : items) {
					sell.setOriginal_billno(sellitem.getItemcode());
					calc_order.getSell_details().add(sell);

					isextjjg = true;
				}

				pays = ord.getSell_payments();
				for (OrderSellPayBean pay : pays) {
					pay.setOriginal_billno(sellitem.getItemcode());
					calc_order.getSell_payments().add(pay);
				}
			}
		}

		// An exchange order may not contain ordinary items: any such item aborts the calculation.
		if (isextjjg && !StringUtils.isEmpty(extcode))
			throw new ServiceException("10000", "[" + extcode + "]\u4e0d\u662f\u6362\u8d2d\u5546\u54c1!", new Object[0]);

		// aeonDiscountTrun is called with true before calculation and with false after it; the two
		// calls must stay paired.
		aeonDiscountTrun(calc_order, true);

		// In mode 2, every payment except self-account groups is regrouped to "B", and the old
		// group is appended to paymemo.
		if ("2".equalsIgnoreCase(calc_mode) && calc_order.getSell_payments() != null) {
			for (OrderSellPayBean pay : calc_order.getSell_payments()) {
				if (!StringUtils.isEmpty(pay.getCoupon_group())
						&& (EventConstant.AccountGroupSelfMap.containsKey(pay.getCoupon_group()))) {// 积分账户不替换
					continue;
				}

				if (!StringUtils.isEmpty(pay.getCoupon_group()))
					pay.setPaymemo(pay.getPaymemo().concat(",").concat(pay.getCoupon_group()));

				pay.setCoupon_group("B");
			}
		}

		if ("6".equals(calc_mode)) {
			calc_order.calcRemainderPay();
		} else {
			clearCollectPromotion(calc_mode, calc_order);

			if (cache_order != null && "SINGLE".equalsIgnoreCase(scene)) {
				clearCollectPromotion(calc_mode, cache_order);

				// 可以清除促销,恢复单品可用性
				for (i = 0; i < calc_order.getSell_details().size(); i++) {
					sellitem = (OrderSellDetailBean) calc_order.getSell_details().get(i);
					if (sellitem.getPop_rules() == null || sellitem.getPop_rules().size() <= 0)
						continue;
					for (EventCalcRule r : sellitem.getPop_rules()) {
						r.setUsed(false);
					}
				}
			}

			// Coupon-code pops in mode "0" are dropped from the incoming items. They are then
			// re-added from the cached row at the same index, and their events are marked not to
			// be recalculated.
			if (cache_order != null && !"SINGLE".equalsIgnoreCase(scene)) {
				// 清理三级明细
				for (i = 0; i < calc_order.getSell_details().size(); i++) {
					sellitem = (OrderSellDetailBean) calc_order.getSell_details().get(i);
					if (sellitem.getPop_details() == null)
						continue;

					for (int j = 0; j < sellitem.getPop_details().size(); j++) {
						OrderSellPopBean pop = sellitem.getPop_details().get(j);
						if (!"COUPONUSE".equals(pop.getPop_policy_group())
								&& !"POINTUSE".equals(pop.getPop_policy_group())) {
							if ("0".equals(pop.getPop_mode()) && pop.getPop_event_type() != null) {
								if (isYHMEtype(pop.getPop_event_type()) != null) {
									sellitem.getPop_details().remove(j);
									j--;
								}
							}
						}
					}
				}

				for (i = 0; i < cache_order.getSell_details().size(); i++) {
					sellitem = (OrderSellDetailBean) cache_order.getSell_details().get(i);
					if (sellitem.getPop_details() == null)
						continue;

					for (OrderSellPopBean pop : sellitem.getPop_details()) {
						if (!pop.getPop_policy_group().equals("COUPONUSE")
								&& !pop.getPop_policy_group().equals("POINTUSE")) {
							if ("0".equals(pop.getPop_mode()) && pop.getPop_event_type() != null) {
								if (isYHMEtype(pop.getPop_event_type()) != null) {
									if (calc_order.getSell_details().get(i).getPop_details() == null) {
										calc_order.getSell_details().get(i)
												.setPop_details(new ArrayList<OrderSellPopBean>());
									}
									calc_order.getSell_details().get(i).getPop_details().add(pop);
									if (!StringUtils
											.isEmpty(calc_order.getSell_details().get(i).getPop_rules())) {
										for (EventCalcRule r : calc_order.getSell_details().get(i)
												.getPop_rules()) {
											if (r.getEvent().getEid() == pop.getPop_event_id()) {
												r.setRecalc(false);
											}
										}
									}

								}
							}
						}
					}
				}
			}

			// 开始进行算价
			calcPromotion(calc_order, output);
		}

		if (isExceptPay(output)) {
			for (OrderSellDetailBean item : calc_order.getSell_details()) {
				item.setCoupon_uses(null);
			}
		}

		// Appended original-order rows are removed. When every remaining item is a "B" row and the
		// mode does not keep gifts, only extjjg gifts are kept. If none exist, the order fails
		// with "99997" for a coupon-code link or "10000" otherwise.
		if (isextjjg) {
			boolean havechk = true;
			for (i = 0; i < calc_order.getSell_details().size(); i++) {
				sellitem = (OrderSellDetailBean) calc_order.getSell_details().get(i);

				if (!StringUtils.isEmpty(sellitem.getOriginal_billno())) {
					if (!StringUtils.isEmpty(sellitem.getPop_rules())) {
						for (int k = 0; k < sellitem.getPop_rules().size(); k++) {
							if(!StringUtils.isEmpty(sellitem.getPop_rules().get(k).getEvent().getYhcode())
									&& sellitem.getPop_rules().get(k).getPolicy().getPtype().equalsIgnoreCase("97128")) {
								//如果是优惠码并且ptype为97128，说明换购商品上是存在免积累的关联才是成功
								isextyh = true;
							}
						}
					}
					calc_order.getSell_details().remove(i);
					i--;
				} else if (!"B".equals(sellitem.getFlag())) {
					havechk = false;
				}
			}

			for (i = 0; i < calc_order.getSell_payments().size(); i++) {
				OrderSellPayBean pay = (OrderSellPayBean) calc_order.getSell_payments().get(i);

				if (!StringUtils.isEmpty(pay.getOriginal_billno())) {
					calc_order.getSell_payments().remove(i);
					i--;
				}
			}

			if (havechk && !keepTermGifts(calc_mode)) {
				// 非试算,非积分缓存计算,检查是否存在场外换购活动,如果不存在不做任何计算
				boolean exist = false;
				if (isExceptPay(output) && "0".equals(calc_mode))
					exist = true;

				if (output.getGifts() != null) {
					for (i = 0; i < output.getGifts().size(); i++) {
						CalcOutputGiftBean g = (CalcOutputGiftBean) output.getGifts().get(i);

						if ("Y".equalsIgnoreCase(g.getExtjjg())) {
							exist = true;
						} else {
							output.getGifts().remove(i);
							i--;
						}
					}
				}

				if (!exist) {
					if(!isextyh) {
						throw new ServiceException("10000", "\u8ba2\u5355[{0}]\u6ca1\u6709\u573a\u5916\u6362\u8d2d\u6d3b\u52a8!",
								new Object[] { calc_order.getOriginal_billno() });
					}else {
						throw new ServiceException("99997","YH",new Object[0]);
					}
				}
			}
		}

		aeonDiscountTrun(calc_order, false);

		calc_order.calcRemainderPay();

		end_time = System.currentTimeMillis();

		response.addElapsed("\u8ba1\u7b97\u4fc3\u9500\u8017\u65f6", start_time, end_time);
		start_time = end_time;

		// Caching of the result is skipped only for "NOCACHED" bills.
		if (!"NOCACHED".equalsIgnoreCase(calc_order.getBillno())) {// 需要缓存的订单

			if (StringUtils.isEmpty(calc_billid)) {
				// 正式记账,内部缓存记账单防止数据不一致
				calc_billid = setOrderCacheData(null, calc_order.clone(), null);
			} else {
				boolean addexist = false;
				if ("SINGLE".equalsIgnoreCase(scene)) {
					if (getCalcConfig().getSplitCached() > 0 && cache_order != null) {
						// Details are written only when the timestamp is unchanged. The last
						// partial segment is refilled from the tail of the cached list, and new
						// rows are appended in blocks of splitCached. For example, with total 25
						// and split 10, segment 3 restarts with the 5 cached rows. The header is
						// then stored without its details.
						if (checkOrderCachedTimestamp(calc_billid, cache_timestamp)) {
							List<OrderSellDetailBean> list = new ArrayList<>();
							int segment = cache_order.getCache_total() / getCalcConfig().getSplitCached() + 1;
							int remainder = cache_order.getCache_total() % getCalcConfig().getSplitCached();
							if (remainder > 0) {
								List<OrderSellDetailBean> cachelist = cache_order.getSell_details();
								for (int i1 = 1; i1 <= remainder; i1++) {
									OrderSellDetailBean sellitem1 = cachelist.get(cachelist.size() - i1);
									list.add(0, sellitem1);
								}
							}
							List<OrderSellDetailBean> dets = calc_order.getSell_details();
							for (int i1 = 0; i1 < dets.size();) {
								for (int n = list.size(); n < getCalcConfig().getSplitCached() && i1 < dets
										.size(); n++, i1++) {
									OrderSellDetailBean sellitem1 = dets.get(i1);
									list.add(sellitem1);
									cache_order.setCache_total(cache_order.getCache_total() + 1);
								}
								CacheUtils.getCacheUtils().putData(calc_billid + "_" + segment, list,
										getOrderCacheTime());
								segment += 1;
								list.clear();
							}
							cache_order.setSell_details(null);
							CacheUtils.getCacheUtils().putData(calc_billid, cache_order, getOrderCacheTime());
						}
						addexist = true;
						calc_order.setCache_total(cache_order.getCache_total());
					} else {
						// 单品算价合并更新，不需要更新收银明细和贴花
						List<OrderSellDetailBean> cachelist = cache_order != null ? cache_order.getSell_details()
								: null;
						// A row is merged in place when rowno-1 indexes a cached row with the same
						// key; otherwise it is appended.
						if (cachelist != null && cachelist.size() > 0) {
							for (OrderSellDetailBean sellitem1 : calc_order.getSell_details()) {
								if (sellitem1.getRowno() - 1 >= cachelist.size()) {
									cachelist.add(sellitem1);
								} else {
									String sellkey = buildItemMD5(sellitem1);
									String itemkey = buildItemMD5(cachelist.get(sellitem1.getRowno() - 1));
									if (sellkey.equalsIgnoreCase(itemkey)) {
										cachelist.set(sellitem1.getRowno() - 1, sellitem1);
									} else {
										cachelist.add(sellitem1);
									}
								}
							}
							addexist = true;
							calc_billid = setOrderCacheData(calc_billid, cache_order.clone(), cache_timestamp);
						}
					}
				}

				if (!addexist) {
					// 记账计算,或者集中算价,更新内部缓存记账单
					calc_billid = setOrderCacheData(calc_billid, calc_order.clone(), cache_timestamp);
				}
			}

			if (StringUtils.isEmpty(calc_billid))
				throw new ServiceException("10000", "\u8ba2\u5355\u8ba1\u7b97\u6570\u636e\u7f13\u5b58\u5931\u8d25!", new Object[0]);
			else
				output.setCalc_billid(calc_billid);

			end_time = System.currentTimeMillis();
			response.addElapsed("\u4fc3\u9500\u7f13\u5b58\u8017\u65f6", start_time, end_time);

		}

		// For SELPOP, the detailed order is returned immediately with result "1", and the result
		// codes below are skipped.
		if ("SELPOP".equalsIgnoreCase(output.getCalc_selpop())) {
			output.setCalc_result("1");
			// 先要求设置计算后订单
			output.setBill_detail(calc_order.clearCalcCacheData());
			return output;
		}

		// When the request wants only auxiliary data, everything except the header is stripped and
		// the result is "2".
		if (isExceptPay(output)) {
			// 如果不需要主请求包含参与部分信息,一律清空
			calc_order.clearCalcCacheData();
			calc_order.setSell_details(null);
			calc_order.setSell_payments(null);
			calc_order.setSell_additional(null);

			calc_order.setCoupon_gains(null);
			calc_order.setConsumers_data(null);
			calc_order.setLimit_events(null);

			calc_order.setGainsmany(null);
			calc_order.setGainsmany_back(null);
			calc_order.setCoupon_reverse(null); // 优惠券退券也直接返回

			output.setBill_detail(calc_order);

			output.setCalc_result("2"); // 仅计算返券等辅助信息
			return output;
		}

		calc_order.setPop_describe(null);

		StringBuffer sb = new StringBuffer();
		if ("COLLECT".equalsIgnoreCase(scene)) {
			for (i = 0; i < calc_order.getSell_details().size(); i++) {
				// This loop reads order, not calc_order, while bounding by calc_order's size. A
				// "9" row is usable only if some other row has a mode-"0" pop with the same policy
				// type and id.
				sg = (OrderSellDetailBean) order.getSell_details().get(i);

				if ("9".equals(sg.getFlag())) {
					boolean have = false;
					List<OrderSellPopBean> pops = sg.getPop_details();
					if (pops != null) {
						for (OrderSellPopBean pop : pops) {
							for (int j = 0; j < calc_order.getSell_details().size(); j++) {
								OrderSellDetailBean sg1 = (OrderSellDetailBean) order.getSell_details().get(j);
								if (!"9".equals(sg1.getFlag())) {
									List<OrderSellPopBean> pops1 = sg1.getPop_details();
									if (pops1 != null) {
										for (OrderSellPopBean pop1 : pops1) {
											if (StringUtils.isEmpty(pop1.getPop_policy_type()))
												continue;

											if ("0".equals(pop1.getPop_mode())
													&& pop1.getPop_policy_type().equals(pop.getPop_policy_type())
													&& pop1.getPop_policy_id() == pop.getPop_policy_id()) {
												have = true;
												break;
											}
										}
									}
								}
							}
						}
					}

					if (!have) {
						sb.append(sg.getItemcode() + ",");
						sg.setYhmiscanuse("N");
					} else {
						sg.setYhmiscanuse("Y");
					}
				}
			}

			if (sb.length() > 0) {
				sb.append(" \u7b49\u5370\u82b1\u7801\u672a\u80fd\u6267\u884c\u4fc3\u9500\u6d3b\u52a8!");
				calc_order.setPop_describe(sb.toString());
			}
		}

		// Mode 5 strips "97164" and GRANTSY pops, recounts discounts and re-caches the order.
		if ("5".equals(calc_mode)) {
			// 清理掉赠送优惠券相关处理信息
			for (OrderSellDetailBean s : calc_order.getSell_details()) {

				List<OrderSellPopBean> pops = s.getPop_details();
				for (int xx = 0; pops != null && xx < pops.size(); xx++) {
					OrderSellPopBean pop = pops.get(xx);
					// 去除规则使用券,赠送
					if ("97164".equalsIgnoreCase(pop.getPop_policy_type())
							|| "GRANTSY".equalsIgnoreCase(pop.getPop_policy_group())) {
						pops.remove(xx);
						xx--;
					}

				}

				s.countDiscount();
			}

			calc_order.calcRemainderPay();

			calc_billid = setOrderCacheData(calc_billid, calc_order.clone(), cache_timestamp);
		}

		// The result code is chosen in this order: 4 when modes 0/2 produce gifts, 3 kept for mode
		// 7, 7 for modes 0/2/4, 8 kept from a voucher check, otherwise 0.
		if (("0".equals(calc_mode) || "2".equals(calc_mode)) && output.getGifts() != null
				&& output.getGifts().size() > 0) {
			// 发送优惠券
			output.setCalc_result("4");
		} else if ("7".equals(calc_mode) && "3".equals(output.getCalc_result())) {
			output.setCalc_result("3");
		} else if ("0".equals(calc_mode) || "2".equals(calc_mode) || "4".equals(calc_mode)) {
			output.setCalc_result("7");
		} else {
			if ("8".equals(output.getCalc_result()) && !"8".equals(calc_mode)) {
				// 代金券校验使用设置结果类型8
				output.setCalc_result("8");
			} else {
				output.setCalc_result("0");
			}
		}

		output.setBill_detail(calc_order.clearCalcCacheData());

		CalcOutputBean output1;
		if ("COLLECT".equalsIgnoreCase(scene)) {
			// 集中算价,调用积分扣减扣算
			output1 = calcjfkh(output, order.getEnt_id());
		} else {
			output1 = output;
		}

		// Invoice type "4" always ends with result "0", whatever was set above.
		if ("4".equals(output.getBill_detail().getInvoice_type())) {// 直营订单不返劵只进行订单金额变化的处理
			output1.setCalc_result("0");
		}

		return output1;
	}

}
