/*
 * Handles membership-benefit rule bills that are keyed by the session's ent_id and a billno.
 * MyBatis named statements serve list and search queries, and storage operations built from Spring
 * Data Criteria, Query and Update objects read and write head, detail, member-type and channel
 * records. Approving a bill sets its head to status Y, then copies each head into a new rule
 * record and each detail into a rule-detail record linked by a rule seqno. Cancelling changes only
 * the head, to status C. Member types and channels are replaced wholesale: the bill's existing
 * rows are deleted before the submitted array is inserted.
 */
package com.calnotor.ocm.membership.zdeprecated.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocm.membership.zdeprecated.entity.BmemberActChannelBean;
import com.calnotor.ocm.membership.zdeprecated.entity.BmemberActCusttype;
import com.calnotor.ocm.membership.zdeprecated.entity.BmemberActDetBean;
import com.calnotor.ocm.membership.zdeprecated.entity.BmemberActHeadBean;
import com.calnotor.ocm.membership.zdeprecated.entity.MemberActRuleBean;
import com.calnotor.ocm.membership.zdeprecated.entity.MemberActRuleDetBean;
import com.calnotor.ocm.membership.zdeprecated.intf.BmemberActService;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * @title 会员权益规则服务
 */
@Deprecated
public class BmemberActServiceImpl extends BillCommonServiceImpl<BmemberActHeadBean> implements BmemberActService {

    /**
     * 会员权益规则 根据单号查询明细表
     *
     * @param session
     * @param jsonparam
     * @return
     * @throws Exception
     */
    @Override
    public ServiceResponse selectBmemberDetBybillno(ServiceSession session, JSONObject jsonparam) throws Exception {
        // The whole request object is passed as the statement parameter, and the rows come back
        // unchanged as the response list.
        FMybatisTemplate template = getStorageOperations(FMybatisTemplate.class);
        List result = template.getSqlSessionTemplate().selectList("selectBmemberDetBybillno", jsonparam);
        return ServiceResponse.buildSuccess(result);
    }

