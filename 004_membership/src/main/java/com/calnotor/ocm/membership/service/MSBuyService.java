/*
 * Declares the membership-purchase operations: looking up buy rules, membership types, grades and
 * equities, creating orders, applying points, recording and reversing order payments, granting
 * rule awards, and rewriting URL paths. Every method except getPeriodDate takes the caller's
 * ServiceSession as its first argument.
 */
package com.calnotor.ocm.membership.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocm.membership.entity.MembershipBuyRulesAwardBean;
import com.calnotor.ocm.membership.entity.MembershipOrderBean;
import com.calnotor.ocm.membership.entity.MembershipOrdersPayBean;
import com.calnotor.ocp.common.entity.ServiceSession;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.springframework.data.mongodb.core.query.Update;

public interface MSBuyService {

    public JSONArray selectBuyRules(ServiceSession session, JSONObject jsonParam) throws Exception;

    public JSONObject getMembershipType(ServiceSession session, String msc_code, String custid);

    public List<Map<String, Object>> getMembershipEquityByCode(ServiceSession session, String msc_code, String equity_code);

    public JSONObject getMembershipTypeBuyRuleInfoByBillno(ServiceSession session, String billno);

    public JSONArray getCustMembershipList(ServiceSession session, String custid, String msc_code) throws Exception;

    public List<Map<String, Object>> getMembershipTypeGradeByCode(ServiceSession session, String msc_code, String grade_code);

    public JSONObject getPeriodDate(JSONObject jsonParam) throws Exception;

    public MembershipOrderBean applyMembershipOrder(ServiceSession session, JSONObject jsonParam) throws Exception;

    public JSONObject usePoint (ServiceSession session, JSONObject jsonParam) throws Exception;

    /**
     * Paging comes from the MyBatis RowBounds passed in; favor_pay is a mutable StringBuffer, so
     * the implementation can write into it as well as return rows.
     */
    public List<Map<String, Object>> getOrderList(ServiceSession session, JSONObject jsonParam, RowBounds rowBounds, StringBuffer favor_pay) throws Exception;

    public void saveMembershipOrderPay(ServiceSession session, JSONObject jsonParam) throws Exception;

    public void reverseOrderPay(ServiceSession session, JSONObject jsonParam) throws Exception;

    public MembershipOrderBean getMembershipOrderByOrderno(ServiceSession session, String orderno);

    public List<MembershipOrdersPayBean> getMembershipOrderPays(ServiceSession session, String orderno);

    /**
     * Takes a Spring Data MongoDB Update that describes the field changes to apply to the order
     * with this number, and returns an int result.
     */
    public int updateOrderByOrderNo(ServiceSession session, String orderno, Update update);
    public List<MembershipBuyRulesAwardBean> getBuyRuleAwardsByRuleNo(ServiceSession session, String rule_no);
    public void giveCustOrderAwards(ServiceSession session, MembershipOrderBean mOrder);

    public JSONObject transformUrlPath(ServiceSession session, JSONObject jsonParam) throws Exception;
    /**
     * Overload of the JSONObject variant above that takes and returns a raw Map.
     */
    public Map transformUrlPath(ServiceSession session, Map jsonParam) throws Exception;

    public MembershipOrderBean getOrderInfo(ServiceSession session, String msc_code, String random, String billno) throws Exception;
}
