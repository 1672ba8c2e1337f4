/*
 * Builds and saves promotion events for several special types (buy X get Y, combined special
 * prices, gifts, print info and redemption) from a JSON request, as a Spring component built on
 * PopModelServiceImpl. Each public entry point parses the JSON into an EvtMainBean and loads a
 * PopDefineBean by module id. It then fills unset fields on scope items, policies, ladders and
 * gifts from that definition or from fixed codes, and hands the result to the inherited
 * doCombPopGifts, whose returned event id becomes the success response. The simpler entry points
 * only build a small JSONObject holding a codemode and gifttype, then share the filling logic in
 * combpopgiftBase.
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
import com.calnotor.omp.event.model.entity.EvtPolicyLadderBean;
import com.calnotor.omp.event.model.entity.EvtResultGiftBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.event.model.entity.PopDefineBean;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 特殊处理类型组合促销与赠送
 * 
 */
@Component("calnotor.omp.event.popmodel.combpopgift")
public class PopModelServiceCombPopGift extends PopModelServiceImpl {

	public static PopModelServiceCombPopGift getInstance() {
		return SpringBeanFactory.getBean("calnotor.omp.event.popmodel.combpopgift", PopModelServiceCombPopGift.class);
	}

	/**
	 * 特殊处理类型促销订单创建  买X送Y特殊处理
	 * @param session
	 * @param jsonparam
	 * @return
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public ServiceResponse buyxgetyfree(ServiceSession session, JSONObject jsonparam) throws Exception  {

	    // The null session is passed on to buildFailure; code 50001 marks a missing session and
	    // 50003 below a missing parameter.
	    if (session == null){
			return ServiceResponse.buildFailure(session,"50001");
		}

		// Spring's StringUtils.isEmpty(Object) is true only for null or an empty String, so for a
		// JSONObject this rejects null.
		if (StringUtils.isEmpty(jsonparam)){
			return ServiceResponse.buildFailure(session,"50003");
		}

		// 如果参数不是JSON格式的
		if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000","JSON格式错误");
		}
		
		try {
			
		    //从JOSN中解析出EVENT对像
		    EvtMainBean event = createBeanFromJSON(session, jsonparam);
		    // The module id starts as the bill type, but three event types override it; for
		    // example etype "90250" selects module "6001201" whatever billtype holds.
		    String moduleID = event.getBilltype();
		    //为了兼容买X送Y,按事件类型确定模块
		    if("90248".equals(event.getEtype())) {
		    	moduleID = "6001206";
		    }
		    if("90250".equals(event.getEtype())){
			   moduleID = "6001201";
			}
			if("90251".equals(event.getEtype())){
			   moduleID = "6001202";
			}
		    //查找事件定义
	    		PopDefineBean popDefine = PopDefineServiceImpl.getInstance().findPopDefine(DataUtils.nvl(moduleID, "6001202"));
	    		// The incoming etype only chooses the module; from here on the event carries the
	    		// definition's etype.
	    		event.setEtype(popDefine.getEtype());   //设置事件类型,根据模块确认类型
	    		event.setIspoint(DataUtils.nvl(event.getIspoint(), popDefine.getIspoint()));
	    		event.setIsexclusive(DataUtils.nvl(event.getIsexclusive(), popDefine.getIsexclusive()));

	    		//设置商品范围
	    		if (!StringUtils.isEmpty(event.getItems())){
	    			// Every scope item gets defaults for unset fields; condmode falls back to the
	    			// definition, then to "0".
	    			for (int i = 0; i < event.getItems().size(); i++) {
	    				EvtScopeItemBean item = event.getItems().get(i);
	    				item.setRelation(DataUtils.nvl(item.getRelation(), "0"));
	    				item.setCondmode(DataUtils.nvl(item.getCondmode(), popDefine.getCondmode(), "0"));
	    				item.setItemgroup(DataUtils.nvl(item.getItemgroup(), 0));
	    				item.setCodemode(DataUtils.nvl(item.getCodemode(), "0000000001"));
	    				item.setJoinmode(DataUtils.nvl(item.getJoinmode(), "Y"));
	    				item.setPopmax(DataUtils.nvl(item.getPopmax(), 0.0D));
	    				// With the default codemode "0000000001" the last character is "1", so
	    				// goods_code is mandatory unless the caller sent a codemode ending in
	    				// something else.
	    				if (item.getCodemode().endsWith("1")) {
	    					DataUtils.checkNull(item.getGoods_code(), "items.goods_code");
	    				}
	    			}
	    		}

			//设置策略信息
			DataUtils.checkNull(event.getPolicy(), "policy");
			// Policies are required here, unlike in combpopgiftBase; pname falls back first to the
			// event's pname, then to the definition's typename.
			for (int i = 0; i < event.getPolicy().size(); i++) {
	    			 EvtPolicyBean p = event.getPolicy().get(i);
	    			 p.setPname(DataUtils.nvl(p.getPname(), event.getPname(), popDefine.getTypename()));
	    			 p.setCondtype(DataUtils.nvl(p.getCondtype(), popDefine.getCondtype()));
	    			 p.setPrcprecision(DataUtils.nvl(p.getPrcprecision(), popDefine.getPrcprecision())); 
	    			 p.setSummode(DataUtils.nvl(p.getSummode(), popDefine.getSummode()));
	    			 p.setSumflag(DataUtils.nvl(p.getSumflag(), popDefine.getSumflag()));
	    			 p.setPsymbol(DataUtils.nvl(p.getPsymbol(), popDefine.getPsymbol()));
	    			 p.setPayexcpispop(DataUtils.nvl(p.getPayexcpispop(), popDefine.getPayexcpispop()));
	    			 
	    			// Every policy needs a ladder and every ladder needs gifts, or checkNull
	    			// aborts into the catch block below.
	    			DataUtils.checkNull(p.getLadder(), "policy.ladder");
	    			for (int j = 0; j < p.getLadder().size(); j++) {
	    				EvtPolicyLadderBean l = p.getLadder().get(j);
	    				// Ladder prcmode is forced to "1" regardless of input, while gift prcmode
	    				// below only defaults to "1".
	    				l.setPrcmode("1");
	    				DataUtils.checkNull(l.getGifts(), "policy.ladder.gifts");
	    				for (int k = 0; k < l.getGifts().size(); k++) {
	    					EvtResultGiftBean g = l.getGifts().get(k);
	    					g.setRelation("1");
	    					// grouprow is the gift's 1-based position within its ladder,
	    					// overwriting any value sent, so the first gift is row 1 and the third
	    					// is row 3.
	    					g.setGrouprow(k + 1);
	    					g.setGifttype(DataUtils.nvl(g.getGifttype(), "5"));
	    					g.setCodemode("0000000001");
	    					g.setPrcmode(DataUtils.nvl(g.getPrcmode(), "1"));
	    				}
	    			}
			}

		    //创建
		    long eid = super.doCombPopGifts(event, popDefine);
		    // The id returned by doCombPopGifts is the whole success payload.
		    return ServiceResponse.buildSuccess(eid);
		    
		} catch (Exception ex) {
			// The exception is turned into a failure response and is not rethrown, so the
			// transaction is marked rollback-only before returning.
			ex.printStackTrace();
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}

	 /**
	 * 特殊处理类型特价创建
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	 @Transactional(propagation=Propagation.REQUIRED)
	 public ServiceResponse combprice(ServiceSession session, JSONObject jsonparam) throws Exception{

		 	// 如果服务会话定义为空
		 	if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		 	}

		 	// 如果参数为空
		 	if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		 	}

		 	// 如果参数不是JSON格式的
		 	if (!(jsonparam instanceof JSONObject)) {
			return ServiceResponse.buildFailure(session, "10000","JSON格式错误");
		 	}
		
			try {

				//按模块加载原创建事件的定义
				PopDefineBean popDefine = PopDefineServiceImpl.getInstance().findPopDefine("6001202");
	    		EvtMainBean event = createBeanFromJSON(session, jsonparam);

				//设置事件类型
				event.setEtype("90251_".concat(event.getBillid()));

			   //按行设置商品范围
				if (!StringUtils.isEmpty(event.getItems())){
		 			for (int i = 0; i < event.getItems().size(); i++) {
						EvtScopeItemBean item = event.getItems().get(i);
						// Unset item relation defaults to the bill id, and unset itemgroup to the
						// 1-based row, so each item forms its own group.
						item.setRelation(DataUtils.nvl(item.getRelation(),event.getBillid()));
						item.setItemgroup(DataUtils.nvl(item.getItemgroup(),(i+1)));
						item.setGrouprow(DataUtils.nvl(item.getGrouprow(),0));
						item.setPrcmode(DataUtils.nvl(item.getPrcmode(),"4"));
						// The condition mode is chosen from which thresholds are nonzero: both
						// gives "3", only quantity gives "1", only amount gives "2". For example
						// condsl 2 with condje 0 yields "1".
						if(item.getCondsl() !=0 && item.getCondje() !=0){ //按金额与数量
							item.setCondmode(DataUtils.nvl(item.getCondmode(), "3"));
						}else{
							if(item.getCondsl() !=0){ //按数量
								item.setCondmode(DataUtils.nvl(item.getCondmode(), "1"));
							}else if(item.getCondje() !=0) { //按金额
								item.setCondmode(DataUtils.nvl(item.getCondmode(), "2"));
							}else {
								// An item with neither a quantity nor an amount threshold ends the
								// whole request with a failure response.
								return ServiceResponse.buildFailure(session, "10000", "condsl or condje must > 0");
							}
						}
						item.setCodemode(DataUtils.nvl(item.getCodemode(),"0000000001"));
						item.setJoinmode(DataUtils.nvl(item.getJoinmode(),"Y"));
						item.setPopmax(DataUtils.nvl(item.getPopmax(), 0.0D));
						// Ladder quantity is fixed at 1 with zero ladder amount and discount,
						// whatever the request held.
						item.setLaddersl(1);
						item.setLadderje(0);
						item.setLadderpop(0);
						
						//校验行级商品编码与特价
						DataUtils.checkNull(item.getGoods_code(), "items.goods_code");
						DataUtils.checkValid(item.getPoplsj(), "items.poplsj", ">=0");
					}
				}

				// Sent policies only get a price precision default; with none, a single policy
				// carrying the definition's precision is created so the loop below has something
				// to work on.
				if (!StringUtils.isEmpty(event.getPolicy())){
					//按策略依例创建策略结果
					for (int i = 0; i < event.getPolicy().size(); i++) {
	    					EvtPolicyBean policy = event.getPolicy().get(i);
	    					policy.setPrcprecision(DataUtils.nvl(policy.getPrcprecision(), popDefine.getPrcprecision()));
					}
				}else{
					EvtPolicyBean policy = new EvtPolicyBean();
					policy.setPrcprecision(popDefine.getPrcprecision());
					event.setPolicy(policy);
				}
					//按明细累加其它信息
				 for (int i = 0; i < event.getPolicy().size(); i++) {
					  EvtPolicyBean policy = event.getPolicy().get(i);
					  EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
					  ladder.setPrcmode("1");
					  List<EvtResultGiftBean> gifts = new ArrayList<EvtResultGiftBean>();
					  for (int j = 0; j < event.getItems().size(); j++) {
					      EvtResultGiftBean gift = new EvtResultGiftBean();
						  gift.setRelation("1");
						  // Items A with condsl 2 and B with condsl 1 give gift group 1 for A with
						  // quantity 2 and gift group 2 for B with quantity 1, each at row 1.
						  gift.setGiftgroup(j+1);
						  gift.setGrouprow(1);
						  gift.setGifttype("5");
						  gift.setCodemode("0000000001");
						  gift.setGoods_code(event.getItems().get(j).getGoods_code());
						  gift.setGiftsl(event.getItems().get(j).getCondsl());
						  gift.setJoinmode("Y");
						  // The item's prcmode, defaulted to "4" above, is copied onto its gift;
						  // "1" is used only if that value is unset.
						  gift.setPrcmode(DataUtils.nvl(event.getItems().get(j).getPrcmode(),"1"));
						  gift.setPoplsj(event.getItems().get(j).getPoplsj());
						  gifts.add(gift);
					  }
					  ladder.setGifts(gifts);
					  policy.setLadder(ladder);
		 		} 

				//创建
				long eid = super.doCombPopGifts(event, popDefine);

				return ServiceResponse.buildSuccess(eid);
				
			} catch (Exception ex) {
				// The exception is turned into a failure response and is not rethrown, so the
				// transaction is marked rollback-only before returning.
				ex.printStackTrace();
				markRollbackOnly();
				return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
			}

	 }

	/**
	 * 特殊处理类型赠送管理
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public ServiceResponse gifts(ServiceSession session, JSONObject jsonparam) throws Exception {

		// Gift management uses result type "5"; the print info, redemption and buy X get Y
		// variants below differ only in the gifttype they pass.
		JSONObject combs = new JSONObject();
		combs.put("codemode", "0000000001");
		combs.put("gifttype", "5");

		return combpopgiftBase(session, jsonparam, combs, null);
	}
	 /**
	  * 特殊处理类型打印信息创建
	  * @param session
	  * @param jsonparam
	  * @return
	  */
	 @Transactional(propagation=Propagation.REQUIRED)
	 public ServiceResponse printinfo(ServiceSession session, JSONObject jsonparam) throws Exception  {

		 JSONObject combs = new JSONObject();
		 combs.put("codemode", "0000000001");
		 // Print entries use result type "3".
		 combs.put("gifttype", "3");

		 // The event is parsed here, before combpopgiftBase runs its parameter checks, because
		 // each gift must be changed before the shared filling.
		 EvtMainBean event = createBeanFromJSON(session, jsonparam);

		 for (int i = 0 ; i < event.getPolicy().size() ; i++){

			 EvtPolicyBean policy = event.getPolicy().get(i);
			 List<EvtPolicyLadderBean> ladder = policy.getLadder();
			 for (int j = 0 ; j < ladder.size() ; j++){

			 	EvtPolicyLadderBean ld = ladder.get(j);
			 	List<EvtResultGiftBean> gifts = ld.getGifts();

			 	for (int k = 0 ; k < gifts.size() ; k++){

					EvtResultGiftBean gft = gifts.get(k);
					// Gifts are flagged with cstr1 "Y" and typed "3" up front; combpopgiftBase
					// only defaults an unset gifttype, so "3" survives.
					gft.setCstr1("Y");
					gft.setGifttype("3");
				}
			 }
		 }

		 // Passing the prepared event makes combpopgiftBase reuse it instead of parsing the JSON a
		 // second time.
		 return combpopgiftBase(session, jsonparam, combs, event);
	 }
 	/**
	  * 特殊处理兑换管理
	  */
 	@Transactional(propagation=Propagation.REQUIRED)
   	public ServiceResponse redem(ServiceSession session, JSONObject jsonparam) throws Exception {

		// Redemption uses result type "4".
		JSONObject combs = new JSONObject();
		combs.put("codemode", "0000000001");
		combs.put("gifttype", "4");

		return combpopgiftBase(session, jsonparam, combs, null);
	}

