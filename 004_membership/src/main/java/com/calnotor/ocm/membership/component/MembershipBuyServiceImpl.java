/*
 * Sells paid memberships: it lists the purchase rules a customer may use, creates an order,
 * confirms payment, cancels an unpaid order and pages through past orders. Rule, order, point and
 * payment data all go through msBuyService. An order starts at status "N" from submitorder, which
 * may deduct points at once. orderdone then moves it to "Y", records the membership grant, tags
 * the customer and hands out awards, while cancelorder moves an unpaid order to "C" and gives back
 * its deducted points. Both treat "C" (cancelled), "T" (refunded) and "Y" (paid) as states that
 * end the flow.
 */
package com.calnotor.ocm.membership.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocm.membership.common.MembershipConstant;
import com.calnotor.ocm.membership.entity.MembershipBuyRulesAwardBean;
import com.calnotor.ocm.membership.entity.MembershipCidDetBean;
import com.calnotor.ocm.membership.entity.MembershipOrderBean;
import com.calnotor.ocm.membership.entity.MembershipOrdersPayBean;
import com.calnotor.ocm.membership.intf.MembershipBuyService;
import com.calnotor.ocm.membership.mq.remind.MSBuyEvent;
import com.calnotor.ocm.membership.mq.remind.MSBuyEventData;
import com.calnotor.ocm.membership.service.MSBuyService;
import com.calnotor.ocm.membership.service.MembershipTagsService;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.proxy.EnterpriseProxy;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * @desc 会员购买
 */
public class MembershipBuyServiceImpl extends BasicComponent implements MembershipBuyService {

    /**
     * Does the data work for every operation here: rule and grade lookups, order reads and writes,
     * point deduction and reversal, payment rows and awards.
     */
    @Autowired
    private MSBuyService msBuyService;

    /**
     * Only orderdone uses it, to tag the customer with the purchased membership level once payment
     * is confirmed.
     */
    @Autowired
    private MembershipTagsService membershipTagsService;

