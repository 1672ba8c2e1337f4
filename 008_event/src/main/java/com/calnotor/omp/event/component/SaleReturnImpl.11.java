package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.order.OrderCopGainAllotBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.OrderSaveService;
import com.calnotor.omp.event.intf.SaleReturnService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import org.springframework.util.StringUtils;

/**
 * 促销组件 针对 "SaleReturn"组件进行读取 完成商品退货信息的录入 退货&销售的最大不同则是1.使用部分明细商品退货 2.重新计算订单所有明细促销信息 对于退货计算
 * 使用针对该类单据的具体操作来完成
 */
public class SaleReturnImpl extends PromotionImpl implements SaleReturnService {

	// 商品退货 选择原单的子单进行退货操作
	public JSONObject dochecksuborder(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (StringUtils.isEmpty(jsonparam.get("original_billno")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "original_billno" });

		if (StringUtils.isEmpty(jsonparam.get("item_list")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "item_list" });

		JSONObject result = new JSONObject();

		String original_billno = jsonparam.getString("original_billno");

		OrderSaveService ordersave = SpringBeanFactory.getBean("OrderSave", OrderSaveService.class);

		if (jsonparam.get("item_list") instanceof JSONArray) {
			JSONArray item_list = jsonparam.getJSONArray("item_list");
			// 取原单是否存在
			OrderMainBean ordermain = ordersave.loadOrder(session.getEnt_id(), original_billno, null);
			if (ordermain == null) {
				throw new ServiceException("10000", "原销售母订单{0} not exist ",
						new Object[] { original_billno });
			}

			if (!"1".equals(ordermain.getInvoice_type().toString())) {
				throw new ServiceException("10000", "原销售母订单{0} 不是销售订单 ",
						new Object[] { original_billno });
			}

			String retbillno = ordermain.getBillno();
			int suffix = 0;
			// Finds the first unused return bill number by appending 0, 1, 2… to the original bill
			// number, e.g. "S100" gives "S1000", or "S1001" if "S1000" already exists.
			while (true) {
				retbillno = ordermain.getBillno().concat(String.valueOf(suffix));
				if (ordersave.checkOrderExist(ordermain.getEnt_id(), retbillno, null))
					suffix++;
				else
					break;
			}

			OrderMainBean retordermain = ordermain.clone();
			retordermain.setBillno(retbillno);
			retordermain.setInvoice_status("N");
			retordermain.setInvoice_type("4");
			// 保留原母订单号
			retordermain.setOriginal_billno(ordermain.getBillno());
			// Payments are dropped from the copy; the payment list used below is the one rebuilt
			// by doCheckReturn, read from out.getBill_detail().
			retordermain.setSell_payments(null);

			// 订单的退货模式为单品退货
			retordermain.setReturn_mode("2");

			// 退货日期
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Formatting and parsing again truncates the current time to whole seconds.
			retordermain.setSale_date(sdf.parse(sdf.format(new Date())));

			retordermain.setSell_details(new ArrayList<OrderSellDetailBean>());

			// 循环明细
			for (int index = 0; index < item_list.size(); index++) {
				JSONObject item = (JSONObject) item_list.get(index);
				boolean lexist = false;
				OrderSellDetailBean sell = new OrderSellDetailBean();
				// Only the first original line with the same item_code and market is taken, so
				// repeated items in the request all map to that one line.
				for (OrderSellDetailBean sellitem : ordermain.getSell_details()) {
					if (item.get("item_code").equals(sellitem.getItemcode())
							&& item.get("market").equals(sellitem.getSale_market())) {
						lexist = true;
						sell = sellitem.clone();
						break;
					}
				}
				// A single unknown item aborts the whole request before any calculation is run.
				if (!lexist) {
					throw new ServiceException("10000", "原销售母订单{0} 不存在商品{1} ",
							new Object[] { original_billno, item.get("item_code") });
				}

				// 重新编排原商品小票行号 - 为了计算引擎的中的数据结构，原小票行号其实是唯一行号，
				// 在母子订单的判断中，由其解释行号为原行号
				sell.setOriginal_billno(ordermain.getBillno());
				// The copied line keeps its own row number as the original row number, which links
				// the return line back to the sale line.
				sell.setOriginal_rowno(sell.getRowno());
				retordermain.getSell_details().add(sell);
			}

			// 对退货数据进行计算
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			// Recalculates promotions for just the returned lines; the result bill replaces
			// retordermain.
			CalcOutputBean out = doCheckReturn(retordermain, true, response, "0");
			retordermain = out.getBill_detail();

			// 以下代码着重处理优惠券信息
			// 组合券列表
			String couponlist = null;
			// Collects the distinct coupon types of group 02/05 payments into a comma-joined list
			// for a single type lookup.
			for (OrderSellPayBean pay : retordermain.getSell_payments()) {
				if (StringUtils.isEmpty(pay.getCoupon_group()))
					continue;
				if ("02,05".contains(pay.getCoupon_group())) {
					if (StringUtils.isEmpty(couponlist)) {
						couponlist = new String(pay.getCoptype());
					} else {
						// 避免重复加入券类型
						if (!couponlist.contains(pay.getCoptype())) {
							couponlist = new String(couponlist.concat(",").concat(pay.getCoptype()));
						}
					}
				}
			}
			JSONArray accnt_type = new JSONArray();
			if (!StringUtils.isEmpty(couponlist)) {
				JSONObject param = new JSONObject();
				param.put("fields", "group_id,tid,face_val");
				param.put("group_id", "02,05");
				param.put("tid", couponlist);
				// The response data must contain an accnt_type array; a missing key fails here
				// with an exception.
				response = RestClientUtils.getRestUtils().sendRequest(session.getEnt_id(), "ocm.accnt.gettypelist",
						param.toJSONString());
				accnt_type = JSON.parseArray(JSONObject.parseObject(response.getData().toString())
						.get("accnt_type").toString());
			}
			// 按优惠券赋面值
			if (accnt_type != null && accnt_type.size() > 0) {
				for (OrderSellPayBean pay : retordermain.getSell_payments()) {
					if (StringUtils.isEmpty(pay.getCoupon_group()))
						continue;
					if ("02,05".contains(pay.getCoupon_group())) {
						for (int index = 0; index < accnt_type.size(); index++) {
							if (pay.getCoupon_group().equals(accnt_type.getJSONObject(index).get("group_id"))
									&& pay.getCoptype().equals(accnt_type.getJSONObject(index).get("tid"))) {
								// Face value is taken from the entry matching both group_id and
								// tid; if several entries match, the last one wins.
								pay.setFace_val(accnt_type.getJSONObject(index).getDoubleValue("face_val"));
							}
						}
					}
				}
			}

			// 为每个退货商品生成促销明细
			for (int index = 0; index < item_list.size(); index++) {
				JSONObject item = (JSONObject) item_list.get(index);
				boolean lexist = false;
				for (OrderSellDetailBean sellitem : retordermain.getSell_details()) {
					if (item.get("item_code").equals(sellitem.getItemcode())
							&& item.get("market").equals(sellitem.getSale_market())) {
						lexist = true;
						JSONArray promotion_details = new JSONArray();
						boolean l_zkkh = false;
						boolean l_fqkh = false;
						boolean l_yqkh = false;
						// Flags decide which promotion details are reported: ZKKH marks a discount
						// return, and FQKH/JFKH or a plain 02/05 coupon mark a coupon that was not
						// used at full face value.
						for (OrderCopUsesAllotBean use : sellitem.getCoupon_uses()) {
							if (!StringUtils.isEmpty(use.getKhflag())) {
								if (use.getKhflag().equals("ZKKH") || use.getKhflag().equals("ZKKH")) {
									l_zkkh = true;
								}
								if (use.getKhflag().equals("FQKH") || use.getKhflag().equals("JFKH")) {
									for (OrderSellPayBean pay : retordermain.getSell_payments()) {
										if (pay.getRownoid().equals(use.getRownoid())) {
											// 辅券非全额
											if (Math.abs(pay.getMoney()) != pay.getFace_val())
												l_fqkh = true;
										}
									}
								}
							} else {
								// 正常的券
								if (!StringUtils.isEmpty(use.getCoupon_group())
										&& "02,05".contains(use.getCoupon_group())) {
									for (OrderSellPayBean pay : retordermain.getSell_payments()) {
										if (pay.getRownoid().equals(use.getRownoid())) {
											// 券非全额
											if (Math.abs(pay.getMoney()) != pay.getFace_val())
												l_yqkh = true;
										}
									}
								}
							}
						}

						// Type 1 details carry every non-zero pop discount of the line.
						if (l_zkkh) {
							for (OrderSellPopBean pop : sellitem.getPop_details()) {
								JSONObject promotion_detail = new JSONObject();
								if (pop.getDiscount_amount() != 0) {
									promotion_detail.put("promotion_type", "1");
									promotion_detail.put("promotion_amount", pop.getDiscount_amount());
									promotion_detail.put("promotion_billno", pop.getPop_event_billid());
									promotion_details.add(promotion_detail);
								}
							}
						}

						// 辅助券的支付行已经完成面値的设置
						if (l_fqkh) {
							// 辅券让利是非全额
							for (OrderCopGainAllotBean gain : sellitem.getCoupon_gains()) {
								JSONObject promotion_detail = new JSONObject();
								if (!StringUtils.isEmpty(gain.getCoupon_group()) && ("02".equals(gain.getCoupon_group())
										|| "05".equals(gain.getCoupon_group()))) {
									if (gain.getAmount() != 0) {
										for (OrderSellPopBean pop : sellitem.getPop_details()) {
											// The promotion bill number comes from the first pop
											// with the same event id; without one, the detail is
											// added with no promotion_billno.
											if (pop.getPop_event_id() == gain.getEvent_id()) {
												promotion_detail.put("promotion_billno", pop.getPop_event_billid());
												break;
											}
										}
										// Type 2 details carry non-zero 02/05 coupon gains; type 3
										// below carries non-zero 02/05 coupon uses.
										promotion_detail.put("promotion_type", "2");
										promotion_detail.put("promotion_amount", gain.getAmount());
										promotion_details.add(promotion_detail);
									}
								}
							}
						}

						// 看是不是非全面値
						if (l_yqkh) {
							for (OrderCopUsesAllotBean use : sellitem.getCoupon_uses()) {
								JSONObject promotion_detail = new JSONObject();
								if (!StringUtils.isEmpty(use.getCoupon_group())
										&& ("02".equals(use.getCoupon_group()) || "05".equals(use.getCoupon_group()))) {
									if (use.getAmount() != 0) {
										for (OrderSellPopBean pop : sellitem.getPop_details()) {
											if (pop.getPop_event_id() == use.getEvent_id()) {
												promotion_detail.put("promotion_billno", pop.getPop_event_billid());
												break;
											}
										}
										promotion_detail.put("promotion_type", "3");
										promotion_detail.put("promotion_amount", use.getAmount());
										promotion_details.add(promotion_detail);
									}
								}
							}
						}
						// Details are written back into the caller's item object, so the returned
						// item_list is the request list enriched in place.
						item.put("promotion_details", promotion_details);
						break;
					}
				}
				// 从列中删除未找到明细
				if (!lexist) {
					// Items with no line in the recalculated bill are removed; stepping index back
					// keeps the next item from being skipped.
					item_list.remove(index);
					index--;
				}
			}

			// The result reports the original bill number, not the generated return bill number.
			result.put("billno", original_billno);
			result.put("item_list", item_list);

		} else {
			// Any non-array item_list is rejected.
			throw new ServiceException("10000", "{0} 格式化错误 ",
					new Object[] { jsonparam.get("item_list") });
		}

		return result;

	}

