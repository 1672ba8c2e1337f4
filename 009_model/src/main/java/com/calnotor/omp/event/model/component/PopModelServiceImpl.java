/*
 * Turns promotion requests in JSON into stored event models, and reads stored models back as JSON.
 * Each write entry point checks the session and request, loads a PopDefineBean, and builds an
 * EvtMainBean with createBeanFromJSON. It then fills event defaults from the definition and calls
 * a doXxx dispatcher. The dispatcher either queues an @Async variant through the Spring bean, or
 * runs a three-argument core that calls preProcessModel and then preProcessDimension with a
 * callback running the two-argument core; that core defaults and validates items, policies,
 * ladders, limits and results before InsertEvent. eventsearch resolves billids through MyBatis and
 * renders each event with its child rows, and doExceptpay writes payment-exclusion rows.
 */
package com.calnotor.omp.event.model.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.annotation.AutoCache;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.event.model.entity.EvtMainBean;
import com.calnotor.omp.event.model.entity.EvtPolicyBean;
import com.calnotor.omp.event.model.entity.EvtPolicyLadderBean;
import com.calnotor.omp.event.model.entity.EvtPolicyLimitBean;
import com.calnotor.omp.event.model.entity.EvtPolicyNopayBean;
import com.calnotor.omp.event.model.entity.EvtResultCouponBean;
import com.calnotor.omp.event.model.entity.EvtResultGiftBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.event.model.entity.EvtScopePayBean;
import com.calnotor.omp.event.model.entity.PopDefineBean;
import com.calnotor.omp.event.model.intf.Callback;
import com.calnotor.omp.event.model.intf.PopModelService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.scheduling.annotation.Async;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Declares no fields of its own. Every write path mutates the EvtMainBean it is given, filling in
 * items, policies, ladders, limits and results in place, so a caller should treat that bean as
 * consumed once it has been passed in.
 */
public class PopModelServiceImpl extends PopModelServiceBase implements PopModelService  {

	public static PopModelServiceImpl getInstance() {
		return SpringBeanFactory.getBean("calnotor.omp.event.popmodel",PopModelServiceImpl.class);
	}
	
	public ServiceResponse couponpriceoff(ServiceSession session, JSONObject jsonparam) {

		// 判断参数
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		} else {
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
		}
		
		try {
			// The definition keyed by 6001205 supplies condtype, etype, ispoint, isexclusive and
			// summode wherever the request leaves them null.
			PopDefineBean popDefine = getPopDefine(jsonparam,"6001205");
			EvtMainBean event = createBeanFromJSON(session,jsonparam);
			
			//老数据复制过来的及字段转换
			JSONArray policyA=jsonparam.getJSONArray("policy");
			EvtPolicyBean policy = event.getPolicy().get(0);
			policy.setCondtype(DataUtils.nvl(policy.getCondtype(), popDefine.getCondtype()));
			List<EvtPolicyLadderBean> ladderList=new ArrayList<EvtPolicyLadderBean>();
			EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
			JSONObject pjson= policyA.getJSONObject(0);
			ladder.setPrcmode(pjson.getString("prcmode"));
			// fastjson's getDoubleValue yields 0 for an absent key, so a missing condje, levelje
			// or popje becomes 0 rather than staying null.
			ladder.setCondje(pjson.getDoubleValue("condje"));
			ladder.setLevelje(pjson.getDoubleValue("levelje"));
			ladder.setPopje(pjson.getDoubleValue("popje"));
			
			// etype is defaulted before the cop_type suffix is appended, so when the request has
			// no etype the suffix goes onto the definition's etype.
			event.setEtype(DataUtils.nvl(event.getEtype(),popDefine.getEtype()));
			// A non-empty cop_type tags four places. Example: etype E with cop_type A gives etype
			// E_coupon_A, policy cstr2 A, yhcode coupon_A and ladder cstr1 coupon_A. An absent or
			// empty cop_type leaves all four untouched.
			if(!StringUtils.isEmpty(policyA.getJSONObject(0).get("cop_type"))) {
				event.setEtype(event.getEtype()+"_coupon_"+policyA.getJSONObject(0).get("cop_type"));
				event.getPolicy().get(0).setCstr2( policyA.getJSONObject(0).get("cop_type").toString());
				event.setYhcode("coupon_"+policyA.getJSONObject(0).get("cop_type"));
				ladder.setCstr1("coupon_"+policyA.getJSONObject(0).get("cop_type"));
			}
			
			// The prcmode test compares against the string 2, so a numeric 2 in the JSON does not
			// match it. condtype is read after the nvl above, so a condtype defaulted from the
			// definition to 1 also sets maxfb to 1.
			if("2".equals(policyA.getJSONObject(0).get("prcmode")) ||"1".equals(policy.getCondtype())) {
				ladder.setMaxfb(1);
			}
			ladderList.add(ladder);
			event.setIspoint(DataUtils.nvl(event.getIspoint(), popDefine.getIspoint()));
			event.setIsexclusive(DataUtils.nvl(event.getIsexclusive(),popDefine.getIsexclusive()));
			// summode comes from the definition unconditionally and overwrites any value the
			// request sent.
			policy.setSummode(popDefine.getSummode());
			policy.setLadder(ladderList);
			long eid = doPriceOff(event, popDefine);
			return ServiceResponse.buildSuccess(eid);		
						
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any exception, including one from getPopDefine or an index-0 read on a missing
			// policy, becomes failure code 10000 carrying the exception message.
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}

	/**
	 * Searches stored models for the session's enterprise and returns them as JSON. A non-empty
	 * cons value is required. getModelBillid turns the request's filters into a billid list, and
	 * getModelData loads and renders those events. An empty billid list returns success with data
	 * holding a not-found text instead of an events array.
	 */
	@AutoCache(Service = "OMP",KeyArgIndex = 1,	ExpKeys = "date",TimeOut = 1800)
	public  ServiceResponse eventsearch (ServiceSession session,JSONObject jsonparam){
		
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		} else {
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
			if (StringUtils.isEmpty(jsonparam.get("cons"))){
				return ServiceResponse.buildFailure(session, "cons 不能为空");
			}
		}