    /**
     * @desc 获取会员购买规则信息
     * @param session
     * @param jsonparam  公共参数   channel_id 渠道号
     * JsonArray   act_type 操作类型 {"1":"购买","2":"续采"}
     * @return
     * @throws Exception
     */
    @Override
    public ServiceResponse getrule(ServiceSession session,JSONObject jsonparam) throws Exception {
        //1:参数校验
        checkPara(session,jsonparam);
        //渠道编号
        getParamWithCheck(jsonparam, "channel_id", true,"");
        //cid
        getParamWithCheck(jsonparam, "cid", true,"");
        //操作类型
        String act_type = getParamWithCheck(jsonparam, "act_type", true,"");
        //会员卡类型
        String ctype= getParamWithCheck(jsonparam, "ctype", false,"");
        //基础类型
        String basecode= getParamWithCheck(jsonparam, "basecode", false,"");
        //会员等级
        String code= getParamWithCheck(jsonparam, "code", false,"");
        //是否公立
        getParamWithCheck(jsonparam, "czz", false,"");
        //前端传过来的用户已有标签值
        JSONArray consumersPremiumArray=null;
        // The customer's current memberships are optional and only used when they arrive as a JSON
        // array; any other type is ignored, as if absent.
        if(jsonparam.containsKey("consumers_premium")&&jsonparam.get("consumers_premium") instanceof JSONArray){
            consumersPremiumArray=jsonparam.getJSONArray("consumers_premium");
        }
        //判断操作类型
        if(act_type.equalsIgnoreCase("1")){
            // Act type "1" (buy) needs a card type, while "2" (renew) needs both basecode and
            // code; any other act type is rejected before any lookup.
            if(StringUtils.isEmpty(ctype)){
               return ServiceResponse.buildFailure(session, "10000", "ctype is null");
            }
        }else if(act_type.equalsIgnoreCase("2")){
            if(StringUtils.isEmpty(basecode)){
                return ServiceResponse.buildFailure(session, "10000", "basecode is null");
            }
            if(StringUtils.isEmpty(code)){
                return ServiceResponse.buildFailure(session, "10000", "code is null");
            }
        }else {
            return ServiceResponse.buildFailure(session, "10000", "act_type is invalid");
        }
        Map<String,Object> param=new HashMap<>();
        param.put("ent_id",session.getEnt_id());
        // basecode and code are added only when non-empty, so blank filters are left out of the
        // map rather than stored as empty strings.
        if(!StringUtils.isEmpty(basecode)){
            param.put("basecode",basecode);
        }
        if(!StringUtils.isEmpty(code)){
            param.put("code",code);
        }
        //用户已有标签值
        Map<String,String> renewalTypefilter=new HashMap<>();
        // For each membership the customer holds, builds a comma-joined list of the codes that
        // rules under that basecode may offer. For example, holding basecode B1 at code G1, with
        // upgrade codes G2 and G3, gives "G2,G3,ThisIsTopVal" for a buy and
        // "G1,G2,G3,ThisIsTopVal" for a renewal.
        if(consumersPremiumArray!=null){
            for (int i=0;i<consumersPremiumArray.size();i++){
                //基础类型
                String currentBasecode=consumersPremiumArray.getJSONObject(i).getString("basecode");
                //会员等级
                String currentCode=consumersPremiumArray.getJSONObject(i).getString("code");
                StringBuilder upCodebuff=new StringBuilder();
                // Only a renewal may offer the same level the customer already holds, so only then
                // is the current code placed first in the list.
                if(act_type.equalsIgnoreCase("2")){
                    upCodebuff.append(currentCode);
                    upCodebuff.append(",");
                }
                //查询该会员的升级会员等级
                List<Map<String, Object>> gradeList = msBuyService.getMembershipTypeGradeByCode(session, currentBasecode, currentCode);
                // Every upgrade grade returned for the held basecode and code adds its up_code to
                // the list, in the order the lookup returns them.
                for(Map<String, Object> grade :gradeList){
                    String upCode= grade.get("up_code").toString();
                    upCodebuff.append(upCode);
                    upCodebuff.append(",");
                }
                //末尾追加ThisIsTopVal标记
                upCodebuff.append("ThisIsTopVal");
                // The trailing comma is removed at once by the substring below. A later entry in
                // the array with the same basecode overwrites the list stored for that basecode.
                upCodebuff.append(",");
                if(upCodebuff.length()>0){
                    String value=upCodebuff.substring(0,upCodebuff.length()-1);
                    renewalTypefilter.put(currentBasecode,value);
                }
            }
        }

        // Rules are grouped by "basecode_code", so several billing rules for one membership level
        // come out as one entry with a rules array. HashMap makes the order of member_list
        // unspecified.
        Map<String,JSONObject> result=new HashMap<>();
        //根据条件筛选购买规则
        JSONArray rulesArray = msBuyService.selectBuyRules(session, jsonparam);
        for (int i = 0; i < rulesArray.size(); i++) {
            JSONObject ruleJson = rulesArray.getJSONObject(i);
            String basecodeStr = ruleJson.getString("basecode");
            String codeStr = ruleJson.getString("code");
            String rule_no= ruleJson.getString("billno");
            // With no held memberships the filter is empty, and every selected rule is kept for
            // both act types.
            if(!renewalTypefilter.isEmpty()){
                if(act_type.equalsIgnoreCase("1")){
                    // For a buy, rules under a basecode the customer does not hold always pass.
                    // Rules under a held basecode pass only if their code is found in that
                    // basecode's list, which is a substring test on the joined string.
                    if(renewalTypefilter.containsKey(basecodeStr)){
                        if(!renewalTypefilter.get(basecodeStr).contains(codeStr)){
                            continue;
                        }
                    }
                }else if(act_type.equalsIgnoreCase("2")){
                    // For a renewal, a rule is kept only if the customer holds its basecode and
                    // its code is found in that basecode's list, so renewal never offers a
                    // membership type the customer lacks.
                    if(!renewalTypefilter.containsKey(basecodeStr)||!renewalTypefilter.get(basecodeStr).contains(codeStr)){
                        continue;
                    }
                }
            }
            String key=basecodeStr.concat("_").concat(codeStr);
            // When this level was already built by an earlier rule, the rule's full details are
            // looked up again by billno and appended to that level's existing rules array.
            if(result.containsKey(key)){
                //规则集合已有相应会员等级时，规则挂在该会员等级
                JSONObject membershipTypeJson=result.get(key);
                if( !membershipTypeJson.containsKey("rules")&&!(membershipTypeJson.get("rules") instanceof JSONArray)){
                    continue;
                }
                JSONArray buyRuleArray = membershipTypeJson.getJSONArray("rules");
                JSONObject buyRuleJson = msBuyService.getMembershipTypeBuyRuleInfoByBillno(session, rule_no);
                if(buyRuleJson!=null){
                    String billno = buyRuleJson.getString("billno");
                    // The rule's billno is also exposed as rule_no, the name submitorder expects
                    // when the client places an order.
                    buyRuleJson.put("rule_no",billno);
                    List<MembershipBuyRulesAwardBean> ruleAwards = msBuyService.getBuyRuleAwardsByRuleNo(session, billno);
                    if(!ruleAwards.isEmpty()){
                        buyRuleJson.put("awards",ruleAwards);
                    }
                    buyRuleArray.add(buyRuleJson);
                }

            }else {
                //根据会员等级新建数组
                JSONObject membershipTypeJson = msBuyService.getMembershipType(session, basecodeStr, codeStr);
                // A new level entry is built only when the membership type exists. It gets the URL
                // path conversion, any equity list and a rules array holding this first rule.
                if(membershipTypeJson!=null){
                    membershipTypeJson = msBuyService.transformUrlPath(session, membershipTypeJson);
                    List<Map<String, Object>> equityList = msBuyService.getMembershipEquityByCode(session, basecodeStr, codeStr);
                    // Equity is skipped when the lookup is empty or its string form is "[null]",
                    // that is, a single null entry.
                    if (!equityList.isEmpty() && !equityList.toString().equalsIgnoreCase("[null]")) {
                        for (Map equity : equityList) {
                            if (equity.containsKey("equity_tag_pic")) {
                                equity = msBuyService.transformUrlPath(session, equity);
                            }
                        }
                        membershipTypeJson.put("equity", equityList);
                    }
                    //添加到规则中
                    JSONObject buyRuleJson = msBuyService.getMembershipTypeBuyRuleInfoByBillno(session, rule_no);
                    // If the rule lookup finds nothing, the level is still stored below but has no
                    // rules key. Later rules for the same key then reach the branch above, which
                    // checks for that key.
                    if (buyRuleJson != null) {
                        String billno = buyRuleJson.getString("billno");
                        JSONArray buyRuleArray = new JSONArray();
                        buyRuleJson.put("rule_no", billno);
                        List<MembershipBuyRulesAwardBean> ruleAwards = msBuyService.getBuyRuleAwardsByRuleNo(session, billno);
                        if (!ruleAwards.isEmpty()) {
                            buyRuleJson.put("awards", ruleAwards);
                        }
                        buyRuleArray.add(buyRuleJson);
                        membershipTypeJson.put("rules", buyRuleArray);
                    }
                }

                // The key is stored even when getMembershipType returned null, so the map entry
                // can hold null.
                result.put(key,membershipTypeJson);
            }
        }
        JSONObject data = new JSONObject();
        // Only the grouped level objects are returned; the "basecode_code" keys are dropped.
        data.put("member_list",result.values());
        return ServiceResponse.buildSuccess(data);
    }

