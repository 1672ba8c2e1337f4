package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.PromotionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

public class PromotionImpl extends PromotionBatch implements PromotionService {

	@Override
	public ServiceResponse calcsimple(ServiceSession session,JSONObject jsonparam) throws Exception {
		try {
			
			// A missing session or request body fails with a code and no calculation is run.
			if (session == null)return ServiceResponse.buildFailure(session, "50001");
			
			if (StringUtils.isEmpty(jsonparam))return ServiceResponse.buildFailure(session, "50003");
			
			OrderMainBean ordermain = (OrderMainBean) StorageUtils.parseBeanObject((JSONObject)jsonparam.get("bill_detail"),OrderMainBean.class);

			ServiceResponse response = ServiceResponse.buildSuccess(null);

			this.setEntId(session.getEnt_id(), ordermain);
				
			// Marks the bill so the calculation is not tied to a cached bill number. The same
			// fixed placeholders for market, terminal and invoice number are used by every simple
			// calculation below.
			ordermain.setBillno("NOCACHED");
				
			if(StringUtils.isEmpty(ordermain.getMarket()))ordermain.setMarket("0");
			
			if(StringUtils.isEmpty(ordermain.getTerm_no()))ordermain.setTerm_no("0");
			
			if(StringUtils.isEmpty(ordermain.getTerm_invoiceno()))ordermain.setTerm_invoiceno(1L);
				
			CalcOutputBean out = this.doCalc("0", null, "1111", ordermain, "SINGLE", response);
			
			String fields = jsonparam.getString("fields");
			
			// With no "fields" parameter, each sell line returns itemcode and sale_amount. Empty
			// entries from doubled commas are skipped below.
			String[] flds = !StringUtils.isEmpty(fields)?fields.split(","):new String[] {"itemcode","sale_amount"};
			
			JSONArray array = new JSONArray();
			
			for(OrderSellDetailBean sellitem : out.getBill_detail().getSell_details()) {
				JSONObject json = new JSONObject();
				for(String key:flds) {
					if(StringUtils.isEmpty(key))continue;
					if(key.toLowerCase().startsWith("pop_details:")) {
						// Only the text after the first colon is used. A key of just
						// "pop_details:" throws ArrayIndexOutOfBoundsException here.
						key = key.split(":")[1];
						List<OrderSellPopBean> pops = sellitem.getPop_details();
						if(pops != null &&pops.size()>0) {
							if(!json.containsKey("pop_details"))json.put("pop_details", new JSONArray());
							JSONArray poparray = json.getJSONArray("pop_details");
							int n =0;
							for(int i=0;i<pops.size();i++) {
								OrderSellPopBean pop = pops.get(i);
								if(isUseRule(pop.getPop_policy_group()))continue;
								// The index n counts only the kept promotions. Each
								// pop_details:xxx key therefore fills the same n-th object, and
								// several keys merge into one object per promotion rather than one
								// object per key.
								if(poparray.size()<=n)poparray.add(new JSONObject());
								JSONObject popjson = poparray.getJSONObject(n++);
								// Unknown field names resolve to null and are silently omitted
								// from the output.
								java.lang.reflect.Field fld = AbstractEntityBean.fetchDeclaredField(OrderSellPopBean.class,key);
								if(fld != null)popjson.put(key, fld.get(pop));
							}
						}
					}else {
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
			
			OrderMainBean ordermain = (OrderMainBean) StorageUtils.parseBeanObject((JSONObject)jsonparam.get("bill_detail"),OrderMainBean.class);

			ServiceResponse response = ServiceResponse.buildSuccess(null);

			this.setEntId(session.getEnt_id(), ordermain);
				
			ordermain.setBillno("NOCACHED");
				
			// Unlike calcsimple, the terminal and invoice number are always overwritten, and only
			// the market keeps the caller's value when present.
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
				
				List<OrderSellPopBean> pops = sellitem.getPop_details();
				
				if(pops != null &&pops.size()>0) {
					
					for(int i=0;i<pops.size();i++) {
						
						OrderSellPopBean pop = pops.get(i);
						
						if(isUseRule(pop.getPop_policy_group()))continue;
							
						// vipzk sums discount_amount over event types 90233 and 90234, skipping
						// entries rejected by isUseRule. It is always written, 0.0 when nothing
						// matches. For example, 3.5 plus 1.2 gives 4.7.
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
	
	
	/**
	 * Returns true when the policy group equals COUPONUSE or PROMOTION, ignoring case. A null
	 * group gives false.
	 */
	public boolean ishgoCoupon(OrderSellPopBean popdet) {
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
			
			OrderMainBean ordermain = (OrderMainBean) StorageUtils.parseBeanObject((JSONObject)jsonparam.get("bill_detail"),OrderMainBean.class);

			ServiceResponse response = ServiceResponse.buildSuccess(null);

			this.setEntId(session.getEnt_id(), ordermain);
				
			ordermain.setBillno("NOCACHED");
				
			// Market, terminal and invoice number are forced to fixed values regardless of input.
			ordermain.setMarket("0");
				
			ordermain.setTerm_no("0");
			
			ordermain.setTerm_invoiceno(1L);
				
			CalcOutputBean out = this.doCalc("0", null, "1111", ordermain, "SINGLE", response);
			
			String fields = jsonparam.getString("fields");
			
			// The default output lists promotion fields only. It includes pop_event_id, which the
			// coupon-type lookup below needs.
			String[] flds = !StringUtils.isEmpty(fields)?fields.split(","):new String[] {"pop_details:pop_policy_type","pop_details:pop_describe","pop_details:pop_policy_memo","pop_details:pop_policy_tag","pop_details:pop_event_id"};
			
			JSONArray array = new JSONArray();
			
			List<Long> list_hgocoupon=new ArrayList<>();
			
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
						
						// Each promotion gets its own copy of the sell-line fields, so one output
						// row is emitted per pop entry. A line with no pop entries adds no row at
						// all.
						JSONObject popjson = (JSONObject)json.clone();
							
						for(String key:flds) {
							
							if(key.toLowerCase().startsWith("pop_details:")) {
								
								key = key.split(":")[1];
								
								// Only COUPONUSE or PROMOTION entries contribute pop fields and
								// event ids. Other entries still produce a row carrying just the
								// sell-line fields. The id is added once per pop field requested,
								// so duplicates are expected here.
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
			
			// The event table is queried only when at least one coupon or promotion entry was
			// seen, so an order without them makes no storage call.
			if (list_hgocoupon.size()>0){
				
				List<Map<String, Object>> hgoeventlist = getEventList(session.getEnt_id(),list_hgocoupon);
				
				for (Object event : array) {
					
					JSONObject json = (JSONObject)event;

					// Rows without pop_event_id are skipped. These come from non-coupon entries,
					// or from a fields list that did not request pop_details:pop_event_id.
					if(!json.containsKey("pop_event_id"))continue;
					
					long pop_event_id = json.getLongValue("pop_event_id");
					
					Map<String,Object> eventinfo = findevent(pop_event_id,hgoeventlist);
					
					if (eventinfo!=null){
						String etype = eventinfo.get("etype").toString();
						String yhname = eventinfo.containsKey("yhname")?eventinfo.get("yhname").toString():"";
						// Only the first segment of the event type is matched, against "90237" or
						// "91261". The coupon type is the second segment, or the third when the
						// second is "coupon". With "coupon" and no third segment, s[2] throws
						// ArrayIndexOutOfBoundsException, which the ServiceException handler does
						// not catch.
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
								// A non-empty yhname from the event record replaces the promotion
								// description. An empty one leaves pop_describe as calculated.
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
		
		for(Map<String, Object> map:hgoeventlist) {
			// Ids are compared as strings, so a stored eid of any numeric type matches the long
			// id. Returns null when nothing matches, and the caller then leaves the row unchanged.
			if (map.get("eid").toString().equalsIgnoreCase(String.valueOf(pop_event_id))){
				return map;
			}
		}
		
		return null;
		
	}
	
	private List<Map<String, Object>> getEventList(long ent_id,List<Long> list_hgocoupon) {

		// Restricts the lookup to the session's enterprise, so events from other enterprises are
		// never matched.
		Criteria criteria  = Criteria.where("ent_id").is(ent_id).and("eid").in(list_hgocoupon);
		
		Query query  = new Query(criteria);
		
		FMybatisTemplate storage = (FMybatisTemplate)getStorageOperations(FMybatisTemplate.class);
		
		return storage.select(query,"m$events");
	}

	@Override
	public ServiceResponse calcaffirm(ServiceSession session, JSONObject jsonparam) throws Exception {
		
       try {
			
			if (session == null)return ServiceResponse.buildFailure(session, "50001");
			
			if (StringUtils.isEmpty(jsonparam))return ServiceResponse.buildFailure(session, "50003");
			
			// calc_billid refers to an earlier calculation that this call confirms. The optional
			// "type" is passed through as null when absent.
			String calc_billid = DataUtils.getJsonData(jsonparam, "calc_billid", false, null);
			
			String type = jsonparam.containsKey("type")?jsonparam.get("type").toString():null;

			ServiceResponse response = ServiceResponse.buildSuccess(null);
						
			CalcOutputBean out = this.doCalcAffirm(calc_billid, type, response);

			// The response data is whatever pushPopLose returns for the confirmed result, not the
			// raw CalcOutputBean.
			response.setData(out.pushPopLose(response));
				
			return response;
			
		}catch (ServiceException ex) {			
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(),ex.getMessage(), ex.getErrorArgs());			
		}
	}

}
