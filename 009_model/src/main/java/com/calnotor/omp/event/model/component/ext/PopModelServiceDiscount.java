/*
 * Builds and saves discount-promotion events from request JSON, with one public entry per
 * promotion kind, each run in one transaction. Every entry checks the session and request, loads a
 * promotion definition and turns the JSON into an event with createBeanFromJSON. It then fills
 * unset event, scope-item and policy fields from the request, then the definition, then fixed
 * values, and hands the event and definition to the inherited doNormalDisc. Some entries also
 * stamp each item with a poszsz value loaded per corporation and bill type, or run the inherited
 * CheckOrgs/CheckCons controls first. Any exception in the main block is caught, the transaction
 * is marked rollback-only, and a failure with code 10000 and the exception message is returned.
 */
package com.calnotor.omp.event.model.component.ext;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omp.event.model.component.PopDefineServiceImpl;
import com.calnotor.omp.event.model.component.PopModelServiceImpl;
import com.calnotor.omp.event.model.entity.EvtMainBean;
import com.calnotor.omp.event.model.entity.EvtPolicyBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.event.model.entity.PopDefineBean;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

// 扩展类，对公共参数默认值进行设置/格式、逻辑校验 判断规则有效性
@Component(value = "calnotor.omp.event.popmodel.disc")
public class PopModelServiceDiscount extends PopModelServiceImpl {
	
	public static PopModelServiceDiscount getInstance() {
		return SpringBeanFactory.getBean("calnotor.omp.event.popmodel.disc",PopModelServiceDiscount.class);
	}
	
