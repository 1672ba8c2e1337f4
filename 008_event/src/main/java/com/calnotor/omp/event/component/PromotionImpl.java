package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.omp.event.config.PropertiesEvent;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputGiftBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.PromotionService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

public class PromotionImpl extends PromotionBatch implements PromotionService {


	public static PromotionImpl getInstance() {
		return (PromotionImpl) SpringBeanFactory.getBean("calnotor.omp.event.promotion", PromotionImpl.class);
	}

	/**
	 * 查找对应商品的有效的预售促销会场
	 */
	public ServiceResponse presalesearch(ServiceSession session, JSONObject jsonparam) {		
		
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");

		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "50003");
		
		JSONObject calcParam = getPromotionCalcParam(jsonparam);
	
		ServiceResponse response = null;
		JSONObject result = null;
		try {
			response =  calc(session,calcParam);
			result =  transPresellSearchResult(response,jsonparam);
		} catch (Exception e ) {
			// Any failure in calc or in the transform, including a missing gift list or a null
			// data cast, ends up here as the same 50000 failure.
			getLogger().info("整单计算 gifts 未找到:  "+calcParam.toJSONString());
			return ServiceResponse.buildFailure(session, "50000", "无有效的预售单",new Object[0]);
		}			
		return ServiceResponse.buildSuccess(result);
	}
	
	/**
	 * Builds a one-line placeholder bill (itemcode and poptag PRESALE, price 1, qty 1) so the calc
	 * engine returns every presale event that applies to the given channel, unit and market,
	 * without a real order.
	 */
	private JSONObject getPromotionCalcParam(JSONObject jsonparam) {
		JSONObject param = new JSONObject();
		param.put("calc_billid", "");
		param.put("calc_mode", "0");
		
		JSONObject billdetail = new JSONObject();
		billdetail.put("billno", "");
		billdetail.put("change_pay", "0");
		billdetail.put("channel", jsonparam.get("channel"));
		billdetail.put("mana_unit", jsonparam.get("mana_unit"));
		billdetail.put("market", jsonparam.get("market"));
		billdetail.put("sale_date", jsonparam.getString("sale_date"));
		billdetail.put("codpay", "X");
		billdetail.put("term_invoiceno", "1");
		billdetail.put("invoice_type", "1");
		billdetail.put("term_no", "PRESALE");
		billdetail.put("term_operator", "PRESALE");
		// Consumer fields are copied only when present so an absent key does not become an
		// explicit null in the bill.
		if(jsonparam.containsKey("consumers_data")) {
			billdetail.put("consumers_data", jsonparam.get("consumers_data")); 
		}
		if(jsonparam.containsKey("consumers_id")) {
			billdetail.put("consumers_id", jsonparam.get("consumers_id"));
		}
		if(jsonparam.containsKey("consumers_type")) {
			 billdetail.put("consumers_type", jsonparam.get("consumers_type"));  
		}		
		JSONArray sellDetails = new JSONArray();
		JSONObject selldetail = new JSONObject();
		selldetail.put("itemcode", "PRESALE");
		selldetail.put("poptag", "PRESALE");
		selldetail.put("mana_unit", jsonparam.get("mana_unit"));
		selldetail.put("market", jsonparam.get("market"));	
		selldetail.put("price", 1);
		selldetail.put("qty", 1d);
		sellDetails.add(selldetail);
		
		billdetail.put("sell_details", sellDetails);
		param.put("bill_detail", billdetail);
		
		return param;
	}
	
	private JSONObject transPresellSearchResult(ServiceResponse  response,JSONObject jsonparam) throws Exception {
		JSONObject resultJson = new JSONObject();
		resultJson.put("mana_unit", jsonparam.get("mana_unit"));
		resultJson.put("market", jsonparam.get("market"));
		resultJson.put("channel", jsonparam.get("channel"));
		resultJson.put("sale_date", jsonparam.get("sale_date"));
		
		CalcOutputBean data = (CalcOutputBean)response.getData();
		// An empty or missing gifts list is thrown as a plain Exception so presalesearch reports
		// no valid presale order.
		if(data.getGifts()==null  || data.getGifts().size()==0) {
			throw new Exception();
		}
				
		List<CalcOutputGiftBean> gifts = data.getGifts();
		JSONArray presalelist = new  JSONArray();
		// Only the first sell detail is read, which matches the single PRESALE line built by
		// getPromotionCalcParam.
		List<OrderSellPopBean> pop_details = data.getBill_detail().getSell_details().get(0).getPop_details();
		String billno="";
		String describe = "";
		String preBilltype = PropertiesEvent.PRESALE_BILLTYPE.getVal();		
		if(org.springframework.util.StringUtils.isEmpty(preBilltype)) {
			preBilltype = PropertiesEvent.PRESALE_BILLTYPE.getDefaultVal();
		}
		for(int i1=0;i1<pop_details.size();i1++) {
			JSONObject presaleJson =  new  JSONObject();	
			JSONArray billList = new JSONArray();
			JSONArray accntList = new JSONArray();
			OrderSellPopBean pop = pop_details.get(i1);			
			for(int i=0;i<gifts.size();i++) {
				CalcOutputGiftBean gift = gifts.get(i);
				// A pop matches a gift only when its billtype appears as a substring of the
				// configured presale billtype list and its event id equals the gift's event id; ==
				// compares ids by value only if they are primitives.
				if(preBilltype.indexOf(pop.getPop_event_billtype())>-1 && pop.getPop_event_id()==gift.getEvent_id()) {
					 // billno and describe are declared outside the pop loop, so a pop with no
					 // matching gift keeps the previous pop's values, but such a pop adds no entry
					 // because both lists stay empty.
					 billno = pop.getPop_event_billid(); 
					 describe = pop.getPop_describe();
					JSONObject ablist = new JSONObject();
					// Group 1 gifts become account-date entries; every other group becomes a bill
					// entry.
					if(gift.getGroup()==1) { 
						ablist.put("isdefault",gift.getCodejson().getString("unit_code"));
						ablist.put("accountdate", gift.getName());
						accntList.add(ablist);
					}else {
						ablist.put("popbillid", gift.getCode());
						ablist.put("ispop", gift.getName());
						ablist.put("popbilltype", gift.getCodejson().getString("unit_code"));	
						billList.add(ablist);
					}
				}				
			}
			
			if(accntList.size() >0 || billList.size()>0 ) {
				presaleJson.put("accountdatelist", accntList);
				presaleJson.put("billlist",billList);
				presaleJson.put("presalebillid", billno);
				presaleJson.put("presaledesc", describe);
				presalelist.add(presaleJson);
			}
				
		}
		resultJson.put("presalelist", presalelist);	
		return resultJson;
	}

	/**
	 * 整单计算
	 */
	@Override
	public ServiceResponse calc(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {
			if (session == null)
				return ServiceResponse.buildFailure(session, "50001");

			if (StringUtils.isEmpty(jsonparam))
				return ServiceResponse.buildFailure(session, "50003");

			// Dimension filling runs only when bill_detail is present and fill_detail is true,
			// before the bill is parsed into an OrderMainBean.
			if(jsonparam.containsKey("bill_detail") && jsonparam.containsKey("fill_detail") && 
				   jsonparam.getBoolean("fill_detail")) {				
				 JSONObject bill_detail = jsonparam.getJSONObject("bill_detail"); 
				 fullFillOrderDimension(session, bill_detail);
			}

			// 处理传入订单
			String calc_mode = jsonparam.getString("calc_mode");
			String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", false, null);
			// Promotion type defaults to 1111 when the caller does not send one.
			String promotion_type = DataUtils.getJsonData(jsonparam, "promotion_type", false, "1111");

			OrderMainBean ordermain = (OrderMainBean) StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"), OrderMainBean.class);
			if (ordermain == null)
				return ServiceResponse.buildFailure(session, "50000", "{0} is invalid", new Object[] { "bill_detail" });

			ServiceResponse response = ServiceResponse.buildSuccess(null);

			// 必须设置企业号
			setEntId(session.getEnt_id(), ordermain);

			// 处理计算
			CalcOutputBean out = doCalc(calc_mode, calc_billid, promotion_type, ordermain, "COLLECT", response);

			// pushPopLose takes the response, so it can record lost promotions on the response
			// before the output becomes its data.
			response.setData(out.pushPopLose(response));

			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(),ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/**
	 * 多商品单价计算
	 */
	@Override
	public ServiceResponse mutilcalc(ServiceSession session, JSONObject jsonparam) throws Exception {
		try {

			if (session == null)
				return ServiceResponse.buildFailure(session, "50001");

			if (StringUtils.isEmpty(jsonparam))
				return ServiceResponse.buildFailure(session, "50003");

			// 参数校验
			if (StringUtils.isEmpty(jsonparam.get("sale_date"))) {
				throw new ServiceException("10000", "{0} is NULL ", new Object[] { "sale_date" });
			}

			if (StringUtils.isEmpty(jsonparam.get("channel"))) {
				throw new ServiceException("10000", "{0} is NULL ", new Object[] { "channel" });
			}

			if (StringUtils.isEmpty(jsonparam.get("mktid"))) {
				throw new ServiceException("10000", "{0} is NULL ", new Object[] { "mktid" });
			}

			if (StringUtils.isEmpty(jsonparam.get("qty"))) {
				throw new ServiceException("10000", "{0} is NULL ", new Object[] { "qty" });
			}

			if (StringUtils.isEmpty(jsonparam.get("consumers_type"))) {
				throw new ServiceException("10000", "{0} is NULL ", new Object[] { "consumers_type" });
			}

			if (StringUtils.isEmpty(jsonparam.get("price"))) {
				throw new ServiceException("10000", "{0} is NULL ", new Object[] { "price" });
			}

			// 查询商品主数据
			JSONObject gbparams = new JSONObject();
			gbparams.put("barcode", jsonparam.getString("barcode"));
			gbparams.put("brand_code", jsonparam.getString("brand_code"));
			gbparams.put("item_code", jsonparam.getString("item_code"));
			gbparams.put("item_name", jsonparam.getString("item_name"));
			gbparams.put("cat_code", jsonparam.getString("cat_code"));
			// When org_code is given, the org-scoped goods search is used and its result is read
			// from item_business instead of goods.
			String org_code = jsonparam.get("org_code") == null ? "" : jsonparam.getString("org_code");
			String method = "ocm.mdm.goods.search";
			String responsename = "goods";
			if (org_code != null && !org_code.equals("")) {
				gbparams.put("org_code", org_code);
				method = "ocm.mdm.goods.searchbyorg";
				responsename = "item_business";
			}
			// A page size of 999999 fetches all matching goods in one request.
			gbparams.put("page_size", "999999");
			ServiceResponse gbresponse = RestClientUtils.getRestUtils().sendRequest(session, method, gbparams.toJSONString());
			JSONObject goodsjson = (JSONObject) gbresponse.getData();
			JSONArray goodsary = new JSONArray();
			if (goodsjson != null && goodsjson.containsKey(responsename))
				goodsary = goodsjson.getJSONArray(responsename);

			ServiceResponse response = ServiceResponse.buildSuccess(null);
			List<Object> datas = new ArrayList<Object>();

			for (int i = 0; i < goodsary.size(); i++) {
				JSONObject goods = goodsary.getJSONObject(i);
				JSONObject responsedata = new JSONObject();
				responsedata.put("itemcode", goods.getString("item_code"));
				// 处理传入订单
				JSONObject searchparam = new JSONObject();
				searchparam.put("calc_mode", 2);

				JSONObject bill_detail = new JSONObject();
				bill_detail.put("billno", "0");
				bill_detail.put("channel", jsonparam.getString("channel"));
				bill_detail.put("market", "0");
				bill_detail.put("term_no", "9999");
				bill_detail.put("sale_date", jsonparam.getString("sale_date"));
				bill_detail.put("term_invoiceno", "1");
				bill_detail.put("term_operator", "future");
				bill_detail.put("invoice_type", "1");
				bill_detail.put("consumers_type", jsonparam.getString("consumers_type"));
				bill_detail.put("sell_details", new JSONArray());

				String mkt = jsonparam.getString("mktid");
				// mktid may hold several markets separated by commas; each becomes its own sell
				// line for the same item, all with rowno 1.
				String[] mkts = mkt.split(",");
				JSONArray sell_details = new JSONArray();
				for (int j = 0; j < mkts.length; j++) {
					JSONObject sell_detail = new JSONObject();
					sell_detail.put("rowno", 1);
					sell_detail.put("mana_unit", "002");
					sell_detail.put("market", mkts[j]);
					sell_detail.put("itemcode", goods.getString("item_code"));
					sell_detail.put("brand", goods.getString("brand_code"));
					sell_detail.put("category", goods.getString("cat_code"));
					sell_detail.put("qty", jsonparam.getString("qty"));
					sell_detail.put("flag", "1");
					sell_detail.put("price", jsonparam.getString("price"));
					sell_details.add(sell_detail);
				}
				bill_detail.put("sell_details", sell_details);

				searchparam.put("bill_detail", bill_detail);

				String calc_mode = searchparam.getString("calc_mode");
				String calc_billid = null;
				// calc_billid is never put into searchparam here, so it always stays null.
				if (searchparam.containsKey("calc_billid"))
					calc_billid = (String) searchparam.get("calc_billid");

				OrderMainBean ordermain = (OrderMainBean) StorageUtils.parseBeanObject((JSONObject) searchparam.get("bill_detail"), OrderMainBean.class);
				// A bill that fails to parse ends the whole request, dropping results already
				// collected for earlier goods.
				if (ordermain == null)
					return ServiceResponse.buildFailure(session, "50000", "{0} is invalid", new Object[] { "bill_detail" });

				// 必须设置企业号
				setEntId(session.getEnt_id(), ordermain);

				// 处理计算
				CalcOutputBean out = doCalc(calc_mode, calc_billid, "1111", ordermain, "COLLECT", response);

				// The output is serialized and parsed again so it can be walked as plain JSON.
				String jsonString = JSON.toJSONString(out.pushPopLose(response));
				JSONObject data = JSONObject.parseObject(jsonString);
				JSONObject billdetail = data.getJSONObject("bill_detail");
				if (billdetail != null) {
					JSONArray selldetails = billdetail.getJSONArray("sell_details");
					if (selldetails != null && selldetails.size() > 0) {
						JSONArray popdetails = new JSONArray();
						int sale_amount = 0;
						int total_discount = 0;
						for (int z = 0; z < selldetails.size(); z++) {
							JSONArray pop = selldetails.getJSONObject(z).getJSONArray("pop_details");
							if (pop != null && pop.size() > 0) {
								for (int n = 0; n < pop.size(); n++) {
									// Each pop is tagged with its line's market because lines from
									// several markets are merged into one list.
									pop.getJSONObject(n).put("market", selldetails.getJSONObject(z).getString("market"));
									popdetails.add(pop.getJSONObject(n));
								}
								// sale_amount and total_discount are int, so each compound +=
								// truncates the running total toward zero after adding a row's
								// double; e.g. rows of 9.99 and 9.99 give 9 then 18, not 19.98.
								sale_amount += selldetails.getJSONObject(z).getDoubleValue("sale_amount");
								total_discount += selldetails.getJSONObject(z).getDoubleValue("total_discount");
							}
						}
						if (popdetails != null && popdetails.size() > 0) {
							JSONArray popdetailsary = new JSONArray();
							for (int z = 0; z < popdetails.size(); z++) {
								JSONObject popdetailjson = new JSONObject();
								popdetailjson.put("billno", popdetails.getJSONObject(z).getString("pop_event_billid"));
								popdetailjson.put("describe", popdetails.getJSONObject(z).getString("pop_describe"));
								popdetailjson.put("discountamount", popdetails.getJSONObject(z).getString("discount_amount"));
								popdetailsary.add(popdetailjson);
							}
							responsedata.put("bills", popdetailsary);
							responsedata.put("sale_amount", sale_amount);
							responsedata.put("total_discount", total_discount);
						} else {
							responsedata.put("msg", "商品没有促销活动");
						}
					} else {
						responsedata.put("msg", "商品没有促销活动");
					}
				}

				datas.add(responsedata);
			}

			response.setData(datas);

			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(),ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	/*
	 * 增加优惠明细
	 */
	protected List<OrderSellPopBean> addGrantDetail(List<OrderSellPopBean> pops, String grantType, double discount, String memo) {

		OrderSellPopBean pop = new OrderSellPopBean();
		pop.setPop_policy_group(grantType);
		pop.setPop_policy_type(grantType);
		pop.setPop_event_type(grantType);
		pop.setDiscount_amount(discount);
		pop.setPop_memo(memo);
		pop.setPop_mode("0");

		if (pops == null)
			pops = new ArrayList<OrderSellPopBean>();

		pops.add(pop);

		return pops;
	}

	/**
	 * 一件核销还原: (1) 按商品汇总 G 行的金额并为其增加优惠明细 (2) 归集 analcode 对应的销售行
	 * (3) 按销售金额比例分摊汇总金额, 最后一行取剩余金额
	 */
	protected void doPreProcessYJHX(OrderMainBean order) {

		if (order.getSell_details() == null)
			return;

		// 分摊计算 - 分组合计
		Map<String, Object> map_refund = new HashMap<String, Object>();
		Map<String, Object> map_sale = new HashMap<String, Object>();
		Map<String, List<OrderSellDetailBean>> map_item = new HashMap<String, List<OrderSellDetailBean>>();

		// G 行明细处理
		for (OrderSellDetailBean det : order.getSell_details()) {
			// Only G rows with a positive sale amount count; amounts per itemcode are summed and
			// rounded to 2 decimals.
			if ("G".equals(det.getFlag()) && det.getSale_amount() > 0) {
				if (map_refund.containsKey(det.getItemcode())) {
					map_refund.put(det.getItemcode(), PrecisionUtils.doubleConvert(PrecisionUtils.add(MapUtils.getDouble(map_refund, det.getItemcode()), det.getSale_amount()), 2));
				} else
					map_refund.put(det.getItemcode(), det.getSale_amount());

				// Each counted G row gets its own GRANT detail for its full sale amount, with memo
				// GOLD: plus its itemcode.
				det.setPop_details(addGrantDetail(det.getPop_details(), "GRANT",  det.getSale_amount(), "GOLD:".concat(det.getItemcode())));
			}
		}
		
		if (map_refund == null || map_refund.size() <= 0) return;
		
		// 归集相关销售
		for (OrderSellDetailBean det : order.getSell_details()) {
			// Non-G rows are tied to a G item through analcode equal to that itemcode; G rows and
			// rows without analcode are skipped.
			if ("G".equals(det.getFlag())) continue;
			if (StringUtils.isEmpty(det.getAnalcode())) continue;
			
			if (map_refund.containsKey(det.getAnalcode())) {
				if (!map_item.containsKey(det.getAnalcode())) {
					map_item.put(det.getAnalcode(), new ArrayList<OrderSellDetailBean>());
					map_sale.put(det.getAnalcode(), 0d);
				}

				// 归集销售
				map_item.get(det.getAnalcode()).add(det);
				map_sale.put(det.getAnalcode(), PrecisionUtils.doubleConvert(PrecisionUtils.add(MapUtils.getDouble(map_sale, det.getAnalcode()), det.getSale_amount()), 2));
			}
		}

		// 无需要处理的优惠
		if (map_item == null || map_item.size() <= 0)
			return;

        //分摊计算,并增加到原行的优惠列表中
		for (Map.Entry<String, List<OrderSellDetailBean>> entry : map_item.entrySet()) {
			double saleamt = MapUtils.getDouble(map_sale, entry.getKey(), 0.0);
			double total = MapUtils.getDouble(map_refund, entry.getKey(), 0.0);
			double leave = total;

			// Only a positive total is spread; the share per row is sale_amount / group sale total
			// * total, rounded to 2 decimals.
			if (PrecisionUtils.doubleCompare(total, 0.0, 2) > 0) {
				for (int i = 0; i < entry.getValue().size(); i++) {
					OrderSellDetailBean det = entry.getValue().get(i);
					double disc = 0d;

					// 最后一行, 剩下的全部加上去
					if (i == entry.getValue().size() - 1) {
						disc = leave;
					} else
					    disc = PrecisionUtils.doubleConvert(PrecisionUtils.mul(PrecisionUtils.div(det.getSale_amount(), saleamt), total), 2);
					
					// A zero or negative share adds no detail and does not reduce the remainder.
					if (disc > 0) {
						det.setPop_details(addGrantDetail(det.getPop_details(), "GRANT", disc,  "GNEW:".concat(entry.getKey())));
						
						leave = PrecisionUtils.doubleConvert(PrecisionUtils.sub(leave, disc), 2);
					}
				}
			}
		} // 分摊结束

		return;
	}
}
