/*
 * Backs the membership purchase flow with lookups, order and payment records, points debits and
 * queued award and reversal messages. Lookups read buy rules, membership types, grades, equities
 * and orders through FMybatisTemplate, using either named mapper statements or Spring Data
 * Criteria queries scoped to the session's ent_id. A purchase usually goes getPeriodDate, then
 * applyMembershipOrder, usePoint or saveMembershipOrderPay, and then giveCustOrderAwards. Points
 * debits are posted synchronously to ocm.accnt.change. Award grants and point reversals are
 * instead handed to TaskProducer. The order's ph_key is the order number that links orders,
 * payments, award messages and later lookups.
 */
package com.calnotor.ocm.membership.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocm.membership.common.MembershipConstant;
import com.calnotor.ocm.membership.entity.MembershipBuyRulesAwardBean;
import com.calnotor.ocm.membership.entity.MembershipBuyRulesHeadBean;
import com.calnotor.ocm.membership.entity.MembershipOrderBean;
import com.calnotor.ocm.membership.entity.MembershipOrdersPayBean;
import com.calnotor.ocm.membership.service.MSBuyService;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.proxy.EnterpriseProxy;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.taskcore.service.TaskProducer;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.github.pagehelper.Page;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * The service declares no fields. Each method acquires its own storage handle from BasicComponent
 * and releases it with destroy() in a finally block, so the handle is freed even when the query
 * throws.
 */
@Service
public class MSBuyServiceImpl extends BasicComponent implements MSBuyService {

