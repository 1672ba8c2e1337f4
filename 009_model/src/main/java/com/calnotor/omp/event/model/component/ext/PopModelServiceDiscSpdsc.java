/*
 * Creates promotion events of several kinds from a JSON request, one public method per kind, each
 * returning the new event id. Each method checks its inputs, loads a promotion definition, builds
 * an event bean from the JSON, and fills item defaults. Some methods also fill policy defaults,
 * and some call CheckOrgs and CheckCons. The event and definition then go to the inherited
 * doNormalDisc. The definition code is fixed in most methods, but vipday and vipdayExt take it
 * from the request's billtype. Every method runs under REQUIRED propagation, and any exception
 * inside its try becomes a code 10000 failure and marks the transaction rollback-only.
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

/**
 * The bean name here must match the string in getInstance, or the lookup there will not find this
 * component.
 */
@Component("calnotor.omp.event.popmodel.discspdsc")
public class PopModelServiceDiscSpdsc extends PopModelServiceImpl {

    public static PopModelServiceDiscSpdsc getInstance() {
        return SpringBeanFactory.getBean("calnotor.omp.event.popmodel.discspdsc",
                PopModelServiceDiscSpdsc.class);
    }

    /**
     * 商品打折
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse goods(ServiceSession session, JSONObject jsonparam) throws Exception {

        // 校验参数
        if (session == null) return ServiceResponse.buildFailure(session, "50001");
        // Spring's StringUtils.isEmpty(Object) is true only for null or "", so for a JSON object
        // this rejects only a null jsonparam.
        if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session, "50003");
        if (!(jsonparam instanceof JSONObject)) return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");

        try {
            // 除数据检查外，其他特殊处理
            PopDefineBean popDefine = PopDefineServiceImpl.getInstance().findPopDefine("6002203");
            // The definition code is fixed, so it is fetched before the event is built; the next
            // line sets etype to the request's value, else the definition's etype, else 90249, so
            // a request without etype inherits the definition's.
            EvtMainBean event = createBeanFromJSON(session, jsonparam);

            // 数据转换、检查
            event.setEtype(DataUtils.nvl(event.getEtype(), new String[]{popDefine.getEtype(), "90249"}));
            // Skips the loop only when items is null; a non-null empty list passes this test and
            // the loop simply runs zero times.
            if(!StringUtils.isEmpty(event.getItems()))
                for(int i=0;i<event.getItems().size(); i++) {
                    EvtScopeItemBean item = event.getItems().get(i);
                    // Each field the request left empty gets a default here: relation and condmode
                    // "0", itemgroup 0 (so all items fall into one group), codemode "0000000001",
                    // joinmode "Y", popmax 0.
                    item.setRelation(DataUtils.nvl(item.getRelation(), new String[] {"0"}));
                    item.setCondmode(DataUtils.nvl(item.getCondmode(), new String[] {"0"}));
                    item.setItemgroup(DataUtils.nvl(item.getItemgroup(), new int[] {0}));
                    item.setCodemode(DataUtils.nvl(item.getCodemode(), new String[] {"0000000001"}));
                    item.setJoinmode(DataUtils.nvl(item.getJoinmode(), new String[] {"Y"}));
                    item.setPopmax(DataUtils.nvl(item.getPopmax(), new double[] {0D}));
                    
                    // goods_code has no default and must come from the request; a missing value is
                    // reported under the name items.goods_code.
                    DataUtils.checkNull(item.getGoods_code(), "items.goods_code");
                }

            //促销策略，默认使用促销定义缺省的策略
            if(!StringUtils.isEmpty(event.getPolicy()))
                for(int i=0;i<event.getPolicy().size(); i++) {
                    // When the request brings its own policies, only prcprecision and popmode are
                    // filled from the definition; pname and other fields stay as sent.
                    EvtPolicyBean policy = event.getPolicy().get(i);
                    policy.setPrcprecision(DataUtils.nvl(policy.getPrcprecision(), new String[] {popDefine.getPrcprecision()}));
                    policy.setPopmode(DataUtils.nvl(policy.getPopmode(), new String[] {popDefine.getPopmode()}));
                }
            else {
            	// Reached only when policy is null (an empty list takes the branch above and gets
            	// no default); one policy is built from the definition's defaults and named after
            	// the event's ename.
            	List<EvtPolicyBean> policy_list = new ArrayList();
                EvtPolicyBean policy = new EvtPolicyBean();
                policy.setPname(DataUtils.nvl(event.getEname(),null));
                policy.setPrcprecision(popDefine.getPrcprecision());
                policy.setPopmode(popDefine.getPopmode());
                policy_list.add(policy);
                event.setPolicy(policy_list);
            }
            
            // Runs only after every item and policy default is filled; the long it returns is
            // wrapped as the success payload.
            long eid = super.doNormalDisc(event, popDefine);
            // 创建成功返回
            return ServiceResponse.buildSuccess(eid);
        } catch (Exception ex) {
            // Every exception is caught and returned as a failure response instead of being
            // rethrown, so the transaction is marked for rollback instead.
            ex.printStackTrace();
            markRollbackOnly();
            return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
        }
    }

    /**
     * 满就送
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse comb(ServiceSession session, JSONObject jsonparam) throws Exception {

        // 校验参数
        if (session == null) return ServiceResponse.buildFailure(session, "50001");
        if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session, "50003");
        if (!(jsonparam instanceof JSONObject)) return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");

        try {
            // 除数据检查外，其他特殊处理
            PopDefineBean popDefine = PopDefineServiceImpl.getInstance().findPopDefine("6002225");
            // Same flow as goods, except that the definition is looked up by code 6002225, the
            // codemode default differs and the default policy gets no pname.
            EvtMainBean event = createBeanFromJSON(session, jsonparam);

            // 数据转换、检查
            event.setEtype(DataUtils.nvl(event.getEtype(), new String[]{popDefine.getEtype(), "90249"}));
            if(!StringUtils.isEmpty(event.getItems()))
                for(int i=0;i<event.getItems().size(); i++) {
                    EvtScopeItemBean item = event.getItems().get(i);
                    item.setRelation(DataUtils.nvl(item.getRelation(), new String[] {"0"}));
                    item.setCondmode(DataUtils.nvl(item.getCondmode(), new String[] {"0"}));
                    item.setItemgroup(DataUtils.nvl(item.getItemgroup(), new int[] {0}));
                    // The default codemode here is "0000010000", not the "0000000001" that goods
                    // uses.
                    item.setCodemode(DataUtils.nvl(item.getCodemode(), new String[] {"0000010000"}));
                    item.setJoinmode(DataUtils.nvl(item.getJoinmode(), new String[] {"Y"}));
                    item.setPopmax(DataUtils.nvl(item.getPopmax(), new double[] {0D}));
                    
                    DataUtils.checkNull(item.getGoods_code(), "items.goods_code");
                }

            //促销策略，默认使用促销定义缺省的策略
            if(!StringUtils.isEmpty(event.getPolicy()))
                for(int i=0;i<event.getPolicy().size(); i++) {
                    EvtPolicyBean policy = event.getPolicy().get(i);
                    policy.setPrcprecision(DataUtils.nvl(policy.getPrcprecision(), new String[] {popDefine.getPrcprecision()}));
                    policy.setPopmode(DataUtils.nvl(policy.getPopmode(), new String[] {popDefine.getPopmode()}));
                }
            else {
            	// Unlike goods, this default policy gets no pname; only prcprecision and popmode
            	// come from the definition.
            	List<EvtPolicyBean> policy_list = new ArrayList<EvtPolicyBean>();
                EvtPolicyBean policy = new EvtPolicyBean();
                policy.setPrcprecision(popDefine.getPrcprecision());
                policy.setPopmode(popDefine.getPopmode());
                policy_list.add(policy);
                event.setPolicy(policy_list);
            }
            long eid = super.doNormalDisc(event, popDefine);
            // 创建成功返回
            return ServiceResponse.buildSuccess(eid);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Same handling as in goods: the failure is returned and the transaction is marked so
            // it cannot commit.
            markRollbackOnly();
            return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
        }
    }

    /**
     * 会员日 - 智能调价
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse vipgoods(ServiceSession session, JSONObject jsonparam) throws Exception {

        // 校验参数
        if (session == null) return ServiceResponse.buildFailure(session, "50001");
        if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session, "50003");
        if (!(jsonparam instanceof JSONObject)) return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");

        try {
            // 除数据检查外，其他特殊处理
            PopDefineBean popDefine = PopDefineServiceImpl.getInstance().findPopDefine("6002200");
            // Uses definition 6002200 and the etype fallback 90233; this method sets no policy
            // defaults, so the request's policies reach doNormalDisc unchanged.
            EvtMainBean event = createBeanFromJSON(session, jsonparam);

            // 数据转换、检查
            event.setEtype(DataUtils.nvl(event.getEtype(), new String[]{popDefine.getEtype(), "90233"}));
            if(!StringUtils.isEmpty(event.getItems()))
                for(int i=0;i<event.getItems().size(); i++) {
                    EvtScopeItemBean item = event.getItems().get(i);
                    item.setRelation(DataUtils.nvl(item.getRelation(), new String[] {"0"}));
                    item.setCondmode(DataUtils.nvl(item.getCondmode(), new String[] {"0"}));
                    // The default itemgroup is the item's index, so three items lacking a group
                    // get groups 0, 1 and 2 rather than one shared group.
                    item.setItemgroup(DataUtils.nvl(item.getItemgroup(), new int[] {i}));
                    item.setCodemode(DataUtils.nvl(item.getCodemode(), new String[] {"0000000001"}));
                    item.setJoinmode(DataUtils.nvl(item.getJoinmode(), new String[] {"Y"}));
                    item.setPopmax(DataUtils.nvl(item.getPopmax(), new double[] {0D}));

                    DataUtils.checkNull(item.getGoods_code(), "items.goods_code");
                }

            // 处理方式，默认专柜
            CheckOrgs(event);

            // 处理渠道，默认门店
            CheckCons(event,"HALL");

            // Before this call, CheckOrgs and then CheckCons with "HALL" are applied to the event;
            // per the comments above, they set the handling mode and the channel.
            long eid = super.doNormalDisc(event, popDefine);
            // 创建成功返回
            return ServiceResponse.buildSuccess(eid);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Same failure handling as the methods above.
            markRollbackOnly();
            return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
        }
    }


    /**
     * 会员日 - 买就送
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse vipcomb(ServiceSession session, JSONObject jsonparam) throws Exception {

        // 校验参数
        if (session == null) return ServiceResponse.buildFailure(session, "50001");
        if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session, "50003");
        if (!(jsonparam instanceof JSONObject)) return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");

        try {
            // 除数据检查外，其他特殊处理
            PopDefineBean popDefine = PopDefineServiceImpl.getInstance().findPopDefine("6002222");
            // Uses definition 6002222 and the etype fallback 90234; there is no policy handling
            // and no CheckOrgs call, only CheckCons with "HALL".
            EvtMainBean event = createBeanFromJSON(session, jsonparam);

            // 数据转换、检查
            event.setEtype(DataUtils.nvl(event.getEtype(), new String[]{popDefine.getEtype(), "90234"}));
            if(!StringUtils.isEmpty(event.getItems()))
                for(int i=0;i<event.getItems().size(); i++) {
                    EvtScopeItemBean item = event.getItems().get(i);
                    item.setRelation(DataUtils.nvl(item.getRelation(), new String[] {"0"}));
                    item.setCondmode(DataUtils.nvl(item.getCondmode(), new String[] {"0"}));
                    item.setItemgroup(DataUtils.nvl(item.getItemgroup(), new int[] {0}));
                    // Here codemode has no default and must be supplied for every item, and
                    // goods_code is not checked.
                    DataUtils.checkNull(item.getCodemode(), "items.codemode");
                    item.setJoinmode(DataUtils.nvl(item.getJoinmode(), new String[] {"Y"}));
                    item.setPopmax(DataUtils.nvl(item.getPopmax(), new double[] {0D}));
                }

            // 处理渠道，默认门店
            CheckCons(event,"HALL");

            // The items keep the codemode the request sent, since this method gives none by
            // default.
            long eid = super.doNormalDisc(event, popDefine);
            // 创建成功返回
            return ServiceResponse.buildSuccess(eid);
        } catch (Exception ex) {
            ex.printStackTrace();
            markRollbackOnly();
            return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
        }
    }

    /**
     * Like comb, but the definition is chosen by the request's billtype, and the caller's pri_add
     * is written onto the loaded definition before the event is created; items must carry
     * cate_code, and the channel can come from the request.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse vipday(ServiceSession session, JSONObject jsonparam, int pri_add) throws Exception {

        // 校验参数
        if (session == null) return ServiceResponse.buildFailure(session, "50001");
        if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session, "50003");
        if (!(jsonparam instanceof JSONObject)) return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");

        try {
            // The event is built first here because its billtype selects the definition; without
            // billtype the code 6002225 is used.
            EvtMainBean event = createBeanFromJSON(session, jsonparam);

            // 原定义的单据类型，忽略
            PopDefineBean popDefine = PopDefineServiceImpl.getInstance().findPopDefine(DataUtils.nvl(event.getBilltype(), new String[]{"6002225"}));
            // Set on the definition object that is later passed to doNormalDisc, so the caller's
            // pri_add reaches event creation through it.
            popDefine.setPri_add(pri_add);

            // 数据转换、检查
            event.setEtype(DataUtils.nvl(event.getEtype(), new String[]{popDefine.getEtype(), "90249"}));
            if(!StringUtils.isEmpty(event.getItems()))
                for(int i=0;i<event.getItems().size(); i++) {
                    EvtScopeItemBean item = event.getItems().get(i);
                    item.setRelation(DataUtils.nvl(item.getRelation(), new String[] {"0"}));
                    item.setCondmode(DataUtils.nvl(item.getCondmode(), new String[] {"0"}));
                    // itemgroup defaults to the item index (0, 1, 2, ...), and codemode defaults
                    // to "0000010000".
                    item.setItemgroup(DataUtils.nvl(item.getItemgroup(), new int[] {i}));
                    item.setCodemode(DataUtils.nvl(item.getCodemode(), new String[] {"0000010000"}));
                    item.setJoinmode(DataUtils.nvl(item.getJoinmode(), new String[] {"Y"}));
                    item.setPopmax(DataUtils.nvl(item.getPopmax(), new double[] {0D}));

                    // cate_code, not goods_code, is the required item field in this method.
                    DataUtils.checkNull(item.getCate_code(), "items.cate_code");
                }

            // 处理方式，默认专柜
            CheckOrgs(event);

            // 处理渠道，默认门店
            CheckCons(event, getParamWithCheck(jsonparam, "cons_rak", false, "HALL"));

            // The channel passed to CheckCons above is read from the request's cons_rak field,
            // with "HALL" as the fallback value.
            long eid = super.doNormalDisc(event, popDefine);

            // 创建成功返回
            return ServiceResponse.buildSuccess(eid);
        } catch (Exception ex) {
            ex.printStackTrace();
            markRollbackOnly();
            return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
        }
    }

    /**
     * Same as vipday except that the default codemode is "0000000001" and each item needs both
     * cate_code and goods_code.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse vipdayExt(ServiceSession session, JSONObject jsonparam, int pri_add) throws Exception {

        // 校验参数
        if (session == null) return ServiceResponse.buildFailure(session, "50001");
        if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session, "50003");
        if (!(jsonparam instanceof JSONObject)) return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");

        try {
            // As in vipday, the event comes first so that its billtype, or 6002225 by default, can
            // pick the definition.
            EvtMainBean event = createBeanFromJSON(session, jsonparam);

            // 原定义的单据类型，忽略
            PopDefineBean popDefine = PopDefineServiceImpl.getInstance().findPopDefine(DataUtils.nvl(event.getBilltype(), new String[]{"6002225"}));
            popDefine.setPri_add(pri_add);

            // 数据转换、检查
            event.setEtype(DataUtils.nvl(event.getEtype(), new String[]{popDefine.getEtype(), "90249"}));
            if(!StringUtils.isEmpty(event.getItems()))
                for(int i=0;i<event.getItems().size(); i++) {
                    EvtScopeItemBean item = event.getItems().get(i);
                    item.setRelation(DataUtils.nvl(item.getRelation(), new String[] {"0"}));
                    item.setCondmode(DataUtils.nvl(item.getCondmode(), new String[] {"0"}));
                    item.setItemgroup(DataUtils.nvl(item.getItemgroup(), new int[] {i}));
                    item.setCodemode(DataUtils.nvl(item.getCodemode(), new String[] {"0000000001"}));
                    item.setJoinmode(DataUtils.nvl(item.getJoinmode(), new String[] {"Y"}));
                    item.setPopmax(DataUtils.nvl(item.getPopmax(), new double[] {0D}));

                    DataUtils.checkNull(item.getCate_code(), "items.cate_code");
                    // The missing goods_code is reported under the name items.itemcode rather than
                    // items.goods_code.
                    DataUtils.checkNull(item.getGoods_code(), "items.itemcode");
                }

            // 处理方式，默认专柜
            CheckOrgs(event);

            // 处理渠道，默认门店
            CheckCons(event, getParamWithCheck(jsonparam, "cons_rak", false, "HALL"));

            // The definition passed here carries the pri_add set earlier.
            long eid = super.doNormalDisc(event, popDefine);

            // 创建成功返回
            return ServiceResponse.buildSuccess(eid);
        } catch (Exception ex) {
            ex.printStackTrace();
            markRollbackOnly();
            return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
        }
    }

    /**
     * Creates an event from definition 6002202 with the etype fallback 90231; its item and policy
     * defaults differ from the other methods, and each item needs a poplsj value.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse groupgoods(ServiceSession session, JSONObject jsonparam) throws Exception {

        // 校验参数
        if (session == null) return ServiceResponse.buildFailure(session, "50001");
        if (StringUtils.isEmpty(jsonparam)) return ServiceResponse.buildFailure(session, "50003");
        if (!(jsonparam instanceof JSONObject)) return ServiceResponse.buildFailure(session, "10000", "JSON格式错误");

        try {
            // 除数据检查外，其他特殊处理
            PopDefineBean popDefine = PopDefineServiceImpl.getInstance().findPopDefine("6002202");
            EvtMainBean event = createBeanFromJSON(session, jsonparam);
            
            // 数据转换、检查
            event.setEtype(DataUtils.nvl(event.getEtype(), new String[]{popDefine.getEtype(),"90231"}));
            
            if(!StringUtils.isEmpty(event.getItems()))
                for(int i=0;i<event.getItems().size(); i++) {
                    EvtScopeItemBean item = event.getItems().get(i);
                    // Defaults here: relation, condmode and prcmode "1", grouprow 1, condsl 1, and
                    // itemgroup i+1, so items lacking a group are numbered 1, 2, 3 rather than
                    // from 0.
                    item.setRelation(DataUtils.nvl(item.getRelation(), new String[] {"1"}));
                    item.setCondmode(DataUtils.nvl(item.getCondmode(), new String[] {"1"}));
                    item.setItemgroup(DataUtils.nvl(item.getItemgroup(), new int[] {i+1}));
                    item.setGrouprow(DataUtils.nvl(item.getGrouprow(), new int[] {1}));
                    item.setCondsl(DataUtils.nvl(item.getCondsl(), new double[] {1}));
                    item.setPrcmode(DataUtils.nvl(item.getPrcmode(), new String[] {"1"}));
                    item.setCodemode(DataUtils.nvl(item.getCodemode(), new String[] {"0000000001"}));
                    item.setJoinmode(DataUtils.nvl(item.getJoinmode(), new String[] {"Y"}));
                    item.setPopmax(DataUtils.nvl(item.getPopmax(), new double[] {0D}));
                    
                    DataUtils.checkNull(item.getGoods_code(), "items.goods_code");
                    // Each item's poplsj is checked against the rule ">0", in addition to the
                    // required goods_code.
                    DataUtils.checkValid(item.getPoplsj(),"items.poplsj",">0");
                }

            //促销策略，默认使用促销定义缺省的策略
            if(!StringUtils.isEmpty(event.getPolicy()))
                for(int i=0;i<event.getPolicy().size(); i++) {
                    // pname is set from the event's pname, else its ename, on every policy, and
                    // condmode is always forced to "4", whatever the request sent.
                    EvtPolicyBean policy = event.getPolicy().get(i);
                    policy.setPrcprecision(DataUtils.nvl(policy.getPrcprecision(), new String[] {popDefine.getPrcprecision()}));
                    policy.setPopmode(DataUtils.nvl(policy.getPopmode(), new String[] {popDefine.getPopmode()}));
                    policy.setPname(DataUtils.nvl(event.getPname(), new String[] {event.getEname()}));     
                    policy.setCondmode("4");
                }
            else {
                // With no policy list, one default policy is passed straight to setPolicy as a
                // single bean, with the same condmode "4" and pname rules as the loop above.
                EvtPolicyBean policy = new EvtPolicyBean();
                policy.setPrcprecision(popDefine.getPrcprecision());
                policy.setPopmode(popDefine.getPopmode());
                policy.setCondmode("4");
                policy.setPname(DataUtils.nvl(event.getPname(), new String[] {event.getEname()}));             
                event.setPolicy(policy);
            }                                 
            
            
            // Reached only after every item has passed the goods_code and poplsj checks.
            long eid = super.doNormalDisc(event, popDefine);

            // 创建成功返回
            return ServiceResponse.buildSuccess(eid);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Same failure handling as the methods above.
            markRollbackOnly();
            return ServiceResponse.buildFailure(session, "10000", ex.getMessage());
        }
    }
}