	/**
	 * 特殊处理买x送Y 单独操作
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public ServiceResponse buyxgetyforz(ServiceSession session, JSONObject jsonparam) throws Exception {

		// This and the next two buy X get Y variants send identical codes and differ only in the
		// billtype the caller supplies, which selects the definition.
		JSONObject combs = new JSONObject();
		combs.put("codemode", "0000000001");
		combs.put("gifttype", "5");

		return combpopgiftBase(session, jsonparam, combs, null);
	}

	/**
	 * 特殊处理买x送Y 单独操作
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public ServiceResponse buyxgetyforzdisc(ServiceSession session, JSONObject jsonparam) throws Exception {

		JSONObject combs = new JSONObject();
		combs.put("codemode", "0000000001");
		combs.put("gifttype", "5");

		return combpopgiftBase(session, jsonparam, combs, null);
	}

	/**
	 * 特殊处理买x送Y 单独操作
	 */
	@Transactional(propagation=Propagation.REQUIRED)
	public ServiceResponse buyxgetyamt(ServiceSession session, JSONObject jsonparam) throws Exception {

		JSONObject combs = new JSONObject();
		combs.put("codemode", "0000000001");
		combs.put("gifttype", "5");

		return combpopgiftBase(session, jsonparam, combs, null);
	}

