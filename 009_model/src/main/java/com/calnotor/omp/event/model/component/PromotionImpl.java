/*
 * Answers two promotion queries through MyBatis statements. getprefelist lists promotional sale
 * prices per item for a market, channel, mana_unit and sale date. getprintpricetag returns
 * price-tag rows for given goods on an effective date. Both first check the session and the
 * required request keys, returning failure code 50001, 50003, or 50004 naming the missing key.
 * They then take an FMybatisTemplate, run one selectList with a HashMapCase parameter map and
 * destroy the template in a finally block.
 */
package com.calnotor.omp.event.model.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.event.model.intf.PromotionService;

import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("calnotor.omp.event.promotion")
public class PromotionImpl extends BasicComponent implements PromotionService {
	
	/**
	 * Configured value sent to select_printpricetag as channelid.
	 */
	private String priceTagChannelId;
	
	public String getPriceTagChannelId() {
		return priceTagChannelId;
	}
	public void setPriceTagChannelId(String priceTagChannelId) {
		this.priceTagChannelId = priceTagChannelId;
	}
	
	@Override			
	public ServiceResponse getprefelist(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		FMybatisTemplate storage = null;
		
		try {
			
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			
			// Spring's StringUtils.isEmpty(Object) is true only for null or an empty String, so
			// here it checks for null; an empty object passes and fails next on market.
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
			
			if (StringUtils.isEmpty(jsonparam.getString("market"))) {
				return ServiceResponse.buildFailure(session, "50004", "{0} [{1}] is empty", "", "market");
			}
			
			if (StringUtils.isEmpty(jsonparam.getString("channel"))) {
				return ServiceResponse.buildFailure(session, "50004", "{0} [{1}] is empty", "", "channel");
			}
			
			if (StringUtils.isEmpty(jsonparam.getString("mana_unit"))) {
				return ServiceResponse.buildFailure(session, "50004", "{0} [{1}] is empty", "", "mana_unit");
			}
			
			if (StringUtils.isEmpty(jsonparam.getString("sale_date"))) {
				return ServiceResponse.buildFailure(session, "50004", "{0} [{1}] is empty", "", "sale_date");
			}
			
			// Storage is taken only after validation, so an early failure has nothing to release.
			storage = getStorageOperations(FMybatisTemplate.class);
			
			SqlSessionTemplate db = storage.getSqlSessionTemplate();
			
			Map<String,Object> map = new HashMapCase();
			
			map.put("ent_id", session.getEnt_id());
			// The request's mana_unit is sent as corp_id, and sale_date has its slashes replaced
			// by dashes.
			map.put("corp_id", jsonparam.get("mana_unit"));
			map.put("saledate", ((String)jsonparam.get("sale_date")).replace("/", "-"));
			map.put("market", jsonparam.get("market"));
			map.put("channel", jsonparam.get("channel"));
			
			List<Map<String,Object>> items = db.selectList(FMybatisTemplate.makeFullSqlStatement("event.calc","select_PrefeEventScopeItem"),map);
			
			JSONArray array = new JSONArray();
			
			if (items != null && items.size()>0) {
				for (Map<String,Object> item : items) {
					// Keeps one entry per goods_code: an earlier entry with the same code is
					// removed before the new one is appended, so the last row for a code wins and
					// moves to the end. Rows A, B, A give [B, A] with the second A's dates and
					// price.
					for (int i = 0; i < array.size(); i ++) {
						JSONObject json = array.getJSONObject(i);
						if (json.getString("itemcode").equals(item.get("goods_code"))) {
							array.remove(i);
							break;
						}
					}
					JSONObject sell = new JSONObject();
					sell.put("itemcode",item.get("goods_code"));
					sell.put("sta_date", item.get("sta_date"));
					sell.put("end_date", item.get("end_date"));
					// poplsj must be present, since toString on a missing value throws; the parsed
					// number goes through PrecisionUtils.doubleConvert with 2.
					sell.put("sale_amount", PrecisionUtils.doubleConvert(Double.parseDouble(item.get("poplsj").toString()),2));
					array.add(sell);
				}
			}
			
			// The data is an object holding sell_details, an empty array when no row matched.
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
	public ServiceResponse getprintpricetag(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		
		if (StringUtils.isEmpty(jsonparam.getString("erpcode"))) {
			return ServiceResponse.buildFailure(session, "50004", "{0} [{1}] is empty", "", "erpcode");
		}
		
		if (StringUtils.isEmpty(jsonparam.getString("shopcode"))) {
			return ServiceResponse.buildFailure(session, "50004", "{0} [{1}] is empty", "", "shopcode");
		}
		
		if (StringUtils.isEmpty(jsonparam.getString("effectivedate"))) {
			return ServiceResponse.buildFailure(session, "50004", "{0} [{1}] is empty", "", "effectivedate");
		}
		
		// goodscode must be a non-empty JSON array; the array itself is passed to the statement.
		if (jsonparam.getJSONArray("goodscode")==null) {
			return ServiceResponse.buildFailure(session, "50004", "{0} [{1}] is empty", "", "goodscode");
		}
		
		if (jsonparam.getJSONArray("goodscode").size()==0) {
			return ServiceResponse.buildFailure(session, "50004", "{0} [{1}] is empty", "", "goodscode");
		}
		
		String effectiveDate = jsonparam.getString("effectivedate");
		
		// The effective date must parse as yyyy-MM-dd; this happens before storage is taken, and
		// the day of week is sent as the string week.
		String week = String.valueOf(DateUtils.getDayOfWeek(DateUtils.parseDate(effectiveDate,new String[]{"yyyy-MM-dd"})));
		
		// The storage obtained here is destroyed when the request ends, as in getprefelist.
		FMybatisTemplate storage = getStorageOperations(FMybatisTemplate.class);
		try {
		SqlSessionTemplate db = storage.getSqlSessionTemplate();
		
		Map<String,Object> map = new HashMapCase();
		
		map.put("entid", session.getEnt_id());
		map.put("erpcode" , jsonparam.get("erpcode"));
		map.put("shopcode", jsonparam.get("shopcode"));
		map.put("effectivedate", effectiveDate);
		map.put("week", week);
		map.put("channelid", getPriceTagChannelId());
		map.put("goodscode", jsonparam.getJSONArray("goodscode"));
		
		// Rows are returned unchanged under printpricetag.
		List<Map<String,Object>> priceTagList = db.selectList("select_printpricetag",map);
		
		JSONObject data = new JSONObject();
		data.put("printpricetag", priceTagList);
		
		return ServiceResponse.buildSuccess(data);
		} finally {
			if (storage != null) {
				 storage.destroy();
			}
		}
	}
}
