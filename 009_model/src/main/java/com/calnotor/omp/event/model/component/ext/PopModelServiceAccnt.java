/*
 * Builds and stores promotion events for coupon, points and payment offers from JSON requests, as
 * a Spring bean that extends PopModelServiceImpl. Most entry points follow one path: check the
 * session and JSON, load the bill-type definition (PopDefineBean), parse the JSON into an
 * EvtMainBean, fill default item, policy, ladder and result values, then hand the event to the
 * inherited doCondDisc or doAccntGainUse. The multiple variants split one request into several
 * events, each with its billid suffixed by a running counter. exceptgoods and custtypemultiple
 * instead write scope and result rows directly through a storage handle that they release in
 * finally. Every @Transactional method turns an exception raised inside its try block into a 10000
 * failure response after marking the transaction rollback-only.
 */
package com.calnotor.omp.event.model.component.ext;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.event.model.component.PopDefineServiceImpl;
import com.calnotor.omp.event.model.component.PopModelServiceImpl;
import com.calnotor.omp.event.model.entity.EvtMainBean;
import com.calnotor.omp.event.model.entity.EvtPolicyBean;
import com.calnotor.omp.event.model.entity.EvtPolicyLadderBean;
import com.calnotor.omp.event.model.entity.EvtResultCouponBean;
import com.calnotor.omp.event.model.entity.EvtScopeConsBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.event.model.entity.EvtScopePayBean;
import com.calnotor.omp.event.model.entity.PopDefineBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Spring component registered under an explicit bean name so getInstance can fetch it by that
 * name; the helpers it calls without a qualifier, such as getPopDefine, createBeanFromJSON,
 * CheckCons and doAccntGainUse, come from PopModelServiceImpl or its ancestors.
 */
@Component("calnotor.omp.event.popmodel.accnt")
public class PopModelServiceAccnt extends PopModelServiceImpl{

