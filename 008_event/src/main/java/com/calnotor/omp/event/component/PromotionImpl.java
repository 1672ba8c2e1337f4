/*
 * Calculates retail promotions for an order. Most entry points parse a JSON bill_detail into an
 * OrderMainBean, choose a calc_mode and a scene (SINGLE or COLLECT), and call doCalc. doCalc
 * validates the order and, when a calc_billid is passed, merges in the cached state of the earlier
 * calculation. It then collects the matching rules for every sale row through doSearchItemPopRule
 * and loadEventRule and runs calcPromotion. calcPromotion puts the matched events in order, hands
 * each rule to a PromotionObjectIntf bean chosen by policy group or type, and settles gift
 * allocations, exclusions and optional-combination choices on the order in place. Unless the bill
 * number is NOCACHED, a clone of the calculated order is stored through setOrderCacheData and its
 * key is returned as calc_billid; doCalcAffirm and later recalculations must pass that key back.
 * The simple, presale and multi-item entry points build synthetic orders and reshape the result
 * into smaller JSON.
 */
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

import com.calnotor.ocp.common.annotation.CallTime;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.event.calc.EventRuleUtils;
import com.calnotor.omp.event.calc.OrderSceneUtils;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.calc.EventConstant;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.intf.OrderSaveService;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.rest.ServiceRestReflect;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.parser.QueryExtractor;
import com.calnotor.omp.event.entity.calc.EventConsumersData;
import com.calnotor.omp.event.entity.event.EvtScopePayBean;
import org.mybatis.spring.SqlSessionTemplate;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.entity.event.EvtMainBean;
import com.calnotor.omp.event.entity.event.EvtPolicyBean;
import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;
import com.calnotor.omp.event.entity.event.EvtPolicyLimitBean;
import com.calnotor.omp.event.entity.event.EvtScopeItemBean;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import java.util.Arrays;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import com.calnotor.omp.event.calc.CommonCalc;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponUsesBean;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.omp.event.calc.LimitCheckPolicy;
import com.calnotor.omp.event.entity.event.EvtResultCouponBean;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.calc.PromotionObjectIntf;
import com.calnotor.omp.event.calc.LimitCheckPool;
/**
 * Implements PromotionService. The public methods take a session and a JSON request and return a
 * ServiceResponse. The protected doCalc, calcPromotion and loadEventRule carry the calculation,
 * and subclasses can override them.
 */
public class PromotionImpl extends PromotionBatch implements PromotionService {


	/**
	 * Fetches the bean from the Spring context by name instead of constructing it, so static
	 * callers share the instance the container manages.
	 */
	public static PromotionImpl getInstance() {
		return SpringBeanFactory.getBean("calnotor.omp.event.promotion", PromotionImpl.class);
	}

	/**
	 * 查找对应商品的有效的预售促销会场
	 */
	public ServiceResponse presalesearch(ServiceSession session, JSONObject jsonparam) {		
		
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");

		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "50003");
		
		// The presale lookup reuses the normal collect calculation. A synthetic order with one
		// PRESALE row is calculated in calc_mode 0, and the presale events then show up as gifts
		// and as pop details on that single row.
		JSONObject calcParam = getPromotionCalcParam(jsonparam);
	
