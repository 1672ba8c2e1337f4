/*
 * Provides membership services: rule lookup, membership purchase, maintenance of membership tag
 * keys and levels, and an order-calculation entry point. Most work is done by remote calls through
 * RestClientUtils; the rule, detail, base and log records are read and written through an
 * FMybatisTemplate storage. buy is the longest path: it checks the member, loads the purchase rule
 * with its details and base, reads the member's current tag, extends the validity dates, posts
 * coupon account changes, writes the tag, logs the purchase and returns the coupons with their
 * amounts. searchrule and buy both call doSearchConsumer first, so a member that fails that check
 * gets neither rules nor a purchase. The save, set and search methods check their input, rename
 * fields and forward the request to tag services.
 */
package com.calnotor.ocm.membership.zdeprecated.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocm.membership.zdeprecated.entity.MemberActRuleBean;
import com.calnotor.ocm.membership.zdeprecated.entity.MemberActRuleDetBean;
import com.calnotor.ocm.membership.zdeprecated.entity.MemberBuyRuleBean;
import com.calnotor.ocm.membership.zdeprecated.entity.MemberLogBean;
import com.calnotor.ocm.membership.zdeprecated.entity.MembershipBaseBean;
import com.calnotor.ocm.membership.zdeprecated.intf.MembershipService;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.event.entity.order.OrderMainBean;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * The class holds no fields, so each call keeps its state in local variables and gets a storage
 * template when it needs one.
 */
@Deprecated
public class MembershipImpl extends BasicComponent implements MembershipService {