    @Override
    public JSONArray selectBuyRules(ServiceSession session, JSONObject jsonparam) throws Exception {
        // The statement parameters are rebuilt from scratch. Only ent_id and the keys copied by
        // checkSelectBuyRulesParams reach select_membership_buy_rule; any other request keys are
        // dropped.
        JSONObject param = checkSelectBuyRulesParams(session, jsonparam);

        FMybatisTemplate storage = null;
        JSONArray list;
        try {
            storage = getStorageOperations(FMybatisTemplate.class);
            SqlSessionTemplate db = storage.getSqlSessionTemplate();
            List<Map<String, Object>> result = db.selectList("select_membership_buy_rule", param);

            // The row maps are round-tripped through a JSON string to get a JSONArray of
            // JSONObjects, so no rows give an empty array rather than null.
            list = JSONArray.parseArray(JSONObject.toJSONString(result));
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
        return list;
    }

    @Override
    public JSONObject getMembershipType(ServiceSession session, String basecode, String code) {
        FMybatisTemplate storage = null;
        try {
            JSONObject param = new JSONObject();
            param.put("ent_id", session.getEnt_id());
            param.put("basecode", basecode);
            param.put("code", code);

            storage = getStorageOperations(FMybatisTemplate.class);
            SqlSessionTemplate db = storage.getSqlSessionTemplate();
            List<Map<String, Object>> list = db.selectList("select_membership_type_info", param);

            // When several rows match, only the first row is returned. No match yields null, not
            // an empty object.
            if (list.isEmpty()) {
                return null;
            } else {
                return JSONObject.parseObject(JSONObject.toJSONString(list.get(0)));
            }
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
    }

    @Override
    public List<Map<String, Object>> getMembershipEquityByCode(ServiceSession session, String basecode,
            String code) {
        FMybatisTemplate storage = null;
        try {
            JSONObject param = new JSONObject();
            param.put("ent_id", session.getEnt_id());
            param.put("basecode", basecode);
            param.put("code", code);

            storage = getStorageOperations(FMybatisTemplate.class);
            SqlSessionTemplate db = storage.getSqlSessionTemplate();

            // The mapper's list is returned as is; the finally block releases storage before the
            // caller receives it.
            return db.selectList("select_membership_equity_by_code", param);
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
    }

    @Override
    public JSONObject getMembershipTypeBuyRuleInfoByBillno(ServiceSession session, String billno) {
        FMybatisTemplate storage = null;
        try {
            storage = getStorageOperations(FMybatisTemplate.class);

            // Rule heads are keyed by ent_id plus billno. getBuyRuleAwardsByRuleNo uses the same
            // billno key to find the rule's award lines.
            Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
                    .and("billno").is(billno);
            Query query = new Query(criteria);
            MembershipBuyRulesHeadBean bean = storage.selectOne(query, MembershipBuyRulesHeadBean.class);

            if (bean == null) {
                return null;
            } else {
                // Converts the bean to a JSONObject through its JSON form, so callers get the
                // bean's serialized property names as keys.
                return JSONObject.parseObject(JSONObject.toJSONString(bean));
            }
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
    }

    @Override
    public JSONArray getCustMembershipList(ServiceSession session, String channel_id, String cid) throws Exception {
        JSONObject param = new JSONObject();
        param.put("channel_id", channel_id);
        // Asks the auth service only for the consumers_premium field of the customer whose id_type
        // is C and whose keyword is the cid.
        param.put("fields", "consumers_premium");
        param.put("id_type", "C");
        param.put("id_keyword", cid);

        ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.info.main.auth", param.toJSONString());
            if (response.getReturncode().equalsIgnoreCase(ServiceResponse.SUCCESS)) {
                JSONObject data = (JSONObject) response.getData();
                // Returns null both when the call fails and when the field is absent or is not an
                // array, so callers cannot tell these cases apart.
                if (data.containsKey("consumers_premium") && data.get("consumers_premium") instanceof JSONArray) {
                    return data.getJSONArray("consumers_premium");
                }
            }
        return null;
    }

    @Override
    public List<Map<String, Object>> getMembershipTypeGradeByCode(ServiceSession session, String basecode, String code) {
        FMybatisTemplate storage = null;
        try {
            JSONObject param = new JSONObject();
            param.put("ent_id",session.getEnt_id());
            // An empty basecode or code is left out of the parameters rather than sent blank.
            // Passing neither gives a query filtered by ent_id alone.
            if (!StringUtils.isEmpty(basecode)) {
                param.put("basecode", basecode);
            }

            if (!StringUtils.isEmpty(code)) {
                param.put("code", code);
            }

            storage = getStorageOperations(FMybatisTemplate.class);
            SqlSessionTemplate db = storage.getSqlSessionTemplate();

            return db.selectList("select_membership_grade_by_code", param);
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
    }

    @Override
    public JSONObject getPeriodDate(JSONObject jsonparam) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The num and give_days values are plain ints taken from the request, so the end date can
        // be pushed forward by free days on top of the paid periods.
        String act_type = getParamWithCheck(jsonparam, "act_type", true, "");
        String period_type = getParamWithCheck(jsonparam, "period_type", true, "");
        int num = getParamWithCheck(jsonparam, "num", true, 1);
        int give_days = getParamWithCheck(jsonparam, "give_days", false, 0);
        String maxdate = null;

        // maxdate is read only for a renewal, since only a renewal starts from an existing expiry
        // date.
        if (act_type.equalsIgnoreCase(MembershipConstant.ActType.Renewal)) {
            maxdate = getParamWithCheck(jsonparam, "maxdate", true, "");
        }

        String sta_date;
        // A purchase starts today. A renewal starts the day after maxdate, so the new period
        // follows the old one with no gap or overlap. Any other act_type is rejected with code
        // 10000.
        if (act_type.equalsIgnoreCase(MembershipConstant.ActType.Buy)) {
            sta_date = sdf.format(DateUtils.gettoday());
        } else if (act_type.equalsIgnoreCase(MembershipConstant.ActType.Renewal)) {
            sta_date = sdf.format(DateUtils.addDays(sdf.parse(maxdate), 1));
        } else {
            throw new ServiceException("10000", "操作类型不正确", new Object[0]);
        }

        // The end date is sta_date plus the period's day count times num, plus give_days. For
        // example, a MONTH purchase with num 2 and give_days 5 ends 2 × PeriodDays.MONTH + 5 days
        // after its start. Unknown period types are rejected with code 10000.
        String end_date;
        if (period_type.equalsIgnoreCase(MembershipConstant.PeriodType.YEAR)) {
            end_date = sdf.format(DateUtils.addDays(sdf.parse(sta_date),
                    (MembershipConstant.PeriodDays.YEAR * num) + give_days));
        } else if (period_type.equalsIgnoreCase(MembershipConstant.PeriodType.HALF_YEAR)) {
            end_date = sdf.format(DateUtils.addDays(sdf.parse(sta_date),
                    (MembershipConstant.PeriodDays.HALF_YEAR * num) + give_days));
        } else if (period_type.equalsIgnoreCase(MembershipConstant.PeriodType.QUARTER)) {
            end_date = sdf.format(DateUtils.addDays(sdf.parse(sta_date),
                    (MembershipConstant.PeriodDays.QUARTER * num) + give_days));
        } else if (period_type.equalsIgnoreCase(MembershipConstant.PeriodType.MONTH)) {
            end_date = sdf.format(DateUtils.addDays(sdf.parse(sta_date),
                    (MembershipConstant.PeriodDays.MONTH * num) + give_days));
        } else {
            throw new ServiceException("10000", "期数类型不正确", new Object[0]);
        }

        // The keys sta_date and end_date match the keys applyMembershipOrder later reads straight
        // from its request.
        JSONObject periodDate = new JSONObject();
        periodDate.put("sta_date", sta_date);
        periodDate.put("end_date", end_date);

        return periodDate;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public MembershipOrderBean applyMembershipOrder(ServiceSession session, JSONObject jsonparam) throws Exception {
        // 生成订单主信息
        long orderno = UniqueID.getInstance().getId();
        // The id from UniqueID becomes ph_key. getMembershipOrderByOrderno, updateOrderByOrderNo
        // and getOrderInfo all match on this order number, and giveCustOrderAwards uses it as the
        // message key.
        MembershipOrderBean order = new MembershipOrderBean();
        order.setPh_key(orderno);
        order.setPh_timestamp(new Date());
        order.setEnt_id(session.getEnt_id());
        order.setChannel_id(getParamWithCheck(jsonparam, "channel_id", true, ""));
        // New orders always start with order_type 0.
        order.setOrder_type("0");
        order.setCid(getParamWithCheck(jsonparam, "cid", true, ""));
        order.setCtype(getParamWithCheck(jsonparam, "ctype", false, ""));
        order.setCorp_id(getParamWithCheck(jsonparam, "corp_id", false, ""));
        order.setMkt_id(getParamWithCheck(jsonparam, "mkt_id", false, ""));
        order.setRule_no(getParamWithCheck(jsonparam, "rule_no", true, ""));
        order.setAct_type(getParamWithCheck(jsonparam, "act_type", true, ""));
        order.setPeriod_type(getParamWithCheck(jsonparam, "period_type", true, ""));
        order.setDescription(getParamWithCheck(jsonparam, "description", false, ""));
        order.setBasecode(getParamWithCheck(jsonparam, "basecode", true, ""));
        order.setBase_name(getParamWithCheck(jsonparam, "base_name", true, ""));
        order.setCode(getParamWithCheck(jsonparam, "code", true, ""));
        order.setName(getParamWithCheck(jsonparam, "name", true, ""));
        order.setAmount(getParamWithCheck(jsonparam, "amount", true, 0d));
        order.setPoints(getParamWithCheck(jsonparam, "points", true, 0));
        order.setNum(getParamWithCheck(jsonparam, "num", true, 0));
        // sta_date and end_date are read directly, not through getParamWithCheck, so a request
        // without them stores null dates. end_date is saved as the order's exp_date.
        order.setSta_date(jsonparam.getString("sta_date"));
        order.setExp_date(jsonparam.getString("end_date"));
        order.setInvited_by(getParamWithCheck(jsonparam, "invited_by", false, ""));
        // Status starts as N. updateOrderByOrderNo is the shown way to change it afterwards.
        order.setStatus("N");

        FStorageOperations storage = null;
        try {
            storage = getStorageOperations();
            // The insert runs inside the REQUIRED transaction, so it joins a caller's transaction
            // when one is active.
            storage.insert(order);
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }

        return order;
    }

    @Override
    public JSONObject usePoint(ServiceSession session, JSONObject jsonparam) throws Exception {
        String channel_id = getParamWithCheck(jsonparam, "channel_id", true, "");

        // The debit entry is built once so the same object can be both sent and returned. It
        // carries the occur_channel, op, group_id and occur_date fields that reverseOrderPay reads
        // from accntlog.
        JSONObject log = buildAccountLogByRequestJson(session, jsonparam);

        JSONObject jsonaccnt = new JSONObject();

        JSONArray logs = new JSONArray();
        logs.add(log);

        jsonaccnt.put("channel_id", channel_id);
        jsonaccnt.put("cust_accnt_changes", logs);

        // A single-entry cust_accnt_changes list is posted synchronously to ocm.accnt.change. Any
        // non-success return code is rethrown as a ServiceException, with the response data as its
        // message.
        ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.accnt.change", jsonaccnt.toJSONString());
        if (response.getReturncode().equalsIgnoreCase(ServiceResponse.SUCCESS)) {
            ServiceLogs.debuglog(session, this.getClass().getSimpleName().concat(".execute"), "积分扣减成功", System.currentTimeMillis(), false);

            return log;
        } else {
            ServiceLogs.debuglog(session, this.getClass().getSimpleName().concat(".execute"), "积分扣减失败", System.currentTimeMillis(), true);
            throw new ServiceException(response.getReturncode(), response.getData().toString(), new Object[0]);
        }
    }

    @Override
    public List<Map<String, Object>> getOrderList(ServiceSession session, JSONObject jsonparam, RowBounds rowBounds, StringBuffer total) throws Exception {
        FMybatisTemplate storage = null;
        try {
            storage = getStorageOperations(FMybatisTemplate.class);
            SqlSessionTemplate db = storage.getSqlSessionTemplate();
            // total is an output buffer that the method appends to, so callers should pass an
            // empty one. Without rowBounds it receives the size of the full unpaged list.
            if (rowBounds == null) {
                List<Map<String, Object>> list = db.selectList("select_get_order_list", jsonparam);
                if (total != null) {
                    total.append(list.size());
                }
                return list;
            } else {
                // With rowBounds, the count is written only when the result is a PageHelper Page.
                // Its getTotal is the count of all matches, not the size of the page. Otherwise
                // total is left untouched.
                List<Map<String, Object>> list = db.selectList("select_get_order_list", jsonparam, rowBounds);
                if(total != null && list instanceof Page){
                    total.append(((Page)list).getTotal());
                }
                return list;
            }
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void saveMembershipOrderPay(ServiceSession session, JSONObject jsonparam) throws Exception {

        // Each payment row gets its own ph_key. orderno ties the row to the order's ph_key, which
        // getMembershipOrderPays queries by, and rowno tells apart several payments of one order.
        MembershipOrdersPayBean pay = new MembershipOrdersPayBean();
        pay.setPh_key(UniqueID.getInstance().getId());
        pay.setPh_timestamp(new Date());
        pay.setEnt_id(session.getEnt_id());
        // 订单号
        pay.setOrderno(jsonparam.getLong("order_no"));
        // 支付流水行号
        pay.setRowno(jsonparam.getInteger("rowno"));
        pay.setPaycode(jsonparam.getString("paycode"));
        pay.setPayname(jsonparam.getString("payname"));
        pay.setPaytype(jsonparam.getString("paytype"));
        pay.setTransaction_id(getParamWithCheck(jsonparam, "transaction_id", false, ""));
        // A missing amount falls back to the 0d default passed here rather than failing. The
        // order_no, rowno and payment code fields above are read without that check.
        pay.setAmount(getParamWithCheck(jsonparam, "amount", false, 0d));

        FStorageOperations storage = null;
        try {
            storage = getStorageOperations();
            storage.insert(pay);
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
    }

    @Override
    public void reverseOrderPay(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Only point payments of type PayType.JF are reversed here. Any other paytype, or a
        // request with no paytype, returns without doing anything.
        if (jsonparam.containsKey("paytype")) {
            String paytype = jsonparam.getString("paytype");
            if (paytype.equalsIgnoreCase(MembershipConstant.PayType.JF)) {
                //积分冲正
                JSONObject accntlog = jsonparam.getJSONObject("accntlog");

                // Channel, op, group_id and occur_date are copied from accntlog to identify the
                // original change, and the log itself is sent back inside cust_accnt_reverses.
                JSONObject result = new JSONObject();
                result.put("order_no", jsonparam.getString("order_no"));
                result.put("channel_id", accntlog.getString("occur_channel"));
                result.put("op", accntlog.getString("op"));
                result.put("group_id", accntlog.getString("group_id"));
                result.put("occur_date", accntlog.getString("occur_date"));
                JSONArray arr = new JSONArray();
                arr.add(accntlog);
                result.put("cust_accnt_reverses", arr);

                //订单号_交易流水号
                String keyvalue = jsonparam.getString("order_no").concat("_").concat(jsonparam.getString("transaction_id"));

                // The message names ocm.accnt.orderreverse as its target url instead of calling it
                // here. It is queued under MEMBERSHIP_PAY_REVERSE/POINT, keyed by
                // order_no_transaction_id, so each payment of an order gets a distinct key.
                JSONObject msg = new JSONObject();
                msg.put("paytype", paytype);
                msg.put("url", "ocm.accnt.orderreverse");
                msg.put("reverseJson", result);

                TaskProducer.produce(session.getEnt_id(), "MEMBERSHIP_PAY_REVERSE", "POINT", keyvalue, msg);
            }
        }
    }

    @Override
    public MembershipOrderBean getMembershipOrderByOrderno(ServiceSession session, String order_no) {
        FMybatisTemplate storage = null;
        try {
            storage = getStorageOperations(FMybatisTemplate.class);

            // Orders are matched by ph_key, the id assigned in applyMembershipOrder, within the
            // session's enterprise only.
            Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
                    .and("ph_key").is(order_no);
            Query query = new Query(criteria);
            return storage.selectOne(query, MembershipOrderBean.class);
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
    }

    @Override
    public List<MembershipOrdersPayBean> getMembershipOrderPays(ServiceSession session, String order_no) {
        FMybatisTemplate storage = null;
        try {
            storage = getStorageOperations(FMybatisTemplate.class);

            Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
                    .and("orderno").is(order_no);
            Query query = new Query(criteria);
            // Payment rows come back as a list of beans, one per saved payment whose orderno
            // matches.
            return storage.select(query, MembershipOrdersPayBean.class);
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
    }

    @Override
    public int updateOrderByOrderNo(ServiceSession session, String order_no, Update update) {
        FMybatisTemplate storage = null;
        try {
            storage = getStorageOperations(FMybatisTemplate.class);

            // Applies the caller's Update to the order with this ph_key within the session's
            // enterprise, and returns the count reported by storage.update.
            Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
                    .and("ph_key").is(order_no);
            Query query = new Query(criteria);
            return storage.update(query, update, MembershipOrderBean.class);
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
    }

    @Override
    public List<MembershipBuyRulesAwardBean> getBuyRuleAwardsByRuleNo(ServiceSession session, String rule_no) {
        FMybatisTemplate storage = null;
        try {
            storage = getStorageOperations(FMybatisTemplate.class);

            // Award lines share the billno of their rule head, so the order's rule_no selects
            // every award of that rule.
            Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
                    .and("billno").is(rule_no);
            Query query = new Query(criteria);
            return storage.select(query, MembershipBuyRulesAwardBean.class);
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
    }

    @Override
    public void giveCustOrderAwards(ServiceSession session, MembershipOrderBean order) {
        // The order's num multiplies every award. A null num would fail on unboxing below, so
        // orders are expected to carry one.
        Integer ll_num = order.getNum();

        JSONArray array = new JSONArray();

        List<MembershipBuyRulesAwardBean> list = getBuyRuleAwardsByRuleNo(session, order.getRule_no());
        if (!list.isEmpty()) {
            for (MembershipBuyRulesAwardBean award : list) {
                //数量 num * award.getAward_num()
                int total_award_num = new Double(PrecisionUtils.mul(ll_num.intValue(), award.getAward_num().longValue())).intValue();
                // Awards whose face_mode is empty or not 2 become a single account change. It is
                // built with num = ll_num, so buildSingleParam sets amount to 3 × 2 = 6 in the
                // example above.
                if (StringUtils.isEmpty(award.getFace_mode()) ||
                        !award.getFace_mode().equalsIgnoreCase("2")) {
                    JSONObject jsonparm = buildSingleParam(order.getChannel_id(), String.valueOf(order.getPh_key()), order.getCid(),
                            award, ll_num, award.getBillno(), order.getCorp_id(), order.getCid(), order.getMkt_id(), "0", order.getChannel_id());
                    array.add(jsonparm);
                    continue;
                }

                List<String> acntlist = null;
                // Face-mode 2 awards (coupons, per the comment below) are split into
                // total_award_num separate changes of quantity one, each with its own account
                // number from buildAccountNo. If that returns null, every change uses account 0.
                acntlist = buildAccountNo(total_award_num);

                for (int i = 0; i < total_award_num; i++) {
                    String account = "0";
                    if (acntlist != null) {
                        account = acntlist.get(i);
                    }

                    //优惠券
                    JSONObject jsonparm = buildSingleParam(order.getChannel_id(), String.valueOf(order.getPh_key()), order.getCid(),
                            award, 1, award.getBillno(), order.getCorp_id(), order.getCid(), order.getMkt_id(), account, order.getChannel_id());
                    array.add(jsonparm);
                }
            }
        }

        // Nothing is queued when the rule has no awards. Otherwise all changes go out in one
        // message under MEMBERSHIP_BUY_AWARD/GIVE, keyed by the order number, with
        // ocm.accnt.change as the target url.
        if (array != null && array.size() > 0) {
            String keyvalue = String.valueOf(order.getPh_key());

            JSONObject jsonaccnt = new JSONObject();
            jsonaccnt.put("channel_id", order.getChannel_id());
            jsonaccnt.put("cust_accnt_changes", array);
            jsonaccnt.put("url", "ocm.accnt.change");
            jsonaccnt.put("occur_date", DateUtils.getTodayStr());
            jsonaccnt.put("order_no", order.getPh_key());

            TaskProducer.produce(session.getEnt_id(), "MEMBERSHIP_BUY_AWARD", "GIVE", keyvalue, jsonaccnt);
        }
    }

    /**
     * 根据请求参数构造积分扣减流水
     *
     * @param session
     * @param requestJson
     * @return
     * @throws Exception
     */
    private JSONObject buildAccountLogByRequestJson(ServiceSession session, JSONObject requestJson) throws Exception {
        // trans_type 02 and op 04 mark this entry as a points debit. The award grants built by
        // buildSingleParam use 01 and 86 instead.
        String channel_id = getParamWithCheck(requestJson, "channel_id", true, "");
        String cid = getParamWithCheck(requestJson, "cid", true, "");
        int points = getParamWithCheck(requestJson, "points", true, 0);
        String corp_id = getParamWithCheck(requestJson, "corp_id", false, "");
        String mkt_id = getParamWithCheck(requestJson, "mkt_id", false, "");
        String rule_no = getParamWithCheck(requestJson, "rule_no", true, "");
        String memo = getParamWithCheck(requestJson, "memo", true, "");
        String order_no = getParamWithCheck(requestJson, "order_no", true, "");

        // A fresh trans_no on every call means two usePoint calls for the same order produce two
        // distinct transactions.
        long trans_no = UniqueID.getUniqueID();

        JSONObject param = new JSONObject();
        param.put("cid", cid);
        param.put("trans_type", "02");
        param.put("trans_no", trans_no);
        param.put("corp_id", corp_id);
        param.put("occur_channel", channel_id);
        param.put("term_operator", channel_id);
        param.put("term_id", channel_id);
        param.put("order_no", order_no);
        // occur_date and issue_date are put here as Date objects, while buildSingleParam uses the
        // string from getTodayStr.
        param.put("occur_date", DateUtils.gettoday());
        param.put("group_id", MembershipConstant.CustAccntGroup.Point);
        param.put("type_id", "0101");
        param.put("bu_id", mkt_id);
        param.put("accnt_no", "0");
        param.put("issue_date", DateUtils.gettoday());
        // The points are put as a positive amount; the debit direction comes from trans_type and
        // op, not from the sign.
        param.put("amount", points);
        param.put("face_value", 0);
        param.put("getruleid", rule_no);
        param.put("work_no", rule_no);
        param.put("op", "04");
        param.put("memo", memo);

        return param;
    }

    /**
     * act_type and channel_id go through getParamWithCheck. The optional filters are copied only
     * when their key is present, and ctype is renamed to custtype for the statement.
     */
    private JSONObject checkSelectBuyRulesParams(ServiceSession session, JSONObject jsonparam) throws Exception {
        JSONObject param = new JSONObject();
        param.put("ent_id", session.getEnt_id());
        param.put("act_type", getParamWithCheck(jsonparam, "act_type", true, ""));
        param.put("channel_id", getParamWithCheck(jsonparam, "channel_id", true, ""));
        if (jsonparam.containsKey("basecode")) {
            param.put("basecode", jsonparam.getString("basecode"));
        }

        if (jsonparam.containsKey("code")) {
            param.put("code", jsonparam.getString("code"));
        }

        if (jsonparam.containsKey("czz")) {
            // getIntValue turns czz into an int, so a present but null czz is sent as 0.
            param.put("czz", jsonparam.getIntValue("czz"));
        }

        if (jsonparam.containsKey("ctype")) {
            param.put("custtype", jsonparam.getString("ctype"));
        }

        return param;
    }

    /**
     * Protected and overridable. giveCustOrderAwards indexes the result once per unit, so it must
     * hold at least num entries, or be null.
     */
    protected List<String> buildAccountNo(int num) {
        return UniqueID.getUniqueNoArray(num, 16);
    }

    /**
     * Builds one cust_accnt_changes entry granting an award to cid. amount is num × award_num
     * unless face_mode is 2, in which case it is num × face_val. For example, face_mode 2 with num
     * 1 and face_val 10 gives amount 10, while face_value always carries face_val.
     */
    protected JSONObject buildSingleParam(String channel_id, String order_no, String cid, MembershipBuyRulesAwardBean award,
                                          int num, String billno, String corp_id, String operator, String mkt_id,
                                          String account, String term_id) {
        long trans_no = UniqueID.getUniqueID();

        JSONObject param = new JSONObject();
        String type_id = award.getTid();
        String group_id = award.getGroup_id();
        double amount = 0.0;

        param.put("cid", cid);
        param.put("trans_type", "01");
        param.put("trans_no", trans_no);
        param.put("corp_id", corp_id);
        param.put("term_operator", operator);
        param.put("order_no", order_no);
        param.put("occur_date", DateUtils.getTodayStr());
        param.put("group_id", group_id);
        param.put("type_id", type_id);
        param.put("bu_id", mkt_id);
        param.put("accnt_no", account);
        param.put("term_id", term_id);
        param.put("issue_date", DateUtils.getTodayStr());

        if (StringUtils.isEmpty(award.getFace_mode()) ||
                !"2".equalsIgnoreCase(award.getFace_mode())) {
            amount = num * award.getAward_num();
        } else {
            amount = num * award.getFace_val();
        }

        param.put("amount", amount);
        param.put("face_value", award.getFace_val());
        param.put("getruleid", award.getBillno());
        param.put("work_no", billno);
        param.put("op", "86");

        return param;
    }

    @Override
    public JSONObject transformUrlPath(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Prefixes the enterprise resource_path to each non-empty picture field. It mutates and
        // returns the same object, so calling it twice on one object prefixes twice.
        String resource_path = EnterpriseProxy.getInstance().getEnterpriseConfig(session,"resource_path",false,"");
        if(jsonparam.containsKey("background_pic") && !StringUtils.isEmpty(jsonparam.getString("background_pic"))) {
            jsonparam.put("background_pic", resource_path.concat(jsonparam.getString("background_pic")));
        }
        if (jsonparam.containsKey("tag_pic") && !StringUtils.isEmpty(jsonparam.getString("tag_pic"))) {
            jsonparam.put("tag_pic", resource_path.concat(jsonparam.getString("tag_pic")));
        }
        if (jsonparam.containsKey("equity_tag_pic") && !StringUtils.isEmpty(jsonparam.getString("equity_tag_pic"))) {
            jsonparam.put("equity_tag_pic", resource_path.concat(jsonparam.getString("equity_tag_pic")));
        }
        return jsonparam;
    }

    @Override
    public Map transformUrlPath(ServiceSession session, Map map) throws Exception {
        // Works like the JSONObject overload, but values are cast to String, so a non-String
        // picture value throws ClassCastException. The Object form of isEmpty counts null and ""
        // as empty.
        String resource_path = EnterpriseProxy.getInstance().getEnterpriseConfig(session,"resource_path",false,"");
        if(map.containsKey("background_pic") && !StringUtils.isEmpty(map.get("background_pic"))) {
            map.put("background_pic", resource_path.concat((String) map.get("background_pic")));
        }
        if (map.containsKey("tag_pic") && !StringUtils.isEmpty(map.get("tag_pic"))) {
            map.put("tag_pic", resource_path.concat((String) map.get("tag_pic")));
        }
        if (map.containsKey("equity_tag_pic") && !StringUtils.isEmpty(map.get("equity_tag_pic"))) {
            map.put("equity_tag_pic", resource_path.concat((String) map.get("equity_tag_pic")));
        }
        return map;
    }

    @Override
    public MembershipOrderBean getOrderInfo(ServiceSession session, String channel_id, String order_no, String cid) throws Exception {
        FMybatisTemplate storage = null;
        try {
            storage = getStorageOperations(FMybatisTemplate.class);
            // Unlike getMembershipOrderByOrderno, this also requires channel_id and cid to match,
            // so an order is found only for the customer and channel recorded on it.
            Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
                    .and("channel_id").is(channel_id)
                    .and("ph_key").is(order_no)
                    .and("cid").is(cid);
            Query query = new Query(criteria);
            return storage.selectOne(query, MembershipOrderBean.class);
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }

    }
}