		ServiceResponse response = null;
		JSONObject result = null;
		// Any exception from calc or from the conversion, including the bare Exception thrown when
		// no gifts come back, ends in failure 50000 after the calculation parameters are logged.
		try {
			response =  calc(session,calcParam);
			result =  transPresellSearchResult(response,jsonparam);
		} catch (Exception e ) {
			getLogger().info("整单计算 gifts 未找到:  "+calcParam.toJSONString());
			return ServiceResponse.buildFailure(session, "50000", "无有效的预售单",new Object[0]);
		}			
		return ServiceResponse.buildSuccess(result);
	}
	
	private JSONObject getPromotionCalcParam(JSONObject jsonparam) {
		// calc_billid is empty, so doCalc treats the request as a fresh calculation and does not
		// read the order cache. Mode 0 is one of the modes doCalc accepts.
		JSONObject param = new JSONObject();
		param.put("calc_billid", "");
		param.put("calc_mode", "0");
		
		JSONObject billdetail = new JSONObject();
		// doCalc replaces an empty billno with 0. That value skips the check for an already stored
		// order but still lets the result be cached under a new calc_billid.
		billdetail.put("billno", "");
		billdetail.put("change_pay", "0");
		billdetail.put("channel", jsonparam.get("channel"));
		billdetail.put("mana_unit", jsonparam.get("mana_unit"));
		billdetail.put("market", jsonparam.get("market"));
		billdetail.put("sale_date", jsonparam.getString("sale_date"));
		// codpay, term_invoiceno, invoice_type and the PRESALE terminal fields are fixed values.
		// invoice_type 1 matters: needLimitCheck only evaluates limits for invoice type 1, and
		// matchSecneEvent admits gain rules for it.
		billdetail.put("codpay", "X");
		billdetail.put("term_invoiceno", "1");
		billdetail.put("invoice_type", "1");
		billdetail.put("term_no", "PRESALE");
		billdetail.put("term_operator", "PRESALE");
		// Consumer fields are copied only when the request has them. A request without
		// consumers_id is calculated without member data, because doCalc looks members up only
		// when that id is present.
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
		// The single row uses PRESALE as both item code and poptag, with price 1 and quantity 1,
		// so rules match through those codes. The result is read back from this row's pop_details.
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
		// Echoes the request's unit, market, channel and date, then builds one presale entry for
		// each pop detail on the first sale row that has matching gifts.
		JSONObject resultJson = new JSONObject();
		resultJson.put("mana_unit", jsonparam.get("mana_unit"));
		resultJson.put("market", jsonparam.get("market"));
		resultJson.put("channel", jsonparam.get("channel"));
		resultJson.put("sale_date", jsonparam.get("sale_date"));
		
		CalcOutputBean data = (CalcOutputBean)response.getData();
		// An empty gift list throws, and presalesearch turns that into its failure response.
		if(data.getGifts()==null  || data.getGifts().size()==0) {
			throw new Exception();
		}
				
		List<CalcOutputGiftBean> gifts = data.getGifts();
		JSONArray presalelist = new  JSONArray();
		// Only the first sale row is read because getPromotionCalcParam builds exactly one row.
		List<OrderSellPopBean> pop_details = data.getBill_detail().getSell_details().get(0).getPop_details();
		String billno="";
		String describe = "";
		// When the presale bill-type property is unset, its default value is used. The match below
		// is an indexOf test on that string, so a setting that lists several types accepts any of
		// them.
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
				// A gift belongs to this pop when its event id equals the pop's event id and the
				// pop's bill type occurs in the configured presale types.
				if(preBilltype.indexOf(pop.getPop_event_billtype())>-1 && pop.getPop_event_id()==gift.getEvent_id()) {
					 billno = pop.getPop_event_billid(); 
					 describe = pop.getPop_describe();
					JSONObject ablist = new JSONObject();
					// Group 1 gifts become accounting-date entries, with unit_code as isdefault
					// and name as accountdate. Any other group becomes a bill entry, with code,
					// name and unit_code mapped to popbillid, ispop and popbilltype.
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
			
			// A pop without any matching gift adds nothing, so presalelist holds only pops that
			// matched at least one gift.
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
		// Only ServiceException is turned into a failure response here; any other exception from
		// doCalc propagates to the caller.
		try {
			if (session == null)
				return ServiceResponse.buildFailure(session, "50001");

			if (StringUtils.isEmpty(jsonparam))
				return ServiceResponse.buildFailure(session, "50003");

			// With fill_detail true, bill_detail is passed to fullFillOrderDimension before
			// parsing, so anything it changes in that JSON object is in the parsed order.
			if(jsonparam.containsKey("bill_detail") && jsonparam.containsKey("fill_detail") && 
				   jsonparam.getBoolean("fill_detail")) {				
				 JSONObject bill_detail = jsonparam.getJSONObject("bill_detail"); 
				 fullFillOrderDimension(session, bill_detail);
			}

			// 处理传入订单
			String calc_mode = jsonparam.getString("calc_mode");
			// calc_billid is optional. When it is present, doCalc merges the cached state of that
			// earlier calculation into the order; when it is absent, the calculation starts fresh.
			String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", false, null);
			// promotion_type defaults to 1111 and is only passed on to buildNormalRulePolicyGroup
			// during rule search.
			String promotion_type = DataUtils.getJsonData(jsonparam, "promotion_type", false, "1111");

			// A missing or unparseable bill_detail gives a null bean and failure 50000 naming
			// bill_detail.
			OrderMainBean ordermain = StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"), OrderMainBean.class);
			if (ordermain == null)
				return ServiceResponse.buildFailure(session, "50000", "{0} is invalid", new Object[] { "bill_detail" });

			ServiceResponse response = ServiceResponse.buildSuccess(null);

			// 必须设置企业号
			setEntId(session.getEnt_id(), ordermain);

			// 处理计算
			CalcOutputBean out = doCalc(calc_mode, calc_billid, promotion_type, ordermain, "COLLECT", response);

			// The output bean's pushPopLose result, built with the response, becomes the data, so
			// the messages recorded with addPopLose during the calculation travel with the
			// response.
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
		// Prices many goods items at once. Each goods record returned by the master-data search
		// goes through doCalc as its own order, and one summary per item is returned in a list.
		// Missing sale_date, channel, mktid, qty, consumers_type or price fails with 10000 before
		// any remote call.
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
			String org_code = jsonparam.get("org_code") == null ? "" : jsonparam.getString("org_code");
			String method = "ocm.mdm.goods.search";
			String responsename = "goods";
			// A non-empty org_code switches to the organisation-scoped goods search and to reading
			// the item_business array instead of goods.
			if (org_code != null && !org_code.equals("")) {
				gbparams.put("org_code", org_code);
				method = "ocm.mdm.goods.searchbyorg";
				responsename = "item_business";
			}
			// page_size 999999 asks the remote search for all matches in a single page.
			gbparams.put("page_size", "999999");
			ServiceResponse gbresponse = RestClientUtils.getRestUtils().sendRequest(session, method, gbparams.toJSONString());
			JSONObject goodsjson = (JSONObject) gbresponse.getData();
			JSONArray goodsary = new JSONArray();
			// A response without the expected array leaves goodsary empty, and the method then
			// returns an empty list as success.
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
				// Mode 2 is used for every goods item. At the end of doCalc this yields
				// calc_result 4 when gifts are produced and 7 otherwise.
				searchparam.put("calc_mode", 2);

				JSONObject bill_detail = new JSONObject();
				// billno 0 makes doCalc skip the stored-order check while still caching the
				// result, so each goods item gets its own cache entry.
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
				// mktid may list several markets separated by commas, and one sale row is built
				// per market; for example, 001,002 gives two rows for the same item.
				String[] mkts = mkt.split(",");
				JSONArray sell_details = new JSONArray();
				for (int j = 0; j < mkts.length; j++) {
					JSONObject sell_detail = new JSONObject();
					// All rows carry rowno 1 and a fixed mana_unit of 002. doCalc renumbers rows
					// from 1 in its rule-search loop, so rowno does not need to be unique here.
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

				// calc_billid stays null because searchparam never contains it, so every goods
				// item is calculated fresh.
				String calc_mode = searchparam.getString("calc_mode");
				String calc_billid = null;
				if (searchparam.containsKey("calc_billid"))
					calc_billid = (String) searchparam.get("calc_billid");

				OrderMainBean ordermain = StorageUtils.parseBeanObject((JSONObject) searchparam.get("bill_detail"), OrderMainBean.class);
				if (ordermain == null)
					return ServiceResponse.buildFailure(session, "50000", "{0} is invalid", new Object[] { "bill_detail" });

				// 必须设置企业号
				setEntId(session.getEnt_id(), ordermain);

				// 处理计算
				CalcOutputBean out = doCalc(calc_mode, calc_billid, "1111", ordermain, "COLLECT", response);

				// The output bean is round-tripped through JSON so its rows can be read back as
				// JSONObjects by field name.
				String jsonString = JSON.toJSONString(out.pushPopLose(response));
				JSONObject data = JSONObject.parseObject(jsonString);
				JSONObject billdetail = data.getJSONObject("bill_detail");
				if (billdetail != null) {
					JSONArray selldetails = billdetail.getJSONArray("sell_details");
					if (selldetails != null && selldetails.size() > 0) {
						JSONArray popdetails = new JSONArray();
						double sale_amount = 0;
						double total_discount = 0;
						// Only rows that received pop details add to the totals. For example, two
						// market rows with sale amounts 90 and 95 and discounts 10 and 5 give
						// sale_amount 185 and total_discount 15 when both rows have pops.
						for (int z = 0; z < selldetails.size(); z++) {
							JSONArray pop = selldetails.getJSONObject(z).getJSONArray("pop_details");
							if (pop != null && pop.size() > 0) {
								for (int n = 0; n < pop.size(); n++) {
									// Each pop is tagged with its own row's market, so the
									// flattened bills list still shows which market produced it.
									pop.getJSONObject(n).put("market", selldetails.getJSONObject(z).getString("market"));
									popdetails.add(pop.getJSONObject(n));
								}
								// sale_amount and total_discount are double totals kept to
								// cents; e.g. rows of 9.99 and 9.99 give 19.98.
								sale_amount = PrecisionUtils.doubleConvert(sale_amount + selldetails.getJSONObject(z).getDoubleValue("sale_amount"));
								total_discount = PrecisionUtils.doubleConvert(total_discount + selldetails.getJSONObject(z).getDoubleValue("total_discount"));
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
							// bills lists each pop's bill id, description and discount. Goods
							// whose rows produced no pop get only the msg text instead.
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

				// A goods item whose calculation returns no bill_detail is still added, carrying
				// only its itemcode.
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

		// Builds a pop detail whose group, policy type and event type all equal grantType, with
		// mode 0. A null list is created here, so the caller must store the returned list back on
		// the row.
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

		// Runs only for fresh calculations, because doCalc calls it only when no calc_billid is
		// given. The amount of each positive G row is summed per item code and spread over the
		// non-G rows whose analcode names that item. Rows with no matching analcode receive
		// nothing, and an order with no sale rows is left unchanged.
		if (order.getSell_details() == null)
			return;

		// 分摊计算 - 分组合计
		Map<String, Object> map_refund = new HashMap<String, Object>();
		Map<String, Object> map_sale = new HashMap<String, Object>();
		Map<String, List<OrderSellDetailBean>> map_item = new HashMap<String, List<OrderSellDetailBean>>();

		// G 行明细处理
		for (OrderSellDetailBean det : order.getSell_details()) {
			// Only G rows with a positive sale amount count, and repeated item codes are added
			// together; two G rows of 5.00 and 3.50 for the same item give 8.50. Each such G row
			// also keeps a GRANT detail for its own amount, with a GOLD: memo.
			if ("G".equals(det.getFlag()) && det.getSale_amount() > 0) {
				if (map_refund.containsKey(det.getItemcode())) {
					map_refund.put(det.getItemcode(), PrecisionUtils.doubleConvert(PrecisionUtils.add(MapUtils.getDouble(map_refund, det.getItemcode()), det.getSale_amount()), 2));
				} else
					map_refund.put(det.getItemcode(), det.getSale_amount());

				det.setPop_details(addGrantDetail(det.getPop_details(), "GRANT",  det.getSale_amount(), "GOLD:".concat(det.getItemcode())));
			}
		}
		
		// No qualifying G row means there is nothing to spread, so the order is left unchanged.
		if (map_refund == null || map_refund.size() <= 0) return;
		
		// 归集相关销售
		for (OrderSellDetailBean det : order.getSell_details()) {
			// G rows themselves and rows without analcode never receive a share.
			if ("G".equals(det.getFlag())) continue;
			if (StringUtils.isEmpty(det.getAnalcode())) continue;
			
			if (map_refund.containsKey(det.getAnalcode())) {
				if (!map_item.containsKey(det.getAnalcode())) {
					map_item.put(det.getAnalcode(), new ArrayList<OrderSellDetailBean>());
					map_sale.put(det.getAnalcode(), 0d);
				}

				// 归集销售
				map_item.get(det.getAnalcode()).add(det);
				// map_sale accumulates the sale amount of every linked row per item; it is the
				// denominator of the proportional split.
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

			// Worked split: a total of 10 over linked rows of 30, 20 and 50 (sum 100) gives 3 and
			// 2 to the first two rows. The last row takes the remaining 5, so rounding differences
			// land on the last row.
			if (PrecisionUtils.doubleCompare(total, 0.0, 2) > 0) {
				for (int i = 0; i < entry.getValue().size(); i++) {
					OrderSellDetailBean det = entry.getValue().get(i);
					double disc = 0d;

					// 最后一行, 剩下的全部加上去
					if (i == entry.getValue().size() - 1) {
						disc = leave;
					} else
					    disc = PrecisionUtils.doubleConvert(PrecisionUtils.mul(PrecisionUtils.div(det.getSale_amount(), saleamt), total), 2);
					
					// A zero share, for example on a row with sale amount 0, adds no detail and
					// does not reduce the remainder.
					if (disc > 0) {
						det.setPop_details(addGrantDetail(det.getPop_details(), "GRANT", disc,  "GNEW:".concat(entry.getKey())));
						
						leave = PrecisionUtils.doubleConvert(PrecisionUtils.sub(leave, disc), 2);
					}
				}
			}
		} // 分摊结束

		return;
	}


	// Main calculation flow: validates the order, restores cached calculation data when a bill id is given,
	// resolves item pop rules, handles exchange-order items, applies promotions and builds the calculation output.
	@CallTime(Service = "OMP")
	protected CalcOutputBean doCalc(String calc_mode, String calc_billid, String promotion_type, OrderMainBean order,
			String scene, ServiceResponse response) throws Exception {
		// Only modes 0 to 8 are accepted. Anything else, including null, fails with 50005 before
		// the order is touched.
		if (!"0".equals(calc_mode) && !"1".equals(calc_mode) && !"2".equals(calc_mode) && !"5".equals(calc_mode)
				&& !"3".equals(calc_mode) && !"4".equals(calc_mode) && !"6".equals(calc_mode) && !"7".equals(calc_mode)
				&& !"8".equals(calc_mode))
			throw new ServiceException("50005", "{0} [{1}] is invalid", new Object[] { "calc_mode", calc_mode });

		// An empty billno becomes 0, and an empty date and invoice type become today and 1. These
		// defaults are applied before validateBean, so those fields pass validation.
		if (StringUtils.isEmpty(order.getBillno()))
			order.setBillno("0");

		if (StringUtils.isEmpty(order.getSale_date()))
			order.setSale_date(new Date());

		if (StringUtils.isEmpty(order.getInvoice_type()))
			order.setInvoice_type("1");

		AbstractEntityBean.validateBean(order, new String[0]);

		// An order without sale rows cannot be priced and fails with 50004.
		if (order.getSell_details() == null || order.getSell_details().size() <= 0)
			throw new ServiceException("50004", "{0} [{1}] is empty", new Object[] { "", "sell_details" });

		OrderSellDetailBean sellitem;
		int i;
		boolean isextjjg;
		boolean isextyh;
		validateSellDetails(order.getSell_details());

		if (order.getSell_payments() != null)
			validateSellPayments(order.getSell_payments());

		// start_time moves forward after each phase, so every addElapsed call records the duration
		// of its own phase.
		long start_time = System.currentTimeMillis();
		long end_time;
		CalcOutputBean output = new CalcOutputBean();

		// calc_order and order are the same object. cache_order, when one is loaded, is the
		// previous calculation that the order is merged with.
		OrderMainBean calc_order = order;
		OrderMainBean cache_order = null;

		StringBuffer cache_timestamp = new StringBuffer();
		// With a calc_billid, the previous calculation's state is merged into the incoming order.
		// Without one, the limit state is reset and the G-row pre-processing runs instead.
		if (!StringUtils.isEmpty(calc_billid)) {
			// With split caching in the SINGLE scene, the order head holds cache_total and the
			// rows are stored in segments of getSplitCached() rows under calc_billid_N. Only the
			// last segment is loaded here. For example, cache_total 25 with segments of 10 gives
			// 2, plus 1 for the remainder, so calc_billid_3 is read.
			if ("SINGLE".equalsIgnoreCase(scene) && getCalcConfig().getSplitCached() > 0) {
				cache_order = (OrderMainBean) CacheUtils.getCacheUtils().getData(calc_billid);
				if (cache_order != null) {
					cache_timestamp.delete(0, cache_timestamp.length());
					// The timestamp kept here is later checked by checkOrderCachedTimestamp before
					// segments are written back.
					cache_timestamp.append(writeOrderCachedTimestamp(calc_billid));
					int segment = cache_order.getCache_total() / getCalcConfig().getSplitCached();
					if (cache_order.getCache_total() % getCalcConfig().getSplitCached() > 0) {
						segment++;
					}
					List<OrderSellDetailBean> list = (List<OrderSellDetailBean>) CacheUtils.getCacheUtils()
							.getData(calc_billid + "_" + segment);
					cache_order.setSell_details(list);

				}

			} else {
				// Other scenes read the whole cached order. cache_timestamp is passed along and
				// later handed to setOrderCacheData when the order is stored again.
				cache_order = (OrderMainBean) getOrderCacheData(calc_billid, cache_timestamp);
			}

			// A calc_billid with nothing in the cache is an error 88888 rather than a fresh
			// calculation.
			if (cache_order == null) {
				throw new ServiceException("88888", "[{0}] \u8ba2\u5355\u8ba1\u7b97\u6570\u636e\u4e0d\u5b58\u5728!", new Object[] { calc_billid });
			}

			end_time = System.currentTimeMillis();

			response.addElapsed("\u547d\u4e2d\u7f13\u5b58\u8017\u65f6", start_time, end_time);

			start_time = end_time;
			// validateOrderMain must accept the incoming order against the cached one. On a
			// mismatch, the difference reported by checkOrderDataDiff goes into the error text.
			if (!validateOrderMain(cache_order, order)) {
				throw new ServiceException("10000", "[{0}] \u8ba2\u5355\u8ba1\u7b97\u6570\u636e\u4e0d\u5339\u914d! {1}",
						new Object[] { calc_billid, checkOrderDataDiff(order, cache_order) });
			}

			// Member data, limit state and the no-pay list are taken from the cached order,
			// replacing whatever the request carried.
			order.setConsumers_data(cache_order.getConsumers_data());

			order.setLimit_affirm(cache_order.getLimit_affirm());
			order.setLimit_events(cache_order.getLimit_events());
			order.setLimit_onlyinmarket(cache_order.isLimit_onlyinmarket());

			order.setGainnopays(cache_order.getGainnopays());

			// Each incoming row is matched to a cached row by its buildItemMD5 key. The cache is
			// searched from the end, so the last cached row with that key wins.
			for (i = 0; i < order.getSell_details().size(); i++) {
				sellitem = order.getSell_details().get(i);
				String sellitemkey = buildItemMD5(sellitem);
				OrderSellDetailBean cacheitem = null;
				// By Java precedence the condition reads A || (B && C). Outside mode 7 a key match
				// is enough; in mode 7 the cached sale amount must also equal the incoming one to
				// two decimals.
				for (int j = cache_order.getSell_details().size() - 1; j >= 0; j--) {
					OrderSellDetailBean item = cache_order.getSell_details().get(j);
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

				// A matched row takes over the cached order rule, the cloned rules and the
				// finduserule flag, and flag 9 rows also take the cached name. Because the row now
				// has rules, the rule search further down skips it.
				if (cacheitem != null) {
					if ("9".equals(sellitem.getFlag())) {
						sellitem.setItemname(cacheitem.getItemname());
					}

					if (cacheitem.getOrderrule() != null) {
						sellitem.setOrderrule(cacheitem.getOrderrule());
					}

					sellitem.setPop_rules(EventRuleUtils.getRuleUtils().cloneRuleMap(cacheitem.getPop_rules()));

					sellitem.setFinduserule(cacheitem.isFinduserule());

					// Cached use-rule details (COUPONUSE, POINTUSE) in mode 0 are merged first. A
					// detail for the same event and policy that is already on the row only takes
					// the cached mode; otherwise a clone is added.
					if (cacheitem.getPop_details() != null) {
						// 合并单品规则
						for (OrderSellPopBean pop : cacheitem.getPop_details()) {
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

						// RANDOM details are dropped from the incoming row before the remaining
						// cached details are copied.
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
						// If the row ended up with no details at all, every cached detail is
						// cloned in. Otherwise only RANDOM details are added, and only in mode 7,
						// so the details the client sent are not duplicated.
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

						// The G flag and any positive pop quantity are copied from the cached
						// details onto the row's details, matched by event id and policy id.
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

				// Outside the SINGLE scene, a row that sent no coupon uses gets them back from the
				// cached row at the same index when the keys match. Any use whose payment line no
				// longer exists in the order is then dropped.
				if (!"SINGLE".equalsIgnoreCase(scene)) {
					// 合并优惠券使用情况
					if ((sellitem.getCoupon_uses() == null || sellitem.getCoupon_uses().size() <= 0)
							&& cache_order.getSell_details().size() > i) {
						cacheitem = cache_order.getSell_details().get(i);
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
							for (OrderSellPayBean pay : pays) {
								// A payment is matched by rowno when it has no rownoid, and by
								// rownoid otherwise.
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
			// calc_order is still the incoming order object, now merged with the cache.
			calc_order = order;
		} else {
			// A fresh calculation discards any limit state sent by the client and starts with
			// limits treated as market-only.
			order.setLimit_affirm(null);
			order.setLimit_events(null);
			order.setLimit_onlyinmarket(true);
			// 订单预处理
			doPreProcessYJHX(order);
		}

		// Quantity recalculation runs only when itemflag_qtyrecalc is configured. E rows with
		// qtyrecalc set get a recalculation amount and then list_amount = price × qty.
		if (!StringUtils.isEmpty(getCalcConfig().getItemflag_qtyrecalc())) {
			for (i = 0; i < calc_order.getSell_details().size(); i++) {
				sellitem = calc_order.getSell_details().get(i);

				if ("E".equals(sellitem.getFlag()) && sellitem.getQtyrecalc() != 0) {// 用于记录是否使用E类商品做实销价调整
					// 如果比率重算标志为E开头的商品对应的分摊金额为0,尝试为重算金额赋值
					if (PrecisionUtils.doubleCompare(sellitem.getQtyrecalc_amount(), 0, 2) <= 0) {

						// In COLLECT with a mode other than 0, the recalculation amount and event
						// come from the cached row at the same position when its key matches.
						if ("COLLECT".equalsIgnoreCase(scene) && !"0".equalsIgnoreCase(calc_mode)
								&& cache_order != null && cache_order.getSell_details() != null
								&& cache_order.getSell_details().size() > i) {
							OrderSellDetailBean cacheitem = cache_order.getSell_details().get(i);
							if (cacheitem != null && buildItemMD5(cacheitem).equals(buildItemMD5(sellitem))) {
								sellitem.setQtyrecalc_amount(cacheitem.getQtyrecalc_amount());
								sellitem.setQtyrecalc_evtid(cacheitem.getQtyrecalc_evtid());
							}
						}

						if (PrecisionUtils.doubleCompare(sellitem.getQtyrecalc_amount(), 0, 2) <= 0) {
							// Fallback amount: when price × qty is within 0.03 of list_amount, the
							// sale amount is used, otherwise list_amount. For example, 12.50 × 2 =
							// 25.00 against a list of 25.02 differs by 0.02, so sale_amount is
							// taken.
							double amount = PrecisionUtils.doubleConvert(sellitem.getPrice() * sellitem.getQty());
							double fix = Math.abs(PrecisionUtils.doubleConvert(amount - sellitem.getList_amount()));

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
						// The event id is also taken from a matching cached row when the amount
						// was already set, so a missing event id is filled in.
						OrderSellDetailBean cacheitem = cache_order.getSell_details().get(i);
						if (cacheitem != null && buildItemMD5(cacheitem).equals(buildItemMD5(sellitem))) {

							sellitem.setQtyrecalc_evtid(cacheitem.getQtyrecalc_evtid());
						}
					}

					sellitem.setList_amount(PrecisionUtils.doubleConvert(sellitem.getPrice() * sellitem.getQty(), 2));
				}
			}

			// list_amout重新计算完成后再分摊一次
			for (i = 0; i < calc_order.getSell_details().size(); i++) {
				sellitem = calc_order.getSell_details().get(i);

				// After the E rows, flag 5 rows with a positive recalculation amount also get
				// list_amount reset to price × qty.
				if ("5".equals(sellitem.getFlag()) && PrecisionUtils.doubleCompare(sellitem.getQtyrecalc_amount(), 0,
						2) > 0) {
					sellitem.setList_amount(PrecisionUtils.doubleConvert(sellitem.getPrice() * sellitem.getQty(), 2));
				}
			}

		}

		// OrderSaveImpl supplies the stored-bill checks and the loading of original bills used by
		// exchange (B) rows.
		OrderSaveService ordersave = OrderSaveImpl.getInstance();

		// Only a fresh calculation with a real bill number checks storage; NOCACHED and 0 skip the
		// check. A bill that already exists fails with 99999.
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

		// Member data is looked up only when a consumer id is present, and any failure becomes
		// error 10000 carrying the original message. The result replaces consumers_data, including
		// data taken earlier from the cache.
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
			// This first pass only looks for B rows. Their presence turns mode 0 into mode 2 for
			// the rest of the calculation, before calc_mode is written to the output.
			sellitem = calc_order.getSell_details().get(i);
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

		// Scene and mode are recorded before rule search because doSearchItemPopRule and
		// matchSecneEvent read them from the output bean.
		output.setCalc_scene(scene);
		output.setCalc_result(calc_mode);
		output.setCalc_mode(calc_mode);

		for (i = 0; i < calc_order.getSell_details().size(); i++) {
			sellitem = calc_order.getSell_details().get(i);
			// Rows are renumbered from 1 at this point. The SINGLE cache merge further down uses
			// rowno - 1 as the position in the cached rows.
			sellitem.setRowno(i + 1);

			// An exchange (B) row without an order rule names an earlier bill in its itemcode.
			// That bill must exist and must have no exchange history; otherwise the row's poptag
			// holds the error text and a ServiceException is thrown.
			if ("B".equals(sellitem.getFlag()) && sellitem.getOrderrule() == null) {
				String billno = sellitem.getItemcode();
				// An item code with a dash after its first character is looked up with the @SYJH
				// prefix, so 12-345 becomes @SYJH12-345.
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

				// Rules for the original bill are rebuilt from the pop_seqno values on each of its
				// rows, using the seqno-based doSearchItemPopRule overload.
				for (OrderSellDetailBean sell : ord.getSell_details()) {
					List<OrderSellPopBean> pops = sell.getPop_details();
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
				// The loaded original order is kept as the row's orderrule, and its member id and
				// card are copied to the new order, so later steps see the original order's
				// member.
				sellitem.setOrderrule(ord);

				calc_order.setConsumers_id(ord.getConsumers_id());
				calc_order.setConsumers_cardno(ord.getConsumers_cardno());
				continue;
			}

			// Flag 9 rows without a name get one from doSearchYhmName; an empty result leaves the
			// name null.
			if ("9".equals(sellitem.getFlag()) && StringUtils.isEmpty(sellitem.getItemname())) {
				// 记录优惠码名称
				String name = doSearchYhmName(calc_order, sellitem);
				if (StringUtils.isEmpty(name))
					sellitem.setItemname(null);
				else
					sellitem.setItemname(name);
			}

			// Rows whose rules were restored from the cache only rebuild the no-pay list. Rows
			// without rules run a fresh search.
			if (isJoinPromotion(sellitem)) {
				List<EventCalcRule> itemrules = null;
				if (sellitem.getPop_rules() != null) {
					itemrules = sellitem.getPop_rules();

					for (int k = 0; k < itemrules.size(); k++) {
						EventCalcRule rule = itemrules.get(k);

						// A policy whose payexcpispop is neither empty nor 0 marks payment methods
						// that must not take part. The nopay records for that event and policy add
						// entries of the form pay_code or pay_code,cop_type to gainnopays; for
						// example, P01 with cop_type 05 gives P01,05.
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
								// lastpay skips a record only when it repeats the previous
								// record's pay key. Entries with joinmode N are left out, and the
								// contains check keeps the list free of duplicates.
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
					// Special items search only the policy groups built for them (policyassign
					// true). They count as order hits unless isOnlyUseItem reports that they only
					// consume benefits.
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

						// Other items search every group except those returned by
						// buildNormalRulePolicyGroup. In SINGLE the hit flag follows
						// calcnofinduserule. In COLLECT, COUPONUSE and POINTUSE are also excluded
						// and the row never counts as a hit.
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

				// In mode 0 each rule's randomcalc flag is cleared. A fresh calculation also
				// clears the bill's stored random pops through OrderSceneUtils.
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

				// A flag 2 row stays only if some rule outside the use groups, VIP and
				// POINTGAINBASE applies to it. Otherwise the row is removed and the index stepped
				// back so the next row is not skipped.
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
		response.addElapsed("\u627e\u6263\u7387\u7801\u8017\u65f6", 0L, popauth_elapsed);
		response.addElapsed("\u67e5\u627e\u4fc3\u9500\u8017\u65f6", (start_time + popauth_elapsed), end_time);

		start_time = System.currentTimeMillis();

		// =============================================================//
		// 开始计算订单
		if ("1".equalsIgnoreCase(calc_mode)) {
			// Mode 1 trims each row's optional rules down to the ones the row already carries,
			// before the calculation runs.
			affirmComboPromotion(calc_order, scene);
		}

		// Second B pass: the original bill's rows and payments are appended to this order with
		// original_billno set, so promotions see the combined basket. The appended rows are not B
		// rows, so the loop skips them when it reaches them.
		for (i = 0; i < calc_order.getSell_details().size(); i++) {
			sellitem = calc_order.getSell_details().get(i);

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

			// The original bill is loaded again here because its payments, and not only its rows,
			// are appended.
			ord = ordersave.loadOrder(calc_order.getEnt_id(), billno, false, calc_order.getMarket());

			calc_order.setOriginal_billno(sellitem.getItemcode());

			if (sellitem.getOrderrule() != null) {
				items = sellitem.getOrderrule().getSell_details();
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

		// A combined exchange basket may not contain new items. Any non-B row without
		// original_billno, other than flags 8 and 9, makes the calculation fail, with that row's
		// item code in the message.
		if (isextjjg && !StringUtils.isEmpty(extcode))
			throw new ServiceException("10000", "[" + extcode + "]\u4e0d\u662f\u6362\u8d2d\u5546\u54c1!", new Object[0]);

		// The discount conversion is called here with true and again with false after the
		// promotion run, so the two calls bracket the calculation.
		aeonDiscountTrun(calc_order, true);

		// In mode 2, every payment's coupon_group becomes B except groups listed in
		// AccountGroupSelfMap. A non-empty old group is appended to paymemo, so memo cash with
		// group 05 becomes cash,05.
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

		// Mode 6 only recomputes the remaining payable; no promotion is recalculated.
		if ("6".equals(calc_mode)) {
			calc_order.calcRemainderPay();
		} else {
			// clearCollectPromotion strips the previous results before calcPromotion runs, so
			// results are rebuilt rather than accumulated.
			clearCollectPromotion(calc_mode, calc_order);

			// For a SINGLE recalculation, the cached order is cleared the same way and every rule
			// on the order is marked unused so it can apply again.
			if (cache_order != null && "SINGLE".equalsIgnoreCase(scene)) {
				clearCollectPromotion(calc_mode, cache_order);

				// 可以清除促销,恢复单品可用性
				for (i = 0; i < calc_order.getSell_details().size(); i++) {
					sellitem = calc_order.getSell_details().get(i);
					if (sellitem.getPop_rules() == null || sellitem.getPop_rules().size() <= 0)
						continue;
					for (EventCalcRule r : sellitem.getPop_rules()) {
						r.setUsed(false);
					}
				}
			}

			// Outside SINGLE, mode 0 coupon-code details (event types accepted by isYHMEtype,
			// other than the use groups) are removed from the rows and re-added from the cached
			// rows at the same index. Their rules get recalc false, so calcPromotion does not
			// reset their used flag.
			if (cache_order != null && !"SINGLE".equalsIgnoreCase(scene)) {
				// 清理三级明细
				for (i = 0; i < calc_order.getSell_details().size(); i++) {
					sellitem = calc_order.getSell_details().get(i);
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
					sellitem = cache_order.getSell_details().get(i);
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

		// When the first except-pay entry has mode 0, coupon uses are cleared from every row.
		if (isExceptPay(output)) {
			for (OrderSellDetailBean item : calc_order.getSell_details()) {
				item.setCoupon_uses(null);
			}
		}

		// After an exchange calculation, the appended original rows and payments are removed
		// again. isextyh records whether any of those rows carried a coupon-code rule with policy
		// type 97128. havechk stays true only if every remaining row is a B row.
		if (isextjjg) {
			boolean havechk = true;
			for (i = 0; i < calc_order.getSell_details().size(); i++) {
				sellitem = calc_order.getSell_details().get(i);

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
				OrderSellPayBean pay = calc_order.getSell_payments().get(i);

				if (!StringUtils.isEmpty(pay.getOriginal_billno())) {
					calc_order.getSell_payments().remove(i);
					i--;
				}
			}

			// Outside modes 3 to 7, a pure exchange basket must have produced an exchange gift.
			// Only gifts with extjjg Y are kept. If none exists and no mode-0 except-pay applies,
			// the calculation fails, with code 99997 instead of 10000 when isextyh was set.
			if (havechk && !keepTermGifts(calc_mode)) {
				// 非试算,非积分缓存计算,检查是否存在场外换购活动,如果不存在不做任何计算
				boolean exist = false;
				if (isExceptPay(output) && "0".equals(calc_mode))
					exist = true;

				if (output.getGifts() != null) {
					for (i = 0; i < output.getGifts().size(); i++) {
						CalcOutputGiftBean g = output.getGifts().get(i);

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

		// This closes the discount-conversion bracket, and the remaining payable is then computed
		// again.
		aeonDiscountTrun(calc_order, false);

		calc_order.calcRemainderPay();

		end_time = System.currentTimeMillis();

		response.addElapsed("\u8ba1\u7b97\u4fc3\u9500\u8017\u65f6", start_time, end_time);
		start_time = end_time;

		// NOCACHED orders are never stored. All others are cached so that later calls can pass
		// calc_billid back.
		if (!"NOCACHED".equalsIgnoreCase(calc_order.getBillno())) {// 需要缓存的订单

			// A fresh calculation stores a clone of the order and receives a new key.
			if (StringUtils.isEmpty(calc_billid)) {
				// 正式记账,内部缓存记账单防止数据不一致
				calc_billid = setOrderCacheData(null, calc_order.clone(), null);
			} else {
				boolean addexist = false;
				if ("SINGLE".equalsIgnoreCase(scene)) {
					// Split caching in SINGLE appends new rows after the last segment that was
					// read. With segments of 10 and cache_total 25, writing starts at segment 3:
					// the last 5 cached rows refill the list, up to 5 new rows complete segment 3,
					// the next 10 go to segment 4, and each added row raises cache_total by 1. The
					// head is then stored without rows.
					if (getCalcConfig().getSplitCached() > 0 && cache_order != null) {
						// If the cached timestamp no longer matches, nothing is written, but the
						// order is still treated as stored.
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
						// The merged order reports the cache's new row total.
						calc_order.setCache_total(cache_order.getCache_total());
					} else {
						// 单品算价合并更新，不需要更新收银明细和贴花
						List<OrderSellDetailBean> cachelist = cache_order != null ? cache_order.getSell_details()
								: null;
						// Without split caching, each calculated row replaces the cached row at
						// rowno - 1 when the keys match and is appended otherwise. The cached
						// order therefore keeps rows from earlier single-item calls, and rows
						// beyond the cached size are appended.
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

				// Collect and booking calculations store the whole calculated order, replacing the
				// previous entry under the same key.
				if (!addexist) {
					// 记账计算,或者集中算价,更新内部缓存记账单
					calc_billid = setOrderCacheData(calc_billid, calc_order.clone(), cache_timestamp);
				}
			}

			// An empty key back from the cache means the store did not succeed. That is an error,
			// not a silently uncached result.
			if (StringUtils.isEmpty(calc_billid))
				throw new ServiceException("10000", "\u8ba2\u5355\u8ba1\u7b97\u6570\u636e\u7f13\u5b58\u5931\u8d25!", new Object[0]);
			else
				output.setCalc_billid(calc_billid);

			end_time = System.currentTimeMillis();
			response.addElapsed("\u4fc3\u9500\u7f13\u5b58\u8017\u65f6", start_time, end_time);

		}

		// When calcPromotion left optional combinations for the caller to choose (SELPOP), the
		// calculated order is returned at once with calc_result 1, and the final result mapping is
		// skipped.
		if ("SELPOP".equalsIgnoreCase(output.getCalc_selpop())) {
			output.setCalc_result("1");
			// 先要求设置计算后订单
			output.setBill_detail(calc_order.clearCalcCacheData());
			return output;
		}

		// Mode-0 except-pay results return only the order head, with rows, payments and
		// member-related lists cleared, and calc_result 2.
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
		// In COLLECT, a flag 9 row is marked usable only if one of its details shares policy type
		// and policy id with an applied (mode 0) detail on a non-9 row. The item codes of unusable
		// rows are collected into pop_describe.
		if ("COLLECT".equalsIgnoreCase(scene)) {
			for (i = 0; i < calc_order.getSell_details().size(); i++) {
				sg = order.getSell_details().get(i);

				if ("9".equals(sg.getFlag())) {
					boolean have = false;
					List<OrderSellPopBean> pops = sg.getPop_details();
					if (pops != null) {
						for (OrderSellPopBean pop : pops) {
							for (int j = 0; j < calc_order.getSell_details().size(); j++) {
								OrderSellDetailBean sg1 = order.getSell_details().get(j);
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

		// Mode 5 drops details of policy type 97164 and group GRANTSY, recounts each row's
		// discount and the remaining payable, and refreshes the cache.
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

		// Result mapping: modes 0 and 2 give 4 when gifts exist. Mode 7 keeps a 3 that was set
		// during calculation. Modes 0, 2 and 4 otherwise give 7. Any other case gives 8 if the
		// calculation set 8 and the mode is not 8, and 0 otherwise.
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
		// COLLECT results pass through calcjfkh, which only changes orders that have a member and
		// invoice type 4.
		if ("COLLECT".equalsIgnoreCase(scene)) {
			// 集中算价,调用积分扣减扣算
			output1 = calcjfkh(output, order.getEnt_id());
		} else {
			output1 = output;
		}

		// Invoice type 4 always reports calc_result 0, whatever the mapping above chose.
		if ("4".equals(output.getBill_detail().getInvoice_type())) {// 直营订单不返劵只进行订单金额变化的处理
			output1.setCalc_result("0");
		}

		return output1;
	}



    protected CalcOutputBean calcjfkh(CalcOutputBean output, long ent_id) throws Exception {
        // Returns the output untouched unless the order has a member and invoice type 4.
        if(StringUtils.isEmpty(output.getBill_detail().getConsumers_id())) return output;
        if(!"4".equals(output.getBill_detail().getInvoice_type())) return output;
        String calc_mode="PRE";
        String calc_billid= output.getCalc_billid();
        OrderMainBean ordermain = output.getBill_detail();
        ordermain.setEnt_id(ent_id);
        ServiceResponse response = ServiceResponse.buildSuccess(null);
        // The coupon-gain service recalculates the same cached order in PRE mode. The bean it
        // returns, not the one passed in, becomes the result.
        CouponGainImpl coupongain = SpringBeanFactory.getBean("calnotor.omp.event.coupongain",CouponGainImpl.class);
        CalcOutputBean out = coupongain.doCalc(calc_mode,calc_billid,ordermain,response);
        List<OrderSellPayBean> pays = out.getBill_detail().getSell_payments();

        // add a reversing "0666" payment for each matching JFKH/SYTK payment
        for(int i=0;pays !=null&& i<pays.size();i++){
            OrderSellPayBean sellpay = pays.get(i);
            // Each JFKH payment with coupon group 01, flag 3 and pay code SYTK gets a mirror
            // payment 0666 with negated amount and money, flag 2 and a new rownoid. The mirror is
            // appended to the list being scanned, but its paytype of 1 keeps it from matching
            // again.
            if(sellpay.getPaytype().equals("JFKH")&&"01".equals(sellpay.getCoupon_group())&&"3".equals(sellpay.getFlag())){
                if(sellpay.getPaycode().equalsIgnoreCase("SYTK")){
                    OrderSellPayBean paynew = new OrderSellPayBean();
                    paynew.setAmount(-sellpay.getAmount());
                    paynew.setFlag("2");
                    paynew.setMoney(-sellpay.getMoney());
                    paynew.setOverage(0);
                    paynew.setPaycode("0666");
                    paynew.setPayname(sellpay.getPayname());
                    paynew.setCoupon_group(sellpay.getCoupon_group());
                    paynew.setCoptype(sellpay.getCoptype());
                    paynew.setPayno("");
                    paynew.setPaytype("1");
                    paynew.setRate(sellpay.getRate());
                    paynew.setRowno(pays.size()+1);
                    paynew.setRownoid(String.valueOf(UniqueID.getUniqueID()));
                    pays.add(paynew);
                }
            }
        }

        // keep only the "0666" payments and renumber them
        for(int i=0;pays !=null&& i<pays.size();i++){
            // Only 0666 payments survive. rowno is set from the current index before the check,
            // and removals go through the bill detail's list, which is the list pays refers to.
            // Survivors therefore end up numbered 0, 1, 2 in order; for example, [JFKH, 0666]
            // leaves one payment with rowno 0.
            OrderSellPayBean pay = pays.get(i);
            pay.setRowno(i);
            if(!"0666".equals(pay.getPaycode())){
                out.getBill_detail().getSell_payments().remove(i);
                i--;
            }
        }

        return out;
    }

    protected String convertEventList( List<Long> event_list){
        // Builds an SQL IN list such as (5,7) from [5, 7]. Each id is appended with a comma, and
        // the last comma is replaced by the closing bracket, so at least one id is expected.
        StringBuffer sb= new StringBuffer();
        sb.append("(");
        for(Long key:event_list){
            sb.append(key+",");
        }
        sb.setLength(sb.length()-1);
        sb.append(")");
        return sb.toString();
    }

    public List<EventCalcRule> doSearchAllItemPopRuleByExclude(String calc_mode, OrderMainBean calc_order, OrderSellDetailBean sellitem,
                                                      List<OrderSellPayBean> sellpays, CalcOutputBean calc_out,
                                                      String eventtypes, String... policygroups) throws Exception {
        // Exclusion search: rules whose policy group starts with one of policygroups are dropped.
        return doSearchItemPopRule(calc_mode,calc_order,sellitem,sellpays,calc_out,false,null,eventtypes,policygroups);
    }

    public List<EventCalcRule> doSearchSpecifiedItemPopRule(String calc_mode, OrderMainBean calc_order, OrderSellDetailBean sellitem,
                                                            List<OrderSellPayBean> sellpays, CalcOutputBean calc_out,
                                                            String eventtypes, String... policygroups) throws Exception {
        // Inclusion search: only rules whose policy group starts with one of policygroups are
        // kept.
        return doSearchItemPopRule(calc_mode,calc_order,sellitem,sellpays,calc_out,true,null,eventtypes,policygroups);
    }



	// 生成SQL字符串常量，单引号按SQL规则重复
	private static String quoteLiteral(String value) {
		// Wraps a value in single quotes and doubles any inner quotes, so O'Neil becomes
		// 'O''Neil'. A null value becomes the text null in quotes.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	// 计算按单品匹配中的促销活动
	public List<EventCalcRule> doSearchItemPopRule(String calc_mode, OrderMainBean calc_order,
			OrderSellDetailBean sellitem, List<OrderSellPayBean> sellpays, CalcOutputBean calc_out,
			boolean policyassign, Map<String, Object> policysuffix, String eventtypes, String... policygroups)
			throws Exception {
		// Finds, filters and orders the rules for one sale row. Scope matches come from the rule
		// cache or the database. They are then checked for time and weekday, policy group, member
		// exclusions, org and customer scope and, when needed, payment scope. Full event and
		// policy data is loaded, invalid rules are removed, and the survivors are sorted; every
		// removal is logged with addPopLose.
		FMybatisTemplate storage = null;
		try {
			// eventtypes defaults to XX, so the later indexOf test on it never sees null.
			if (StringUtils.isEmpty(eventtypes)) {
				eventtypes = "XX";
			}
			// 不查收券规则时加上COUPONUSE/POINTUSE分组，加速活动过滤
			String nofinduserule = null;
			StringBuffer userule_list = null;
			// When calcnofinduserule is Y and the session is not in debug, use rules are handled
			// inside the query. Exclusion searches add COUPONUSE and POINTUSE to the excluded
			// groups, while inclusion searches pass their groups as a quoted SQL list.
			if ("Y".equalsIgnoreCase(getCalcConfig().getCalcnofinduserule()) && !"Y"
					.equalsIgnoreCase(((ServiceSession) ServiceRestReflect.getLocale().get()).getDebug_status())) {
				if (policyassign == false) {
					if (policygroups != null && policygroups.length > 0) {
						String[] grps = new String[policygroups.length + 2];
						int i = 0;
						for (String k : policygroups) {
							grps[i++] = k;
						}
						grps[i++] = "COUPONUSE";
						grps[i++] = "POINTUSE";
						policygroups = grps;
					} else {
						policygroups = new String[] { "COUPONUSE", "POINTUSE" };
					}
					nofinduserule = "COUPONUSE,POINTUSE";
				} else if (policyassign == true && policygroups != null && policygroups.length > 0) {
					userule_list = new StringBuffer();
					userule_list.append("(");
					boolean add = false;
					for (String grp : policygroups) {
						userule_list.append(quoteLiteral(grp) + ",");
						// A group such as COUPONUSE_01_05, with three or more underscore parts,
						// also brings in the plain COUPONUSE group, both in the SQL list and in
						// policygroups.
						if (add == false && grp.startsWith("COUPONUSE") && grp.split("_").length >= 3) {
							add = true;
						}
					}
					if (add) {
						userule_list.append("'COUPONUSE',");
						String[] grps = new String[policygroups.length + 1];
						int i = 0;
						for (String k : policygroups) {
							grps[i++] = k;
						}
						grps[i++] = "COUPONUSE";
						policygroups = grps;
					}
					// The trailing comma is replaced by the closing bracket, giving for example
					// ('A','B').
					userule_list.setLength(userule_list.length() - 1);
					userule_list.append(")");
				}
			}
			StringBuffer paygain_ptype = null;
			// Payment-type filtering applies only to real bill numbers, when paygain_ptype is
			// configured and the session is not in debug. The list is built as ('t1','t2').
			if (!"NOCACHED".equalsIgnoreCase(calc_order.getBillno())
					&& !"0".equalsIgnoreCase(calc_order.getBillno()) && getCalcConfig().getPaygain_ptype() != null
					&& getCalcConfig().getPaygain_ptype().size() > 0
					&& !"Y".equalsIgnoreCase(((ServiceSession) ServiceRestReflect.getLocale().get()).getDebug_status())) {
				paygain_ptype = new StringBuffer();
				paygain_ptype.append("(");
				for (String key : getCalcConfig().getPaygain_ptype()) {
					paygain_ptype.append("'" + key + "',");
				}
				paygain_ptype.setLength(paygain_ptype.length() - 1);
				paygain_ptype.append(")");
			}
			long ent_id = calc_order.getEnt_id();
			Date orderdate = calc_order.getSale_date();
			String channel = calc_order.getChannel();
			// Member data comes from the order and supplies the member-category event exclusions
			// used further down.
			EventConsumersData cons_data = new EventConsumersData(calc_order);
			SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat timefmt = new SimpleDateFormat("HH:mm");
			Calendar c = Calendar.getInstance();
			c.setTime(orderdate);
			// saletime is HH:mm and saleweek is Calendar.DAY_OF_WEEK minus 1, so Sunday gives 0
			// and Saturday 6. Rule week lists are matched by looking for this digit.
			String saledate = datefmt.format(orderdate);
			String saletime = timefmt.format(orderdate);
			// 日期+星期同时转换
			String saleweek = String.valueOf(c.get(Calendar.DAY_OF_WEEK) - 1);
			storage = getStorageOperations(FMybatisTemplate.class);
			SqlSessionTemplate db = storage.getSqlSessionTemplate();
			// On an SQLite store, the offline data version is printed for the bill.
			if (storage.getDBType() == QueryExtractor.DBTYPE.SQLITE) {
				// 离线数据库时输出版本信息
				printOfflineVersion(calc_order.getBillno());
			}
			calc_out.addPopLose("商品行[{0}]", sellitem.getRowno());
			long start_time = System.currentTimeMillis();
			List<EventCalcRule> rules = new ArrayList<EventCalcRule>();
			HashMapCase<String, Object> map = new HashMapCase<String, Object>();
			List<Long> event_list = new ArrayList<Long>();
			String md5key = null;
			Object ruleobj = null;
			// With rule caching on, matched rules are cached per item, enterprise, channel and
			// date key, and a cache hit skips the database match. Because the key has no time,
			// time and weekday are filtered afterwards in memory.
			if (this.getCalcConfig().getRuleCached() > 0) {
				md5key = buildItemMD5(sellitem, String.valueOf(ent_id), channel, saledate);
				ruleobj = CacheUtils.getCacheUtils().getData(md5key);
			}
			// 取缓存的促销规则
			if (ruleobj != null && ((List<EventCalcRule>) ruleobj).size() > 0) {
				rules = (List<EventCalcRule>) ruleobj;
				calc_out.addPopLose("读取促销缓存耗时:{0} ms", System.currentTimeMillis() - start_time);
				start_time = System.currentTimeMillis();
			}
			// 没有缓存时，直接查询数据库
			else {
				map.put("ent_id", ent_id);
				map.put("corp_id", sellitem.getMana_unit());
				map.put("saledate", saledate);
				// Without rule caching, time and weekday go into the query, with saleweek wrapped
				// in % signs.
				if (this.getCalcConfig().getRuleCached() <= 0) {
					map.put("saletime", saletime);
					map.put("saleweek", "%" + saleweek + "%");
				}
				// 匹配类型必传
				map.put("joinmode", "('Y','E','G')");
				// Null item dimensions are sent as empty strings, so every query parameter is
				// always present.
				map.put("itemcode", sellitem.getItemcode() == null ? "" : sellitem.getItemcode());
				map.put("barcode", sellitem.getBarcode() == null ? "" : sellitem.getBarcode());
				map.put("unitcode", sellitem.getUnitcode() == null ? "" : sellitem.getUnitcode());
				map.put("gz", sellitem.getGz() == null ? "" : sellitem.getGz());
				map.put("counter", sellitem.getCounter() == null ? "" : sellitem.getCounter());
				map.put("brand", sellitem.getBrand() == null ? "" : sellitem.getBrand());
				map.put("cate", sellitem.getCategory() == null ? "" : sellitem.getCategory());
				map.put("supplier", sellitem.getSupplier() == null ? "" : sellitem.getSupplier());
				map.put("contract", sellitem.getContract() == null ? "" : sellitem.getContract());
				map.put("klm", sellitem.getKlm() == null ? "" : sellitem.getKlm());
				map.put("poptag", sellitem.getPoptag() == null ? "" : sellitem.getPoptag());
				map.put("market", sellitem.getMarket() == null ? "" : sellitem.getMarket());
				// 单品标识
				map.put("sellflag", sellitem.getFlag());
				// matchLevelCondition is called for each level named in the configured match
				// level: GZ, CATE, COUNTER and BRAND.
				if (this.getCalcConfig().getMatchLevel().indexOf("GZ") >= 0) {
					matchLevelCondition("GZ", map, storage);
				}
				if (this.getCalcConfig().getMatchLevel().indexOf("CATE") >= 0) {
					matchLevelCondition("CATE", map, storage);
				}
				if (this.getCalcConfig().getMatchLevel().indexOf("COUNTER") >= 0) {
					matchLevelCondition("COUNTER", map, storage);
				}
				if (this.getCalcConfig().getMatchLevel().indexOf("BRAND") >= 0) {
					matchLevelCondition("BRAND", map, storage);
				}
				// Only one use-rule condition goes to the query: nofinduserule for exclusion
				// searches, or userule_list for inclusion searches.
				if (!StringUtils.isEmpty(nofinduserule)) {
					map.put("nofinduserule", nofinduserule);
				} else if (userule_list != null && userule_list.length() > 0) {
					map.put("userule_list", userule_list.toString());
				}
				if (paygain_ptype != null && paygain_ptype.length() > 0) {
					// 取积分促销才会加支付方式限制
					if ("GAIN".equals(calc_out.getCalc_scene())) {
						// In the GAIN scene, the order's pay codes are passed as a quoted list,
						// under paygain_relist in RECALC mode and paygain_paylist otherwise. Other
						// scenes pass paygain_nofind instead.
						if (sellpays != null && sellpays.size() > 0) {
							StringBuffer paylist = new StringBuffer();
							paylist.append("(");
							for (OrderSellPayBean sellpay : sellpays) {
								paylist.append(quoteLiteral(sellpay.getPaycode()) + ",");
							}
							paylist.setLength(paylist.length() - 1);
							paylist.append(")");
							if ("RECALC".equalsIgnoreCase(calc_mode)) {
								map.put("paygain_relist", paylist.toString());
							} else {
								map.put("paygain_paylist", paylist.toString());
							}
						}
						// 如果是重算算分则按条件排除
						if ("RECALC".equalsIgnoreCase(calc_mode)) {
							// 只取算分支付方式的算分活动
							map.put("paygain_recalc", paygain_ptype.toString());
						} else {
							// 只取算分支付方式的算分活动
							map.put("paygain_only", paygain_ptype.toString());
						}
					} else {
						// 算优惠时忽略
						map.put("paygain_nofind", paygain_ptype.toString());
					}
				}
				long match_time = System.currentTimeMillis();
				rules = EventRuleUtils.getRuleUtils().matchAndExceptItemRule(storage, ent_id, sellitem, map);
				calc_out.addPopLose("维度匹配和排除语句耗时:{0} ms,{1} total", System.currentTimeMillis() - match_time,
						(rules != null ? rules.size() : 0));
				// 使用缓存提取全部的活动规则
				if (this.getCalcConfig().getRuleCached() > 0) {
					// When caching, the full rule data is loaded now and a clone is stored with
					// getRuleCached() as the cache time argument, so the database is read once per
					// key.
					rules = loadEventRule(storage, db, rules, ent_id, calc_order, sellitem, calc_out);
					rules = EventRuleUtils.getRuleUtils().cloneRuleMap(rules);
					// 设置缓存
					CacheUtils.getCacheUtils().putData(md5key, rules, this.getCalcConfig().getRuleCached());
					calc_out.addPopLose("促销规则缓存耗时:{0} ms", System.currentTimeMillis() - start_time);
					start_time = System.currentTimeMillis();
				}
			}
			// 过滤有缓存的时间匹配
			if (this.getCalcConfig().getRuleCached() > 0) {
				// Cached rules are filtered by time window and weekday here. A rule is dropped
				// when the sale time is before sta_time or after end_time (HH:mm strings compare
				// in order), or when its week list is set, is not %, and lacks saleweek. Rules
				// without both times are kept.
				for (int i = 0; i < rules.size(); i++) {
					EventCalcRule rule = rules.get(i);
					// 时段匹配
					if (StringUtils.isEmpty(rule.getItem().getSta_time())
							|| StringUtils.isEmpty(rule.getItem().getEnd_time())) {
						continue;
					}
					// 时段匹配
					if (rule.getItem().getSta_time().compareTo(saletime) > 0
							|| rule.getItem().getEnd_time().compareTo(saletime) < 0
							// 星期匹配
							|| (!StringUtils.isEmpty(rule.getItem().getWeeklist())
									&& !"%".equals(rule.getItem().getWeeklist())
									&& rule.getItem().getWeeklist().indexOf(saleweek) < 0)) {
						rules.remove(i);
						i--;
						continue;
					}
				}
			}
			rules = filterSameRule(rules, calc_order);
			calc_out.addPopLose("商品匹配总共耗时:{0} ms,匹配{1}个活动", System.currentTimeMillis() - start_time, rules.size());
			start_time = System.currentTimeMillis();
			int usecnt = 0;

			for (int i = 0; i < rules.size(); i++) {
				// 无分组活动自动丢弃
				EventCalcRule rule = rules.get(i);
				// Rules without a policy group are dropped first, so the group tests below can
				// rely on one being present.
				if (StringUtils.isEmpty(rule.getItem().getPolicy_group())) {
					calc_out.addPopLose("活动[{0}]的规则组别无效", rule.getItem().getEvt_id());
					rules.remove(i);
					i--;
					continue;
				}

				// 规则组过滤
				if (policygroups != null && policygroups.length > 0) {
					// Groups match when the upper-cased policy group starts with a listed entry.
					// With policysuffix, a group like COUPONUSE_01 also needs a policysuffix key
					// starting with 01. POINTGAIN matches only a group of the same length, so it
					// does not take POINTGAINBASE.
					boolean exist = false;
					if (StringUtils.isEmpty(rule.getItem().getPolicy_group())) {
						exist = policyassign;
					} else {
						String pgroup = rule.getItem().getPolicy_group().toUpperCase();
						for (String k : policygroups) {
							if (!StringUtils.isEmpty(k) && pgroup.startsWith(k)) {
								if (policysuffix != null && pgroup.indexOf("_") > 0) {
									// 检查后缀必须满足
									String pg = pgroup.substring(pgroup.indexOf("_") + 1);
									boolean ok = false;
									for (String key : policysuffix.keySet()) {
										if (key.startsWith(pg)) {
											ok = true;
											break;
										}
									}
									if (ok) {
										exist = true;
										break;
									}
								} else {
									// POINTGAIN前缀必须相等，不能包含其它字符
									if (pgroup.length() == k.length() || !k.equalsIgnoreCase("POINTGAIN")) {
										exist = true;
										break;
									}
								}
							}
						}
					}
					// 规则组与指定要求不符
					if ((policyassign && exist == false) || (policyassign == false && exist == true)
							// 积分倍增免返多的需要过滤
							|| ("POINTGAINBASE".equals(rule.getItem().getPolicy_group())
									&& eventtypes.indexOf(rule.getItem().getPolicy_type()) != -1)) {
						// Inclusion searches drop non-matching rules and exclusion searches drop
						// matching ones. A POINTGAINBASE rule whose policy type appears in
						// eventtypes is dropped in both.
						calc_out.addPopLose("活动[{0}]的规则组别不匹配", rule.getItem().getEvt_id());
						rules.remove(i);
						i--;
						continue;
					}
				}
				// 此处排除会员类别禁止的活动
				if (cons_data.getCons_excpevt() != null && cons_data.getCons_excpevt().length > 0) {
					// Member categories may forbid events by group prefix; such rules are dropped.
					boolean exist = false;
					if (!StringUtils.isEmpty(rule.getItem().getPolicy_group())) {
						String pgroup = rule.getItem().getPolicy_group().toUpperCase();
						for (String k : cons_data.getCons_excpevt()) {
							if (pgroup.startsWith(k.toUpperCase())) {
								exist = true;
								break;
							}
						}
					}
					if (exist) {
						calc_out.addPopLose("活动[{0}]被会员类别禁止", rule.getItem().getEvt_id());
						rules.remove(i);
						i--;
						continue;
					}
				}
				// 统计收券/用积分活动数
				if ((!StringUtils.isEmpty(rule.getItem().getPolicy_group()))
						&& (rule.getItem().getPolicy_group().startsWith("COUPONUSE")
								|| rule.getItem().getPolicy_group().startsWith("POINTUSE"))) {
					// usecnt only feeds the log line below.
					usecnt++;
				}
			}
			calc_out.addPopLose("过滤指定活动耗时:{0} ms,剩下{1}个活动,其中收券{2}个", System.currentTimeMillis() - start_time, rules.size(),
					usecnt);
			start_time = System.currentTimeMillis();
			// 门店范围过滤(已经查询范围表)
			rules = EventRuleUtils.getRuleUtils().filterScopeOrgFromDB(storage, ent_id, rules, calc_order, sellitem);
			// The scope filters mark out-of-scope rules with used = true, and those rules are
			// removed here. Until this point, used means "out of scope" rather than "applied".
			for (int i = 0; i < rules.size(); i++) {
				if (rules.get(i).isUsed() == true) {
					calc_out.addPopLose("活动[{0}]不符合渠道门店范围", rules.get(i).getItem().getEvt_id());
					rules.remove(i);
					i--;
					continue;
				}
			}
			calc_out.addPopLose("过滤门店范围耗时:{0} ms,剩下{1}个活动", System.currentTimeMillis() - start_time, rules.size());

			start_time = System.currentTimeMillis();
			// 顾客范围过滤(已经查询范围表)
			rules = EventRuleUtils.getRuleUtils().filterScopeConsFromDB(storage, ent_id, rules, calc_order);
			for (int i = 0; i < rules.size(); i++) {
				if (rules.get(i).isUsed() == true) {
					calc_out.addPopLose("活动[{0}]不符合目标顾客范围", rules.get(i).getItem().getEvt_id());
					rules.remove(i);
					i--;
					continue;
				}
			}
			calc_out.addPopLose("过滤顾客范围耗时:{0} ms,剩下{1}个活动", System.currentTimeMillis() - start_time, rules.size());

			start_time = System.currentTimeMillis();

			// 支付方式过滤(已经查询范围表)
			boolean checkpayscope = "3".equals(calc_mode);
			// Payment scope is checked in mode 3, and in the GAIN scene when paygain_ptype is
			// configured.
			if (getCalcConfig().getPaygain_ptype() != null && getCalcConfig().getPaygain_ptype().size() > 0
					&& "GAIN".equals(calc_out.getCalc_scene())) {
				checkpayscope = true;
			}
			if (checkpayscope) {
				// Rules are checked in batches of getRuleFilter() events. Events with any payment
				// scope are first marked used. A mark is cleared once one of the order's payments
				// matches an include scope of that event without also matching an exclude scope.
				// For example, in a batch 11, 12, 13 where 12 and 13 have payment scopes and the
				// cash payment matches only 12, rule 13 keeps its mark and is removed.
				for (int i = 0; i < rules.size();) {
					event_list.clear();
					int n = 0;
					for (; n < this.getCalcConfig().getRuleFilter() && i < rules.size(); n++, i++) {
						event_list.add(rules.get(i).getItem().getEvt_id());
					}
					// 查询本批中有支付范围的活动
					String eventinlist = convertEventList(event_list);
					map.clear();
					map.put("ent_id", ent_id);
					map.put("event_list", eventinlist);
					if (storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER) {
						map.put("lock_mode", "nolock");
					}
					List<Map<String, Object>> evts = db.selectList(FMybatisTemplate.makeFullSqlStatement("event.calc",
							"select_DistinctEventScopePay"), map);
					event_list.clear();
					if (evts != null && evts.size() > 0) {
						for (Map<String, Object> m : evts) {
							event_list.add(Long.parseLong(m.get("evt_id").toString()));
						}
					}
					// 有支付范围的活动先标记为待删除
					for (int j = i - n; j < i; j++) {
						// i has already moved past the batch, so i - n to i - 1 are the batch's
						// rules.
						rules.get(j).setUsed(false);
						for (Long l : event_list) {
							if (rules.get(j).getItem().getEvt_id() == l.longValue()) {
								rules.get(j).setUsed(true);
								break;
							}
						}
					}

					// 检查支付方式条件
					if (event_list.size() <= 0 || sellpays == null) {
						// A batch without payment scopes, or an order without payments, leaves the
						// marks as they are. Scoped events therefore stay marked and are removed
						// when the order has no payments.
						continue;
					}
					List<Long> ori_event_list = new ArrayList<Long>();
					for (Long l : event_list) {
						ori_event_list.add(l);
					}
					for (OrderSellPayBean sellpay : sellpays) {
						// 有条件的活动
						event_list.clear();
						for (Long l : ori_event_list) {
							event_list.add(l);
						}
						eventinlist = convertEventList(event_list);
						map.clear();
						map.put("ent_id", ent_id);
						map.put("event_list", eventinlist);
						if (storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER) {
							map.put("lock_mode", "nolock");
						}
						map.put("paytype", sellpay.getPaytype() == null ? "" : sellpay.getPaytype());
						map.put("paycode", sellpay.getPaycode() == null ? "" : sellpay.getPaycode());
						map.put("coptype", sellpay.getCoptype() == null ? "" : sellpay.getCoptype());
						// 先匹配包含的支付范围
						map.put("joinmode", "Y");
						evts = db.selectList(FMybatisTemplate.makeFullSqlStatement("event.calc",
								"select_MatchEventScopePay"), map);
						// 记录匹配当前支付方式的活动
						event_list.clear();
						if (evts != null && evts.size() > 0) {
							for (Map<String, Object> pay : evts) {
								EvtScopePayBean payscope = StorageUtils.toJavaObject(pay,
										EvtScopePayBean.class);
								// 检查条件
								if (matchScopeForPayno(sellpay, payscope, true) == true) {
									// matchScopeForPayno applies the pay-number conditions of each
									// include scope row to this payment.
									event_list.add(Long.parseLong(pay.get("evt_id").toString()));
								}
							}
						}
						if (event_list.size() <= 0) {
							continue;
						}
						// 完全匹配全部不参与范围对照
						map.put("joinmode", "N");
						// joinmode N rows for the same payment remove events from the matched
						// list, so an exclude scope overrides an include scope.
						evts = db.selectList(FMybatisTemplate.makeFullSqlStatement("event.calc",
								"select_MatchEventScopePay"), map);
						if (evts != null && evts.size() > 0) {
							for (Map<String, Object> m : evts) {
								long evt_id = Long.parseLong(m.get("evt_id").toString());
								// 排除全部不参与支付
								for (int j = 0; j < event_list.size(); j++) {
									if (event_list.get(j).longValue() == evt_id) {
										event_list.remove(j);
										break;
									}
								}
							}
						}
						// 匹配支付方式的活动取消待删除标记
						for (int j = i - n; j < i; j++) {
							for (Long l : event_list) {
								if (rules.get(j).getItem().getEvt_id() == l.longValue()) {
									rules.get(j).setUsed(false);
									break;
								}
							}
						}
						// 已匹配的活动不再检查
						for (Long l : event_list) {
							// Matched events leave ori_event_list, so later payments only test the
							// rest. The payment loop stops once every event is matched.
							for (int j = 0; j < ori_event_list.size(); j++) {
								long l1 = ori_event_list.get(j);
								if (l.longValue() == l1) {
									ori_event_list.remove(j);
									j--;
								}
							}
						}
						// 完全被剔除后不再进行下一个支付方法的检查
						if (ori_event_list.size() <= 0) {
							break;
						}
					}
				}
				for (int i = 0; i < rules.size(); i++) {
					if (rules.get(i).isUsed() == true) {
						calc_out.addPopLose("活动[{0}]不符合支付方式范围", rules.get(i).getItem().getEvt_id());
						rules.remove(i);
						i--;
						continue;
					}
				}
				calc_out.addPopLose("过滤支付范围耗时:{0} ms,剩下{1}个活动", System.currentTimeMillis() - start_time, rules.size());
				start_time = System.currentTimeMillis();
			}

			/*********************
			 * 数据库活动规则<-缓存活动规则
			 **********************************************/
			if (this.getCalcConfig().getRuleCached() <= 0) {
				// Without rule caching, full rule data is loaded only now, after the scope filters
				// have reduced the list.
				rules = loadEventRule(storage, db, rules, ent_id, calc_order, sellitem, calc_out);
			}
			rules = filterInvalidRule(rules, calc_order, sellitem, calc_out);
			// 按活动排他设置标记免返多
			for (int i = 0; i < rules.size(); i++) {
				// The row's nojf flag is set by an exclusive event (Y or %) whose own group is not
				// POINTGAINBASE, or by an exclusive list naming POINTGAINBASE or 90261.
				EventCalcRule rule = rules.get(i);
				if ("Y".equalsIgnoreCase(rule.getEvent().getIsexclusive())
						|| "%".equalsIgnoreCase(rule.getEvent().getIsexclusive())) {
					if (!"POINTGAINBASE".equalsIgnoreCase(rule.getPolicy().getPgroup())) {
						// 免返多标志
						sellitem.setNojf("Y");
					}
				} else if (!StringUtils.isEmpty(rule.getEvent().getIsexclusive())
						&& !"N".equalsIgnoreCase(rule.getEvent().getIsexclusive())) {
					String[] exclusive = rule.getEvent().getIsexclusive().split(",");
					if (checkExclusiveContains(exclusive, "POINTGAINBASE", true) == true
							|| checkExclusiveContains(exclusive, "90261", true) == true) {
						// 免返多标志
						sellitem.setNojf("Y");
					}
				}

				// 检查消券免支付例外支付方式
				if (!StringUtils.isEmpty(rule.getPolicy().getPayexcpispop())
						&& !"0".equals(rule.getPolicy().getPayexcpispop())) {
					// 消券免支付例外生效
					List<String> gainnopays = calc_order.getGainnopays();
					// Same no-pay collection as in doCalc, preferring the order's management unit
					// over the rule's corp id.
					if (gainnopays == null) {
						gainnopays = new ArrayList<String>();
						calc_order.setGainnopays(gainnopays);
					}
					map.clear();
					map.put("order_no", calc_order.getBillno());
					map.put("ent_id", calc_order.getEnt_id());
					// 优先使用订单中的门店获取支付方式
					map.put("corp_id",
							(!StringUtils.isEmpty(calc_order.getMana_unit())) ? calc_order.getMana_unit()
									: rule.getItem().getCorp_id());
					map.put("saledate", saledate);
					map.put("evt_id", rule.getEvent().getEid());
					map.put("policy_id", rule.getPolicy().getPid());
					map.put("policy_group", StringUtils.isEmpty(rule.getPolicy().getCstr2()) ? rule.getPolicy().getPgroup()
							: rule.getPolicy().getCstr2());
					map.put("channel", calc_order.getChannel() == null ? "" : calc_order.getChannel());
					map.put("market", calc_order.getMarket());

					List<Map<String, Object>> nopays = EventRuleUtils.getRuleUtils().getNopaysList(map);
					if (nopays != null && nopays.size() > 0) {
						String lastpay = null;
						for (Map<String, Object> nopay : nopays) {
							if (StringUtils.isEmpty(nopay.get("pay_code"))) {
								continue;
							}
							String paykey = nopay.get("pay_code") + "-"
									+ (StringUtils.isEmpty(nopay.get("cop_type")) ? "%" : nopay.get("cop_type"));
							if (lastpay != null && lastpay.equals(paykey)) {
								continue;
							}
							lastpay = paykey;
							// 方式为不包含时跳过
							if (nopay.containsKey("joinmode") && "N".equalsIgnoreCase((String) nopay.get("joinmode"))) {
								continue;
							}

							String s = nopay.get("pay_code")
									+ (StringUtils.isEmpty(nopay.get("cop_type")) ? "" : "," + nopay.get("cop_type"));
							if (!gainnopays.contains(s)) {
								gainnopays.add(s);
							}
						}
					}

				}
			}
			calc_out.addPopLose("查询活动信息耗时:{0} ms,剩下{1}个活动", System.currentTimeMillis() - start_time, rules.size());
			start_time = System.currentTimeMillis();
			// 排序
			EventRuleUtils.getRuleUtils().sortRules(rules);

			// sortRules fixes the order in which calcPromotion later meets the row's rules.
			calc_out.addPopLose("排序活动资料耗时:{0} ms", System.currentTimeMillis() - start_time);
			return rules;
		} finally {
			// The storage template is destroyed on every path, including exceptions.
			if (storage != null) {
				storage.destroy();
			}
		}
	}


    protected List<EventCalcRule> loadEventRule(FMybatisTemplate storage, SqlSessionTemplate db,
                                              List<EventCalcRule> rules, long ent_id, OrderMainBean calc_order,
                                              OrderSellDetailBean sellitem, CalcOutputBean calc_out) throws Exception {
        // 商品明细有定格的促销策略时，加入定格商品策略
        if (sellitem.getPop_details() != null && !"BACK".equalsIgnoreCase(calc_out.getBack_recalc())) {
            // Grant details already on the row become extra rules, and genGrantPopRule also gives
            // them seqno values. This step is skipped during a BACK recalculation.
            if (rules == null) rules = new ArrayList<EventCalcRule>();
            rules.addAll(genGrantPopRule(sellitem.getPop_details(), rules, "N"));  // 生成定格商品策略
        }

        // 先找出满足订单/商品清单的预选策略列表
        List<Long> event_list = new ArrayList<Long>();
        // A scope row without a policy id or type stands for the whole event. Its policies are
        // loaded ordered by pri and pid: the first fills this rule, and each further policy is
        // inserted as a cloned rule at the same index.
        for (int i = 0; i < rules.size(); i++) {
            EventCalcRule rule = rules.get(i);
            if (rule.getItem().getPolicy_id() <= 0 || StringUtils.isEmpty(rule.getItem().getPolicy_type())) {
                // 从主体查询关联的多个策略
                Criteria criteria = Criteria.where("ent_id").is(ent_id).and("evt_id").is(rule.getItem().getEvt_id());
                Query query = new Query(criteria);
                Sort sort = new Sort(Sort.Direction.ASC, "pri", "pid");
                query.with(sort);
                String tablename = AbstractEntityBean.fetchAnnotationTableName(EvtPolicyBean.class);
                if (storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER)
                    tablename += " with(nolock)";
                List<EvtPolicyBean> policys = storage.select(query, EvtPolicyBean.class, tablename);
                if (policys == null) {
                    // 找不到策略，失效处理
                    calc_out.addPopLose("活动[{0}]找不到策略主体", rule.getItem().getEvt_id());
                    rules.remove(i);
                    i--;
                    continue;
                } else {
                    int j = 0;
                    for (EvtPolicyBean policy : policys) {
                        if (j == 0) {
                            rule.getItem().setPolicy_id(policy.getPid());
                            rule.getItem().setPolicy_type(policy.getPtype());
                        } else {
                            // 增加新的关联策略
                            EvtScopeItemBean itemrule = rule.getItem().clone();
                            itemrule.setPolicy_id(policy.getPid());
                            itemrule.setPolicy_type(policy.getPtype());
                            EventCalcRule newrule = new EventCalcRule();
                            newrule.setUsed(false);
                            newrule.setItem(itemrule);
                            // Inserting at index i pushes the current rule forward. After the
                            // loop, rules.get(i) is the last inserted copy; the others, already
                            // carrying policy ids, are visited later without being expanded again.
                            rules.add(i, newrule);  // 添加新的策略
                        }
                        j++;
                    }
                    rule = rules.get(i);
                }
            }

            long key = rule.getItem().getEvt_id();
            // Each event is resolved once. If another row already holds an unchanged rule for the
            // same event and policy, its event, policy and ladders are cloned; otherwise the event
            // id is queued for loading.
            if (!event_list.contains(key)) {
                // 资源本地化，检查订单返回时是否已经锁定活动
                EventCalcRule calcrule = null;
                for (OrderSellDetailBean sell : calc_order.getSell_details()) {
                    if (sell.getPop_rules() == null) continue;
                    for (EventCalcRule r : sell.getPop_rules()) {
                        if (r.getEvent() == null || r.getPolicy() == null) continue;
                        if (r.getPolicy().isChanged()) continue;
                        if (r.getPolicy().getEvt_id() == rule.getItem().getEvt_id() &&
                                r.getPolicy().getPid() == rule.getItem().getPolicy_id()) {
                            calcrule = r;
                            break;
                        }
                    }
                    if (calcrule != null) break;
                }
                if (calcrule == null) {
                    event_list.add(key);
                } else {
                    // A reused event that has an oldpri gets that priority back, undoing the VIP
                    // priority shift applied further down.
                    if (calcrule.getEvent().getOldpri() > 0) {
                        EvtMainBean newevt = calcrule.getEvent().clone();
                        newevt.setPri(newevt.getOldpri());  // 取原pri级别
                        rule.setEvent(newevt);
                    } else
                        rule.setEvent(calcrule.getEvent().clone());
                    rule.setPolicy(calcrule.getPolicy().clone());
                    if (calcrule.getLadders() != null && calcrule.getLadders().size() > 0) {
                        List<EvtPolicyLadderBean> ladders = new ArrayList<EvtPolicyLadderBean>();
                        for (EvtPolicyLadderBean ladder : calcrule.getLadders()) {
                            EvtPolicyLadderBean newladder = (EvtPolicyLadderBean) ladder.clone();
                            ladders.add(newladder);
                        }
                        rule.setLadders(ladders);
                    }
                }
            }
        }

        HashMapCase<String, Object> map = new HashMapCase();

        // Queued events and their policies are loaded with one query each. A rule still without an
        // event or a policy afterwards fails with 88888.
        if (event_list.size() > 0) {
            // 查询加载一次性的主体/策略
            Criteria criteria = Criteria.where("ent_id").is(ent_id).and("eid").in(event_list);
            Query query = new Query(criteria);
            String tablename = AbstractEntityBean.fetchAnnotationTableName(EvtMainBean.class);
            if (storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER)
                tablename += " with(nolock)";
            List<EvtMainBean> evt_mains = storage.select(query, EvtMainBean.class, tablename);
            for (int i = 0; i < rules.size(); i++) {
                EventCalcRule rule = rules.get(i);
                if (rule.getEvent() == null) {
                    if (evt_mains != null) {
                        for (EvtMainBean evt : evt_mains) {
                            if (rule.getItem().getEvt_id() == evt.getEid()) {
                                rule.setEvent(evt.clone());
                                break;
                            }
                        }
                    }
                    if (rule.getEvent() == null) {
                        calc_out.addPopLose("活动[{0}]找不到活动主体", rule.getItem().getEvt_id());
                        rules.remove(i);
                        i--;
                        throw new ServiceException("88888", "活动[{0}]找不到活动主体", new Object[]{rule.getItem().getEvt_id()});
                    }
                }
            }
            List<EvtPolicyBean> evt_policys = null;
            String sqlid = "select_EventPolicy";
            if (storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER)
                sqlid += "_SQLServer";
            // SQLite reads policies through a Query object. Other databases use the
            // select_EventPolicy statement, with an _SQLServer variant, filtered by date, channel
            // and market.
            if (storage.getDBType() == QueryExtractor.DBTYPE.SQLITE) {
                criteria = Criteria.where("ent_id").is(ent_id).and("evt_id").in(event_list);
                query = new Query(criteria);
                evt_policys = storage.select(query, EvtPolicyBean.class);
            } else {
                String eventinlist = convertEventList(event_list);
                map.clear();
                map.put("ent_id", ent_id);
                map.put("event_list", eventinlist);
                if (storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER)
                    map.put("lock_mode", "nolock");
                // 日期，渠道， 地点用与过滤策略
                map.put("saledate", calc_order.getSale_date());
                map.put("channel", calc_order.getChannel() == null ? "" : calc_order.getChannel());
                map.put("market", calc_order.getMarket() == null ? "" : calc_order.getMarket());
                List<Map<String, Object>> plys = db.selectList(FMybatisTemplate.makeFullSqlStatement("event.calc", sqlid), map);
                if (plys != null && plys.size() > 0) {
                    evt_policys = new ArrayList<EvtPolicyBean>();
                    for (Map<String, Object> ply : plys)
                        evt_policys.add(StorageUtils.toJavaObject(ply, EvtPolicyBean.class));
                }
            }
            for (int i = 0; i < rules.size(); i++) {
                EventCalcRule rule = rules.get(i);
                if (rule.getPolicy() == null) {
                    if (evt_policys != null) {
                        for (EvtPolicyBean policy : evt_policys) {
                            if (rule.getItem().getEvt_id() == policy.getEvt_id() &&
                                    rule.getItem().getPolicy_id() == policy.getPid()) {
                                rule.setPolicy(policy.clone());
                                break;
                            }
                        }
                    }
                    if (rule.getPolicy() == null) {
                        calc_out.addPopLose("活动[{0}]找不到策略主体[{1}]", rule.getItem().getEvt_id(), rule.getItem().getPolicy_id());
                        rules.remove(i);
                        i--;
                        throw new ServiceException("88888", "活动[{0}]找不到策略主体[{1}]", new Object[]{rule.getItem().getEvt_id(), rule.getItem().getPolicy_id()});
                    }
                }
                // Adjacent rules of the same event are swapped when the later one has a higher
                // pri, or an equal pri and a higher pid. This is a single pass of neighbour swaps.
                if (i > 0 && rule.getItem().getEvt_id() == rules.get(i - 1).getItem().getEvt_id()) {
                    EventCalcRule prerule = rules.get(i - 1);
                    // 排列同一活动下的多个策略执行顺序
                    if (rule.getPolicy().getPri() > prerule.getPolicy().getPri() ||
                            (rule.getPolicy().getPri() == prerule.getPolicy().getPri() && rule.getPolicy().getPid() > prerule.getPolicy().getPid())) {
                        // 交换一下两个位置
                        rules.set(i - 1, rule);
                        rules.set(i, prerule);
                    }
                }
            }
        }
        // 根据不参与范围过滤
        rules = EventRuleUtils.getRuleUtils().filterItemFlagBanEvent(rules, sellitem, calc_order, calc_out);

        // 同类型同级别的不同活动之间相互覆盖，优先级高的排除优先级低的
        for (int i = rules.size() - 1; i >= 0; i--) {
            // Override pass, run from the end. C policies are removed, and a rule of another event
            // with the same etype and level competes with this one. After any removal, i is set to
            // rules.size(), so after its decrement the loop restarts from the last rule.
            EventCalcRule rule = rules.get(i);
            if ("C".equalsIgnoreCase(rule.getPolicy().getPopmode())) {
                calc_out.addPopLose("活动[{0}]被忽略", rule.getItem().getEvt_id());
                rules.remove(i);
                i = rules.size();
                continue;
            }
            if (i - 1 >= 0 && rules.get(i - 1).getEvent().getEid() != rule.getEvent().getEid()) {
                // 其他活动
                boolean exist = false;
                for (int j = i - 1; j >= 0; j--) {
                    EventCalcRule rule1 = rules.get(j);
                    if (StringUtils.isEmpty(rule.getEvent().getEtype()) || !rule.getEvent().getEtype().equalsIgnoreCase(rule1.getEvent().getEtype()) ||
                            rule.getEvent().getElevel() != rule1.getEvent().getElevel()) {
                        continue;
                    }

                    // A joinmode E rule on an event named CANCEL:<billid> removes the same-type
                    // rule whose event bill id equals that billid; an event named CANCEL: B100
                    // removes bill B100's rule.
                    if (rule.getItem().getJoinmode().equals("E") && !StringUtils.isEmpty(rule.getEvent().getEname()) && rule.getEvent().getEname().startsWith("CANCEL:")) {
                        String billid = rule.getEvent().getEname().substring(7).trim();
                        if (billid.equals(rule1.getEvent().getBillid())) {
                            calc_out.addPopLose("活动[{0}]被[{1}]活动覆盖", rule1.getItem().getEvt_id(), rule.getItem().getEvt_id());
                            rules.remove(j);
                            exist = true;
                            break;
                        }
                    } else {
                        //如果关闭同企业优先条件，则都可以继续匹配
                        boolean cover = true;
                        // Events of the same corp listed in zbcover_corp do not override each
                        // other unless the group is PREFE or VIP. Both rules then get corpcover
                        // true and stay.
                        if (!StringUtils.isEmpty(getCalcConfig().getZbcover_corp()) && !StringUtils.isEmpty(rule.getEvent().getCorp_id()) &&
                                rule.getEvent().getCorp_id().equalsIgnoreCase(rule1.getEvent().getCorp_id())) {
                            //相同企业ID
                            String[] ss = getCalcConfig().getZbcover_corp().split(",");
                            if (Utils.stringArrayContainsKey(ss, rule.getEvent().getCorp_id(), true))
                                cover = false;//说明属于相同企业，且指定了可以重新匹配
                        }
                        rule.getEvent().setCorpcover(false);
                        rule1.getEvent().setCorpcover(false);

                        //默认相互覆盖，除非企业配置不使用单一活动
                        if (cover || rule.getEvent().getEgroup().equals("PREFE") || rule.getEvent().getEgroup().equals("VIP")) {
                            //限量活动套限量活动处理
                            String[] limitnext = null;
                            // compareEventPriority picks the winner and the loser is removed. A
                            // winner whose etype is in limitfindnext and whose policy is a limit
                            // policy does not remove the loser, so both stay.
                            if (!StringUtils.isEmpty(getCalcConfig().getLimitfindnext()))
                                limitnext = getCalcConfig().getLimitfindnext().split(",");
                            if (compareEventPriority(rule1, rule)) {// rule1 优先级高
                                if (limitnext != null && Utils.stringArrayContainsKey(limitnext, rule1.getEvent().getEtype(), true)
                                        && EventRuleUtils.getRuleUtils().isLimitPolicy(rule1.getPolicy())) {
                                    calc_out.addPopLose("活动[{0}]未被[{1}]限量活动覆盖", rule.getItem().getEvt_id(), rule1.getItem().getEvt_id());
                                } else {
                                    calc_out.addPopLose("活动[{0}]被[{1}]活动覆盖", rule.getItem().getEvt_id(), rule1.getItem().getEvt_id());
                                    rules.remove(i);
                                    exist = true;
                                    break;
                                }
                            } else {
                                if (limitnext != null && Utils.stringArrayContainsKey(limitnext, rule.getEvent().getEtype(), true)
                                        && EventRuleUtils.getRuleUtils().isLimitPolicy(rule.getPolicy())) {
                                    calc_out.addPopLose("活动[{0}]未被[{1}]限量活动覆盖", rule1.getItem().getEvt_id(), rule.getItem().getEvt_id());
                                } else {
                                    calc_out.addPopLose("活动[{0}]被[{1}]活动覆盖", rule1.getItem().getEvt_id(), rule.getItem().getEvt_id());
                                    rules.remove(j);
                                    exist = true;
                                    break;
                                }
                            }
                        } else {
                            // 同企业活动，而且存在单一活动配置的可以覆盖的话，则都可以参与
                            rule.getEvent().setCorpcover(true);
                            rule1.getEvent().setCorpcover(true);
                        }
                    }
                }
                if (exist)
                    i = rules.size();
            }
        }
        // 如果有不使用任何活动的，这些策略将不能使用
        for (int i = 0; i < rules.size(); i++) {
            // Policies with popmode N are removed. For a VIP rule, any rule marked islowrule V
            // pulls the VIP event's priority below its own: pri - 1, or pri - 100 from 1000 up.
            // For example, a V rule at 1200 gives 1100, so a VIP event at 1150 is set to 1100 and
            // keeps 1150 as oldpri.
            EventCalcRule rule = rules.get(i);
            if ("N".equalsIgnoreCase(rule.getPolicy().getPopmode())) {
                calc_out.addPopLose("活动[{0}]被取消", rule.getItem().getEvt_id());
                rules.remove(i);
                i--;
            } else if ("VIP".equalsIgnoreCase(rule.getPolicy().getPgroup())) {
                for (EventCalcRule r : rules) {
                    if ("V".equalsIgnoreCase(r.getPolicy().getIslowrule())) {
                        int newpri = r.getEvent().getPri() - 1;
                        if (r.getEvent().getPri() >= 1000) newpri = r.getEvent().getPri() - 100;
                        if (rule.getEvent().getPri() > newpri) {
                            EvtMainBean newevent = rule.getEvent().clone();
                            newevent.setOldpri(newevent.getPri());     // 取原pri级别
                            newevent.setPri(newpri);                   // 最特殊的VIP 优先处理
                            rule.setEvent(newevent);
                        }
                    }
                }
            }
        }
        // 如果有设置了排斥属性的，进行排斥
        // Y/% 完全排斥，YEP 排斥积分活动以外的活动，其他为逗号分隔的排斥类型列表
        for (int i = rules.size() - 1; i >= 0; i--) {
            // Exclusion pass, run from the end. Y or % removes every other event (at the same
            // level when isExcByLevel), unless that event's etype prefix or group is listed as an
            // exception for Y. YEP does the same but spares POINTGAIN and POINTGAINBASE events.
            // Each removal restarts the scan from the end.
            EventCalcRule rule = rules.get(i);
            if ("Y".equalsIgnoreCase(rule.getEvent().getIsexclusive()) || "%".equalsIgnoreCase(rule.getEvent().getIsexclusive())) {
                // Y 完全排斥类型
                for (int j = 0; j < rules.size(); j++) {
                    EventCalcRule rule1 = rules.get(j);
                    if (rule1.getEvent().getEid() != rule.getEvent().getEid() &&
                            (!getCalcConfig().isExcByLevel() || rule1.getEvent().getElevel() == rule.getEvent().getElevel())) {
                        String etype = rule1.getEvent().getEtype();
                        if (etype.indexOf("_") > 0)
                            etype = etype.split("_")[0];
                        if (!inExclusiveExcep("Y", etype, rule1.getPolicy().getPgroup())) {
                            calc_out.addPopLose("活动[{0}]被[{1}]活动排除", rule1.getItem().getEvt_id(), rule.getItem().getEvt_id());
                            rules.remove(j);
                            j--;
                            i = rules.size();
                        }
                    }
                }
            } else if ("YEP".equalsIgnoreCase(rule.getEvent().getIsexclusive())) {
                // YEP 完全排斥类型，积分活动除外
                for (int j = 0; j < rules.size(); j++) {
                    EventCalcRule rule1 = rules.get(j);
                    if (rule1.getEvent().getEgroup().equals("POINTGAIN") || rule1.getEvent().getEgroup().equals("POINTGAINBASE"))
                        continue;						//积分得分, 积分扩展活动
                    if (rule1.getEvent().getEid() != rule.getEvent().getEid() &&
                            (!getCalcConfig().isExcByLevel() || rule1.getEvent().getElevel() == rule.getEvent().getElevel())) {
                        String etype = rule1.getEvent().getEtype();
                        if (etype.indexOf("_") > 0)
                            etype = etype.split("_")[0];
                        if (!inExclusiveExcep("YEP", etype, rule1.getPolicy().getPgroup())) {
                            calc_out.addPopLose("活动[{0}]被[{1}]活动排除", rule1.getItem().getEvt_id(), rule.getItem().getEvt_id());
                            rules.remove(j);
                            j--;
                            i = rules.size();
                        }
                    }
                }
            } else if (!StringUtils.isEmpty(rule.getEvent().getIsexclusive()) && !"N".equalsIgnoreCase(rule.getEvent().getIsexclusive())) {
                // Any other value is a comma list, checked with checkExclusiveContains against the
                // other event's etype prefix or its group, with priorities taken into account. A
                // rule earlier in the list is always removed. A later one is removed unless its
                // own exclusive list also names this event's type or group, in which case both
                // stay.
                String exclusive[] = rule.getEvent().getIsexclusive().split(",");
                for (int j = 0; j < rules.size(); j++) {
                    EventCalcRule rule1 = rules.get(j);
                    if (rule1.getEvent().getEid() != rule.getEvent().getEid() &&
                            (!getCalcConfig().isExcByLevel() || rule1.getEvent().getElevel() == rule.getEvent().getElevel())) {
                        String etype = rule1.getEvent().getEtype();
                        if (etype.indexOf("_") > 0)
                            etype = etype.split("_")[0];
                        boolean inexcl = checkExclusiveContains(exclusive, etype, rule1.getEvent().getRegion(), false, rule1.getEvent().getPri(), rule.getEvent().getPri());
                        if (!inexcl)
                            inexcl = checkExclusiveContains(exclusive, rule1.getPolicy().getPgroup(), rule1.getEvent().getRegion(), false, rule1.getEvent().getPri(), rule.getEvent().getPri());
                        if (inexcl) {
                            // 如果此策略锁定之前的策略，同时也允许之前的策略叠加使用，则无需锁定
                            boolean excl = false;
                            if (j < i)
                                excl = true;    // 在前面的策略类型都排除
                            else {
                                // 从后面排除前面的
                                if (!StringUtils.isEmpty(rule1.getEvent().getIsexclusive()) && !"N".equalsIgnoreCase(rule1.getEvent().getIsexclusive())) {
                                    // 对方也有排斥设置时，对方未允许当前活动才排除
                                    exclusive = rule1.getEvent().getIsexclusive().split(",");
                                    etype = rule.getEvent().getEtype();
                                    if (etype.indexOf("_") > 0)
                                        etype = etype.split("_")[0];
                                    if (!checkExclusiveContains(exclusive, etype, rule.getEvent().getRegion(), true) &&
                                            !checkExclusiveContains(exclusive, rule.getPolicy().getPgroup(), true))
                                        excl = true;
                                } else
                                    excl = true;      // 之前的策略没定义排斥属性，则可以后面的策略类型排斥
                            }
                            if (excl) {
                                calc_out.addPopLose("活动[{0}]被[{1}]活动排除", rule1.getItem().getEvt_id(), rule.getItem().getEvt_id());
                                rules.remove(j);
                                j--;
                                i = rules.size();
                            }
                        }
                    }
                }
            }
        }

        if (event_list.size() > 0) {
            // 加载策略阶梯
            Criteria criteria = Criteria.where("ent_id").is(ent_id).and("evt_id").in(event_list);
            Query query = new Query(criteria);
            // Ladders are loaded only for the queued events, sorted descending by event, policy,
            // pri and lid. Each rule without ladders takes clones of the ladders with its event
            // and policy.
            Sort sort = new Sort(Sort.Direction.DESC, "evt_id", "policy_id", "pri", "lid");
            query.with(sort);
            String tablename = AbstractEntityBean.fetchAnnotationTableName(EvtPolicyLadderBean.class);
            if (storage.getDBType() == QueryExtractor.DBTYPE.SQLSERVER)
                tablename += " with(nolock)";
            List<EvtPolicyLadderBean> evt_ladders = storage.select(query, EvtPolicyLadderBean.class, tablename);
            for (int i = 0; i < rules.size(); i++) {
                EventCalcRule rule = rules.get(i);
                if (evt_ladders != null && rule.getLadders() == null) {
                    List<EvtPolicyLadderBean> ladders = new ArrayList<EvtPolicyLadderBean>();
                    for (EvtPolicyLadderBean ladder : evt_ladders) {
                        if (rule.getItem().getEvt_id() == ladder.getEvt_id() &&
                                rule.getItem().getPolicy_id() == ladder.getPolicy_id()) {
                            EvtPolicyLadderBean newladder = (EvtPolicyLadderBean) ladder.clone();
                            ladders.add(newladder);
                        }
                    }
                    rule.setLadders(ladders);
                }
            }
        }


        for (int i = 0; i < rules.size(); i++) {
            EventCalcRule rule = rules.get(i);
            // Limit policies get their limit rows, each marked inmarket when the policy limits per
            // market.
            if (EventRuleUtils.getRuleUtils().isLimitPolicy(rule.getPolicy())) {
                // 加载限量策略的限额
                map.clear();
                map.put("ent_id", ent_id);
                map.put("corp_id", rule.getItem().getCorp_id());
                map.put("evt_scd", rule.getItem().getEvt_scd());
                map.put("evt_id", rule.getItem().getEvt_id());
                map.put("policy_id", rule.getItem().getPolicy_id());
                map.put("item_seqno", String.valueOf(rule.getItem().getSeqno()));

                List<Map<String, Object>> limits = EventRuleUtils.getRuleUtils().loadPolicyLimit(storage, map);

                if (limits != null && limits.size() > 0) {
                    List<EvtPolicyLimitBean> evt_limits = new ArrayList<EvtPolicyLimitBean>();
                    for (Map<String, Object> lmt : limits) {
                        EvtPolicyLimitBean lt = storage.toJavaObject(lmt, EvtPolicyLimitBean.class);
                        if (EventRuleUtils.getRuleUtils().isLimitPolicyMarket(rule.getPolicy())) {
                            lt.setInmarket(true);
                        } else
                            lt.setInmarket(false);
                        evt_limits.add(lt);
                    }
                    rule.setLimits(evt_limits);
                }
            }
        }

        for (int i = 0; i < rules.size(); i++) {
            EventCalcRule rule = rules.get(i);
            // A SHARE rule whose etype has the form <type>_<billid> merges its popmemo keys into
            // the popmemo of the rule from that bill, then is removed. popmemo holds JSON members
            // without braces, so "a":1 merged into "b":2 gives both keys, and the braces are
            // stripped again afterwards. If no rule from that bill exists, the SHARE rule stays.
            if ("SHARE".equalsIgnoreCase(rule.getPolicy().getPgroup()) && !StringUtils.isEmpty(rule.getItem().getPopmemo())) {
                // 判断是否包含借用票据的 分享标记, 如果有则同步登记到借用票据的策略备注中
                String[] ss = rule.getEvent().getEtype().split("_");
                if (ss.length > 1) {
                    boolean exist = false;
                    String oribillno = ss[1];
                    JSONObject json = JSON.parseObject("{" + rule.getItem().getPopmemo() + "}");
                    for (int j = 0; j < rules.size(); j++) {
                        EventCalcRule rule1 = rules.get(j);
                        if ("SHARE".equalsIgnoreCase(rule1.getPolicy().getPgroup())) continue;
                        if (oribillno.equalsIgnoreCase(rule1.getEvent().getBillid())) {
                            String jsonstr = "{" + rule1.getItem().getPopmemo() + "}";
                            JSONObject json1 = StringUtils.isEmpty(rule1.getItem().getPopmemo()) ? new JSONObject() : JSON.parseObject(jsonstr);
                            for (String key : json.keySet()) json1.put(key, json.get(key));
                            rule1.getItem().setPopmemo(json1.toJSONString().replace("{", "").replace("}", ""));
                            exist = true;
                        }
                    }
                    if (exist) {
                        rules.remove(i);
                        i--;
                    }
                }
            }
        }
        return rules;
    }



	// 促销规则过滤器
	protected List<EventCalcRule> filterInvalidRule(List<EventCalcRule> rules, OrderMainBean calc_order,
			OrderSellDetailBean sellitem, CalcOutputBean calc_out) throws Exception {
		// Excluded (joinmode E) rules are removed. Result-set (G) rules stay and are only logged.
		for (int i = 0; i < rules.size(); i++) {
			EventCalcRule rule = rules.get(i);
			if (rule.getItem().getJoinmode().equals("E")) { // 排除
				calc_out.addPopLose("商品在活动[{0}]的排除范围内", rule.getItem().getEvt_id());
				rules.remove(i);
				i--;
			}
			if (rule.getItem().getJoinmode().equals("G")) { // 赠品
				calc_out.addPopLose("商品是活动[{0}]的结果集类型", rule.getItem().getEvt_id());
			}
		}

		// 享受最大成交单价限制的判定，只要在限制类型内的被低限量策略限制的规则都可以被排除
		if (!StringUtils.isEmpty(getCalcConfig().getComparejfbs_etype())) {
			// With comparejfbs_etype set, POINTGAIN rules of the listed etypes compete on the row.
			// A rule with no remaining uses for the member is removed, and so is a rule whose
			// poplsj is not above that of another eligible rule. With poplsj 2 and 3, the rule
			// with 3 remains; with two rules of 2, the one checked last remains.
			String etypes[] = getCalcConfig().getComparejfbs_etype().split(",");
			for (int i = 0; i < rules.size(); i++) {
				EventCalcRule rule = rules.get(i);
				if (!"POINTGAIN".equalsIgnoreCase(rule.getEvent().getEgroup())) { // 非获取积分事件，不处理
					continue;
				}
				if (!Utils.stringArrayContainsKey(etypes, rule.getEvent().getEtype(), false)) { // 非指定获取积分事件，不处理
					continue;
				}

				if (calcRemainderLimitCs(calc_order, rule) == 0) { // 规则已经达到最大限量，直接加入排除范围
					calc_out.addPopLose("活动[{0}]达到限量被排除", rule.getItem().getEvt_id());
					rules.remove(i);
					i--;
					continue;
				}

				// 判定其它商品是否存在最大成交单价限制促销，且其中一个活动的成交单价要小于等于另外一个活动的时候
				for (int j = 0; j < rules.size(); j++) {
					EventCalcRule rule1 = rules.get(j);
					if (!"POINTGAIN".equalsIgnoreCase(rule1.getEvent().getEgroup())) { // 非获取积分事件，不处理
						continue;
					}

					if (rule.getItem().getEvt_id() == rule1.getItem().getEvt_id()) { // 本商品相同活动，忽略
						continue;
					}

					if (!Utils.stringArrayContainsKey(etypes, rule1.getEvent().getEtype(), false)) { // 非指定获取积分事件，不处理
						continue;
					}

					if (calcRemainderLimitCs(calc_order, rule1) == 0) {
						continue;
					}

					if (PrecisionUtils.doubleCompare(rule.getItem().getPoplsj(), rule1.getItem().getPoplsj(), 2) <= 0) {
						calc_out.addPopLose("活动[{0}]被倍数高的[{1}]多倍活动覆盖", rule.getItem().getEvt_id(),
								rule1.getItem().getEvt_id());
						rules.remove(i);
						i--;
						break;
					}
				}
			}
		}

		return rules;
	}

	/*
	 * 返回剩余可参加促销的次数
	 */
	@Transactional(value = "transactionManagerOrder", propagation = Propagation.REQUIRED)
	public int calcRemainderLimitCs(OrderMainBean calc_order, EventCalcRule rule) throws Exception {
		// Orders without a consumer id get 1, so member limits never block them.
		int remaindercs = 1;
		if (StringUtils.isEmpty(calc_order.getConsumers_id())) {
			return remaindercs;
		}
		FMybatisTemplate storage = null;
		try {
			storage = EventRuleUtils.getRuleUtils().getOrderDBTemplate();
			SqlSessionTemplate db = storage.getSqlSessionTemplate();
			HashMapCase<String, Object> map = new HashMapCase<String, Object>();
			// 查询最大购买量,这里对时间进行了限制
			Calendar overtime = Calendar.getInstance();
			// affirm_time is now minus 30 minutes. It is passed to the limit-log query together
			// with member, market, event and policy.
			overtime.add(Calendar.MINUTE, -30);
			map.put("affirm_time", overtime.getTime());
			SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
			map.put("ent_id", calc_order.getEnt_id());
			map.put("consumers_id", calc_order.getConsumers_id());
			map.put("market", calc_order.getMarket());
			map.put("evt_id", rule.getEvent().getEid());
			map.put("policy_id", rule.getItem().getPolicy_id());
			// 已用次数。
			List<Map<String, Object>> limit = db.selectList(
					FMybatisTemplate.makeFullSqlStatement("event.calc", "select_EventLimitLogByCs"), map);
			// Only the first row counts: remaining = cons_popcs - popcs, floored at 0, so 3
			// allowed with 5 used gives 0.
			if (limit != null && limit.size() > 0) {
				for (Iterator iterator = limit.iterator(); iterator.hasNext();) {
					Map<String, Object> mp = (Map<String, Object>) iterator.next();
					int cons_popcs = Integer.parseInt(mp.get("cons_popcs").toString());
					int popcs = Integer.parseInt(mp.get("popcs").toString());
					remaindercs = cons_popcs - popcs;
					break;
				}
			}
			if (remaindercs < 0) {
				remaindercs = 0;
			}
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
		return remaindercs;
	}

	private boolean checkExclusiveContains(String[] array, String etype, boolean ignorePri) {
		// Priority-free check, where a match on type alone is enough.
		return checkExclusiveContains(array, etype, null, ignorePri, 0, 0);
	}

	private boolean checkExclusiveContains(String[] array, String etype, String subject, boolean ignorePri) {
		return checkExclusiveContains(array, etype, subject, ignorePri, 0, 0);
	}

	// 设置了例外的事件需要考虑优先级
	// 优先级相同时，需要互相判定例外，如果是互例外情况，是可以共享的
	private boolean checkExclusiveContains(String[] array, String etype, String subject, boolean ignorePri, int pri1,
			int pri) {
		// Each entry may be an exclalias alias that expands to several keys. A key -S matches when
		// subject equals S, and T-S applies T only when subject equals S. %T matches type T
		// regardless of priority; #T needs pri1 > pri and a plain T needs pri1 >= pri, unless
		// ignorePri. For example, with pri1 and pri both 300, entry #90101 does not match type
		// 90101 but entry 90101 does.
		if (array == null) {
			return false;
		}
		for (String key : array) {
			String[] keys = null;
			if (getCalcConfig().getExclalias() != null && getCalcConfig().getExclalias().containsKey(key)) {
				keys = getCalcConfig().getExclalias().get(key).split(",");
			} else {
				keys = new String[1];
				keys[0] = key;
			}
			for (String k : keys) {
				if (k.startsWith("-") && !StringUtils.isEmpty(subject) && subject.equalsIgnoreCase(k.substring(1))) {
					return true;
				}
				if (k.indexOf("-") > 0 && !StringUtils.isEmpty(subject)) {
					String s[] = k.split("-");
					if (!subject.equalsIgnoreCase(s[1])) {
						continue;
					}

					if (s[0].startsWith("%") && etype.equalsIgnoreCase(s[0].substring(1))) { // 指定类型覆盖
						return true;
					} else if (s[0].startsWith("#") && etype.equalsIgnoreCase(s[0].substring(1))) { // 非指定优先级覆盖
						if (ignorePri) {
							return true;
						} else if (pri1 > pri) {
							return true;
						}
					} else if (etype.equalsIgnoreCase(s[0])) { // 指定优先级覆盖
						if (ignorePri) {
							return true;
						} else if (pri1 >= pri) {
							return true;
						}
					}

				} else {
					if (k.startsWith("%") && etype.equalsIgnoreCase(k.substring(1))) { // 指定类型覆盖
						return true;
					} else if (k.startsWith("#") && etype.equalsIgnoreCase(k.substring(1))) { // 非指定优先级覆盖
						if (ignorePri) {
							return true;
						} else if (pri1 > pri) {
							return true;
						}
					} else if (etype.equalsIgnoreCase(k)) { // 指定优先级覆盖
						if (ignorePri) {
							return true;
						} else if (pri1 >= pri) {
							return true;
						}
					}

				}
			}
		}
		return false;
	}

	/**
	 * key和etype同时例外
	 */
	private boolean inExclusiveExcep(String key, String etype, String pgroup) {
		// True when exclexcep lists the event type or the policy group under this key (Y or YEP);
		// such events survive an exclusive event.
		if (getCalcConfig().getExclexcep() != null && getCalcConfig().getExclexcep().containsKey(key)) {
			String[] array = getCalcConfig().getExclexcep().get(key).split(",");
			if (Utils.stringArrayContainsKey(array, etype, true)) {
				return true;
			} else if (Utils.stringArrayContainsKey(array, pgroup, true)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 计算会员优先级策略
	 */
	private int getConsCalcPri(List<String> CONS_PRIS, Map<String, Object> cons) {
		String result = "0";
		// Maps cons_mode and cons_rak to one of the first five configured conspri values. 001
		// gives index 0; 010 and 110 give 1; 100 with any other rank gives 2; 100 with NALL or
		// HALL gives 3; 100 with ALL, or 0 with %, gives 4; anything else gives 0. With conspri
		// 1,2,3,4,5, mode 010 gives 2. Reaching index 4 needs five entries, and the chosen entry
		// must parse as an int.
		if ("001".equals(MapUtils.getString(cons, "cons_mode"))) {
			result = CONS_PRIS.get(0);
		} else if ("010".equals(MapUtils.getString(cons, "cons_mode"))) {
			result = CONS_PRIS.get(1);
		} else if ("110".equals(MapUtils.getString(cons, "cons_mode"))) {
			result = CONS_PRIS.get(1);
		} else if ("100".equals(MapUtils.getString(cons, "cons_mode"))
				&& !"ALL".equalsIgnoreCase(MapUtils.getString(cons, "cons_rak"))
				&& !"NALL".equalsIgnoreCase(MapUtils.getString(cons, "cons_rak"))
				&& !"HALL".equalsIgnoreCase(MapUtils.getString(cons, "cons_rak"))) {
			result = CONS_PRIS.get(2);
		} else if ("100".equals(MapUtils.getString(cons, "cons_mode"))
				&& ("NALL".equalsIgnoreCase(MapUtils.getString(cons, "cons_rak"))
						|| "HALL".equalsIgnoreCase(MapUtils.getString(cons, "cons_rak")))) {
			result = CONS_PRIS.get(3);
		} else if ("100".equals(MapUtils.getString(cons, "cons_mode"))
				&& "ALL".equalsIgnoreCase(MapUtils.getString(cons, "cons_rak"))) {
			result = CONS_PRIS.get(4);
		} else if ("0".equals(MapUtils.getString(cons, "cons_mode"))
				&& "%".equalsIgnoreCase(MapUtils.getString(cons, "cons_rak"))) {
			result = CONS_PRIS.get(4);
		}
		return Integer.parseInt(result);
	}

    /**
     * 比较优先级大小
     */
    protected boolean compareEventPriority(EventCalcRule rule1, EventCalcRule rule2) {
        // 忽略会员级别类的分类策略单独设置, POINTGAIN比较特殊,每个积分规则都会视为一条单独的规则，单独进行比较，所以不参与会员策略优先级的设置
        // 选择级别高的
        int conspri1 = 0;
        // True when rule1 beats rule2. Outside the VIP and POINTGAINBASE groups, member priority
        // decides first, then the higher event pri. A full tie returns false.
        int conspri2 = 0;
        List<String> CONS_PRIS = Arrays.asList(getCalcConfig().getConspri().split(","));
        if (!"VIP".equalsIgnoreCase(rule1.getItem().getPolicy_group())
                && !"POINTGAINBASE".equalsIgnoreCase(rule1.getItem().getPolicy_group())) {
            // 先比较是否存在会员的优先级
            if (rule1.getCons() != null) {
                conspri1 = getConsCalcPri(CONS_PRIS, rule1.getCons());
            }
            if (rule2.getCons() != null) {
                conspri2 = getConsCalcPri(CONS_PRIS, rule2.getCons());
            }
            if (conspri1 > conspri2) {
                return true;
            } else if (conspri1 < conspri2) {
                return false;
            }
        }
        // 再选择优先级高的
        if (rule1.getEvent().getPri() > rule2.getEvent().getPri()) {
            return true;
        }
        return false;
    }

    protected List<EventCalcRule> doSearchItemPopRule(OrderMainBean calc_order, OrderSellDetailBean sellitem,
                                                      List<Long> itemlist, CalcOutputBean calc_out) throws Exception {
        // Seqno-based lookup for exchange bills. Scope rows for the listed seqnos are read from
        // the current and the history tables, then loaded and filtered like a normal search,
        // without the time, org, customer or payment filters.
        FMybatisTemplate storage = null;
        try {
            SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
            String saledate = datefmt.format(calc_order.getSale_date());
            storage = getStorageOperations(FMybatisTemplate.class);
            SqlSessionTemplate db = storage.getSqlSessionTemplate();
            List<EventCalcRule> rules = new ArrayList<EventCalcRule>();
            long ent_id = calc_order.getEnt_id();
            /**** 选出与商品相关的促销活动,直接根据商品来选择 */
            HashMapCase<String, Object> map = new HashMapCase<String, Object>();
            map.put("ent_id", ent_id);
            map.put("corp_id", sellitem.getMana_unit());
            map.put("item_list", itemlist);
            for (int i = 0; i < 2; i++) {
                List<Map<String, Object>> items = null;
                if (i == 0) {
                    items = db.selectList(FMybatisTemplate.makeFullSqlStatement("event.calc", "select_EventScopeItem"),
                            map);
                } else {
                    items = db.selectList(
                            FMybatisTemplate.makeFullSqlStatement("event.calc", "select_EventScopeItem_his"), map);
                }
                if (items != null) {
                    for (Map<String, Object> item : items) {
                        EventCalcRule rule = new EventCalcRule();
                        rule.setUsed(false);
                        rule.setItem(storage.toJavaObject(item, EvtScopeItemBean.class));
                        rules.add(rule);
                    }
                }
            }
            /**** 选择促销规则的其他所有需要与条件相关的数据 */
            rules = loadEventRule(storage, db, rules, ent_id, calc_order, sellitem, calc_out);
            // 规则过滤,主要是一些适用性的过滤,还没有涉及到金额的限制
            rules = filterInvalidRule(rules, calc_order, sellitem, calc_out);

            // 获取需要历史例外影响促销的信息
            for (int i = 0; i < rules.size(); i++) {
                EventCalcRule rule = rules.get(i);
                if (StringUtils.isEmpty(rule.getPolicy().getPayexcpispop()) || "0".equals(rule.getPolicy().getPayexcpispop())) {
                    continue;
                }

                List<String> gainnopays = calc_order.getGainnopays();
                if (gainnopays == null) {
                    gainnopays = new ArrayList<String>();
                    calc_order.setGainnopays(gainnopays);
                }
                map.clear();
                map.put("order_no", calc_order.getBillno());
                map.put("ent_id", calc_order.getEnt_id());
                map.put("corp_id",
                        !StringUtils.isEmpty(calc_order.getMana_unit()) ? calc_order.getMana_unit()
                                : rule.getItem().getCorp_id());
                map.put("saledate", saledate);
                map.put("evt_id", rule.getEvent().getEid());
                map.put("policy_id", rule.getPolicy().getPid());
                map.put("policy_group",
                        StringUtils.isEmpty(rule.getPolicy().getCstr2()) ? rule.getPolicy().getPgroup()
                                : rule.getPolicy().getCstr2());
                map.put("channel", calc_order.getChannel() == null ? "" : calc_order.getChannel());
                map.put("market", calc_order.getMarket());
                List<Map<String, Object>> nopays = EventRuleUtils.getRuleUtils().getNopaysList(map);
                if (nopays != null && nopays.size() > 0) {
                    String lastpay = null; // 过滤重复记录
                    for (Map<String, Object> nopay : nopays) {
                        if (StringUtils.isEmpty(nopay.get("pay_code"))) {
                            continue;
                        }
                        String paykey = nopay.get("pay_code") + "-"
                                + (StringUtils.isEmpty(nopay.get("cop_type")) ? "%" : nopay.get("cop_type"));
                        if (lastpay != null && lastpay.equals(paykey)) {
                            continue;
                        }
                        lastpay = paykey;
                        if (nopay.containsKey("joinmode") && "N".equalsIgnoreCase((String) nopay.get("joinmode"))) {// 只对排除的进行处理
                            continue;
                        }
                        String s = nopay.get("pay_code")
                                + (StringUtils.isEmpty(nopay.get("cop_type")) ? "" : ("," + nopay.get("cop_type")));
                        if (!gainnopays.contains(s)) {
                            gainnopays.add(s);
                        }
                    }
                }
            }
            return rules;
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
    }

    /**
     * 规则复次过滤
     * 阶梯类的过滤
     */
    protected List<EventCalcRule> ruleSecondFilter(OrderMainBean order, List<EventCalcRule> rules) {
        // For each rule whose policy appears in the order's ladders, only the ladders the order
        // lists are kept; rules of other policies keep all their ladders. An order ladder (policy
        // 5, lid 2) leaves only lid 2 of policy 5's ladders 1, 2 and 3.
        if (rules == null) {
            return rules;
        }


        // 自定义阶梯复次过滤
        if (order != null && order.getLadders() != null) {
            for (EventCalcRule rule : rules) {
                EvtPolicyBean policy = rule.getPolicy();
                if (rule.getLadders() != null) {
                    for (Iterator<EvtPolicyLadderBean> it = rule.getLadders().iterator(); it.hasNext();) {
                        EvtPolicyLadderBean ruleladder = it.next();
                        boolean ibfindpolicy = false,ibfindladder = false;
                        for (EvtPolicyLadderBean ladder : order.getLadders()) {
                            if (policy.getPid() == ladder.getPolicy_id()) {
                                ibfindpolicy = true;
                                if (ruleladder.getLid() == ladder.getLid()) {
                                    ibfindladder = true;
                                    break;
                                }
                            }
                        }
                        if(ibfindpolicy && !ibfindladder){
                            it.remove();
                        }
                    }
                }
            }
        }
        return rules;
    }

    protected void affirmComboPromotion(OrderMainBean calc_order, String scene) {
        // On each row, rules whose selection mode fits the scene and that already have a pop
        // detail (same seqno, event and policy) count as chosen. Other policies of the same event
        // and selection mode are then removed, so one policy per event remains.
        for (OrderSellDetailBean sellitem : calc_order.getSell_details()) {
            List<EventCalcRule> rules = sellitem.getPop_rules();
            if (rules == null) {
                continue;
            }
            // 收集推荐规则
            List<Map<String, Object>> selrules = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < rules.size(); i++) {
                EventCalcRule rule = rules.get(i);
                EvtPolicyBean policy = rule.getPolicy();
                if (!matchSceneSelMode(scene, policy.getSelmode())) {
                    continue;
                }
                // 已参与的规则作为选中规则
                boolean select = false;
                List<OrderSellPopBean> pop_details = sellitem.getPop_details();
                if (pop_details != null) {
                    for (OrderSellPopBean pop : pop_details) {
                        if (pop.getPop_seqno() == rule.getItem().getSeqno()
                                && pop.getPop_event_id() == rule.getEvent().getEid()
                                && pop.getPop_policy_id() == policy.getPid()) {
                            select = true;
                            break;
                        }
                    }
                }
                if (select) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("event_id", rule.getEvent().getEid());
                    map.put("policy_id", policy.getPid());
                    map.put("selmode", rule.getPolicy().getSelmode());
                    selrules.add(map);
                }
            }
            if (selrules == null || selrules.size() <= 0) {
                continue;
            }
            // 选择组合规则
            for (Map<String, Object> selrule : selrules) {
                long event_id = (Long) selrule.get("event_id");
                long policy_id = (Long) selrule.get("policy_id");
                String selmode = (String) selrule.get("selmode");
                // 删除其他同组合主规则不一致的规则,同一组合主只有一个规则参与促销
                for (int i = 0; i < rules.size(); i++) {
                    EventCalcRule rule = rules.get(i);
                    if (!matchSceneSelMode(scene, rule.getPolicy().getSelmode())) {
                        continue;
                    }
                    if (!rule.getPolicy().getSelmode().equals(selmode)) {
                        continue;
                    }
                    // 优惠组合过滤，只保留一个主优惠
                    if (rule.getEvent().getEid() == event_id) {
                        if (rule.getPolicy().getPid() != policy_id) {
                            rules.remove(i);
                            i--;
                        } else {
                            // 单品场景下用策略的分组、类型和优先级覆盖活动的对应值
                            if ("SINGLE".equalsIgnoreCase(scene)) {
                                // In SINGLE, the event takes the chosen policy's group, type and
                                // pri, and calcPromotion's event ordering then uses them.
                                rule.getEvent().setEgroup(rule.getPolicy().getPgroup());
                                rule.getEvent().setEtype(rule.getPolicy().getPtype());
                                rule.getEvent().setPri(rule.getPolicy().getPri());
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * 判断订单是否存在多种可选的促销
     * 
     * @param calc_order
     * @param scene
     * @param again
     * @return
     * @throws Exception
     */
    protected boolean checkComboPromotion(OrderMainBean calc_order, String scene, StringBuffer again)
            throws Exception {

        List<OrderSellPopBean> cmblist = null;

        List<String> cmbselist = null;

        String cmbfix = "任选规则-";

        boolean selcomb = false;

        for (int i = 0; i < calc_order.getSell_details().size(); i++) {
            OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
            List<EventCalcRule> rules = sellitem.getPop_rules();
            if (rules != null) {
                boolean item_selcomb = false;

                Map<String, List<EventCalcRule>> ruleselmap = new HashMap<String, List<EventCalcRule>>();

                for (int j = 0; j < rules.size(); j++) {
                    EventCalcRule rule = rules.get(j);

                    // 不可用规则,直接移除
                    EvtPolicyBean policy = rule.getPolicy();
                    // On invoice type 4, only selection mode 2 policies remain.
                    if (!"2".equals(policy.getSelmode())
                            && "4".equalsIgnoreCase(calc_order.getInvoice_type())) {
                        rules.remove(j);
                        j--;
                        continue;
                    }

                    // 符合任选规则,进行任选判断
                    if (matchSceneSelMode(scene, rule.getPolicy().getSelmode()) && (j + 1 < rules.size()
                            && rules.get(j + 1).getEvent().getEid() == rule.getEvent().getEid()
                            || j - 1 >= 0 && rules.get(j - 1).getEvent().getEid() == rule.getEvent().getEid())) {
                        // 提前计算,判断是否能成
                        if ("COLLECT".equalsIgnoreCase(scene)) { // 整单场景去掉不能享受的任选促销
                            // An optional rule is one whose selmode fits the scene and whose event
                            // has a neighbouring rule on the row. In COLLECT each one is test-run
                            // with a SELPOP output. A rule that yields no promotion is removed
                            // along with its detail, and again is set to AGAIN so calcPromotion
                            // runs once more.
                            CalcOutputBean calc_out = new CalcOutputBean();
                            calc_out.setCalc_selpop("SELPOP");
                            boolean havepop = calcPromotion(rule, calc_order, i, j, calc_out);
                            if (!havepop) {
                                if (again != null) {
                                    again.delete(0, again.length());
                                    again.append("AGAIN");
                                }
                                OrderSellPopBean pop = CommonCalc.getSellPopDetail(rule, sellitem);
                                if (pop != null) {
                                    sellitem.getPop_details().remove(pop);
                                }
                                rules.remove(j);
                                j--;
                                continue;
                            }
                        }

                        // Rules are grouped by event and selection mode. A second rule in one
                        // group means the row offers a choice.
                        String key = String.valueOf(rule.getEvent().getEid()) + "_" + rule.getPolicy().getSelmode();
                        List<EventCalcRule> selrules = ruleselmap.get(key);
                        if (selrules == null) {
                            selrules = new ArrayList<EventCalcRule>();
                            selrules.add(rule);
                            ruleselmap.put(key, selrules);
                        } else {
                            item_selcomb = true;
                            selrules.add(rule);
                        }
                    }
                }

                // 判断本行是否存在多种组合情况
                if (item_selcomb) {
                    for (String key : ruleselmap.keySet()) {
                        List<EventCalcRule> selrules = ruleselmap.get(key);
                        for (EventCalcRule rule : selrules) {
                            OrderSellPopBean pop = CommonCalc.getSellPopDetail(rule, sellitem);
                            if (pop != null) {
                                // On such a row, every rule in every group has its detail tagged
                                // with the selection mode and gets the cmbfix prefix on its
                                // description.
                                pop.setPop_select(rule.getPolicy().getSelmode());
                                pop.setPop_describe(cmbfix + pop.getPop_describe());
                                if (cmblist == null) {
                                    cmblist = new ArrayList<OrderSellPopBean>();
                                    cmbselist = new ArrayList<String>();
                                }
                                cmblist.add(pop);
                                cmbselist.add(rule.getPolicy().getSelmode());
                            }
                            selcomb = true;
                        }
                    }
                }
            }
        }

        // 有任选规则的交易,补齐任选描述
        if (selcomb && null != cmblist) {
            // Details not yet prefixed are prefixed here; cmbselist runs in parallel with cmblist.
            for (int i = 0; i < cmblist.size(); i++) {
                OrderSellPopBean pop = cmblist.get(i);
                if (StringUtils.isEmpty(pop.getPop_describe()) || !pop.getPop_describe().startsWith(cmbfix)) {
                    pop.setPop_select(cmbselist.get(i));
                    pop.setPop_describe(cmbfix + pop.getPop_describe());
                }
            }
        }
        // True when any row offers a choice. doCalc then returns the options as SELPOP, and
        // doCalcAffirm refuses the order.
        return selcomb;
    }

    protected boolean isExceptPay(CalcOutputBean output) {
        // Only the first except-pay entry is inspected; mode 0 there makes doCalc return auxiliary
        // results only.
        if (null != output.getExcept_pays() && output.getExcept_pays().size() > 0
                && "0".equals(output.getExcept_pays().get(0).getMode())) {
            return true;
        }
        return false;
    }

    /**
     * 判断一个付款明细是否为 积分,优惠券赠送
     *
     * @param pay
     * @return
     */
    public static boolean isGainPayDetail(OrderSellPayBean pay) {
        // Gain payments are recognised by paytype DK alone.
        if ("DK".equalsIgnoreCase(pay.getPaytype())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断策略是否为 积分,优惠券赠送
     *
     * @param group
     * @return
     */
    public static boolean isGainEvent(String group) {
        // COUPONGAIN, POINTGAIN and POINTGAINBASE are the gain groups; the comparison ignores
        // case.
        if ("COUPONGAIN".equalsIgnoreCase(group)
                || "POINTGAIN".equalsIgnoreCase(group)
                || "POINTGAINBASE".equalsIgnoreCase(group)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isUseRule(String group) {
        // COUPONUSE and POINTUSE are the use groups, which consume coupons or points rather than
        // granting them.
        if ("COUPONUSE".equalsIgnoreCase(group)
                || "POINTUSE".equalsIgnoreCase(group)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean keepTermGifts(String calc_mode) {
        // Modes 3 to 7 keep term gifts; modes 0, 1, 2 and 8 do not.
        if (!"3".equals(calc_mode) && !"4".equals(calc_mode)
                && !"5".equals(calc_mode) && !"6".equals(calc_mode)
                && !"7".equals(calc_mode)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 判断 单号是否 要 过滤赠送
     *
     * @param status
     * @return
     */
    protected boolean isOrderStatusNoGain(String status) {
        if ("N".equalsIgnoreCase(status)
                || "E".equalsIgnoreCase(status)) {
            return true;
        }
        return false;
    }

    /**
     * 判断单号是否已取消
     *
     * @param status
     * @return
     */
    protected boolean isOrderStatusCancel(String status) {
        if ("C".equalsIgnoreCase(status)) {
            return true;
        }
        return false;
    }

    protected boolean isOrderBackOriginal(OrderMainBean order) {
        if ("4".equalsIgnoreCase(order.getInvoice_type())
                && !StringUtils.isEmpty(order.getOriginal_billno())) {
            return true;
        }
        return false;
    }

    /**
     * 清除整単提示
     * 
     * @param calc_mode
     * @param calc_order
     */
    protected void clearCollectPromotion(String calc_mode, OrderMainBean calc_order) {
        // 默认实付运费等于规则后运费
        calc_order.setFreight_fact(calc_order.getFreight());

        // Resets the calculated promotion state before a new run. havegift records flag 0 rows so
        // they can be removed afterwards in modes that do not keep term gifts.
        boolean havegift = false;

        for (OrderSellDetailBean sellitem : calc_order.getSell_details()) {
            // 套组商品还原,清除多余的积分赠送提示
            if ("7".equals(sellitem.getFlag())) {
                // Flag 7 rows keep only POINTEXCH and POINTGAINBASE rules, in every mode.
                List<EventCalcRule> rules = sellitem.getPop_rules();
                for (int i = 0; null != rules && i < rules.size(); i++) {
                    EventCalcRule rule = rules.get(i);
                    if (!"POINTEXCH".equalsIgnoreCase(rule.getPolicy().getPgroup())
                            && !"POINTGAINBASE".equalsIgnoreCase(rule.getPolicy().getPgroup())) {
                        rules.remove(i);
                        i = i - 1;
                    }
                }
            }

            // 不计算模式,保留原优惠
            if ("7".equals(calc_mode) || "8".equals(calc_mode)) {
                // Modes 7 and 8 keep the existing details unchanged.
                continue;
            }

            // On flag 0 rows, the first detail's discount becomes price × qty with quantity qty (2
            // × 4.50 gives 9.00), and the row counts as a gift row.
            if ("0".equals(sellitem.getFlag())) {
                if (null != sellitem.getPop_details() && sellitem.getPop_details().size() > 0) {
                    // 实销金额更新
                    sellitem.getPop_details().get(0)
                            .setDiscount_amount(PrecisionUtils.doubleConvert(sellitem.getPrice() * sellitem.getQty()));
                    sellitem.getPop_details().get(0).setPop_qty(sellitem.getQty());
                }
                sellitem.countDiscount();
                havegift = true; // 单品赠品
                continue;
            }

            List<OrderSellPopBean> pops = sellitem.getPop_details();
            for (int i = 0; null != pops && i < pops.size(); i++) {

                OrderSellPopBean pop = pops.get(i);

                // 赠券类策略转为赠送
                if (EventConstant.POLICY_GRANT.containsKey(pop.getPop_policy_group())) {
                    // Grant-policy details move their discount into giftallot and become mode 1.
                    // The row's discount no longer includes them until restoreBackupDiscount puts
                    // the amount back.
                    pop.setGiftallot_amount(pop.getDiscount_amount());
                    pop.setDiscount_amount(0.0);
                    pop.setPop_mode("1"); // 标记为赠送

                } else if ("AEONGRANTZK".equalsIgnoreCase(pop.getPop_policy_group())
                        || "AEONCOUPONZK".equalsIgnoreCase(pop.getPop_policy_group())
                ) {
                    // These two stored-discount groups are left exactly as they are.
                    continue;
                } else if ("RANDOM".equalsIgnoreCase(pop.getPop_policy_group())
                        && !"0".equals(calc_mode)) { // 随机券
                    // Outside mode 0, RANDOM details move their discount into giftallot without
                    // changing mode.
                    pop.setGiftallot_amount(pop.getDiscount_amount());
                    pop.setDiscount_amount(0.0);
                } else if (EventRuleUtils.getGrantGroups().contains(pop.getPop_policy_group())) { // 赠券策略组统一为赠送
                    pop.setGiftallot_amount(pop.getDiscount_amount());
                    pop.setDiscount_amount(0.0);
                    pop.setPop_mode("1"); // 标记为赠送
                } else if ("7".equals(sellitem.getFlag())
                        && !"POINTEXCH".equalsIgnoreCase(pop.getPop_policy_group())
                        && !"POINTGAINBASE".equalsIgnoreCase(pop.getPop_policy_group())) {
                    // remove(i--) removes the current element and steps back, so the next element
                    // is not skipped.
                    pops.remove(i--);
                } else if ("7".equals(sellitem.getFlag())
                        && "POINTEXCH".equalsIgnoreCase(pop.getPop_policy_group())
                        && ("3".equals(calc_mode)
                                || "6".equals(calc_mode))) {
                    continue;
                } else if ("0".equals(pop.getPop_mode()) && isUseRule(pop.getPop_policy_group())) {
                    continue; // 优惠模式的用券规则保留
                } else {
                    // 只处理品牌促销、VIP折扣、会员价、不处理其他的
                    if (EventConstant.POLICY_PREFE.containsKey(pop.getPop_policy_group())
                            || EventConstant.POLICY_VIP.containsKey(pop.getPop_policy_group())
                            || EventRuleUtils.getGrantGroups().contains(pop.getPop_policy_group())
                            || "ERPVIP".equalsIgnoreCase(pop.getPop_policy_group())) {

                        // Brand, VIP, grant and ERPVIP details survive when the row has termpopvip
                        // Y, when the group is ERPVIP, or when a rule for the same event and
                        // policy is on the row; in that last case their discount is zeroed and
                        // mode set to 1. All other details are removed.
                        boolean exist = false; // Y 品牌VIP已优惠 ; N 品牌VIP未优惠

                        // 判断是否存在品牌VIP优惠, ERPVIP 暂不判断
                        if ("Y".equalsIgnoreCase(sellitem.getTermpopvip())
                                || "ERPVIP".equalsIgnoreCase(pop.getPop_policy_group())) {
                            exist = true;
                        } else {
                            // 判断是否存在品牌VIP优惠
                            List<EventCalcRule> pop_rules = sellitem.getPop_rules();
                            if (pop_rules != null) {
                                for (EventCalcRule rule : pop_rules) {
                                    if (pop.getPop_event_id() == rule.getEvent().getEid()
                                            && pop.getPop_policy_id() == rule.getPolicy().getPid()) {
                                        pop.setDiscount_amount(0d);
                                        pop.setPop_mode("1");
                                        exist = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (exist) {
                            continue;
                        }
                    }
                    pops.remove(i--);
                }
            }

            // 重新换算订单优惠金额
            sellitem.countDiscount();
        }

        // Gift rows are removed only in modes that do not keep term gifts.
        if (!keepTermGifts(calc_mode) && havegift) {
            clearGifts(calc_order);
        }

        // 去除赠送付款
        if ("0".equals(calc_mode)
                || "1".equals(calc_mode) || "2".equals(calc_mode)) {
            // Modes 0, 1 and 2 also remove gain payments and the coupon uses linked to them.
            clearGainPays(calc_order);
        }
    }

    /**
     * 清除赠品
     * 
     * @param calc_order
     */
    protected void clearGifts(OrderMainBean calc_order) {
        // Removes flag 0 rows and renumbers the rest from 1, so rows A, gift, B become A = 1 and B
        // = 2.
        for (int i = 0; i < calc_order.getSell_details().size(); i++) {
            OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
            if ("0".equals(sellitem.getFlag())) {
                calc_order.getSell_details().remove(i);
                i = i - 1;
            } else {
                sellitem.setRowno(i + 1);
            }
        }
    }

    /**
     * 清除赠送付款
     * 
     * @param calc_order
     */
    protected void clearGainPays(OrderMainBean calc_order) {
        // Removes every DK payment together with the coupon uses pointing to it. A use is matched
        // by rowno when the payment has no rownoid, and by rownoid otherwise.
        List<OrderSellPayBean> pays = calc_order.getSell_payments();
        for (int i = 0; null != pays && i < pays.size(); i++) {
            OrderSellPayBean pay = pays.get(i);
            if (!isGainPayDetail(pay)) {
                continue;
            }

            // 清除页面展示的优惠券| 积分 促销优惠金额
            for (OrderSellDetailBean item : calc_order.getSell_details()) {
                if (null == item.getCoupon_uses()) {
                    continue;
                }

                for (int j = 0; j < item.getCoupon_uses().size(); j++) {
                    OrderCopUsesAllotBean use = item.getCoupon_uses().get(j);
                    // 清除优惠券,积分使用明细
                    if (StringUtils.isEmpty(pay.getRownoid())) {
                        if (use.getPay_rowno() == pay.getRowno()) {
                            item.getCoupon_uses().remove(j);
                            j = j - 1;
                        }
                    } else if (use.getRownoid().equals(pay.getRownoid())) {
                        item.getCoupon_uses().remove(j);
                        j = j - 1;
                    }
                }

            }
            calc_order.getSell_payments().remove(i);
            i = i - 1;
        }
    }

    /**
     * 判断策略赠送是否符合场景
     * 
     * @param rule
     * @param scene
     * @return
     */
    public boolean matchGrantGroupScene(EventCalcRule rule, String scene) {
        // A rule without configured grant scenes fits every scene.
        List<String> grantScenes = EventRuleUtils.getGrantGroupScene(rule);
        if (null != grantScenes && grantScenes.size() > 0) {
            return grantScenes.contains(scene);
        } else {
            return true;
        }
    }

    /**
     * 判断策略组是否在此场景内
     * 
     * @param calc_order
     * @param sellitem
     * @param rule
     * @param calc_out
     * @return
     */
    protected boolean matchSecneEvent(OrderMainBean calc_order, OrderSellDetailBean sellitem, EventCalcRule rule,
            CalcOutputBean calc_out) {

        // Decides whether a rule may run in the current scene; any case not admitted below returns
        // false.
        String group = rule.getPolicy().getPgroup();
        String scene = calc_out.getCalc_scene();
        String ptype = rule.getPolicy().getPtype();

        // SINGLE: the price-type groups PREFE, VIP, PRICE, VIPE and DISCOUNT run only when the row
        // has no term VIP discount and no applied detail of the same rule, and VIP also yields to
        // any islowrule V rule. Other groups run only when their grant scenes include SINGLE.
        if ("SINGLE".equalsIgnoreCase(scene)) {
            // PREFE VIP PRICE VIPE DISCOUNT 只有在没有品牌优惠时候才参与
            if ("PREFE".equalsIgnoreCase(group) || "VIP".equalsIgnoreCase(group)
                    || "PRICE".equalsIgnoreCase(group) || "VIPE".equalsIgnoreCase(group)
                    || "DISCOUNT".equalsIgnoreCase(group)) {

                boolean exist = false;
                if ("Y".equalsIgnoreCase(sellitem.getTermpopvip())) {
                    exist = true;
                } else {
                    // 判断是否存在品牌VIP优惠
                    List<OrderSellPopBean> pop_details = sellitem.getPop_details();
                    if (pop_details != null) {
                        for (OrderSellPopBean pop : pop_details) {
                            if (pop.getPop_event_id() == rule.getEvent().getEid()
                                    && pop.getPop_policy_id() == rule.getPolicy().getPid()
                                    && "0".equals(pop.getPop_mode())) {
                                exist = true;
                                break;
                            }
                        }
                    }
                }
                if (exist) {
                    return false;
                }

                // 判断是否存在牵制规则
                boolean ok = true;
                if ("VIP".equalsIgnoreCase(group)) {
                    List<EventCalcRule> itemrules = sellitem.getPop_rules();
                    if (itemrules != null) {
                        for (EventCalcRule r : itemrules) {
                            if ("V".equalsIgnoreCase(r.getPolicy().getIslowrule())) {
                                ok = false;
                                break;
                            }
                        }
                    }
                }
                return ok;
            } else if (EventRuleUtils.getGrantGroupScene(rule).contains(scene)) {
                return true;
            }

        } else if ("COLLECT".equalsIgnoreCase(scene)) {
            // 已经享受过品牌VIP优惠的商品,不再参与整単优惠
            if ("PREFE".equalsIgnoreCase(group) || "VIP".equalsIgnoreCase(group)
                    || "PRICE".equalsIgnoreCase(group) || "VIPE".equalsIgnoreCase(group)
                    || "DISCOUNT".equalsIgnoreCase(group)) {

                // COLLECT: price-type groups run only if not already applied. Other groups run
                // when their grant scene fits and they are not use rules.
                boolean exist = false;
                if ("Y".equalsIgnoreCase(sellitem.getTermpopvip())) {
                    exist = true;
                } else {
                    // 判断是否存在品牌VIP优惠
                    List<OrderSellPopBean> pop_details = sellitem.getPop_details();
                    if (pop_details != null) {
                        for (OrderSellPopBean pop : pop_details) {
                            if (pop.getPop_event_id() == rule.getEvent().getEid()
                                    && pop.getPop_policy_id() == rule.getPolicy().getPid()
                                    && "0".equals(pop.getPop_mode())) {
                                exist = true;
                                break;
                            }
                        }
                    }
                }
                if (!exist) {
                    return true;
                }
            } else if (!matchGrantGroupScene(rule, scene)) {
                // 赠送策略组不符合场景,不参与
                return false;
            } else if (!isUseRule(group)) {
                // 非使用规则可参加
                return true;
            }
        } else if ("GAIN".equalsIgnoreCase(scene)) {
            // 赠送类规则
            if (isGainEvent(group)) {

                // GAIN: only gain groups qualify. specgain_ptype maps bill prefixes to policy
                // types: with {X: p1}, bill X123 allows p1 and rejects other types, and bill Y1
                // rejects p1 but allows unlisted types. After that, invoice type 1, POINTGAINBASE
                // or the PointGainBase identity type are admitted.
                if (!(null == getCalcConfig().getSpecgain_ptype() || StringUtils.isEmpty(calc_order.getBillno()))) {
                    // 按单号前缀配置的规则类型过滤
                    for (Map.Entry<String, String> map : getCalcConfig().getSpecgain_ptype().entrySet()) {
                        String[] array = map.getValue().split(",");
                        if (calc_order.getBillno().startsWith(map.getKey())) {
                            // 匹配成功,跳过
                            if (Utils.stringArrayContainsKey(array, ptype, true)) {
                                break;
                            }
                            return false;
                        } else if (Utils.stringArrayContainsKey(array, ptype, true)) {
                            // 不匹配,不让参与
                            return false;
                        }
                    }
                }

                if ("1".equalsIgnoreCase(calc_order.getInvoice_type())) {
                    return true;
                }

                // 基础赠送规则参与
                if ("POINTGAINBASE".equalsIgnoreCase(group)) {
                    return true;
                }

                // 指定类型规则参与
                if (EventConstant.PolicyType.PointGainBase_Identity.equals(ptype)) {
                    return true;
                }

            }
        } else if ("USERULE".equalsIgnoreCase(scene)) {
            // 券策略 判断使用 优惠卷使用
            if (isUseRule(group)) {
                // USERULE: a use rule with a group suffix, such as COUPONUSE_01, runs only when a
                // current coupon use or a member payment has a group_type key starting with 01.
                // Use rules without a suffix always run.
                String pgroup = rule.getItem().getPolicy_group();
                if (!StringUtils.isEmpty(pgroup) && pgroup.indexOf("_") > 0) {
                    String pg = pgroup.substring(pgroup.indexOf("_") + 1);
                    boolean ok = false;

                    if (null != calc_out.getCoupon_uses()) {
                        // 当前有参加的使用券
                        for (CalcOutputCouponUsesBean use : calc_out.getCoupon_uses()) {
                            String key = use.getCoupon_group() + "_" + use.getCoupon_type();
                            if (key.startsWith(pg)) {
                                ok = true;
                                break;
                            }
                        }
                    }

                    if (ok) {
                        return true;
                    } else if (null != calc_order.getSell_payments()) {
                        // 判断付款中是否已使用该券组
                        for (OrderSellPayBean pay : calc_order.getSell_payments()) {
                            if (StringUtils.isEmpty(pay.getConsumers_id()) || StringUtils.isEmpty(pay.getCoupon_group())
                                    || StringUtils.isEmpty(pay.getCoptype())) {
                                continue;
                            }
                            String key = pay.getCoupon_group() + "_" + pay.getCoptype();
                            if (key.startsWith(pg)) {
                                ok = true;
                                break;
                            }
                        }
                    }

                    if (ok) {
                        return true;
                    }
                } else {
                    return true; // 未配置券组,直接参与
                }
            }
        }
        return false;
    }


	
	protected boolean needLimitCheck(OrderMainBean calc_order, String scene)
	{
		// Limits are evaluated only for invoice type 1. Other invoices clear the limit state and
		// return false.
		if (!"1".equalsIgnoreCase(calc_order.getInvoice_type())) {
			calc_order.setLimit_events(null);
			calc_order.setLimit_onlyinmarket(true);
			return false;
		}
		
		// onlyinmarket stays true as long as every limit found is market-scoped.
		boolean onlyinmarket = true;
		Map<String,String> events = new HashMap<String,String>();
		List<OrderSellDetailBean> sellitems = calc_order.getSell_details();
		for (OrderSellDetailBean sell : sellitems) {
			List<EventCalcRule> rules = sell.getPop_rules();
			if (rules == null) continue;
			for (EventCalcRule rule : rules){
				//激励活动判断
				if ("GAIN".equalsIgnoreCase(scene) && !this.isGainEvent(rule.getPolicy().getPgroup())) continue;
				if (!"GAIN".equalsIgnoreCase(scene) && this.isGainEvent(rule.getPolicy().getPgroup())) continue;
				
				//判断是否存在限制信息
				List<EvtPolicyLimitBean> limits = rule.getLimits();
				// GAIN checks gain rules only, and other scenes check non-gain rules only. Each
				// limit row adds entries keyed by mode, event id (ITEM) or event code, policy,
				// level, coupon type and cstr2.
				if (limits == null) continue;
				for (EvtPolicyLimitBean limit : limits) {
					String key;
					if ("ITEM".equalsIgnoreCase(limit.getLimit_mode())) {
						key = limit.getLimit_mode() + "_" + limit.getEvt_id() + "_" + limit.getPolicy_id() + "_" + rule.getEvent().getElevel() + "_" + limit.getCop_type() + "_"+ limit.getCstr2()+"_";
					}else {
						key = limit.getLimit_mode() + "_" + limit.getEvt_scd() + "_" + limit.getPolicy_id() + "_" + rule.getEvent().getElevel() + "_" + limit.getCop_type() + "_"+ limit.getCstr2()+"_";
					}
					boolean exist = false;
					// Member limits count only when the order has a member. Each value joins
					// count, quantity and amount with commas, and the suffixes CONSDAY, CONSTOT,
					// EVTSDAY and EVTSTOT tell the kinds apart.
					if (!StringUtils.isEmpty(calc_order.getConsumers_id())) {
						if (limit.getCons_day_popcs() > 0 || limit.getCons_day_popsl() > 0 || limit.getCons_day_popje() > 0) {//存在会员-日次数/日数量/日金额限制值,event的类型无所谓了
							String s = limit.getCons_day_popcs()+","+limit.getCons_day_popsl()+","+limit.getCons_day_popje();
							events.put(key+"CONSDAY", s);
							exist = true;
						}
						if (limit.getCons_popcs() > 0 || limit.getCons_popsl() > 0 || limit.getCons_popje() > 0) {//存在会员-总次数/总数量/总金额限制值
							String s = limit.getCons_popcs()+","+limit.getCons_popsl()+","+limit.getCons_popje();
							events.put(key+"CONSTOT", s);
							exist = true;
						}
					}
					if (limit.getDay_popcs() > 0 || limit.getDay_popsl() > 0 || limit.getDay_popje() > 0) {//存在日次数/日数量/日金额限制值,event的类型无所谓了
						String s = limit.getDay_popcs()+","+limit.getDay_popsl()+","+limit.getDay_popje();
						events.put(key+"EVTSDAY", s);
						exist = true;
					}
					if (limit.getTot_popcs() > 0 || limit.getTot_popsl() > 0 || limit.getTot_popje() > 0) {//存在总次数/总数量/总金额限制值
						String s = limit.getTot_popcs()+","+limit.getTot_popsl()+","+limit.getTot_popje();
						events.put(key+"EVTSTOT", s);
						exist = true;
					}
					if (exist) {
						// Market-scoped limits also store the order's market under the INMARKET
						// suffix; any other limit clears onlyinmarket.
						if (limit.isInmarket()) {
							events.put(key+"INMARKET", calc_order.getMarket());
						}else onlyinmarket = false;
					} 
				}
			}
		}
		
		// The map replaces limit_events on the order; an empty map resets the limit state.
		if (events.size() > 0) {
			//总单的促销限制的商品-不重复
			calc_order.setLimit_events(events);
			calc_order.setLimit_onlyinmarket(onlyinmarket);
			return true;
		}else {
		    calc_order.setLimit_events(null);
		    calc_order.setLimit_onlyinmarket(true);
		    return false;
		}
	}
	
	protected void checkAeonGrantExclude(CalcOutputBean calc_out, OrderSellDetailBean sellitem)
	{
		//退货商品不处理
		if ("0".equalsIgnoreCase(sellitem.getFlag())) return;

    	// Does nothing for flag 0 rows or when the grant-removal setting is empty.
    	if (StringUtils.isEmpty(this.getCalcConfig().getAeongrantremove())) return;
    	
    	//只处理YH激励/PA激励折让
    	boolean existgrantyh = false;
    	boolean existgrantpa = false;
		// existgrantyh needs a YH grant detail with a positive amount, and any discount-group or
		// VIP detail with a positive amount cancels it. existgrantpa needs a PA grant detail with
		// a positive amount.
		if (sellitem != null && sellitem.getPop_details() != null) {
			for (int mm = 0; mm < sellitem.getPop_details().size(); mm++) {
				String pop_group = sellitem.getPop_details().get(mm).getPop_policy_group().toString();
				if(!StringUtils.isEmpty(pop_group) && "AEONGRANTYH".equals(pop_group) && (sellitem.getPop_details().get(mm).getDiscount_amount() > 0 || sellitem.getPop_details().get(mm).getGiftallot_amount() > 0) ) existgrantyh = true;
				if(!StringUtils.isEmpty(pop_group) && (EventConstant.POLICY_DISCOUNT.containsKey(pop_group) || "VIP".equals(pop_group)) && (sellitem.getPop_details().get(mm).getDiscount_amount() > 0 || sellitem.getPop_details().get(mm).getGiftallot_amount() > 0) ) {
					existgrantyh = false;//商品存在折扣，不需要考虑VIP激励
					break;
				}
			}
			if(!existgrantpa) {
				for (int mm = 0; mm < sellitem.getPop_details().size(); mm++) {
					String pop_group = sellitem.getPop_details().get(mm).getPop_policy_group().toString();
					if(!StringUtils.isEmpty(pop_group) && "AEONGRANTPA".equals(pop_group) && (sellitem.getPop_details().get(mm).getDiscount_amount() > 0 || sellitem.getPop_details().get(mm).getGiftallot_amount() > 0) ) {
						existgrantpa = true;
						break;
				    }
				}
			}
		}
		if(!existgrantyh && !existgrantpa) return; 
		
    	//YH激励和PA激励剔除互斥活动
    	String[] dels = this.getCalcConfig().getAeongrantremove().split(",");
   		// Each rule's etype prefix is looked up in the removal list as YH_<etype>, PA_<etype> or
   		// plain <etype>. With list YH_90101, a rule of type 90101_X is removed when a YH grant is
   		// present. The removed rule's detail is set to mode 3 first.
   		for (int kk = 0; sellitem.getPop_rules() != null && kk < sellitem.getPop_rules().size(); kk++) {
   			EventCalcRule rule1 = sellitem.getPop_rules().get(kk);
   		    String[] ss = rule1.getEvent().getEtype().split("_");
   		    if(ss.length > 0) {
   		    	String excluded = null;
   		        String etype = ss[0]; 
   		        if(existgrantyh && Utils.stringArrayContainsKey(dels, "YH_"+etype, true)) {
   		        	excluded = "AEONGRANTYH";
   		        }
   		        if(existgrantpa && Utils.stringArrayContainsKey(dels, "PA_"+etype, true)) {
   		        	excluded = "AEONGRANTPA";
   		        }
   		        if(StringUtils.isEmpty(excluded) && Utils.stringArrayContainsKey(dels, etype, true)) {
   		        	if(existgrantyh && !existgrantpa) excluded = "AEONGRANTYH";
   		        	else if(existgrantpa && !existgrantyh) excluded = "AEONGRANTPA";
   		        	else excluded = "AEONGRANT";
   		        }
   		    	if(!StringUtils.isEmpty(excluded)) {
   		    		calc_out.addPopLose("活动[{0}]被[{1}]活动排除", rule1.getItem().getEvt_id(), excluded);
   	   				//剔除活动前，先标记被剔除活动的促销明细
   					OrderSellPopBean pop = CommonCalc.getSellPopDetail(rule1, sellitem);
   					if(pop != null){
   						pop.setPop_mode("3");
   					}
   					
   					//更新促销规则明细
   					sellitem.getPop_rules().remove(kk);
   					kk--;
   		    	}
   		    }
   		}
	}
	
	protected boolean restoreBackupDiscount(OrderSellDetailBean sellitem,OrderSellPopBean poprule)
	{
		// Excluded grant details (mode 1, flag X) are zeroed. Otherwise giftallot becomes the
		// discount again, except that policy type 1 uses sale amount minus freight_amount, and
		// type 2 uses sale amount × freight_amount when that value is between 0 and 1 (100 × 0.8 =
		// 80). The detail returns to mode 0, and the method always returns true.
		if ("1".equalsIgnoreCase(poprule.getPop_mode()) && "X".equalsIgnoreCase(poprule.getPop_flag())) {
			poprule.setDiscount_amount(0);
			poprule.setGiftallot_amount(0);
			return true;
		}
	
		double zke = poprule.getGiftallot_amount();
		if ("1".equalsIgnoreCase(poprule.getPop_policy_type()) && 
			PrecisionUtils.doubleCompare(poprule.getFreight_amount(), 0, 2) >= 0) {
			zke = sellitem.getSale_amount() - poprule.getFreight_amount();
		} else if ("2".equalsIgnoreCase(poprule.getPop_policy_type()) && 
			PrecisionUtils.doubleCompare(poprule.getFreight_amount(), 0, 2) >= 0 && 
			PrecisionUtils.doubleCompare(poprule.getFreight_amount(), 1, 2) <= 0) {
			zke = sellitem.getSale_amount() * poprule.getFreight_amount();
		}
		poprule.setDiscount_amount(zke);
		poprule.setGiftallot_amount(0d);	
		poprule.setPop_mode("0");
		return true;
	}
	
	protected boolean compareEid(long eid, EventCalcRule rule,OrderMainBean calc_order)
	{
		//配置了套餐最佳方案时按规则比较,否则按照活动eid,eid大的优先
		if (!StringUtils.isEmpty(this.getCalcConfig().getCombobest_etype())) {
			// With combobest_etype set, the first rule of event eid found on any row is compared
			// with this rule by EventRuleUtils. Otherwise, or when no such rule is found, the
			// higher event id wins.
			EventCalcRule o1 = null;
			ROP: for (OrderSellDetailBean sellitem : calc_order.getSell_details()) {
				List<EventCalcRule> itemrules = sellitem.getPop_rules();
     			if (itemrules == null) continue;
				for (EventCalcRule r : itemrules) {
					if (r.getEvent().getEid() == eid) {
						o1 = r;
						break ROP;
					}
				}
			}
			
			if (o1 != null) return EventRuleUtils.getRuleUtils().compareEid(o1, rule,calc_order);
		}
	
		if (rule.getEvent().getEid() > eid) return true;
		return false;
	}


	/**
	 * ==================================== 市场活动统一计算接口 ==========================================
	 */
	protected boolean calcPromotion(OrderMainBean calc_order,CalcOutputBean calc_out) throws Exception{

		// 是否生成了活动项
		boolean havepop = false;
		
		// 计算活动剩余限量
		if((StringUtils.isEmpty(calc_order.getLimit_affirm()) || "SINGLE".equalsIgnoreCase(calc_out.getCalc_scene()) || "COLLECT".equalsIgnoreCase(calc_out.getCalc_scene())) && needLimitCheck(calc_order,"COLLECT")) {
	    	// Remaining limits are computed when needLimitCheck finds limits and the scene is
	    	// SINGLE or COLLECT, or the order has no prior affirm. Enterprise-wide limits are
	    	// computed first if some limit is not market-scoped, then market limits, and the order
	    	// is marked COLLECT.
	    	Map<String,String> limit_events = calc_order.getLimit_events();
	    	JSONArray consumers_grps = null;
	    	if(calc_order.getConsumers_data() != null) {
	    		consumers_grps = (JSONArray) calc_order.getConsumers_data().get("consumers_grps");
	    	}
			if(!calc_order.isLimit_onlyinmarket()) {
				// 非指定商圈计算,先计算整个企业的
				limit_events = LimitCheckPolicy.getInstance().calcRemainderLimit(null,calc_order.getEnt_id(), calc_order.getSale_date(), calc_order.getConsumers_id(), null, limit_events, consumers_grps);
			}
			// 指定商圈计算
			limit_events = LimitCheckPolicy.getInstance().calcRemainderLimit(null,calc_order.getEnt_id(), calc_order.getSale_date(), calc_order.getConsumers_id(), calc_order.getMarket(), limit_events, consumers_grps);
			calc_order.setLimit_events(limit_events);
			calc_order.setLimit_affirm("COLLECT");
		}
    	
		// 使用规则和积分场景下，先恢复返券标识
		if("USERULE".equalsIgnoreCase(calc_out.getCalc_scene()) || "GAIN".equalsIgnoreCase(calc_out.getCalc_scene())) {
			// USERULE and GAIN first put back grant discounts that are held in discount_rate.
			for(OrderSellDetailBean sellitem : calc_order.getSell_details()) {
				genGrantRestore(sellitem.getPop_details());
			}
		}
		
		// 根据活动规则排序
		List<Map<String, Object>> eventgrp = new ArrayList<>();
		// Builds eventgrp, the run order of distinct (event id, pri) pairs across all rows. Each
		// row's rules are sorted first and get a pop detail through addSellPopDetail in
		// EXIST_IGNORE mode.
		for(OrderSellDetailBean sellitem : calc_order.getSell_details()) {
			List<EventCalcRule> itemrules = sellitem.getPop_rules();
			if(itemrules == null) continue;
			EventRuleUtils.getRuleUtils().sortRules(itemrules,calc_order);
			for(EventCalcRule rule : itemrules) {
				// 品券关联不计算
                if(isUseRule(rule.getPolicy().getPgroup()) && !"SINGLE".equalsIgnoreCase(calc_out.getCalc_scene()) && !"USERULE".equalsIgnoreCase(calc_out.getCalc_scene())){
                    // Use rules are only calculated in the SINGLE and USERULE scenes.
                    continue;
                }
                
                OrderSellPopBean pop = CommonCalc.addSellPopDetail(rule,false,calc_order,sellitem,0.0,0.0,"EXIST_IGNORE");
                
                // Result-set (G) rules never run. Their detail is marked applied with flag G, and
                // the rule is used up.
                if("G".equalsIgnoreCase(rule.getItem().getJoinmode())){
                	if(pop!=null) {
                		pop.setPop_mode("0");
                		pop.setPop_flag("G");
                	}
                	rule.setUsed(true);
                    continue;
                }
                
                // VIP商品不参与VIP活动
				if("VIP".equalsIgnoreCase(rule.getPolicy().getPgroup()) && "NOVIP".equalsIgnoreCase(sellitem.getTermpopvip())) {
					// NOVIP rows never take VIP rules.
					if(pop!=null) {
						pop.setPop_mode("0");
					}
					rule.setUsed(true);
					continue;
				}
				
				// 如果是包装三品，过滤出所有折扣
				if("4".equalsIgnoreCase(sellitem.getFlag()) && (EventConstant.POLICY_DISCOUNT.containsKey(rule.getPolicy().getPgroup()) && (rule.getItem().getCodemode().endsWith("1") || rule.getItem().getCodemode().startsWith("1")))) {
					// Flag 4 rows, and flag D rows whose price mode is set and is neither 2 nor 5,
					// skip discount-group rules whose codemode begins or ends with 1.
					if(pop!=null) {
						pop.setPop_mode("0");
					}
					rule.setUsed(true);
					continue;
				}
				
                // 指定了价格方式且不为2、5时，过滤掉折扣
				if("D".equalsIgnoreCase(sellitem.getFlag()) && (EventConstant.POLICY_DISCOUNT.containsKey(rule.getPolicy().getPgroup()) && (rule.getItem().getCodemode().endsWith("1") || rule.getItem().getCodemode().startsWith("1")))) {
                	if(!StringUtils.isEmpty(rule.getItem().getPrcmode())) {
                		if(!"2".equals(rule.getItem().getPrcmode()) && !"5".equals(rule.getItem().getPrcmode())) {
                			if(pop!=null) {
                    			pop.setPop_mode("0");
                    		}
        					rule.setUsed(true);
        					continue;
                		}
                	}
				}
				
			    // 匹配计算场景
				if(!matchSecneEvent(calc_order, sellitem, rule, calc_out)) {
					continue;
				}
				
				// 积分计算时，已被排除的活动不再计算
				if("GAIN".equalsIgnoreCase(calc_out.getCalc_scene()) && pop != null && ("X".equalsIgnoreCase(pop.getPop_flag()) || "NOT_EXECUTED".equalsIgnoreCase(pop.getPop_event_billtype()))) {
					// In GAIN, rules already excluded (flag X or NOT_EXECUTED) are kept as used.
					rule.setUsed(true);
					continue;
				}
				
				// 需要重新计算
				if(rule.getRecalc()) rule.setUsed(false);
				
                // A new (event, pri) pair goes before the first entry it beats, or at the end. It
                // beats an entry when both are coupon-code events and the first payment carrying
                // either coupon type carries its own; when its pri is higher; at equal pri, when
                // its level is lower; at equal level in GAIN between POINTGAIN events, by a larger
                // single result-coupon amount, an equal amount and higher id, or a missing result
                // list for the entry; otherwise by compareEid. Entries with pri 300 and 100 plus a
                // new 200 give 300, 200, 100.
                boolean exist = false;
                // 判断活动是否已在集合中
                for(Map<String,Object> map : eventgrp){
                    long eid = (long) map.get("eid");
                    int pri = (int) map.get("pri");
                    if(eid == rule.getEvent().getEid() && pri == rule.getEvent().getPri()){
                        exist = true;
                        break;
                    }
                }
                if(!exist){
                    int index = -1;
                    // 根据先后顺序插入集合
                    for(Map<String,Object> map : eventgrp){
                        long eid = (long) map.get("eid");
                        int pri = (int) map.get("pri");
                        String etype = (String) map.get("etype");
                        int elevel = (int) map.get("elevel");
                        String pggroup = rule.getPolicy().getPgroup();
                        long pid = (long) map.get("pid");
                        
                        index++;
                        
                        // 两个活动都是优惠券类活动时，按付款中先出现的券类型决定先后
                        String mapcoptype = isYHMEtype(etype);
                        if(!StringUtils.isEmpty(mapcoptype)) {
                        	String rulecoptype = isYHMEtype(rule.getEvent().getEtype());
                        	if(!StringUtils.isEmpty(rulecoptype)) {
                        		
                        		String coptype = "";
                        		if(calc_order.getSell_payments() != null && calc_order.getSell_payments().size() > 0) {
                        			for(OrderSellPayBean pay : calc_order.getSell_payments()) {
                        				if(rulecoptype.equals(pay.getCoptype()) || mapcoptype.equals(pay.getCoptype())) {
                        					coptype = pay.getCoptype();
                        					break;
                        				}
                        			}
                        		}

                        		// 比较优先级
                        		if(coptype.equals(rulecoptype)) {
                        			// 如果当前规则优先级高
                        			exist = true;
                                    break;
                        		}
                        	}
                        }
                        
                        if(rule.getEvent().getPri() > pri){
                            exist = true;
                            break;
                        }else if(rule.getEvent().getPri() == pri){
                            if(rule.getEvent().getElevel() < elevel){
                                exist = true;
                                break;
                            }else if(rule.getEvent().getElevel() == elevel){
                            	// 积分计算时，积分活动之间按返券金额比较
                            	if("GAIN".equalsIgnoreCase(calc_out.getCalc_scene()) && rule.getEvent().getEgroup().equals("POINTGAIN") && pggroup.equals("POINTGAIN")){
                            		List<EvtResultCouponBean> result2 = EventRuleUtils.getRuleUtils().loadResultCoupon(calc_order.getEnt_id(),rule.getEvent().getEid(),rule.getPolicy().getPid());
                            		List<EvtResultCouponBean> result1 = EventRuleUtils.getRuleUtils().loadResultCoupon(calc_order.getEnt_id(),eid,pid);
                            		
                            		if(result1 != null){
                            			if(result1 != null && result2 != null && result1.size() == 1 && result2.size() == 1 && result2.get(0).getCop_je()>result1.get(0).getCop_je()){
                                			exist = true;
                                            break;
                                		}
                            		}else {
                            			exist = true;
                                        break;
                            		}
                            		
                            		if(result1 != null && result2 != null && result1.size() == 1 && result2.size() == 1 && PrecisionUtils.doubleCompare(result2.get(0).getCop_je(),result1.get(0).getCop_je(),4)==0 && rule.getEvent().getEid() > eid){
                            			exist = true;
                            			break;
                            		}
                            		continue;
                            	}
                            	if(!compareEid(eid, rule, calc_order)) continue;
                                exist = true;
                                break;
                            }
                        }
                    }
                    
                    Map<String,Object> map = new HashMap<String,Object>();
                    map.put("eid",rule.getEvent().getEid());
                    map.put("pri",rule.getEvent().getPri());
                    map.put("etype",rule.getEvent().getEtype());
                    map.put("elevel",rule.getEvent().getElevel());
                    map.put("pgroup",rule.getPolicy().getPgroup());
                    map.put("pid",rule.getPolicy().getPid());
                    if(!exist){
                        eventgrp.add(map);
                    }else{
                        eventgrp.add(index,map);
                    }
                }
			}
		}
		
        // In mode B collect runs, each event is calculated on a clone of the order. Only the
        // applied detail's mode and its discount (stored as freight_amount) are copied back, and
        // the clone is refreshed after every event.
        boolean coupon_online_calcmode = false;
        OrderMainBean cpop_order = calc_order;
        if ("B".equalsIgnoreCase(calc_out.getCalc_mode()) && "COLLECT".equalsIgnoreCase(calc_out.getCalc_scene())) {
            cpop_order = calc_order.clone();
            coupon_online_calcmode = true;
        }

        // 是否已计算赠品分摊
		boolean calcDzcmPA = false;
		// evtbreak is set when an event offers a choice between its policies. The loop then stops
		// at the next event, and checkComboPromotion handles the choice.
		boolean evtbreak = false;
		
		// 循环执行促销
		for(Map<String,Object> map : eventgrp) {
			long eid = (long) map.get("eid");
			int pri = (int) map.get("pri");
			String pgroup = (String) map.get("pgroup");

			// 针对所有商品进行判断
	   		for(int i = 0;i < calc_order.getSell_details().size(); i++) {
   		 		// The grant-exclusion check runs on every row before each event.
   		 		checkAeonGrantExclude(calc_out,calc_order.getSell_details().get(i));
	   		}

	   		// An etype contained in the string 90241 sets calc_result 8 unless it is already 3.
	   		if("90241".contains((String) map.get("etype")) && !"3".equals(calc_out.getCalc_result())){
	   			calc_out.setCalc_result("8");
	   		}
	   		
	   		// 按计算模式过滤活动
	   		if("7".equalsIgnoreCase(calc_out.getCalc_mode()) && !"PAYDISCOUNT".equalsIgnoreCase(pgroup) && !"PAYGAIN".equalsIgnoreCase(pgroup) && !"RANDOM".equalsIgnoreCase(pgroup) ||
	   			"8".equalsIgnoreCase(calc_out.getCalc_mode()) &&
   				!"90238,90239,90241".contains((String) map.get("etype")) ||
   				!"8".equalsIgnoreCase(calc_out.getCalc_mode()) &&
	   			!"3".equalsIgnoreCase(calc_out.getCalc_mode()) &&
	   			"90241".contains((String) map.get("etype")) ||
	   			!"4".equalsIgnoreCase(calc_out.getCalc_mode()) &&
	   			!"8".equalsIgnoreCase(calc_out.getCalc_mode()) &&
	   			!"3".equalsIgnoreCase(calc_out.getCalc_mode()) &&
	   			"90238,90239".contains((String) map.get("etype"))) {
	   			// Skipped by the mode filter (&& binds before ||). Mode 7 runs only PAYDISCOUNT,
	   			// PAYGAIN and RANDOM groups, and mode 8 only etypes contained in
	   			// 90238,90239,90241. 90241 runs only in modes 3 and 8, and 90238 and 90239 only in
	   			// modes 3, 4 and 8.
	   			continue;
	   		}

	   		// 运行的过程中，自动将其他促销的赠品和返劵进行锁定，不再进行重新计算
            if("COLLECT".equalsIgnoreCase(calc_out.getCalc_scene()) 
               &&(!(calcDzcmPA))&&!(EventConstant.POLICY_PREFE.containsKey(pgroup) 
               ||EventConstant.POLICY_VIP.containsKey(pgroup))){
                
            	// Before the first COLLECT event outside the PREFE and VIP groups, the scale and
            	// tag price adjustments are built once on the calculation order.
            	calcDzcmPA = true;

				if(!StringUtils.isEmpty(getCalcConfig().getItemflag_qtyrecalc())) buildDzcmGrantPA(cpop_order);
                
                // 促销锁定后重建标准销售单赠品分摊价
                buildZbTagGrantPA(cpop_order);
            }
	   		
            // In SINGLE and COLLECT, grant amounts are rebalanced before each event. Non-PREFE/VIP
            // events get positive giftallot amounts restored as discounts, PREFE/VIP events move
            // positive grant discounts back into giftallot, and grants whose configured pri
            // exceeds the event's pri are restored as well.
            if("SINGLE".equalsIgnoreCase(calc_out.getCalc_scene()) || "COLLECT".equalsIgnoreCase(calc_out.getCalc_scene())){
            	/**
            	 * 计算赠品促销前，先将其它赠品规则(如：返券、积分、其他赠品)分摊的金额加回
            	 */
            	for(int i = 0;i < cpop_order.getSell_details().size(); i++) {
            		OrderSellDetailBean sellitem = cpop_order.getSell_details().get(i);
                    List<OrderSellPopBean> pops = sellitem.getPop_details();
                    if(pops == null) continue;
                    boolean calc = false;
                    for(OrderSellPopBean poprule : pops) {
                        if(EventConstant.POLICY_GRANT.containsKey(poprule.getPop_policy_group())) {
                        	
                        	// 如果不是会员和营销不参与
                            if(!(EventConstant.POLICY_PREFE.containsKey(pgroup) || EventConstant.POLICY_VIP.containsKey(pgroup)) && PrecisionUtils.doubleCompare(poprule.getGiftallot_amount(),0,2) > 0) {
                            	calc = restoreBackupDiscount(sellitem, poprule);
                            } else if((EventConstant.POLICY_PREFE.containsKey(pgroup) || EventConstant.POLICY_VIP.containsKey(pgroup)) && PrecisionUtils.doubleCompare(poprule.getDiscount_amount(),0,2) > 0) {
                            	// 需要将自动分配额退回
                            	poprule.setGiftallot_amount(poprule.getDiscount_amount());
                            	poprule.setDiscount_amount(0);
                            	calc = true;
                            }
                            
                        }
                    }
                    if(calc) sellitem.countDiscount();
                }
            
            	/**
            	 * 计算赠品促销前，先将优先级更高的赠品规则分摊的金额加回
            	 */
            	for(int i = 0;i < cpop_order.getSell_details().size(); i++) {
            		OrderSellDetailBean sellitem = cpop_order.getSell_details().get(i);
                    if(sellitem.getPop_details() == null || sellitem.getPop_details().size() <= 0) continue;
                    boolean calc = false;
                    for(OrderSellPopBean poprule : sellitem.getPop_details()){
                        if(EventRuleUtils.getGrantGroups().contains(poprule.getPop_policy_group()) && MapUtils.getInteger(map, "pri") < EventRuleUtils.getGrantPri(poprule.getPop_policy_group())){
                            if(PrecisionUtils.doubleCompare(poprule.getGiftallot_amount(),0,2) > 0){
                                calc = restoreBackupDiscount(sellitem,poprule);
                            }
                        }
                    }
                    if(calc) sellitem.countDiscount();
                }
            }
            
        	// 如果活动已经结束,不进行下面的处理
            if(evtbreak) break;
            
            // 初始化活动并且将活动填入明细单
            for(int i = 0;i < cpop_order.getSell_details().size(); i++) {
            	
            	OrderSellDetailBean sellitem = cpop_order.getSell_details().get(i);
            	List<EventCalcRule> itemrules = sellitem.getPop_rules();
            	if(itemrules == null) continue;
            	EventCalcRule matchrule = null;
            	for(int j = 0; j < itemrules.size(); j++) {
            		EventCalcRule rule = itemrules.get(j);
            		// Only rules of the current (event, pri) pair run on each row.
            		if(eid == rule.getEvent().getEid() && pri == rule.getEvent().getPri()) {
            			
            			// 退货重算时跳过优惠券类活动和随机赠品
        				if("BACK".equals(calc_out.getBack_recalc())){
        					// BACK recalculations skip coupon-code events and RANDOM groups.
        					String rulecoptype = this.isYHMEtype(rule.getEvent().getEtype());
        					if(!StringUtils.isEmpty(rulecoptype) || "RANDOM".equalsIgnoreCase(pgroup)) {
        						continue;
        					}
        				}
            			
        				/*
        				 * B/A模式汇总计算时，只计算订单中有对应优惠码的活动
        				 */
        				if("B".equalsIgnoreCase(calc_out.getCalc_mode()) || "A".equalsIgnoreCase(calc_out.getCalc_mode())) {
		            		// In modes B and A for COLLECT, a rule runs only if it carries a
		            		// coupon code in cstr1 (on the item or its first ladder) and
		            		// getYHMCount finds at least one such code on the order.
		            		if("COLLECT".equalsIgnoreCase(calc_out.getCalc_scene())) {
		            			if(StringUtils.isEmpty(rule.getItem().getCstr1())) {
		            				if(rule.getLadders() == null || rule.getLadders().size() <= 0 || StringUtils.isEmpty(rule.getLadders().get(0).getCstr1())) {
				            			continue;
				            		}
		            			}
		            			
		            			String yhm = null;
		            			if(!StringUtils.isEmpty(rule.getItem().getCstr1())) {
		            				yhm = rule.getItem().getCstr1();
		            			}else {
		            				yhm =  rule.getLadders().get(0).getCstr1();
		            			}

	            				int yhmcount = -1;
	            				yhmcount = this.getYHMCount(yhm, cpop_order);
	            				
	            				// 优惠券个数等于0
	            				if(yhmcount <= 0){
	            					continue;
	            				}
		            		}
	        			}
        				
            			// Rules flagged randomcalc are not recalculated.
            			if(rule.getRandomcalc()) {
            				continue;
            			}
            			
            			// 同一活动的多个规则相邻且选择方式与场景匹配时，结束后续活动处理
	            		if(matchSceneSelMode(calc_out.getCalc_scene(), rule.getPolicy().getSelmode()) && ((j + 1 < itemrules.size() && itemrules.get(j + 1).getEvent().getEid() == rule.getEvent().getEid()) ||
	            				(j - 1) >= 0 && itemrules.get(j - 1).getEvent().getEid() == rule.getEvent().getEid())) {
	            			evtbreak = true;
	            		}else {
	            			// A rule runs only when it is unused and its gain-ness matches the
	            			// scene: gain rules run only in GAIN, and only they run there.
	            			matchrule = rule;
	            			
	            			// 只执行未使用的规则
	            			if(!rule.isUsed()) {
		            			// 是否执行积分
		            			if("GAIN".equalsIgnoreCase(calc_out.getCalc_scene()) ? isGainEvent(rule.getPolicy().getPgroup()) : !isGainEvent(rule.getPolicy().getPgroup())) {
		            				// 活动排除AEONGRANTYH时，将其优惠置为0
		            				if(!StringUtils.isEmpty(rule.getEvent().getIsexclusive()) && Utils.stringArrayContainsKey(rule.getEvent().getIsexclusive().split(","), "AEONGRANTYH", true)) {
		            					// An event that excludes the YH grant group zeroes that
		            					// group's details on the row and notes its bill id in the
		            					// description, adding the IGNORE= prefix once.
		            					for(OrderSellPopBean pop : sellitem.getPop_details()) {
		            						if("AEONGRANTYH".equals(pop.getPop_policy_group())) {
		            							pop.setDiscount_amount(0);
		            							pop.setGiftallot_amount(0);
		            							if(!StringUtils.isEmpty(pop.getPop_describe()) && pop.getPop_describe().indexOf(String.valueOf(rule.getEvent().getBillid())) < 0) {
		            								String msg = pop.getPop_describe()+";"+MessageSourceHelper.formatMessage("被[{0}]活动排除",new Object[]{rule.getEvent().getBillid()});
		            								String prex = "IGNORE=";
		            								if(msg.startsWith(prex)) prex = "";
		            								pop.setPop_describe(prex + msg);
		            							}
		            						}
		            					}
		            				}
		            				
		            				// 活动计算
		            				if(calcPromotion(rule,cpop_order,i,j,calc_out)) {
		            					// 生成了活动明细
		            					havepop = true;
		            				}
		            			}
	            			}
	            		}
            		}
            	}
            	
            	// 处理企业覆盖和互斥活动
	    		if(matchrule != null && (matchrule.getEvent().isCorpcover() || 
    				(!StringUtils.isEmpty(matchrule.getEvent().getIsexclusive()) && !"N".equalsIgnoreCase(matchrule.getEvent().getIsexclusive())))) {
	    			
    				// Once a corp-cover or exclusive rule has applied (detail mode 0), other
    				// events' rules on the row at the same level (when isExcByLevel) are excluded.
    				// This covers those named in its exclusive list by etype prefix, region or
    				// group, and, for corp cover, those with the same etype and level. Their
    				// unapplied details become mode 1 with flag X and bill type NOT_EXECUTED, and
    				// the rules are marked used.
    				OrderSellPopBean pop = CommonCalc.getSellPopDetail(matchrule,sellitem);
    				if(pop != null && "0".equals(pop.getPop_mode())) {
    				
		    			// 需要进行排除指定IEXCLUSIVE活动
		    			String[] exclusive = null;
		    			// An exclusive list that names POINTGAINBASE or 90261 also sets nojf on
		    			// the row.
		    			if(!StringUtils.isEmpty(matchrule.getEvent().getIsexclusive()) && !"N".equalsIgnoreCase(matchrule.getEvent().getIsexclusive())) {
	    					exclusive = matchrule.getEvent().getIsexclusive().split(",");
	    				}
		    			
		    			// 基数促销, 如果活动排除基数积分则单笔没有基数积分
		    			if(exclusive != null && (checkExclusiveContains(exclusive,"POINTGAINBASE",true) || checkExclusiveContains(exclusive,"90261",true))) {
		    				// 单笔排除基数积分
		    				sellitem.setNojf("Y");
		    			}
		    			
	    				// 循环所有活动，企业覆盖/级别覆盖
	    				for(int j = 0; j < itemrules.size(); j++) {
	    					EventCalcRule rule1 = itemrules.get(j);
	    					if(rule1.getEvent().getEid() != matchrule.getEvent().getEid()) {
	    						
	    						// 如果是需要按照级别来过,否则就是所有促销，不过级别
	    						if(!getCalcConfig().isExcByLevel() || rule1.getEvent().getElevel() == matchrule.getEvent().getElevel()) {
	    							// 去掉活动类型的后缀
	    							String etype = rule1.getEvent().getEtype();
		    						if(etype.indexOf("_") > 0) {
		    							etype = etype.split("_")[0];
		    						}
		    						
			    					// 当前匹配的规则排除了其他的活动
			    					if(exclusive != null && (checkExclusiveContains(exclusive,etype,rule1.getEvent().getRegion(),true) || 
			    							checkExclusiveContains(exclusive,rule1.getPolicy().getPgroup(),true))) {
			    						
			    						// 取出匹配规则对应的促销活动
			    						pop = CommonCalc.getSellPopDetail(rule1,sellitem);
			    						if(pop != null && !"0".equals(pop.getPop_mode())) {
									 		// 针对商品进行实际的处理标识，表示已经被排除掉
			    							pop.setPop_mode("1");
			    							pop.setPop_flag("X");
			    							pop.setPop_describe(pop.getPop_describe() + ";被["+matchrule.getEvent().getEid()+"]活动排除");
			    							pop.setPop_event_billtype("NOT_EXECUTED");
									 	}
			    						
			    						rule1.setUsed(true);
			    					}else if(matchrule.getEvent().isCorpcover() && 
			    							matchrule.getEvent().getEtype().equalsIgnoreCase(rule1.getEvent().getEtype()) && 
			    							matchrule.getEvent().getElevel() == rule1.getEvent().getElevel()) {
			    						
			    						// 取出匹配规则对应的促销活动
			    						pop = CommonCalc.getSellPopDetail(rule1,sellitem);
			    						if(pop != null && !"0".equals(pop.getPop_mode())) {
									 		// 针对商品进行实际的处理标识，表示已经被排除掉
			    							pop.setPop_mode("1");
			    							pop.setPop_flag("X");
			    							pop.setPop_describe(pop.getPop_describe() + ";被["+matchrule.getEvent().getEid()+"]活动排除");
			    							pop.setPop_event_billtype("NOT_EXECUTED");
									 	}
			    						rule1.setUsed(true);
			    					}
	    						}
	    					}
	    				}
    				}
	    		}
	    		
		    	// 将计算结果同步回原订单
	    		if(coupon_online_calcmode && matchrule != null) {
	    			OrderSellPopBean pop = CommonCalc.getSellPopDetail(matchrule,sellitem);
	    			if(pop != null && "0".equals(pop.getPop_mode())) {
	    				OrderSellDetailBean calc_item = calc_order.getSell_details().get(i);
	    				OrderSellPopBean calc_pop = CommonCalc.getSellPopDetail(matchrule,calc_item);
	    				if(calc_pop != null && calc_pop.getPop_event_id() == pop.getPop_event_id()) {
	    					calc_pop.setPop_mode(pop.getPop_mode());
	    					calc_pop.setFreight_amount(pop.getDiscount_amount());
	    				}
	    			}
	    		}
            }
            
	    	// 重新复制计算用订单
    		if(coupon_online_calcmode) {
    			cpop_order = calc_order.clone();
    		}
		}
		
		// SINGLE with quantity recalculation: for each qualifying discount, an E row not yet
		// recalculated gets qty = list_amount / unit price. The unit price is freight_amount or
		// price - discount / pop_qty. For example, price 10, list 20 and a discount of 4 on 2
		// units give 8, so qty becomes 2.5 and list_amount 25.
		if("SINGLE".equalsIgnoreCase(calc_out.getCalc_scene()) && !StringUtils.isEmpty(getCalcConfig().getItemflag_qtyrecalc())) {
			for(int i = 0;i < calc_order.getSell_details().size();i++) {
	    		OrderSellDetailBean sell = calc_order.getSell_details().get(i);
	    		
	    		// 按活动折扣重新计算数量
	    		if("E".equals(sell.getFlag()) && sell.getQtyrecalc() == 0) {
	    			List<OrderSellPopBean> pops = sell.getPop_details();
	    			if(pops != null) {
	    				
	    				for(OrderSellPopBean poprule : pops) {
	    					if(poprule != null && CommonCalc.isQtyrecalc(calcConfig.getItemflag_qtyrecalc(), poprule.getPop_event_type(), poprule.getPop_policy_type()) && PrecisionUtils.doubleCompare(poprule.getDiscount_amount(),0,2) > 0) {
		    		    		
	    		    		double zke = poprule.getFreight_amount();
	    		    		if(PrecisionUtils.doubleCompare(zke,0,2) <= 0) {
	    		    			zke = PrecisionUtils.doubleConvert(sell.getPrice() - PrecisionUtils.doubleConvert(poprule.getDiscount_amount() / poprule.getPop_qty()));
	    		    		}
	    		    		zke = PrecisionUtils.doubleConvert(sell.getList_amount() / zke,4);
	    		    		
	    		    		// 设定分摊后的结果
	    		    		sell.setQty(zke);
	    		    		sell.setQtyrecalc(1);
	    		    		sell.setQtyrecalc_evtid(poprule.getPop_event_id());
	    		    		
	    		    		// 重新计算应付=原价*数量
	    		    		sell.setList_amount(PrecisionUtils.doubleConvert(sell.getPrice() * sell.getQty()));
	    		        	}
	    				}
	    			}
	    		}
	    	}
		}
		
		// 运行的过程中，自动将其他促销的赠品和返劵进行锁定，不再进行重新计算
		if(!(calcDzcmPA)&&("SINGLE".equalsIgnoreCase(calc_out.getCalc_scene()) || 
                "COLLECT".equalsIgnoreCase(calc_out.getCalc_scene()))) {
			// If no event triggered them, the price adjustments are built once here at the end.
			calcDzcmPA = true;
            
			if(!StringUtils.isEmpty(getCalcConfig().getItemflag_qtyrecalc())) buildDzcmGrantPA(calc_order);
                
            // 促销锁定后重建标准销售单赠品分摊价格
            buildZbTagGrantPA(calc_order);
            
		}
		
		/*
		 * 检查组合促销
		 */
		if("SINGLE".equalsIgnoreCase(calc_out.getCalc_scene()) || "COLLECT".equalsIgnoreCase(calc_out.getCalc_scene())) {
			
			StringBuffer again = new StringBuffer();
			// checkComboPromotion may find choices, in which case the result is SELPOP and gifts,
			// except pays, gift rows and gain payments are cleared. It may instead find rules that
			// could not apply (again set), in which case the state is cleared and calcPromotion
			// runs again on the reduced rules.
			boolean selpop = checkComboPromotion(calc_order,calc_out.getCalc_scene(),again);
			
			// 如果使用捆绑规则
			if(selpop) {
				// 清除赠品和积分付款
				calc_out.setCalc_selpop("SELPOP");
				calc_out.setGifts(null);
				calc_out.setExcept_pays(null);
				
				clearGifts(calc_order);
				clearGainPays(calc_order);
			}else {
				calc_out.setCalc_selpop(null);
				
				// 需要重新计算
				if(!StringUtils.isEmpty(again.toString())) {
					// 清空赠品信息
					calc_out.setGifts(null);
					calc_out.setExcept_pays(null);
					clearCollectPromotion(calc_out.getCalc_mode(),calc_order);
					// 重新计算促销
					calcPromotion(calc_order,calc_out);
				}
			}
    		
    		// 恢复返券、赠品分摊的金额
    		for(int i = 0;i < calc_order.getSell_details().size(); i++) {
            	// Finally, grant, grant-group and RANDOM details with a positive giftallot are
            	// restored as discounts, and in BACK recalculations RANDOM details also become
            	// mode 0.
            	OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
                List<OrderSellPopBean> pops = sellitem.getPop_details();
                if(pops == null) continue;
                for(OrderSellPopBean poprule : pops) {
                	// 返劵，赠品，以及随机赠品需要退价格
                	if((EventConstant.POLICY_GRANT.containsKey(poprule.getPop_policy_group()) || 
                		EventRuleUtils.getGrantGroups().contains(poprule.getPop_policy_group()) ||
						"RANDOM".equalsIgnoreCase(poprule.getPop_policy_group())) 
                			&& PrecisionUtils.doubleCompare(poprule.getGiftallot_amount(),0,2) > 0) {
                        // 释放主单品的金额
                        restoreBackupDiscount(sellitem,poprule);
                        
                        // 退货重算时随机赠品不参与
                        if("BACK".equals(calc_out.getBack_recalc()) && "RANDOM".equalsIgnoreCase(poprule.getPop_policy_group())) {
                        	poprule.setPop_mode("0");
                        }
                	}
                }
    		}
		}
		
		// 计算剩余应付
		calc_order.calcRemainderPay();
		
		// True when any rule in this run produced a promotion detail.
		return havepop;
	}
	

	/*
	 * 电子秤商品：实际售价大于重算金额时，生成电子秤条码优惠
	 */
	protected void buildDzcmGrantPA(OrderMainBean calc_order) {
		// Only flag 5 rows with a positive recalculation amount are handled. The last qualifying
		// discount marks the row as recalculated and decides where a new detail is placed.
		for (int i = 0; i < calc_order.getSell_details().size(); i++) {
			OrderSellDetailBean sell = calc_order.getSell_details().get(i);
			/* 非电子秤商品\没有数量重算金额 */
			if (!"5".equals(sell.getFlag())
					|| PrecisionUtils.doubleCompare(sell.getQtyrecalc_amount(), 0d, 2) <= 0) {
				continue;
			}

			int popidx = -1;
			List<OrderSellPopBean> pops = sell.getPop_details();
			/* 查找参与数量重算的促销规则，记录最后一个的位置 */
			if (pops != null) {
				for (int j = 0; j < pops.size(); j++) {
					OrderSellPopBean poprule = pops.get(j);
					if (poprule == null
							|| !CommonCalc.isQtyrecalc(calcConfig.getItemflag_qtyrecalc(), poprule.getPop_event_type(),
									poprule.getPop_policy_type())
							|| PrecisionUtils.doubleCompare(poprule.getDiscount_amount(), 0d, 2) <= 0) {
						continue;
					}
					sell.setQtyrecalc(1);
					sell.setQtyrecalc_evtid(poprule.getPop_event_id());
					popidx = j;
				}
			}
			/* 实际成交金额 > 重算金额 */
			if (PrecisionUtils.doubleCompare(sell.getSale_amount(), sell.getQtyrecalc_amount(), 2) > 0) {
				// When the sale amount exceeds the recalculation amount, the difference becomes a
				// DZCMGRANTPA discount, placed after that discount or first; 10.35 against 10.00
				// gives 0.35.
				double je = PrecisionUtils.doubleConvert(sell.getSale_amount() - sell.getQtyrecalc_amount());
				if (pops == null) {
					pops = new ArrayList<>();
					sell.setPop_details(pops);
				}
				OrderSellPopBean pop = new OrderSellPopBean();
				pop.setPop_policy_group("DZCMGRANTPA");
				pop.setPop_policy_type("DZCMGRANTPA");
				pop.setPop_event_type("DZCMGRANTPA");
				pop.setPop_describe("电子秤条码优惠");
				pop.setPop_event_billid("0");
				pop.setDiscount_amount(je); // 实际售价-重算金额
				pop.setPop_mode("0");
				if (popidx < 0) {
					pops.add(0, pop);
				} else {
					pops.add(popidx + 1, pop);
				}
				sell.countDiscount();
				continue;
			}

			/* 未参与数量重算促销且售价小于重算金额时，把原价调整为重算金额 */
			if (popidx < 0 && PrecisionUtils.doubleCompare(sell.getSale_amount(), sell.getQtyrecalc_amount(), 2) < 0) {
				// Otherwise, with no qualifying discount and a sale amount below the recalculation
				// amount, list_amount is raised to it when the gap is at most 0.03, as with 10.02
				// against a list of 10.00.
				double fix = Math.abs(PrecisionUtils.doubleConvert(sell.getQtyrecalc_amount() - sell.getList_amount()));
				if (PrecisionUtils.doubleCompare(fix, 0.03d, 2) <= 0) /* 0.03元内才可以调整 */ {
					sell.setList_amount(sell.getQtyrecalc_amount());
					sell.countDiscount();
				}
				continue;
			}
		}
	}
	
	/*
	 * 商品标签组团购改价
	 */
	protected void buildZbTagGrantPA(OrderMainBean calc_order) {

		/* 是否匹配配置的经营单位 */
		boolean matchcorp = false;

		/* 处理经营单位 */
		if (!StringUtils.isEmpty(getCalcConfig().getZbcover_corp())) {
			// Applies only when the order's management unit, or the first row's when the order has
			// none, is listed in zbcover_corp.
			String[] ss = getCalcConfig().getZbcover_corp().split(",");
			String corp = calc_order.getMana_unit();
			if (StringUtils.isEmpty(corp) && calc_order.getSell_details().size() > 0) {
				corp = calc_order.getSell_details().get(0).getMana_unit();
			}
			if (!StringUtils.isEmpty(corp) && Utils.stringArrayContainsKey(ss, corp, true)) {
				matchcorp = true;
			}
		}

		if (!matchcorp) {
			return;
		}

		/* 处理明细行 */
		for (int i = 0; i < calc_order.getSell_details().size(); i++) {

			// Rows need a poptag and a positive recalculation amount.
			OrderSellDetailBean sell = calc_order.getSell_details().get(i);
			/* 没有商品标签或没有重算金额 */
			if (StringUtils.isEmpty(sell.getPoptag())
					|| PrecisionUtils.doubleCompare(sell.getQtyrecalc_amount(), 0d, 2) <= 0) {
				continue;
			}

			/* 售价大于重算金额，则生成改价优惠并放到正确位置 */
			if (PrecisionUtils.doubleCompare(sell.getSale_amount(), sell.getQtyrecalc_amount(), 2) > 0) {
				// A higher sale amount becomes a TAGSGRANTPA discount for the difference, inserted
				// after the last PREFE or VIP detail, or first if there is none.
				double je = PrecisionUtils.doubleConvert(sell.getSale_amount() - sell.getQtyrecalc_amount());
				OrderSellPopBean pop = new OrderSellPopBean();
				pop.setPop_policy_group("TAGSGRANTPA");
				pop.setPop_policy_type("TAGSGRANTPA");
				pop.setPop_event_type("TAGSGRANTPA");
				pop.setPop_describe("团购改价优惠");
				pop.setPop_event_billid("0");
				pop.setDiscount_amount(je); // 实际售价-重算金额
				pop.setPop_mode("0");

				/* 查找位置 */
				int popidx = -1;
				List<OrderSellPopBean> pops = sell.getPop_details();

				if (pops == null) {
					pops = new ArrayList<>();
					sell.setPop_details(pops);
				}

				/* 倒序查找 */
				for (int j = pops.size() - 1; j >= 0; j--) {
					OrderSellPopBean poprule = pops.get(j);

					/* 原规则有会员规则或预约规则，则放它的后面 */
					if (poprule != null && !StringUtils.isEmpty(poprule.getPop_event_type())
							&& (EventConstant.POLICY_PREFE.containsKey(poprule.getPop_policy_group())
									|| EventConstant.POLICY_VIP.containsKey(poprule.getPop_policy_group()))) {
						popidx = j;
						break;
					}
				}

				if (popidx < 0) {
					pops.add(0, pop);
				} else {
					pops.add(popidx + 1, pop);
				}
				sell.countDiscount();
				continue;
			}

			/* 售价小于重算金额，则从已有折扣中冲减差额 */
			if (PrecisionUtils.doubleCompare(sell.getSale_amount(), sell.getQtyrecalc_amount(), 2) < 0) {
				// A lower sale amount is taken out of the existing discounts in order until the
				// gap is used up, and each change is noted in the description. A gap of 3 against
				// discounts 2 and 5 leaves 0 and 4.
				double je = PrecisionUtils.doubleConvert(sell.getQtyrecalc_amount() - sell.getSale_amount());
				List<OrderSellPopBean> pops = sell.getPop_details();
				if (pops != null) {
					for (int j = 0; j < pops.size() && PrecisionUtils.doubleCompare(je, 0d, 2) > 0; j++) {
						OrderSellPopBean poprule = pops.get(j);
						if (poprule != null && PrecisionUtils.doubleCompare(poprule.getDiscount_amount(), 0d, 2) > 0) {
							double fix = Math.min(poprule.getDiscount_amount(), je);
							poprule.setDiscount_amount(poprule.getDiscount_amount() - fix);
							poprule.setPop_describe(
									poprule.getPop_describe() + ";团购改价减少折扣:" + PrecisionUtils.doubleConvert(fix) + "元");
							je = PrecisionUtils.doubleConvert(je - fix);
						}
					}
				}
				sell.countDiscount();
				continue;
			}
		}
	}
		
	/**
	 * 根据明细中的赠券占位生成计算规则，并为赠券明细补全seqno
	 */
	private List<EventCalcRule> genGrantPopRule(List<OrderSellPopBean> pop_details, List<EventCalcRule> rules,
			String pop_flag) {
		// Grant-group details not yet matched by seqno to a rule become new rules. Their seqno is
		// kept or generated through DataUtils.nvl with UniqueID, and pop_flag becomes N when the
		// argument is Y and Y otherwise. GRANT and YH grant details only receive a seqno.
		List<EventCalcRule> result = new ArrayList<>();
		if (pop_details != null && pop_details.size() > 0) {
			for (int i = 0; i < pop_details.size(); i++) {
				if (EventRuleUtils.getGrantGroups().contains(pop_details.get(i).getPop_policy_group())) {
					boolean isexsit = false;
					for (EventCalcRule rule : rules) {
						/* seqno非0且已存在于规则中的，不再生成 */
						if (pop_details.get(i).getPop_seqno() != 0
								&& pop_details.get(i).getPop_seqno() == rule.getItem().getSeqno()) {
							isexsit = true;
							break;
						}
					}
					
					if (!isexsit) {
						pop_details.get(i).setPop_seqno(
								DataUtils.nvl(pop_details.get(i).getPop_seqno(), UniqueID.getUniqueID()));
						result.add(new EventCalcRule(pop_details.get(i)));

						pop_details.get(i).setPop_flag(pop_flag.equalsIgnoreCase("Y") ? "N" : "Y");
					}
				} else if ("GRANT".equalsIgnoreCase(pop_details.get(i).getPop_policy_group())
						|| "AEONGRANTYH".equalsIgnoreCase(pop_details.get(i).getPop_policy_group())) {

					/* 都存入seqno-用来生成赠券 */
					pop_details.get(i).setPop_seqno(
							DataUtils.nvl(pop_details.get(i).getPop_seqno(), UniqueID.getUniqueID()));
				}
			}
			return result;
		}
		return result;
	}

	/* 赠券折扣还原 */
	private void genGrantRestore(List<OrderSellPopBean> pop_details) {
		// Grant-group details with a positive discount_rate, no discount amount and a price mode
		// other than 5 get the rate value moved back into discount_amount.
		if (pop_details != null && pop_details.size() > 0) {
			for (int i = 0; i < pop_details.size(); i++) {
				if (EventRuleUtils.getGrantGroups().contains(pop_details.get(i).getPop_policy_group())) {
					OrderSellPopBean pop = pop_details.get(i);
					if (PrecisionUtils.doubleCompare(pop.getDiscount_rate(), 0d, 2) > 0
							&& PrecisionUtils.doubleCompare(pop.getDiscount_amount(), 0d, 2) <= 0
							&& !"5".equals(pop.getPrcmode())) {
						pop.setDiscount_amount(pop.getDiscount_rate());
						pop.setDiscount_rate(0d);
					}
				}
			}
		}
	}
	
	protected boolean calcPromotion(EventCalcRule rule, OrderMainBean order, int sellindex, int ruleindex,
			CalcOutputBean calc_out) throws Exception {
		/* 获取器件对象 */
		String objname = "PromotionObject";
		// Chooses the calculator bean: PromotionObject_<group> in lower case, then
		// PromotionObject_<ptype>, then plain PromotionObject. Group PREFE looks up
		// PromotionObject_prefe, and an empty group falls back to the policy type.
		PromotionObjectIntf popobject = null;

		/* 先查找策略组别 */
		String group = rule.getPolicy().getPgroup();

		/* 没有组别，则用策略类型 */
		if (StringUtils.isEmpty(group)) {
			group = rule.getPolicy().getPtype();
		}

		/* 先根据组别找对应的器件 */
		String beanname = objname + "_" + group.toLowerCase();
		if (SpringBeanFactory.containsBean(beanname)) {
			popobject = SpringBeanFactory.getBean(beanname, PromotionObjectIntf.class);
		} else {
			group = rule.getPolicy().getPtype();
			beanname = objname + "_" + group.toLowerCase();
			if (SpringBeanFactory.containsBean(beanname)) {
				popobject = SpringBeanFactory.getBean(beanname, PromotionObjectIntf.class);
			} else {
				popobject = SpringBeanFactory.getBean(objname, PromotionObjectIntf.class);
			}
		}

		if (popobject == null) {
			throw new ServiceException("10000", "找不到策略计算对象:{0}", rule.getPolicy().getPtype());
		}

		// The bean receives this service's configuration before every call.
		popobject.setCalcConfig(getCalcConfig());

		// Events with pri below 3600 first restore discounts held in temp_amount for the two ZK
		// groups, then recount the rows and the remaining payable.
		if (rule.getEvent().getPri() < 3600) {
			/* 恢复暂存的折扣金额 */
			for (OrderSellDetailBean sellitem : order.getSell_details()) {
				List<OrderSellPopBean> pops = sellitem.getPop_details();
				for (int i = 0; pops != null && i < pops.size(); i++) {
					OrderSellPopBean pop = pops.get(i);
					if (("AEONGRANTZK".equalsIgnoreCase(pop.getPop_policy_group())
							|| "AEONCOUPONZK".equalsIgnoreCase(pop.getPop_policy_group()))
							&& PrecisionUtils.doubleCompare(pop.getTemp_amount(), 0d, 2) > 0) {
						pop.setDiscount_amount(pop.getTemp_amount());
						pop.setTemp_amount(0d);
					}
				}
				sellitem.countDiscount();
			}
			order.calcRemainderPay();
		}

		return popobject.calcPromotion(order, rule, sellindex, ruleindex, calc_out);
	}

	@Override
	public ServiceResponse calcsingle(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Entry point for the SINGLE scene; calc_mode defaults to 0.
		try {
			/* 输入验证 */
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}

			/* 设置默认语言信息 */
			if (!StringUtils.isEmpty(session.getLocale())) {
				// The session locale becomes the default message locale only on an SQLite store.
				FMybatisTemplate storage = getStorageOperations(FMybatisTemplate.class);
				try {
					if (storage.getDBType() == QueryExtractor.DBTYPE.SQLITE) {
						/* 仅仅在sqlite才需要设置 */
						MessageSourceHelper.getDefault().setDefaultLocale(session.getLocale());
						ServiceLogs.debuglog("sqlite", "set default language is: " + session.getLocale(),
								System.currentTimeMillis());
					}
				} finally {
					storage.destroy();
				}
			}

			/* 获取数据 */
			String calc_mode = jsonparam.getString("calc_mode");
			if (StringUtils.isEmpty(calc_mode)) {
				calc_mode = "0";
			}
			String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", false, null);
			String promotion_type = DataUtils.getJsonData(jsonparam, "promotion_type", false, "1111");
			OrderMainBean ordermain = StorageUtils
					.parseBeanObject((JSONObject) jsonparam.get("bill_detail"), OrderMainBean.class);
			ServiceResponse response = ServiceResponse.buildSuccess(null);

			setEntId(session.getEnt_id(), ordermain);

			CalcOutputBean out = doCalc(calc_mode, calc_billid, promotion_type, ordermain, "SINGLE", response);
			if (out.getBill_detail() != null) {

				/* 如果非调试，则剔除调试参数 */
				if (!"Y".equalsIgnoreCase(session.getDebug_status())) {
					// Outside debug, use-rule details without pop_policy_symbol are removed from
					// the returned rows, and the count per row is logged.
					List<OrderSellDetailBean> sells = out.getBill_detail().getSell_details();
					for (OrderSellDetailBean sell : sells) {
						if (sell.getPop_details() == null) {
							continue;
						}
						int n = 0;
						for (int i = 0; i < sell.getPop_details().size(); i++) {
							OrderSellPopBean pop = sell.getPop_details().get(i);
							if (isUseRule(pop.getPop_policy_group()) && !"Y".equalsIgnoreCase(session.getDebug_status())
									&& StringUtils.isEmpty(pop.getPop_policy_symbol())) {
								sell.getPop_details().remove(i);
								i--;
								n++;
							}
						}

						out.addPopLose("返回忽略收券规则:{0} 个", n);
					}
				}
			}

			// The enterprise's CALCLOG_DEBUG property turns on debug for the session after the
			// calculation and before pushPopLose builds the data.
			if ("Y".equalsIgnoreCase(PropertiesEvent.CALCLOG_DEBUG.getVal(session.getEnt_id()))) {
				session.setDebug_status("Y");
			}

			response.setData(out.pushPopLose(response));

			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}

	@Override
	public ServiceResponse calcsinglecombo(ServiceSession session, JSONObject jsonparam) throws Exception {

		// Forces mode 1 and delegates to calcsingle, which rejects a null request.
		if (jsonparam != null) {
			jsonparam.put("calc_mode", "1");
		}

		return calcsingle(session, jsonparam);
	}

	@Override
	public ServiceResponse calcoverall(ServiceSession session, JSONObject jsonparam) throws Exception {

		// Forces mode 0 and delegates to calc.
		if (jsonparam != null) {
			jsonparam.put("calc_mode", "0");
		}

		return calc(session, jsonparam);
	}

	@Override
	public ServiceResponse calcovercombo(ServiceSession session, JSONObject jsonparam) throws Exception {

		// Forces mode 1 and delegates to calc.
		if (jsonparam != null) {
			jsonparam.put("calc_mode", "1");
		}

		return calc(session, jsonparam);
	}

	@Override
	public ServiceResponse calclimitpay(ServiceSession session, JSONObject jsonparam) throws Exception {

		// Forces mode 2 and delegates to calc.
		if (jsonparam != null) {
			jsonparam.put("calc_mode", "2");
		}

		return calc(session, jsonparam);
	}

	@Override
	public ServiceResponse calcfinal(ServiceSession session, JSONObject jsonparam) throws Exception {

		// Forces mode 3 and delegates to calc.
		if (jsonparam != null) {
			jsonparam.put("calc_mode", "3");
		}

		return calc(session, jsonparam);
	}

	/*
	 * 将返回字段转换为明细优惠字段
	 */
	@Override
	public ServiceResponse calcsimpletag(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (jsonparam != null) {
			// Turns plain field names into pop_details:<name> entries after itemcode, so a,b
			// becomes itemcode,pop_details:a,pop_details:b. The trailing comma gives no extra
			// entry when split, and the defaults list the usual tag fields.
			String fields = jsonparam.getString("fields");
			String[] flds = !StringUtils.isEmpty(fields) ? fields.split(",")
					: new String[] { "pop_policy_type", "pop_describe", "pop_policy_memo", "pop_policy_tag",
							"discount_amount", "sta_date", "end_date", "pop_policy_group" };
			StringBuffer sb = new StringBuffer();
			sb.append("itemcode,");
			for (String s : flds) {
				sb.append("pop_details:" + s + ",");
			}
			jsonparam.put("fields", sb.toString());
		}
		return calcsimple(session, jsonparam);
	}
	
	@Override
	public ServiceResponse calcaeontag(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (jsonparam != null) {
			// Same rewrite, but the defaults lack pop_policy_group, and the result comes from the
			// variant that also sums vipzk.
			String fields = jsonparam.getString("fields");
			String[] flds = !StringUtils.isEmpty(fields) ? fields.split(",")
					: new String[] { "pop_policy_type", "pop_describe", "pop_policy_memo", "pop_policy_tag",
							"discount_amount", "sta_date", "end_date"};
			StringBuffer sb = new StringBuffer();
			sb.append("itemcode,");
			for (String s : flds) {
				sb.append("pop_details:" + s + ",");
			}
			jsonparam.put("fields", sb.toString());
		}
		return calcaeonsimple(session, jsonparam);
	}
	
	@Override
	public ServiceResponse getprefelist(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Lists PREFE-scope items for a unit, market, channel and date, with their poplsj as
		// sale_amount. Any missing input fails with 50004.
		FMybatisTemplate storage = null;
		try {
			/* 输入验证 */
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}

			if (StringUtils.isEmpty(jsonparam.getString("market"))) {
				return ServiceResponse.buildFailure(session, "50004", "{0} [{1}] is empty", "",
						"market");
			}

			if (StringUtils.isEmpty(jsonparam.getString("channel"))) {
				return ServiceResponse.buildFailure(session, "50004", "{0} [{1}] is empty", "",
						"channel");
			}

			if (StringUtils.isEmpty(jsonparam.getString("mana_unit"))) {
				return ServiceResponse.buildFailure(session, "50004", "{0} [{1}] is empty", "",
						"mana_unit");
			}

			if (StringUtils.isEmpty(jsonparam.getString("sale_date"))) {
				return ServiceResponse.buildFailure(session, "50004", "{0} [{1}] is empty", "",
						"sale_date");
			}

			storage = getStorageOperations(FMybatisTemplate.class);
			SqlSessionTemplate db = storage.getSqlSessionTemplate();

			Map<String, Object> map = new HashMapCase();
			map.put("ent_id", session.getEnt_id());
			map.put("corp_id", jsonparam.get("mana_unit"));
			// Slashes in the sale date become dashes before the query.
			map.put("saledate", ((String) jsonparam.get("sale_date")).replace("/", "-"));
			map.put("market", jsonparam.get("market"));
			map.put("channel", jsonparam.get("channel"));

			/* 获取活动范围内的商品 */
			List<Map<String, Object>> items = db.selectList(
					FMybatisTemplate.makeFullSqlStatement("event.calc", "select_PrefeEventScopeItem"), map);
			JSONArray array = new JSONArray();
			if (items != null && items.size() > 0) {
				for (Map<String, Object> item : items) {
					//同一商品只保留最后一条
					for (int i = 0; i < array.size(); i++) {
						// A later row for the same goods code replaces the earlier one, so the
						// last row per item wins.
						JSONObject json = array.getJSONObject(i);
						if (json.getString("itemcode").equals(item.get("goods_code"))){
							array.remove(i);
							break;
						}
					}
					
					JSONObject sell = new JSONObject();
					sell.put("itemcode", item.get("goods_code"));
					sell.put("sta_date", item.get("sta_date"));
					sell.put("end_date", item.get("end_date"));
					sell.put("sale_amount", PrecisionUtils.doubleConvert(Double.parseDouble(item.get("poplsj").toString()), 2));
					array.add(sell);
				}
			}

			ServiceResponse response = ServiceResponse.buildSuccess(null);
			JSONObject json = new JSONObject();
			json.put("sell_details", array);
			response.setData(json);

			return response;
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}


	@Override
	public ServiceResponse calcsimple(ServiceSession session,JSONObject jsonparam) throws Exception {
		try {
			
			if (session == null)return ServiceResponse.buildFailure(session, "50001");
			
			if (StringUtils.isEmpty(jsonparam))return ServiceResponse.buildFailure(session, "50003");
			
			// Uncached price check. The billno NOCACHED skips the stored-bill check and caching,
			// and an empty market, terminal or invoice number gets 0, 0 or 1.
			OrderMainBean ordermain = StorageUtils.parseBeanObject((JSONObject)jsonparam.get("bill_detail"),OrderMainBean.class);

			ServiceResponse response = ServiceResponse.buildSuccess(null);

			this.setEntId(session.getEnt_id(), ordermain);
				
			ordermain.setBillno("NOCACHED");
				
			if(StringUtils.isEmpty(ordermain.getMarket()))ordermain.setMarket("0");
			
			if(StringUtils.isEmpty(ordermain.getTerm_no()))ordermain.setTerm_no("0");
			
			if(StringUtils.isEmpty(ordermain.getTerm_invoiceno()))ordermain.setTerm_invoiceno(1L);
				
			CalcOutputBean out = this.doCalc("0", null, "1111", ordermain, "SINGLE", response);
			
			String fields = jsonparam.getString("fields");
			
			// Returns only the requested fields, by default itemcode and sale_amount, read by
			// reflection from the row bean. Each pop_details:<field> entry fills one object per
			// non-use-rule detail, so several such fields share objects by position;
			// pop_details:discount_amount plus pop_details:pop_describe give each detail object
			// both keys.
			String[] flds = !StringUtils.isEmpty(fields)?fields.split(","):new String[] {"itemcode","sale_amount"};
			
			JSONArray array = new JSONArray();
			
			for(OrderSellDetailBean sellitem : out.getBill_detail().getSell_details()) {
				JSONObject json = new JSONObject();
				for(String key:flds) {
					if(StringUtils.isEmpty(key))continue;
					if(key.toLowerCase().startsWith("pop_details:")) {
						key = key.split(":")[1];
						List<OrderSellPopBean> pops = sellitem.getPop_details();
						if(pops != null &&pops.size()>0) {
							if(!json.containsKey("pop_details"))json.put("pop_details", new JSONArray());
							JSONArray poparray = json.getJSONArray("pop_details");
							int n =0;
							for(int i=0;i<pops.size();i++) {
								OrderSellPopBean pop = pops.get(i);
								if(isUseRule(pop.getPop_policy_group()))continue;
								if(poparray.size()<=n)poparray.add(new JSONObject());
								JSONObject popjson = poparray.getJSONObject(n++);
								java.lang.reflect.Field fld = AbstractEntityBean.fetchDeclaredField(OrderSellPopBean.class,key);
								if(fld != null)popjson.put(key, fld.get(pop));
							}
						}
					}else {
						// Field names that yield no field are skipped.
						java.lang.reflect.Field fld = AbstractEntityBean.fetchDeclaredField(OrderSellDetailBean.class,key);
						if(fld != null)json.put(key, fld.get(sellitem));
					}
				}
				array.add(json);
			}
			
			JSONObject json = new JSONObject();
			
			json.put("sell_details", array);
			
			response.setData(json);
		
			return response;
			
		}catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(),
					ex.getMessage(), ex.getErrorArgs());
		}
		
	}
	
	
	@Override
	public ServiceResponse calcaeonsimple(ServiceSession session,JSONObject jsonparam) throws Exception {
		
		try {
			
			if (session == null)return ServiceResponse.buildFailure(session, "50001");
			
			if (StringUtils.isEmpty(jsonparam))return ServiceResponse.buildFailure(session, "50003");
			
			OrderMainBean ordermain = StorageUtils.parseBeanObject((JSONObject)jsonparam.get("bill_detail"),OrderMainBean.class);

			ServiceResponse response = ServiceResponse.buildSuccess(null);

			this.setEntId(session.getEnt_id(), ordermain);
				
			ordermain.setBillno("NOCACHED");
				
			// Market keeps its value or takes 0 through DataUtils.nvl, while terminal and invoice
			// number are always overwritten.
			ordermain.setMarket(DataUtils.nvl(ordermain.getMarket(),new String[] {"0"}));
				
			ordermain.setTerm_no("0");
			
			ordermain.setTerm_invoiceno(1L);
				
			CalcOutputBean out = this.doCalc("0", null, "1111", ordermain, "SINGLE", response);
			
			String fields = jsonparam.getString("fields");
			
			String[] flds = !StringUtils.isEmpty(fields)?fields.split(","):new String[] {"itemcode","sale_amount"};
			
			JSONArray array = new JSONArray();
				
			for(OrderSellDetailBean sellitem : out.getBill_detail().getSell_details()) {
				
				JSONObject json = new JSONObject();
				
				double vipzk = 0D;
				
				for(String key:flds) {
				
					if(StringUtils.isEmpty(key))continue;
					
					if(key.toLowerCase().startsWith("pop_details:")) {
						
						key = key.split(":")[1];
						
						List<OrderSellPopBean> pops = sellitem.getPop_details();
						
						if(pops != null &&pops.size()>0) {
							
							if(!json.containsKey("pop_details"))json.put("pop_details", new JSONArray());
							
							JSONArray poparray = json.getJSONArray("pop_details");
							
							int n =0;
							
							for(int i=0;i<pops.size();i++) {
								
								OrderSellPopBean pop = pops.get(i);
								
								if(isUseRule(pop.getPop_policy_group()))continue;
								
								if(poparray.size()<=n)poparray.add(new JSONObject());
								
								JSONObject popjson = poparray.getJSONObject(n++);
								
								java.lang.reflect.Field fld = AbstractEntityBean.fetchDeclaredField(OrderSellPopBean.class,key);
								
								if(fld != null)popjson.put(key, fld.get(pop));
								
							}
							
						}
						
					}else {
						
						java.lang.reflect.Field fld = AbstractEntityBean.fetchDeclaredField(OrderSellDetailBean.class,key);
						
						if(fld != null)json.put(key, fld.get(sellitem));
						
					}
					
				}
				
				// vipzk sums the discounts of non-use-rule details with event type 90233 or 90234.
				List<OrderSellPopBean> pops = sellitem.getPop_details();
				
				if(pops != null &&pops.size()>0) {
					
					for(int i=0;i<pops.size();i++) {
						
						OrderSellPopBean pop = pops.get(i);
						
						if(isUseRule(pop.getPop_policy_group()))continue;
							
						if("90233".equals(pop.getPop_event_type())||"90234".equals(pop.getPop_event_type()))vipzk+=pop.getDiscount_amount();						
						
					}
					
				}
				
				json.put("vipzk", vipzk);
				
				array.add(json);
				
			}
			
			JSONObject json = new JSONObject();
			
			json.put("sell_details", array);
			
			response.setData(json);
		
			return response;
			
		}catch (ServiceException ex) {
			
			getLogger().error(ex.getMessage(), ex);
			
			return ServiceResponse.buildFailure(session, ex.getErrorCode(),ex.getMessage(), ex.getErrorArgs());
			
		}
	}
	
	
	public boolean ishgoCoupon(OrderSellPopBean popdet) {
		// True only for the COUPONUSE and PROMOTION groups.
		if(!"COUPONUSE".equalsIgnoreCase(popdet.getPop_policy_group()) && !"PROMOTION".equalsIgnoreCase(popdet.getPop_policy_group())) {
			return false;
		}
		return true;
	}
	
	@Override
	public ServiceResponse calcsimpleCoupon(ServiceSession session,JSONObject jsonparam) throws Exception {
		
		try {
			
			if (session == null)return ServiceResponse.buildFailure(session, "50001");
			
			if (StringUtils.isEmpty(jsonparam))return ServiceResponse.buildFailure(session, "50003");
			
			OrderMainBean ordermain = StorageUtils.parseBeanObject((JSONObject)jsonparam.get("bill_detail"),OrderMainBean.class);

			ServiceResponse response = ServiceResponse.buildSuccess(null);

			this.setEntId(session.getEnt_id(), ordermain);
				
			// Market is always 0 here, unlike calcsimple, which keeps a given market.
			ordermain.setBillno("NOCACHED");
				
			ordermain.setMarket("0");
				
			ordermain.setTerm_no("0");
			
			ordermain.setTerm_invoiceno(1L);
				
			CalcOutputBean out = this.doCalc("0", null, "1111", ordermain, "SINGLE", response);
			
			String fields = jsonparam.getString("fields");
			
			String[] flds = !StringUtils.isEmpty(fields)?fields.split(","):new String[] {"pop_details:pop_policy_type","pop_details:pop_describe","pop_details:pop_policy_memo","pop_details:pop_policy_tag","pop_details:pop_event_id"};
			
			JSONArray array = new JSONArray();
			
			List<Long> list_hgocoupon=new ArrayList<>();
			
			// Produces one JSON object per pop detail, cloned from the row's plain fields. Pop
			// fields are filled only for COUPONUSE or PROMOTION details, and the event ids of
			// those details are collected.
			for(OrderSellDetailBean sellitem : out.getBill_detail().getSell_details()) {
				
				JSONObject json = new JSONObject();
				
				for(String key:flds) {
					
					if(StringUtils.isEmpty(key))continue;
					
					if(!key.toLowerCase().startsWith("pop_details:")) {
						
						java.lang.reflect.Field fld = AbstractEntityBean.fetchDeclaredField(OrderSellDetailBean.class,key);
						
						if(fld != null)json.put(key, fld.get(sellitem));
						
					}
					
				}
				
				List<OrderSellPopBean> pops = sellitem.getPop_details();
				
				if(pops != null &&pops.size()>0) {
					
					for(int i=0;i<pops.size();i++) {
						
						OrderSellPopBean pop = pops.get(i);
						
						JSONObject popjson = json.clone();
							
						for(String key:flds) {
							
							if(key.toLowerCase().startsWith("pop_details:")) {
								
								key = key.split(":")[1];
								
								if (ishgoCoupon(pop)){
									
									list_hgocoupon.add(Long.valueOf(pop.getPop_event_id()));
									
									java.lang.reflect.Field fld = AbstractEntityBean.fetchDeclaredField(OrderSellPopBean.class,key);
									
									if(fld != null)popjson.put(key, fld.get(pop));
								}
								
							}
						}
						
						array.add(popjson);
					}
					
				}
				
			}
			
			// The collected events are loaded once. For etypes 90237_... or 91261_..., the coupon
			// type is the part after coupon_ when present and the second part otherwise, so
			// 90237_coupon_05 and 90237_05 both give 05. A yhname, when present, replaces the
			// description.
			if (list_hgocoupon.size()>0){
				
				List<Map<String, Object>> hgoeventlist = getEventList(session.getEnt_id(),list_hgocoupon);
				
				for (Object event : array) {
					
					JSONObject json = (JSONObject)event;

					// Objects without pop_event_id, such as those for non-coupon details, are left
					// unchanged.
					if(!json.containsKey("pop_event_id"))continue;
					
					long pop_event_id = json.getLongValue("pop_event_id");
					
					Map<String,Object> eventinfo = findevent(pop_event_id,hgoeventlist);
					
					if (eventinfo!=null){
						String etype = eventinfo.get("etype").toString();
						String yhname = eventinfo.containsKey("yhname")?eventinfo.get("yhname").toString():"";
						String s[] = etype.split("_");
						if (s.length > 1 && (s[0].equalsIgnoreCase("90237") || s[0].equalsIgnoreCase("91261"))){
							String couponType;
							if (s[1].equalsIgnoreCase("coupon")){
								couponType = s[2];
							}
							else{
								couponType = s[1];
							}
							json.put("coupontype", couponType);
							if (!StringUtils.isEmpty(yhname)){
								json.put("pop_describe", yhname);
							}
						}
					}					
				}
			}
			
			JSONObject json = new JSONObject();
			json.put("sell_details", array);
			
			response.setData(json);
		
			return response;
			
		}catch (ServiceException ex) {
			
			getLogger().error(ex.getMessage(), ex);
			
			return ServiceResponse.buildFailure(session, ex.getErrorCode(),ex.getMessage(), ex.getErrorArgs());
			
		}
	}
	
	private Map<String, Object> findevent(long pop_event_id,List<Map<String, Object>> hgoeventlist) {
		
		// Ids are compared as strings, so the match does not depend on the numeric type of eid.
		for(Map<String, Object> map:hgoeventlist) {
			if (map.get("eid").toString().equalsIgnoreCase(String.valueOf(pop_event_id))){
				return map;
			}
		}
		
		return null;
		
	}
	
	private List<Map<String, Object>> getEventList(long ent_id,List<Long> list_hgocoupon) {

		// Reads the m$events table for the given ids of this enterprise, and the storage is
		// destroyed afterwards.
		Criteria criteria  = Criteria.where("ent_id").is(ent_id).and("eid").in(list_hgocoupon);
		
		Query query  = new Query(criteria);
		
		FMybatisTemplate storage = getStorageOperations(FMybatisTemplate.class);
		
		try {
			return storage.select(query,"m$events");
		} finally {
			storage.destroy();
		}
	}

	@Override
	public ServiceResponse calcaffirm(ServiceSession session, JSONObject jsonparam) throws Exception {
		
       try {
			
			if (session == null)return ServiceResponse.buildFailure(session, "50001");
			
			if (StringUtils.isEmpty(jsonparam))return ServiceResponse.buildFailure(session, "50003");
			
			String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", false, null);
			
			// type 0 checks and locks the limits; any other value releases them.
			String type = jsonparam.containsKey("type")?jsonparam.get("type").toString():null;

			ServiceResponse response = ServiceResponse.buildSuccess(null);
						
			CalcOutputBean out = this.doCalcAffirm(calc_billid, type, response);

			response.setData(out.pushPopLose(response));
				
			return response;
			
		}catch (ServiceException ex) {			
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(),ex.getMessage(), ex.getErrorArgs());			
		}
	}


	
	//订单暂存并限量校验处理
	public CalcOutputBean doCalcAffirm(String calc_billid,String type,ServiceResponse response)throws Exception{
		//参数校验
		if(StringUtils.isEmpty(calc_billid)) {
			//50004,"{0}[{1}为空]"
			throw new ServiceException("50004","{0} [{1}] is empty",new Object[] {"","calc_billid"});
		}
		if(StringUtils.isEmpty(type)) {
			throw new ServiceException("50004","{0} [{1}] is empty",new Object[] {"","type"});
		}  
		//参数判断
		OrderMainBean calc_order = null; 
		// Works on the cached order of an earlier calculation. Exchange orders are recalculated
		// first, and an order with open choices is refused. When limits apply, they are checked
		// (type 0) or released, and the cache is updated either way.
		StringBuffer cache_timestamp = new StringBuffer();
		//获取缓存订单
		Object obj = getOrderCacheData(calc_billid,cache_timestamp);
		if(obj==null) {
			throw new ServiceException("88888","[{0}] \u8ba2\u5355\u8ba1\u7b97\u6570\u636e\u4e0d\u5b58\u5728!",new Object[] {calc_billid});
		}
		calc_order = (OrderMainBean)(obj);
		boolean isextjjg = false;
		//判断订单关联的原始小票号防止对同一小票重复换购
		if(!StringUtils.isEmpty(calc_order.getOriginal_billno())) {
			//订单持久化对象
			OrderSaveService ordersave =  OrderSaveImpl.getInstance();
			// Exchange orders (original_billno set) get their rules and original rows rebuilt as
			// in doCalc, with limit state reset, then are recalculated in mode 4 and the COLLECT
			// scene.
			CalcOutputBean output = new CalcOutputBean();
			calc_order.setLimit_affirm(null);
			calc_order.setLimit_events(null);
			calc_order.setLimit_onlyinmarket(true);
			//重复记账判断
			if(StringUtils.isEmpty(calc_billid) && !"NOCACHED".equalsIgnoreCase(calc_order.getBillno()) &&
					!"0".equalsIgnoreCase(calc_order.getBillno()) && ordersave.checkOrderExist(calc_order.getEnt_id(),calc_order.getBillno(),calc_order.getMarket())){
				throw new ServiceException("99999","[{0}]\u8ba2\u5355\u5df2\u5b58\u5728,\u4e0d\u80fd\u91cd\u590d\u8bb0\u8d26!",new Object[] {calc_order.getBillno()});
			}
			for(int i=0;i<calc_order.getSell_details().size();i++) {
				OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
				sellitem.setRowno(i+1);
				//勾选了换购标志
				if("B".equals(sellitem.getFlag()) && sellitem.getOrderrule() == null) {
					String billno = sellitem.getItemcode();
					if(sellitem.getItemcode().indexOf("-")>0) billno = "@SYJH" + billno;
					//必须要存在的原订单,否则不能换购
					//查询原单信息
					OrderMainBean ord = ordersave.loadOrder(calc_order.getEnt_id(), billno, false, calc_order.getMarket());
					if(ord == null) {
						//无法找到订单,则不能换购
						sellitem.setItemname(null);
						sellitem.setPoptag("\u573a\u5916\u6362\u8d2d\u539f\u8ba2\u5355["+sellitem.getItemcode()+"]\u4e0d\u5b58\u5728!");
						throw new ServiceException("10000",sellitem.getPoptag(),new Object[0]);
					}else {
						//订单存在,不能同一订单换购2次
						List<OrderMainBean> lst = ordersave.getOrderHistoryByOriginal(calc_order.getEnt_id(), sellitem.getItemcode(), "1",calc_order.getMarket());
						// An original bill that was already exchanged leaves the row without an
						// order rule and only sets its poptag text.
						if(lst!=null && lst.size()>0) {
							//同一原订单已换购,不能再次换购
							sellitem.setItemname(null);
							sellitem.setPoptag("\u573a\u5916\u6362\u8d2d\u539f\u8ba2\u5355\u5df2\u7ecf\u6362\u8d2d,\u4e0d\u80fd\u518d\u6b21\u6362\u8d2d!");
						}else {
							//查找原订单各商品行的促销规则
							for(OrderSellDetailBean sell:ord.getSell_details()) {
								List<OrderSellPopBean> pops=sell.getPop_details();
								if(pops == null) continue;
								List<Long> poplist=new ArrayList<Long>();
								for(OrderSellPopBean pop:pops) {
									poplist.add(pop.getPop_seqno());
								}
								//按原订单行的促销序号查找促销规则
								if(poplist!=null && poplist.size() > 0) {
									List<EventCalcRule> itemrules = doSearchItemPopRule(ord,sell ,poplist, output);
									sell.setPop_rules(itemrules);
								}
							}
							sellitem.setItemname("\u573a\u5916\u6362\u8d2d\u539f\u8ba2\u5355["+ord.getBillno()+"]");
							sellitem.setOrderrule(ord);
						}
					}
				} else {
					//标志9的行补充名称
					if("9".equals(sellitem.getFlag()) && StringUtils.isEmpty(sellitem.getItemname())) {
						String name = doSearchYhmName(calc_order, sellitem);
						if(StringUtils.isEmpty(name)){
							sellitem.setItemname(null);
						}else{
							sellitem.setItemname(name);
						}
					}
					//参与促销的商品行查找促销规则
					if(isJoinPromotion(sellitem)){
						List<EventCalcRule> itemrules = null;
						//已有促销规则则直接使用
						if(sellitem.getPop_rules() != null){
							itemrules = sellitem.getPop_rules();
						}else{
							String policygroups = null;
							// Special items search COUPONUSE_03 plus POINTGAINBASEPOINTGAIN on
							// invoice type 4, or COUPONUSE_03 plus POINTGAINBASE otherwise, as
							// inclusion groups in mode 4. Other items exclude COUPONUSE and
							// POINTUSE.
							if(isSpecialItem(calc_order, sellitem)){
								//只查找指定政策组
								if ("4".equalsIgnoreCase(calc_order.getInvoice_type())) {
									policygroups="COUPONUSE_03,POINTGAINBASEPOINTGAIN";
								} else {
									policygroups="COUPONUSE_03,POINTGAINBASE";
								}
								//返回指定政策组的4级规则
								itemrules = doSearchSpecifiedItemPopRule("4",calc_order,sellitem,calc_order.getSell_payments(),output, null,policygroups.split(","));
								sellitem.setFinduserule(true);
							}else{
								//排除指定政策组
								policygroups="COUPONUSE,POINTUSE";
								//返回除政策组外其它类型的4级规则
								itemrules = doSearchAllItemPopRuleByExclude("4",calc_order,sellitem,calc_order.getSell_payments(),output, null,policygroups.split(","));
								sellitem.setFinduserule(false);
							}
						}
						sellitem.setPop_rules(itemrules);
					}
				}
			}
			String extcode=null;
			for(int i=0;i<calc_order.getSell_details().size();i++) {
				OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
				//勾选了换购标志
				if(!"B".equals(sellitem.getFlag())) {
					if(StringUtils.isEmpty(sellitem.getOriginal_billno()) && !"9".equalsIgnoreCase(sellitem.getFlag())
							&&  ! "8".equalsIgnoreCase(sellitem.getFlag()))
						extcode = sellitem.getItemcode();
					continue;
				}
				String billno = sellitem.getItemcode();
				if(sellitem.getItemcode().indexOf("-")>0) billno = "@SYJH" + billno;
				ordersave.loadOrder(calc_order.getEnt_id(), billno, false, calc_order.getMarket());
				//使用场外换购单的原小票号记账
				calc_order.setOriginal_billno( sellitem.getItemcode());
				//将原订单商品行加入当前订单
				if(sellitem.getOrderrule()!=null) {
					List<OrderSellDetailBean> items = sellitem.getOrderrule().getSell_details();
					for(OrderSellDetailBean sell:items) {
						sell.setOriginal_billno( sellitem.getItemcode());
						calc_order.getSell_details().add(sell);
						isextjjg = true;
					}
				}
			}
			
			// A mixed basket with non-exchange items fails, as in doCalc.
			if(isextjjg) {
				if(!StringUtils.isEmpty(extcode)) {
					throw new ServiceException("10000","["+extcode+"]\u4e0d\u662f\u6362\u8d2d\u5546\u54c1!",new Object[0]);
				}
				
			}
			//清理原先的促销计算数据
			clearCollectPromotion("4",calc_order);
			//重新计算促销
			output.setCalc_scene("COLLECT");
			//调用促销计算
			calcPromotion(calc_order, output);
		}
		// An order still holding an unchosen optional promotion cannot be affirmed.
		if(this.checkComboPromotion(calc_order, "COLLECT", null)) {
			throw new ServiceException("50000","[{0}]\u8ba2\u5355\u6709\u4efb\u9009\u4fc3\u9500\u672a\u9009\u62e9!",new Object[] {calc_billid});
		}
		//初始化返回参数
		CalcOutputBean output = new CalcOutputBean();
		// calc_result 0 means no limit problem, and it is returned at once when no limits apply.
		output.setCalc_result("0");
		//此处判断订单后面是否要执行限量锁量操作
		if(!needLimitCheck(calc_order, "COLLECT")) {
			//不需要执行限量校验代码
			return output;
		}
		try {
			if("0".equals(type)) {
				//订单校验
				String billno = calc_order.getBillno() ;
				//临时使用计算单号进行限量校验
				calc_order.setBillno(calc_billid);
				// The limit pool checks using the calc_billid as bill number, and the bill number
				// is restored afterwards. A non-null result means a limit failed.
				OrderMainBean ord = LimitCheckPool.getDiscountLimitPool().checkPromotionLimit(calc_order, "COLLECT", null);
				calc_order.setBillno(billno);
				if(ord != null) {
					//恢复原订单号
					ord.setBillno(billno);
					//限量校验失败
					output.setCalc_result("1");
					// The failed order is trimmed to rows with mode X details, keeping only those
					// details, and is returned with calc_result 1.
					for(int i=0;i<ord.getSell_details().size();i++) {
						OrderSellDetailBean sell = ord.getSell_details().get(i);
						boolean invalid = false;
						List<OrderSellPopBean> pops = sell.getPop_details();
						if(pops != null) {
							for(int j=0;j<pops.size();j++) {
								if(!"X".equalsIgnoreCase(pops.get(j).getPop_mode())) {
									pops.remove(j);j--;
								}else {
									invalid = true;
								}
							}
						}
						if(!invalid) {
							ord.getSell_details().remove(i);i--;
						}
					}
					//返回更改明细后的订单
					output.setBill_detail(ord.clearCalcCacheData());
				}else {
					//更新缓存,标记成已经限量校验
					calc_order.setLimit_affirm("AFFIRM");
					// On success the order is marked AFFIRM and stored again, without the appended
					// original rows of an exchange.
					if(isextjjg) {
						boolean havechk = true;
						for(int i=0;i<calc_order.getSell_details().size();i++) {
							OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
							if(!StringUtils.isEmpty(sellitem.getOriginal_billno())) {
								//移除原单行，减少缓存数据大小
								calc_order.getSell_details().remove(i);i--;
							}else if(!"B".equals(sellitem.getFlag())) {
								havechk = false;
							}
						}
					}
					calc_billid = this.setOrderCacheData(calc_billid, calc_order.clone(), cache_timestamp);
					if(StringUtils.isEmpty(calc_billid)) {
						throw new ServiceException("10000","\u8ba2\u5355\u9650\u91cf\u72b6\u6001\u7f13\u5b58\u5931\u8d25!",new Object[0]);
					}
				}
			}else {
				//订单清理
				LimitCheckPolicy.getInstance().clearPromotionLimit(calc_order.getEnt_id(),calc_billid,calc_order.isLimit_onlyinmarket());
				//更新缓存,去掉限量标记
				calc_order.setLimit_affirm(null);
				// Releasing clears the limit records for this calc_billid and the AFFIRM mark,
				// then stores the order again without appended original rows.
				if(isextjjg) {
					boolean havechk = true;
					for(int i=0;i<calc_order.getSell_details().size();i++) {
						OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
						if(!StringUtils.isEmpty(sellitem.getOriginal_billno())) {
							//移除原单行，减少缓存数据大小
							calc_order.getSell_details().remove(i);i--;
						}else if(!"B".equals(sellitem.getFlag())) {
							havechk = false;
						}
					}
				}
				calc_billid = this.setOrderCacheData(calc_billid, calc_order.clone(), cache_timestamp);
				if(StringUtils.isEmpty(calc_billid)) {
					throw new ServiceException("10000","\u8ba2\u5355\u9650\u91cf\u72b6\u6001\u7f13\u5b58\u5931\u8d25!",new Object[0]);
				}
			}
		}catch(Exception ex) {
			// Any failure in this block, including a ServiceException, is reported as 50000
			// carrying the original message.
			getLogger().error(ex.getMessage(),ex);
			//限量异常,以正常异常返回
			throw new ServiceException("50000","\u9650\u91cf\u8ba1\u7b97\u5f02\u5e38:{0}!",new Object[] {ex.getMessage()});
		}
		return output;
	}
	
	// 前置限量校验后置限量校验
	@Override
	public ServiceResponse limitcheck(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		try {
			// 参数校验
			if (session == null)
				return ServiceResponse.buildFailure(session, "50001");
			if(StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session,"50003");
			}
			//返回对象
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			// Dispatches on limit_method. checkPromotionLimit uses the gain pool for GAIN and the
			// discount pool otherwise, and returns the order only when the pool gives one back.
			// The other methods are clearPromotionLimit, affirmPromotionLimit and
			// calcRemainderLimit; any other value fails with 50000.
			String limit_method = jsonparam.getString("limit_method");
			if("checkPromotionLimit".equalsIgnoreCase(limit_method)) {
				//前置锁量校验
				OrderMainBean calc_order = jsonparam.getObject("calc_order", OrderMainBean.class);
				String scene = jsonparam.getString("scene");
				String market = jsonparam.getString("market");
				OrderMainBean ord = null;
				if("GAIN".equalsIgnoreCase(scene)) {
					//GAIN场景使用赠送限量池
					ord = LimitCheckPool.getGainLimitPool().checkPromotionLimit(calc_order, scene, market);
				}else {
					//其它场景使用折扣限量池
					ord = LimitCheckPool.getDiscountLimitPool().checkPromotionLimit(calc_order, scene, market);
				}
				if(ord != null) {
					JSONObject json = new JSONObject();
					//返回校验后的订单
					json.put("calc_order", ord);
					response.setData(json);
				}
			}else if("clearPromotionLimit".equalsIgnoreCase(limit_method)) {
				//后置清理校验
				long ent_id = jsonparam.getLong("ent_id");
				String calc_billid = jsonparam.getString("calc_billid");
				LimitCheckPolicy.getInstance().clearPromotionLimit(ent_id,calc_billid,true);
			}else if("affirmPromotionLimit".equalsIgnoreCase(limit_method)) {
				long ent_id = jsonparam.getLong("ent_id");
				String calc_billid = jsonparam.getString("calc_billid");
				String billno = jsonparam.getString("billno");
				//确认限量
				LimitCheckPolicy.getInstance().affirmPromotionLimit(ent_id,calc_billid,billno,true);
			}else if("calcRemainderLimit".equalsIgnoreCase(limit_method)) {
				//计算剩余额度
				String limit_mode = jsonparam.getString("limit_mode");
				long ent_id = jsonparam.getLong("ent_id");
				Date sale_date = jsonparam.getDate("sale_date");
				String consumers_id = jsonparam.getString("consumers_id");
				String market = jsonparam.getString("market");
				JSONArray consumers_grps = jsonparam.getJSONArray("consumers_data");
				Map<String,String> limit_events = (Map<String,String>) jsonparam.getObject("limit_events", Map.class);
				limit_events = LimitCheckPolicy.getInstance().calcRemainderLimit(limit_mode,ent_id,sale_date,consumers_id,market,limit_events,consumers_grps);
				if(limit_events != null) {
					JSONObject json = new JSONObject();
					//返回剩余额度信息
					json.put("limit_events", limit_events);
					response.setData(json);
				}
			}else {
				throw new ServiceException("50000","limit_method is valid",new Object[0]);
			}
			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(),ex.getMessage(), ex.getErrorArgs());
		}	
	}
	
	/**
	 * 字符截取超出长度的部分
	 * @param msg 截取字符串
	 * @param len 截取长度
	 * @return 处理后的字符串
	 */
	public String truncateMessage(String msg,int len) {
		// Cuts the message to len characters, so abcdef with 3 gives abc; msg must not be null.
		if (msg.length() > len) return msg.substring(0, len);
		return msg;
	}
	
	/**
	 * 按COLLECT场景计算订单促销
	 */
	@Override
	public ServiceResponse cpfsave(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 参数校验
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}

		// COLLECT calculation with promotion type 1111 and the request's calc_mode, which doCalc
		// rejects outside 0 to 8.
		try {
			// 取得计算模式 calc_mode
			String calc_mode = jsonparam.getString("calc_mode");
			// 获取促销缓存号
			String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", false,  null);

			OrderMainBean ordermain = StorageUtils
					.parseBeanObject((JSONObject)jsonparam.get("bill_detail"), OrderMainBean.class);

			// 检查输入参数
			if (ordermain == null) {
				// 传入信息不全
				return ServiceResponse.buildFailure(session, "50000", "{0} is invalid",
						new Object[] { "bill_detail" });
			}

			ServiceResponse response = ServiceResponse.buildSuccess(null);

			// 设置默认企业
			setEntId(session.getEnt_id(), ordermain);

			CalcOutputBean out = doCalc(calc_mode, calc_billid, "1111", ordermain, "COLLECT", response);

			// 推送被中断的积分信息
			response.setData(out.pushPopLose(response));

			return response;
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}

	}

	@Override
	public ServiceResponse getpromlist(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Returns an event's scope entries grouped by codemode. A missing event_id, mana_unit or
		// sale_date fails with 50004.
		FMybatisTemplate storage = null;
		
		try {
			// 参数校验
			if (session == null)
				return ServiceResponse.buildFailure(session, "50001");
			if(StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session,"50003");
			}
			if(StringUtils.isEmpty(jsonparam.getString("event_id"))) {
				return ServiceResponse.buildFailure(session, "50004","{0} [{1}] is empty",new Object[] {"","event_id"});
			}
			if(StringUtils.isEmpty(jsonparam.getString("mana_unit"))) {
				return ServiceResponse.buildFailure(session, "50004","{0} [{1}] is empty",new Object[] {"","mana_unit"});
			}
			if(StringUtils.isEmpty(jsonparam.getString("sale_date"))) {
				return ServiceResponse.buildFailure(session, "50004","{0} [{1}] is empty",new Object[] {"","sale_date"});
			}
			
			storage = getStorageOperations(FMybatisTemplate.class);
			SqlSessionTemplate db = storage.getSqlSessionTemplate();

			Map<String, Object> map = new HashMapCase();
			map.put("ent_id",session.getEnt_id());
			map.put("event_id",jsonparam.get("event_id"));
			map.put("corp_id",jsonparam.get("mana_unit"));
			map.put("saledate",((String)jsonparam.get("sale_date")).replace("/", "-"));
			List<Map<String,Object>> items = db.selectList(FMybatisTemplate.makeFullSqlStatement("event.calc", "select_EventScopelist"), map);
			
			String ojoinmode=null;
			String ocodemode=null;
			String ncodemode=null;
			String njoinmode=null;
			JSONArray array = new JSONArray();	
			JSONObject jsnlist = new JSONObject();
			JSONObject json = new JSONObject();
			Map<String,Object> lists = new HashMapCase();
			// Rows are grouped by consecutive codemode values, so the query order decides the
			// groups. Each group is written under its codemode with a named array and its
			// joinmode; goods codes A and B followed by brand X give goods [A, B] under 0000000001
			// and brand [X] under 0000001000. A codemode not in the list gets only joinmode, and a
			// codemode that appears again later replaces its earlier group.
			if(items!=null&&items.size()>0){
				String codelist = "";
				for(Map<String,Object> item:items){
					ncodemode = item.get("codemode").toString();
					njoinmode = item.get("joinmode").toString();
					JSONObject departlist = new JSONObject();
					JSONObject joinmode = new JSONObject();
					ServiceResponse response = null;
					if(StringUtils.isEmpty(ocodemode)){
						ocodemode = ncodemode;
						ojoinmode = item.get("joinmode").toString();
					}else{
						//编码模式变化时输出上一组
						if(!ocodemode.equals(ncodemode)){
							if("0000000001".equals(ocodemode))
								jsnlist.put("goods", array);
							else if("0000000010".equals(ocodemode))
								jsnlist.put("counter", array);
							else if("0000000100".equals(ocodemode))
								jsnlist.put("gz", array);
							else if("0000001000".equals(ocodemode))
								jsnlist.put("brand", array);
							else if("0000010000".equals(ocodemode))
								jsnlist.put("cate", array);
							else if("0000100000".equals(ocodemode))
								jsnlist.put("supplier", array);
							else if("0001000000".equals(ocodemode))
								jsnlist.put("contract", array);
							else if("0010000000".equals(ocodemode))
								jsnlist.put("klm", array);
							else if("0100000000".equals(ocodemode))
								jsnlist.put("poptag", array);
							else if("1000000000".equals(ocodemode))
								jsnlist.put("barcode", array);
							else if("0000000101".equals(ocodemode))
								jsnlist.put("combo1", array);
							else if("0010000100".equals(ocodemode))
								jsnlist.put("combo2", array);
							
							jsnlist.put("joinmode", ojoinmode);
							json.put(ocodemode, jsnlist);
							jsnlist = new JSONObject();
							// The next group starts with this row's codemode and joinmode.
							ocodemode = ncodemode;
							ojoinmode = njoinmode;
							array = new JSONArray();
						}						
					}
					JSONObject obj1 = new JSONObject();
					obj1.put("code", item.get("code"));
					array.add(obj1);
				}
				// The last group is written after the loop.
				if("0000000001".equals(ncodemode))
					jsnlist.put("goods", array);
				else if("0000000010".equals(ncodemode))
					jsnlist.put("counter", array);
				else if("0000000100".equals(ncodemode))
					jsnlist.put("gz", array);
				else if("0000001000".equals(ncodemode))
					jsnlist.put("brand", array);
				else if("0000010000".equals(ncodemode))
					jsnlist.put("cate", array);
				else if("0000100000".equals(ncodemode))
					jsnlist.put("supplier", array);
				else if("0001000000".equals(ncodemode))
					jsnlist.put("contract", array);
				else if("0010000000".equals(ncodemode))
					jsnlist.put("klm", array);
				else if("0100000000".equals(ncodemode))
					jsnlist.put("poptag", array);
				else if("1000000000".equals(ncodemode))
					jsnlist.put("barcode", array);
				else if("0000000101".equals(ncodemode))
					jsnlist.put("combo1", array);
				else if("0010000100".equals(ncodemode))
					jsnlist.put("combo2", array);
				
				jsnlist.put("joinmode", njoinmode);
				json.put(ncodemode, jsnlist);
			}
			
			ServiceResponse response = ServiceResponse.buildSuccess(null);
			response.setData(json);
			return response;

		} finally {
			if (storage != null)
				storage.destroy();
		}
		
	}
}