	// 定义取消退货请求
	@Override
	public ServiceResponse cancelsuborder(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Only ServiceException is turned into a failure response; other exceptions propagate to
		// the caller.
		try {
			checkPara(session, jsonparam);
			ServiceResponse response = ServiceResponse.buildSuccess(null);

			OrderMainBean out = docancelsuborder(session, jsonparam);
			response.setData(out);
			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * Builds a return bill for the listed items in the same way as dochecksuborder, then zeroes
	 * coupon payments by cancel type, affirms the bill and allocates coupon gains.
	 */
	public OrderMainBean docancelsuborder(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (StringUtils.isEmpty(jsonparam.get("original_billno")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "original_billno" });

		if (StringUtils.isEmpty(jsonparam.get("cancel_list")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "cancel_list" });

		if (StringUtils.isEmpty(jsonparam.get("cancel_type")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "cancel_type" });

		if (StringUtils.isEmpty(jsonparam.get("channel_id")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "channel_id" });

		// 取消类型
		String cancel_type = jsonparam.get("cancel_type").toString();

		JSONObject result = new JSONObject();

		String original_billno = jsonparam.getString("original_billno");

		OrderSaveService ordersave = SpringBeanFactory.getBean("OrderSave", OrderSaveService.class);

		if (jsonparam.get("cancel_list") instanceof JSONArray) {
			JSONArray cancel_list = jsonparam.getJSONArray("cancel_list");
			// 取原单是否存在
			OrderMainBean ordermain = ordersave.loadOrder(session.getEnt_id(), original_billno, null);
			if (ordermain == null) {
				throw new ServiceException("10000", "原销售母订单{0} not exist ",
						new Object[] { original_billno });
			}

			if (!"1".equals(ordermain.getInvoice_type().toString())) {
				throw new ServiceException("10000", "原销售母订单{0} 不是销售订单 ",
						new Object[] { original_billno });
			}

			String retbillno = ordermain.getBillno();
			int suffix = 0;
			while (true) {
				// Same numbering as for a return: original bill number plus the first free numeric
				// suffix.
				retbillno = ordermain.getBillno().concat(String.valueOf(suffix));
				if (ordersave.checkOrderExist(ordermain.getEnt_id(), retbillno, null))
					suffix++;
				else
					break;
			}

			OrderMainBean retordermain = ordermain.clone();
			retordermain.setBillno(retbillno);
			retordermain.setInvoice_status("N");
			retordermain.setInvoice_type("4");
			// 保留原母订单号
			retordermain.setOriginal_billno(ordermain.getBillno());
			retordermain.setSell_payments(null);

			// 订单的退货模式为单品退货
			retordermain.setReturn_mode("2");

			// 退货日期
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			retordermain.setSale_date(sdf.parse(sdf.format(new Date())));

			retordermain.setSell_details(new ArrayList<OrderSellDetailBean>());

			// 循环明细
			for (int index = 0; index < cancel_list.size(); index++) {
				JSONObject item = (JSONObject) cancel_list.get(index);
				boolean lexist = false;
				OrderSellDetailBean sell = new OrderSellDetailBean();
				for (OrderSellDetailBean sellitem : ordermain.getSell_details()) {
					if (item.get("item_code").equals(sellitem.getItemcode())
							&& item.get("market").equals(sellitem.getSale_market())) {
						lexist = true;
						sell = sellitem.clone();
						break;
					}
				}
				if (!lexist) {
					throw new ServiceException("10000", "原销售母订单{0} 不存在商品{1} ",
							new Object[] { original_billno, item.get("item_code") });
				}

				// 重新编排原商品小票行号 - 为了计算引擎的中的数据结构，原小票行号其实是唯一行号，
				// 在母子订单的判断中，由其解释行号为原行号
				sell.setOriginal_billno(ordermain.getBillno());
				sell.setOriginal_rowno(sell.getRowno());
				retordermain.getSell_details().add(sell);
			}

			// 对退货数据进行计算
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			// Check step first; its calc_billid is needed by the affirm step further down.
			CalcOutputBean out = doCheckReturn(retordermain, true, response, "0");
			retordermain = out.getBill_detail();

			// 以下代码着重处理优惠券信息
			// 组合券列表
			String couponlist = null;
			for (OrderSellPayBean pay : retordermain.getSell_payments()) {
				if (StringUtils.isEmpty(pay.getCoupon_group()))
					continue;
				if ("02,05".contains(pay.getCoupon_group())) {
					if (StringUtils.isEmpty(couponlist)) {
						couponlist = new String(pay.getCoptype());
					} else {
						// 避免重复加入券类型
						if (!couponlist.contains(pay.getCoptype())) {
							couponlist = new String(couponlist.concat(",").concat(pay.getCoptype()));
						}
					}
				}
			}
			JSONArray accnt_type = new JSONArray();
			if (!StringUtils.isEmpty(couponlist)) {
				JSONObject param = new JSONObject();
				param.put("fields", "group_id,tid,face_val");
				param.put("group_id", "02,05");
				param.put("tid", couponlist);
				response = RestClientUtils.getRestUtils().sendRequest(session.getEnt_id(), "ocm.accnt.gettypelist",
						param.toJSONString());
				accnt_type = JSON.parseArray(JSONObject.parseObject(response.getData().toString())
						.get("accnt_type").toString());
			}
			// 按优惠券赋面值
			if (accnt_type != null && accnt_type.size() > 0) {
				for (OrderSellPayBean pay : retordermain.getSell_payments()) {
					if (StringUtils.isEmpty(pay.getCoupon_group()))
						continue;
					if ("02,05".contains(pay.getCoupon_group())) {
						for (int index = 0; index < accnt_type.size(); index++) {
							if (pay.getCoupon_group().equals(accnt_type.getJSONObject(index).get("group_id"))
									&& pay.getCoptype().equals(accnt_type.getJSONObject(index).get("tid"))) {
								pay.setFace_val(accnt_type.getJSONObject(index).getDoubleValue("face_val"));
							}
						}
					}
				}
			}

			// 按取消类型清零支付金额
			for (OrderSellPayBean pay : retordermain.getSell_payments()) {
				// Group 05 payments are always zeroed, whatever the cancel type.
				if ("05".equals(pay.getCoupon_group())) {
					// 05券金额清零
					pay.setAmount(0.00);
				}

				// FQKH/JFKH payments are zeroed only for cancel type 2 and skip the plain coupon
				// rule below.
				if (pay.getPaytype().equals("FQKH") || pay.getPaytype().equals("JFKH")) {
					if ("2".equals(cancel_type)) {
						pay.setAmount(0.00);
					}
					continue;
				}

				// Plain coupons have an empty paytype and a 02/05 group; they are zeroed only for
				// cancel type 1.
				if (StringUtils.isEmpty(pay.getPaytype()) && !StringUtils.isEmpty(pay.getCoupon_group())
						&& "02,05".contains(pay.getCoupon_group())) {
					if ("1".equals(cancel_type)) {
						pay.setAmount(0.00);
					}
				}

			}

			// 订单审核
			out = doAffirmReturn(out.getCalc_billid(), retordermain, response);
			retordermain = out.getBill_detail();

			// 辅助券分摊至行
			CouponGainImpl coupongain = CouponGainImpl.getInstance();

			// Coupon gains are allocated to lines using the bill id returned by the affirm step.
			out = coupongain.doCalc("0", out.getCalc_billid(), retordermain, response);

			// The returned bill is the one after coupon allocation, not the affirmed one.
			return out.getBill_detail();

		} else {
			// The message shows item_list although the rejected value is cancel_list.
			throw new ServiceException("10000", "{0} 格式化错误 ",
					new Object[] { jsonparam.get("item_list") });
		}

	}

}
