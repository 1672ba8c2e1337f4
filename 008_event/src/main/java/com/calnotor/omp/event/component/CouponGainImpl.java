/*
 * Merges several finished sales orders into one new order and reruns the rebate calculation on it.
 * mergecalc checks the configuration and every listed bill (sales order, rebate calculated, not
 * merged before, never returned, holding a promotion of the requested merge mode), moving detail
 * rows and payments into the first order, which gets a new bill number. Nothing is stored until
 * all bills pass; then OrderSave stores the merged order and, inside its save callback, stamps
 * each source bill's ext_str1 with the merged bill number. recalc then runs on the new bill
 * number, and ServiceException failures become failure responses.
 */
package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.CouponGainService;
import com.calnotor.omp.event.intf.OrderAdapterService;
import com.calnotor.omp.event.intf.OrderSaveService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public class CouponGainImpl extends CouponGainBase implements CouponGainService, Runnable {

	public static CouponGainImpl getInstance() {

		return SpringBeanFactory.getBean("calnotor.omp.event.coupongain", CouponGainImpl.class);
	}

	/*
	 * 合并销售单返利
	 */
	@Override
	public ServiceResponse mergecalc(ServiceSession session, JSONObject jsonparam) throws Exception {

		try {
			// 参数检查
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}

			// specgain_ptype maps a merge mode to a comma-separated list of promotion policy
			// types; with no mapping at all no merge can run.
			if (this.getCalcConfig().getSpecgain_ptype() == null || this.getCalcConfig().getSpecgain_ptype().size() <= 0) {
				return ServiceResponse.buildFailure(session, "50005", "{0} [{1}] is invalid",
					new Object[] { "配置参数", "specgain_ptype" });
			}

			final String billnos = DataUtils.getJsonData(jsonparam, "billno", true, null);

			String consumers_id = DataUtils.getJsonData(jsonparam, "consumers_id", false, null);
			String consumers_type = DataUtils.getJsonData(jsonparam, "consumers_type", false, null);
			// merge_mode defaults to H, which selects the ptype list and also becomes the prefix
			// of the merged bill number.
			String merge_mode = DataUtils.getJsonData(jsonparam, "merge_mode", false, "H");

			// 判断合并方式
			String ptype_list = getCalcConfig().getSpecgain_ptype().get(merge_mode);
			if (StringUtils.isEmpty(ptype_list)) {
				return ServiceResponse.buildFailure(session, "50005", "{0} [{1}] is invalid",
					new Object[] { "specgain_ptype", merge_mode });
			}

			String[] ptype = ptype_list.split(",");

			// 判断订单状态
			OrderMainBean calc_order = null;
			OrderSaveService ordersave = SpringBeanFactory.getBean("OrderSave",
				OrderSaveService.class);
			String[] bills = billnos.split(",");
			// Each bill is loaded from history with the session's market; any failing check
			// returns at once, and because nothing is saved before the loop ends, a failure leaves
			// no partial merge stored.
			for (int i = 0; i < bills.length; i++) {
				String billno = bills[i];
				OrderMainBean order = ordersave.loadOrderFromHistory(session.getEnt_id(), billno, true,
					session.getMarket(), false);
				// Order must be a sales order (invoice_type 1) whose rebate calculation is done
				// (status Y).
				if (order == null || !"1".equals(order.getInvoice_type())) {
					return ServiceResponse.buildFailure(session, "50000", "[{0}]订单不是销售单!",
						new Object[] { billno });
				}
				if (!"Y".equalsIgnoreCase(order.getInvoice_status())) {
					return ServiceResponse.buildFailure(session, "50000", "[{0}]订单还未完成返利计算,请稍后重试!",
						new Object[] { billno });
				}
				// A non-empty ext_str1 is the merged bill number written by the save callback
				// below; a billno listed twice passes this check both times, since ext_str1 is
				// only written when the merged order is saved.
				if (!StringUtils.isEmpty(order.getExt_str1())) {
					return ServiceResponse.buildFailure(session, "50000", "[{0}]订单进行过合并返利,不能再次操作!",
						new Object[] { billno });
				}
				// 判断是否发生过订单退货
				List<OrderMainBean> back_list = ordersave.getOrderHistoryByOriginal(order.getEnt_id(),
					order.getBillno(), "4", order.getMarket());
				// Any history order of type 4 that names this bill as its original blocks the
				// merge.
				if (back_list != null && back_list.size() > 0) {
					return ServiceResponse.buildFailure(session, "50000", "[{0}]订单已发生过退货,不允许合并返利!",
						new Object[] { billno });
				}

				boolean existevt = false;
				// Null on the first bill, so its rows stay in place and keep their numbers; later
				// bills append their rows to the merged order.
				List<OrderSellDetailBean> sells = calc_order != null ? calc_order.getSell_details() : null;
				for (OrderSellDetailBean item : order.getSell_details()) {
					// 记录原订单号和原行号
					item.setReturn_billno(order.getBillno());
					// The original bill number and row number are kept on each row, the row number
					// as a string in return_over.
					item.setReturn_over(String.valueOf(item.getRowno()));

					// 清空返利明细,让系统自动重新进行计算返利
					item.setCoupon_gains(null);

					// 检查该商品明细是否参与本次返利
					List<OrderSellPopBean> pops = item.getPop_details();
					for (int j = 0; pops != null && j < pops.size(); j++) {
						OrderSellPopBean pop = pops.get(j);
						// One matching policy type on any row of the bill is enough for it to take
						// part.
						if (Utils.stringArrayContainsKey(ptype, pop.getPop_policy_type(), true)) {
							existevt = true;
						}
					}

					// 合并商品明细
					if (sells != null) {
						// Rows are renumbered after the rows already merged: with bills A,B where
						// A has 3 rows, B's 2 rows become rows 4 and 5.
						item.setRowno(sells.size() + 1);
						item.setBillno(calc_order.getBillno());
						sells.add(item);
					}
				}

				// 该单不存在指定促销
				if (!existevt) {
					// Rows of this bill may already sit in the merged order in memory, but the
					// early return means that order is never saved.
					return ServiceResponse.buildFailure(session, "50000", "[{0}]订单没有任何商品参与返利活动!",
						new Object[] { billno });
				}

				// 首个单作为合并单
				if (calc_order == null) {
					calc_order = order;
					// The new number is merge_mode plus a unique ID; status N and a null
					// transaction ID mark it as not yet calculated.
					calc_order.setBillno(merge_mode + UniqueID.getUniqueID()); // 重新赋予新单号
					calc_order.setSale_date(new Date());
					calc_order.setInvoice_status("N");
					calc_order.setOrder_transid(null);
					if (!StringUtils.isEmpty(consumers_id)) {
						calc_order.setConsumers_id(consumers_id);
					}
					if (!StringUtils.isEmpty(consumers_type)) {
						calc_order.setConsumers_type(consumers_type);
					}
				} else {
					// 合并支付明细
					List<OrderSellPayBean> pays = calc_order.getSell_payments();
					// Payments of later bills are appended and renumbered the same way as rows;
					// the first bill's payments stay as they are.
					for (OrderSellPayBean pay : order.getSell_payments()) {
						pay.setRowno(pays.size() + 1);
						pay.setBillno(calc_order.getBillno());
						pays.add(pay);
					}
				}
			}

			// Remaining payment is recomputed after all rows and payments are combined, before the
			// order is saved.
			calc_order.calcRemainderPay();
			// The callback runs inside the save and writes the merged number into ext_str1 of
			// every listed bill, which is what makes later merges of those bills fail.
			ordersave.saveOrderExt(calc_order, true, false, new OrderSaveService.saveOrderCallback() {

				@Override
				public void onSave(FMybatisTemplate orderStorage, OrderAdapterService orderadapter, OrderMainBean order) throws Exception {

					// 在原订单上记录合并单号
					for (int i = 0; i < bills.length; i++) {
						String billno = bills[i];
						Map<String, Object> flds = new HashMap<String, Object>();
						flds.put("ext_str1", order.getBillno());
						orderadapter.updateOrderFields(order.getEnt_id(), billno, flds);
					}
				}
			});

			JSONObject json = new JSONObject();
			json.put("billno", calc_order.getBillno());
			// Rebates are calculated by recalc on the stored merged order, whose result is
			// returned as this call's response.
			return this.recalc(session, json);

		} catch (ServiceException ex) {
			// Only ServiceException turns into a failure response; other exceptions propagate to
			// the caller.
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}
}
