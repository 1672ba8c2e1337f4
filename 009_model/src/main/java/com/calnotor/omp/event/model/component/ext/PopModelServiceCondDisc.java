/*
 * Builds conditional-discount promotion events from a JSON request and hands them to the inherited
 * doCondDisc, which saves them and returns the new event id. Each saving entry point first checks
 * the session and payload. It then loads a promotion definition, either through the request's
 * billtype or a fixed code, and turns the JSON into an EvtMainBean with createBeanFromJSON.
 * Missing item, policy and ladder fields are filled from defaults or from the definition before
 * the event is saved. Entry points differ in the defaults they apply and in whether they keep the
 * caller's policies or build one fresh policy; buyxforyamt only loads a definition and returns
 * null.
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

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 扩展: 条件折扣服务
 */
@Component("calnotor.omp.event.popmodel.conddisc")
public class PopModelServiceCondDisc extends PopModelServiceImpl {

    public static PopModelServiceCondDisc   getInstance () {

          return SpringBeanFactory.getBean ("calnotor.omp.event.popmodel.conddisc", PopModelServiceCondDisc.class);
    }

    /**
     * Joins the caller's transaction or opens one. It passes the shared routine a combs object
     * with no keys, so every combs.getString lookup there finds no value.
     */
    @Transactional (propagation = Propagation.REQUIRED)
    public ServiceResponse ndisc (ServiceSession session, JSONObject jsonparam) throws Exception {

    	JSONObject combs=new JSONObject();
        return doConddiscBase (session, jsonparam,combs);
    }
    