    /**
     * @desc 提交会员购买订单
     * @param session
     * @param jsonparam
     * channel_id
     * cid
     * ctype
     * corp_id
     * mkt_id
     * rule_no 计费规则编号
     * act_type
     * period_type
     * num
     * amount
     * points
     * @return
     * @throws Exception
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse submitorder(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Creates an unpaid order for one purchase rule. It refuses while the customer already has
        // a status "N" order on the channel, checks the client's amount and points against the
        // rule, then stores the order and deducts any points right away.
        checkPara(session,jsonparam);
        String channel_id=getParamWithCheck(jsonparam, "channel_id", true,"");
        String cid=getParamWithCheck(jsonparam, "cid", true,"");
        getParamWithCheck(jsonparam, "ctype", false,"");
        // corp_id and mkt_id fall back to the enterprise config values when the request omits
        // them. Both are then written into the order and the point deduction.
        String corp_id = getParamWithCheck(jsonparam, "corp_id", false,EnterpriseProxy.getInstance().getEnterpriseConfig(session, "corp_id", true, ""));
        String mkt_id = getParamWithCheck(jsonparam, "mkt_id", false,EnterpriseProxy.getInstance().getEnterpriseConfig(session, "mkt_id", true, ""));
        getParamWithCheck(jsonparam, "rule_no", true,"");
        getParamWithCheck(jsonparam, "act_type", true,"");
        getParamWithCheck(jsonparam, "period_type", true,"");
        // These required reads only enforce that the fields are present. checkSubmitOrderParams
        // reads num, amount and points again for the price checks.
        getParamWithCheck(jsonparam, "num", true,1);
        getParamWithCheck(jsonparam, "amount", true,0.0D);
        int points = getParamWithCheck(jsonparam, "points", true,0);
        //最近待支付订单
        JSONObject queryJson = new JSONObject();
        queryJson.put("ent_id",Long.valueOf(session.getEnt_id()));
        queryJson.put("channel_id",channel_id);
        queryJson.put("cid",cid);
        queryJson.put("status","N");
        List<Map<String, Object>> orderList = msBuyService.getOrderList(session, queryJson, null, null);
        // Any unpaid order for the same enterprise, channel and customer blocks a new one,
        // whatever rule it was for, until it is paid or cancelled.
        if(!orderList.isEmpty()){
            return ServiceResponse.buildFailure(session, "10000","当前有未支付订单");
        }
        // The checks run before any write, so a mismatched rule, act type, period or price throws
        // without creating an order.
        JSONObject buyRuleInfo = checkSubmitOrderParams(session, jsonparam);
        JSONObject membershipType = msBuyService.getMembershipType(session, buyRuleInfo.getString("basecode"), buyRuleInfo.getString("code"));
        if (membershipType==null){
            throw new ServiceException("10000","会籍等级信息不存在");
        }
        // give_days from the rule is put into the request before getPeriodDate reads it to work
        // out sta_date and end_date. Because the clone below is made afterwards, the order
        // parameters carry it too.
        jsonparam.put("give_days",buyRuleInfo.get("give_days"));
        JSONObject periodDate = msBuyService.getPeriodDate(jsonparam);
        JSONArray paylist = new JSONArray();
        try {
            //订单信息
            JSONObject param = (JSONObject) jsonparam.clone();
            param.put("description",buyRuleInfo.getString("description"));
            param.put("basecode",buyRuleInfo.getString("basecode"));
            param.put("base_name",membershipType.getString("base_name"));
            param.put("code",buyRuleInfo.getString("code"));
            param.put("name",membershipType.getString("name"));
            param.put("sta_date",periodDate.getString("sta_date"));
            param.put("end_date",periodDate.getString("end_date"));
            param.put("corp_id",corp_id);
            param.put("mkt_id",mkt_id);
            MembershipOrderBean order = msBuyService.applyMembershipOrder(session, param);
            // Points are deducted only when the request's points value is above zero at two
            // decimals. Otherwise the order is stored with no payment row until orderdone.
            if(PrecisionUtils.doubleCompare(points,0.0D,2)>0){
                //写入订单支付
                JSONObject pay = new JSONObject();
                // A points payment is always row 0 with pay type "01". cancelorder and the
                // reversal below look for this "01" pay type to give points back.
                pay.put("order_no",Long.valueOf(order.getPh_key()));
                pay.put("channel_id",channel_id);
                pay.put("paycode","01");
                pay.put("paytype","01");
                pay.put("payname","积分兑换");
                pay.put("rowno",0);
                //积分抵扣
                JSONObject payparam=(JSONObject) jsonparam.clone();
                payparam.put("memo","会籍购买扣减");
                payparam.put("order_no",Long.valueOf(order.getPh_key()));
                payparam.put("corp_id",corp_id);
                payparam.put("mkt_id",mkt_id);
                // The transaction number and amount recorded on the payment come from the point
                // log returned by the deduction, not from the request.
                JSONObject log = msBuyService.usePoint(session, payparam);
                pay.put("transaction_id",log.get("trans_no"));
                pay.put("amount",log.get("amount"));
                pay.put("accntlog",log);
                // The payment joins paylist before it is saved. If the save fails, the catch block
                // still reverses the points already deducted.
                paylist.add(pay);
                msBuyService.saveMembershipOrderPay(session, pay);
            }
            JSONObject data = new JSONObject();
            data.put("order_no",Long.valueOf(order.getPh_key()));
            return ServiceResponse.buildSuccess(data);
        }catch (Exception e){
            //回滚积分支付
            if(paylist.size()>0){
                for(int i=0;i<paylist.size(); i++){
                    JSONObject pay = paylist.getJSONObject(i);
                    if(pay.getString("paytype").equalsIgnoreCase("01")){
                        msBuyService.reverseOrderPay(session, pay);
                    }
                }
            }
            throw new ServiceException("50000",e.getMessage());
        }
    }

    /**
     * Looks up the rule by rule_no and requires the request's act_type and period_type to match
     * the rule, case-insensitively. When the rule's sale_amount is above zero, amount must equal
     * sale_amount × num at two decimals, for example 29.9 × 2 = 59.8. When sale_point is above
     * zero, points must equal sale_point × num, for example 100 × 3 = 300. A zero price or zero
     * point cost skips its check, and num falls back to 0 when absent. It returns the rule so
     * submitorder can reuse its basecode, code, description and give_days.
     */
    private JSONObject checkSubmitOrderParams(ServiceSession session, JSONObject jsonparam) throws Exception {
        //执行业务逻辑
        JSONObject buyRuleInfo = msBuyService.getMembershipTypeBuyRuleInfoByBillno(session,getParamWithCheck(jsonparam, "rule_no", true,""));
        // A missing rule ends the submit here, before any price check.
        if(buyRuleInfo==null){
            throw new ServiceException("10000","购买会籍信息不存在");
        }
        if(!buyRuleInfo.getString("act_type").equalsIgnoreCase(getParamWithCheck(jsonparam, "act_type", true,""))){
            throw new ServiceException("10000","操作类型不匹配");
        }
        if(!buyRuleInfo.getString("period_type").equalsIgnoreCase(getParamWithCheck(jsonparam, "period_type", true,""))){
            throw new ServiceException("10000","会籍期数不匹配");
        }
        int num = getParamWithCheck(jsonparam, "num", true,0);
        double amount = getParamWithCheck(jsonparam, "amount", true,0.0D);
        int points = getParamWithCheck(jsonparam, "points", true,0);
        Double sale_amount = buyRuleInfo.getDouble("sale_amount");
        Integer sale_point = buyRuleInfo.getInteger("sale_point");
        // Amount and points are checked on their own terms, so a rule can charge money, points,
        // both or neither.
        if(PrecisionUtils.doubleCompare(sale_amount,0.0D,2)>0){
            //订单金额
            double total_amount = PrecisionUtils.mul(sale_amount, num);
            if(PrecisionUtils.doubleCompare(amount,total_amount,2)!=0){
                throw new ServiceException("10000","支付金额异常");
            }
        }
        if(PrecisionUtils.doubleCompare(sale_point.intValue(),0.0D,2)>0){
            //积分费用
            double total_point = PrecisionUtils.mul(sale_point.intValue(), num);
            if(PrecisionUtils.doubleCompare(points,total_point,2)!=0){
                throw new ServiceException("10000","扣减积分额异常");
            }
        }
        return buyRuleInfo;
    }