	/**
	 * jsonparam: 前端传递过来的JSON,定义保持一致
	 * combs:当前模块选择的基础定义,根据模块确定,具体数据定义:codemode->品项赠送管理方式,gifttype->结果类型
	 ****/
	private ServiceResponse combpopgiftBase(ServiceSession session, JSONObject jsonparam, JSONObject combs, EvtMainBean event){

		// 校验参数
		ServiceResponse check = checkParms(session, jsonparam);

		if (check != null){
			return check;
		}
	
		try {

			//按模块加载原创建事件的定义
			PopDefineBean popDefine = PopDefineServiceImpl.getInstance().findPopDefine(jsonparam.getString("billtype"));
			DataUtils.checkNull(popDefine.getEtype(), "etype");

			//如果是增量的封装,则直接封装过来使用
			if (event == null){
				event = createBeanFromJSON(session, jsonparam);
			}
			event.setEtype(popDefine.getEtype());  //设置事件类型
			event.setIspoint(DataUtils.nvl(event.getIspoint(), popDefine.getIspoint()));
			event.setIsexclusive(DataUtils.nvl(event.getIsexclusive(), popDefine.getIsexclusive()));

			//先按定义设置商品范围
			if (!StringUtils.isEmpty(event.getItems())){
				for (int i = 0; i < event.getItems().size(); i++) {
					EvtScopeItemBean item = event.getItems().get(i);
					// Unlike the other item fields, condmode is overwritten from the definition
					// even when the request set it.
					item.setCondmode(popDefine.getCondmode());
					item.setRelation(DataUtils.nvl(item.getRelation(), "0"));
					item.setItemgroup(DataUtils.nvl(item.getItemgroup(), 0));
					item.setCodemode(DataUtils.nvl(item.getCodemode(), combs.getString("codemode")));
					item.setJoinmode(DataUtils.nvl(item.getJoinmode(), "Y"));
					// Items without a codemode get the one from combs, "0000000001" for every
					// caller in this class.
					item.setPopmax(DataUtils.nvl(item.getPopmax(), 0.0D));
				}
			}

			//修改策略模式中模式和优惠符和精度
			if (!StringUtils.isEmpty(event.getPolicy())){
				for (int i = 0; i < event.getPolicy().size(); i++) {
	    				EvtPolicyBean p = event.getPolicy().get(i);
	    				// Policy names are always replaced by the definition's typename; the
	    				// remaining fields only default to the definition.
	    				p.setPname(popDefine.getTypename());
	    				p.setCondtype(DataUtils.nvl(p.getCondtype(), popDefine.getCondtype()));
	    				p.setPrcprecision(DataUtils.nvl(p.getPrcprecision(), popDefine.getPrcprecision()));
	    				p.setSummode(DataUtils.nvl(p.getSummode(), popDefine.getSummode()));
	    				p.setSumflag(DataUtils.nvl(p.getSumflag(), popDefine.getSumflag()));
	    				p.setPsymbol(DataUtils.nvl(p.getPsymbol(), popDefine.getPsymbol()));
	    				p.setPayexcpispop(DataUtils.nvl(p.getPayexcpispop(), popDefine.getPayexcpispop()));
				}
			}

			//按定义盖掉品项行的信息
			for (int i = 0 ; i < event.getPolicy().size() ; i++){

				EvtPolicyBean policy = event.getPolicy().get(i);
				List<EvtPolicyLadderBean> ladder = policy.getLadder();
				for (int j = 0 ; j < ladder.size() ; j++){

					EvtPolicyLadderBean ld = ladder.get(j);
					List<EvtResultGiftBean> gifts = ld.getGifts();

					for (int k = 0 ; k < gifts.size() ; k++){

						EvtResultGiftBean gft = gifts.get(k);
						// For example a gift sent with no gifttype and giftsl 0 through gifts()
						// ends with gifttype "5" and giftsl 1, since a zero quantity becomes 1.
						gft.setGifttype(DataUtils.nvl(gft.getGifttype(), combs.getString("gifttype")));
						gft.setCodemode(DataUtils.nvl(gft.getCodemode(), combs.getString("codemode")));
						gft.setRelation("1");
						gft.setGiftsl(gft.getGiftsl() == 0 ? 1 : gft.getGiftsl());
						gft.setPrcmode(DataUtils.nvl(gft.getPrcmode(), popDefine.getPrcmode()));
					}

					// Ladder prcmode is overwritten with the definition's value after its gifts
					// are processed, while each gift keeps any prcmode it was sent.
					ld.setPrcmode(popDefine.getPrcmode());
			}
			
			}

			//创建
			long eid = super.doCombPopGifts(event, popDefine);

			// On success the response holds only the new event id from doCombPopGifts.
			return ServiceResponse.buildSuccess(eid);
			
		} catch (Exception ex) {
			// The exception is turned into a failure response and is not rethrown, so the
			// transaction is marked rollback-only before returning.
			ex.printStackTrace();
			markRollbackOnly();
			return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
		}
	}
}
