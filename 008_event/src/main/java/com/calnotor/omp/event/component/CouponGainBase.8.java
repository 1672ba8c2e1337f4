package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.config.RestserviceEvent;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponGainBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

public class CouponGainBase extends PromotionImpl {

	/**
	 * 按照老版本大票形式调用的接口
	 */
	public ServiceResponse cpfcalc(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			// ==========================================================================================================
			// 判断参数
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001"); //未定义会话对象
			}
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003"); //未传入规则的输入参数
			}

			// 计算模式,默认 0
			String calc_mode = DataUtils.getJsonData(jsonparam, "calc_mode", false, "0");
			jsonparam.put("calc_mode", calc_mode);

			// 计算唯一号 : 如果是退货购物中,指定传入需退货的原小票的 calc_billid
			String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", false, null);

			// 是否返回全部的单据信息
			boolean isFull = DataUtils.getJsonData(jsonparam, "full", false, "N").equalsIgnoreCase("Y") ? true : false;

			OrderMainBean ordermain = null;
			if (jsonparam.containsKey("bill_detail")) {
				ordermain = (OrderMainBean) StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"),
						OrderMainBean.class);

				OrderMainBean calc_order = null;

				Object obj = null;
				StringBuffer cache_timestamp = new StringBuffer();

				// Only a recalculation against an existing calc_billid reloads cached payments; a
				// missing cache entry is an error here rather than a fresh calculation.
				if (!StringUtils.isEmpty(calc_billid)) {
					// cache_timestamp is filled by the lookup and is not read again in this
					// method.
					obj = getOrderCacheData(calc_billid, cache_timestamp);
					if (obj == null) {
						throw new ServiceException("88888", "[{0}] 订单计算数据不存在!", new Object[] {calc_billid});
					} else {
						calc_order = (OrderMainBean) obj;
					}

					// 用缓存中同一行号的付款替换传入的付款
					for (int i = ordermain.getSell_payments().size() - 1; i >= 0; i--) {
						OrderSellPayBean sellpay = (OrderSellPayBean) ordermain.getSell_payments().get(i);
						if (StringUtils.isEmpty(sellpay.getRownoid())) {
							continue;
						}

						// When several cached payments share this rownoid, the last one in cache
						// order wins; the outer loop runs backwards but only replaces list items
						// in place, so sizes never change.
						for (int j = 0; j < calc_order.getSell_payments().size(); j++) {
							if (sellpay.getRownoid()
									.equals(((OrderSellPayBean) calc_order.getSell_payments().get(j)).getRownoid())) {
								ordermain.getSell_payments().set(i,
										(OrderSellPayBean) calc_order.getSell_payments().get(j));
							}
						}
					}
				}

				// 默认企业号
				ordermain.setEnt_id(session.getEnt_id());
			}

			ServiceResponse response = ServiceResponse.buildSuccess(null);

			// Without a calc_billid the bill is calculated first, and the calc_billid it returns
			// is what the later cache keys and doCalc use.
			if (StringUtils.isEmpty(calc_billid)) {
				PromotionImpl promotion = (PromotionImpl) SpringBeanFactory.getBean("calnotor.omp.event.promotion",
						PromotionImpl.class);
				response = promotion.calc(session, jsonparam);
				if (!"0".equals(response.getReturncode())) {
					throw new ServiceException("50000", response.getData().toString(), new Object[0]);
				}

				CalcOutputBean out = (CalcOutputBean) response.getData();
				calc_billid = out.getCalc_billid();

			}

			// Mode R is turned into 0 only when a bill was passed; with no bill_detail, R reaches
			// doCalc unchanged.
			if (calc_mode.equalsIgnoreCase("R") && ordermain != null) {
				calc_mode = "0";
			}

			// 有原单号的退货单,先做退货确认
			if (ordermain != null && "4".equals(ordermain.getInvoice_type())
					&& !StringUtils.isEmpty(ordermain.getOriginal_billno())) {
				// Cached payment ledgers are keyed by the calc_billid, so this step must follow
				// the calculation above that may produce that id.
				String key = "OMP:KHPAY:".concat(calc_billid);

				// 取出缓存中的计算支付台帐
				List<OrderSellPayBean> sellpay = (List<OrderSellPayBean>) CacheUtils.getCacheUtils().getData(key);
				if (!StringUtils.isEmpty(sellpay)) {
					for (OrderSellPayBean retpay : sellpay) {
						// Only non-flag-3 SYTK rows whose paycode equals their paytype are zeroed;
						// all other cached rows are kept unchanged.
						if ("3".equals(retpay.getFlag())) {
							continue;
						}
						if (!retpay.getPaycode().equals(retpay.getPaytype())) {
							continue;
						}
						if (!"SYTK".equals(retpay.getPaycode())) {
							continue;
						}

						// SYTK 付款金额清零
						retpay.setAmount(0);
						retpay.setMoney(0);
					}

					// The merged list puts cached rows first and the passed payments after, and
					// replaces sell_payments in the raw JSON sent to affirmreturn, not in
					// ordermain.
					sellpay.addAll(ordermain.getSell_payments());
					((JSONObject) jsonparam.get("bill_detail")).put("sell_payments", sellpay);
				}

				key = "OMP:RTNPAY:".concat(calc_billid);

				// 前置退货
				List<OrderSellPayBean> sellpayret = (List<OrderSellPayBean>) CacheUtils.getCacheUtils().getData(key);
				if (!StringUtils.isEmpty(sellpayret)) {
					for (OrderSellPayBean retpay : sellpayret) {
						if ("3".equals(retpay.getFlag())) {
							continue;
						}
						if (!retpay.getPaycode().equals(retpay.getPaytype())) {
							continue;
						}
						if (!"SYTK".equals(retpay.getPaycode())) {
							continue;
						}
						// SYTK 付款金额清零
						retpay.setAmount(0);
						retpay.setMoney(0);
					}

					// This appends to the list from the KHPAY step, so it relies on that entry
					// having been present.
					sellpay.addAll(sellpayret);
					((JSONObject) jsonparam.get("bill_detail")).put("sell_payments", sellpay);
				}

				SaleReturnImpl salereturn = (SaleReturnImpl) SpringBeanFactory.getBean("calnotor.omp.event.salereturn",
						SaleReturnImpl.class);
				response = salereturn.affirmreturn(session, jsonparam);
				if (!"0".equals(response.getReturncode())) {
					return ServiceResponse.buildFailure(session, response.getReturncode());
				}

				CalcOutputBean output = (CalcOutputBean) response.getData();
				// The bill returned by return confirmation replaces the parsed one, so doCalc and
				// later steps use the confirmed bill.
				ordermain = output.getBill_detail();
			}

			CalcOutputBean out = doCalc(calc_mode, calc_billid, ordermain, response);

			// 退货单从缓存取回赠送的券
			if (out != null) {
				if (out.getBill_detail().getInvoice_type().equals("4") && !StringUtils.isEmpty(calc_billid)) {

					// Coupons granted on the original sale are stored under calc_billid plus
					// "-GAINS"; for a return these stored accounts replace whatever doCalc put in
					// coupon_gain.
					Object cache = CacheUtils.getCacheUtils().getData(calc_billid.concat("-GAINS"));
					if (!StringUtils.isEmpty(cache)) {
						JSONArray array = (JSONArray) cache;
						List<CalcOutputCouponGainBean> accnts = new ArrayList<CalcOutputCouponGainBean>();

						for (int i = 0; i < array.size(); i++) {
							JSONObject json = array.getJSONObject(i);

							CalcOutputCouponGainBean gain = new CalcOutputCouponGainBean();
							gain.setCoupon_group(json.getString("group_id"));
							gain.setCoupon_type(json.getString("type_id"));
							gain.setCoupon_name(json.getString("type_name"));
							// A missing face_value or balance becomes 0 through getDoubleValue.
							gain.setFace_value(json.getDoubleValue("face_value"));
							gain.setAmount(json.getDoubleValue("balance"));
							gain.setMedia(json.getString("media"));
							gain.setEff_date(json.getString("eff_date"));
							gain.setExp_date(json.getString("exp_date"));
							gain.setUsedesc(json.containsKey("usedesc") ? json.getString("usedesc") : null);
							gain.setAccount(json.getString("accnt_no"));

							// Extra usage text is looked up by enterprise, group and type; if
							// nothing is found those two fields stay unset.
							Map<String, Object> map = getGainCouponInfo(ordermain.getEnt_id(), json.getString("group_id"),
									json.getString("type_id"));
							if (map != null && map.containsKey("detail_usage_desc")) {
								gain.setDetail_usage_desc(String.valueOf(map.get("detail_usage_desc")));
							}

							if (map != null && map.containsKey("detail_usage_rule")) {
								gain.setDetail_usage_rule(String.valueOf(map.get("detail_usage_rule")));
							}
							accnts.add(gain);
						}

						out.setCoupon_gain(accnts);
					}
				}
			}
			//按介质汇总 02 组券的金额
			double coupon_media1 = 0; //介质 1
			double coupon_media2 = 0; //介质 2
			// This block dereferences out before the null check further down, so it expects doCalc
			// to return a result.
			if(null != out.getCoupon_gain() && out.getCoupon_gain().size()>0){
				for(int j=0;j<out.getCoupon_gain().size();j++){
					CalcOutputCouponGainBean gain = out.getCoupon_gain().get(j);
					// Only group 02 is summed, split by media 1 and 2; other media are skipped.
					// Both totals are set only when there is at least one coupon.
					if("02".equals(gain.getCoupon_group()) && "1".equals(gain.getMedia())) {
						coupon_media1 += gain.getAmount();
					}else if("02".equals(gain.getCoupon_group()) && "2".equals(gain.getMedia())) {
						coupon_media2 += gain.getAmount();
					}
				}
				out.setCoupon_media1(coupon_media1);
				out.setCoupon_media2(coupon_media2);
			}

			if(out != null) {
				// Unless full=Y, the bill is removed from the reply to keep it small.
				if (!isFull) {
					out.setBill_detail(null);
				}
				response.setData(out.pushPopLose(response));
			}

			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}
	
	protected Object nvl(Object obj) {
		return nvl(obj, null);
	}

	/**
	 * Empty or null input gives def, or "" when def is also empty, so callers never get null back;
	 * strings are trimmed.
	 */
	protected Object nvl(Object obj, Object def) {
		if (StringUtils.isEmpty(obj)) {
			if (StringUtils.isEmpty(def)) {
				return "";
			}
			return def;
		} else if (obj instanceof String) {
			return ((String) obj).trim();
		} else {
			return obj;
		}
	}

	/**
	 * 原计积分接口,对原参数进行转换
	 */
	public ServiceResponse cpfcalcjf(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			// ==========================================================================================================
			// 转换成规则计算的输入格式
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001"); //未定义会话对象
			}
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003"); //未传入规则的输入参数
			}

			String calc_mode = DataUtils.getJsonData(jsonparam, "calc_mode", false, null);
			String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", false, null);

			// 对传入的输入参数进行处理（转换）
			OrderMainBean ordermain = null;
			String inv_type = "1";

			// A zero or negative amount is treated as a return: the sign is flipped and invoice
			// type 4 is used, so an amount of 0 also counts as a return.
			double amount = DataUtils.getJsonData(jsonparam, "amount", true, 0.0);
			if (amount <= 0) {
				amount = -1 * amount;
				inv_type = "4";
			}

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			String billno = DataUtils.getJsonData(jsonparam, "billno", true, null);
			String tenantbase = DataUtils.getJsonData(jsonparam, "tenantbase", false, null);
			String tenantaccount = DataUtils.getJsonData(jsonparam, "tenantaccount", false, null);
			String consumers_id = DataUtils.getJsonData(jsonparam, "consumers_id", false, null);
			String mana_unit = DataUtils.getJsonData(jsonparam, "mana_unit", true, null);
			String market = DataUtils.getJsonData(jsonparam, "market", true, null);
			String channel = DataUtils.getJsonData(jsonparam, "channel", true, null);
			String paytype = DataUtils.getJsonData(jsonparam, "paytype", false, "1");
			String paycode = DataUtils.getJsonData(jsonparam, "paycode", false, "01");
			String promotion_type = DataUtils.getJsonData(jsonparam, "promotion_type", false, "1000");
			String sale_date = DataUtils.getJsonData(jsonparam, "sale_date", false, sdf.format(new Date()));
			String term_no = DataUtils.getJsonData(jsonparam, "term_no", false, "0000");
			// By default the terminal invoice number is the bill number.
			String term_invoiceno = DataUtils.getJsonData(jsonparam, "term_invoiceno", false, billno);
			// 未传 item_code 时取 tenantbase,再取 tenantaccount
			String item_code = DataUtils.getJsonData(jsonparam, "item_code", false,
					DataUtils.nvl(tenantbase, new String[] {tenantaccount}));

			// 会员传入品牌信息
			String brand = DataUtils.getJsonData(jsonparam, "brand", false, null);

			// 销售数量*销售单价=销售金额，支持退货计算
			int qty = DataUtils.getJsonData(jsonparam, "qty", false, 1);

			// KDS排队号码
			int kds = DataUtils.getJsonData(jsonparam, "kds", false, 0);

			// 构造输入对象
			JSONObject bill_detail = new JSONObject();
			JSONObject jsonparamnew = new JSONObject();

			bill_detail.put("billno", billno);
			bill_detail.put("channel", channel);
			bill_detail.put("consumers_id", consumers_id);
			bill_detail.put("invoice_type", inv_type);
			bill_detail.put("mana_unit", mana_unit);
			bill_detail.put("market", market);
			bill_detail.put("sale_date", sale_date);
			bill_detail.put("term_no", term_no);
			bill_detail.put("term_invoiceno", term_invoiceno);
			bill_detail.put("receive_dist", kds);	//KDS排队号码
			bill_detail.put("codpay", "X");	//付款标志

			if (jsonparam.containsKey("consumers_data")) {
				bill_detail.put("consumers_data", jsonparam.getJSONObject("consumers_data"));
			}

			List<OrderSellDetailBean> sell_details = new ArrayList<OrderSellDetailBean>();

			OrderSellDetailBean sell_detail = new OrderSellDetailBean();

			sell_detail.setBarcode(item_code);
			sell_detail.setFlag("5");
			sell_detail.setGz(tenantaccount);
			sell_detail.setItemcode(item_code);
			sell_detail.setList_amount(amount);
			sell_detail.setMana_unit(mana_unit);
			sell_detail.setMarket(market);
			// With qty 3 and amount 10.00 the unit price becomes 3.33 after rounding to 2
			// decimals; with qty 1 or less the whole amount is used as the price.
			if(PrecisionUtils.doubleCompare(qty,1,4) > 0) { //当qty > 1 时
				sell_detail.setPrice(PrecisionUtils.doubleConvert(PrecisionUtils.div(amount, qty),2,1));
			}else {
				sell_detail.setPrice(amount);	
			}
			
			sell_detail.setQty(qty);
			sell_detail.setRowno(1);
			sell_detail.setSale_amount(amount);
			sell_detail.setSupplier(tenantbase);
			sell_detail.setBrand(brand);
			sell_detail.setSalesclerk(DataUtils.getJsonData(jsonparam, "salesclerk", false, null));

			sell_details.add(sell_detail);

			String transid = DataUtils.getJsonData(jsonparam, "transid", false, null);
			// 交易流水号重复，不进行重复记账
			if (!StringUtils.isEmpty(transid)) {
				// When a transid is given, duplicates are checked by transid and the id is stored
				// in grant_cardno; without one, duplicates are checked by terminal and invoice
				// number.
				if (checkCpfcalcjfOrderByTransId(transid, session.getEnt_id()) == true) {
					// 策略返回给CRM失败信息，CRM处理提示消息
					throw new ServiceException("99999", "[{0}]交易流水号的小票已存在,不能重复记账!", new Object[] {transid});
				}else {
					//CRM传递交易流水号
					bill_detail.put("grant_cardno", transid);
				}
			} else {
				if (checkCpfcalcjfOrder(bill_detail, sell_detail) == true) {
					// 策略返回给CRM失败信息，CRM处理提示消息
					throw new ServiceException("99999", "[{0}]终端的[{1}]小票已存在,不能重复记账!",
							new Object[] {term_no, term_invoiceno});
				}
			}
			
			//单价除不尽时,拆出一行数量为1的明细承接尾差
			if (PrecisionUtils.doubleCompare(qty, 1,4) > 0) {
				// Example: 10.00 - 3*3.33 = 0.01, so the main row becomes qty 2 at 6.66 and an
				// extra qty-1 row carries 3.34. Line totals then still add up to amount. The test
				// is an exact double comparison.
				if (sell_detail.getSale_amount() - sell_detail.getQty() * sell_detail.getPrice() != 0) {
					sell_detail.setQty(qty - 1);
					sell_detail.setList_amount(PrecisionUtils
							.doubleConvert(sell_detail.getQty() * sell_detail.getPrice(),2, 1));
					sell_detail.setSale_amount(PrecisionUtils
							.doubleConvert(sell_detail.getQty() * sell_detail.getPrice(),2, 1));
					// The clone keeps item, counter and supplier fields; only qty, price and
					// amounts are overwritten.
					OrderSellDetailBean sell = sell_detail.clone();
					sell.setQty(1);
					sell.setPrice(PrecisionUtils.doubleConvert(amount - sell_detail.getSale_amount(),2, 1));
					sell.setList_amount(PrecisionUtils.doubleConvert(amount - sell_detail.getSale_amount(),2, 1));
					sell.setSale_amount(PrecisionUtils.doubleConvert(amount - sell_detail.getSale_amount(),2, 1));
					sell_details.add(sell);
				}
			}
				

			List<OrderSellPayBean> sell_payments = new ArrayList<OrderSellPayBean>();

			OrderSellPayBean sell_payment = new OrderSellPayBean();

			sell_payment.setAmount(amount);
			sell_payment.setCash_cost(0.0);
			sell_payment.setFlag("2");
			sell_payment.setMoney(amount);
			sell_payment.setPaycode(paycode);
			sell_payment.setPaytype(paytype);
			sell_payment.setRate(1.0);
			sell_payment.setRowno(1);

			sell_payments.add(sell_payment);

			bill_detail.put("sell_details", sell_details);
			bill_detail.put("sell_payments", sell_payments);

			jsonparamnew.put("bill_detail", bill_detail);
			// The converted bill is always sent as mode 0 whatever calc_mode was passed;
			// calc_billid is read but not forwarded.
			jsonparamnew.put("calc_mode", "0");
			jsonparamnew.put("promotion_type", promotion_type);

			ServiceResponse response = ServiceResponse.buildSuccess(null);

			response = cpfcalc(session, jsonparamnew);
			if (!"0".equals(response.getReturncode())) {
				return response;
			}

			CalcOutputBean output = (CalcOutputBean) response.getData();

			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * 按商品服务补充明细的商品信息后进行规则计算，存在剩余应付时追加现金付款，再调用 cpfcalc
	 */
	public ServiceResponse cpfcalcsimple(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001"); //未定义会话对象
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003"); //未传入规则的输入参数
		}

		// Goods enrichment runs only when the goods-by-organisation service has a configured URI;
		// otherwise details are left as passed.
		String method = RestserviceEvent.OCM.GOODS_SEARCHBYORG.getKey(session.getEnt_id());
		if (jsonparam.containsKey("bill_detail")
				&& !StringUtils.isEmpty(RestClientUtils.getRestUtils().queryServiceURI(method))) {
			OrderMainBean ordermain = (OrderMainBean) StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"),
					OrderMainBean.class);
			if (!StringUtils.isEmpty(ordermain) && ordermain.getSell_details() != null) {
				for (int i = 0; i < ordermain.getSell_details().size(); i++) {
					OrderSellDetailBean detail = (OrderSellDetailBean) ordermain.getSell_details().get(i);
					JSONObject searchGoods = new JSONObject();
					searchGoods.put("item_code", detail.getItemcode());
					searchGoods.put("org_code", detail.getMarket());

					// A failed lookup or an empty item_business list leaves the detail unchanged;
					// each field falls back to its current value when the service omits it.
					ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session, method,
							searchGoods.toJSONString());
					if ("0".equalsIgnoreCase(resp.getReturncode())) {
						JSONArray list = ((JSONObject) resp.getData()).getJSONArray("item_business");
						if (list != null && list.size() > 0) {
							detail.setGz(DataUtils.getJsonData(list.getJSONObject(0), "gz_code", false, detail.getGz()));
							detail.setCategory(DataUtils.getJsonData(list.getJSONObject(0), "cat_code", false,
									detail.getCategory()));
							detail.setBrand(DataUtils.getJsonData(list.getJSONObject(0), "brand_code", false,
									detail.getBrand()));
							detail.setSupplier(DataUtils.getJsonData(list.getJSONObject(0), "vendor_id", false,
									detail.getSupplier()));
							detail.setContract(DataUtils.getJsonData(list.getJSONObject(0), "org_code", false,
									detail.getContract()));
						}
					}
				}
			}

			// The bill is written back as JSON with the session enterprise so the following
			// calculation sees the enriched details.
			ordermain.setEnt_id(session.getEnt_id());
			jsonparam.put("bill_detail", (com.alibaba.fastjson.JSONObject) JSONObject.toJSON(ordermain));
		}

		if (jsonparam.containsKey("bill_detail")) {
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			PromotionImpl promotion = (PromotionImpl) SpringBeanFactory.getBean("calnotor.omp.event.promotion",
					PromotionImpl.class);
			response = promotion.calc(session, jsonparam);
			if (!"0".equals(response.getReturncode())) {
				throw new ServiceException("50000", response.getData().toString(), new Object[0]);
			}

			// 存在剩余应付时,追加一笔现金付款
			CalcOutputBean out = (CalcOutputBean) response.getData();
			OrderMainBean ordermain = (OrderMainBean) out.getBill_detail();

			List<OrderSellPayBean> sellpays = (List<OrderSellPayBean>) ordermain.getSell_payments();
			if (sellpays == null) {
				sellpays = new ArrayList<OrderSellPayBean>();
			}

			// A nonzero remaining amount, including a negative one, is settled with one cash
			// payment under a new unique rownoid.
			if (ordermain.getRemain_pay() != 0) {
				OrderSellPayBean pay = new OrderSellPayBean();

				pay.setAmount(ordermain.getRemain_pay());
				pay.setFlag("2");
				pay.setMoney(ordermain.getRemain_pay());
				pay.setPaycode("01");
				pay.setPayname("现金");
				pay.setPaytype("1");
				pay.setRate(1.0);
				// A rownoid is needed because cpfcalc replaces incoming payments with cached ones
				// by matching rownoid.
				pay.setRownoid(String.valueOf(UniqueID.getUniqueID()));

				sellpays.add(pay);

				jsonparam.put("bill_detail", (com.alibaba.fastjson.JSONObject) JSONObject.toJSON(ordermain));
				// Passing calc_billid makes cpfcalc reuse this calculation instead of calculating
				// again.
				jsonparam.put("calc_billid", out.getCalc_billid());
			}
		}

		// When there is no remaining amount, or no bill, the original parameters go to cpfcalc
		// unchanged, so the calculation runs again there.
		return cpfcalc(session, jsonparam);
	}
}