    /**
     * Confirms payment of an order from the outside payment result. It checks the order's state
     * and the paid amount, grants the membership on a buy, records the payment row, tags the
     * customer and marks the order paid. It then gives awards and publishes a purchase event, all
     * within one transaction that rolls back on any Exception.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public ServiceResponse orderdone(ServiceSession session, JSONObject jsonparam) throws Exception {
        FMybatisTemplate storage = (FMybatisTemplate) getStorageOperations();
        checkPara(session,jsonparam);
        String channel_id=getParamWithCheck(jsonparam, "channel_id", true,"");
        String order_no=getParamWithCheck(jsonparam, "order_no", true,"");
        String paycode=getParamWithCheck(jsonparam, "paycode", true,"");
        String payname= getParamWithCheck(jsonparam, "payname", true,"");
        String out_trade_no=getParamWithCheck(jsonparam, "out_trade_no", true,"");
        getParamWithCheck(jsonparam, "merchantid", false,"");
        long total_fee=getParamWithCheck(jsonparam, "total_fee", true,0L);
        String gh_state=getParamWithCheck(jsonparam, "gh_state", false,"");
        MembershipOrderBean order = msBuyService.getMembershipOrderByOrderno(session, order_no);
        if(order==null){
            return ServiceResponse.buildFailure(session,"10000","订单不存在");
        }
        // Cancelled and refunded orders cannot be completed. An order already at "Y" returns the
        // same data as a first success, so a repeated payment notice does not grant, tag or award
        // twice.
        if(order.getStatus().equalsIgnoreCase("C")){
            return ServiceResponse.buildFailure(session,"10000","订单已取消");
        }
        if(order.getStatus().equalsIgnoreCase("T")){
            return ServiceResponse.buildFailure(session,"10000","订单已退款");
        }
        if(order.getStatus().equalsIgnoreCase("Y")){
            JSONObject data = new JSONObject();
            data.put("orderno",Long.valueOf(order.getPh_key()));
            data.put("basecode",order.getBasecode());
            data.put("code",order.getCode());
            data.put("exp_date",order.getExp_date());
            return ServiceResponse.buildSuccess(data);
        }
        double pay_amount=0.0D;
        // total_fee is in cents: 1990 becomes 19.9, which must equal the order amount at four
        // decimals. A total_fee of zero or less skips the check and records a payment of 0.0.
        if(total_fee>0){
            //金额转换为元
            pay_amount = PrecisionUtils.div(total_fee, 100.0);
            if(PrecisionUtils.doubleCompare(pay_amount, order.getAmount().doubleValue(),4)!=0){
                return ServiceResponse.buildFailure(session, "10000","订单支付金额不合法");
            }
        }
        // The existing payment rows are read before the new one is added, so their count becomes
        // the new row number. After a points payment at row 0, the outside payment takes row 1.
        List<MembershipOrdersPayBean> pays = msBuyService.getMembershipOrderPays(session, order_no);
        try {
            // Only a buy (act type "1") inserts a new membership record here. A renewal relies on
            // the later update by enterprise, customer, basecode and code to move the dates on an
            // existing record.
            if("1".equals(order.getAct_type())){
                // 购买时保存会员会籍
                saveMemberCidDet(session,jsonparam,order);
            }
            JSONObject pay = new JSONObject();
            pay.put("order_no",Long.valueOf(order.getPh_key()));
            pay.put("channel_id",channel_id);
            pay.put("paycode",paycode);
            // The pay type is set to the pay code, so an outside payment uses "01" only when its
            // paycode is "01".
            pay.put("paytype",paycode);
            pay.put("payname",payname);
            pay.put("rowno",pays.size());
            pay.put("transaction_id",out_trade_no);
            pay.put("amount",Double.valueOf(pay_amount));
            msBuyService.saveMembershipOrderPay(session, pay);
            //标记用户
            JSONObject param = new JSONObject();
            param.put("channel_id", getParamWithCheck(jsonparam, "channel_id", true, ""));
            param.put("cid",order.getCid());
            param.put("basecode",order.getBasecode());
            param.put("code",order.getCode());
            param.put("sta_date",order.getSta_date());
            param.put("end_date",order.getExp_date());
            param.put("order_no",Long.valueOf(order.getPh_key()));
            // The tags are built from the order's own period and level, not from the request.
            ServiceResponse response = membershipTagsService.setCustTags(session, param);
            // If tagging fails, the membership record is marked sendStatus "-1" and the call
            // throws with the tagging service's code and data. The order then stays unpaid, and no
            // awards or event follow.
            if(!response.getReturncode().equalsIgnoreCase(ServiceResponse.SUCCESS)){
                // 修改用户打标状态
                Criteria cri = Criteria.where("ent_id").is(session.getEnt_id())
                        .and("cid").is(order.getCid())
                        .and("basecode").is(order.getBasecode())
                        .and("code").is(order.getCode());
                Query qur = new Query(cri);//定义查询条件
                Update upt=new Update();
                upt.set("sendStatus","-1");
                storage.update(qur, upt,MembershipCidDetBean.class);
                ServiceLogs.debuglog(session, this.getClass().getSimpleName(),"会员会籍打标失败"+response.getData().toString() , System.currentTimeMillis(),true);
                throw new ServiceException(response.getReturncode(),response.getData().toString());
            }
            // On success the membership record is marked sendStatus "1", and its dates are set
            // from the order. For a renewal this update is what extends the existing membership.
            Criteria cri = Criteria.where("ent_id").is(session.getEnt_id())
                    .and("cid").is(order.getCid())
                    .and("basecode").is(order.getBasecode())
                    .and("code").is(order.getCode());
            Query qur = new Query(cri);//定义查询条件
            Update upt=new Update();
            upt.set("sendStatus","1");
            upt.set("sta_date",order.getSta_date());
            upt.set("exp_date",order.getExp_date());
            storage.update(qur, upt,MembershipCidDetBean.class);
            ServiceLogs.debuglog(session, this.getClass().getSimpleName(),"会员会籍打标成功" , System.currentTimeMillis(),false);
            // The order is marked "Y" with the payment time and gh_state only after tagging
            // succeeds. That keeps the "already paid" shortcut above from hiding a failed tagging.
            Update uptorderdone = new Update();
            uptorderdone.set("gh_state",gh_state);
            uptorderdone.set("pay_time",new Date());
            uptorderdone.set("status","Y");
            msBuyService.updateOrderByOrderNo(session, order_no, uptorderdone);
            // Awards come after the status change, inside the same transaction, so an award
            // failure turns into the "50000" exception below.
            msBuyService.giveCustOrderAwards(session, order);
            // The purchase event is published only when a Spring context is available. Without one
            // the order still completes, but no event is sent.
            ApplicationContext ac = SpringBeanFactory.getContext();
            //用于查询通知
            if(ac!=null) {
                MSBuyEventData msBuyEventData = new MSBuyEventData(order);
                MSBuyEvent msBuyEvent = new MSBuyEvent(msBuyEventData);
                ac.publishEvent(msBuyEvent);
            }
            JSONObject data = new JSONObject();
            data.put("orderno",Long.valueOf(order.getPh_key()));
            data.put("basecode",order.getBasecode());
            data.put("code",order.getCode());
            data.put("exp_date",order.getExp_date());
            return ServiceResponse.buildSuccess(data);
        }catch (Exception e){
            throw new ServiceException("50000",e.getMessage());
        }
    }

    //取消未支付订单
    @Override
    public ServiceResponse cancelorder(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Cancels an unpaid order, looked up by channel, order number and customer together. An
        // order that is already cancelled returns success again, while paid or refunded orders are
        // refused.
        checkPara(session,jsonparam);
        String channel_id=getParamWithCheck(jsonparam, "channel_id", true,"");
        String order_no=getParamWithCheck(jsonparam, "order_no", true,"");
        String cid=getParamWithCheck(jsonparam, "cid", true, "");
        MembershipOrderBean order = msBuyService.getOrderInfo(session, channel_id, order_no, cid);
        JSONObject data = new JSONObject();
        data.put("order_no",order_no);
        if(order==null){
            return ServiceResponse.buildFailure(session,"10000","订单不存在");
        }
        // Each status test uses exact case, while orderdone's tests ignore case.
        if(order.getStatus().equals("C")){
            return ServiceResponse.buildSuccess(data);
        }
        if(order.getStatus().equals("Y")){
            return ServiceResponse.buildFailure(session,"10000","订单已付款");
        }
        if(order.getStatus().equals("T")){
            return ServiceResponse.buildFailure(session,"10000","订单已退款");
        }
        //回滚提交时的积分支付
        for (MembershipOrdersPayBean pay : msBuyService.getMembershipOrderPays(session, order_no)) {
            // Only "01" points payments are reversed. Each reversal gets a point log rebuilt from
            // the stored payment, with its transaction number, amount and original timestamp, and
            // trans_type "02" with op "04".
            if (pay.getPaytype().equalsIgnoreCase("01")) {
                JSONObject log = new JSONObject();
                log.put("cid", order.getCid());
                log.put("trans_type", "02");
                log.put("trans_no", pay.getTransaction_id());
                log.put("occur_channel", order.getChannel_id());
                log.put("order_no", order_no);
                log.put("occur_date", pay.getPh_timestamp());
                log.put("group_id", MembershipConstant.CustAccntGroup.Point);
                log.put("type_id", "0101");
                log.put("amount", pay.getAmount());
                log.put("op", "04");
                JSONObject reverse = new JSONObject();
                reverse.put("paytype", pay.getPaytype());
                reverse.put("order_no", order_no);
                reverse.put("transaction_id", pay.getTransaction_id());
                reverse.put("accntlog", log);
                msBuyService.reverseOrderPay(session, reverse);
            }
        }
        //取消订单
        Update upt = new Update();
        upt.set("cancel_time",new Date());
        upt.set("status","C");
        // The status goes to "C" only after every point reversal has returned. If a reversal
        // throws, the order stays unpaid and can be cancelled again.
        msBuyService.updateOrderByOrderNo(session, order_no, upt);
        return ServiceResponse.buildSuccess(data);
    }

    /**
     * Pages the customer's orders on one channel, optionally narrowed to a basecode and code. The
     * list is left out of the response when empty, and total_results is always a string.
     */
    @Override
    public ServiceResponse getorderlist(ServiceSession session, JSONObject jsonparam) throws Exception {
        checkPara(session,jsonparam);
        String channel_id=getParamWithCheck(jsonparam, "channel_id", true,"");
        String cid=getParamWithCheck(jsonparam, "cid", true, "");
        int page_no = getParamWithCheck(jsonparam, "page_no", true,1);
        int page_size = getParamWithCheck(jsonparam, "page_size", true,10);
        String basecode = getParamWithCheck(jsonparam, "basecode", false, "");
        String code = getParamWithCheck(jsonparam, "code", false, "");
        JSONObject param = new JSONObject();
        param.put("ent_id",Long.valueOf(session.getEnt_id()));
        param.put("channel_id",channel_id);
        param.put("cid",cid);
        if(!StringUtils.isEmpty(basecode)){
            param.put("basecode",basecode);
        }
        if(!StringUtils.isEmpty(code)){
            param.put("code",code);
        }
        StringBuffer total = new StringBuffer();
        RowBounds rowBounds=null;
        // page_no is 1-based: page 3 of size 10 gives offset 20 and limit 10. A page_no below 1
        // leaves rowBounds null for getOrderList.
        if(page_no >= 1){
            rowBounds = new RowBounds((page_no - 1) * page_size, page_size);
        }
        List<Map<String, Object>> list = msBuyService.getOrderList(session,param,rowBounds,total);
        JSONObject data = new JSONObject();
        if(!list.isEmpty()) {
            data.put("order", list);
        }
        // getOrderList receives the total buffer. When the buffer comes back empty, the response
        // reports "0".
        if(total.length() > 0){
            data.put("total_results",total.toString());
        }else{
            data.put("total_results","0");
        }
        return ServiceResponse.buildSuccess(data);
    }