    /**
     * Shared path: checks common parameters, loads the definition named by the request's billtype,
     * renames sharemode to cstr2 in policy rows, builds the event, fills defaults from the
     * definition and combs, then saves through doCondDisc. combs supplies the fallback gift type
     * and code mode.
     */
    private ServiceResponse doConddiscBase(ServiceSession session,JSONObject jsonparam,JSONObject combs) {
        // 校验公共参数
        ServiceResponse check=checkParms (session, jsonparam);
        if (check != null) {
            return check;
        }
        
        try {
            // 取出优惠类型定义
            PopDefineBean popDefine = PopDefineServiceImpl.getInstance().findPopDefine(jsonparam.getString("billtype"));
            
            // The definition must carry an event type, because that type is copied onto the event
            // below.
            DataUtils.checkNull(popDefine.getEtype(),"etype");
            
            // policy层的sharemode字段转换为cstr2

    		JSONObject newjson = (JSONObject)jsonparam.clone();
    		
		    // Spring's isEmpty on a non-string is true only for null, so any present policy value
		    // enters the loop. Each row with a non-empty sharemode has it moved to cstr2 and the
		    // sharemode key removed, e.g. {sharemode: "A"} becomes {cstr2: "A"}; other rows stay
		    // as they are. This must happen before createBeanFromJSON so the bean reads cstr2.
		    if (!StringUtils.isEmpty(newjson.get("policy"))) {
		    	for (Object row : newjson.getJSONArray("policy")) {
	    			
		    		JSONObject _row = (JSONObject)row;
		    		
	    			if (!StringUtils.isEmpty(_row.get("sharemode"))) {
	    				_row.put("cstr2", _row.get("sharemode"));
		    			
		    			_row.remove("sharemode");
	    			}
	    		}
		    }
		    
            // 生成事件Bean
            EvtMainBean event = createBeanFromJSON (session, newjson);
            
            // The definition's event type replaces whatever type the JSON held.
            event.setEtype(popDefine.getEtype());
            
            // An empty item list passes this null check and the loop simply does nothing.
            if(!StringUtils.isEmpty(event.getItems())) {
                for(int i=0;i<event.getItems().size();i++) {
                	
                    EvtScopeItemBean item = event.getItems().get(i);
                    
                    // Condition mode always comes from the definition. The other fields are filled
                    // only when absent: relation "0", group 0, join mode "Y", popmax 0, and code
                    // mode from combs.
                    item.setCondmode(popDefine.getCondmode());
                    item.setRelation(DataUtils.nvl(item.getRelation(),"0"));
                    item.setItemgroup(DataUtils.nvl(item.getItemgroup(),0));
                    item.setCodemode(DataUtils.nvl(item.getCodemode(),combs.getString("codemode")));
                    item.setJoinmode(DataUtils.nvl(item.getJoinmode(), "Y"));
                    item.setPopmax(DataUtils.nvl(item.getPopmax(),0));
                }
            }
            
            if(!StringUtils.isEmpty(event.getPolicy())) {
                for(int i=0;i<event.getPolicy().size();i++) {
                	
                    EvtPolicyBean p = event.getPolicy().get(i);
                    
                    // Policies keep their own name, condition type and condition mode when set,
                    // else take the definition's. Price precision is always replaced by the
                    // definition's.
                    p.setPname(DataUtils.nvl(p.getPname(),popDefine.getTypename()));
                    p.setCondtype(DataUtils.nvl(p.getCondtype(), popDefine.getCondtype()));
                    p.setPrcprecision(popDefine.getPrcprecision());
                    p.setCondmode(DataUtils.nvl(p.getCondmode(), popDefine.getCondmode()));
                }
            }
            
            //为阶梯及赠品设置prcmode gifttype codemode
            for(int i=0;i<event.getPolicy().size();i++) {
                // Every ladder of every policy gets the definition's price mode. Each gift gets a
                // gift type from combs when its own is null or empty, the definition's price mode,
                // and the code mode from combs whatever it held before.
                EvtPolicyBean policy = event.getPolicy().get(i);
                
                List<EvtPolicyLadderBean> ladder = policy.getLadder();
                for(int j=0;j<ladder.size();j++) {
                    EvtPolicyLadderBean ld = ladder.get(j);
                    List<EvtResultGiftBean> gifts = ld.getGifts();
                    // Ladders without a gift list are allowed; only their price mode is set.
                    if(gifts != null) {
	                    for(int k=0;k<gifts.size();k++) {
	                        EvtResultGiftBean gft = gifts.get(k);
	                        
	                        if(gft.getGifttype() == null || StringUtils.isEmpty(gft.getGifttype())) {
	                            gft.setGifttype(combs.getString("gifttype"));
	                        }
	                        //赠品转换模式
	                        gft.setPrcmode(popDefine.getPrcmode());
	                        //设置赠品codemode
	                        gft.setCodemode(combs.getString("codemode"));
	                    }
                    }
                    ld.setPrcmode(popDefine.getPrcmode());
                }
            }
            
            // doCondDisc saves the prepared event with its definition and returns its id, which
            // becomes the success payload.
            long eid = doCondDisc(event,popDefine);

            return ServiceResponse.buildSuccess(eid);
            
        } catch (Exception ex) {
            // Any exception is turned into a failure response with code 10000 and the exception
            // message. Because nothing is rethrown, the caller receives a response rather than an
            // exception; the transaction is marked for rollback so no split event stays written.
            ex.printStackTrace ();
            markRollbackOnly();
            return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
        }
    }