    /**
     * Returns every purchase rule for the session's enterprise and the given company, each with
     * its detail rows, after confirming that cid is a valid member on the channel.
     */
    @Override
    public ServiceResponse searchrule(ServiceSession session, JSONObject jsonparam) throws Exception {
        // 参数检查
        if (session == null)
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] {"session"});
        // Spring's StringUtils.isEmpty is true for null or an empty string. A missing session or
        // param returns a failure response, but a missing cid, corp_id or channel_id throws a
        // ServiceException.
        if (StringUtils.isEmpty(jsonparam))
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] {"param"});
        if (!(jsonparam instanceof JSONObject))
            throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] {"param in"});
        if (StringUtils.isEmpty(jsonparam.get("cid")))
            throw new ServiceException("10000", "{0} is NULL ", new Object[] {"cid"});
        if (StringUtils.isEmpty(jsonparam.get("corp_id")))
            throw new ServiceException("10000", "{0} is NULL ", new Object[] {"corp_id"});
        if (StringUtils.isEmpty(jsonparam.get("channel_id")))
            throw new ServiceException("10000", "{0} is NULL ", new Object[] {"channel_id"});

        String cid = jsonparam.getString("cid");
        String channel_id = jsonparam.getString("channel_id");
        String corp_id = jsonparam.getString("corp_id");

        // 校验会员有效性
        JSONObject cons_data = null;
        // Any failure in the member lookup, including an unknown member, is rethrown as code 10000
        // with the cause's message. No rules are returned in that case.
        try {
            cons_data = doSearchConsumer(cid, channel_id, session.getEnt_id());
        } catch (Exception ex) {
            throw new ServiceException("10000", "查找会员资料失败:{0}", new Object[] {ex.getMessage()});
        }

        FMybatisTemplate storage = null;
        storage = getStorageOperations(FMybatisTemplate.class);
        SqlSessionTemplate db = storage.getSqlSessionTemplate();

        Map<String, Object> map = new HashMapCase();
        map.put("ent_id", session.getEnt_id());
        map.put("corp_id", corp_id);

        // basecode and btcode are added only when they are non-empty. Leaving them out widens the
        // select to all rules of the enterprise and company.
        if (!StringUtils.isEmpty(jsonparam.get("basecode"))) {
            // 大类
            map.put("basecode", jsonparam.getString("basecode"));
        }

        if (!StringUtils.isEmpty(jsonparam.get("btcode"))) {
            map.put("btcode", jsonparam.getString("btcode"));
        }

        List<MemberBuyRuleBean> itemrules = new ArrayList<>();
        // Each row of select_memberbuyrule becomes one MemberBuyRuleBean. A null result leaves the
        // list empty.
        List<Map<String, Object>> lists = db.selectList("select_memberbuyrule", map);
        if (lists != null) {
            for (Map<String, Object> list : lists) {
                MemberBuyRuleBean rule = new MemberBuyRuleBean();
                rule.setActrule(storage.toJavaObject(list, MemberActRuleBean.class));

                // Details are fetched by the rule's own ent_id and seqno, so every rule row costs
                // one extra query.
                Criteria criteria = Criteria.where("ent_id").is(rule.getActrule().getEnt_id()).and("seqno")
                        .is(rule.getActrule().getSeqno());
                Query query = new Query(criteria);
                List<MemberActRuleDetBean> ruledets = storage.select(query, MemberActRuleDetBean.class);
                rule.setRuledets(ruledets);

                itemrules.add(rule);
            }
        }

        // The data is the rule list, which can be empty but is never null.
        ServiceResponse response = ServiceResponse.buildSuccess(null);
        response.setData(itemrules);
        return response;
    }

    /**
     * Authenticates a member through the ocm.info.main.auth service and returns the service's data
     * object. buy later reads cust_type from this object.
     */
    protected JSONObject doSearchConsumer(String cid, String channel_id,long ent_id) throws Exception {
        // 2. 查找会员资料数据
        Map<String, Object> cons_data = null;
        String consumers_type = null;
        String custsvr = "ocm.info.main.auth";
        JSONObject json = null;
        // 2.1 ocm内部接口
        JSONObject param = new JSONObject();
        param.put("channel_id", channel_id);
        // Asks only for the listed member fields. id_type C marks id_keyword as the cid.
        param.put("fields", "cid,cmbirthday,cmishy,cmexcpevt,cmisfl,cmxfdate");
        param.put("id_type", "C");
        param.put("id_keyword", cid);
        if (json == null) {
            // The request is sent under the given enterprise id, and the response data is cast to
            // JSONObject.
            ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(ent_id, custsvr, param.toJSONString());
            json = (JSONObject) response.getData();        
        }
        // 2.2 拼装合并返回数据
        cons_data = new HashMap<String, Object>();
        // The member counts as valid only when the data contains a custmember key. Null data or
        // data without that key throws code 50000 with the cid.
        if (json != null && json.containsKey("custmember")) {
            return json;
        } else {
            throw new ServiceException("50000", "[{0}]会员认证失败!", new Object[] {cid});
        }
    }


    /**
     * Buys ll_num units of the membership rule ruleid for member cid. Every field read below is
     * required; num defaults to 1 and must be positive. The REST calls lie outside the database
     * transaction, so the only undo step here is the explicit reversal request sent when the
     * account change fails.
     */
    @Override
    @Deprecated
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse buy(ServiceSession session, JSONObject jsonparam) throws Exception {

        // 参数检查
        if (session == null)
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] {"session"});
        if (StringUtils.isEmpty(jsonparam))
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] {"param"});
        if (!(jsonparam instanceof JSONObject))
            throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] {"param in"});

        // All dates are handled at day precision as yyyy-MM-dd strings, so any time of day is
        // dropped.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String cid = getParamWithCheck(jsonparam, "cid", true, "");
        String channel_id = getParamWithCheck(jsonparam, "channel_id", true, "");
        String corp_id = getParamWithCheck(jsonparam, "corp_id", true, "");

        String ruleid = getParamWithCheck(jsonparam, "ruleid", true, "");
        String transno = getParamWithCheck(jsonparam, "transno", true, "");
        String operator = getParamWithCheck(jsonparam, "operator", true, "");
        String market = getParamWithCheck(jsonparam, "market", true, "");
        String term_id = getParamWithCheck(jsonparam, "term_id", true, "");
        // Passing an int default makes num come back as an int. It scales both the months added
        // and the number of coupon entries.
        int ll_num = getParamWithCheck(jsonparam, "num", true, 1);
        if (ll_num <= 0)
            throw new ServiceException("10000", "数量{0}  ", new Object[] {"num"});

        // 校验会员有效性
        JSONObject cons_data = null;
        try {
            cons_data = doSearchConsumer(cid, channel_id, session.getEnt_id());
        } catch (Exception ex) {
            throw new ServiceException("10000", "查找会员资料失败:{0}", new Object[] {ex.getMessage()});
        }

        // 根据ruleid 查询是否存在 并且能否购买
        MemberBuyRuleBean rule = new MemberBuyRuleBean();
        FMybatisTemplate storage = null;

        // One query, keyed by ent_id and seqno = ruleid, loads both the rule header and its detail
        // rows.
        Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("seqno").is(ruleid);
        Query query = new Query(criteria);

        MembershipBaseBean itembase;

        try {
            // The storage is destroyed in the finally block, so it is used only inside this try.
            // inslog gets its own storage later.
            storage = (FMybatisTemplate) getStorageOperations();

            MemberActRuleBean ruleitem = storage.selectOne(query, MemberActRuleBean.class);
            if (StringUtils.isEmpty(ruleitem)) {
                throw new ServiceException("10000", "活动编号{0}不存在", new Object[] {ruleid});
            }
            rule.setActrule(ruleitem);

            List<MemberActRuleDetBean> ruledets = storage.select(query, MemberActRuleDetBean.class);
            rule.setRuledets(ruledets);

            Criteria cribase = Criteria.where("ent_id").is(session.getEnt_id()).and("basecode")
                    .is(ruleitem.getMembership_basecode());
            Query querybase = new Query(cribase);

            // The base record is required because its validmonth sets how far each purchased unit
            // extends the end date.
            itembase = storage.selectOne(querybase, MembershipBaseBean.class);
            if (StringUtils.isEmpty(itembase)) {
                throw new ServiceException("10000", "会籍编号{0}不存在", new Object[] {ruleitem.getMembership_basecode()});
            }
        } finally {
            if (storage != null)
                storage.destroy();
        }

        // 购买前查询会籍标签的现有有效期
        String basecode = rule.getActrule().getMembership_basecode().toString();
        String btcode = rule.getActrule().getMembership_btcode().toString();
        // doQueryTags returns an empty object when the member has no such tag yet. key and value
        // are then set to basecode and btcode so that the tag written later names this membership.
        JSONObject JSONtag = doQueryTags(session, cid, corp_id, basecode, btcode);
        JSONtag.put("key", basecode);
        JSONtag.put("value", btcode);

        String sta_date = "";
        String end_date = "";

        // An existing tag keeps its start date. A first purchase starts today.
        if (JSONtag.containsKey("sta_date")) {
            sta_date = JSONtag.get("sta_date").toString();
        } else {
            sta_date = sdf.format(new Date());
        }

        // The extension is counted from the current end date, or from the start date when the tag
        // has none.
        if (JSONtag.containsKey("end_date")) {
            end_date = JSONtag.get("end_date").toString();
        } else {
            end_date = sta_date;
        }

        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(sdf.parse(end_date));  //设置待计算日期

        // With ll_num = 2 and validmonth = 12, an end date on the 15th moves forward 24 months.
        // The next line then moves it back to the 14th.
        rightNow.add(Calendar.MONTH, (int) (ll_num * itembase.getValidmonth()));
        // Subtracting a day makes the period end on the day before the same calendar day, not on
        // it.
        rightNow.add(Calendar.DATE, -1);
        end_date = sdf.format(rightNow.getTime());

        JSONtag.put("sta_date", sta_date);
        JSONtag.put("end_date", end_date);

        /* 会员购买,根据套票明细调用OCM的accnt接口创建账户明细 */
        Object couponrtn = new Object();
        JSONObject reverseCoupon = null;

        String memo = "";
        // 1.对每笔券进行处理
        JSONArray array = new JSONArray();

        // Only details whose group_id is 01, 02, 04, 05, 07 or 08 produce account changes. Details
        // in other groups are ignored.
        for (int i = 0; i < rule.getRuledets().size(); i++) {
            if ("01".equals(rule.getRuledets().get(i).getGroup_id())
                    || "02".equals(rule.getRuledets().get(i).getGroup_id())
                    || "04".equals(rule.getRuledets().get(i).getGroup_id()) 
                    || "05".equals(rule.getRuledets().get(i).getGroup_id())
                    || "08".equals(rule.getRuledets().get(i).getGroup_id())
                    || "07".equals(rule.getRuledets().get(i).getGroup_id()))

            {
                MemberActRuleDetBean ruledet = rule.getRuledets().get(i);
                //单券循环计数
                if (!StringUtils.isEmpty(ruledet.getFace_mode()) && "2".equals(ruledet.getFace_mode())) {
                    List<String> acntlist = null;
                    // 面值首先构建指定数量的券号
                    acntlist = buildAccountNo(ll_num * ruledet.getZs_zs());

                    // 面值方式,单券循环
                    for (int j = 0; j < ll_num * ruledet.getZs_zs(); j++) {
                        // The account stays "0" only when no number list was returned.
                        String account = "0";  //未获取券号,默认0
                        if (acntlist != null) {
                            account = acntlist.get(j);
                        }
                        JSONObject jsonparm = buildSingleParam(channel_id, cid, ruledet, 1, rule.getActrule().getBillno(),
                                corp_id, operator, market, account, term_id);
                        array.add(jsonparm);
                    }
                } else {
                    // In any other face mode, one entry carries the whole quantity, and
                    // buildSingleParam multiplies ll_num by zs_num.
                    JSONObject jsonparm = buildSingleParam(channel_id, cid, ruledet, ll_num, rule.getActrule().getBillno(),
                            corp_id, operator, market, "0", term_id);
                    array.add(jsonparm);
                }
            }
        }

        ServiceResponse response = ServiceResponse.buildSuccess(null);
        // npos接券
        if (array != null && array.size() > 0) {
            JSONObject jsonaccnt = new JSONObject();
            jsonaccnt.put("channel_id", channel_id);
            jsonaccnt.put("cust_accnt_changes", array);
            String paramstr = jsonaccnt.toJSONString();
            try {
                // A non-success return code is turned into an exception here so that it reaches
                // the reversal branch below.
                response = RestClientUtils.getRestUtils().sendRequest(session.getEnt_id(), "ocm.accnt.change", paramstr,
                        "购买会籍返利");
                if (!ServiceResponse.SUCCESS.equals(response.getReturncode())) {
                    throw new ServiceException("50000", "{0}", new Object[] {response.getData()});
                }
                couponrtn = response.getData();
            } catch (Exception e) {
                //首选需要冲正
                String reverse = "ocm.accnt.orderreverse";
                JSONObject map = new JSONObject();
                map.put("ent_id", session.getEnt_id());
                map.put("channel_id", channel_id);
                map.put("op", "86");
                map.put("occur_date", sdf.format(new Date()));
                map.put("order_no", transno);
                RestClientUtils.getRestUtils().sendRequest(session.getEnt_id(), reverse, map.toJSONString(),"购买会籍返利冲正");
                throw new ServiceException("50000", "购买会籍失败:{0}", new Object[] {e.getMessage()});
            }
        }

        // NPOS打标签  标签写入
        String custsvr = "ocm.tags.cust.settags";
        JSONObject json = null;
        JSONObject param = new JSONObject();
        param.put("channel_id", channel_id);
        param.put("cid", cid);
        
        JSONArray JSONArrtag = new JSONArray();
        JSONArrtag.add(JSONtag);
        param.put("cust_tags", JSONArrtag);

        // 2.2 ocm内部接口
        param.put("inputer", operator);
        // The operator is recorded as the inputer of the tag change.
        response = RestClientUtils.getRestUtils().sendRequest(session.getEnt_id(), custsvr, param.toJSONString());

        // A non-success reply aborts buy with code 50000 before the purchase log is written.
        if (!ServiceResponse.SUCCESS.equals(response.getReturncode())) {
            // 打标签失败
            throw new ServiceException("50000", "购买会籍更新标签失败:", new Object[] {});
        }

        // 更新积分成功之后，写会籍购买日志
        MemberLogBean log = new MemberLogBean();
        log.setEnt_id(session.getEnt_id());
        log.setMktid(market);
        log.setChid(channel_id);
        log.setCorp_id(corp_id);
        log.setBillno(rule.getActrule().getBillno());

        log.setMblcid(cid);
        log.setMblcid(cid);
        log.setMbltrans("01");
        // cust_type comes from the data returned by doSearchConsumer.
        log.setMbltype(cons_data.getString("cust_type"));
        log.setMbldate(new Date());

        log.setMblbasecode(basecode);
        log.setMblbtcode(btcode);
        log.setMbloperby(operator);
        log.setMbltransno(transno);
        // The date strings are parsed back, so the log holds the same day values that are returned
        // to the caller.
        log.setMblsdate(sdf.parse(sta_date));
        log.setMbledate(sdf.parse(end_date));
        log.setMblamount(rule.getActrule().getPrice());

        // 入日志
        inslog(log);

        // 返回
        JSONObject buyrtn = new JSONObject();

        // 购买的券面值
        if (array != null && array.size() > 0) {
            // This step assumes the account change returned a JSONArray. Each returned coupon is
            // matched to the request entry whose trans_no equals its transno.
            for (int i = 0; i < ((JSONArray) couponrtn).size(); i++) {
                JSONObject coupondet = ((JSONArray) couponrtn).getJSONObject(i);
                for (int j = 0; j < array.size(); j++) {
                    if (array.getJSONObject(j).get("trans_no").toString()
                            .equals(coupondet.get("transno").toString())) {
                        // A coupon returned with face value 0 takes the amount that was sent, for
                        // example ll_num × zs_num. Otherwise its own face value becomes the
                        // amount.
                        if (coupondet.getDouble("face_value") == 0) {
                            coupondet.put("amount", array.getJSONObject(j).get("amount"));
                        } else {
                            coupondet.put("amount", coupondet.getDouble("face_value"));
                        }
                    }
                }
            }
        }

        // sdate and edate echo the dates written to the tag and the log.
        buyrtn.put("couponlist", couponrtn);
        buyrtn.put("sdate", sta_date);
        buyrtn.put("edate", end_date);

        return ServiceResponse.buildSuccess(buyrtn);
    }


    /**
     * Builds one account-change entry for a rule detail: member, company, operator, market,
     * terminal and account number, with an amount derived from num.
     */
    protected JSONObject buildSingleParam(String channel_id, String cid, MemberActRuleDetBean ruledet, int num,
            String billno, String corp_id, String operator, String market, String account, String term_id)
            throws Exception {
        SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");

        // Each entry gets its own unique trans_no. buy uses that number to match returned coupons
        // to the entries that were sent.
        long trans_no = UniqueID.getUniqueID();

        JSONObject param = new JSONObject();

        String type_id = null;
        String group_id = null;

        type_id = ruledet.getTid();
        group_id = ruledet.getGroup_id();

        double amount = 0;

        param.put("cid", cid);
        param.put("trans_type", "01");
        param.put("trans_no", trans_no);
        param.put("corp_id", corp_id);
        param.put("term_operator", operator);
        // The rule's bill number is sent both as order_no and as work_no.
        param.put("order_no", billno);
        param.put("occur_date", datefmt.format(new Date()));

        // 积分通用
        param.put("group_id", group_id);
        param.put("type_id", type_id);
        param.put("bu_id", market);

        param.put("bu_id", market);
        param.put("accnt_no", account);
        param.put("term_id", term_id);
        // occur_date and issue_date are both set to today.
        param.put("issue_date", datefmt.format(new Date()));

        // 券通用
        if (!StringUtils.isEmpty(ruledet.getFace_mode()) && "2".equals(ruledet.getFace_mode())) {
            // 积分数量和面值选择面值方式
            amount = num * ruledet.getFace_val();
        } else {
            // 积分数量和面值选择数量方式
            amount = num * ruledet.getZs_num();
        }
        // In face mode 2 the amount is num × face_val, for example 1 × 50 = 50. In any other mode
        // it is num × zs_num, for example 3 × 10 = 30.
        param.put("amount", amount);
        param.put("face_value", ruledet.getFace_val());

        // getruleid carries the detail's own bill number, not the rule's.
        param.put("getruleid", ruledet.getBillno());
        param.put("work_no", billno);
        param.put("op", "86");

        return param;
    }


    /**
     * Reads the member's current membership tag for one basecode and btcode within one company.
     * Returns the first entry of membershiplist, or an empty object when there is none.
     */
    private JSONObject doQueryTags(ServiceSession session, String cid, String corp_id, String basecode, String btcode)
            throws Exception {

        ServiceResponse response = null;
        JSONObject jsonpara = new JSONObject();
        // The channel is fixed to sys, and nrcktyp 99999 matches the value membershipsave stamps
        // on every key it saves.
        jsonpara.put("channel_id", "sys");
        jsonpara.put("cid", cid);
        jsonpara.put("basecode", basecode);
        jsonpara.put("btcode", btcode);
        jsonpara.put("nrcktyp", "99999");

        List<String> corp = new ArrayList<>();
        corp.add(corp_id);
        jsonpara.put("corp", corp);
        JSONObject JSONtag = new JSONObject();

        try {
            response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.tags.cust.getmembershiptag",
                    jsonpara.toJSONString());
            String returncode = response.getReturncode();
            // Only return code "0" counts as success.
            if (!"0".equals(returncode)) {
                throw new ServiceException("10000", "查询会员标签失败,原因:{0}", new Object[] {response.getData()});
            }
            // The response data must be a JSONObject. Any entries after the first in
            // membershiplist are ignored.
            JSONArray Membershiplist = (JSONArray) ((JSONObject) response.getData()).get("membershiplist");
            if (Membershiplist != null && Membershiplist.size() > 0) {
                JSONtag = (JSONObject) Membershiplist.get(0);
            }
            return JSONtag;
        } catch (Exception e) {
            throw new ServiceException("10000", "查询会员会籍失败,原因:{0}", new Object[] {e.getMessage()});
        }
    }


    // 构建券号
    protected List<String> buildAccountNo(int num) {
        // Returns num unique numbers from UniqueID. buy reads indexes 0 to num−1, so the list must
        // hold at least num entries.
        return UniqueID.getUniqueNoArray(num, 16);
    }

    // 会籍码保存
    @Override
    public ServiceResponse membershipsave(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (session == null)
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] {"session"});
        if (StringUtils.isEmpty(jsonparam))
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] {"param"});
        if (!(jsonparam instanceof JSONObject))
            throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] {"param in"});

        // The call fails with 10000 unless membershiplist is a JSONArray.
        Object obj = jsonparam.get("membershiplist");
        if (obj != null && obj instanceof JSONArray) {
            JSONArray array = (JSONArray) obj;
            for (int i = 0; i < array.size(); i++) {
                // Fixed group, rank and type codes are written into each entry, changing the
                // caller's objects in place.
                array.getJSONObject(i).put("nrckgrp", "11210");
                array.getJSONObject(i).put("nrckrak", "11311");
                array.getJSONObject(i).put("nrcktyp", "99999");

                // basecode is required and is copied to both ccode and ckey. cname is required and
                // cdesc is optional.
                String ccode = getParamWithCheck(array.getJSONObject(i), "basecode", true, "");
                getParamWithCheck(array.getJSONObject(i), "cdesc", false, "");
                array.getJSONObject(i).put("ccode", ccode);
                array.getJSONObject(i).put("ckey", ccode);
                getParamWithCheck(array.getJSONObject(i), "cname", true, "");
            }

            // All entries are saved in a single call, and the tag service's response is returned
            // unchanged.
            return RestClientUtils.getRestUtils().sendRequest(session, "ocm.tags.rckeys.save", array.toJSONString());
        } else {
            throw new ServiceException("10000", "{0} is NULL", new Object[] {"membershiplist"});
        }
    }

    // MCM打标签-会籍
    @Override
    public ServiceResponse membershipset(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (session == null)
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] {"session"});
        if (StringUtils.isEmpty(jsonparam))
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] {"param"});
        if (!(jsonparam instanceof JSONObject))
            throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] {"param in"});

        // The request is forwarded unchanged to ocm.tags.cust.settags, but only when cust_tags is
        // a JSONArray.
        Object obj = jsonparam.get("cust_tags");
        if (obj != null && obj instanceof JSONArray) {
            return RestClientUtils.getRestUtils().sendRequest(session, "ocm.tags.cust.settags",
                    jsonparam.toJSONString());
        } else {
            throw new ServiceException("10000", "{0} is NULL", new Object[] {"cust_tags"});
        }
    }

    /**
     * Stamps the log with a new unique key and the current time, then inserts it.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public void inslog(MemberLogBean log) {

        FMybatisTemplate storage = (FMybatisTemplate) getStorageOperations();
        log.setPh_key(UniqueID.getUniqueID());
        log.setPh_timestamp(new Date());

        storage.insert(log);
    }


    // 会籍级别打标签标准添加
    @Override
    public ServiceResponse membershiplevelsave(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (session == null)
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] {"session"});
        if (StringUtils.isEmpty(jsonparam))
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] {"param"});
        if (!(jsonparam instanceof JSONObject))
            throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] {"param in"});

        // Each entry of levellist becomes a tag level under a membership key: btcode becomes ccode
        // and basecode becomes ckey.
        Object obj = jsonparam.get("levellist");

        if (obj != null && obj instanceof JSONArray) {

            JSONArray array = (JSONArray) obj;
            for (int i = 0; i < array.size(); i++) {

                String ccode = getParamWithCheck(array.getJSONObject(i), "btcode", true, "");
                String ckey = getParamWithCheck(array.getJSONObject(i), "basecode", true, "");
                getParamWithCheck(array.getJSONObject(i), "cdesc", false, "");
                array.getJSONObject(i).put("ccode", ccode);
                array.getJSONObject(i).put("ckey", ckey);
                // ntag is the two codes joined, basecode first. For example, basecode A1 with
                // btcode 05 gives A105.
                array.getJSONObject(i).put("ntag", ckey + ccode);
                array.getJSONObject(i).put("npop", 1);

                getParamWithCheck(array.getJSONObject(i), "cname", true, "");
            }

            return RestClientUtils.getRestUtils().sendRequest(session, "ocm.tags.rctags.save", array.toJSONString());
        } else {
            throw new ServiceException("10000", "{0} is NULL", new Object[] {"membershiplist"});
        }
    }

    // 工具接口，用于查询会籍名称(会籍类编码)
    @Override
    public ServiceResponse membershipsearch(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (session == null)
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] {"session"});
        if (StringUtils.isEmpty(jsonparam))
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] {"param"});
        if (!(jsonparam instanceof JSONObject))
            throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] {"param in"});

        // Looks up a membership key: basecode is sent as ccode to ocm.tags.rckeys.search.
        String ccode = getParamWithCheck(jsonparam, "basecode", true, "");
        JSONObject jsonpara = new JSONObject();
        jsonpara.put("ccode", ccode);
        return RestClientUtils.getRestUtils().sendRequest(session, "ocm.tags.rckeys.search", jsonpara.toJSONString());
    }


    // 工具接口，用于查询会籍名称(会籍详细编码)
    @Override
    public ServiceResponse membershiplevelsearch(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (session == null)
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] {"session"});
        if (StringUtils.isEmpty(jsonparam))
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] {"param"});
        if (!(jsonparam instanceof JSONObject))
            throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] {"param in"});

        // Looks up a level: btcode is sent as ccode and basecode as ckey, the same mapping used by
        // membershiplevelsave.
        String ccode = getParamWithCheck(jsonparam, "btcode", true, "");
        String ckey = getParamWithCheck(jsonparam, "basecode", true, "");
        JSONObject jsonpara = new JSONObject();
        jsonpara.put("ccode", ccode);
        jsonpara.put("ckey", ckey);
        return RestClientUtils.getRestUtils().sendRequest(session, "ocm.tags.rctags.search", jsonpara.toJSONString());
    }


    /**
     * Parses bill_detail into an OrderMainBean, stamps it with the session's ent_id and returns
     * the result of doCalc.
     */
    @Override
    public ServiceResponse calc(ServiceSession session, JSONObject jsonparam) throws Exception {
        try {
            // A missing session returns 50001, missing params return 50003, and a missing
            // bill_detail returns 50004.
            if (session == null)
                return ServiceResponse.buildFailure(session, "50001");
            if (StringUtils.isEmpty(jsonparam))
                return ServiceResponse.buildFailure(session, "50003");


            OrderMainBean ordermain = null;
            if (jsonparam.containsKey("bill_detail")) {
                ordermain = StorageUtils.parseBeanObject((JSONObject) jsonparam.get("bill_detail"),
                        OrderMainBean.class);
                ordermain.setEnt_id(session.getEnt_id());
                JSONArray returnarray = doCalc(ordermain);
                return ServiceResponse.buildSuccess(returnarray);
            }
            return ServiceResponse.buildFailure(session, "50004");

        } catch (ServiceException ex) {
            // Only ServiceException is turned into a failure response. Any other exception
            // propagates to the caller.
            getLogger().error(ex.getMessage(), ex);
            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
        }
    }

    /**
     * Returns a new, empty JSONArray, which calc wraps as its success data.
     */
    public JSONArray doCalc(OrderMainBean ordermain) throws Exception {

        JSONArray returnarray = new JSONArray();

        return returnarray;

    }

}