    /**
     * 会员权益规则保存生效后：数据往生效表插入和修改
     *
     * @param session
     * @param jsonparam
     * @return
     * @throws Exception
     */
    @Override
    public ServiceResponse saveMemberActRule(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Collects the audit fields sent back to the caller; it is filled only after every write
        // below has completed.
        Map<Object, Object> objMap = new HashMap<>();
        Update update = new Update();
        // billno is also the match key, so setting it to the value it is matched by leaves it
        // unchanged.
        update.set("billno", jsonparam.getString("billno"));//单号
        update.set("billstatus", "Y");// Y是生效
        update.set("inputdate", jsonparam.getDate("inputdate"));//制单日期
        update.set("auditor", jsonparam.getString("auditor"));//审核人代码
        update.set("auditor_name", jsonparam.getString("auditor_name"));//审核人名称
        update.set("auditdate", new Date());
        // Clears any cancel date left by backSaveMemberActRule, so a bill cancelled and then
        // approved again no longer carries the old cancel date.
        update.set("canceldate", null);
        // The same query drives the head update and the reselect, so only this enterprise's copy
        // of the bill is touched.
        Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
                .and("billno").is(jsonparam.getString("billno"));
        Query query = new Query(criteria);
        try {
            FStorageOperations storage = getStorageOperations();
            // The update runs before the select, so the rule fields copied below come from the
            // stored head, not from the request.
            storage.update(query, update, BmemberActHeadBean.class);
            /** 头表的修改完就去生效表新增数据 */
            List<BmemberActHeadBean> bmemberActHeadBeans = storage.select(query, BmemberActHeadBean.class);
            // Each matching head yields one new rule record, and no head means no rule. Rule rows
            // from an earlier approval of the same billno are not removed here, so approving again
            // adds another set.
            for (BmemberActHeadBean bmemberActHeadBean : bmemberActHeadBeans) {
                MemberActRuleBean memberActRuleBean = new MemberActRuleBean();
                // Takes a fresh unique ID that the detail loop below reads back through selectOne
                // to link details to this rule.
                memberActRuleBean.setSeqno(UniqueID.getUniqueID());
                memberActRuleBean.setBillno(bmemberActHeadBean.getBillno());//单号
                memberActRuleBean.setCorpid(bmemberActHeadBean.getCorpid());//法律实体
                memberActRuleBean.setCusttype(bmemberActHeadBean.getCusttype());//会员类型
                memberActRuleBean.setCusttype_name(bmemberActHeadBean.getCusttype_name());//会员类型名称
                memberActRuleBean.setDescription(bmemberActHeadBean.getDescription());//描述
                memberActRuleBean.setEnt_id(bmemberActHeadBean.getEnt_id());//企业ID
                memberActRuleBean.setMembership_basecode(bmemberActHeadBean.getMembership_basecode());//基础分类代码
                memberActRuleBean.setMembership_btcode(bmemberActHeadBean.getMembership_btcode());//分类代码
                memberActRuleBean.setPrice(bmemberActHeadBean.getPrice());//价格
                memberActRuleBean.setStatus("Y");//状态
                memberActRuleBean.setValidity_mode(bmemberActHeadBean.getValidity_mode());//有效期模式
                memberActRuleBean.setValidity_sdate(bmemberActHeadBean.getValidity_sdate());//有效期开始时间
                memberActRuleBean.setValidity_edate(bmemberActHeadBean.getValidity_edate());//有效期结束时间
                storage.insert(memberActRuleBean);
            }
            /** 明细表写入会员权益生效规则明细 */

            Criteria criteria2 = Criteria.where("ent_id").is(session.getEnt_id())
                    .and("billno").is(jsonparam.getString("billno"));
            Query query2 = new Query(criteria2);
            // Detail lines are matched by the same ent_id and billno pair as the head.
            List<BmemberActDetBean> bmemberActDetBeans = storage.select(query2, BmemberActDetBean.class);
            for (BmemberActDetBean bmemberActDetBean : bmemberActDetBeans) {

                // Runs the same query on every pass, so each detail in this call is linked to the
                // seqno of the rule record it returns.
                MemberActRuleBean selectOne = storage.selectOne(query2, MemberActRuleBean.class);
                MemberActRuleDetBean memberActRuleDetBean = new MemberActRuleDetBean();
                memberActRuleDetBean.setSeqno(selectOne.getSeqno());
                memberActRuleDetBean.setBillno(bmemberActDetBean.getBillno());
                memberActRuleDetBean.setFace_mode(bmemberActDetBean.getFace_mode());
                memberActRuleDetBean.setFace_val(bmemberActDetBean.getFace_val());
                memberActRuleDetBean.setGroup_id(bmemberActDetBean.getGroup_id());
                memberActRuleDetBean.setTid(bmemberActDetBean.getTid());
                memberActRuleDetBean.setName(bmemberActDetBean.getName());
                memberActRuleDetBean.setQtname(bmemberActDetBean.getQtname());
                // Written active (Y), matching the status of the rule record it hangs under.
                memberActRuleDetBean.setStatus("Y");
                memberActRuleDetBean.setZs_zs(bmemberActDetBean.getZs_zs());
                memberActRuleDetBean.setZs_num(bmemberActDetBean.getZs_num());
                memberActRuleDetBean.setMsg_template(bmemberActDetBean.getMsg_template());

                storage.insert(memberActRuleDetBean);
            }
            objMap.put("auditor", jsonparam.getString("auditor"));
            objMap.put("auditor_name", jsonparam.getString("auditor_name"));
            objMap.put("auditdate", new Date());
        } catch (Exception e) {
            // The exception is printed and rethrown, so callers still see the failure. Nothing in
            // this method undoes writes made before it.
            e.printStackTrace();
            throw e;
        }
        return ServiceResponse.buildSuccess(objMap);
    }