    /**
     * 优惠活动：买X送Y
     * 接口函数名： buyxfory
     */
    @Transactional (propagation = Propagation.REQUIRED)
    public ServiceResponse buyxfory (ServiceSession session, JSONObject jsonparam) throws Exception {

        // A null session gives 50001, and a null or empty-string payload gives 50003, before any
        // definition is read.
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        if (!(jsonparam instanceof JSONObject)) {
            return ServiceResponse.buildFailure(session, "10000", "JSON\u683c\u5f0f\u9519\u8bef");
        }

        try {

        	// getPopDefine gets the request and a fixed bill type; the returned definition
        	// supplies the event type and the fallback policy name.
        	PopDefineBean popDefine=getPopDefine(jsonparam,"6002216");

            // 生成事件Bean
            EvtMainBean event = createBeanFromJSON (session, jsonparam);

            event.setEtype(popDefine.getEtype());
            
            // 商品范围bean默认属性设置
            if(!StringUtils.isEmpty(event.getItems())) {
                for(int i=0;i<event.getItems().size();i++) {
                	
                    EvtScopeItemBean item = event.getItems().get(i);

                    // Missing relation, condition mode, group, code mode, join mode and popmax
                    // become "0", "0", 0, "0000000001", "Y" and 0.
                    item.setRelation(DataUtils.nvl(item.getRelation(),"0"));
                    item.setCondmode(DataUtils.nvl(item.getCondmode(),"0"));
                    item.setItemgroup(DataUtils.nvl(item.getItemgroup(),0));
                    item.setCodemode(DataUtils.nvl(item.getCodemode(),"0000000001"));
                    item.setJoinmode(DataUtils.nvl(item.getJoinmode(), "Y"));
                    item.setPopmax(DataUtils.nvl(item.getPopmax(),0));
                    
                    // Each item must name a goods code and have a ladderpop of zero or more. If
                    // these checks throw, the catch below turns the exception into a 10000
                    // failure.
                    DataUtils.checkNull(item.getGoods_code(),"items.goods_code");
                    DataUtils.checkValid(item.getLadderpop(),"items.ladderpop",">=0");
                    
                }
            }
            
            // 已传入的策略设置默认属性
            if(!StringUtils.isEmpty(event.getPolicy())) {
                for(int i=0;i<event.getPolicy().size();i++) {
                	
                    EvtPolicyBean p = event.getPolicy().get(i);
                    
                    // Caller-supplied policies have condition type and mode overwritten with "0"
                    // and "1", not just filled when missing. Their name comes from the event's
                    // pname, falling back to the definition's type name, so any name on the policy
                    // itself is replaced.
                    p.setCondtype("0");
                    p.setCondmode("1");
                    p.setPname(DataUtils.nvl(event.getPname(),popDefine.getTypename()));
                    event.setPolicy(p);
                }
                
                // Every ladder of the supplied policies is set to price mode "1".
                for(int i=0;i<event.getPolicy().size();i++) {
                    EvtPolicyBean policy = event.getPolicy().get(i);
                    
                    List<EvtPolicyLadderBean> ladder = policy.getLadder();
                    for(int j=0;j<ladder.size();j++) {
                        EvtPolicyLadderBean ld = ladder.get(j);
                        ld.setPrcmode("1");
                    }
                }
            }
            
            // 未传入策略时生成默认策略
            if(StringUtils.isEmpty(event.getPolicy())) {
                // Only a null policy list reaches this default: one policy with one ladder, using
                // the same "0", "1" and "1" settings as above. An empty list skips both the loops
                // above and this block.
                EvtPolicyBean policy = new EvtPolicyBean();
                EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
                policy.setCondtype("0");
                policy.setCondmode("1");
                policy.setPname(DataUtils.nvl(event.getPname(),popDefine.getTypename()));
                ladder.setPrcmode("1");
                policy.setLadder(ladder);
                event.setPolicy(policy);
            }
            
            long eid = doCondDisc(event,popDefine);

            return ServiceResponse.buildSuccess(eid);

        } catch (Exception ex) {
            ex.printStackTrace ();
            markRollbackOnly();
            return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
        }
    }

    /**
     * 优惠活动：买X金额返Y
     * 接口函数名： buyxforyamt
     * 只读取优惠定义，返回null
     */
    @Transactional (propagation = Propagation.REQUIRED)
    public ServiceResponse buyxforyamt (ServiceSession session, JSONObject jsonparam) throws Exception {
    	
    	// Reads the definition for the fixed bill type and returns null without building or saving
    	// an event. Exceptions from this lookup go to the caller, because there is no catch here.
    	String billtype="6002216";
    	getPopDefine(jsonparam,billtype);
    	
    	return null;
    }