		if(!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session,"10000","JSON格式错误");
		}
	
		FMybatisTemplate storage =null;
		JSONObject data = new JSONObject();
		try {
			// One FMybatisTemplate is shared by both helpers. It is destroyed in finally, so it is
			// released on success, on the early not-found return and on failure alike.
			storage= this.getStorageOperations(FMybatisTemplate.class);
			List<String> billidList = getModelBillid(session,jsonparam,storage);
			if(billidList.size()<1){
				data.put("data", "未找到数据");
				return ServiceResponse.buildSuccess(data);
			}
			data = getModelData(session,billidList,storage);
		} catch (Exception e) {
			e.printStackTrace();
			return ServiceResponse.buildFailure(session, "10000", e.getMessage());
		}finally {
			if(storage != null)storage.destroy();
		}
		return ServiceResponse.buildSuccess(data);
	}
	
	/**
	 * Loads every EvtMainBean whose billid is in bidList for the session's ent_id. For each event
	 * it then runs five more selects, for scope items, ladders, coupons, gifts and payments. The
	 * result is {events: [...], total_results: n}; when nothing matches, the returned object is
	 * empty and has neither key. Query count grows as 1 + 5 × events.
	 */
	private JSONObject getModelData(ServiceSession session, List<String> bidList,FMybatisTemplate storage) {
		JSONObject data = new JSONObject();
		Criteria cr = new Criteria();
		// Filtering on ent_id as well as billid keeps the result inside the session's enterprise
		// even if another enterprise uses the same billids.
		cr = Criteria.where("ent_id").is(session.getEnt_id()).and("billid").in(bidList);
		Query q = new Query(cr);
		List<EvtMainBean> eventList = storage.select(q, EvtMainBean.class);
		
		JSONArray eventsArr = new JSONArray();
		if(eventList !=null && eventList.size()>0){
			
			List<EvtScopeItemBean> items =null;
			List<EvtPolicyLadderBean> ladder = null;
			List<EvtPolicyBean> policy = null;
			JSONObject eventJson =null;
			for(EvtMainBean event : eventList){
				eventJson = new JSONObject();
				cr = new Criteria();
				cr = Criteria.where("ent_id").is(session.getEnt_id()).and("billid").is(event.getBillid());
				q = new Query(cr);
				items = storage.select(q, EvtScopeItemBean.class);
				// The same query object serves all five child bean types, so child rows are
				// matched on ent_id and billid only. Pairing coupons and gifts with individual
				// ladders happens later, in renderLadder.
				List<EvtPolicyLadderBean> ladderList = storage.select(q, EvtPolicyLadderBean.class);
				List<EvtResultCouponBean> couponList = storage.select(q, EvtResultCouponBean.class);
				List<EvtResultGiftBean > giftList = storage.select(q, EvtResultGiftBean .class);
				List<EvtScopePayBean> payList = storage.select(q, EvtScopePayBean.class);

				eventJson.put("billid", event.getBillid());
				eventJson.put("billtype", event.getBilltype());
				eventJson.put("egroup", event.getEgroup());
				eventJson.put("etype", event.getEtype());
				// The response key evt_id is filled from the bean's eid, so clients see the stored
				// event id under a different name.
				eventJson.put("evt_id", event.getEid());
				eventJson.put("pname", event.getPname());
				//阶梯
				JSONArray ladderArr = renderLadder(ladderList,couponList,giftList);
				eventJson.put("eventpolicyladder", ladderArr);
				//商品
				eventJson.put("eventscopeitem", renderItems(items));
				//支付方式
				eventJson.put("eventscopepay", renderPay(payList));
				
				// With zero ladder rows, coupons and gifts are attached to the event itself under
				// eventresultcoupon and eventresultgift. Example: no ladders and two coupons give
				// the event a two-element eventresultcoupon array. With one or more ladders these
				// top-level keys are absent.
				if(ladderArr!=null && ladderArr.size()==0){//不是买满赠的一维数据
					renderPolicyCoupon(eventJson,couponList);
				}
				if(ladderArr!=null && ladderArr.size()==0){//不是买满赠的一维数据
					renderPolicyItems(eventJson,giftList);
				}
				eventsArr.add(eventJson);
			}
			data.put("events", eventsArr);
			// total_results counts the events actually loaded, which can be fewer than the billids
			// passed in if some billids have no main row.
			data.put("total_results", eventList.size());
		}
		
		return data;
	}
	
	/**
	 * Maps each payment-scope row to a flat JSON object, keeping the field names unchanged. An
	 * empty list gives an empty array.
	 */
	private JSONArray renderPay(List<EvtScopePayBean> payList){
		JSONArray itemArr = new JSONArray();
		JSONObject json =null;
		for(EvtScopePayBean item : payList){
			json = new JSONObject();
			json.put("cop_type", item.getCop_type());
			json.put("pay_code",  item.getPay_code());
			json.put("pay_name",  item.getPay_name());
			json.put("pay_type",  item.getPay_type());
			itemArr.add(json);
		}
		return itemArr;
	}
	
	/**
	 * Writes every coupon row onto the event under eventresultcoupon, using the same keys as the
	 * per-ladder coupons in renderLadder so both shapes read alike. The keys are renamed:
	 * coupon_group comes from pay_type, coupon_name from pay_name, coupon_amount from cop_je and
	 * coupon_qty from cop_zs.
	 */
	private void renderPolicyCoupon(JSONObject event,List<EvtResultCouponBean> couponList){
		
		JSONArray couponArrJson = new JSONArray();
		JSONObject couponJSON = null;
		for(EvtResultCouponBean coupon : couponList){
			couponJSON = new JSONObject();
			couponJSON.put("coupon_amount", coupon.getCop_je());
			couponJSON.put("coupon_faceval", coupon.getCop_faceval());
			couponJSON.put("coupon_group", coupon.getPay_type());
			couponJSON.put("coupon_name", coupon.getPay_name());
			couponJSON.put("coupon_qty", coupon.getCop_zs());
			couponJSON.put("coupon_type", coupon.getCop_type());
			couponArrJson.add(couponJSON);
		}
		
		event.put("eventresultcoupon", couponArrJson);
		
	}
	/**
	 * The gift counterpart of renderPolicyCoupon. gift_supplier_code is filled from tag_code1,
	 * gift_qty from giftsl and gift_group from giftgroup; the keys match those renderLadder writes
	 * per ladder.
	 */
	private void renderPolicyItems(JSONObject event,List<EvtResultGiftBean > giftList){
		
		JSONArray giftArrJson = new JSONArray();
		JSONObject giftJSON = null;
		for(EvtResultGiftBean  gft : giftList){
			giftJSON =  new JSONObject();
			giftJSON.put("gift_brand_code", gft.getBrand_code());
			giftJSON.put("gift_cate_code", gft.getCate_code());
			giftJSON.put("gift_codemode", gft.getCodemode());
			giftJSON.put("gift_goods_code", gft.getGoods_code());
			giftJSON.put("gift_group", gft.getGiftgroup());
			giftJSON.put("gift_grouprow", gft.getGrouprow());
			giftJSON.put("gift_qty", gft.getGiftsl());
			giftJSON.put("gift_supplier_code", gft.getTag_code1());
			giftJSON.put("giftname", gft.getGiftname());
			giftJSON.put("gifttype", gft.getGifttype());
			giftArrJson.add(giftJSON);
		}
		event.put("eventresultgift", giftArrJson);
		
	}
	
	/**
	 * Renames scope-item fields for the response: group comes from policy_group, mf_code from
	 * gz_code, supplier_code from tag_code1, item_poplsj from poplsj and pophsj from pophyj.
	 * Changing any of these keys changes the external response shape.
	 */
	private JSONArray renderItems(List<EvtScopeItemBean> itemList){
		
		JSONArray itemArr =new JSONArray();
		JSONObject json = null;		
		for(EvtScopeItemBean item : itemList){
			json = new JSONObject();
			json.put("brand_code", item.getBrand_code());
			json.put("cate_code", item.getCate_code());
			json.put("codemode",  item.getCodemode());
			json.put("goods_code",  item.getGoods_code());
			json.put("group",  item.getPolicy_group());
			json.put("grouprow",  item.getGrouprow());
			json.put("item_poplsj",  item.getPoplsj());
			json.put("item_prcmode",  item.getPrcmode());
			json.put("joinmode",  item.getJoinmode());
			json.put("mf_code",  item.getGz_code());
			json.put("org_code",  item.getOrg_code());
			json.put("supplier_code",  item.getTag_code1());
			json.put("pophsj",  item.getPophyj());
			json.put("poppfj",  item.getPoppfj());
			itemArr.add(json);

		}
		return itemArr;
	}
	
	/**
	 * For each ladder, scans the full coupon and gift lists and keeps the rows whose ladder_id
	 * equals the ladder's lid, so the work is ladders × (coupons + gifts). A ladder with no match
	 * still gets empty eventresultcoupon and eventresultgift arrays. The returned array is empty
	 * only when ladderList is empty, which is the case getModelData tests.
	 */
	private JSONArray renderLadder(List<EvtPolicyLadderBean> ladderList,List<EvtResultCouponBean> couponList,List<EvtResultGiftBean > giftList){
		
		JSONArray laddrArrJson = new JSONArray();
		JSONArray couponArrJson =null;
		JSONArray giftArrJson =null;
		JSONObject ladderJSON = null;
		JSONObject couponJSON = null;
		JSONObject giftJSON = null;
		
		for(EvtPolicyLadderBean lad : ladderList){
			ladderJSON =  new JSONObject();
			ladderJSON.put("condje", lad.getCondje());
			ladderJSON.put("condsl", lad.getCondsl());
			ladderJSON.put("lid", lad.getLid());
			ladderJSON.put("lname", lad.getLname());
			ladderJSON.put("popje", lad.getPopje());
			ladderJSON.put("prcmode", lad.getPrcmode());
			// A new array is created for every ladder so that coupons from one ladder never leak
			// into the next ladder's output.
			couponArrJson = new JSONArray();
			for(EvtResultCouponBean coupon : couponList){
				if(lad.getLid()==coupon.getLadder_id()){
					couponJSON = new JSONObject();
					couponJSON.put("coupon_amount", coupon.getCop_je());
					couponJSON.put("coupon_faceval", coupon.getCop_faceval());
					couponJSON.put("coupon_group", coupon.getPay_type());
					couponJSON.put("coupon_name", coupon.getPay_name());
					couponJSON.put("coupon_qty", coupon.getCop_zs());
					couponJSON.put("coupon_type", coupon.getCop_type());
					couponArrJson.add(couponJSON);
					
				}
			}
			ladderJSON.put("eventresultcoupon", couponArrJson);
			giftArrJson = new JSONArray();
			for(EvtResultGiftBean  gft : giftList){
				if(lad.getLid()==gft.getLadder_id()){
					giftJSON =  new JSONObject();
					giftJSON.put("gift_brand_code", gft.getBrand_code());
					giftJSON.put("gift_cate_code", gft.getCate_code());
					giftJSON.put("gift_codemode", gft.getCodemode());
					giftJSON.put("gift_goods_code", gft.getGoods_code());
					giftJSON.put("gift_group", gft.getGiftgroup());
					giftJSON.put("gift_grouprow", gft.getGrouprow());
					giftJSON.put("gift_qty", gft.getGiftsl());
					giftJSON.put("gift_supplier_code", gft.getTag_code1());
					giftJSON.put("giftname", gft.getGiftname());
					giftJSON.put("gifttype", gft.getGifttype());
					giftArrJson.add(giftJSON);
				}
			}
			ladderJSON.put("eventresultgift", giftArrJson);
			laddrArrJson.add(ladderJSON);
		}
		return laddrArrJson;
	}
	
	/**
	 * Builds the parameter map for the mybatis.model.getmodelbillids statement from whichever
	 * filter keys the request contains, and returns the billid column of every row. ent_id always
	 * comes from the session, never from the request. A key absent from the request is absent from
	 * the map, so the statement receives no value for that filter.
	 */
	public List<String> getModelBillid(ServiceSession session, JSONObject jsonparam ,FMybatisTemplate storage) {
		List<String> list = new ArrayList<>();
		SqlSessionTemplate db = storage.getSqlSessionTemplate();
		Map<String,Object> map = new HashMapCase<>();
		map.put("ent_id", session.getEnt_id());
		if(jsonparam.containsKey("billid")) {map.put("billid", jsonparam.get("billid"));}
		if(jsonparam.containsKey("evt_id")){map.put("evt_id", jsonparam.get("evt_id"));}
		if(jsonparam.containsKey("corp_id")){map.put("corp_id", jsonparam.get("corp_id"));}
		// date may carry a second part after a comma. Example: D1,T1 sets date to D1 and time to
		// T1, while D1 alone sets only date. Any parts after the second are ignored.
		if(jsonparam.containsKey("date")){
			String jsonDate = jsonparam.getString("date");
			String[] split = jsonDate.split(",");
			if(split.length>1) {
				map.put("time", split[1]);
			}
			map.put("date", split[0]);
		}
		// billtype entries are stringified, so the statement receives a List<String> whatever JSON
		// types were sent. etype, by contrast, is passed on as the raw JSONArray.
		if(jsonparam.containsKey("billtype")){
			JSONArray billtype = jsonparam.getJSONArray("billtype");
			List<String> listType = new ArrayList<>();
			for(Object o1 : billtype) {
				listType.add(o1.toString());
			}
			map.put("billtype", listType);
		}
		if(jsonparam.containsKey("etype")){map.put("etype", jsonparam.getJSONArray("etype"));}
		// Each cons entry is parsed as a JSON object and its rak value is collected. HALL and ALL
		// are then appended once, so cons [{rak: R1}] produces [R1, HALL, ALL].
		if(jsonparam.containsKey("cons")){
			JSONArray cons = jsonparam.getJSONArray("cons");
			List<String> consList = new ArrayList<>();
			for(Object con : cons) {
				JSONObject jsonCon = JSONObject.parseObject(con.toString());
				if(StringUtils.isEmpty(con)) {continue;}
				consList.add(jsonCon.getString("rak"));
			}
				consList.add("HALL");
				consList.add("ALL");
				map.put("cons", consList);
		}
		// orgs becomes two parallel lists built index by index, so the chl_code and org_code of
		// one entry share a position. Every entry needs both keys, because toString is called on
		// each.
		if(jsonparam.containsKey("orgs")) {
			JSONArray billtype = jsonparam.getJSONArray("orgs");
			List<String> chList = new ArrayList<>();
			List<String> orgList = new ArrayList<>();
			for(int i = 0; i < billtype.size(); i++) {
				JSONObject json = billtype.getJSONObject(i);
				 chList.add(json.get("chl_code").toString());
				 orgList.add(json.get("org_code").toString());
			}
			map.put("chl_code", chList);
			map.put("org_code", orgList);
		}
		List<Map<String, Object>> mpData = db.selectList("mybatis.model.getmodelbillids", map);
		if(mpData !=null && mpData.size()>0){
			for(Map<String, Object> mp : mpData){
				// toString is called on each row's billid, so every returned row must carry a
				// non-null billid. An empty or null result yields an empty list, which eventsearch
				// turns into its not-found response.
				list.add(mp.get("billid").toString());
			}
		}
		return list;
	}

	/**
	 * Runs select_jifenresult with the request keys renamed for the statement: corp_id becomes
	 * corpid, org_code becomes mktid, cust_type becomes custtype and chid becomes channel. Only
	 * the first row is returned, under jfresult. Exceptions are printed and swallowed, so the
	 * response is a success either way; after a failure data is an empty object.
	 */
	public ServiceResponse resultcoupon(ServiceSession session, JSONObject jsonparam){
		FMybatisTemplate storage =null;
		JSONObject data = new JSONObject();
		try {
			storage= this.getStorageOperations(FMybatisTemplate.class);
			Map<String,Object> map = new HashMapCase<>();
			if(jsonparam.containsKey("corp_id")){map.put("corpid", jsonparam.get("corp_id"));}
			if(jsonparam.containsKey("org_code")){map.put("mktid", jsonparam.get("org_code"));}
			if(jsonparam.containsKey("cust_type")){map.put("custtype", jsonparam.get("cust_type"));}
			if(jsonparam.containsKey("chid")){map.put("channel", jsonparam.get("chid"));}
			SqlSessionTemplate db = storage.getSqlSessionTemplate();
			List<Map<String, Object>> list = db.selectList("mybatis.model.select_jifenresult", map);
			data.put("jfresult", list.get(0));
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return ServiceResponse.buildSuccess(data);
	}
	/**
	 * 普通折扣 (有条件条件)
	 * 6002203
	 * 满赠类和买满折的一维数据
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse normaldisc(ServiceSession session, JSONObject jsonparam) {

		// 判断参数
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		} else {
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
		}

		if(!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session,"10000","JSON格式错误");
		}
		
		try {
			// Normal discount: only ispoint and isexclusive are defaulted here. billtype and etype
			// stay as createBeanFromJSON set them, and the event head is initialised later by
			// InitEventMain inside doNormalDiscCore.
			PopDefineBean popDefine = getPopDefine(jsonparam,"6002203");
			EvtMainBean event = createBeanFromJSON(session,jsonparam);
			//非系统参数和普通折扣不同的字段在这里转换
			event.setIspoint(DataUtils.nvl(event.getIspoint(), popDefine.getIspoint()));
			event.setIsexclusive(DataUtils.nvl(event.getIsexclusive(),popDefine.getIsexclusive()));
			long eid = doNormalDisc(event, popDefine);
			return ServiceResponse.buildSuccess(eid);
						
		} catch (Exception ex) {
			ex.printStackTrace();
			// The exception is caught and turned into a failure response, so Spring's transaction
			// interceptor never sees it. markRollbackOnly is called before returning so that the
			// REQUIRED transaction is not treated as successful. Every @Transactional entry point
			// below follows the same pattern.
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}
	
	/**
	 * 直接折扣限价
	 * 6001205
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse priceoff(ServiceSession session, JSONObject jsonparam)throws Exception {
		
		// 判断参数
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		} else {
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
		}

		if(!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session,"10000","JSON格式错误");
		}

		// Price off: billtype is forced to the definition's moduleid, overwriting any request
		// value, and etype falls back to the definition's when absent.
		try {
			PopDefineBean popDefine = getPopDefine(jsonparam,"6001205");
			EvtMainBean event = createBeanFromJSON(session,jsonparam);
			//非系统参数和普通折扣不同的字段在这里转换
			event.setBilltype(popDefine.getModuleid());
			event.setEtype(DataUtils.nvl(event.getEtype(),popDefine.getEtype()));
			event.setIspoint(DataUtils.nvl(event.getIspoint(), popDefine.getIspoint()));
			event.setIsexclusive(DataUtils.nvl(event.getIsexclusive(),popDefine.getIsexclusive()));
			long eid = doPriceOff(event, popDefine);
			return ServiceResponse.buildSuccess(eid);
						
		} catch (Exception ex) {
			ex.printStackTrace();
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}	
	}
	
	/**
	 * 阶梯折扣
	 * 7005108
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse conddisc(ServiceSession session, JSONObject jsonparam)throws Exception {
		
		// 判断参数
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		} else {
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
		}
		
		if(!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session,"10000","JSON格式错误");
		}		
		
		// Conditional discount: the response carries what doCondDisc returns, which is 0 on both
		// its synchronous and async paths.
		try {
			PopDefineBean popDefine = getPopDefine(jsonparam,"7005108");
			EvtMainBean event = createBeanFromJSON(session,jsonparam);
			//非系统参数和普通折扣不同的字段在这里转换
			event.setIspoint(DataUtils.nvl(event.getIspoint(), popDefine.getIspoint()));
			event.setIsexclusive(DataUtils.nvl(event.getIsexclusive(),popDefine.getIsexclusive()));
			long eid = doCondDisc(event, popDefine);
			return ServiceResponse.buildSuccess(eid);
						
		} catch (Exception ex) {
			ex.printStackTrace();
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}		
	}
	
	/**
	 * Combined gifts. The definition is loaded with the same module id as conddisc. The response
	 * carries event.getEid() read after doCombPopGifts returns; on the async path that read
	 * happens before the background insert has run.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse combpopgift(ServiceSession session, JSONObject jsonparam) {
		// 判断参数
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		} else {
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
		}
		
		if(!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session,"10000","JSON格式错误");
		}		
		
		try {
			PopDefineBean popDefine = getPopDefine(jsonparam,"7005108");
			EvtMainBean event = createBeanFromJSON(session,jsonparam);
			//非系统参数和普通折扣不同的字段在这里转换
			event.setIspoint(DataUtils.nvl(event.getIspoint(), popDefine.getIspoint()));
			event.setIsexclusive(DataUtils.nvl(event.getIsexclusive(),popDefine.getIsexclusive()));
			doCombPopGifts(event, popDefine);
			return ServiceResponse.buildSuccess(event.getEid());
						
		} catch (Exception ex) {
			ex.printStackTrace();
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}	
	}
	
	/**
	 * 支付赠送
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse paygain(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		// 判断参数
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		} else {
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
		}
		
		if(!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session,"10000","JSON格式错误");
		}		
		
		// Same event preparation as priceoff, including the forced billtype. The work goes to
		// doPaygain, whose core defaults unset result types to 4.
		try {
			PopDefineBean popDefine = getPopDefine(jsonparam,"6001205");
			EvtMainBean event = createBeanFromJSON(session,jsonparam);
			//非系统参数和普通折扣不同的字段在这里转换
			event.setBilltype(popDefine.getModuleid());
			event.setEtype(DataUtils.nvl(event.getEtype(), popDefine.getEtype()));
			event.setIspoint(DataUtils.nvl(event.getIspoint(), popDefine.getIspoint()));
			event.setIsexclusive(DataUtils.nvl(event.getIsexclusive(),popDefine.getIsexclusive()));
			long eid = doPaygain(event, popDefine);
			return ServiceResponse.buildSuccess(eid);
						
		} catch (Exception ex) {
			ex.printStackTrace();
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}		
	}
	
	/**
	 * 直接抵消
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse offset(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		// 判断参数
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		} else {
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
		}
		
		if(!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session,"10000","JSON格式错误");
		}		
		
		// Same event preparation as priceoff and paygain. The work goes to doOffset, whose core
		// defaults unset result types to 3.
		try {
			PopDefineBean popDefine = getPopDefine(jsonparam,"6001205");
			EvtMainBean event = createBeanFromJSON(session,jsonparam);
			//非系统参数和普通折扣不同的字段在这里转换
			event.setBilltype(popDefine.getModuleid());
			event.setEtype(DataUtils.nvl(event.getEtype(), popDefine.getEtype()));
			event.setIspoint(DataUtils.nvl(event.getIspoint(), popDefine.getIspoint()));
			event.setIsexclusive(DataUtils.nvl(event.getIsexclusive(),popDefine.getIsexclusive()));
			long eid = doOffset(event, popDefine);
			return ServiceResponse.buildSuccess(eid);
						
		} catch (Exception ex) {
			ex.printStackTrace();
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}		
	}
	
	/**
	 * Account gain/use. The definition is looked up with the request's etype as module id, and
	 * checkNull rejects a missing etype. No event-level defaults are applied here;
	 * doAccntGainUseCore takes popmode and several payment fields straight from the definition.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse accnt(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		// 判断参数
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		} else {
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
		}
		
		if(!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session,"10000","JSON格式错误");
		}
		
		try {		
			//判断活动类型
			String moduleID=null;
			moduleID = getParamWithCheck(jsonparam,"etype",true,"");
			DataUtils.checkNull(moduleID, "etype");
			PopDefineBean popDefine = PopDefineServiceImpl.getInstance().findPopDefine(moduleID);

			EvtMainBean event = createBeanFromJSON(session,jsonparam);
			long eid = doAccntGainUse(event, popDefine);
			return ServiceResponse.buildSuccess(eid);
						
		} catch (Exception ex) {
			ex.printStackTrace();
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}
	
	/**
	 * 含返利活动除外支付规则
	 * exceptpay
	 */
	@Override
	public ServiceResponse exceptpay(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		// An ent_id in the request replaces the session's, so the exclusion rows are written for
		// that enterprise. Errors from doExceptpay are not caught here and reach the caller as
		// exceptions rather than as a failure response.
		if (jsonparam.containsKey("ent_id")) {
			session.setEnt_id(jsonparam.getLong("ent_id"));
		}
		
		doExceptpay(session, jsonparam,true);
		return ServiceResponse.buildSuccess("");
	}

    /**
     * 创建组合营销活动模版
     */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse createmodel(ServiceSession session, JSONObject jsonparam) throws Exception{
		// 判断参数
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		} else {
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
		}
		
		if(!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session,"10000","JSON格式错误");
		}		
		// moduleid is read before the try, so an exception from getParamWithCheck leaves the
		// method instead of becoming a failure response.
		String ModuleId=null;
		ModuleId = getParamWithCheck(jsonparam,"moduleid",true,"");
		
		try {
			PopDefineBean popDefine = PopDefineServiceImpl.getInstance().findPopDefine(ModuleId);
			EvtMainBean event = createBeanFromJSON(session,jsonparam);
			// A template is stored with the COMB dimension and none of the item or policy
			// defaulting the other paths apply. preProcessModel runs first, so InitEventMain and
			// InsertEvent see the preprocessed bean.
			preProcessModel(event);
			InitEventMain(event, popDefine, "COMB");
			InsertEvent(event);
			
			return ServiceResponse.buildSuccess(event.getEid());						
		} catch (Exception ex) {
			ex.printStackTrace();
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}	
	}

	/**
	 * 普通折扣  6002203
	 */
	public long doNormalDisc(EvtMainBean event, PopDefineBean popDefine) throws Exception {

		// async Y, in any letter case, queues the work through the Spring bean's @Async method and
		// returns 0 at once. The queued work runs on another thread, outside the caller's
		// transaction, and its failures cannot reach the caller's response. Otherwise the
		// three-argument core runs in the calling thread and also returns 0.
		if("Y".equalsIgnoreCase(event.getAsync())) {
			getInstance().doNormalDiscAsync(event, popDefine);			
			return 0;
		} else {
			return doNormalDiscCore(event, popDefine, null);
		}
	}
	
	/**
	 * Takes effect only when called through the Spring proxy, as getInstance() does. The exception
	 * declared here is not returned to the request that queued the work.
	 */
	@Async
	public void doNormalDiscAsync(EvtMainBean event, PopDefineBean popDefine) throws Exception {
		
		doNormalDiscCore(event, popDefine, null);
	}
	
	/**
	 * Applies preProcessModel defaults, then initialises the event head with a dimension chosen in
	 * order: the event's dimension, else the first item's codemode, else COMBO. With a null
	 * dimension this needs at least one item. The two-argument core is reached only through the
	 * callback given to preProcessDimension, and this method returns 0 whatever the callback does.
	 */
	public long doNormalDiscCore(EvtMainBean event, PopDefineBean popDefine, String go) throws Exception {
		
		// 缺省值设置
		preProcessModel(event);
		//获取维度
		InitEventMain(event, popDefine, DataUtils.nvl(event.getDimension(),event.getItems().get(0).getCodemode(),"COMBO"));
		
		this.preProcessDimension(event, popDefine,new Callback() {
			public void execute()throws Exception {
				getInstance().doNormalDiscCore(event, popDefine);
			}
		});
		return 0;
	}
	
	/**
	 * Defaults and validates a normal-discount event, then inserts it and returns the eid read
	 * from the event afterwards. billid and billtype must already be set, and items are mandatory
	 * while policies are optional. Every item and policy bean is mutated in place.
	 */
	@Override
	public long doNormalDiscCore(EvtMainBean event, PopDefineBean popDefine)throws Exception {
		Boolean isGroupCode=false;
		// 缺省值设置
		DataUtils.checkNull(event.getBillid(), "billid");
		DataUtils.checkNull(event.getBilltype(), "billtype");

		// items明细处理
		if (!StringUtils.isEmpty(event.getItems())) {
			for (int i = 0; i < event.getItems().size(); i++) {
				EvtScopeItemBean item = event.getItems().get(i);
				item.setPolicy_type(DataUtils.nvl(event.getPtype(), popDefine.getTypeid()));
				item.setPolicy_group(popDefine.getTypegroup());
				item.setCondsl(DataUtils.nvl(item.getCondsl(), 0d));
				
				// Items whose condsl is above zero (compared through PrecisionUtils with scale 2)
				// get condition-bearing defaults; the rest get unconditioned ones. Example: condsl
				// 3 gives relation 0, itemgroup 1, grouprow 1, condmode 1. A null condsl becomes 0
				// and gives itemgroup 0, grouprow 0, condmode 0. Values already present are kept
				// in both branches.
				if(PrecisionUtils.doubleCompare(item.getCondsl(), 0d, 2)>0) {
					item.setRelation(DataUtils.nvl(item.getRelation(), "0"));
					item.setItemgroup(DataUtils.nvl(item.getItemgroup(), 1));
					item.setGrouprow(DataUtils.nvl(item.getGrouprow(), 1));
					item.setCondmode(DataUtils.nvl(item.getCondmode(), "1"));
					item.setCondje(DataUtils.nvl(item.getCondje(), 0d));
				} else {
					item.setRelation(DataUtils.nvl(item.getRelation(), "0"));
					item.setItemgroup(DataUtils.nvl(item.getItemgroup(), 0));
					item.setGrouprow(DataUtils.nvl(item.getGrouprow(), 0));
					item.setCondmode(DataUtils.nvl(item.getCondmode(), "0"));
					item.setCondje(DataUtils.nvl(item.getCondje(), 0d));
				}				
				item.setPopmax(DataUtils.nvl(item.getPopmax(), 0d));
				item.setPopmax_cons_day(DataUtils.nvl(item.getPopmax_cons_day(), 0d));
				item.setPopmax_cons_tot(DataUtils.nvl(item.getPopmax_cons_tot(), 0d));
				item.setPopmax_day(DataUtils.nvl(item.getPopmax_day(), 0d));
				item.setPopmax_tot(DataUtils.nvl(item.getPopmax_tot(), 0d));
				
				// cstr1 on every item is overwritten with the event's yhcode, even when the item
				// carried its own value.
				item.setCstr1(event.getYhcode());
				item.setPoszsz(DataUtils.nvl(item.getPoszsz(), "Y"));
				
				DataUtils.checkNull(item.getCodemode(), "items.codemode");
				// condmode must end up as one of 0 to 6. prcmode is checked against 1 to 6 only
				// for items whose joinmode is not N, so items with joinmode N may omit it.
				DataUtils.checkValid(item.getCondmode(), "items.condmode", "0,1,2,3,4,5,6");
				if (!"N".equals(item.getJoinmode())) {
					DataUtils.checkValid(item.getPrcmode(), "items.prcmode", "1,2,3,4,5,6");
				}
			}
		} else {
			throw new ServiceException("10000","商品范围必须传入！");
		}

		// 活动时间复制
		this.CheckPeriod(event, popDefine);

		// 获取policy
		List<EvtPolicyBean> tmpPolicys = event.getPolicy();
		// With no policy at all, one default policy is built. The loop below then sets most of
		// these fields again, so the stored values are the ones the loop writes.
		if (StringUtils.isEmpty(event.getPolicy()) || event.getPolicy().size() <= 0) {
			EvtPolicyBean p = new EvtPolicyBean();
			p.setPrcprecision(DataUtils.nvl(p.getPrcprecision(), DataUtils.nvl(popDefine.getPrcprecision(), "2")));
			p.setPname(DataUtils.nvl(p.getPname(), event.getPname(), popDefine.getTypename()));
			p.setPopmode("0"); 
			p.setSelmode("2"); 
			p.setSummode("0"); 
			p.setSumflag("0"); 
			p.setCondtype("0"); 
			p.setCondmode("0"); 
			p.setPaypopcheck("Y");
			p.setCstr2("ISPOP");
			p.setCstr3("Y");
			p.setPsymbol(DataUtils.nvl(p.getPsymbol(), popDefine.getPsymbol()));
			p.setPayexcpispop(DataUtils.nvl(p.getPayexcpispop(),popDefine.getPayexcpispop()));
			
			event.setPolicy(p);
		}
		
		// policy/ladder默认值设置
		for (int i = 0; i < event.getPolicy().size(); i++) {
			EvtPolicyBean p = event.getPolicy().get(i);
			
			p.setPname(DataUtils.nvl(p.getPname(), event.getPname(), popDefine.getTypename()));
			// pri is scaled by 100 here, so a definition pri of 3 gives 300. The price-off,
			// pay-gain and offset cores scale the same way, while the conditional, combined-gift
			// and account cores store the definition's pri unscaled.
			p.setPri(popDefine.getPri() * 100);
			p.setPtype(DataUtils.nvl(event.getPtype(), popDefine.getTypeid()));
			p.setPgroup(popDefine.getTypegroup());
			p.setSelmode("2"); 
			p.setSummode("0");
			p.setSumflag("0");
			p.setCondtype("0"); 
			p.setCondmode(DataUtils.nvl(p.getCondmode(), "0"));	
			p.setCalcmaxje(0d);
			
			// popmode 缺省值为0
			p.setPopmode(DataUtils.nvl(p.getPopmode(), DataUtils.nvl(p.getPopmode(), "0")));
			
			p.setPrcprecision(DataUtils.nvl(p.getPrcprecision(), DataUtils.nvl(popDefine.getPrcprecision(), "2")));
			p.setMaxpopsl(0d);
			p.setMaxpopje(0d);
			p.setPaypopcheck("Y");
			p.setCstr2("ISPOP");
			p.setCstr3(DataUtils.nvl(p.getCstr3(), "Y"));

			// condmode is already defaulted to 0 by this point, so equals cannot hit null. A
			// condmode of 4 sets isGroupCode, and if the policy has no ladder, one ladder with
			// prcmode 0 is supplied.
			if(p.getCondmode().equals("4")) {
				isGroupCode=true;
				if (StringUtils.isEmpty(p.getLadder()) || p.getLadder().size() <= 0) {
					List<EvtPolicyLadderBean> ladders=new ArrayList<EvtPolicyLadderBean>();
					EvtPolicyLadderBean ladder=new EvtPolicyLadderBean();
					ladder.setPrcmode("0");
					ladders.add(ladder);
					p.setLadder(ladders);
				}
			}
		}

		// A single insert happens after all defaults are applied, and the returned eid is read
		// from the event after that insert.
		this.InsertEvent(event);
		return event.getEid();
	}
	
	/**
	 * 直接限价 6001205
	 */
	public long doPriceOff(EvtMainBean event, PopDefineBean popDefine) throws Exception {

		// Same async-or-inline dispatch as doNormalDisc. Both branches return 0, so the inserted
		// eid is not passed back to the caller by this method.
		if("Y".equalsIgnoreCase(event.getAsync())) {
			getInstance().doPriceOffAsync(event, popDefine);			
			return 0;
		} else {
			return doPriceOffCore(event, popDefine, null);
		}
	}
	
	@Async
	public void doPriceOffAsync(EvtMainBean event, PopDefineBean popDefine) throws Exception {
		
		doPriceOffCore(event, popDefine, null);
	}
	
	/**
	 * Applies preProcessModel and hands the two-argument core to preProcessDimension through a
	 * callback, without the InitEventMain step the normal-discount path adds. Always returns 0.
	 */
	public long doPriceOffCore(EvtMainBean event, PopDefineBean popDefine, String op) throws Exception {
		
		long eid = 0;
		// 缺省值设置
		preProcessModel(event);
		this.preProcessDimension(event, popDefine,new Callback() {
			public void execute()throws Exception {
				getInstance().doPriceOffCore(event, popDefine);
			}
		});
		return 0;
	}

	/**
	 * Defaults and validates a price-off event and inserts it. Unlike the normal discount, a
	 * policy list is required, every policy needs a ladder list, and every ladder must give
	 * prcmode and popje.
	 */
	@Override
	public long doPriceOffCore(EvtMainBean event, PopDefineBean popDefine)throws Exception {
		
		// 缺省值设置
		DataUtils.checkNull(event.getBillid(), "billid");
		DataUtils.checkNull(event.getBilltype(), "billtype");

		// items明细处理
		if (!StringUtils.isEmpty(event.getItems())) {
			for (int i = 0; i < event.getItems().size(); i++) {
				EvtScopeItemBean item = event.getItems().get(i);
				item.setPolicy_type(DataUtils.nvl(event.getPtype(), popDefine.getTypeid()));
				item.setPolicy_group(popDefine.getTypegroup());
				item.setRelation(DataUtils.nvl(item.getRelation(), "0"));
				item.setItemgroup(DataUtils.nvl(item.getItemgroup(), 1));
				item.setCodemode(DataUtils.nvl(item.getCodemode(), "0"));
				item.setGrouprow(DataUtils.nvl(item.getGrouprow(), 0));
				item.setCondmode(DataUtils.nvl(item.getCondmode(), "0"));
				item.setCondsl(DataUtils.nvl(item.getCondsl(), 0d));
				item.setCondje(DataUtils.nvl(item.getCondje(), 0d));
				item.setPopmax(DataUtils.nvl(item.getPopmax(), 0d));
				item.setPoszsz(DataUtils.nvl(item.getPoszsz(), "Y"));
				
				DataUtils.checkNull(item.getCodemode(), "items.codemode");
				// cstr2 on each item holds the key from createDimenKey. It is computed after the
				// item defaults, so the key sees the defaulted fields.
				item.setCstr2(createDimenKey(item));
			}
		} else {
			throw new ServiceException("10000","商品范围必须传入！");
		}

		// 活动时间复制
		this.CheckPeriod(event, popDefine);

		// 获取policy
		List<EvtPolicyBean> tmpPolicys = event.getPolicy();
		DataUtils.checkNull(event.getPolicy(), "policy");

		// policy/ladder默认值设置
		for (int i = 0; i < event.getPolicy().size(); i++) {
			EvtPolicyBean p = event.getPolicy().get(i);
			p.setPname(DataUtils.nvl(p.getPname(), event.getPname(), popDefine.getTypename()));
			p.setPri(popDefine.getPri() * 100);
			p.setPtype(DataUtils.nvl(event.getPtype(), popDefine.getTypeid()));
			p.setPgroup(popDefine.getTypegroup());
			p.setPopmode(DataUtils.nvl(p.getPopmode(), popDefine.getPopmode()));
			p.setSelmode("2"); 
			p.setSummode(DataUtils.nvl(p.getSummode(), popDefine.getSummode()));
			p.setSumflag(DataUtils.nvl(p.getSumflag(), popDefine.getSumflag()));
			p.setCondtype(DataUtils.nvl(p.getCondtype(), popDefine.getCondtype()));
			p.setCondmode(DataUtils.nvl(p.getCondmode(), popDefine.getCondmode()));
			p.setCalcmaxje(0d);
			p.setMaxpopsl(0d);
			p.setMaxpopje(0d);
			p.setPaypopcheck("Y");
			p.setCstr2("ISPOP");
			p.setCstr3(DataUtils.nvl(p.getCstr3(), "Y"));
			p.setPrcprecision(DataUtils.nvl(p.getPrcprecision(), DataUtils.nvl(popDefine.getPrcprecision(), "2")));
			p.setPsymbol(DataUtils.nvl(p.getPsymbol(), popDefine.getPsymbol()));
			p.setPayexcpispop(DataUtils.nvl(p.getPayexcpispop(), popDefine.getPayexcpispop()));

			// Validation runs after defaulting, so a missing summode or condmode is judged by the
			// definition's value. summode must end up as 0 or 1, and condmode as 1, 2 or 3.
			DataUtils.checkValid(p.getSummode(), "policy.summode", "0,1");
			DataUtils.checkValid(p.getCondmode(), "policy.condmode", "1,2,3");

			DataUtils.checkNull(p.getLadder(), "policy.ladder");
			for (int j = 0; j < p.getLadder().size(); j++) {
				EvtPolicyLadderBean l = p.getLadder().get(j);
				
				// Ladder pri follows list order starting at 1, so the third ladder gets pri 3
				// whatever the request sent.
				l.setPri(j+1);
				l.setLevelsl(DataUtils.nvl(l.getLevelsl(), 0d));
				l.setLevelje(DataUtils.nvl(l.getLevelje(), 0d));
				l.setCondsl(DataUtils.nvl(l.getCondsl(), 0d));
				l.setCondje(DataUtils.nvl(l.getCondje(), 0d));
				l.setCstr2(DataUtils.nvl(l.getCstr2(), "2"));//1补差/2优惠

				DataUtils.checkNull(l.getPrcmode(), "policy.ladder.prcmode");
				DataUtils.checkNull(l.getPopje(), "policy.ladder.popje");

				// Limits are optional. When present, each limit gets limit_mode POLY and cop_type
				// % when unset, and every count, quantity and amount cap is defaulted to 0.
				if (!StringUtils.isEmpty(l.getLimits())) {
					for (int k = 0; k < l.getLimits().size(); k++) {
						EvtPolicyLimitBean m = l.getLimits().get(k);
						
						m.setLimit_mode("POLY");
						m.setCop_type(DataUtils.nvl(m.getCop_type(), "%"));
						m.setMaxpopsl(DataUtils.nvl(m.getMaxpopsl(), 0d));
						m.setMaxpopje(DataUtils.nvl(m.getMaxpopje(), 0d));
						m.setCons_day_popcs(DataUtils.nvl(m.getCons_day_popcs(), 0));
						m.setCons_day_popsl(DataUtils.nvl(m.getCons_day_popsl(), 0d));
						m.setCons_day_popje(DataUtils.nvl(m.getCons_day_popje(), 0d));
						m.setCons_popcs(DataUtils.nvl(m.getCons_popcs(), 0));
						m.setCons_popsl(DataUtils.nvl(m.getCons_popsl(), 0d));
						m.setCons_popje(DataUtils.nvl(m.getCons_popje(), 0d));
						m.setDay_popcs(DataUtils.nvl(m.getDay_popcs(), 0));
						m.setDay_popsl(DataUtils.nvl(m.getDay_popsl(), 0d));
						m.setDay_popje(DataUtils.nvl(m.getDay_popje(), 0d));
						m.setTot_popcs(DataUtils.nvl(m.getTot_popcs(), 0));
						m.setTot_popsl(DataUtils.nvl(m.getTot_popsl(), 0d));
						m.setTot_popje(DataUtils.nvl(m.getTot_popje(), 0d));
					}
				}
			}
		}

		this.InsertEvent(event);
		return event.getEid();
	}
	
	/**
	 * 阶梯折扣 7005108
	 */
	public long doCondDisc(EvtMainBean event, PopDefineBean popDefine) throws Exception {

		// Same dispatch pattern as doNormalDisc: async Y queues doCondDiscAsync, anything else
		// runs the three-argument core inline, and both return 0.
		if("Y".equalsIgnoreCase(event.getAsync())) {
			getInstance().doCondDiscAsync(event, popDefine);			
			return 0;
		} else {
			return doCondDiscCore(event, popDefine, null);
		}
	}
	
	@Async
	public void doCondDiscAsync(EvtMainBean event, PopDefineBean popDefine) throws Exception {
		
		doCondDiscCore(event, popDefine, null);
	}
	
	/**
	 * Applies preProcessModel, then passes preProcessDimension a callback running the two-argument
	 * core through getInstance(). Returns 0.
	 */
	public long doCondDiscCore(EvtMainBean event, PopDefineBean popDefine, String op) throws Exception {
		
		// 缺省值设置
		preProcessModel(event);
		this.preProcessDimension(event, popDefine,new Callback() {
			public void execute()throws Exception {
				getInstance().doCondDiscCore(event, popDefine);
			}
		});
		
		return 0;
	}
	
	/**
	 * Splits the items into groups by ladder key and inserts one event per group. The same
	 * EvtMainBean, policy beans and ladder beans are reused for every group. Before each insert,
	 * items are replaced by the group and the ladders are rewritten from the key. The returned eid
	 * is the one on the event after the last group's insert.
	 */
	@Override
	public long doCondDiscCore(EvtMainBean event, PopDefineBean popDefine)throws Exception {
		
		// 缺省值设置
		DataUtils.checkNull(event.getBillid(), "billid");
		DataUtils.checkNull(event.getBilltype(), "billtype");

		// ispoint and isexclusive are defaulted here as well, so callers of doCondDisc that
		// skipped the entry point's defaults still get the definition's values.
		event.setIspoint(DataUtils.nvl(event.getIspoint(), popDefine.getIspoint()));
		event.setIsexclusive(DataUtils.nvl(event.getIsexclusive(),popDefine.getIsexclusive()));
		
		DataUtils.checkNull(event.getItems(), "items");
		
		//根据Ladder拆分成多个events
		Map<String,List<EvtScopeItemBean>> itemsMap = splitByLadder(event.getItems());
		// One event is inserted per key of the map returned by splitByLadder. With three distinct
		// keys, the loop inserts three events.
		Iterator<String> it = itemsMap.keySet().iterator();
		while(it.hasNext()) { //每组拆分后的商品各新增一个活动
			String key=it.next();
	        // The key has three dash-separated parts, each a number or the literal NULL. They feed
	        // levelsl and condsl, levelje and condje, and popje. Example: key 2-NULL-5 sets
	        // levelsl and condsl to 2, leaves levelje and condje as they are, and sets popje to 5.
	        String[] keyVals=key.split("-");
	        
			// items明细处理
			for (int i = 0; i < itemsMap.get(key).size(); i++) {
				EvtScopeItemBean item = itemsMap.get(key).get(i);
				item.setPolicy_type(DataUtils.nvl(event.getPtype(), popDefine.getTypeid()));
				item.setPolicy_group(popDefine.getTypegroup());
				item.setRelation(DataUtils.nvl(item.getRelation(), "0"));
				item.setItemgroup(DataUtils.nvl(item.getItemgroup(), 1));
				item.setGrouprow(DataUtils.nvl(item.getGrouprow(), 0));
				item.setCondmode(DataUtils.nvl(item.getCondmode(), "1"));
				item.setCondsl(DataUtils.nvl(item.getCondsl(), 0d));
				item.setCondje(DataUtils.nvl(item.getCondje(), 0d));
				item.setPopmax(DataUtils.nvl(item.getPopmax(), 0d));
				item.setPoszsz(DataUtils.nvl(item.getPoszsz(), "Y"));
				
				DataUtils.checkNull(item.getCodemode(), "items.codemode");
				item.setCstr2(createDimenKey(item));
			}
			
			// 活动时间复制
			this.CheckPeriod(itemsMap.get(key), event.getPeriod(), popDefine);
			// The period is checked against this group's items together with the event period. The
			// group then replaces event.items, so the insert below sees only this group.
			event.setItems(itemsMap.get(key)); //重置Items
	
			// 获取policy
			List<EvtPolicyBean> tmpPolicys = event.getPolicy();
			DataUtils.checkNull(event.getPolicy(), "policy");
	
			// policy/ladder默认值设置
			for (int i = 0; i < event.getPolicy().size(); i++) {
				EvtPolicyBean p = event.getPolicy().get(i);
				p.setPname(DataUtils.nvl(p.getPname(), event.getPname(), popDefine.getTypename()));
				// pri is the definition's value, not scaled by 100 as in the price-off core.
				p.setPri(popDefine.getPri());
				p.setPtype(DataUtils.nvl(event.getPtype(), popDefine.getTypeid()));
				p.setPgroup(popDefine.getTypegroup());
				p.setPopmode(DataUtils.nvl(p.getPopmode(), DataUtils.nvl(popDefine.getPopmode(), "1")));
				p.setSelmode("2"); 
				p.setSummode(DataUtils.nvl(p.getSummode(), DataUtils.nvl(popDefine.getSummode(), "1")));
				p.setSumflag(DataUtils.nvl(p.getSumflag(), DataUtils.nvl(popDefine.getSumflag(), "0")));
				p.setCondtype(DataUtils.nvl(p.getCondtype(), DataUtils.nvl(popDefine.getCondtype(), "0")));
				// condmode falls back in order through the policy's own value, the mode
				// getladderCondMode derives from the ladder key, the definition's value, and
				// finally 1.
				p.setCondmode(DataUtils.nvl(p.getCondmode(), getladderCondMode(key), popDefine.getCondmode(), "1"));
				p.setPrcprecision(DataUtils.nvl(p.getPrcprecision(), DataUtils.nvl(popDefine.getPrcprecision(), "2")));						
				p.setCalcmaxje(0d);
				p.setMaxpopsl(0d);
				p.setMaxpopje(0d);
				p.setPaypopcheck("Y");
				p.setCstr2(DataUtils.nvl(p.getCstr2(), "ISPOP"));
				p.setCstr3(DataUtils.nvl(p.getCstr3(), "Y"));				
				p.setPsymbol(DataUtils.nvl(p.getPsymbol(), popDefine.getPsymbol()));
				p.setPayexcpispop(DataUtils.nvl(p.getPayexcpispop(), popDefine.getPayexcpispop()));

				DataUtils.checkNull(p.getCondtype(), "policy.condtype");
				// condtype must be 0, 2, 3, 4 or 5; a condtype of 1 is rejected on this path.
				DataUtils.checkValid(p.getCondtype(), "policy.condtype", "0,2,3,4,5");
				DataUtils.checkValid(p.getSummode(), "policy.summode", "0,1");
				DataUtils.checkValid(p.getCondmode(), "policy.condmode", "1,2,3");
	
				DataUtils.checkNull(p.getLadder(), "policy.ladder");
				for (int j = 0; j < p.getLadder().size(); j++) {
					EvtPolicyLadderBean l = p.getLadder().get(j);
					
					l.setPri(j+1);
					l.setLevelsl(DataUtils.nvl(l.getLevelsl(), 0d));
					l.setLevelje(DataUtils.nvl(l.getLevelje(), 0d));
					l.setCondsl(DataUtils.nvl(l.getCondsl(), 0d));
					l.setCondje(DataUtils.nvl(l.getCondje(), 0d));
					l.setPopje(DataUtils.nvl(l.getPopje(), 0d));
					l.setCstr2(DataUtils.nvl(l.getCstr2(), "2"));//1补差2优惠
					
					// 拆分键中非NULL的值覆盖阶梯条件
					if (!keyVals[0].equals("NULL")) {
						// These overrides run after the defaults. A NULL part leaves the ladder
						// field as it stands, which after the first group may be the value an
						// earlier group wrote into the same shared bean. A part that is neither
						// NULL nor a number makes Double.valueOf throw.
						l.setLevelsl(Double.valueOf(keyVals[0]));
						l.setCondsl(Double.valueOf(keyVals[0]));
					}
					if (!keyVals[1].equals("NULL")) {
						l.setLevelje(Double.valueOf(keyVals[1]));
						l.setCondje(Double.valueOf(keyVals[1]));
					}
					if (!keyVals[2].equals("NULL")) {
						l.setPopje(Double.valueOf(keyVals[2]));
					}
					
					DataUtils.checkNull(l.getPrcmode(), "policy.ladder.prcmode");
					DataUtils.checkNull(l.getPopje(), "policy.ladder.popje");
					
					if (!StringUtils.isEmpty(l.getLimits())) {
						for (int k = 0; k < l.getLimits().size(); k++) {
							EvtPolicyLimitBean m = l.getLimits().get(k);
							
							m.setLimit_mode("POLY");							
							m.setCop_type(DataUtils.nvl(m.getCop_type(), "%"));
							m.setMaxpopsl(DataUtils.nvl(m.getMaxpopsl(), 0d));
							m.setMaxpopje(DataUtils.nvl(m.getMaxpopje(), 0d));
							m.setCons_day_popcs(DataUtils.nvl(m.getCons_day_popcs(), 0));
							m.setCons_day_popsl(DataUtils.nvl(m.getCons_day_popsl(), 0d));
							m.setCons_day_popje(DataUtils.nvl(m.getCons_day_popje(), 0d));
							m.setCons_popcs(DataUtils.nvl(m.getCons_popcs(), 0));
							m.setCons_popsl(DataUtils.nvl(m.getCons_popsl(), 0d));
							m.setCons_popje(DataUtils.nvl(m.getCons_popje(), 0d));
							m.setDay_popcs(DataUtils.nvl(m.getDay_popcs(), 0));
							m.setDay_popsl(DataUtils.nvl(m.getDay_popsl(), 0d));
							m.setDay_popje(DataUtils.nvl(m.getDay_popje(), 0d));
							m.setTot_popcs(DataUtils.nvl(m.getTot_popcs(), 0));
							m.setTot_popsl(DataUtils.nvl(m.getTot_popsl(), 0d));
							m.setTot_popje(DataUtils.nvl(m.getTot_popje(), 0d));
						}
					}
				}
			}
		
			// The insert happens inside the group loop, so a failure in a later group comes after
			// earlier groups have already been inserted; under the callers' REQUIRED transactions,
			// those inserts are rolled back together.
			this.InsertEvent(event);
        }
		return event.getEid();
	}
	
	/**
	 * 组合赠送 7005108
	 */
	public long doCombPopGifts(EvtMainBean event, PopDefineBean popDefine) throws Exception {

		// Same dispatch pattern as doNormalDisc. Both branches return 0.
		if("Y".equalsIgnoreCase(event.getAsync())) {
			getInstance().doCombPopGiftsAsync(event, popDefine);			
			return 0;
		} else {
			return doCombPopGiftsCore(event, popDefine, null);
		}
	}
	
	@Async
	public void doCombPopGiftsAsync(EvtMainBean event, PopDefineBean popDefine) throws Exception {
		
		doCombPopGiftsCore(event, popDefine, null);
	}
	
	/**
	 * Applies preProcessModel, then passes preProcessDimension a callback running the two-argument
	 * core through getInstance(). Returns 0.
	 */
	public long doCombPopGiftsCore(EvtMainBean event, PopDefineBean popDefine, String op) throws Exception {
		
		// 缺省值设置
		preProcessModel(event);
		this.preProcessDimension(event, popDefine,new Callback() {
			public void execute()throws Exception {
				getInstance().doCombPopGiftsCore(event, popDefine);
			}
		});
		
		return 0;
	}
	
	/**
	 * Works like the ladder-split core of doCondDiscCore, but policies are required, every ladder
	 * must carry gifts, each gift is defaulted, and limits are tagged GIFT instead of POLY.
	 * popmode falls back to 2 rather than 1.
	 */
	@Override
	public long doCombPopGiftsCore(EvtMainBean event, PopDefineBean popDefine)throws Exception {
		
		// 缺省值设置
		DataUtils.checkNull(event.getBillid(), "billid");
		DataUtils.checkNull(event.getBilltype(), "billtype");
		
		DataUtils.checkNull(event.getItems(), "items");
		
		//根据Ladder拆分成多个events
		Map<String,List<EvtScopeItemBean>> itemsMap = splitByLadder(event.getItems());
		Iterator<String> it = itemsMap.keySet().iterator();
		while(it.hasNext()) { //每组拆分后的商品各新增一个活动
			String key=it.next();
	        String[] keyVals=key.split("-");
			
			// items明细处理
	        for (int i = 0; i < itemsMap.get(key).size(); i++) {
				EvtScopeItemBean item = itemsMap.get(key).get(i);
				item.setPolicy_type(DataUtils.nvl(event.getPtype(), popDefine.getTypeid()));
				item.setPolicy_group(popDefine.getTypegroup());
				item.setRelation(DataUtils.nvl(item.getRelation(), "0"));
				item.setItemgroup(DataUtils.nvl(item.getItemgroup(), 1));
				item.setGrouprow(DataUtils.nvl(item.getGrouprow(), 0));
				item.setCondmode(DataUtils.nvl(item.getCondmode(), "1"));
				item.setCondsl(DataUtils.nvl(item.getCondsl(), 0d));
				item.setCondje(DataUtils.nvl(item.getCondje(), 0d));
				item.setPopmax(DataUtils.nvl(item.getPopmax(), 0d));
				item.setPoszsz(DataUtils.nvl(item.getPoszsz(), "Y"));
				
				DataUtils.checkNull(item.getCodemode(), "items.codemode");
				item.setCstr2(createDimenKey(item));
			}
			
			// 活动时间复制
			this.CheckPeriod(itemsMap.get(key), event.getPeriod(), popDefine);
			// Items are swapped per group before ispoint, isexclusive and the policies are
			// processed, so each insert below stores only this group's items.
			event.setItems(itemsMap.get(key)); //重置Items
			
			event.setIspoint(DataUtils.nvl(event.getIspoint(), popDefine.getIspoint()));
			event.setIsexclusive(DataUtils.nvl(event.getIsexclusive(),popDefine.getIsexclusive()));
			
			// 获取policy
			if (!StringUtils.isEmpty(event.getPolicy()) && event.getPolicy().size() > 0) {
				for (int i = 0; i < event.getPolicy().size(); i++) {
					EvtPolicyBean p = event.getPolicy().get(i);
					
					p.setPname(DataUtils.nvl(p.getPname(), event.getPname(), popDefine.getTypename()));
					p.setPri(popDefine.getPri());
					p.setPtype(DataUtils.nvl(event.getPtype(), popDefine.getTypeid()));
					p.setPgroup(popDefine.getTypegroup());
					
					// Each three-value nvl falls back in order: the policy's value, then the
					// definition's, then the literal. For popmode the literal is 2.
					p.setPopmode(DataUtils.nvl(p.getPopmode(), popDefine.getPopmode(), "2"));
					p.setSelmode("2"); 
					p.setSummode(DataUtils.nvl(p.getSummode(), popDefine.getSummode(), "1"));
					p.setSumflag(DataUtils.nvl(p.getSumflag(), popDefine.getSumflag(), "0"));
					p.setCondtype(DataUtils.nvl(p.getCondtype(), popDefine.getCondtype(), "0"));
					p.setCondmode(DataUtils.nvl(p.getCondmode(), getladderCondMode(key), popDefine.getCondmode(), "1"));
					
					p.setCalcmaxje(0d);
					p.setMaxpopsl(0d);
					p.setMaxpopje(0d);
					p.setPaypopcheck("Y");
					p.setCstr2("ISPOP");
					p.setCstr3(DataUtils.nvl(p.getCstr3(), "Y"));
					
					p.setPrcprecision(DataUtils.nvl(p.getPrcprecision(), DataUtils.nvl(popDefine.getPrcprecision(), "2")));						
					p.setPsymbol(DataUtils.nvl(p.getPsymbol(), popDefine.getPsymbol()));
					p.setPayexcpispop(DataUtils.nvl(p.getPayexcpispop(), popDefine.getPayexcpispop()));

					DataUtils.checkValid(p.getSummode(), "policy.summode", "0,1");
					DataUtils.checkValid(p.getCondmode(), "policy.condmode", "1,2,3");

					DataUtils.checkNull(p.getLadder(), "policy.ladder");
					for (int j = 0; j < p.getLadder().size(); j++) {
						EvtPolicyLadderBean l = p.getLadder().get(j);
						
						l.setPri(j+1);
						l.setLevelsl(DataUtils.nvl(l.getLevelsl(), 0d));
						l.setLevelje(DataUtils.nvl(l.getLevelje(), 0d));
						l.setCondsl(DataUtils.nvl(l.getCondsl(), 0d));
						l.setCondje(DataUtils.nvl(l.getCondje(), 0d));
						
						DataUtils.checkNull(l.getPrcmode(), "ladder.prcmode");
						l.setPopje(DataUtils.nvl(l.getPopje(), 0d));
						l.setMaxfb(DataUtils.nvl(l.getMaxfb(), 0));
						l.setMaxsl(DataUtils.nvl(l.getMaxsl(), 0d));
						l.setMaxje(DataUtils.nvl(l.getMaxje(), 0d));
						l.setCstr2(DataUtils.nvl(l.getCstr2(), "2"));//1补差/2优惠

						// 拆分键中非NULL的值覆盖阶梯条件
						if (!keyVals[0].equals("NULL")) {
							// As in the conditional core, non-NULL key parts override the ladder's
							// level, condition and popje values after the defaults. A NULL part
							// keeps whatever the shared ladder bean holds at that point.
							l.setLevelsl(Double.valueOf(keyVals[0]));
							l.setCondsl(Double.valueOf(keyVals[0]));
						}
						if (!keyVals[1].equals("NULL")) {
							l.setLevelje(Double.valueOf(keyVals[1]));
							l.setCondje(Double.valueOf(keyVals[1]));
						}
						if (!keyVals[2].equals("NULL")) {
							l.setPopje(Double.valueOf(keyVals[2]));
						}
	
						// Every ladder needs a gifts list. Each gift gets relation 0, giftgroup 1,
						// cstr1 N and joinmode Y when unset, and grouprow defaults to its 1-based
						// position, so the second gift gets 2. Each gift must name a gifttype and
						// a prcmode from 1 to 6.
						DataUtils.checkNull(l.getGifts(), "policy.ladder.gifts");
						for (int k = 0; k < l.getGifts().size(); k++) {
							EvtResultGiftBean g = l.getGifts().get(k);
							
							g.setRelation(DataUtils.nvl(g.getRelation(), "0"));
							g.setGiftgroup(DataUtils.nvl(g.getGiftgroup(), 1));
							g.setGrouprow(DataUtils.nvl(g.getGrouprow(), k + 1));
							g.setGiftsl(DataUtils.nvl(g.getGiftsl(), 0d));
							g.setGiftmaxsl(DataUtils.nvl(g.getGiftmaxsl(), 0d));
							g.setPoplsj(DataUtils.nvl(g.getPoplsj(), 0d));
							g.setCstr1(DataUtils.nvl(g.getCstr1(), "N"));
							g.setJoinmode(DataUtils.nvl(g.getJoinmode(), "Y"));
	
							DataUtils.checkNull(g.getGifttype(), "policy.ladder.gifts.gifttype");
							DataUtils.checkNull(g.getPrcmode(), "policy.ladder.gifts.prcmode");
							DataUtils.checkValid(g.getPrcmode(), "policy.ladder.gifts.prcmode", "1,2,3,4,5,6");
						}
						
						if (!StringUtils.isEmpty(l.getLimits())) {
							for (int k = 0; k < l.getLimits().size(); k++) {
								EvtPolicyLimitBean m = l.getLimits().get(k);
								
								// GIFT marks these limits as gift limits, where the other cores
								// write POLY; the other limit defaults are the same.
								m.setLimit_mode("GIFT");
								m.setCop_type(DataUtils.nvl(m.getCop_type(), "%"));
								m.setMaxpopsl(DataUtils.nvl(m.getMaxpopsl(), 0d));
								m.setMaxpopje(DataUtils.nvl(m.getMaxpopje(), 0d));
								m.setCons_day_popcs(DataUtils.nvl(m.getCons_day_popcs(), 0));
								m.setCons_day_popsl(DataUtils.nvl(m.getCons_day_popsl(), 0d));
								m.setCons_day_popje(DataUtils.nvl(m.getCons_day_popje(), 0d));
								m.setCons_popcs(DataUtils.nvl(m.getCons_popcs(), 0));
								m.setCons_popsl(DataUtils.nvl(m.getCons_popsl(), 0d));
								m.setCons_popje(DataUtils.nvl(m.getCons_popje(), 0d));
								m.setDay_popcs(DataUtils.nvl(m.getDay_popcs(), 0));
								m.setDay_popsl(DataUtils.nvl(m.getDay_popsl(), 0d));
								m.setDay_popje(DataUtils.nvl(m.getDay_popje(), 0d));
								m.setTot_popcs(DataUtils.nvl(m.getTot_popcs(), 0));
								m.setTot_popsl(DataUtils.nvl(m.getTot_popsl(), 0d));
								m.setTot_popje(DataUtils.nvl(m.getTot_popje(), 0d));
							}
						}
					}
				}
				this.InsertEvent(event);
			} else{
				// The policy check runs inside the group loop, so an empty policy list throws
				// during the first group, after that group's items were defaulted but before
				// anything is inserted.
				throw new ServiceException("10000","活动策略必须传入！");
			}
        }
		return event.getEid();
	}	

	/**
	 * 支付赠送
	 */
	public long doPaygain(EvtMainBean event, PopDefineBean popDefine) throws Exception {

		// Same dispatch pattern as doNormalDisc. Both branches return 0.
		if("Y".equalsIgnoreCase(event.getAsync())) {
			getInstance().doPaygainAsync(event, popDefine);			
			return 0;
		} else {
			return doPaygainCore(event, popDefine, null);
		}
	}
	
	@Async
	public void doPaygainAsync(EvtMainBean event, PopDefineBean popDefine) throws Exception {
		
		doPaygainCore(event, popDefine, null);
	}
	
	/**
	 * Applies preProcessModel, then passes preProcessDimension a callback running the two-argument
	 * core through getInstance(). Returns 0.
	 */
	public long doPaygainCore(EvtMainBean event, PopDefineBean popDefine, String op) throws Exception {
		
		long eid = 0;
		// 缺省值设置
		preProcessModel(event);
		this.preProcessDimension(event, popDefine,new Callback() {
			public void execute()throws Exception {
				getInstance().doPaygainCore(event, popDefine);
			}
		});
		
		return 0;
	}
	
	/**
	 * Same item, policy, ladder and limit handling as the price-off core. In addition, every
	 * ladder ends up with result rows: pay name and code come from the definition when unset, and
	 * resulttype defaults to 4.
	 */
	public long doPaygainCore(EvtMainBean event, PopDefineBean popDefine)throws Exception {
		
		// 缺省值设置
		DataUtils.checkNull(event.getBillid(), "billid");
		DataUtils.checkNull(event.getBilltype(), "billtype");

		// items明细处理
		if (!StringUtils.isEmpty(event.getItems())) {
			for (int i = 0; i < event.getItems().size(); i++) {
				EvtScopeItemBean item = event.getItems().get(i);
				item.setPolicy_type(DataUtils.nvl(event.getPtype(), popDefine.getTypeid()));
				item.setPolicy_group(popDefine.getTypegroup());
				item.setRelation(DataUtils.nvl(item.getRelation(), "0"));
				item.setItemgroup(DataUtils.nvl(item.getItemgroup(), 1));
				item.setGrouprow(DataUtils.nvl(item.getGrouprow(), 0));
				item.setCondmode(DataUtils.nvl(item.getCondmode(), "0"));
				item.setCondsl(DataUtils.nvl(item.getCondsl(), 0d));
				item.setCondje(DataUtils.nvl(item.getCondje(), 0d));
				item.setPopmax(DataUtils.nvl(item.getPopmax(), 0d));
				item.setPoszsz(DataUtils.nvl(item.getPoszsz(), "Y"));
				
				DataUtils.checkNull(item.getCodemode(), "items.codemode");
				item.setCstr2(createDimenKey(item));
			}
		} else {
			throw new ServiceException("10000","商品范围必须传入！");
		}

		// 活动时间复制
		this.CheckPeriod(event, popDefine);

		// 获取policy
		List<EvtPolicyBean> tmpPolicys = event.getPolicy();
		DataUtils.checkNull(event.getPolicy(), "policy");

		// policy/ladder默认值设置
		for (int i = 0; i < event.getPolicy().size(); i++) {
			EvtPolicyBean p = event.getPolicy().get(i);
			
			p.setPname(DataUtils.nvl(p.getPname(), event.getPname(), popDefine.getTypename()));
			p.setPri(popDefine.getPri() * 100);
			p.setPtype(DataUtils.nvl(event.getPtype(), popDefine.getTypeid()));
			p.setPgroup(popDefine.getTypegroup());
			p.setPopmode(DataUtils.nvl(p.getPopmode(), popDefine.getPopmode()));
			p.setSelmode("2"); 
			p.setSummode(DataUtils.nvl(p.getSummode(), popDefine.getSummode()));
			p.setSumflag(DataUtils.nvl(p.getSumflag(), popDefine.getSumflag()));
			p.setCondtype(DataUtils.nvl(p.getCondtype(), popDefine.getCondtype()));
			p.setCondmode(DataUtils.nvl(p.getCondmode(), popDefine.getCondmode()));
			p.setCalcmaxje(0d);
			p.setMaxpopsl(0d);
			p.setMaxpopje(0d);
			p.setPaypopcheck("Y");
			p.setCstr2("ISPOP");
			p.setCstr3(DataUtils.nvl(p.getCstr3(), "Y"));
			p.setPrcprecision(DataUtils.nvl(p.getPrcprecision(), DataUtils.nvl(popDefine.getPrcprecision(), "2")));						
			p.setPsymbol(DataUtils.nvl(p.getPsymbol(), popDefine.getPsymbol()));	
			p.setPayexcpispop(DataUtils.nvl(p.getPayexcpispop(), popDefine.getPayexcpispop()));

			DataUtils.checkValid(p.getSummode(), "policy.summode", "0,1");
			DataUtils.checkValid(p.getCondmode(), "policy.condmode", "1,2,3");

			DataUtils.checkNull(p.getLadder(), "policy.ladder");
			for (int j = 0; j < p.getLadder().size(); j++) {
				EvtPolicyLadderBean l = p.getLadder().get(j);
				
				l.setPri(j+1);
				l.setLevelsl(DataUtils.nvl(l.getLevelsl(), 0d));
				l.setLevelje(DataUtils.nvl(l.getLevelje(), 0d));
				l.setCondsl(DataUtils.nvl(l.getCondsl(), 0d));
				l.setCondje(DataUtils.nvl(l.getCondje(), 0d));
				l.setCstr2(DataUtils.nvl(l.getCstr2(), "2"));//1补差/2优惠

				DataUtils.checkNull(l.getPrcmode(), "policy.ladder.prcmode");
				DataUtils.checkNull(l.getPopje(), "policy.ladder.popje");
				
				if (!StringUtils.isEmpty(l.getLimits())) {
					for (int k = 0; k < l.getLimits().size(); k++) {
						EvtPolicyLimitBean m = l.getLimits().get(k);
						
						m.setLimit_mode("POLY");
						m.setCop_type(DataUtils.nvl(m.getCop_type(), "%"));
						m.setMaxpopsl(DataUtils.nvl(m.getMaxpopsl(), 0d));
						m.setMaxpopje(DataUtils.nvl(m.getMaxpopje(), 0d));
						m.setCons_day_popcs(DataUtils.nvl(m.getCons_day_popcs(), 0));
						m.setCons_day_popsl(DataUtils.nvl(m.getCons_day_popsl(), 0d));
						m.setCons_day_popje(DataUtils.nvl(m.getCons_day_popje(), 0d));
						m.setCons_popcs(DataUtils.nvl(m.getCons_popcs(), 0));
						m.setCons_popsl(DataUtils.nvl(m.getCons_popsl(), 0d));
						m.setCons_popje(DataUtils.nvl(m.getCons_popje(), 0d));
						m.setDay_popcs(DataUtils.nvl(m.getDay_popcs(), 0));
						m.setDay_popsl(DataUtils.nvl(m.getDay_popsl(), 0d));
						m.setDay_popje(DataUtils.nvl(m.getDay_popje(), 0d));
						m.setTot_popcs(DataUtils.nvl(m.getTot_popcs(), 0));
						m.setTot_popsl(DataUtils.nvl(m.getTot_popsl(), 0d));
						m.setTot_popje(DataUtils.nvl(m.getTot_popje(), 0d));
					}
				}
				
				// A missing or empty results list is replaced by one blank EvtResultCouponBean, so
				// every stored ladder has at least one result row for the defaults below to fill.
				if (StringUtils.isEmpty(l.getResults())) {
					List<EvtResultCouponBean> list_result = new ArrayList<EvtResultCouponBean>();
					EvtResultCouponBean g = new EvtResultCouponBean();
					list_result.add(g);
					l.setResults(list_result);
				}
				for (int k = 0; k < l.getResults().size(); k++) {
					EvtResultCouponBean g = l.getResults().get(k);
					
					g.setPay_name(DataUtils.nvl(g.getPay_name(), popDefine.getPayname()));
					g.setPay_code(DataUtils.nvl(g.getPay_code(), popDefine.getPaycode()));
					g.setResulttype(DataUtils.nvl(g.getResulttype(), "4"));
				}
			}
		}

		this.InsertEvent(event);
		return event.getEid();
	}
	
	/**
	 * 直接抵消
	 */
	public long doOffset(EvtMainBean event, PopDefineBean popDefine) throws Exception {

		// Same dispatch pattern as doNormalDisc. Both branches return 0.
		if("Y".equalsIgnoreCase(event.getAsync())) {
			getInstance().doOffsetAsync(event, popDefine);			
			return 0;
		} else {
			return doOffsetCore(event, popDefine, null);
		}
	}
	
	@Async
	public void doOffsetAsync(EvtMainBean event, PopDefineBean popDefine) throws Exception {
		
		doOffsetCore(event, popDefine, null);
	}
	
	/**
	 * Applies preProcessModel, then passes preProcessDimension a callback running the two-argument
	 * core through getInstance(). Returns 0.
	 */
	public long doOffsetCore(EvtMainBean event, PopDefineBean popDefine, String op) throws Exception {
		
		long eid = 0;
		// 缺省值设置
		preProcessModel(event);
		this.preProcessDimension(event, popDefine,new Callback() {
			public void execute()throws Exception {
				getInstance().doOffsetCore(event, popDefine);
			}
		});
		
		return 0;
	}
	
	/**
	 * Matches the pay-gain core step for step, except that an unset result type defaults to 3
	 * instead of 4.
	 */
	public long doOffsetCore(EvtMainBean event, PopDefineBean popDefine)throws Exception {
		
		// 缺省值设置
		DataUtils.checkNull(event.getBillid(), "billid");
		DataUtils.checkNull(event.getBilltype(), "billtype");

		// items明细处理
		if (!StringUtils.isEmpty(event.getItems())) {
			for (int i = 0; i < event.getItems().size(); i++) {
				EvtScopeItemBean item = event.getItems().get(i);
				item.setPolicy_type(DataUtils.nvl(event.getPtype(), popDefine.getTypeid()));
				item.setPolicy_group(popDefine.getTypegroup());
				item.setRelation(DataUtils.nvl(item.getRelation(), "0"));
				item.setItemgroup(DataUtils.nvl(item.getItemgroup(), 1));
				item.setGrouprow(DataUtils.nvl(item.getGrouprow(), 0));
				item.setCondmode(DataUtils.nvl(item.getCondmode(), "0"));
				item.setCondsl(DataUtils.nvl(item.getCondsl(), 0d));
				item.setCondje(DataUtils.nvl(item.getCondje(), 0d));
				item.setPopmax(DataUtils.nvl(item.getPopmax(), 0d));
				item.setPoszsz(DataUtils.nvl(item.getPoszsz(), "Y"));
				
				DataUtils.checkNull(item.getCodemode(), "items.codemode");
				item.setCstr2(createDimenKey(item));
			}
		} else {
			throw new ServiceException("10000","商品范围必须传入！");
		}

		// 活动时间复制
		this.CheckPeriod(event, popDefine);

		// 获取policy
		List<EvtPolicyBean> tmpPolicys = event.getPolicy();
		DataUtils.checkNull(event.getPolicy(), "policy");

		// policy/ladder默认值设置
		for (int i = 0; i < event.getPolicy().size(); i++) {
			EvtPolicyBean p = event.getPolicy().get(i);
			
			p.setPname(DataUtils.nvl(p.getPname(), event.getPname(), popDefine.getTypename()));
			p.setPri(popDefine.getPri() * 100);
			p.setPtype(DataUtils.nvl(event.getPtype(), popDefine.getTypeid()));
			p.setPgroup(popDefine.getTypegroup());
			p.setPopmode(DataUtils.nvl(p.getPopmode(), popDefine.getPopmode()));
			p.setSelmode("2"); 
			p.setSummode(DataUtils.nvl(p.getSummode(), popDefine.getSummode()));
			p.setSumflag(DataUtils.nvl(p.getSumflag(), popDefine.getSumflag()));
			p.setCondtype(DataUtils.nvl(p.getCondtype(), popDefine.getCondtype()));
			p.setCondmode(DataUtils.nvl(p.getCondmode(), popDefine.getCondmode()));
			p.setCalcmaxje(0d);
			p.setMaxpopsl(0d);
			p.setMaxpopje(0d);
			p.setPaypopcheck("Y");
			p.setCstr2("ISPOP");
			p.setCstr3(DataUtils.nvl(p.getCstr3(), "Y"));
			p.setPrcprecision(DataUtils.nvl(p.getPrcprecision(), DataUtils.nvl(popDefine.getPrcprecision(), "2")));						
			p.setPsymbol(DataUtils.nvl(p.getPsymbol(), popDefine.getPsymbol()));
			p.setPayexcpispop(DataUtils.nvl(p.getPayexcpispop(), popDefine.getPayexcpispop()));

			DataUtils.checkValid(p.getSummode(), "policy.summode", "0,1");
			DataUtils.checkValid(p.getCondmode(), "policy.condmode", "1,2,3");

			DataUtils.checkNull(p.getLadder(), "policy.ladder");
			for (int j = 0; j < p.getLadder().size(); j++) {
				EvtPolicyLadderBean l = p.getLadder().get(j);
				
				l.setPri(j+1);
				l.setLevelsl(DataUtils.nvl(l.getLevelsl(), 0d));
				l.setLevelje(DataUtils.nvl(l.getLevelje(), 0d));
				l.setCondsl(DataUtils.nvl(l.getCondsl(), 0d));
				l.setCondje(DataUtils.nvl(l.getCondje(), 0d));
				l.setCstr2(DataUtils.nvl(l.getCstr2(), "2"));//1补差/2优惠

				DataUtils.checkNull(l.getPrcmode(), "policy.ladder.prcmode");
				DataUtils.checkNull(l.getPopje(), "policy.ladder.popje");
				
				if (!StringUtils.isEmpty(l.getLimits())) {
					for (int k = 0; k < l.getLimits().size(); k++) {
						EvtPolicyLimitBean m = l.getLimits().get(k);
						
						m.setLimit_mode("POLY");
						m.setCop_type(DataUtils.nvl(m.getCop_type(), "%"));
						m.setMaxpopsl(DataUtils.nvl(m.getMaxpopsl(), 0d));
						m.setMaxpopje(DataUtils.nvl(m.getMaxpopje(), 0d));
						m.setCons_day_popcs(DataUtils.nvl(m.getCons_day_popcs(), 0));
						m.setCons_day_popsl(DataUtils.nvl(m.getCons_day_popsl(), 0d));
						m.setCons_day_popje(DataUtils.nvl(m.getCons_day_popje(), 0d));
						m.setCons_popcs(DataUtils.nvl(m.getCons_popcs(), 0));
						m.setCons_popsl(DataUtils.nvl(m.getCons_popsl(), 0d));
						m.setCons_popje(DataUtils.nvl(m.getCons_popje(), 0d));
						m.setDay_popcs(DataUtils.nvl(m.getDay_popcs(), 0));
						m.setDay_popsl(DataUtils.nvl(m.getDay_popsl(), 0d));
						m.setDay_popje(DataUtils.nvl(m.getDay_popje(), 0d));
						m.setTot_popcs(DataUtils.nvl(m.getTot_popcs(), 0));
						m.setTot_popsl(DataUtils.nvl(m.getTot_popsl(), 0d));
						m.setTot_popje(DataUtils.nvl(m.getTot_popje(), 0d));
					}
				}
				
				if (StringUtils.isEmpty(l.getResults())) {
					List<EvtResultCouponBean> list_result = new ArrayList<EvtResultCouponBean>();
					EvtResultCouponBean g = new EvtResultCouponBean();
					list_result.add(g);
					l.setResults(list_result);
				}
				for (int k = 0; k < l.getResults().size(); k++) {
					EvtResultCouponBean g = l.getResults().get(k);
					
					g.setPay_name(DataUtils.nvl(g.getPay_name(), popDefine.getPayname()));
					g.setPay_code(DataUtils.nvl(g.getPay_code(), popDefine.getPaycode()));
					g.setResulttype(DataUtils.nvl(g.getResulttype(), "3"));
				}
			}
		}

		this.InsertEvent(event);
		return event.getEid();
	}

	public long doAccntGainUse(EvtMainBean event, PopDefineBean popDefine) throws Exception {
		
		// Same dispatch pattern as doNormalDisc. The synchronous branch passes an empty dimension
		// string to the three-argument core.
		if("Y".equalsIgnoreCase(event.getAsync())) {
			getInstance().doAccntGainUseAsync(event, popDefine);			
			return 0;
		} else {
			return doAccntGainUseCore(event, popDefine,"");
		}
	}
	
	public long doAccntGainUse(EvtMainBean event, PopDefineBean popDefine,String dim) throws Exception {
		
		if("Y".equalsIgnoreCase(event.getAsync())) {
			getInstance().doAccntGainUseAsync(event, popDefine , dim);			
			return 0;
		} else {
			return doAccntGainUseCore(event, popDefine,"");
		}
	}
	
	@Async
	public void doAccntGainUseAsync(EvtMainBean event, PopDefineBean popDefine) throws Exception {
		
		doAccntGainUseCore(event, popDefine,"");
	}
	
	@Async
	public void doAccntGainUseAsync(EvtMainBean event, PopDefineBean popDefine,String dim) throws Exception {
		
		doAccntGainUseCore(event, popDefine , dim);
	}
	
	/**
	 * Applies preProcessModel, then passes preProcessDimension a callback running the two-argument
	 * core through getInstance(). Returns 0.
	 */
	public long doAccntGainUseCore(EvtMainBean event, PopDefineBean popDefine,String dim) throws Exception {
		
		// 缺省值设置
		preProcessModel(event);

		this.preProcessDimension(event, popDefine,new Callback() {
			public void execute()throws Exception {
				getInstance().doAccntGainUseCore(event, popDefine );
			}
		});
		
		return 0;
	}
	
	/**
	 * Account gain/use core. Items and at least one policy are required. popmode is forced from
	 * the definition, and paypopcheck is set to N where the other cores set Y. Policy cstr2 falls
	 * back to the definition's excppay, and condmode may also be 0.
	 */
	@Override
	public long doAccntGainUseCore(EvtMainBean event, PopDefineBean popDefine)throws Exception {
		
		Boolean isUnlimit = false;
		
		// 缺省值设置
		DataUtils.checkNull(event.getBillid(), "billid");
		DataUtils.checkNull(event.getBilltype(), "billtype");
		
		// items明细处理
		if (!StringUtils.isEmpty(event.getItems())) {
			for (int i = 0; i < event.getItems().size(); i++) {
				EvtScopeItemBean item = event.getItems().get(i);
				
				item.setPolicy_type(DataUtils.nvl(event.getPtype(), popDefine.getTypeid()));
				item.setPolicy_group(popDefine.getTypegroup());
				item.setRelation(DataUtils.nvl(item.getRelation(), "0"));
				item.setItemgroup(DataUtils.nvl(item.getItemgroup(), 1));
				item.setGrouprow(DataUtils.nvl(item.getGrouprow(), 0));
				item.setCondmode(DataUtils.nvl(item.getCondmode(), "0"));
				item.setCondsl(DataUtils.nvl(item.getCondsl(), 0d));
				item.setCondje(DataUtils.nvl(item.getCondje(), 0d));
				item.setPopmax(DataUtils.nvl(item.getPopmax(), 0d));
				item.setPoszsz(DataUtils.nvl(item.getPoszsz(), "Y"));
				
				DataUtils.checkNull(item.getCodemode(), "items.codemode");
				String cdk = createDimenKey(item);
				// A dimension key of 0 is stored as % in cstr2. Example: createDimenKey returns 0,
				// so cstr2 becomes %; any other key is stored unchanged.
				item.setCstr2(("0".equals(cdk)) ? "%" : cdk);
			}
		} else {
			throw new ServiceException("10000","商品范围必须传入！");
		}
		
		// 活动时间复制
		this.CheckPeriod(event, popDefine);

		// 获取policy
		if (!StringUtils.isEmpty(event.getPolicy()) && event.getPolicy().size() > 0) {
			for (int i = 0; i < event.getPolicy().size(); i++) {
				EvtPolicyBean p = event.getPolicy().get(i);
				
				p.setPname(DataUtils.nvl(p.getPname(), event.getPname(), popDefine.getTypename()));
				p.setPri(popDefine.getPri());
				p.setPtype(DataUtils.nvl(event.getPtype(), popDefine.getTypeid()));
				p.setPgroup(popDefine.getTypegroup());
				// popmode is overwritten from the definition even when the policy sent its own,
				// unlike every other core, which keeps the policy's value.
				p.setPopmode(popDefine.getPopmode());
				p.setSelmode("2"); 
				p.setSummode(DataUtils.nvl(p.getSummode(), popDefine.getSummode()));
				p.setSumflag(DataUtils.nvl(p.getSumflag(), popDefine.getSumflag()));
				p.setCondtype(DataUtils.nvl(p.getCondtype(), popDefine.getCondtype()));
				p.setCondmode(DataUtils.nvl(p.getCondmode(), popDefine.getCondmode()));
				p.setPrcprecision(DataUtils.nvl(p.getPrcprecision(), DataUtils.nvl(popDefine.getPrcprecision(), "2")));
				p.setCalcmaxje(0d);
				p.setMaxpopsl(0d);
				p.setMaxpopje(0d);
				p.setPaypopcheck("N");
				p.setCstr2(DataUtils.nvl(p.getCstr2(), popDefine.getExcppay()));
				p.setCstr3(DataUtils.nvl(p.getCstr3(), "Y"));				
				p.setPsymbol(DataUtils.nvl(p.getPsymbol(), popDefine.getPsymbol()));
				p.setPayexcpispop(DataUtils.nvl(p.getPayexcpispop(), popDefine.getPayexcpispop()));

				DataUtils.checkValid(p.getSummode(), "policy.summode", "0,1");
				DataUtils.checkValid(p.getCondmode(), "policy.condmode", "0,1,2,3");

				DataUtils.checkNull(p.getLadder(), "policy.ladder");
				for (int j = 0; j < p.getLadder().size(); j++) {
					EvtPolicyLadderBean l = p.getLadder().get(j);
					
					l.setPri(j+1);
					l.setLevelsl(DataUtils.nvl(l.getLevelsl(), 0d));
					l.setLevelje(DataUtils.nvl(l.getLevelje(), 0d));
					l.setCondsl(DataUtils.nvl(l.getCondsl(), 0d));
					l.setCondje(DataUtils.nvl(l.getCondje(), 0d));
					l.setPopje(DataUtils.nvl(l.getPopje(), 0d));
					l.setMaxfb(DataUtils.nvl(l.getMaxfb(), 0));
					l.setMaxsl(DataUtils.nvl(l.getMaxsl(), 0d));
					l.setMaxje(DataUtils.nvl(l.getMaxje(), 0d));
					l.setCstr2(DataUtils.nvl(l.getCstr2(), "2"));//1补差/2优惠
					// prcmode defaults to 0 here, where the other cores require prcmode on every
					// ladder.
					l.setPrcmode(DataUtils.nvl(l.getPrcmode(), "0"));
					
					// Results are mandatory here, whereas pay-gain and offset create one when
					// missing. Each result takes pay type, name, code and cop_type from the
					// definition when unset. It must then have resulttype, calc_mode and cop_type,
					// with calc_mode one of 1 to 9, A or B.
					DataUtils.checkNull(l.getResults(), "policy.ladder.results");
					for (int k = 0; k < l.getResults().size(); k++) {
						EvtResultCouponBean g = l.getResults().get(k);
						
						g.setPay_type(DataUtils.nvl(g.getPay_type(), popDefine.getPaytype()));
						g.setPay_name(DataUtils.nvl(g.getPay_name(), popDefine.getPayname()));
						g.setPay_code(DataUtils.nvl(g.getPay_code(), popDefine.getPaycode()));
						g.setCop_type(DataUtils.nvl(g.getCop_type(), popDefine.getCoptype()));
						
						DataUtils.checkNull(g.getResulttype(), "policy.ladder.results.resulttype");
						DataUtils.checkNull(g.getCalc_mode(), "policy.ladder.results.calc_mode");
						DataUtils.checkNull(g.getCop_type(), "policy.ladder.results.cop_type");
						DataUtils.checkValid(g.getCalc_mode(), "policy.ladder.gifresultsts.calc_mode", "1,2,3,4,5,6,7,8,9,A,B");
					}

					if (!StringUtils.isEmpty(l.getLimits())) {
						for (int k = 0; k < l.getLimits().size(); k++) {
							EvtPolicyLimitBean m = l.getLimits().get(k);
							
							m.setLimit_mode("POLY");
							m.setCop_type(DataUtils.nvl(m.getCop_type(), "%"));
							m.setMaxpopsl(DataUtils.nvl(m.getMaxpopsl(), 0d));
							m.setMaxpopje(DataUtils.nvl(m.getMaxpopje(), 0d));
							m.setCons_day_popcs(DataUtils.nvl(m.getCons_day_popcs(), 0));
							m.setCons_day_popsl(DataUtils.nvl(m.getCons_day_popsl(), 0d));
							m.setCons_day_popje(DataUtils.nvl(m.getCons_day_popje(), 0d));
							m.setCons_popcs(DataUtils.nvl(m.getCons_popcs(), 0));
							m.setCons_popsl(DataUtils.nvl(m.getCons_popsl(), 0d));
							m.setCons_popje(DataUtils.nvl(m.getCons_popje(), 0d));
							m.setDay_popcs(DataUtils.nvl(m.getDay_popcs(), 0));
							m.setDay_popsl(DataUtils.nvl(m.getDay_popsl(), 0d));
							m.setDay_popje(DataUtils.nvl(m.getDay_popje(), 0d));
							m.setTot_popcs(DataUtils.nvl(m.getTot_popcs(), 0));
							m.setTot_popsl(DataUtils.nvl(m.getTot_popsl(), 0d));
							m.setTot_popje(DataUtils.nvl(m.getTot_popje(), 0d));
						}
					}
				}
			}
		} else {
			throw new ServiceException("10000","活动策略必须传入！");
		}

		this.InsertEvent(event);
		return event.getEid();
	}

	/**
	 * Writes payment-exclusion rows for every combination of org entry, pay entry and setmode
	 * entry. Validation works on a clone, so the caller's JSON is not changed by the orgs
	 * normalisation. For each combination, existing rows are updated and a fresh
	 * EvtPolicyNopayBean is inserted. Example: 2 orgs × 3 pays × 1 setmode give 6
	 * update-then-insert pairs.
	 */
	public void doExceptpay(ServiceSession session,JSONObject jsonparam,boolean valid) throws Exception {
		
		JSONArray pays = null;
		JSONArray setmode = null;
		JSONArray orgs = null;
		JSONObject json = (JSONObject) jsonparam.clone();
		// An orgs value that is absent, not an array, or an empty array is replaced by one
		// wildcard row with org_code and chl_code %. The org loop therefore always runs at least
		// once.
		if(json.get("orgs")!=null) {
			if(json.get("orgs") instanceof JSONArray) {
				if(json.getJSONArray("orgs").size()==0) {
					json.remove("orgs");
				}
			} else {
				json.remove("orgs");
			}
		}
		if(json.get("orgs")==null) {
			JSONObject rowdefault = new JSONObject();
			rowdefault.put("org_code", "%");
			rowdefault.put("chl_code", "%");
			orgs = new JSONArray();
			orgs.add(rowdefault);
			json.put("orgs", orgs);
		}
		
		// pays must be a non-empty array whose entries each have a non-empty pay_code. Entries are
		// cast to Map, so they must be JSON objects.
		if(json.get("pays")!=null) {
			if(json.get("pays") instanceof JSONArray) {
				pays = json.getJSONArray("pays");
				if(pays.size() == 0) {
					throw new ServiceException("10000","pays 不能为空");
				}
				for(Object row_pay1:json.getJSONArray("pays")) {					
					Map pay = (Map) row_pay1;
					if(StringUtils.isEmpty(pay.get("pay_code"))) {
						throw new ServiceException("10000","pay_code 必须指定");
					}
				}				
			} else {
				throw new ServiceException("10000","pays 格式错误");
			}
		} else {
			throw new ServiceException("10000","pays 不能为空");
		}
		
		// setmode must be a non-empty array with no empty values. Storage is opened only after
		// pays and setmode have both passed their checks.
		if(json.get("setmode")!=null) {
			if(json.get("setmode") instanceof JSONArray) {
				setmode = json.getJSONArray("setmode");
				if(setmode.size() == 0) {
					throw new ServiceException("10000","setmode 不能为空");
				}
				for(Object setmode1 : json.getJSONArray("setmode")) {
					if(StringUtils.isEmpty(setmode1)) {
						throw new ServiceException("10000","setmode 格式错误");
					}
				}
				// Short codes for the billid: setmode ISPOINT, ISPOP and ISCZZ map to O, P and C,
				// and cop_type PLATFORMDISCOUNT and MERCHANTDISCOUNT map to P and M. Each
				// MapUtils.getString call is given the raw value as its default.
				Map<String,String> map_setmode = new HashMap<String,String>();
				map_setmode.put("ISPOINT", "O");
				map_setmode.put("ISPOP", "P");
				map_setmode.put("ISCZZ", "C");
				Map<String,String> map_coptype = new HashMap<String,String>();
				map_coptype.put("PLATFORMDISCOUNT", "P");
				map_coptype.put("MERCHANTDISCOUNT", "M");
				
				FStorageOperations storage = null;
				try {
					storage = this.getStorageOperations();
					// corp_id is read from the original request, not the clone, and is called with
					// the required flag. It goes into every billid, every stored row and the
					// update filter.
					String corp_id = getParamWithCheck(jsonparam,"corp_id",true,"");
					// The database timestamp is fetched once, so every row updated or inserted in
					// this call carries the same tmdd.
					Map<String,Object> utcmap = ((FMybatisTemplate)storage).getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
					long utctime = Long.parseLong(utcmap.get("utctime").toString()); 
					for(Object row_org1:json.getJSONArray("orgs")) {
						Map org1 = (Map) row_org1;
						// Missing org or channel values fall back to %, which the billid below
						// writes as A.
						String org_code = Utils.nvl(org1.get("org_code"), "%");
						String chl_code = Utils.nvl(org1.get("chl_code"), "%");
		
						for(Object row_pay1:json.getJSONArray("pays")) {
							Map pay = (Map) row_pay1;
							String pay_code = Utils.nvl(pay.get("pay_code"), "");
							String pay_name = Utils.nvl(pay.get("pay_name"), "");
							String pay_type = Utils.nvl(pay.get("pay_type"), "");
							String cop_type = Utils.nvl(pay.get("cop_type"), "");
							// joinmode defaults to Y when a pay entry omits it; the other pay
							// fields default to an empty string.
							String joinmode = Utils.nvl(pay.get("joinmode"), "Y");
							
							for(Object o_setmode1 : json.getJSONArray("setmode")) {
								String setmode1 = o_setmode1.toString();
								// The billid concatenates the setmode code, corp_id, org_code (A
								// for %), chl_code (A for %), pay_code and the cop_type code.
								// Example: ISPOP, C1, %, CH, P9, MERCHANTDISCOUNT give PC1ACHP9M.
								// Repeated calls for the same combination therefore address the
								// same billid.
								String billid = MapUtils.getString(map_setmode, setmode1, setmode1).concat(corp_id).concat((org_code.equals("%")) ? "A" : org_code)
										.concat((chl_code.equals("%")) ? "A" : chl_code).concat(pay_code).concat(MapUtils.getString(map_coptype, cop_type, cop_type));
								//update操作
								Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("corp_id").is(corp_id).and("billid").is(billid).and("nsta").is(2021L);
								// Rows for this enterprise, corp and billid whose nsta is 2021 are
								// moved to nsta 2022 and stamped with the shared time. This
								// happens before the new row for that billid is inserted.
								Query query = new Query(criteria);
								Update upt = new Update();
								upt.set("nsta", 2022L);
								upt.set("tmdd", utctime);
								storage.update(query,upt,EvtPolicyNopayBean.class);
								//insert操作
								EvtPolicyNopayBean nopay = new EvtPolicyNopayBean();
								// Each inserted row gets a new unique seqno. evt_scd, evt_id and
								// policy_id are 0, so the row is bound to no particular event, and
								// policy_group holds the raw setmode value rather than its short
								// code.
								nopay.setSeqno(UniqueID.getUniqueID());
								nopay.setEnt_id(session.getEnt_id());
								nopay.setCorp_id(corp_id);
								nopay.setBillid(billid);
								nopay.setEvt_scd(0L);
								nopay.setEvt_id(0L);
								nopay.setPolicy_id(0L);
								nopay.setPolicy_group(setmode1);
								nopay.setChl_code(chl_code);
								nopay.setOrg_code(org_code);
								// ALL is mapped to % only after the billid has been built. So org
								// ALL stores org_code % while the billid still contains ALL rather
								// than A.
								if("ALL".equalsIgnoreCase(nopay.getChl_code())) nopay.setChl_code("%");
								if("ALL".equalsIgnoreCase(nopay.getOrg_code())) nopay.setOrg_code("%");
								nopay.setJoinmode(joinmode);
								// nopay_mode and memo record which of channel and org are
								// wildcards. Both % gives 00100; channel % only gives 00101 with
								// the org in the memo; org % only gives 00110 with the channel;
								// neither gives 00111 with both. Example: channel CH and org %
								// give 00110 and memo 00110-ISPOP-CH.
								if("%".equals(nopay.getChl_code()) && "%".equals(nopay.getOrg_code())) {
									nopay.setNopay_mode("00100");
									nopay.setMemo("00100-".concat(setmode1));
								} else if("%".equals(nopay.getChl_code()) && !"%".equals(nopay.getOrg_code())) {
									nopay.setNopay_mode("00101");
									nopay.setMemo("00101-".concat(setmode1).concat("-").concat(nopay.getOrg_code()));
								} else if(!"%".equals(nopay.getChl_code()) && "%".equals(nopay.getOrg_code())) {
									nopay.setNopay_mode("00110");
									nopay.setMemo("00110-".concat(setmode1).concat("-").concat(nopay.getChl_code()));
								} else {
									nopay.setNopay_mode("00111");
									nopay.setMemo("00111-".concat(setmode1).concat("-").concat(nopay.getChl_code()).concat("-").concat(nopay.getOrg_code()));
								}
								nopay.setSta_date("1970-01-01");
								nopay.setEnd_date(SYSENDDATE);
								nopay.setPay_type(pay_type);
								nopay.setPay_code(pay_code);
								nopay.setPay_name(pay_name);
								nopay.setCop_type(cop_type);
								nopay.setTmdd(utctime);
								storage.insert(nopay);
							}
						}				
					}
				} catch (Exception e) {
					// Errors are printed and rethrown unchanged, and finally destroys the storage
					// on every path, including validation failures inside the loops.
					e.printStackTrace();
					throw e;
				}
				finally {
					if(storage != null) storage.destroy();
				}
			} else {
				throw new ServiceException("10000","setmode 格式错误");
			}
		} else {
			throw new ServiceException("10000","setmode 不能为空");
		}		
		
	}
}