    /**
     * 会员权益规则反生效：修改头表为取消状态
     *
     * @param session
     * @param jsonparam
     * @return
     * @throws Exception
     */
    @Override
    public ServiceResponse backSaveMemberActRule(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Only the head record changes on cancel; the rule and rule-detail rows inserted at
        // approval are left as they are.
        Map<Object, Object> objMap = new HashMap<>();
        FStorageOperations storage = null;
        Update update = new Update();
        update.set("billno", jsonparam.getString("billno"));//单号
        update.set("billstatus", "C");// C是取消
        update.set("canceler", jsonparam.getString("canceler"));
        update.set("canceler_name", jsonparam.getString("canceler_name"));
        update.set("canceldate", new Date());
        // fastjson's getDate returns null for a missing key, so a request without inputdate or
        // auditdate overwrites the stored dates with null.
        update.set("inputdate", jsonparam.getDate("inputdate"));//制单日期
        update.set("auditdate", jsonparam.getDate("auditdate"));//审核日期
        Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
                .and("billno").is(jsonparam.getString("billno"));
        Query query = new Query(criteria);
        try {
            storage = getStorageOperations();
            storage.update(query, update, BmemberActHeadBean.class);
            objMap.put("canceler", jsonparam.getString("canceler"));
            objMap.put("canceler_name", jsonparam.getString("canceler_name"));
            objMap.put("canceldate", new Date());
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return ServiceResponse.buildSuccess(objMap);
    }

    /**
     * 更改会员权益规则状态
     *
     * @param objMap
     * @return
     * @throws Exception
     */
    @Override
    public ServiceResponse editCheckMemberHeadStatus(Map<String, Object> objMap) throws Exception {
        // The map is bound as the parameters of the named update, and "Ok" is returned whatever
        // the number of rows affected.
        FMybatisTemplate template = getStorageOperations(FMybatisTemplate.class);
        template.getSqlSessionTemplate().update("editCheckMemberHeadStatus", objMap);
        return ServiceResponse.buildSuccess("Ok");
    }

    /**
     * 进入页面初始化查询所有的数据 模糊查询全局值
     *
     * @param session
     * @param jsonparam
     */
    @Override
    public ServiceResponse searchByValue(ServiceSession session, JSONObject jsonparam) throws Exception {
        FMybatisTemplate template = getStorageOperations(FMybatisTemplate.class);
        SqlSessionTemplate sqlSessionTemplate = template.getSqlSessionTemplate();
        JSONObject objMap = new JSONObject();
        FMybatisTemplate template1 = getStorageOperations(FMybatisTemplate.class);
        // The request object is the statement parameter; its matching rows are returned as a plain
        // list.
        List result = template1.getSqlSessionTemplate().selectList("searchByValue", jsonparam);
        return ServiceResponse.buildSuccess(result);
    }

    /**
     * 获取小票信息
     */
    @Override
    public ServiceResponse searchTicket(ServiceSession session, JSONObject jsonparam) throws Exception {
        Map<Object, Object> map = new HashMap<>();
        FMybatisTemplate template = getStorageOperations(FMybatisTemplate.class);
        SqlSessionTemplate sqlSessionTemplate = template.getSqlSessionTemplate();
        JSONObject objMap = new JSONObject();
        FMybatisTemplate template1 = getStorageOperations(FMybatisTemplate.class);
        // Rows are returned under accnt_type, and their count under total_results; for example, 3
        // rows give total_results 3. The count covers only the rows this statement returned.
        List result = template1.getSqlSessionTemplate().selectList("searchTicket", jsonparam);
        map.put("accnt_type", result);
        map.put("total_results", result.size());
        return ServiceResponse.buildSuccess(map);
    }

    /**
     * 根据单号查询会员分类和特殊权益明细
     *
     * @param session
     * @param jsonparam
     */
    @Override
    public ServiceResponse getMemTypeByBillno(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Builds two lists for the page: the bill's member types as code/name pairs, and its
        // rights-detail rows.
        Map<String, Object> map = new HashMap<>();
        List<Map<String, Object>> memtypeList = new ArrayList<>();
        List<BmemberActDetBean> bList = new ArrayList<>();
        FStorageOperations storage = null;
        storage = getStorageOperations();
        Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
                .and("billno").is(jsonparam.getString("billno"));
        Query query = new Query(criteria);
        // Each member-type row becomes a code/name map, the same shape saveMemTypeByBillno reads
        // from its memtype array, so the output can be sent back unchanged.
        List<BmemberActCusttype> select = storage.select(query, BmemberActCusttype.class);
        for (BmemberActCusttype bmemberActCusttype : select) {
            Map<String, Object> meMap = new HashMap<>();
            meMap.put("code", bmemberActCusttype.getCusttype());
            meMap.put("name", bmemberActCusttype.getCusttype_name());
            memtypeList.add(meMap);
        }
        Criteria bcriteria = Criteria.where("ent_id").is(session.getEnt_id())
                .and("billno").is(jsonparam.getString("billno"));
        Query bquery = new Query(bcriteria);
        List<BmemberActDetBean> beans = storage.select(bquery, BmemberActDetBean.class);
        for (BmemberActDetBean bmemberActDetBean : beans) {
            // Only detail rows with a non-null rights_detail are kept. These are the rows
            // saveMemTypeByBillno writes, so ordinary detail lines are left out.
            if (bmemberActDetBean.getRights_detail() != null) {
                bList.add(bmemberActDetBean);
            }
        }
        map.put("memtypeList", memtypeList);
        map.put("bList", bList);
        return ServiceResponse.buildSuccess(map);
    }

    /**
     * 新增会员权益规则会员分类
     */
    @Override
    public ServiceResponse saveMemTypeByBillno(ServiceSession session, JSONObject jsonparam) throws Exception {
        Map<Object, Object> map = new HashMap<>();
        FStorageOperations storage = null;
        storage = getStorageOperations();
        Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
                .and("billno").is(jsonparam.getString("billno"));
        JSONArray jsonArray = jsonparam.getJSONArray("memtype");
        Query query = new Query(criteria);
        /** 先删除原来的，存新的 */
        storage.delete(query, BmemberActCusttype.class);
        for (int i = 0; i < jsonArray.size(); i++) {
            BmemberActCusttype bmemberActCusttype = new BmemberActCusttype();
            bmemberActCusttype.setBillno(jsonparam.getString("billno"));
            bmemberActCusttype.setEnt_id(session.getEnt_id());
            // Each inserted row gets a new ph_key, so saving the same list twice still produces
            // fresh keys.
            bmemberActCusttype.setPh_key(UniqueID.getUniqueID());
            bmemberActCusttype.setCusttype(jsonArray.getJSONObject(i).getString("code"));
            bmemberActCusttype.setCusttype_name(jsonArray.getJSONObject(i).getString("name"));
            bmemberActCusttype.setCreate_date(new Date());
            storage.insert(bmemberActCusttype);
        }
        /** 特殊优惠选择项存进去 */
        Criteria bcriteria = Criteria.where("ent_id").is(session.getEnt_id())
                .and("billno").is(jsonparam.getString("billno"));
        Query bquery = new Query(bcriteria);
        List<BmemberActDetBean> beans = storage.select(bquery, BmemberActDetBean.class);
        // Removes only the previous rights-detail rows and leaves other detail lines of the bill
        // in place.
        for (BmemberActDetBean bmemberActDetBean : beans) {
            if (bmemberActDetBean.getRights_detail() != null) {
                storage.delete(bmemberActDetBean);
            }
        }
        // Exactly one rights-detail row is inserted per call, even when the request has no
        // rights_detail. Such a null row is then skipped by getMemTypeByBillno's non-null filter.
        BmemberActDetBean bmemberActDetBean = new BmemberActDetBean();
        bmemberActDetBean.setBillno(jsonparam.getString("billno"));
        bmemberActDetBean.setEnt_id(session.getEnt_id());
        bmemberActDetBean.setPh_key(UniqueID.getUniqueID());
        bmemberActDetBean.setRights_detail(jsonparam.getString("rights_detail"));
        storage.insert(bmemberActDetBean);
        return ServiceResponse.buildSuccess("ok");
    }

    /**
     * 根据单号获取渠道数据
     */
    @Override
    public ServiceResponse getInitChannelType(ServiceSession session, JSONObject jsonparam) throws Exception {
        Map<String, Object> map = new HashMap<>();
        List<Map<String, Object>> channelList = new ArrayList<>();
        FStorageOperations storage = null;
        storage = getStorageOperations();
        Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
                .and("billno").is(jsonparam.getString("billno"));
        Query query = new Query(criteria);
        /** 从关联数据数据表里面取出数据展示在页面上 */
        List<BmemberActChannelBean> select = storage.select(query, BmemberActChannelBean.class);
        // Channel rows are mapped to code/name pairs, the same shape saveChannelByBillno accepts
        // in channeltype.
        for (BmemberActChannelBean bmemberActChannelBean : select) {
            Map<String, Object> meMap = new HashMap<>();
            meMap.put("code", bmemberActChannelBean.getChannel_id());
            meMap.put("name", bmemberActChannelBean.getChannel_name());
            channelList.add(meMap);
        }
        map.put("channelList", channelList);
        return ServiceResponse.buildSuccess(map);
    }

    /**
     * 保存会员权益规则渠道
     */
    @Override
    public ServiceResponse saveChannelByBillno(ServiceSession session, JSONObject jsonparam) throws Exception {
        Map<Object, Object> map = new HashMap<>();
        FStorageOperations storage = null;
        storage = getStorageOperations();
        Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
                .and("billno").is(jsonparam.getString("billno"));
        // channeltype is an array of {code, name} objects. A missing key leaves jsonArray null,
        // which makes the loop fail after the delete has run.
        JSONArray jsonArray = jsonparam.getJSONArray("channeltype");
        Query query = new Query(criteria);
        /** 先删除原来的，存新的 */
        storage.delete(query, BmemberActChannelBean.class);
        for (int i = 0; i < jsonArray.size(); i++) {
            BmemberActChannelBean bmemberActChannelBean = new BmemberActChannelBean();
            bmemberActChannelBean.setBillno(jsonparam.getString("billno"));
            bmemberActChannelBean.setEnt_id(session.getEnt_id());
            bmemberActChannelBean.setPh_key(UniqueID.getUniqueID());
            bmemberActChannelBean.setChannel_id(jsonArray.getJSONObject(i).getString("code"));
            bmemberActChannelBean.setChannel_name(jsonArray.getJSONObject(i).getString("name"));
            bmemberActChannelBean.setCreate_date(new Date());
            storage.insert(bmemberActChannelBean);
        }
        return ServiceResponse.buildSuccess("ok");
    }

    /**
     * Walks only the fields declared directly on src's class, skipping ph_key. getDeclaredField
     * throws NoSuchFieldException when des's class does not itself declare a field of the same
     * name. Null source values are skipped, so des keeps its value; for example, src name "A" and
     * price null set des.name to "A" and leave des.price unchanged.
     */
    public static void copyPropertysWithoutNull(Object des, Object src) throws Exception {
        Class<?> clazz = des.getClass();
        /** 把src中的非空字段（ph_key除外）复制到des的同名字段 */
        Field srcfields[] = src.getClass().getDeclaredFields();
        for (Field field : srcfields) {
            if (!field.getName().equals("ph_key")) {
                Field f = clazz.getDeclaredField(field.getName());
                // Both fields are made accessible so private fields can be read and written
                // through reflection.
                field.setAccessible(true);
                f.setAccessible(true);
                Object obj = field.get(src);
                if (obj != null) {
                    f.set(des, field.get(src));
                }
            }
        }
    }
}