    /**
     * 优惠活动：买X返Y
     * 接口函数名： buyxforydisc
     */
    @Transactional (propagation = Propagation.REQUIRED)
    public ServiceResponse buyxforydisc (ServiceSession session, JSONObject jsonparam) throws Exception {

        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        if (!(jsonparam instanceof JSONObject)) {
            return ServiceResponse.buildFailure(session, "10000", "JSON\u683c\u5f0f\u9519\u8bef");
        }
        
    	// Same fixed bill type as buyxfory, passed to getPopDefine together with the request.
    	String billtype="6002216";

        try {

        	PopDefineBean popDefine=getPopDefine(jsonparam,billtype);

            // 生成事件Bean
            EvtMainBean event = createBeanFromJSON (session, jsonparam);

            event.setEtype(popDefine.getEtype());
            
            // 商品范围bean默认属性设置
            if(!StringUtils.isEmpty(event.getItems())) {
                for(int i=0;i<event.getItems().size();i++) {
                	
                    EvtScopeItemBean item = event.getItems().get(i);

                    item.setRelation(DataUtils.nvl(item.getRelation(),"0"));
                    item.setCondmode(DataUtils.nvl(item.getCondmode(),"0"));
                    item.setItemgroup(DataUtils.nvl(item.getItemgroup(),0));
                    item.setCodemode(DataUtils.nvl(item.getCodemode(),"0000000001"));
                    item.setJoinmode(DataUtils.nvl(item.getJoinmode(), "Y"));
                    item.setPopmax(DataUtils.nvl(item.getPopmax(),0));
                    
                    DataUtils.checkNull(item.getGoods_code(),"items.goods_code");
                    // Unlike buyxfory, the ladder quantity laddersl must also be greater than
                    // zero.
                    DataUtils.checkValid(item.getLaddersl(),"items.laddersl",">0");
                    DataUtils.checkValid(item.getLadderpop(),"items.ladderpop",">=0");
                    
                }
            }
            
            // Policies in the request get no defaults here. One fresh policy is built with
            // condition type "2", condition mode "1" and one ladder in price mode "2", named from
            // the event's pname or the definition's type name.
            EvtPolicyBean policy = new EvtPolicyBean();
            EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
            policy.setPname(DataUtils.nvl(event.getPname(),popDefine.getTypename()));
            policy.setCondtype("2");
            policy.setCondmode("1");
            ladder.setPrcmode("2");
            policy.setLadder(ladder);
            event.setPolicy(policy);
            
            long eid = doCondDisc(event,popDefine);

            return ServiceResponse.buildSuccess(eid);

        } catch (Exception ex) {
            ex.printStackTrace ();
            markRollbackOnly();
            return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
        }
    }
    
    /**
     * 接口函数名：  qtyprice   
     * 接口描述：   按数量设置价格
     */
    @Transactional (propagation = Propagation.REQUIRED)
    public ServiceResponse qtyprice (ServiceSession session, JSONObject jsonparam) throws Exception {

        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        if (!(jsonparam instanceof JSONObject)) {
            return ServiceResponse.buildFailure(session, "10000", "JSON\u683c\u5f0f\u9519\u8bef");
        }

        try {

        	// The definition is looked up directly by the fixed code, without getPopDefine, so the
        	// request plays no part in choosing it.
        	PopDefineBean popDefine =PopDefineServiceImpl.getInstance().findPopDefine("6002216");

            // 生成事件Bean
            EvtMainBean event = createBeanFromJSON (session, jsonparam);

            event.setEtype(popDefine.getEtype());
            
            // 商品范围bean默认属性设置
            if(!StringUtils.isEmpty(event.getItems())) {
                for(int i=0;i<event.getItems().size();i++) {
                	
                    EvtScopeItemBean item = event.getItems().get(i);

                    item.setRelation(DataUtils.nvl(item.getRelation(),"0"));
                    item.setCondmode(DataUtils.nvl(item.getCondmode(),"0"));
                    item.setItemgroup(DataUtils.nvl(item.getItemgroup(),0));
                    item.setCodemode(DataUtils.nvl(item.getCodemode(),"0000000001"));
                    item.setJoinmode(DataUtils.nvl(item.getJoinmode(), "Y"));
                    item.setPopmax(DataUtils.nvl(item.getPopmax(),0));
                    
                    DataUtils.checkNull(item.getGoods_code(),"items.goods_code");
                    // Quantity laddersl must be above zero and amount ladderje at least zero;
                    // ladderpop is not checked on this path.
                    DataUtils.checkValid(item.getLaddersl(),"items.laddersl",">0");
                    DataUtils.checkValid(item.getLadderje(),"items.ladderje",">=0");
                    
                }
            }
            
            // A fresh policy is built whatever the request held: condition type "0", mode "1", one
            // ladder in price mode "1", name from the event's pname or the definition's type name.
            EvtPolicyBean policy = new EvtPolicyBean();
            EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
            policy.setCondtype("0");
            policy.setCondmode("1");
            policy.setPname(DataUtils.nvl(event.getPname(),popDefine.getTypename()));
            ladder.setPrcmode("1");
            policy.setLadder(ladder);
            event.setPolicy(policy);
            
            long eid = doCondDisc(event,popDefine);

            return ServiceResponse.buildSuccess(eid);

        } catch (Exception ex) {
            ex.printStackTrace ();
            markRollbackOnly();
            return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
        }
    }
    