    /**
     * 保存会员购买会籍
     * @param session
     * @param jsonparam
     * @param order
     * @throws Exception
     */
    private void saveMemberCidDet(ServiceSession session, JSONObject jsonparam, MembershipOrderBean order) throws Exception {
        // Inserts a new membership record for a bought order with sendStatus "0", which orderdone
        // later sets to "1" or "-1" after tagging. The order's sta_date and exp_date must be
        // "yyyy-MM-dd" strings, or parse throws and the payment confirmation fails.
        MembershipCidDetBean membershipCidDetBean = new MembershipCidDetBean();
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        String order_no=getParamWithCheck(jsonparam, "order_no", true,"");
        membershipCidDetBean.setPh_key(UniqueID.getUniqueID());
        membershipCidDetBean.setCid(order.getCid());
        membershipCidDetBean.setBasecode(order.getBasecode());
        membershipCidDetBean.setCode(order.getCode());
        membershipCidDetBean.setBase_name(order.getBase_name());
        membershipCidDetBean.setName(order.getName());
        // The order number recorded is the one from the request, which orderdone used to load this
        // order.
        membershipCidDetBean.setLast_order_billno(order_no);
        membershipCidDetBean.setLast_order_date(order.getPay_time());
        membershipCidDetBean.setPh_timestamp(new Date());
        membershipCidDetBean.setSendStatus("0");
        membershipCidDetBean.setLast_order_type(order.getAct_type());
        membershipCidDetBean.setSta_date(sf.parse(order.getSta_date()));
        membershipCidDetBean.setExp_date(sf.parse(order.getExp_date()));
        membershipCidDetBean.setEnt_id(session.getEnt_id());
        FMybatisTemplate storage = (FMybatisTemplate) getStorageOperations();
        storage.insert(membershipCidDetBean);
    }
}
