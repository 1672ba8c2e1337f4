/*
 * Answers which point-gain and VIP discount rules apply to each goods item for each member type,
 * given a channel, an optional member type and an optional sale date. custrights strips its own
 * keys from the request and loads member types through getCustTypeList. It then fetches goods from
 * the goods search service and, for every goods item, builds a one-line trial order with
 * getGoodsData. PromotionImpl is asked for matching rules once per member type. Matched rules are
 * copied onto a clone of the goods row, getRateDesc describes tiered point rates, and getData
 * reads goods fields with defaults or a required-field error.
 */
package com.calnotor.omp.event.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.ReportServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.omp.event.component.PromotionImpl;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.mongodb.BasicDBObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public class EventReportServiceImpl extends ReportServiceImpl implements EventReportService {

	
	private static final String SEARCH_GOODS = "mdm.goods.search";

	private static final String SEARCH_CUST = "ocm.info.custtype.search";

	@Override
	public ServiceResponse custrights(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		// StringUtils.isEmpty on an object only catches null here, so an empty JSONObject passes
		// on to the channel check, which then fails.
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		SimpleDateFormat datefmt = new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String custtype = null;
		String channel_id = null;
		// channel_id is mandatory; channel_id, custtype and sale_date are removed from jsonparam
		// so only the remaining keys are sent as the goods search query.
		if(jsonparam.containsKey("channel_id")) {
			channel_id = jsonparam.getString("channel_id");
			jsonparam.remove("channel_id");
			if(jsonparam.containsKey("custtype")) {
				custtype = jsonparam.getString("custtype");
				jsonparam.remove("custtype");
			}
			Date sale_date=null;
			if(jsonparam.containsKey("sale_date")) {
				// The date must match yyyy-MM-dd HH:mm:ss or a ParseException leaves the method;
				// without sale_date the rules are matched for the current time.
				sale_date = datefmt.parse(jsonparam.getString("sale_date"));
				jsonparam.remove("sale_date");
			}else {
				sale_date = new Date();
			}
			
			Map<String, String> custTypeList = getCustTypeList(session.getEnt_id(),custtype);
			// A null map means the member type service has no URI; an empty map means no type
			// matched the given code.
			if(custTypeList==null||custTypeList.size()<=0) {
				return ServiceResponse.buildFailure(session, "10000","没有找到匹配的会员类型!");
			}
			ServiceResponse response =RestClientUtils.getRestUtils().sendRequest(session, SEARCH_GOODS, jsonparam.toJSONString());
			JSONObject result = new JSONObject();
			JSONArray array = new JSONArray();
			String policygroups = "POINTGAINBASE,VIP,POINTGAIN";
			String eventtypes = "XX";
			CalcOutputBean output = new CalcOutputBean();
			JSONArray goodsList =  ((JSONObject) response.getData()).getJSONArray("item_business");
			// An empty goods list still succeeds, but datalist is only set when there was at least
			// one goods item.
			if(goodsList.size()>0) {
				for(int i=0;i<goodsList.size();i++) {
					// Each goods item gets its own trial order with billno "0", mana_unit and
					// market "001" and a single line of quantity 1.
					OrderMainBean calc_order = new OrderMainBean();
					calc_order.setEnt_id(session.getEnt_id());
					calc_order.setBillno("0");
					calc_order.setMana_unit("001");
					calc_order.setMarket("001");
					calc_order.setChannel(channel_id);
					calc_order.setSale_date(sale_date);
					OrderSellDetailBean sellitem = getGoodsData(session.getEnt_id(), goodsList.getJSONObject(i));
					List<OrderSellDetailBean> sell_details = new ArrayList<OrderSellDetailBean>();
					sell_details.add(sellitem);
					calc_order.setSell_details(sell_details);
					// The same calc_order is reused for every member type, with only its consumer
					// type changed. Each type gets a fresh clone of the goods row, so fields set
					// for one type do not leak into another. Row order follows HashMap iteration
					// and is not fixed.
					for(String ct:custTypeList.keySet()) {
						JSONObject row = goodsList.getJSONObject(i).clone();
						calc_order.setConsumers_type(ct);
						// output is shared across all calls; the policy groups split into
						// POINTGAINBASE, VIP and POINTGAIN.
						List<EventCalcRule> itemrules = PromotionImpl.getInstance().doSearchItemPopRule("0", calc_order, sellitem, null, output, true, null, eventtypes, policygroups.split(","));
						// Rows are added only when at least one rule matched, so a goods item with
						// no rules for any member type is left out.
						if(itemrules!=null&&itemrules.size()>0) {
							// jf_ and zk_ values already on the goods row are cleared, so only
							// values from the matched rules appear.
							row.remove("jf_billtype");
							row.remove("jf_billno");
							row.remove("jf_rate");
							row.remove("zk_billtype");
							row.remove("zk_billno");
							row.remove("zk_rate");
							for(int j=0;j<itemrules.size();j++) {
								// If several rules match the same group and type, the last one
								// wins. The point rate is the reciprocal of poplsj rounded to two
								// places, e.g. poplsj 4 gives 0.25; a zero stays 0 instead of
								// being divided.
								if(itemrules.get(j).getEvent().getEgroup().equals("POINTGAINBASE")&&itemrules.get(j).getEvent().getEtype().equals("90261")) {
									double jfrate = itemrules.get(j).getItem().getPoplsj();
									row.put("jf_billno", itemrules.get(j).getEvent().getBillid());
									row.put("jf_billtype", itemrules.get(j).getEvent().getBilltype());
									if(jfrate!=0) {
										jfrate = PrecisionUtils.doubleConvert(PrecisionUtils.div(1,jfrate), 2);
									}
									row.put("jf_rate", jfrate);
									// Only for bill type 7002111 are the tiers in poplsjfdff
									// turned into jf_rate_desc.
									if(itemrules.get(j).getEvent().getBilltype().equals("7002111")) {
										row.put("jf_rate_desc", getRateDesc(itemrules.get(j).getItem().getPoplsjfdff()));
									}
								}
								if(itemrules.get(j).getEvent().getEgroup().equals("VIP")&&itemrules.get(j).getEvent().getEtype().equals("90233")) {
									row.put("zk_billno", itemrules.get(j).getEvent().getBillid());
									// Unlike jf_rate, zk_rate is poplsj as is, with no reciprocal.
									row.put("zk_rate", itemrules.get(j).getItem().getPoplsj());
									row.put("zk_billtype", itemrules.get(j).getEvent().getBilltype());
								}
							}
							row.put("custtype", ct);
							row.put("custtype_name", custTypeList.get(ct));
							array.add(row);
						}
					}
				}	
				result.put("datalist", array);
				// total_results counts (goods item, member type) rows, not goods items.
				result.put("total_results", array.size());
			}else {
				result.put("total_results", array.size());
			}
			return ServiceResponse.buildSuccess(result);
		}else {
			return ServiceResponse.buildFailure(session, "10000","渠道不能为空!");
		}
	
	}
	
	
	/**
	 * Returns ctcode to ctname for member types whose ctpurpose is not "3", optionally narrowed to
	 * one ctcode; returns null when SEARCH_CUST has no service URI.
	 */
	private Map<String,String> getCustTypeList(long ent_id,String custtype) throws Exception{
		String cust_serviceid = RestClientUtils.getRestUtils().queryServiceURI(SEARCH_CUST);
		if(!StringUtils.isEmpty(cust_serviceid)) {
			JSONObject param = new JSONObject();
			// BasicDBObject("$nin","3") serialises as {"$nin":"3"}, a Mongo-style exclusion filter
			// sent in the request body.
			BasicDBObject query = new BasicDBObject("$nin","3");
			param.put("ctpurpose", query);
			if(!StringUtils.isEmpty(custtype)) {
				param.put("ctcode", custtype);
			}
			ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(ent_id, SEARCH_CUST, param.toJSONString());
			JSONArray array = ((JSONObject) response.getData()).getJSONArray("custtype");
			Map<String,String> result = new HashMap<String,String>();
			for(int i=0;i<array.size();i++) {
				// A repeated ctcode keeps the last name.
				result.put(array.getJSONObject(i).getString("ctcode"), array.getJSONObject(i).getString("ctname"));
			}		
			return result;
		}
		return null;
	}
	
	/**
	 * Maps one goods row to a single sell line with row number 1 and quantity 1. item_code and
	 * item_name are required and make getData throw ServiceException, which escapes custrights.
	 */
	private OrderSellDetailBean getGoodsData(long ent_id,JSONObject goodsRows) throws Exception {
		OrderSellDetailBean result = new OrderSellDetailBean();
		result.setRowno(1);
		result.setItemcode(getData(goodsRows, "item_code", true,""));
		result.setItemname(getData(goodsRows, "item_name", true,""));
		result.setBarcode(getData(goodsRows, "barcode",false, ""));
		result.setFlag("1");
		result.setGz(getData(goodsRows, "gz_code",false, ""));
		result.setMana_unit(getData(goodsRows, "jygs",false, ""));
		result.setMarket(getData(goodsRows, "org_code",false, ""));
		// org_code fills both market and contract.
		result.setContract(getData(goodsRows, "org_code",false, ""));
		result.setBrand(getData(goodsRows, "brand_code",false, ""));
		result.setCategory(getData(goodsRows, "cat_code",false, ""));
		result.setUnitcode(getData(goodsRows, "unit",false, ""));
		result.setSupplier(getData(goodsRows, "vendor_id",false, ""));
		result.setQty(1);
		// A missing sale_price is treated as 0.
		result.setPrice(Double.parseDouble(getData(goodsRows, "sale_price",false, "0")));
		return result;
	}
	
	// Builds a description of the tiered point rates; returns null if the levels cannot be parsed
	private String getRateDesc(String jfRateLevel) throws Exception {
		String result = null;
		try {
			// Expects a JSON array of objects with lower_disc and rate. Each tier becomes a
			// lower_disc and 1/rate pair joined with semicolons, e.g. lower_disc 0.8 and rate 2
			// give a rate of 0.5. An empty array also yields null.
			JSONArray arr = JSONArray.parseArray(jfRateLevel);
			if(!StringUtils.isEmpty(arr)&&arr.size()>0) {
				for(int i=0;i<arr.size();i++) {
					JSONObject row = arr.getJSONObject(i);
					Double jfrate = PrecisionUtils.doubleConvert(PrecisionUtils.div(1,row.getDoubleValue("rate")),2);
					// The first tier starts the string; each later tier is prefixed with ";".
					if(StringUtils.isEmpty(result)) {
						result = "折扣率>=:"+row.getString("lower_disc")+","+"积分率:"+String.valueOf(jfrate);
					}else {
						if(!StringUtils.isEmpty(result)) {
							result=result.concat(";");
						}
						result = result.concat("折扣率>=:").concat(row.getString("lower_disc")).concat(",").concat("积分率:").concat(String.valueOf(jfrate));
					}
				}
			}
			return result;
		}catch(Exception ex) {
			return null;
		}
		
	}
	
	/**
	 * Returns the value as a string when the key is present and its value is neither null nor an
	 * empty string. Otherwise it throws ServiceException code 10000 if checknull is set, else
	 * returns defaultVal.
	 */
	protected String getData(JSONObject param, String key, boolean checknull,String defaultVal) throws Exception {

		if (param.containsKey(key) && !StringUtils.isEmpty(param.get(key))) {
			return param.getString(key); 
		} else if (checknull) {
			throw new ServiceException("10000", "【{0}】 is Null", key);
		}

		return defaultVal;
	}

}