    /**
     * 接口函数名：combprice
     * 接口描述：凑数综合折扣，每个商品默认单独成组
     */    
    @Transactional (propagation = Propagation.REQUIRED)
    public ServiceResponse combprice (ServiceSession session, JSONObject jsonparam) throws Exception {

        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }
        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        if (!(jsonparam instanceof JSONObject)) {
            return ServiceResponse.buildFailure(session, "10000", "JSON\u683c\u5f0f\u9519\u8bef");
        }

        try {

        	// Uses a different fixed definition code from the other entry points; the definition's
        	// event type and type name feed the event and the policy.
        	PopDefineBean popDefine =PopDefineServiceImpl.getInstance().findPopDefine("6001209");

            // 生成事件Bean
            EvtMainBean event = createBeanFromJSON (session, jsonparam);

            event.setEtype(popDefine.getEtype());
            
            // 商品范围bean默认属性设置
            if(!StringUtils.isEmpty(event.getItems())) {
                for(int i=0;i<event.getItems().size();i++) {
                	
                    EvtScopeItemBean item = event.getItems().get(i);

                    item.setRelation(DataUtils.nvl(item.getRelation(),"0"));
                    item.setCondmode(DataUtils.nvl(item.getCondmode(),"0"));
                    // Items with no group each get their own group numbered by position from 1.
                    // Three ungrouped items at indexes 0, 1 and 2 get groups 1, 2 and 3, while an
                    // item already in group 5 keeps it. Grouprow defaults to 0.
                    item.setItemgroup(DataUtils.nvl(item.getItemgroup(),i+1));
                    item.setGrouprow(DataUtils.nvl(item.getGrouprow(),0));
                    item.setCodemode(DataUtils.nvl(item.getCodemode(),"0000000001"));
                    item.setJoinmode(DataUtils.nvl(item.getJoinmode(), "Y"));
                    item.setPopmax(DataUtils.nvl(item.getPopmax(),0));
                    
                    DataUtils.checkNull(item.getGoods_code(),"items.goods_code");
                    // This path checks all three ladder values: laddersl above zero, and ladderje
                    // and ladderpop at least zero.
                    DataUtils.checkValid(item.getLaddersl(),"items.laddersl",">0");
                    DataUtils.checkValid(item.getLadderje(),"items.ladderje",">=0");
                    DataUtils.checkValid(item.getLadderpop(),"items.ladderpop",">=0");
                    
                }
            }
            
            EvtPolicyBean policy = new EvtPolicyBean();
            EvtPolicyLadderBean ladder = new EvtPolicyLadderBean();
            // The single fresh policy uses condition type "2" and mode "1", and its ladder price
            // mode "4", which differs from every other entry point here.
            policy.setCondtype("2");
            policy.setCondmode("1");
            policy.setPname(DataUtils.nvl(event.getPname(),popDefine.getTypename()));
            ladder.setPrcmode("4");
            policy.setLadder(ladder);
            event.setPolicy(policy);
            
            long eid = doCondDisc(event,popDefine);

            return ServiceResponse.buildSuccess(eid);

        } catch (Exception ex) {
            ex.printStackTrace ();
            markRollbackOnly();
            return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
        }
    }    

}
