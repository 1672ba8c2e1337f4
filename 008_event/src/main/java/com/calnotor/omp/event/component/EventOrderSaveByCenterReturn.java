/*
 * Fetches an original sale order for return handling and converts the order-center JSON into the
 * local order bean tree. loadOrderFromHistory tries the inherited local loader first, unless the
 * calc config requires the order center, and then falls back to the center. SearchHisOrder goes
 * straight to the center's history-return query. Every center reply goes through
 * transferCenterOrder, which builds the header, member data, sale lines with their per-line
 * promotion and coupon lists, payments and whole-order coupon gains. It copies the header's bill
 * number, market and sale date into each child bean, and the caller then runs calcRemainderPay on
 * the finished order.
 */
package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.omp.event.config.RestserviceEvent;
import com.calnotor.omp.event.entity.order.OrderCopGainAllotBean;
import com.calnotor.omp.event.entity.order.OrderCopGainsBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.OrderAdapterService;

import java.util.ArrayList;
import java.util.List;

/**
 * Reuses loadOrder and getCalcConfig from EventOrderSaveImpl and adds the order-center lookups
 * that the OrderAdapterService methods expose.
 */
public class EventOrderSaveByCenterReturn extends EventOrderSaveImpl implements OrderAdapterService {

	@Override
	public OrderMainBean loadOrderFromHistory(long ent_id, String billno, boolean noexisterr, String market, boolean withGains) {

		// Stays null when the config is center-only, which skips the local branch and forces the
		// remote lookup.
		OrderMainBean ord = null;

		// 当公司判断原单只能从中心获取
		if (!this.getCalcConfig().getReturnonlyordercenter()) {
			// The market argument is not used by the local loader; only the center request sends
			// it.
			ord = super.loadOrder(ent_id, billno, false, withGains);
		}
		if (ord != null) {
			return ord;
		}
		// loadOrderFromCenter already turns request and mapping failures into null. This catch
		// handles failures outside its try block, such as resolving the service URL, so those also
		// leave ord null after the stack trace prints.
		try {
			ord = this.loadOrderFromCenter(ent_id, billno, market, withGains);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Example: with noexisterr true and both sources missing bill "A1", this throws code
		// "99998" with "A1" in place of {0}. With noexisterr false, the caller gets null instead.
		if (ord == null && noexisterr) {
			throw new ServiceException("99998", "[{0}]订单不存在,请检查订单数据!", new Object[] { billno });
		}
		return ord;
	}

	@Override
	public List<OrderMainBean> SearchHisOrder(String key, long ent_id, String billno, String type, String market) {
		return loadOrderHisFromCenter(key, ent_id, billno, type, market);
	}

	/**
	 * Sends the market code and the bill number, as posId, to the center's order query. It returns
	 * null when the reply has no "orders" key or when anything inside the try fails, including a
	 * null response.
	 */
	private OrderMainBean loadOrderFromCenter(long ent_id, String billno, String market, boolean withGains) throws Exception {
		System.out.println("在这里去调用订单中心服务读取订单信息...");

		// 订单中心服务url
		System.out.println("订单中心服务URL: " + RestserviceEvent.ORDER_ONLINE.ORDER_QUERY.existUrl());
		// The URL is resolved outside the try block, so a failure here propagates to the caller
		// rather than becoming null.
		String ordersvr = RestserviceEvent.ORDER_ONLINE.ORDER_QUERY.existUrl();
		JSONObject param = new JSONObject();
		param.put("busiTakeMarketCode", market);
		param.put("posId", billno);
		ServiceResponse response;
		try {
			response = RestClientUtils.getRestUtils().sendRequest(ent_id, ordersvr, param.toJSONString());
			// The cast expects an object payload; a reply whose data is an array throws
			// ClassCastException, which the catch below turns into null.
			JSONObject json = (JSONObject) response.getData();
			if (json == null || !json.containsKey("orders")) {
				return null;
			}
			OrderMainBean order = new OrderMainBean();
			// The bean created on the line above is replaced by the mapped result, so the mapped
			// order is the only one used.
			order = transferCenterOrder(json);
			// Runs on the fully mapped order, so its payment and amount fields are already filled
			// in when the calculation happens.
			order.calcRemainderPay();
			return order;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Distinguishes three outcomes. It returns null for any key other than "original_billno"
	 * (compared without case) and null on any exception. It returns an empty list when the reply
	 * data is not a JSON array, and one mapped order per array element otherwise.
	 */
	public List<OrderMainBean> loadOrderHisFromCenter(String key, long ent_id, String billno, String type, String market) {
		if ("original_billno".equalsIgnoreCase(key)) {
			System.out.println("在这里去调用订单中心服务读取历史订单...");
		} else {
			return null;
		}

		// 订单中心服务url
		System.out.println("订单中心服务URL: " + RestserviceEvent.ORDER_ONLINE.HISTORY_RETUREN_QUERY.existUrl());
		// Uses the history-return endpoint, not the single-order query, but sends the same two
		// request fields.
		String ordersvr = RestserviceEvent.ORDER_ONLINE.HISTORY_RETUREN_QUERY.existUrl();
		JSONObject param = new JSONObject();
		param.put("busiTakeMarketCode", market);
		param.put("posId", billno);
		try {
			List<OrderMainBean> orders = new ArrayList<OrderMainBean>();
			ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(ent_id, ordersvr, param.toJSONString());
			Object obj = response.getData();
			// The instanceof test already rejects null. Any non-array payload, including a single
			// object, yields an empty list rather than an error.
			if (obj != null && obj instanceof JSONArray) {
				JSONArray array = (JSONArray) obj;
				// An exception while mapping any element leaves this loop, so the orders mapped so
				// far are discarded and the method returns null.
				for (int i = 0; i < array.size(); i++) {
					JSONObject json = array.getJSONObject(i);
					OrderMainBean order = transferCenterOrder(json);
					order.calcRemainderPay();
					orders.add(order);
				}
			}
			return orders;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Each element must hold an "orders" object. If it is absent, the first getter below fails
	 * with a NullPointerException, which the two callers catch and turn into null. fastjson's
	 * getLongValue, getIntValue and getDoubleValue yield 0 for missing keys, while getString and
	 * getDate yield null.
	 */
	private OrderMainBean transferCenterOrder(JSONObject jsonorder) {

		OrderMainBean saleorders = new OrderMainBean();
		JSONObject centerorder = jsonorder.getJSONObject("orders");
		saleorders.setEnt_id(centerorder.getLongValue("entId"));
		saleorders.setBillno(centerorder.getString("posId"));
		saleorders.setChannel(centerorder.getString("channel"));
		saleorders.setMarket(centerorder.getString("busiTakeMarketCode"));
		saleorders.setTerm_no(centerorder.getString("terminalNo"));
		saleorders.setSale_date(centerorder.getDate("saleDate"));
		saleorders.setTerm_invoiceno(centerorder.getLongValue("terminalSno"));
		saleorders.setTerm_operator(centerorder.getString("terminalOperator"));
		saleorders.setInvoice_type(centerorder.getString("orderType"));
		// These statuses are set to fixed values here, whatever state the center reports.
		saleorders.setInvoice_status("Y");
		saleorders.setSend_status("N");
		saleorders.setGrant_cardno(centerorder.getString("ghsq"));
		saleorders.setFreight(centerorder.getDoubleValue("logisticsFreight"));
		saleorders.setFreight_fact(centerorder.getDoubleValue("freightFact"));
		saleorders.setOught_pay(centerorder.getDoubleValue("oughtPay"));
		saleorders.setFact_pay(centerorder.getDoubleValue("factPay"));
		saleorders.setChange_pay(centerorder.getDoubleValue("changeValue"));
		saleorders.setSswr_overage(centerorder.getDoubleValue("roundUpOverageValue"));
		saleorders.setFact_overage(centerorder.getDoubleValue("overageValue"));
		saleorders.setReceive_dist(centerorder.getString("logisticsMode"));
		saleorders.setOriginal_billno(centerorder.getString("originSheetNo"));
		saleorders.setMana_unit(centerorder.getString("erpCode"));
		// 会员信息
		JSONObject ordersMember = jsonorder.getJSONObject("ordersMember");
		// Member data is optional; without it the three consumer fields keep the bean's defaults.
		if (ordersMember != null) {
			saleorders.setConsumers_id(ordersMember.getString("cid"));
			saleorders.setConsumers_type(ordersMember.getString("cusClass"));
			saleorders.setConsumers_cardno(ordersMember.getString("cusCode"));
		}

		// 商品信息
		saleorders.setSell_details(new ArrayList<OrderSellDetailBean>());
		// A missing or empty "ordersDetail" leaves the empty list set just above, so callers can
		// iterate sell details without a null check.
		JSONArray ordersDetail = jsonorder.getJSONArray("ordersDetail");
		if (ordersDetail != null && ordersDetail.size() > 0) {
			for (int i = 0; i < ordersDetail.size(); i++) {
				JSONObject centerorderdetail = ordersDetail.getJSONObject(i);
				OrderSellDetailBean sellDetail = new OrderSellDetailBean();
				// The line's seqno is the center's odId; rowno, which the child lists below match
				// on, comes separately from rowNo.
				sellDetail.setSeqno(centerorderdetail.getLongValue("odId"));
				sellDetail.setEnt_id(centerorderdetail.getLongValue("entId"));
				// Bill number, market, sale date and original bill number come from the header, so
				// every line agrees with the order it belongs to even if the detail JSON differs.
				sellDetail.setMana_unit(centerorder.getString("erpCode"));
				sellDetail.setBillno(centerorder.getString("posId"));
				sellDetail.setRowno(centerorderdetail.getIntValue("rowNo"));
				sellDetail.setFlag(centerorderdetail.getString("goodsFlag"));
				sellDetail.setSale_market(centerorder.getString("busiTakeMarketCode"));
				sellDetail.setSale_date(centerorder.getDate("saleDate"));
				sellDetail.setMarket(centerorder.getString("busiTakeMarketCode"));
				sellDetail.setItemcode(centerorderdetail.getString("goodsCode"));
				sellDetail.setBarcode(centerorderdetail.getString("barNo"));
				sellDetail.setUnitcode(centerorderdetail.getString("goodsUid"));
				sellDetail.setFactor(centerorderdetail.getDoubleValue("partsNum"));
				sellDetail.setGz(centerorderdetail.getString("cabinetGroup"));
				// Counter is always blank for center orders.
				sellDetail.setCounter("");
				sellDetail.setBrand(centerorderdetail.getString("brandCode"));
				sellDetail.setCategory(centerorderdetail.getString("categoryCode"));
				sellDetail.setSupplier(centerorderdetail.getString("venderCode"));
				sellDetail.setContract(centerorderdetail.getString("contractCode"));
				sellDetail.setKlm(centerorderdetail.getString("klm"));
				sellDetail.setPoptag(centerorderdetail.getString("popTag"));
				sellDetail.setItemname(centerorderdetail.getString("goodsName"));
				sellDetail.setQty(centerorderdetail.getDoubleValue("qty"));
				sellDetail.setPrice(centerorderdetail.getDoubleValue("listPrice"));
				sellDetail.setList_amount(centerorderdetail.getDoubleValue("saleValue"));
				sellDetail.setTotal_discount(centerorderdetail.getDoubleValue("totalDiscountValue"));
				sellDetail.setSale_amount(centerorderdetail.getDoubleValue("saleAmount"));
				sellDetail.setOriginal_billno(centerorder.getString("originSheetNo"));
				sellDetail.setOriginal_rowno(centerorderdetail.getIntValue("oldRowNo"));

				// 单品促销优惠明细
				sellDetail.setPop_details(new ArrayList<OrderSellPopBean>());
				// Each line's pop list is rebuilt from its own "ordersDetailPop" array and starts
				// empty, so a line without promotions still has a non-null list.
				JSONArray ordersDetailPop = centerorderdetail.getJSONArray("ordersDetailPop");
				if (ordersDetailPop != null && ordersDetailPop.size() > 0) {
					for (int j = 0; j < ordersDetailPop.size(); j++) {
						JSONObject centerorderpop = ordersDetailPop.getJSONObject(j);
						// Only entries whose rowNo equals this line's rowNo are kept. For example,
						// a line with rowNo 2 holding pop entries with rowNo 2 and 3 keeps only
						// the first. A missing rowNo reads as 0 on either side, so it matches only
						// another 0.
						if (centerorderpop.getIntValue("rowNo") == centerorderdetail.getIntValue("rowNo")) {
							OrderSellPopBean sellPop = new OrderSellPopBean();
							sellPop.setSeqno(centerorderpop.getLongValue("opId"));
							sellPop.setEnt_id(centerorderpop.getLongValue("entId"));
							sellPop.setBillno(centerorder.getString("posId"));
							sellPop.setRowno(centerorderpop.getIntValue("rowNo"));
							sellPop.setSale_market(centerorder.getString("busiTakeMarketCode"));
							sellPop.setSale_date(centerorder.getDate("saleDate"));
							sellPop.setPop_mode(centerorderpop.getString("popMode"));
							sellPop.setPop_seqno(centerorderpop.getLongValue("popSeqno"));
							sellPop.setPop_event_id(centerorderpop.getLongValue("popEventId"));
							sellPop.setPop_event_level(centerorderpop.getIntValue("popEventLevel"));
							sellPop.setPop_policy_id(centerorderpop.getLongValue("popPolicyId"));
							sellPop.setPop_policy_type(centerorderpop.getString("popPolicyType"));
							sellPop.setPop_policy_group(centerorderpop.getString("popPolicyGroup"));
							sellPop.setPop_policy_symbol(centerorderpop.getString("popPolicySymbol"));
							sellPop.setPop_describe(centerorderpop.getString("popDescribe"));
							sellPop.setPop_select(centerorderpop.getString("popSelect"));
							sellPop.setDiscount_amount(centerorderpop.getDoubleValue("discountAmount"));
							sellPop.setDiscount_share(centerorderpop.getDoubleValue("discountShare"));
							sellPop.setFreight_mode(centerorderpop.getString("freightMode"));
							sellPop.setFreight_amount(centerorderpop.getDoubleValue("freightAmount"));
							sellPop.setPop_event_billid(centerorderpop.getString("popPolicyNo"));
							sellPop.setPop_event_scd(centerorderpop.getLongValue("popEventScd"));
							sellPop.setGiftallot_amount(centerorderpop.getDoubleValue("giftAllotAmount"));
							sellPop.setPop_memo(centerorderpop.getString("popPolicyMemo"));
							sellPop.setPop_flag(centerorderpop.getString("popFlag"));
							sellDetail.getPop_details().add(sellPop);
						}
					}
				}

				sellDetail.setCoupon_gains(new ArrayList<OrderCopGainAllotBean>());
				// Coupon gains on a line use the same rowNo filter as promotions. The gain bean
				// gets no rowno of its own; the line it is attached to identifies it.
				JSONArray ordersGainDetail = centerorderdetail.getJSONArray("ordersGainDetail");
				if (ordersGainDetail != null && ordersGainDetail.size() > 0) {
					for (int j = 0; j < ordersGainDetail.size(); j++) {
						JSONObject centerordergaindetail = ordersGainDetail.getJSONObject(j);
						if (centerordergaindetail.getIntValue("rowNo") == centerorderdetail.getIntValue("rowNo")) {
							OrderCopGainAllotBean coupongain = new OrderCopGainAllotBean();
							coupongain.setSeqno(centerordergaindetail.getLongValue("ogdId"));
							coupongain.setEnt_id(centerordergaindetail.getLongValue("entId"));
							coupongain.setBillno(centerorder.getString("posId"));
							coupongain.setSale_market(centerorder.getString("busiTakeMarketCode"));
							coupongain.setSale_date(centerorder.getDate("saleDate"));
							coupongain.setCoupon_group(centerordergaindetail.getString("couponGroup"));
							coupongain.setCoupon_type(centerordergaindetail.getString("couponType"));
							coupongain.setCoupon_account(centerordergaindetail.getString("couponAccount"));
							coupongain.setEvent_id(centerordergaindetail.getLongValue("eventId"));
							coupongain.setPolicy_id(centerordergaindetail.getLongValue("policyId"));
							coupongain.setAmount(centerordergaindetail.getDoubleValue("amount"));
							coupongain.setCoupon_name(centerordergaindetail.getString("couponName"));
							coupongain.setCoupon_class(centerordergaindetail.getString("couponClass"));
							sellDetail.getCoupon_gains().add(coupongain);
						}
					}
				}

				sellDetail.setCoupon_uses(new ArrayList<OrderCopUsesAllotBean>());
				// Coupon uses follow the same per-line rowNo filter. payRowNo and rowNoId are
				// copied as given, with no check against the payment list built below.
				JSONArray ordersUseCoupon = centerorderdetail.getJSONArray("ordersUseCoupon");
				if (ordersUseCoupon != null && ordersUseCoupon.size() > 0) {
					for (int j = 0; j < ordersUseCoupon.size(); j++) {
						JSONObject centerusecoupon = ordersUseCoupon.getJSONObject(j);
						if (centerusecoupon.getIntValue("rowNo") == centerorderdetail.getIntValue("rowNo")) {
							OrderCopUsesAllotBean couponuse = new OrderCopUsesAllotBean();
							couponuse.setSeqno(centerusecoupon.getLongValue("oucId"));
							couponuse.setEnt_id(centerusecoupon.getLongValue("entId"));
							couponuse.setBillno(centerorder.getString("posId"));
							couponuse.setRowno(centerusecoupon.getIntValue("rowNo"));
							couponuse.setSale_market(centerorder.getString("busiTakeMarketCode"));
							couponuse.setSale_date(centerorder.getDate("saleDate"));
							couponuse.setPay_rowno(centerusecoupon.getIntValue("payRowNo"));
							couponuse.setCoupon_group(centerusecoupon.getString("couponGroup"));
							couponuse.setCoupon_type(centerusecoupon.getString("couponType"));
							couponuse.setAmount(centerusecoupon.getDoubleValue("amount"));
							couponuse.setOriamount(centerusecoupon.getDoubleValue("originalMount"));
							couponuse.setEvent_id(centerusecoupon.getLongValue("eventId"));
							couponuse.setPolicy_id(centerusecoupon.getLongValue("policyId"));
							couponuse.setPay_code(centerusecoupon.getString("payCode"));
							couponuse.setKhflag(centerusecoupon.getString("khFlag"));
							couponuse.setRownoid(centerusecoupon.getString("rowNoId"));
							sellDetail.getCoupon_uses().add(couponuse);
						}
					}
				}
				// The line is added only after all three of its child lists are filled, so any
				// failure above adds nothing for this line.
				saleorders.getSell_details().add(sellDetail);
			}
		}

		// 促销支付明细落整单支付明细
		saleorders.setSell_payments(new ArrayList<OrderSellPayBean>());
		// Payments come from the top-level "ordersPopPay" array and map one-to-one to
		// OrderSellPayBean, with no rowNo filtering; a missing or empty array gives an empty
		// payment list.
		JSONArray ordersPopPay = jsonorder.getJSONArray("ordersPopPay");
		if (ordersPopPay != null && ordersPopPay.size() > 0) {
			for (int i = 0; i < ordersPopPay.size(); i++) {
				JSONObject centerorderpay = ordersPopPay.getJSONObject(i);
				OrderSellPayBean sellpay = new OrderSellPayBean();
				// The payment seqno reads the same "opId" key as the promotion seqno, but from the
				// payment entry's own object.
				sellpay.setSeqno(centerorderpay.getLongValue("opId"));
				sellpay.setEnt_id(centerorderpay.getLongValue("entId"));
				sellpay.setBillno(centerorder.getString("posId"));
				sellpay.setRowno(centerorderpay.getIntValue("rowNo"));
				sellpay.setFlag(centerorderpay.getString("popFlag"));
				sellpay.setSale_market(centerorder.getString("busiTakeMarketCode"));
				sellpay.setSale_date(centerorder.getDate("saleDate"));
				sellpay.setPaycode(centerorderpay.getString("payCode"));
				sellpay.setPaytype(centerorderpay.getString("payType"));
				sellpay.setPayname(centerorderpay.getString("payName"));
				sellpay.setCoptype(centerorderpay.getString("copType"));
				sellpay.setPayno(centerorderpay.getString("payNo"));
				sellpay.setPaymemo(centerorderpay.getString("popPayMemo"));
				sellpay.setRate(centerorderpay.getDoubleValue("rate"));
				sellpay.setAmount(centerorderpay.getDoubleValue("amount"));
				sellpay.setMoney(centerorderpay.getDoubleValue("money"));
				sellpay.setOverage(centerorderpay.getDoubleValue("overage"));
				sellpay.setConsumers_id(centerorderpay.getString("consumersId"));
				sellpay.setCoupon_group(centerorderpay.getString("couponGroup"));
				sellpay.setCoupon_event_scd(centerorderpay.getString("couponEventScd"));
				sellpay.setCoupon_event_id(centerorderpay.getLongValue("couponEventId"));
				sellpay.setCoupon_policy_id(centerorderpay.getLongValue("couponPolicyId"));
				sellpay.setCoupon_trace_seqno(centerorderpay.getLongValue("couponTraceSeqno"));
				sellpay.setCoupon_balance(centerorderpay.getDoubleValue("couponBalance"));
				sellpay.setRownoid(centerorderpay.getString("rowNoId"));
				saleorders.getSell_payments().add(sellpay);
			}
		}

		// 整单赠券信息
		saleorders.setCoupon_gains(new ArrayList<OrderCopGainsBean>());
		// Whole-order coupon gains are likewise mapped one per array element, and an absent array
		// leaves the list empty.
		JSONArray ordersGain = jsonorder.getJSONArray("ordersGain");
		if (ordersGain != null && ordersGain.size() > 0) {
			for (int i = 0; i < ordersGain.size(); i++) {
				JSONObject centerordergain = ordersGain.getJSONObject(i);
				OrderCopGainsBean gain = new OrderCopGainsBean();

				gain.setSeqno(centerordergain.getLongValue("ogId"));
				gain.setEnt_id(centerordergain.getLongValue("entId"));
				gain.setBillno(centerorder.getString("posId"));
				gain.setSale_market(centerorder.getString("busiTakeMarketCode"));
				gain.setSale_date(centerorder.getDate("saleDate"));
				gain.setCoupon_group(centerordergain.getString("couponGroup"));
				gain.setCoupon_type(centerordergain.getString("couponType"));
				gain.setCoupon_name(centerordergain.getString("couponName"));
				gain.setCoupon_class(centerordergain.getString("couponClass"));
				gain.setCoupon_account(centerordergain.getString("couponAccount"));
				gain.setMedia(centerordergain.getString("media"));
				gain.setDescribe(centerordergain.getString("popDescribe"));
				gain.setEvent_id(centerordergain.getLongValue("eventId"));
				gain.setPolicy_id(centerordergain.getLongValue("policyId"));
				// Effective and expiry dates stay as the center's strings, unlike the sale date,
				// which is parsed with getDate.
				gain.setEff_date(centerordergain.getString("effDate"));
				gain.setExp_date(centerordergain.getString("expDate"));
				gain.setFace_value(centerordergain.getDoubleValue("faceValue"));
				gain.setAmount(centerordergain.getDoubleValue("amount"));
				saleorders.getCoupon_gains().add(gain);
			}
		}
		// The header is always populated here, and each of the collection lists is non-null even
		// when the center sent none of its arrays.
		return saleorders;
	}

}