	/**
	 * Tag promotion by goods count: forces the dimension to SKU, checks every item's goods_code,
	 * and returns the id from doNormalDisc.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse goods(ServiceSession session,JSONObject jsonparam)throws Exception {
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		// Spring's StringUtils.isEmpty(Object) is true only for null or the empty string, so this
		// rejects just a null request; an empty JSON object passes on.
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");
		}
		
		try {
			// 打标促销-商品件数
			PopDefineBean popDefine = getPopDefine(jsonparam, "6002203");
			// Etype below keeps the request's value when set, otherwise the definition's,
			// otherwise the fixed code written for this promotion kind.
			EvtMainBean event = createBeanFromJSON(session, jsonparam);
			// 活动种类
			event.setEtype(DataUtils.nvl(event.getEtype(), popDefine.getEtype(), "90232"));
			// 维度
			event.setDimension("SKU");
	
			// For a list, isEmpty is true only when it is null; an empty list passes and the loop
			// simply runs zero times.
			if (!StringUtils.isEmpty(event.getItems())) {
				for (int i = 0; i < event.getItems().size(); i++) {
					EvtScopeItemBean item = event.getItems().get(i);
					// 初始化
					item.setRelation(DataUtils.nvl(item.getRelation(),"0"));
					// Only in this entry does condmode fall back to the definition's condmode
					// before "0"; the other entries go straight to "0".
					item.setCondmode(DataUtils.nvl(item.getCondmode(),popDefine.getCondmode(),"0"));
					// Every item defaults to item group 0 here, so unlabeled items share one
					// group, unlike vipgoods, which numbers them 1, 2, 3 by position.
					item.setItemgroup(DataUtils.nvl(item.getItemgroup(), 0));
					item.setCodemode(DataUtils.nvl(item.getCodemode(), "0000000001"));
					item.setJoinmode(DataUtils.nvl(item.getJoinmode(), "Y"));
					item.setPopmax(DataUtils.nvl(item.getPopmax(), 0));

					// The check runs after the item's defaults are written; if it raises, control
					// passes to the catch block and the transaction is marked rollback-only.
					DataUtils.checkNull(item.getGoods_code(),"items.goods_code");
				}
			}

			// Request policies keep their own precision and mode when set; with no policy list at
			// all, the else branch builds one policy named after the event, or after the
			// definition's type name when the event has no name.
			if (!StringUtils.isEmpty(event.getPolicy())) {
				for (int i = 0; i < event.getPolicy().size(); i++) {
					EvtPolicyBean policy = event.getPolicy().get(i);
					policy.setPrcprecision(DataUtils.nvl(policy.getPrcprecision(), popDefine.getPrcprecision()));
					policy.setPopmode(DataUtils.nvl(policy.getPopmode(), popDefine.getPopmode()));
				}
			}else {
				List<EvtPolicyBean> policy_list = new ArrayList<EvtPolicyBean>();
				EvtPolicyBean policy = new EvtPolicyBean();
				policy.setPname(DataUtils.nvl(event.getPname(), popDefine.getTypename()));
				policy.setPrcprecision(popDefine.getPrcprecision());
				policy.setPopmode(popDefine.getPopmode());
				policy_list.add(policy);
				event.setPolicy(policy_list);
			}
	
			// doNormalDisc receives the fully defaulted event together with the definition; its
			// returned id becomes the success payload.
			long eid = super.doNormalDisc(event, popDefine);
		
			return ServiceResponse.buildSuccess(eid);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Because the exception is swallowed here, it does not itself roll back the Spring
			// transaction; markRollbackOnly is called for that instead.
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}
	/**
	 * Tag promotion by goods combination: unlike goods, no SKU dimension is forced, no goods_code
	 * is checked, and the success payload is always 0 rather than the saved id.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse comb(ServiceSession session,JSONObject jsonparam)throws Exception {
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");
		}
	
		try {
			// 打标促销-商品组合
			PopDefineBean popDefine = getPopDefine(jsonparam, "6002203");
			EvtMainBean event = createBeanFromJSON(session, jsonparam);
			// 活动种类
			event.setEtype(DataUtils.nvl(event.getEtype(), popDefine.getEtype(), "90232"));
			
			// Loaded once before the loop from the event's corp_id and billtype, falling back to
			// "Y", and then written onto every item, replacing any poszsz the request gave.
			String poszsz = DataUtils.nvl(loadPostzsz(session, event.getCorp_id(), event.getBilltype()), "Y");
	
			if (!StringUtils.isEmpty(event.getItems())) {
				for (int i = 0; i < event.getItems().size(); i++) {
					EvtScopeItemBean item = event.getItems().get(i);
					// 初始化
					item.setRelation(DataUtils.nvl(item.getRelation(),"0"));
					item.setCondmode(DataUtils.nvl(item.getCondmode(),"0"));
					item.setItemgroup(DataUtils.nvl(item.getItemgroup(), 0));
					// grouprow defaults to 0 for every item, so rows stay unnumbered unless the
					// request numbers them.
					item.setGrouprow(DataUtils.nvl(item.getGrouprow(), 0));
					item.setCodemode(DataUtils.nvl(item.getCodemode(), "0000000001"));
					item.setJoinmode(DataUtils.nvl(item.getJoinmode(), "Y"));
					item.setPopmax(DataUtils.nvl(item.getPopmax(), 0));
					item.setPoszsz(poszsz);
				}
			}
	
			if (!StringUtils.isEmpty(event.getPolicy())) {
				for (int k = 0; k < event.getPolicy().size(); k++) {
					EvtPolicyBean policy = event.getPolicy().get(k);
					policy.setPrcprecision(DataUtils.nvl(policy.getPrcprecision(), popDefine.getPrcprecision()));
					policy.setPopmode(DataUtils.nvl(policy.getPopmode(), popDefine.getPopmode()));
				}
			}else {
				// Unlike goods, the default policy built here gets no name.
				List<EvtPolicyBean> policy_list = new ArrayList<EvtPolicyBean>();
				EvtPolicyBean policy = new EvtPolicyBean();
				policy.setPrcprecision(popDefine.getPrcprecision());
				policy.setPopmode(popDefine.getPopmode());
				policy_list.add(policy);
				event.setPolicy(policy_list);
			}
			super.doNormalDisc(event, popDefine);
		
			return ServiceResponse.buildSuccess(0);		
		}catch(Exception ex) {
			ex.printStackTrace();
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}
	/**
	 * Member-exclusive promotion by goods count; policies are passed through without defaults, and
	 * the event goes through the organization check and the "HALL" condition check before saving.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse vipgoods(ServiceSession session,JSONObject jsonparam)throws Exception {
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");
		}
	
		try {
			// 会员专享促销-商品件数
			PopDefineBean popDefine = getPopDefine(jsonparam, "6002200");
			EvtMainBean event = createBeanFromJSON(session, jsonparam);
			// 活动种类
			event.setEtype(DataUtils.nvl(event.getEtype(), popDefine.getEtype(), "90233"));
			// 维度
			event.setDimension("SKU");
	
			if (!StringUtils.isEmpty(event.getItems())) {
				for (int i = 0; i < event.getItems().size(); i++) {
					EvtScopeItemBean item = event.getItems().get(i);
					// 初始化
					item.setRelation(DataUtils.nvl(item.getRelation(),"0"));
					item.setCondmode(DataUtils.nvl(item.getCondmode(),"0"));
					// Item groups default to the 1-based position, so three unlabeled items get
					// groups 1, 2 and 3, one group per item.
					item.setItemgroup(DataUtils.nvl(item.getItemgroup(), i+1));
					item.setCodemode(DataUtils.nvl(item.getCodemode(), "0000000001"));
					item.setJoinmode(DataUtils.nvl(item.getJoinmode(), "Y"));
					item.setPopmax(DataUtils.nvl(item.getPopmax(), 0));
	
					DataUtils.checkNull(item.getGoods_code(),"items.goods_code");
				}
			}
	        // 控制检查
	        CheckOrgs(event);
	        // Both checks run after item defaults are filled and before doNormalDisc, so they see
	        // the defaulted event.
	        CheckCons(event, "HALL");

	        long eid = super.doNormalDisc(event, popDefine);
	
	        return ServiceResponse.buildSuccess(eid);
		}catch(Exception ex) {
			ex.printStackTrace();
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}
	/**
	 * Member-exclusive promotion by goods combination; only CheckCons runs, the policy list is
	 * left as given, and the payload is always 0.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse vipcomb(ServiceSession session,JSONObject jsonparam)throws Exception {
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");
		}
	
		try {
			// 会员专享促销-商品组合
			PopDefineBean popDefine = getPopDefine(jsonparam, "6002222");
			EvtMainBean event = createBeanFromJSON(session, jsonparam);
			// 活动种类
			event.setEtype(DataUtils.nvl(event.getEtype(), popDefine.getEtype(), "90234"));
			if (!StringUtils.isEmpty(event.getItems())) {
				List<EvtScopeItemBean> itemlist = event.getItems();
				List<EvtScopeItemBean> itemData = null;
				// Loaded only when the item list is non-null, defaulting to "Y", and copied onto
				// every item.
				String poszsz = DataUtils.nvl(loadPostzsz(session, event.getCorp_id(), event.getBilltype()), "Y");
				for (int j = 0; j < itemlist.size(); j++) {
					EvtScopeItemBean item = itemlist.get(j);
					// 初始化
					item.setRelation(DataUtils.nvl(item.getRelation(),"0"));
					item.setCondmode(DataUtils.nvl(item.getCondmode(),"0"));
					// Groups default to the 1-based position, as in vipgoods: items at indexes 0
					// and 1 get groups 1 and 2.
					item.setItemgroup(DataUtils.nvl(item.getItemgroup(), j+1));

					// Here codemode has no default: each item must bring its own, whereas the
					// other entries fill "0000000001".
					DataUtils.checkNull(item.getCodemode(),"items.codemode");

					item.setJoinmode(DataUtils.nvl(item.getJoinmode(), "Y"));
					item.setPopmax(DataUtils.nvl(item.getPopmax(), 0));
					item.setPoszsz(poszsz);
				}
			}
	
			// 控制检查
			CheckCons(event, "HALL");

			super.doNormalDisc(event, popDefine);
			return ServiceResponse.buildSuccess(0);
		}catch(Exception ex) {
			ex.printStackTrace();
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}
	/**
	 * Member birthday promotion; the definition is looked up from the event's own billtype, so the
	 * JSON is parsed before the definition is fetched.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse vipday(ServiceSession session,JSONObject jsonparam)throws Exception {
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");
		}

		try {
			// 会员生日促销
			EvtMainBean event = createBeanFromJSON(session, jsonparam);
			// 活动种类
			PopDefineBean popDefine = PopDefineServiceImpl.getInstance().findPopDefine(DataUtils.nvl(event.getBilltype(), "6002225"));
			event.setEtype(DataUtils.nvl(event.getEtype(), popDefine.getEtype(), "90249"));
	
			if (!StringUtils.isEmpty(event.getItems())) {
				for (int i = 0; i < event.getItems().size(); i++) {
					EvtScopeItemBean item = event.getItems().get(i);
					item.setRelation(DataUtils.nvl(item.getRelation(),"0"));
					item.setCondmode(DataUtils.nvl(item.getCondmode(),"0"));
					// Groups default to the 0-based index, so three unlabeled items get 0, 1 and
					// 2, one lower than in vipgoods.
					item.setItemgroup(DataUtils.nvl(item.getItemgroup(), i));
					item.setCodemode(DataUtils.nvl(item.getCodemode(), "0000000001"));
					item.setJoinmode(DataUtils.nvl(item.getJoinmode(), "Y"));
					item.setPopmax(DataUtils.nvl(item.getPopmax(), 0));

					DataUtils.checkNull(item.getGoods_code(),"items.goods_code");
				}
			}
	
			// 控制检查
			CheckOrgs(event);
			// The rank passed to CheckCons comes from the request's cons_rak, with "HALL" as the
			// value supplied for when it is absent.
			CheckCons(event, getParamWithCheck(jsonparam,"cons_rak",false,"HALL"));

			// No policy defaults are applied in this entry; the request's policies reach
			// doNormalDisc as parsed.
			long eid = super.doNormalDisc(event, popDefine);

			return ServiceResponse.buildSuccess(eid);
		}catch(Exception ex) {
			ex.printStackTrace();
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}
	/**
	 * Package-price promotion: every item is checked for a positive poplsj, items default into one
	 * numbered group, and each policy is forced to condmode "4".
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse groupgoods(ServiceSession session,JSONObject jsonparam)throws Exception {
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		// Rejects with code 50004 a request whose items key is missing, null or an empty string;
		// an empty array passes.
		if (StringUtils.isEmpty(jsonparam.get("items"))) {
			return ServiceResponse.buildFailure(session, "50004");
		}
		if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");
		}
	
		try {
			// 套餐价优惠
			PopDefineBean popDefine = getPopDefine(jsonparam, "6002202");
			EvtMainBean event = createBeanFromJSON(session, jsonparam);
			// 活动种类
	        if (jsonparam.containsKey("eflag") && "N".equals(jsonparam.get("eflag"))){
	            // With eflag "N" the request's etype is ignored and the definition's etype, or
	            // "90231", is used unchanged.
	            event.setEtype(DataUtils.nvl(popDefine.getEtype(), "90231"));
	        }else {
	            // Otherwise the chosen etype gets "_" and the bill id appended, so "90231" with
	            // billid "B1" becomes "90231_B1".
	            event.setEtype(DataUtils.nvl(event.getEtype(), popDefine.getEtype(), "90231").concat("_").concat(event.getBillid()));
	        }
	        
	        if (!StringUtils.isEmpty(event.getItems())) {
				for (int i = 0; i < event.getItems().size(); i++) {
					EvtScopeItemBean item = event.getItems().get(i);
					// 初始化
					item.setRelation(DataUtils.nvl(item.getRelation(),"1"));
					item.setCondmode(DataUtils.nvl(item.getCondmode(),"1"));
					// Items default to group 1 with grouprow 1, 2, 3 by position, so without
					// explicit values they form one group of numbered rows; condsl defaults to 1.
					item.setItemgroup(DataUtils.nvl(item.getItemgroup(), 1));
					item.setGrouprow(DataUtils.nvl(item.getGrouprow(), i+1));
					item.setCondsl(DataUtils.nvl(item.getCondsl(), 1));
					item.setPrcmode(DataUtils.nvl(item.getPrcmode(), "1"));
					item.setCodemode(DataUtils.nvl(item.getCodemode(), "0000000001"));
					item.setJoinmode(DataUtils.nvl(item.getJoinmode(), "Y"));
					// popmax is set to 0 unconditionally, replacing any value the request sent.
					item.setPopmax(0);
	
					// checkValid is given the ">0" rule for each item's poplsj.
					DataUtils.checkValid(item.getPoplsj(),"items.poplsj",">0");
				}
			}

			if (!StringUtils.isEmpty(event.getPolicy())) {
				for (int i = 0; i < event.getPolicy().size(); i++) {
					EvtPolicyBean policy = event.getPolicy().get(i);
					policy.setPrcprecision(DataUtils.nvl(policy.getPrcprecision(), popDefine.getPrcprecision()));
					policy.setPopmode(DataUtils.nvl(policy.getPopmode(), popDefine.getPopmode()));
					policy.setPname(DataUtils.nvl(policy.getPname(), event.getPname(), popDefine.getTypename()));					
					// condmode "4" replaces whatever the request set on each policy; names fall
					// back from the policy to the event name to the definition's type name.
					policy.setCondmode("4");
				}
			}else {
				EvtPolicyBean policy = new EvtPolicyBean();
				policy.setPrcprecision(popDefine.getPrcprecision());
				policy.setPopmode(popDefine.getPopmode());
				policy.setCondmode("4");
				policy.setPname(DataUtils.nvl(event.getPname(), popDefine.getTypename()));
				// Without request policies, a single policy is built and passed to setPolicy as
				// one bean, not wrapped in a list as in goods and comb.
				event.setPolicy(policy);
			}

			long eid = super.doNormalDisc(event, popDefine);

			return ServiceResponse.buildSuccess(eid);
		}catch(Exception ex) {
			ex.printStackTrace();
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}
	/**
	 * Maternal nutrition-pack promotion: requires sta_date, defaults each item's tag_code3 to "M",
	 * takes price mode and policy condmode from the definition, and leaves etype as parsed from
	 * the request.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse momdisc(ServiceSession session,JSONObject jsonparam)throws Exception {
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");
		}

		try {			
			// 妈妈营养包优惠
			PopDefineBean popDefine = getPopDefine(jsonparam, "6002202");
			// Uses the same fallback code for getPopDefine as groupgoods.
			EvtMainBean event = createBeanFromJSON(session, jsonparam);
			// 开始日期必传
			DataUtils.checkNull(event.getSta_date(),"sta_date");

			if (!StringUtils.isEmpty(event.getItems())) {
				// No fallback here: when the loaded value is null or empty, items keep the poszsz
				// from the request instead of getting "Y".
				String poszsz = loadPostzsz(session, event.getCorp_id(), event.getBilltype());
				for (int i = 0; i < event.getItems().size(); i++) {
					EvtScopeItemBean item = event.getItems().get(i);
					// 初始化
					item.setRelation(DataUtils.nvl(item.getRelation(),"0"));
					item.setCondmode(DataUtils.nvl(item.getCondmode(),"0"));
					item.setItemgroup(DataUtils.nvl(item.getItemgroup(), 1));
					item.setGrouprow(DataUtils.nvl(item.getGrouprow(), 0));
					item.setCondsl(DataUtils.nvl(item.getCondsl(), 1));
					// Price mode falls back from the item to the definition to "1", whereas
					// groupgoods skips the definition and goes straight to "1".
					item.setPrcmode(DataUtils.nvl(item.getPrcmode(), popDefine.getPrcmode(),"1"));
					// The definition has no code mode (its condmode is a condition namespace), so an
					// item without a codemode takes the "0000000001" default.
					item.setCodemode(DataUtils.nvl(item.getCodemode(), "0000000001"));
					item.setJoinmode(DataUtils.nvl(item.getJoinmode(), "Y"));
					item.setPopmax(DataUtils.nvl(item.getPopmax(), 0));
					item.setTag_code3(DataUtils.nvl(item.getTag_code3(),"M"));
					if (!StringUtils.isEmpty(poszsz)) {
						item.setPoszsz(poszsz);						
					}
				}
			}
			if (!StringUtils.isEmpty(event.getPolicy())) {
				for (int i = 0; i < event.getPolicy().size(); i++) {
					EvtPolicyBean policy = event.getPolicy().get(i);
					policy.setPrcprecision(DataUtils.nvl(policy.getPrcprecision(), popDefine.getPrcprecision()));
					policy.setPopmode(DataUtils.nvl(policy.getPopmode(), popDefine.getPopmode()));
					policy.setPname(DataUtils.nvl(policy.getPname(), event.getPname(), popDefine.getTypename()));
					// Policy condmode comes from the request when set, otherwise from the
					// definition, instead of the fixed "4" used by groupgoods.
					policy.setCondmode(DataUtils.nvl(policy.getCondmode(), popDefine.getCondmode()));
				}
			}else {
				// The default policy mirrors the request-policy branch: precision, mode and
				// condmode from the definition, name from the event or the definition's type name.
				EvtPolicyBean policy = new EvtPolicyBean();
				policy.setPrcprecision(popDefine.getPrcprecision());
				policy.setPopmode(popDefine.getPopmode());
				policy.setCondmode(DataUtils.nvl(policy.getCondmode(), popDefine.getCondmode()));
				policy.setPname(DataUtils.nvl(event.getPname(), popDefine.getTypename()));
				event.setPolicy(policy);
			}

			// The id from doNormalDisc is returned as the payload, as in goods, vipgoods, vipday
			// and groupgoods.
			long eid = super.doNormalDisc(event, popDefine);

			return ServiceResponse.buildSuccess(eid);
		}catch(Exception ex) {
			ex.printStackTrace();
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}
}