	public static PopModelServiceAccnt getInstance() {
		return SpringBeanFactory.getBean("calnotor.omp.event.popmodel.accnt",PopModelServiceAccnt.class);
	}
	/**
	 * 功能：优惠券使用 测试利用EvtMainBean复杂对象进行调试
	 * @param session
	 * @param jsonparam
	 * @return
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse usecoupon(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Guard order matters: a null session is reported as 50001 before the JSON is examined,
		// and an empty JSON as 50003. The same three-step guard opens most entry points below.
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001"); 
		} else if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003"); 
		} else if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");
		}
		
		// getPopDefine is given the request together with bill type 6006002 for this coupon flow.
		try {
			// 取单据类型定义
			PopDefineBean popDefine = getPopDefine(jsonparam, "6006002");
			
			EvtMainBean event = createBeanFromJSON(session,jsonparam);
			// Etype falls back in order: the request's value, then the definition's etype, then
			// 90261.
			event.setEtype(DataUtils.nvl(event.getEtype(), popDefine.getEtype(),"90261"));
			// Appends the coupon type of the first result in the first ladder of the first policy,
			// so etype 90261 with cop_type C5 becomes 90261_C5; this requires that whole policy,
			// ladder and result path to be present in the request.
			event.setEtype(event.getEtype() +"_" + event.getPolicy().get(0).getLadder().get(0).getResults().get(0).getCop_type());
			
			// Only the first policy's first ladder is rewritten; any further policies or ladders
			// pass to the model as parsed.
			if(event.getPolicy() != null && event.getPolicy().get(0).getLadder() != null && event.getPolicy().get(0).getLadder().get(0).getResults() != null) {
				List<EvtResultCouponBean> resultsList = event.getPolicy().get(0).getLadder().get(0).getResults();
				//此业务 0未使用           2已使用     3已过期      5作废      6使用失败
				event.getPolicy().get(0).getLadder().get(0).setPrcmode("0");//此处设置未使用
				JSONArray results_json = jsonparam.getJSONArray("policy");
				EvtResultCouponBean results = null;
				// Every result on that ladder becomes type 5 with face-value mode 2, and both its
				// use threshold and its deduction take the ladder's condje: a ladder with condje
				// 100 gives use_condje 100 and use_levelje 100.
				for(int i = 0; i < resultsList.size(); i++) {
					results = resultsList.get(i);
					results.setResulttype("5");
					results.setCop_faceval_mode("2");
					results.setUse_condje(event.getPolicy().get(0).getLadder().get(0).getCondje());
					results.setUse_levelje(event.getPolicy().get(0).getLadder().get(0).getCondje());
				}
			}
			
			//执行优惠模型计算核心
			super.doCondDisc(event,popDefine);
			
			// The success response carries 0, not an event id, because doCondDisc's outcome is not
			// captured here.
			return ServiceResponse.buildSuccess(0);
		}  catch (Exception ex) {
			ex.printStackTrace();
			// The exception is caught here, so it never reaches Spring's transaction interceptor;
			// marking rollback-only keeps partial writes from being committed while a failure
			// response is still returned to the caller.
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}
	
	
	/**
	 * 功能：优惠券发放使用【采用简版protocol调用】
	 * @param session
	 * @param jsonparam
	 * @return
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse usecouponsimple(ServiceSession session, JSONObject jsonparam) throws Exception {
		//参数检查
		checkParms(session, jsonparam);
		
		// checkParms runs before the try block, so anything it throws propagates to the caller
		// instead of becoming a 10000 failure response.
		if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");
		}
		
		// The definition is looked up by the request's billtype, with 6006002 passed as the
		// fallback when that key is absent.
		try {
			//取单据类型定义
			PopDefineBean popDefine = PopDefineServiceImpl.getInstance().findPopDefine(DataUtils.getJsonData(jsonparam, "billtype", false, "6006002"));

			//检查无引入domain实体，采用json直接给值
			EvtMainBean event = createBeanFromJSON(session,jsonparam);
			// Billtype, etype and event name keep request values and only fill gaps from the
			// definition; etype finally falls back to 91262.
			event.setBilltype(DataUtils.nvl(event.getBilltype(), popDefine.getModuleid()));
			event.setEtype(DataUtils.nvl(event.getEtype(), popDefine.getEtype(),"91262"));
			event.setEname(DataUtils.nvl(event.getEname(), popDefine.getTypename()));
			
			// Items without their own values default to all goods (codemode 0000000001, per the
			// inline notes), joinmode Y and a maximum promotion discount of 0.0; values already
			// present are kept.
			if (!StringUtils.isEmpty(event.getItems())){
				for(int i = 0; i < event.getItems().size(); i++) {
					EvtScopeItemBean item = event.getItems().get(i);
					item.setCodemode(DataUtils.nvl(item.getCodemode(), "0000000001")); //50 商品码  0000000001为全部商品
					item.setJoinmode(DataUtils.nvl(item.getJoinmode(), "Y")); //71 商品加入模式 Y参与
					item.setPopmax(DataUtils.nvl(item.getPopmax(), 0.0)); //72 商品类型促销最大折扣金额
				}
			}
			
			// CheckCons is called with mode ALL here, whereas the points and payment flows pass
			// HALL.
			CheckCons(event,"ALL");
			
			// A policy list must be present; the values that follow are read from the raw JSON of
			// its first entry rather than from the parsed bean.
			DataUtils.checkNull(event.getPolicy(), "policy");
			
			JSONObject policies = jsonparam.getJSONArray("policy").getJSONObject(0);
			//添加优惠券结果，检查条件
			EvtResultCouponBean result=new EvtResultCouponBean();
			result.setResulttype("5");//固定5
			result.setCop_type(DataUtils.getJsonData(policies, "cop_type",true,""));//优惠券代码
			result.setUse_condje(DataUtils.getJsonData(policies, "condje",true, 0.0));//消费满
			// The deduction defaults to the spend threshold, so condje 200 with no levelje gives
			// use_levelje 200.
			result.setUse_levelje(DataUtils.getJsonData(policies, "levelje",false,result.getUse_condje()));//减免金额
			result.setCop_faceval(DataUtils.getJsonData(policies, "cop_faceval",true, 0.0)); //96优惠券面值
			// A positive face value selects mode 2 (face value) and anything else mode 1 (price):
			// cop_faceval 50 gives 2, cop_faceval 0 gives 1.
			result.setCop_faceval_mode(result.getCop_faceval()>0?"2":"1");//面值计算方式 1为参照price,2面值模式
			result.setCalc_mode(DataUtils.getJsonData(policies, "calc_mode",true,"6"));//计算方式 6券方式
			// Whether cop_zs and cop_je are flagged to getJsonData depends on calc_mode: cop_zs
			// only for calc_mode 6 and cop_je only for 5, so the default calc_mode 6 flags cop_zs
			// and not cop_je.
			result.setCop_zs(DataUtils.getJsonData(policies, "cop_zs","6".equals(result.getCalc_mode()), 0)); //有计算模式限制的字段
			result.setCop_je(DataUtils.getJsonData(policies, "cop_je","5".equals(result.getCalc_mode()), 0.0)); //有计算模式限制的字段
			result.setCop_maxzs(DataUtils.getJsonData(policies, "cop_maxzs",false,0));
			result.setCop_maxje(DataUtils.getJsonData(policies, "cop_maxje",false,0.0));
			// Payment code, type and name come from the bill-type definition when the request
			// omits them.
			result.setPay_code(DataUtils.getJsonData(policies, "pay_code",false,popDefine.getPaycode()));//85 json不传默认为类型配置表里面的paycode
			result.setPay_type(DataUtils.getJsonData(policies, "pay_type",false,popDefine.getPaytype()));//默认
			result.setPay_name(DataUtils.getJsonData(policies, "pay_name",false,popDefine.getPayname()));//默认
			
			//创建LADDER对象
			EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
			//给LADDER赋默认值
			ladder.setLid(1L);//梯度Id           
			// Ladder 1 reads the same condje and levelje keys with the same fallback as the
			// result, so ladder and result amounts match.
			ladder.setCondje(DataUtils.getJsonData(policies, "condje",true,0.0));//条件值-金额 57 梯度条件为订单金额的条件值
			ladder.setLevelje(DataUtils.getJsonData(policies, "levelje",false,ladder.getCondje()));//优惠券抵用券金额 60 梯度条件为返券金额表示返券金额
			ladder.setResults(result);//结果集合
			
			//添加默认值，在真正调用model前
			event.getPolicy().get(0).setLadder(ladder);
			//简版异常抛出默认为ispop
			event.getPolicy().get(0).setCstr2(DataUtils.nvl(popDefine.getExcppay(),"ISPOP"));//用来存放异常付款代码
			event.getPolicy().get(0).setPaypopcheck("N");//指定支付是否显示校验
			event.getPolicy().get(0).setCondmode("2");
			event.getPolicy().get(0).setCondtype("0");//条件类型
			event.getPolicy().get(0).setPayexcpispop("Y");
			//赋值券类型
			event.setEtype(event.getEtype() +"_" + result.getCop_type());
			//执行优惠模型计算核心
			long eid = super.doAccntGainUse(event,popDefine);
			
			//返回成功,一个参数eid单号或msg信息
			return ServiceResponse.buildSuccess(eid);

		} catch (Exception ex) {
			ex.printStackTrace();
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}
	
	/**
	 * 功能：积分抵现组合特价规则生成 -ok
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception 
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse pointrate(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001"); 
		} else if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003"); 
		} else if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");
		}
		
		// Definition lookup uses bill type 7002105, the same one pointuse passes.
		try {
			// 取单据类型定义
			PopDefineBean popDefine = getPopDefine(jsonparam, "7002105");

			//创建实体EvtMainBean
			EvtMainBean event=createBeanFromJSON(session,jsonparam);
			// Etype falls back to 90261 after the request and definition values.
			event.setEtype(DataUtils.nvl(event.getEtype(), popDefine.getEtype(),"90261"));
			//添加默认值
			if (!StringUtils.isEmpty(event.getItems())){
				for(int i = 0; i < event.getItems().size(); i++) {
					EvtScopeItemBean item = event.getItems().get(i);
					item.setCodemode(DataUtils.nvl(item.getCodemode(), "0000000001")); //50 商品码  0000000001为全部商品
					item.setJoinmode(DataUtils.nvl(item.getJoinmode(), "Y")); //71 商品加入模式 Y参与
					item.setPopmax(DataUtils.nvl(item.getPopmax(), 0.0)); //72 商品类型促销最大折扣金额
					// Unlike the coupon flows, every item must carry poplsj; checkNull is applied
					// to it for each item after the defaults are filled.
					DataUtils.checkNull(item.getPoplsj(), "items.poplsj");
				}
			}
			
			CheckCons(event,"HALL");

			//填充m_evt_policy值
			EvtPolicyBean policy = new EvtPolicyBean();
			
			// A fresh policy, ladder and result are built every time, so any policy sent in the
			// request is replaced by setPolicy below.
			EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
			EvtResultCouponBean results = new EvtResultCouponBean();

			// Result type 2 with calc_mode 3 (a percentage, per the inline note), a zero face
			// value in price mode, and fixed gain-time type 1 and validity mode 4.
			results.setResulttype("2");
			results.setCalc_mode("3");   //返回百分比(%)
			results.setCop_faceval_mode("1");
			results.setCop_faceval(Double.valueOf(0)); //96 优惠券面值
			results.setGain_time_type("1");
			results.setValidity_mode("4");

			// Ladder id -1 is used by every points and payment flow in this class, while
			// usecouponsimple uses ladder 1.
			ladder.setLid(-1L);
			ladder.setResults(results);

			policy.setLadder(ladder);
			// The policy name comes from the event's pname, otherwise from the definition's type
			// name.
			policy.setPname(DataUtils.nvl(event.getPname(),popDefine.getTypename()));
			event.setPolicy(policy);
			
			//执行优惠模型计算核心
			long eid = super.doAccntGainUse(event,popDefine);

			//返回成功,一个参数eid单号或msg信息
			return ServiceResponse.buildSuccess(eid);

		} catch (Exception ex) {
			ex.printStackTrace();
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}

	/**
	 * 功能：积分使用(换购)商品组合特价规则生成-ok
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception 
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse pointuse(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001"); 
		} else if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003"); 
		} else if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");
		}
		
		try {
			// 取单据类型定义
			PopDefineBean popDefine = getPopDefine(jsonparam, "7002105");
		
			//创建实体EvtMainBean
			EvtMainBean event=createBeanFromJSON(session,jsonparam);
			// Etype falls back to 91262 after the request and definition values.
			event.setEtype(DataUtils.nvl(event.getEtype(), popDefine.getEtype(),"91262"));
			//添加默认值
			if (!StringUtils.isEmpty(event.getItems())){
				for(int i = 0; i < event.getItems().size(); i++){
					EvtScopeItemBean item = event.getItems().get(i);
					item.setCodemode(DataUtils.nvl(item.getCodemode(), "0000000001")); //50 商品码  0000000001为全部商品
					item.setJoinmode(DataUtils.nvl(item.getJoinmode(), "Y")); //71 商品加入模式 Y参与
					item.setPopmax(DataUtils.nvl(item.getPopmax(), 0.0)); //72 商品类型促销最大折扣金额
					DataUtils.checkNull(item.getPoplsj(), "items.poplsj");
				}
			}
			
			CheckCons(event,"HALL");
			
			// The policy, its first ladder and that ladder's results must all exist; only the
			// first policy and its first ladder are processed.
			DataUtils.checkNull(event.getPolicy(), "policy");
			DataUtils.checkNull(event.getPolicy().get(0).getLadder(), "policy.ladder");
			DataUtils.checkNull(event.getPolicy().get(0).getLadder().get(0).getResults(), "policy.ladder.results");
			//把results全部取出来改值
			
			event.getPolicy().get(0).getLadder().get(0).setLid(-1L);
			//填充m_evt_policy值
			
			for(int i = 0; i < event.getPolicy().get(0).getLadder().get(0).getResults().size(); i++) {
				
				// Raw JSON results are read at the same index as the parsed result beans, so both
				// must be in the same order and the JSON must hold at least as many entries; the
				// array is re-read on each pass but stays the same.
				JSONArray resultJsonArray = jsonparam.getJSONArray("policy").getJSONObject(0).getJSONArray("ladder").getJSONObject(0).getJSONArray("results");
				EvtResultCouponBean results = event.getPolicy().get(0).getLadder().get(0).getResults().get(i);
				JSONObject jsonResult = resultJsonArray.getJSONObject(i);
						
				// Each result needs use_levelje, cop_je and pot_cashje, with cop_je and pot_cashje
				// positive; a positive cop_je also keeps the rate division below away from zero.
				DataUtils.checkNull(results.getUse_levelje(), "policy.ladder.results.use_levelje");
				DataUtils.checkNull(results.getCop_je(), "policy.ladder.results.cop_je");
				DataUtils.checkNull(results.getPot_cashje(), "policy.ladder.results.pot_cashje");
				DataUtils.checkValid(results.getCop_je(), "policy.ladder.results.cop_je", ">0");
				DataUtils.checkValid(results.getPot_cashje(), "policy.ladder.results.pot_cashje", ">0");
				
				// A zero or negative deduction falls back to the cash amount: use_levelje 0 with
				// pot_cashje 10 becomes 10.
				if (results.getUse_levelje() <= 0){
					results.setUse_levelje(results.getPot_cashje());
				}
				
				// use_levelpoint is taken from the matching raw JSON result into nnum1, defaulting
				// to 0.0 when absent.
				results.setNnum1(DataUtils.getJsonData(jsonResult, "use_levelpoint",false,0.0));
				results.setResulttype("6");
				results.setCalc_mode("5");
				results.setCop_faceval_mode("1");
				results.setCop_faceval(Double.valueOf(0));
				// The threshold equals the possibly defaulted deduction, and the cash rate is
				// threshold divided by cop_je kept to four decimals: 10 divided by 3 gives 3.3333.
				results.setUse_condje(results.getUse_levelje());
				//抵用系数
				results.setPot_cashrate(PrecisionUtils.doubleConvert(PrecisionUtils.div(results.getUse_condje(),results.getCop_je()),4));
				
			}

			//执行优惠模型计算核心
			long eid = super.doAccntGainUse(event,popDefine);

			//返回成功,一个参数eid单号或msg信息
			return ServiceResponse.buildSuccess(eid);

		} catch (Exception ex) {
			ex.printStackTrace();
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}		

	/**
	 * 功能：积分兑换(礼品)商品组合特价规则生成-ok
	 * @param session
	 * @param jsonparam
	 * @return
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse pointchange(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001"); 
		} else if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003"); 
		} else if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");
		}
		
		try {
			// 取单据类型定义
			PopDefineBean popDefine = getPopDefine(jsonparam, "7005108");
			
			//创建实体EvtMainBean
			EvtMainBean event = createBeanFromJSON(session,jsonparam);			
			// Bill type 7005108 is shared with the payment and multi-item flows; etype falls back
			// to 90272.
			event.setEtype(DataUtils.nvl(event.getEtype(), popDefine.getEtype(),"90272"));

			// point and cash are overwritten for every item, so only the last item's pophyj and
			// poppfj reach the result; with no items both stay 0.
			double point = 0d;//原品取值
			double cash = 0d;//条件取值
			
			//添加默认值
			if (!StringUtils.isEmpty(event.getItems())) {
				for (int i = 0; i< event.getItems().size(); i++) {
					EvtScopeItemBean item = event.getItems().get(i);
					item.setCodemode(DataUtils.nvl(item.getCodemode(), "0000000001"));//50 商品码  0000000001为全部商品
					item.setJoinmode(DataUtils.nvl(item.getJoinmode(), "Y"));//71 商品加入模式 Y参与
					item.setPopmax(DataUtils.nvl(item.getPopmax(), 0.0));//72 商品类型促销最大折扣金额
					// Every item is forced to price mode 4 regardless of what the request sent.
					item.setPrcmode("4");

					// poplsj may be zero, but pophyj and poppfj must be positive.
					DataUtils.checkValid(item.getPoplsj(), "items.poplsj", ">=0");
					DataUtils.checkValid(item.getPophyj(), "items.pophyj", ">0");
					DataUtils.checkValid(item.getPoppfj(), "items.poppfj", ">0");

					point = item.getPophyj();
					cash = item.getPoppfj();
				}
			}
			
			CheckCons(event,"HALL");

			EvtPolicyBean policy;
			
			//填充m_evt_policy值
			if(!StringUtils.isEmpty(event.getPolicy())&&(event.getPolicy().size()>0)) { 
				policy = event.getPolicy().get(0);
			} else {
				policy = new EvtPolicyBean();
			}
			EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
			EvtResultCouponBean results = new EvtResultCouponBean();

			// Result type B with calc_mode 5; the last item's pophyj becomes cop_je and its poppfj
			// pot_cashje, so pophyj 200 and poppfj 15 give cop_je 200 and pot_cashje 15.
			results.setResulttype("B");
			results.setCalc_mode("5");
			results.setCop_faceval(Double.valueOf(0));
			results.setCop_je(Double.valueOf(point));
			results.setPot_cashje(Double.valueOf(cash));
			
			ladder.setLid(-1L);
			ladder.setResults(results);
			policy.setLadder(ladder);
			event.setPolicy(policy);

			//执行优惠模型计算核心
			long eid = super.doAccntGainUse(event,popDefine);

			//返回成功,一个参数eid单号或msg信息
			return ServiceResponse.buildSuccess(eid);

		} catch (Exception ex) {
			ex.printStackTrace();
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}

	/**
	 * 功能：支付组合特价规则生成-ok
	 * @param session
	 * @param jsonparam
	 * @return
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse paypointmultiple(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001"); 
		} else if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003"); 
		} else if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");
		}

		// Before anything else, doCancelEvent is called for this enterprise and the request's
		// billid, which is flagged to getJsonData.
		try {
			//作废优惠
			super.doCancelEvent(session.getEnt_id(), DataUtils.getJsonData(jsonparam,"billid", true, ""));
			
			// 取单据类型定义
			PopDefineBean popDefine = getPopDefine(jsonparam, "7005108");

			double point = 0d;//原品取值
			double cash = 0d;//条件取值

			//已处理过的支付代码
			Set<String> exist_paycode = new HashSet<String>();

			//转载pays 切分生成多个event 同时内部针对不同的支付
			JSONArray pays = (JSONArray)(jsonparam.getJSONArray("pays").clone());
			// eid ends as the id from the last doAccntGainUse call; y counts every generated event
			// across all pays and codes and is never reset.
			long eid = 0;
			int y = 0;
			// The loop walks a clone of the pays array because the pays entry of jsonparam is
			// overwritten with a one-element array on each pass; the caller's jsonparam still
			// holds the last such array afterwards.
			for (int x = 0; x < pays.size(); x ++) {
				JSONObject payJson = pays.getJSONObject(x);

				// After narrowing the request to this pay, getPaymentMap turns its code into a
				// comma-separated list for this enterprise and corp. The pay is processed only
				// when the upper-cased first three characters of its original code are not in that
				// list: 0101 mapped to 0102,0103 checks ,010, against ,0102,0103, and is
				// processed, while a mapping of 010,020 skips it. A code shorter than three
				// characters makes substring throw.
				jsonparam.put("pays", DataUtils.AddToArray(payJson));

				//支付代码替换
				String fact_paycode = PopDefineServiceImpl.getInstance().getPaymentMap(session.getEnt_id(), jsonparam.getString("corp_id"), DataUtils.getJsonData(payJson, "paycode",true,""));

				// 原支付代码前三位不在转换结果中时才处理
				if (",".concat(fact_paycode.toUpperCase()).concat(",").indexOf(",".concat(DataUtils.getJsonData(payJson, "paycode", true, "").substring(0,3).toUpperCase()).concat(",")) < 0) {

					// 对于转换后的支付代码进行判断 解决可能的一对多的情况并且结果不可重复
					Set<String> paycodes = new HashSet<String>();
					// Mapped codes already used by an earlier pay in this request are dropped, so
					// each code produces at most one event per call even when several pays map to
					// it.
					for (String fact_row : fact_paycode.split(",")) {
						if (! exist_paycode.contains(fact_row)) {
							exist_paycode.add(fact_row);
							paycodes.add(fact_row);
						}
					}

					// A pay whose mapped codes were all taken by earlier pays produces no event;
					// iteration over the HashSet has no defined order, so billid suffixes among
					// one pay's codes do not follow the mapping order.
					if (paycodes.size() > 0) {

						List<EvtScopePayBean> pays_ex = new ArrayList<EvtScopePayBean>();
						for (String paycode : paycodes){
							// Each code gets its own copy of the pay JSON with paycode replaced,
							// and the whole request is parsed again into a fresh event from it.
							JSONObject payjson_new = (JSONObject)payJson.clone();
							payjson_new.put("paycode", paycode);
							jsonparam.put("pays", DataUtils.AddToArray(payjson_new));

							//创建实体EvtMainBean
							EvtMainBean event = createBeanFromJSON(session,jsonparam);
							// The code is appended to the etype, so 90272 with code 0102 gives
							// 90272_0102.
							event.setEtype(DataUtils.nvl(event.getEtype(), popDefine.getEtype(),"90272").concat("_").concat(paycode));

							y += 1;
							// Billid takes the running counter: B7 becomes B7-1, and the next
							// generated event B7-2.
							event.setBillid(event.getBillid().concat("-").concat(String.valueOf(y)));

							//添加默认值
							if (!StringUtils.isEmpty(event.getItems())) {
								for (int i = 0; i < event.getItems().size(); i++) {
									EvtScopeItemBean item = event.getItems().get(i) ;
									item.setCodemode(DataUtils.nvl(item.getCodemode(), "0000000001"));//50 商品码  0000000001为全部商品
									item.setJoinmode(DataUtils.nvl(item.getJoinmode(), "Y"));//71 商品加入模式 Y参与
									item.setPopmax(DataUtils.nvl(item.getPopmax(), 0.0d));//72 商品类型促销最大折扣金额
									item.setPrcmode("4");
									
									point = item.getPophyj();
									cash = item.getPoppfj();
								}
							}

							//对支付进行处理
							if (!StringUtils.isEmpty(event.getPays())) {
								
								// Pays that carry a code get joinmode Y when none is set and a
								// fixed pay_mode 010; pays without a code are left as parsed.
								for (int i = 0;i< event.getPays().size(); i++) {
									EvtScopePayBean pay = event.getPays().get(i);
									if (pay.getPay_code() != null && !StringUtils.isEmpty(pay.getPay_code())) {
										pay.setJoinmode(DataUtils.nvl(pay.getJoinmode(), "Y"));//95 商品加入模式 Y参与
										//该取值为固定取值 用于做特殊支付方式促销时的口径使用 当前所有支付办法默认为按照支付口径在进行
										pay.setPay_mode("010");//97 商品支付方式 010支付
									}
								}
							}

							CheckCons(event,"HALL");

							EvtPolicyBean policy;
							//填充m_evt_policy值
							if(!StringUtils.isEmpty(event.getPolicy())&&(event.getPolicy().size()>0)) { 
								policy = event.getPolicy().get(0);
							} else {
								policy =new EvtPolicyBean();
							}

							EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
							EvtResultCouponBean results=new EvtResultCouponBean();

							// Result type 2 with the definition's calc_mode or 1, a zero face
							// value, and cop_je from the current pay's pop_je.
							results.setResulttype("2");
							results.setCalc_mode(DataUtils.nvl(popDefine.getCalc_mode(),"1"));
							results.setCop_faceval(0.0d);
							results.setCop_je(payJson.getDouble("pop_je")); 

							ladder.setLid(-1L);
							ladder.setResults(results);

							policy.setLadder(ladder);

							// Summode always comes from the definition here, overriding any value
							// from the request.
							policy.setSummode(popDefine.getSummode());
							event.setPolicy(policy);

							// When the request asks for async processing, only the first generated
							// event (y equal to 1) is switched to async N before the model runs;
							// later events keep the request's flag. Both branches call
							// doAccntGainUse identically, so continue only avoids calling it
							// twice.
							if ("Y".equalsIgnoreCase(event.getAsync()) && (y == 1))  {
								event.setAsync("N");
								eid = super.doAccntGainUse(event,popDefine);
								continue;
							} 

							//执行优惠模型计算核心
							eid = super.doAccntGainUse(event,popDefine);
						}
					}  
				}
			}

			//返回成功,一个参数eid单号或msg信息
			return ServiceResponse.buildSuccess(eid);

		} catch (Exception ex) {
			ex.printStackTrace();
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}			
	
	/**
	 * 功能：多品【组合】特价规则生成-ok
	 * @param session
	 * @param jsonparam
	 * @return
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse pointmultiple(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001"); 
		} else if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003"); 
		} else if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");
		}
		
		// eid keeps the id from the last processed group; y numbers the groups for their billid
		// suffix.
		long eid = 0L;
		int y = 0;
		
		try {
			// 取单据类型定义
			PopDefineBean popDefine = getPopDefine(jsonparam, "7005108");
			
			// Without an items array, size() throws and the call returns a 10000 failure; an empty
			// array goes straight to success with eid 0.
			JSONArray items = jsonparam.getJSONArray("items");
			List<String> existCodeMode = new ArrayList<String>();
			// event0 is parsed only for its typed items, which splitByLadder receives with the
			// spec codemode:S,poplsj:N, the same form groupJSONArray reads; each resulting group
			// becomes its own event.
			if (items.size() > 0) {
				
				//创建实体EvtMainBean
				EvtMainBean event0 = createBeanFromJSON(session,jsonparam);
				
				//拆分items组合
				Map<String, List<EvtScopeItemBean>> itemsMap = splitByLadder(event0.getItems(), "codemode:S,poplsj:N");
				// Each group starts from a fresh parse of the full request, and its items are then
				// replaced by the group's list.
				for (String key : itemsMap.keySet()) {
					//创建实体EvtMainBean
					EvtMainBean event = createBeanFromJSON(session, jsonparam);
					event.setItems(itemsMap.get(key));

					// A key already recorded in existCodeMode is skipped before the counter moves,
					// so a skipped group consumes no billid suffix.
					if (existCodeMode.size() == 0) {
						existCodeMode.add(key);
					} else {
						if (existCodeMode.contains(key)) {
							continue;
						}
						existCodeMode.add(key);
					}

					y += 1;
					event.setBillid(event.getBillid().concat("-").concat(String.valueOf(y)));
					// Etype has no literal fallback here, unlike the other flows.
					event.setEtype(DataUtils.nvl(event.getEtype(), popDefine.getEtype()));

					List<EvtScopeItemBean> itemList = new ArrayList<EvtScopeItemBean>();
					for (int k = 0; k < event.getItems().size(); k ++) {
						EvtScopeItemBean item = event.getItems().get(k);
						item.setCodemode(DataUtils.nvl(item.getCodemode(), "0000000001"));//50 商品码  0000000001为全部商品
						item.setJoinmode(DataUtils.nvl(item.getJoinmode(), "Y"));//71 商品加入模式 Y参与
						item.setPopmax(DataUtils.nvl(item.getPopmax(), 0.0d));//72 商品类型促销最大折扣金额
						// Every item is forced to price mode 4, then collected into a new list
						// that replaces the event's items.
						item.setPrcmode("4");
						itemList.add(item);
					}
					event.setItems(itemList);

					List<EvtResultCouponBean> resultList = new ArrayList<EvtResultCouponBean>();
					EvtResultCouponBean results = new EvtResultCouponBean();
					EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();

					results.setResulttype("2"); //抵用积分

					// poplsj and poppfj are read from the first JSON item of the whole request,
					// not from the current group, with 0.0 as the default; every group therefore
					// gets the same pair.
					double poplsj = items.size() > 0 ? getParamWithCheck(items.getJSONObject(0),"poplsj",false,0.0d) : 0.0;
					double poppfj = items.size() > 0 ? getParamWithCheck(items.getJSONObject(0),"poppfj",false,0.0d) : 0.0;

					// Calc mode falls back to the definition's, then 1; the coupon type below
					// falls back to the definition's, then 0.
					results.setCalc_mode(DataUtils.nvl(results.getCalc_mode(),popDefine.getCalc_mode(),"1")); //记积分
					results.setCop_faceval(0.0d);
					// cop_je takes poplsj and pot_cashje takes poppfj.
					results.setCop_je(poplsj);
					results.setPot_cashje(poppfj);
					results.setCop_faceval_mode("1");
					results.setCop_type(DataUtils.nvl(popDefine.getCoptype(),"0"));

					resultList.add(results);
					ladder.setResults(resultList);

					CheckCons(event, "HALL");
					EvtPolicyBean policy;
					//填充m_evt_policy值
					if(!StringUtils.isEmpty(event.getPolicy()) && (event.getPolicy().size() > 0)) { 
						policy = event.getPolicy().get(0);
					} else {
						policy =new EvtPolicyBean();
					}

					ladder.setLid(-1L);
					policy.setLadder(ladder);
					// psymbol holds poplsj as text through string concatenation of a double, so
					// 0.8 stays 0.8 and 1 becomes 1.0.
					policy.setPsymbol(poplsj + "");
					// Sumflag and summode keep the policy's own value, then the definition's, then
					// 0.
					policy.setSumflag(DataUtils.nvl(policy.getSumflag(),popDefine.getSumflag(),"0"));
					policy.setSummode(DataUtils.nvl(policy.getSummode(),popDefine.getSummode(),"0"));
					event.setPolicy(policy);

					// Same async rule as the payment flow: only the first group, y equal to 1, is
					// switched to async N before running the model.
					if ("Y".equalsIgnoreCase(event.getAsync()) && (y == 1))  {
						event.setAsync("N");

						//执行优惠模型计算核心
						eid = super.doAccntGainUse(event,popDefine);

						continue;
					}

					//执行优惠模型计算核心
					eid = super.doAccntGainUse(event,popDefine);
				} 
			} 

			//返回成功,一个参数eid单号或msg信息
			return ServiceResponse.buildSuccess(eid);

		} catch (Exception ex) {
			ex.printStackTrace();
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}
	
	/**
	 * 功能：按门店更新活动商品范围
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception 
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse exceptgoods(ServiceSession session, JSONObject jsonparam) throws Exception{
		
		// No session or JSON guard runs here; a null session or a missing items array fails inside
		// the try and returns a 10000 failure.
		FStorageOperations storage = null;
		try {
			String eid = "";
			// The storage handle is opened once and released in finally on every path, including
			// the early not-found return.
			storage = getStorageOperations();
			Update upt = new Update();
			
			// One timestamp from storage stamps every expired row, every new row and every main
			// record touched by this call.
			long utctime = getTimestamp(storage);
			
			JSONArray items = jsonparam.getJSONArray("items");
			List<EvtScopeItemBean> listItems = new ArrayList<EvtScopeItemBean>();
			
			// cpmkt holds corp_id plus org_code keys already handled; eid collects activity ids by
			// concatenation and eeids the same ids as a list.
			List<String> cpmkt = new ArrayList<String>();
			String eeid = "";
			List<String> eeids = new ArrayList<String>();
			for (int i = 0; i < items.size(); i++) {
				boolean ctn = false;
				JSONObject json = items.getJSONObject(i);
				// The first row always opens a store; a later row whose corp and store key is
				// already in cpmkt is skipped, because the inner loop below added every later row
				// of that store when its first row was handled.
				if (cpmkt.size() == 0) {
					cpmkt.add(json.getString("corp_id")+json.getString("org_code"));
				} else {
					for (int k = 0; k < cpmkt.size(); k++) {
						if (cpmkt.get(k).equals(json.getString("corp_id")+json.getString("org_code"))) {
							ctn = true;
						}
					}
				}
				if (!ctn) {
					// loadExtGoods gives the activity id for the row's corp and store; it is later
					// parsed with Long.parseLong, so it must be numeric.
					eeid = loadExtGoods(json.getString("corp_id"),json.getString("org_code"));
					
					// Selects the activity's rows for this enterprise that are still at status
					// 2021 and match the codemode conditions.
					Criteria criteriaItem = Criteria.where("codemode").gt("0000000000").orOperator(Criteria.where("codemode").gt("0"))
							.and("evt_id").is(eeid).and("nsta").is(2021L).and("ent_id").is(session.getEnt_id());
					
					Query queryItem = new Query(criteriaItem);
					
					// Those rows are closed: status 2022, tmdd set to the call's timestamp, and
					// end_date set to yesterday in yyyy-MM-dd form.
					Update itemUp = new Update();
					itemUp.set("tmdd", utctime);
					itemUp.set("nsta", 2022L);
	                itemUp.set("end_date", new SimpleDateFormat("yyyy-MM-dd").format(DateUtils.addDays(new Date(), -1)));
					
					storage.update(queryItem, itemUp, EvtScopeItemBean.class);
									
					Criteria criteria1 = new Criteria().orOperator(Criteria.where("goods_code").is("ALL"), Criteria.where("goods_code").is("%"))
							.and("evt_id").is(eeid).and("nsta").is(2021L).and("ent_id").is(session.getEnt_id());
					
					Query query1 = new Query(criteria1);
					
					// The single catch-all row, goods_code ALL or %, is the template that is
					// cloned for every new goods row. If it is missing, the whole call fails at
					// once with the not-found error. Rows already expired above are then not
					// inserted, and the transaction is marked for rollback so the expiry does
					// not persist.
					EvtScopeItemBean evtitem = storage.selectOne(query1, EvtScopeItemBean.class);
					if (evtitem == null || StringUtils.isEmpty(evtitem)) {
						markRollbackOnly();
						return ServiceResponse.buildFailure(session, "10000", "未找到匹配数据项");
					}
					// Each new row is a clone of the template with a fresh seqno, the shared
					// timestamp, the activity id, and the request's goods code and join mode.
					EvtScopeItemBean evtitems = evtitem.clone();
					evtitems.setSeqno(UniqueID.getUniqueID());
					evtitems.setTmdd(utctime);
					evtitems.setEvt_id(Long.parseLong(eeid));
					evtitems.setGoods_code(json.getString("goods_code"));
					evtitems.setJoinmode(json.getString("join_mode"));
					evtitems.setPoplsj(0d);
					// Only joining rows, join_mode Y, get a poplsj: the reciprocal of the
					// request's value to six decimals, so 0.8 gives 1.25 and 3 gives 0.333333,
					// while 0 stays 0 instead of being divided. Such a row needs poplsj in the
					// request, since getDouble is unboxed to a primitive.
					if ("Y".equals(evtitems.getJoinmode())) {
						double psj = json.getDouble("poplsj");
						double prealsj = 0d;
						if (psj != 0.0d) {
							prealsj = Double.parseDouble(String.format("%.6f",1/psj));
						}
						evtitems.setPoplsj(prealsj);
					}
					// For goods_code % the template's corp_id is kept; any other goods code takes
					// the request's corp_id.
					if (!"%".equals(json.get("goods_code"))) {
						evtitems.setCorp_id(json.getString("corp_id"));
					}
					evtitems.setOrg_code(json.getString("org_code"));
					evtitems.setCodemode(DataUtils.nvl(json.getString("codemode"),"0000000001"));//不填默认为全部商品
					// cstr2 is built by createDimenKey from the finished row, so it is set after
					// every other field.
					evtitems.setCstr2(createDimenKey(evtitems));
					listItems.add(evtitems);
					
					// Later rows for the same corp and store reuse the same template and activity
					// id; unlike the first row, they always take the request's corp_id, even for
					// goods_code %. Their key goes into cpmkt so the outer loop skips them.
					for (int j = (i + 1); j < items.size(); j++) {
						JSONObject jsonj = items.getJSONObject(j);
						if (json.getString("corp_id").equals(jsonj.get("corp_id")) && json.getString("org_code").equals(jsonj.get("org_code"))) {
							evtitems = evtitem.clone();
							evtitems.setSeqno(UniqueID.getUniqueID());
							evtitems.setTmdd(utctime);
							evtitems.setEvt_id(Long.parseLong(eeid));
							evtitems.setGoods_code(jsonj.getString("goods_code"));
							evtitems.setJoinmode(jsonj.getString("join_mode"));
							evtitems.setPoplsj(0d);
							
							if ("Y".equals(evtitems.getJoinmode())) {
								double psj = jsonj.getDouble("poplsj");
								double prealsj = 0d;
								if (psj != 0.0d) {
									prealsj = Double.parseDouble(String.format("%.6f",1/psj));
								}
								evtitems.setPoplsj(prealsj);
							}
							evtitems.setCorp_id(jsonj.getString("corp_id"));
							evtitems.setOrg_code(jsonj.getString("org_code"));
							evtitems.setCodemode(DataUtils.nvl(jsonj.getString("codemode"),"0000000001"));//不填默认为全部商品
							evtitems.setCstr2(createDimenKey(evtitems));
							listItems.add(evtitems);
							cpmkt.add(json.getString("corp_id")+json.getString("org_code"));
						}
					}
					// Ids are joined without a separator, so activities 101 and 205 return 101205.
					eid += eeid;
					eeids.add(eeid);
				}
			}
			
			// All new rows are written in one batch after the loop, so the not-found return above
			// leaves no new rows inserted.
			batchInsert((FMybatisTemplate)storage, EvtScopeItemBean.class, listItems);
									
			upt.set("tmdd", utctime);
			
			// Every processed activity's main record gets the new tmdd.
			Criteria criteria = Criteria.where("eid").in(eeids).and("nsta").is(2021L);
			
			// Only main records still at status 2021 receive the new tmdd.
			Query query = new Query(criteria);
			
			storage.update(query, upt, EvtMainBean.class);

			return ServiceResponse.buildSuccess(eid); 
		} catch (Exception ex) {
			ex.printStackTrace();
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
		
	}
	
	/**
	 * 功能：客户分类【组合】特价规则生成
	 * @param session
	 * @param jsonparam
	 * @return
	 */	
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse custtypemultiple(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001"); 
		} else if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003"); 
		} else if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");
		}

		FStorageOperations storage = null;
		// Definition lookup uses bill type 1021, the same billtype genEvtMain writes on each
		// event.
		try {
			// 取单据类型定义
			PopDefineBean popDefine = getPopDefine(jsonparam, "1021");
			
			String eid = "";
			storage = getStorageOperations();

			// A missing cons array throws and gives a 10000 failure; an empty one writes nothing
			// and still returns success 0.
			JSONArray consArr = jsonparam.getJSONArray("cons");
			EvtMainBean event = null;
			for (int i = 0; i< consArr.size(); i++) {
				// A fresh timestamp is taken for each cons entry and stamps that entry's result
				// coupon.
				long utctime = getTimestamp(storage);
				
				JSONObject jcons = consArr.getJSONObject(i);
				//GEN条件主表
				event = this.genEvtMain(jcons, jsonparam.getString("corp_id"), jsonparam.getLong("ent_id"), popDefine);
				
				// Order matters: the event is built from the entry, initialised with mode 0,
				// preprocessed and inserted before its result coupon is built, so the coupon
				// copies the event's fields as they stand after these steps.
				this.InitEventMain(event, popDefine, "0");
				
			    preProcessModel(event);
			    
			    InsertEvent(event);
			    
				//Gen m_evt_result_coupon
				storage.insert(this.genResultCoupon(jcons, popDefine, event, utctime));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
		
		// Success is reached only after every cons entry has been written.
		return ServiceResponse.buildSuccess(0);
	}
	
	/**
	 * Builds the result-coupon row for one customer-class entry: identity fields copied from the
	 * event, the entry's ratio as cop_je, payment and calculation fields from the definition,
	 * ladder id 0, and both tcrd and tmdd set to the caller's timestamp. It links to the event's
	 * first policy through the pid genEvtMain assigned.
	 */
	private EvtResultCouponBean genResultCoupon(JSONObject jcons, PopDefineBean popDefine, EvtMainBean event, long utctime) {
		EvtResultCouponBean coupon = new EvtResultCouponBean();
		coupon.setSeqno(UniqueID.getUniqueID());
		coupon.setLadder_id(0L);
		coupon.setEvt_id(event.getEid());
		coupon.setEvt_scd(event.getEvt_scd());
		coupon.setCorp_id(event.getCorp_id());
		coupon.setEnt_id(event.getEnt_id());
		coupon.setBillid(event.getBillid());
		coupon.setResulttype("2");
		coupon.setCop_faceval_mode("1");
		coupon.setCop_je(jcons.getDouble("ratio"));
		coupon.setPay_code(popDefine.getPaycode());
		coupon.setPay_type(popDefine.getPaytype());
		coupon.setPay_name(popDefine.getPayname());
		coupon.setCalc_mode(popDefine.getCalc_mode());
		coupon.setCop_type(popDefine.getCoptype());
		coupon.setTmdd(utctime);
		coupon.setTcrd(utctime);
		coupon.setPolicy_id((event.getPolicy().get(0)).getPid());
		
		return coupon;
	}
	
	/**
	 * Maps an ERP payment code through the paymentmethodref_view_to_omp view read with the
	 * GlobalStorageOperation storage, matching erpcode to the corp and erppaycode to the given
	 * code, and takes paycode from the first row. No match, a null paycode or any exception yields
	 * an empty string; exceptions are only printed.
	 */
	private String transPaycode(String corpid, String tcode) {
		FStorageOperations storage = null;
		String eid = "";
		Object paymcode = "";
		try {
			
			storage = getStorageOperationConfig("GlobalStorageOperation");
			
			Criteria criteria = Criteria.where("erpcode").is(corpid).and("erppaycode").is(tcode);
			Query query = new Query(criteria);
			List<Map<String, Object>> paymcodes = storage.select(query, "paymentmethodref_view_to_omp");
			
			if (paymcodes != null && paymcodes.size() > 0) {
				paymcode = paymcodes.get(0).get("paycode");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	
		return StringUtils.isEmpty(paymcode) ? "" : paymcode.toString();
	}
	
	/**
	 * Builds an in-memory event for one customer-class entry without touching storage: one cons
	 * row with cons_mode 110, one policy copied from the definition with a fresh pid, and one item
	 * covering all goods and all stores from today to SYSENDDATE. A null definition is replaced by
	 * an empty bean so its getters can be called.
	 */
	private EvtMainBean genEvtMain(JSONObject jcons, String corp_id, long ent_id, PopDefineBean popDefine) {
		EvtMainBean event = new EvtMainBean();
		if (popDefine == null) {
			popDefine = new PopDefineBean();
		}
		event.setCorp_id(corp_id);
		event.setEnt_id(ent_id);
		event.setBilltype("1021");
		// Billid joins corp, class group and rank directly, so C01, G1 and R2 give C01G1R2.
		event.setBillid(corp_id + jcons.getString("cons_grp") + jcons.getString("cons_rak"));
		event.setSta_date(getStrCurrDate());
		event.setEgroup(popDefine.getEtype());
		
		List<EvtScopeConsBean> consList = new ArrayList<EvtScopeConsBean> ();
		
		EvtScopeConsBean cons = new EvtScopeConsBean();
		cons.setCons_grp(jcons.getString("cons_grp"));
		cons.setCons_rak(jcons.getString("cons_rak"));
		cons.setCons_mode("110");
		
		consList.add(cons);
		
		event.setCons(consList);
		
		List<EvtPolicyBean> policies = new ArrayList<EvtPolicyBean>();
		EvtPolicyBean p = new EvtPolicyBean();
		// The policy takes the event's eid as it stands before InitEventMain runs on the event.
		p.setEvt_id(event.getEid());
		p.setPid(UniqueID.getUniqueID());
		p.setCorp_id(event.getCorp_id());
		p.setPtype(popDefine.getTypeid());
		p.setPgroup(popDefine.getTypegroup());
		p.setSumflag(popDefine.getSumflag());
		p.setSummode(popDefine.getSummode());
		p.setCondmode(popDefine.getCondmode());
		p.setCondtype(popDefine.getCondtype());
		p.setPopmode(popDefine.getPopmode());
		p.setPrcprecision(popDefine.getPrcprecision());
		p.setSelmode("2");
		
		policies.add(p);
		
		event.setPolicy(policies);
		
		List<EvtScopeItemBean> items = new ArrayList<EvtScopeItemBean>();
		EvtScopeItemBean scopitem = new EvtScopeItemBean();
		scopitem.setGoods_code("%");
		scopitem.setCodemode("0");
		scopitem.setSta_date(getStrCurrDate());
		// End date and the 00:00 to 23:59 window are applied when the new item has none of its
		// own.
		scopitem.setEnd_date(DataUtils.nvl(scopitem.getEnd_date(),SYSENDDATE));
		scopitem.setSta_time(DataUtils.nvl(scopitem.getSta_time(),"00:00"));
		scopitem.setEnd_time(DataUtils.nvl(scopitem.getEnd_time(),"23:59"));
		scopitem.setPolicy_type(popDefine.getTypeid());
		scopitem.setJoinmode("Y");
		scopitem.setOrg_code("%");
		scopitem.setRelation("0");
		scopitem.setItemgroup(1);
		scopitem.setGrouprow(0);
		scopitem.setPolicy_group(popDefine.getTypegroup());
		// poplsj carries the entry's ratio, 0 when absent, the same ratio genResultCoupon stores
		// as cop_je.
		scopitem.setPoplsj(MapUtils.getDouble(jcons, "ratio", 0d));
		
		items.add(scopitem);
		
		event.setItems(items);
		
		return event;
	}
	
	/**
	 * Groups JSON rows by a key spec such as codemode:S,poplsj:N, where S compares values as
	 * objects with null taken as empty text and N compares them through getParamWithCheck. Each
	 * row joins the first group whose first row matches on every key, otherwise it starts a new
	 * group, so groups keep first-appearance order. Rows with codemode A, A, B and equal poplsj
	 * give [[A, A], [B]]; an empty input gives an empty list.
	 */
	public List<JSONArray> groupJSONArray(JSONArray inps,String keys) throws Exception{
		List<JSONArray> list=new ArrayList<JSONArray>();
		for(int i=0;i<inps.size();i++){// 获取每一个JsonObject对象
			JSONObject row=inps.getJSONObject(i);
			boolean find=false;
			for(JSONArray ljsonarray:list) {
				//取分组首行与当前行逐个key比较
				JSONObject ljsonarray_row=ljsonarray.getJSONObject(0);
				int equalnum=0;
				for(String keyobj:keys.split(",")) {
					String key=keyobj.split(":")[0];
					// Each key entry must contain a colon or the index 1 lookup throws; a type
					// other than S or N never counts as equal, so such a key leaves every row in
					// its own group.
					String datatype=keyobj.split(":")[1];
					if(datatype.equals("S")) {
						if(Utils.nvl(row.get(key),"").equals(Utils.nvl(ljsonarray_row.get(key),""))) {
							equalnum++;
						}
					}else if(datatype.equals("N")) {
						if(getParamWithCheck(row,key,false,0)==getParamWithCheck(ljsonarray_row,key,false,0.0d)) {
							equalnum++;
						}					
					}
				}
				// A match needs every key in the spec to agree with the group's first row, not
				// just some of them.
				if (equalnum==keys.split(",").length) {
					find=true;
				} 
				if(find) {// 找key
					ljsonarray.add(row);
					break;
				}
			}
			// An unmatched row starts a new one-row group, which later rows are compared against.
			if(!find) {
				JSONArray jsonarray_row=DataUtils.AddToArray(row);
				list.add(jsonarray_row);
			}
		}
		if(list.size()<=0&&inps.size()>0) {
			list.add(inps);
		}

		return list;
	}	

}
