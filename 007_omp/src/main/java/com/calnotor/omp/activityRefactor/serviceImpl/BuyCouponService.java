/*
 * Handles activity coupon purchases and gift exchanges: it matches members to activities, turns
 * orders into account-change logs, sends those logs to remote account, stock and payment services,
 * and then completes, cancels or refunds orders and writes the member activity log. Each account
 * call builds an AccountLogBean and wraps it as accntloglist. createReverseData renames the same
 * log into a cust_accnt_reverses payload, which is queued through activityExeService.senddeal when
 * the call throws. Order-status writes only match the expected old status, so a concurrent change
 * updates zero rows and raises an error. doCancelOrder runs the cancel path: status check, pay
 * query, stock and points release, status update, account reversal, log, and quota return.
 */
package com.calnotor.omp.activityRefactor.serviceImpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.GlobParaEnt;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omc.accnt.AccountLogBean;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.activity.component.ActivityConstant;
import com.calnotor.omp.activity.entity.ActivityCustBean;
import com.calnotor.omp.activity.entity.ActivityCustLogBean;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;
import com.calnotor.omp.activityRefactor.dto.ActivityCreateOrderArgs;
import com.calnotor.omp.activityRefactor.service.IActivityAssembleOrderService;
import com.calnotor.omp.activityRefactor.service.IActivityCacheOperateService;
import com.calnotor.omp.activityRefactor.service.IActivityDefService;
import com.calnotor.omp.activityRefactor.service.IActivityErrOrderService;
import com.calnotor.omp.activityRefactor.service.IActivityExeService;
import com.calnotor.omp.activityRefactor.service.IActivityJoinLimitService;
import com.calnotor.omp.activityRefactor.service.IActivityOrderService;
import com.calnotor.omp.activityRefactor.service.IActivityToMqService;
import com.calnotor.omp.activityRefactor.service.IBuyCouponService;
import com.calnotor.omp.activityRefactor.utils.ConstantsUtils;
import com.github.pagehelper.Page;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.session.RowBounds;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Spring bean whose only held state is the injected collaborators and the public wechat_state, so
 * every operation works from its arguments, the storage template and remote calls.
 */
@Service
public class BuyCouponService extends BasicComponent implements IBuyCouponService {

    /**
     * Static log that the anonymous Runnable inside addCoupon can reach; other methods also log
     * through the inherited getLogger().
     */
    private static final Log logger = LogFactory.getLog(BuyCouponService.class);
    /**
     * Queues asynchronous reversal payloads through senddeal on every rollback path, and updates
     * activity counts for uptActivityNum.
     */
    @Autowired
    IActivityExeService activityExeService;
    @Autowired
    GlobParaEnt globparaent;
    /**
     * Releases locked stock when a point debit fails in subPoint, and loads the activity with its
     * join limits in needToDoneAssemble.
     */
    @Autowired
    IActivityDefService activityDefService;
    /**
     * Collaborator whose uptOrderStatus is called with a null old status by doDone and insertLog;
     * it is separate from this class's own conditional uptOrderStatus.
     */
    @Autowired
    IActivityOrderService activityOrderService;
    /**
     * Tracks per-member join chances, group-buy membership and the daily quota; it is called on
     * failed debits, on cancellations and while forming groups.
     */
    @Autowired
    IActivityJoinLimitService activityJoinLimitService;
    /**
     * Message-queue sender that is the retry path when the asynchronous coupon grant in addCoupon
     * throws.
     */
    @Autowired
    IActivityToMqService activityToMqService;
    /**
     * Maintains the assemble_status of group-buy orders (G, Y, X, C, J in this class), group end
     * dates and the group success messages.
     */
    @Autowired
    IActivityAssembleOrderService activityAssembleOrderService;
    /**
     * Receives orders whose payment completed after they had already been cancelled (status C in
     * doDone).
     */
    @Autowired
    IActivityErrOrderService activityErrOrderService;
    /**
     * Sorted-set cache operations on order_refund_list_key (cancelCouponing) and
     * activity_to_cancel_order_key (uptOrderStatus).
     */
    @Autowired
    IActivityCacheOperateService activityCacheOperateService;
    /**
     * Exposed directly and through the accessor pair; the payment queries in this class take their
     * state value from each order's gh_state, not from this field.
     */
    public String wechat_state;
    
    /**
     * 获取 wechat_state
     *
     * @return wechat_state wechat_state
     */
    public String getWechat_state() {
        return wechat_state;
    }

    /**
     * 设置  wechat_state
     * 
     * @param wechat_state
     */
    public void setWechat_state(String wechat_state) {
        this.wechat_state = wechat_state;
    }

    /**
     * 判断会员是否符合某活动规则
     *
     * @param session      cid:会员卡号 label：会员标签 ctype:会员类型 ent_id:企业号 event_id:活动ID
     * @param cid
     * @param ctype
     * @param label
     * @param channel_id
     * @param event_id
     * @return 返回true:符合该活动 返回false:不是该活动的会员
     */

    @Override
    public boolean matchCust(ServiceSession session, String cid, String ctype, String label, String channel_id, String event_id)
            throws Exception {
        // The label may arrive as JSON array text or as a single plain tag; if parsing throws, the
        // raw string is kept in its place.
        Object object;
        try {
            object = JSON.parse(label);
        } catch (Exception e) {
            object = label;
        }
        Criteria criterialabel = new Criteria();
        // Only an array expands into an in-list of tags; any other parsed value, such as a number
        // or a JSON string, falls through to matching the raw label text.
        if (object instanceof JSONArray) {
            JSONArray taglist = (JSONArray) object;
            // A rule row whose label is "%" acts as a wildcard, so it matches a member of any tag.
            criterialabel = new Criteria().orOperator(Criteria.where("label").is("%"), Criteria.where("label").in(taglist));
        } else {
            criterialabel = new Criteria().orOperator(Criteria.where("label").is("%"), Criteria.where("label").in(label));
        }

        // cid and type use the same wildcard pattern; for example, a row with cid "%", type "02"
        // and label "%" matches every member of type 02.
        Criteria criteriacid = new Criteria().orOperator(Criteria.where("cid").is("%"), Criteria.where("cid").is(cid));
        Criteria criteriatype = new Criteria().orOperator(Criteria.where("type").is("%"), Criteria.where("type").is(ctype));

        // The three or-groups are joined with AND, so each of cid, type and label must match
        // either by value or by wildcard.
        criteriacid = criteriacid.andOperator(criteriatype, criterialabel);

        // Rules are restricted to the given event, to rows with nsta 2021, and to the session's
        // enterprise.
        Criteria criteria = Criteria.where("event_id").is(event_id).and("nsta").is(2021).and("ent_id").is(session.getEnt_id());

        criteria = criteria.andOperator(criteriacid);
        Query query = new Query(criteria);
        FMybatisTemplate storage = (FMybatisTemplate) getStorageOperations();
        List<ActivityCustBean> activitycust = storage.select(query, ActivityCustBean.class);

        // Spring's isEmpty on an Object only catches null (it compares against an empty string),
        // so the size test handles an empty list; one matching rule row is enough to return true.
        if (StringUtils.isEmpty(activitycust) || activitycust.size() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * 根据兑换单号查询订单状态
     *
     * @param session      ent_id:企业号
     * @param exchangebillno
     */
    @Override
    public String doChekcOrdersStatus(ServiceSession session, String exchangebillno) {
        // Looks the order up by exchange bill number within the session's enterprise only; channel
        // and nsta are not filtered here.
        Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("exchangebillno").is(exchangebillno);
        Query query = new Query(criteria);
        List<ActivityOrdersBean> result = null;

        result = this.getStorageOperations().select(query, ActivityOrdersBean.class);
        // When several rows match, the first row's status is used; when none match, "N" is
        // returned, so a missing order reads the same as an order with status N.
        if (result != null && result.size() > 0) {
            return result.get(0).getOrder_status();
        } else {
            return "N";
        }

    }

    /**
     * 拷贝活动信息到购券日志
     *
     * @param activity
     * @param log
     */
    @Override
    public void copyActToLog(ActivityDefBean activity, ActivityCustLogBean log) {
        // Copies only the coupon and event description fields; the order-side fields come from
        // copyOrderTolog, and inslog calls this method first.
        log.setCoupon_name(activity.getCoupon_name());
        log.setCoupon_type_code(activity.getCoupon_type_code());
        log.setCoupon_type_name(activity.getCoupon_type_name());
        log.setEvent_id(activity.getEvent_id());
        log.setEvent_type_code(activity.getEvent_type_code());
        log.setEvent_type_name(activity.getEvent_type_name());
        log.setGroup_id(activity.getGroup_id());
    }

    /**
     * 根据门店查找对应城市
     *
     * @param mktid
     * @return result
     */
    @Override
    public String getcity(String mktid, ServiceSession session) {
        // Every failure path yields "" (a non-success code, an empty mktconfig list or any
        // exception), so callers cannot tell a missing city from a failed call.
        String result = "";

        JSONObject param = new JSONObject();
        param.put("ent_id", session.getEnt_id());
        param.put("mktid", mktid);
        try {
            // Synchronous call to omp.work.getmktconfig with the enterprise and store id.
            ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session, "omp.work.getmktconfig", param.toJSONString());
            if (resp.getReturncode().equals(ServiceResponse.SUCCESS)) {
                JSONArray arr = ((JSONObject) resp.getData()).getJSONArray("mktconfig");
                if (arr.size() > 0) {
                    // Only the first configuration entry's city is read.
                    result = arr.getJSONObject(0).getString("city");
                } else {
                    result = "";
                }
            } else {
                result = "";
            }
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * 判断是否有组合券 若有则会返回组合券下的细分账户
     *
     * @param session
     * @param jsonparam
     * @return result
     * @输入 jsonparam:订单信息 session:sesison
     */
    @Override
    public JSONObject doCheckReverseComb(ServiceSession session, JSONObject jsonparam) throws Exception {
        // 返回
        JSONObject result = new JSONObject();
        Map<String, Object> map = new HashMapCase();
        map.put("event_id", jsonparam.get("event_id"));
        map.put("tid", jsonparam.get("combcouponcode"));
        map.put("ent_id", session.getEnt_id());
        // The raw MyBatis session is used because the order-detail query is a named statement, not
        // a criteria query.
        SqlSessionTemplate db = this.getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
        // 有订单号时查询订单明细，计算单张成本
        if (!StringUtils.isEmpty(jsonparam.get("orderno"))) {
            map.clear();
            map.put("ent_id", session.getEnt_id());
            map.put("cid", jsonparam.getString("cid"));
            map.put("order_no", jsonparam.getLong("orderno"));
            // map is replaced by the query result; when no detail row exists the method returns
            // null rather than a JSONObject, so callers must handle null.
            map = (Map<String, Object>) db.selectOne("select_activityorderdetail", map);
            if (map == null || map.size() == 0) {
                return null;
            }
            // Plain double division, so a num of 0 produces Infinity or NaN rather than throwing.
            result.put("cost_point",
                    Double.parseDouble(map.get("points").toString()) / Double.parseDouble(map.get("num").toString()));
            result.put("cost_amount",
                    Double.parseDouble(map.get("amount").toString()) / Double.parseDouble(map.get("num").toString()));

        }

        // 查询有无组合券，有则返回组合券下的细分账户
        JSONObject json = new JSONObject();
        // The combined-coupon lookup runs whether or not an order number was given.
        json.put("combcouponcode", jsonparam.get("combcouponcode"));
        json.put("cid", jsonparam.getString("cid"));
        json.put("event_id", jsonparam.get("event_id"));

        ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session, "omp.activity.getCombAccntReated", json.toJSONString());

        // On a non-success return code no exception is raised; the result then holds only the cost
        // fields, or is empty when there was no order number.
        if (resp.getReturncode().equals(ServiceResponse.SUCCESS)) {
            JSONObject accountdata = (JSONObject) resp.getData();
            result.put("accountlist", accountdata.getJSONArray("accountlist"));
            result.put("exp_date", accountdata.getString("exp_date"));
            result.put("canreturn", accountdata.getString("canreturn"));
            result.put("combcouponcode", accountdata.getString("combcouponcode"));
            result.put("combcouponcode_name", accountdata.getString("combcouponcode_name"));
        }

        return result;
    }

    /**
     * 根据订单信息创建账户更新日志
     *
     * @param session
     * @param orders
     * @param activity
     * @param accnttype
     * @param memo
     * @return 返回日志
     */
    @Override
    public AccountLogBean createAccntLogFromOrder(ServiceSession session, ActivityOrdersBean orders, ActivityDefBean activity, String accnttype, String memo,
            String original_billno, String billno, String operator) {
        // An accnttype matching none of the branches leaves the amount at 0 and transtype, type_id
        // and group_id null, while the common fields below are still filled.
        double amt = 0.0;
        String type_id = null;
        String group_id = null;
        String transtype = null;
        AccountLogBean accntlog = new AccountLogBean();
        // The accounting operation code is looked up by the order's event type code in
        // ConstantsUtils' table.
        String op = ConstantsUtils.getActivityAccntOp().get(orders.getEvent_type_code());

        // accnttype is compared case-insensitively; POINT debits the order's points against the
        // activity's points type and group with transtype 02.
        if (accnttype.equalsIgnoreCase("POINT")) {
            amt = orders.getPoints();
            type_id = activity.getPoints_type_id();
            group_id = activity.getPoints_group_id();
            transtype = "02";
        } else if (accnttype.equalsIgnoreCase("COUPON")) {
            // For promotion type 03 the coupon amount is derived from points divided by face
            // value, passed through doubleConvert (for example 500 points at face value 100 gives
            // 5); otherwise it is num times face value, so 3 at 20 gives 60.
            if ("03".equalsIgnoreCase(activity.getPromotion_type_code())) {
                amt = PrecisionUtils.doubleConvert(PrecisionUtils.div(orders.getPoints(), activity.getFacevalue()), 0, 0);
            } else {
                amt = PrecisionUtils.mul(orders.getNum(), activity.getFacevalue());
            }

            type_id = orders.getCoupon_type_code();
            group_id = activity.getGroup_id();
            // The sign picks the transaction type: a non-negative amount gives 01, and a negative
            // product such as -3 × 20 = -60 gives 02.
            if (amt >= 0) {
                transtype = "01";
            } else {
                transtype = "02";
            }
            // 自定义科目类型
            if (ConstantsUtils.isYinzuo() && !StringUtils.isEmpty(activity.getPoints_group_id()) && "07".equals(activity.getPoints_group_id())) {
                accntlog.setOtinfo3(activity.getPoints_group_id());
            }
        } else if (accnttype.equalsIgnoreCase("CANCELCOUPON")) {
            type_id = orders.getCoupon_type_code();
            group_id = activity.getGroup_id();
            transtype = "08";
            // CANCELCOUPON needs a non-null group_id. Group 08 always books -1; other groups book
            // the negative of a single face value, for example -20 at face value 20, and this is
            // not multiplied by num.
            if (group_id.equalsIgnoreCase("08")) {
                amt = -1;
            } else {
                amt = -1 * activity.getFacevalue();
            }
        } else if (accnttype.equalsIgnoreCase("CANCELING")) {
            type_id = orders.getCoupon_type_code();
            group_id = activity.getGroup_id();
            transtype = "09";
            if (group_id.equalsIgnoreCase("08")) {
                amt = -1;
            } else {
                amt = 0;
            }
        } else if (accnttype.equalsIgnoreCase("CANCELREVERSE")) {
            type_id = orders.getCoupon_type_code();
            group_id = activity.getGroup_id();
            transtype = "10";
            if (group_id.equalsIgnoreCase("08")) {
                amt = -1;
            } else {
                amt = 0;
            }
        }

        accntlog.setOccur_op(op);
        accntlog.setTranstype(transtype);
        accntlog.setCid(orders.getCid());
        accntlog.setAmount(amt);
        accntlog.setType_id(type_id);
        accntlog.setEnt_id(session.getEnt_id());
        accntlog.setGroup_id(group_id);
        accntlog.setOccur_buid(orders.getMarket());
        accntlog.setOccur_channel(orders.getChannel_id());
        accntlog.setOccur_corp(orders.getCorp());
        accntlog.setOccur_date(new Date());
        // Each log gets a fresh transaction id, which createReverseData copies as trans_no so that
        // a reversal points at this exact log.
        accntlog.setTrans_id(UniqueID.getUniqueID());
        accntlog.setOccur_invno(orders.getInvno());// 小票号
        accntlog.setOccur_term(orders.getTerm());// 终端号
        // An explicit billno takes precedence over the order key as the work number.
        if (!StringUtils.isEmpty(billno)) {
            accntlog.setOccur_workno(billno);// 系统单号
        } else {
            accntlog.setOccur_workno(String.valueOf(orders.getPh_key()));// 系统单号
        }
        // The operator is recorded as user when given; otherwise the order's channel id is used.
        if (!StringUtils.isEmpty(operator)) {
            accntlog.setUser_id(operator);
        } else {
            accntlog.setUser_id(orders.getChannel_id());
        }
        // The ERP sale number is preferred as the order number, with the order key as the
        // fallback.
        if (!StringUtils.isEmpty(orders.getSaleno())) {
            accntlog.setOccur_orderno(orders.getSaleno());// ERP订单号
        } else {
            accntlog.setOccur_orderno(String.valueOf(orders.getPh_key()));// 系统单号
        }
        // Whenever the order has an event id, get_evt_id is set here for every account type, not
        // only COUPON.
        if (!StringUtils.isEmpty(orders.getEvent_id()))
         {
            accntlog.setGet_evt_id(String.valueOf(orders.getEvent_id()));
        }

        // COUPON logs carry cost amount and points, zxrate and the get_evt fields. Every other
        // type carries evt_id and evt_scd instead, and CANCELCOUPON also negates the costs, so
        // amount 50 becomes -50.
        if (accnttype.equalsIgnoreCase("COUPON")) {
            accntlog.setCost_amount(orders.getAmount());// 成本金额
            accntlog.setCost_point(orders.getPoints());// 成本积分
            accntlog.setZxrate(activity.getZxrate());// 折现率
            accntlog.setGet_evt_id(String.valueOf(orders.getEvent_id()));
            accntlog.setGet_evt_scd(activity.getTpid());
        } else {
            if (accnttype.equalsIgnoreCase("CANCELCOUPON")) {
                accntlog.setCost_amount(orders.getAmount() * -1);// 成本金额
                accntlog.setCost_point(orders.getPoints() * -1);// 成本积分
            }
            accntlog.setEvt_id(String.valueOf(orders.getEvent_id()));
            accntlog.setEvt_scd(activity.getTpid());
        }

        // Defaults of dealtype "0" and accnt_no "0"; cancelCoupon and cancelCouponing overwrite
        // accnt_no after this method returns.
        accntlog.setDealtype("0");
        accntlog.setAccnt_no("0");
        accntlog.setIssue_date(DateUtils.gettoday()); // 发行日期
        accntlog.setMemo(memo);
        // The original bill number travels as occur_sourceorderno and becomes original_billno in
        // the reverse payload.
        accntlog.setOccur_sourceorderno(original_billno);
        return accntlog;
    }

    /**
     * 取omw调用路径
     *
     * @param ent_id
     * @param urlkey
     * @return
     */
    @Override
    public String getPointUrl(long ent_id, String urlkey) {
        // Returns urlkey unchanged and ignores ent_id, so callers effectively pass service method
        // names such as omp.activity.usepoint straight through.
        return urlkey;
    }

    /**
     * 扣减积分 创建更新账户账户日志 调用omw 扣减积分
     *
     * @param session
     * @param channel_id 渠道
     * @param order
     * @param activity
     * @param memo
     * @param original_billno
     * @param billno
     * @return 返回回滚数据
     */
    @Override
    public JSONObject subPoint(ServiceSession session, String channel_id, ActivityOrdersBean order, ActivityDefBean activity, String memo,
            String original_billno, String billno, String operator, boolean cancelLockStock) throws Exception {
        // Builds a POINT debit log; blank billno and operator fall back to the order key and the
        // channel id.
        AccountLogBean log = createAccntLogFromOrder(session, order, activity, "POINT", memo, original_billno, billno, operator); // 创建更新账户日志
        JSONObject jsonaccnt = new JSONObject();
        JSONArray logs = new JSONArray();
        logs.add(log);
        jsonaccnt.put("channel_id", channel_id);
        jsonaccnt.put("accntloglist", logs);
        String Url = getPointUrl(session.getEnt_id(), "omp.activity.usepoint");
        // The reverse payload is built before the call, so it exists in the catch block and can
        // also be returned for later rollback by the caller.
        JSONObject reverseData = createReverseData(log); // 回滚积分
        try {
            // A successful debit returns reverseData so the caller can undo it if a later step
            // fails.
            RestClientUtils.getRestUtils().sendRequest(session, Url, jsonaccnt.toJSONString(), "subPoint->");

            // 如果异常则进行回滚
        } catch (Exception e) {
            // 本地回滚，异步回滚
            activityJoinLimitService.returnActivityChance(activity, order.getCid(), (int) order.getNum());
            // After the member's join chance for order num is returned, the point reversal is
            // queued through senddeal instead of being called inline.
            activityExeService.senddeal(session, "omp.activity.usepoint.reverse",
                    getPointUrl(session.getEnt_id(), "omp.activity.usepoint.reverse"), reverseData);
            // 是否进行解锁库存
            if (cancelLockStock) {
                // Stock is released only when the caller asks for it through cancelLockStock.
                activityDefService.cancelLockStock(session, order);
            }
            // Any failure, whatever its type, is rethrown as ServiceException 10000 carrying only
            // the original message.
            throw new ServiceException("10000", e.getMessage());
        }

        return reverseData;

    }

    /**
     * 给用户加券
     *
     * @param session
     * @param channel_id
     * @param order
     * @param activity
     * @param memo
     * @param rtndata
     * @throws Exception
     * @输入 session:sesison order:订单 activity:活动 memo:备注 rtndata:消息体
     */
    @Override
    public JSONObject addCoupon(ServiceSession session, String channel_id, ActivityOrdersBean order, ActivityDefBean activity, String memo, JSONObject rtndata,
            String original_billno, String billno, String operator) throws Exception
    {
        
        // Builds a COUPON grant log; its amount and transtype follow the promotion type and sign
        // rules of createAccntLogFromOrder.
        AccountLogBean log = createAccntLogFromOrder(session, order, activity, "COUPON", memo, original_billno, billno, operator);
        JSONObject jsonaccnt = new JSONObject();
        JSONArray logs = new JSONArray();
        logs.add(log);
        jsonaccnt.put("channel_id", channel_id);
        jsonaccnt.put("accntloglist", logs);
        String Url = "omp.activity.coupon";
        JSONObject reverseData = createReverseData(log);
        if (rtndata == null)
        {
            rtndata = new JSONObject();
        }
       
        // Records the order key and the outgoing log list before the asynchronous grant starts.
        this.getLogger().info("addCoupon="+order.getPh_key()+"logs="+logs);
       
        //异步执行加券
        Thread thread=new Thread(new Runnable() {
            
            @Override
            public void run() {
                try {
                    // Runs on a newly created thread, so exceptions here never reach addCoupon's
                    // caller; they only trigger the retry path below.
                    ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "omp.activity.coupon", jsonaccnt.toJSONString(), "addCoupon->");
                    // The grant result is only logged; nothing is written back to rtndata or to
                    // the order.
                    logger.info("得到券" +response.getData());
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        // This is a retry through the message queue. If queueing also fails, the
                        // paid order goes back to processing (W), where proceaddcoupon grants it.
                        activityToMqService.sendMessage(session, "omp.activity.coupon", "omp.activity.coupon",  "RETRYADDCOUPON","ADDCOUPON",jsonaccnt);//重新加券
                    
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        // The fallback update matches only while the order is still Y; otherwise
                        // its ServiceException ends the thread uncaught.
                        uptOrderStatus(session.getEnt_id(), order.getChannel_id(), String.valueOf(order.getPh_key()), "Y", "W", null, order.getEvent_id());//加券失败，待处理
                    }
                }
            }
        });
           
        // Returns reverseData right after starting the thread, so callers such as doDone log the
        // order as complete before the coupon is granted.
        thread.start();
       
        return reverseData;
    }

    /**
     * 消费券
     *
     * @param session
     * @param channel_id 渠道
     * @param order
     * @param activity
     * @param memo
     * @param rtndata
     * @throws Exception
     */
    @Override
    public JSONObject cancelCoupon(ServiceSession session, String channel_id, ActivityOrdersBean order, ActivityDefBean activity, String memo, JSONObject rtndata,
            String original_billno, String accntno, Boolean isDebug) throws Exception {
        // A null billno and operator make the work number the order key and the user the channel
        // id.
        AccountLogBean log = createAccntLogFromOrder(session, order, activity, "CANCELCOUPON", memo, original_billno, null, null);
        // Replaces the default "0" so the consumption targets the specific coupon account.
        log.setAccnt_no(accntno);
        JSONObject jsonaccnt = new JSONObject();
        JSONArray logs = new JSONArray();
        logs.add(log);
        jsonaccnt.put("channel_id", channel_id);
        jsonaccnt.put("accntloglist", logs);
        String Url = "omp.activity.coupon";
        JSONObject reverseData = createReverseData(log);// 失败则回滚
        if (rtndata == null) {
            rtndata = new JSONObject();
        }
        try {

            // The response data is handed back through rtndata under "coupon", so callers pass an
            // object to receive it.
            ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, Url, jsonaccnt.toJSONString(), "cancelCoupon->");
            rtndata.put("coupon", response.getData());

            this.getLogger().info("response=" + response.getData());
            this.getLogger().info("response=" + response);
            // The debug flag throws only after a successful call, which drives the reversal path
            // even though the consumption went through.
            if (isDebug) {
                throw new Exception("DEBUG EXCEPTION!");
            }
        } catch (Exception e) {
            // Queues the coupon reversal, with the service key and the URL given as the same
            // string.
            activityExeService.senddeal(session, "omp.activity.coupon.reverse", "omp.activity.coupon.reverse", reverseData);
            throw new ServiceException("10000", e.getMessage());
        }

        return reverseData;

    }

    /**
     * 消费券-退货部分（先更新消费负数）
     *
     * @param session
     * @param channel_id 渠道
     * @param order
     * @param activity
     * @param memo
     * @param rtndata
     * @throws Exception
     */
    @Override
    public JSONObject cancelCouponing(ServiceSession session, String channel_id, ActivityOrdersBean order, ActivityDefBean activity, String memo, JSONObject rtndata,
            String original_billno, String accntno, boolean isRollback, boolean isDebug) throws Exception {
        // The placeholder bean is replaced on both branches below.
        AccountLogBean log=new AccountLogBean();
        // The cache key joins account, order key and enterprise, for example "A100_123_9".
        String key=accntno+"_"+order.getPh_key()+"_"+activity.getEnt_id();
        // Rollback removes the key from the refund sorted set and books CANCELREVERSE; the forward
        // step adds the key scored with the current millisecond time and books CANCELING. Both
        // cache changes happen before the remote call, so a failed call leaves the cache already
        // changed.
        if(isRollback) {
            log = createAccntLogFromOrder(session, order, activity, "CANCELREVERSE", memo, original_billno, null, null);
            activityCacheOperateService.zrem("order_refund_list_key",key);//修改退款流水状态
        }else {
            activityCacheOperateService.zadd("order_refund_list_key", new Date().getTime(), key);//修改退款流水状态
            log = createAccntLogFromOrder(session, order, activity, "CANCELING", memo, original_billno, null, null);
        }
        
        log.setAccnt_no(accntno);
        JSONObject jsonaccnt = new JSONObject();
        JSONArray logs = new JSONArray();
        logs.add(log);
        jsonaccnt.put("channel_id", channel_id);
        jsonaccnt.put("accntloglist", logs);
        String Url = "omp.activity.coupon";
        JSONObject reverseData = createReverseData(log);// 失败则回滚
        if (rtndata == null) {
            rtndata = new JSONObject();
        }
        try {

            // The request is tagged "cancelCoupon->" in the client, the same tag as cancelCoupon.
            ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, Url, jsonaccnt.toJSONString(), "cancelCoupon->");
            rtndata.put("coupon", response.getData());

            if (isDebug) {
                throw new Exception("DEBUG EXCEPTION!");
            }
        } catch (Exception e) {
            activityExeService.senddeal(session, "omp.activity.coupon.reverse", "omp.activity.coupon.reverse", reverseData);
            throw new ServiceException("10000", e.getMessage());
        }

        return reverseData;

    }

    /**
     * 把 getKey 的值移到 putKey 下
     *
     * @param jo
     * @param getKey
     * @param putKey
     */
    private void setisnull(JSONObject jo, String getKey, String putKey) {
        // When getKey is absent nothing is written, so putKey stays absent too.
        if (jo.containsKey(getKey)) {
            jo.put(putKey, jo.get(getKey));
            jo.remove(getKey);
        }
    }

    /**
     * 根据日志深拷贝reverseData
     *
     * @param log
     * @return 返回reverseData
     */
    @Override
    public JSONObject createReverseData(AccountLogBean log) {
        JSONObject result = new JSONObject();

        JSONArray arr = new JSONArray();
        // Converts the bean into a field map, then renames the fields to the reverse service's
        // names; for example, trans_id becomes trans_no and occur_channel becomes channel_id.
        JSONObject jo = (JSONObject) JSON.toJSON(log);
        setisnull(jo, "occur_op", "op");
        setisnull(jo, "eff_date", "min_date");
        setisnull(jo, "exp_date", "max_date");
        setisnull(jo, "occur_corp", "corp_id");
        setisnull(jo, "occur_buid", "bu_id");
        setisnull(jo, "occur_term", "term_id");
        setisnull(jo, "user_id", "term_operator");
        setisnull(jo, "occur_invno", "inv_no");
        setisnull(jo, "occur_orderno", "order_no");
        setisnull(jo, "occur_workno", "work_no");
        setisnull(jo, "transtype", "trans_type");
        setisnull(jo, "occur_billid", "billid");
        setisnull(jo, "trans_id", "trans_no");
        setisnull(jo, "get_evt_id", "getevtid");
        setisnull(jo, "get_evt_scd", "getevtscd");
        setisnull(jo, "get_rule_id", "getruleid");
        setisnull(jo, "occur_sourceorderno", "original_billno");
        setisnull(jo, "occur_channel", "channel_id");

        // The reverse payload always holds exactly one entry.
        arr.add(jo);
        result.put("cust_accnt_reverses", arr);

        // The top-level fields come from the bean's getters, so trans_id stays un-renamed here
        // while the entry carries trans_no; addPoint overwrites both when it swaps the transaction
        // id.
        result.put("channel_id", log.getOccur_channel());
        result.put("order_no", log.getOccur_orderno());
        result.put("op", log.getOccur_op());
        result.put("group_id", log.getGroup_id());
        result.put("trans_id", log.getTrans_id());

        return result;
    }

    // 锁定库存
    @Override
    public String updatestock(ServiceSession session, JSONObject reversePoint, ActivityOrdersBean orders, long qty, long lockqty, String transid)
            throws Exception {
        // Orders with market "0" skip the remote lock and return "0" as the fulfilling market.
        if (!orders.getMarket().equals("0")) {
            JSONObject jsonpara = new JSONObject();
            jsonpara.put("ent_id", session.getEnt_id());
            jsonpara.put("mktid", orders.getMarket());
            jsonpara.put("billno", orders.getPh_key());
            jsonpara.put("gbid", orders.getCoupon_type_code());
            jsonpara.put("qty", qty);
            jsonpara.put("lockqty", lockqty);
            jsonpara.put("transid", transid);
            try {
                ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "pshop.work.lockstock", jsonpara.toJSONString());
                String returncode = response.getReturncode();
                // A non-success code becomes a ServiceException, which the catch below rewraps so
                // that only its message survives.
                if (!ServiceResponse.SUCCESS.equals(returncode)) {
                    throw new ServiceException("10000", "{0}", new Object[] { response.getData() });
                }
                JSONObject data = (JSONObject) response.getData();
                // Returns the fact_market reported by the stock service, passing the order's own
                // market as the default argument.
                return getParamWithCheck(data, "fact_market", false, orders.getMarket());

            } catch (Exception e) {

                throw new ServiceException("10000", e.getMessage());
            }
        } else {
            return orders.getMarket();
        }
    }

    // 生成账户日志
    @Override
    public AccountLogBean CancelAccntLogFromOrder(ServiceSession session, ActivityOrdersBean orders, ActivityDefBean activity, String accnttype, String memo) {
        // Mirror of createAccntLogFromOrder for cancellations, with the transaction types swapped:
        // POINT books 01 and COUPON books 02. Types other than POINT and COUPON leave the amount 0
        // and the type fields null.
        double amt = 0.0;
        String type_id = null;
        String group_id = null;
        String transtype = null;
        AccountLogBean accntlog = new AccountLogBean();
        String op = ConstantsUtils.getActivityAccntOp().get(orders.getEvent_type_code());

        if (accnttype.equalsIgnoreCase("POINT")) {
            amt = orders.getPoints();
            type_id = activity.getPoints_type_id();
            group_id = activity.getPoints_group_id();
            transtype = "01";
        } else if (accnttype.equalsIgnoreCase("COUPON")) {
            // COUPON always uses num times face value here; the promotion type 03 points-based
            // count does not apply.
            amt = PrecisionUtils.mul(orders.getNum(), activity.getFacevalue());
            type_id = orders.getCoupon_type_code();
            group_id = activity.getGroup_id();
            transtype = "02";
        }

        accntlog.setOccur_op(op);
        accntlog.setTranstype(transtype);
        accntlog.setCid(orders.getCid());
        accntlog.setAmount(amt);
        accntlog.setType_id(type_id);
        accntlog.setEnt_id(session.getEnt_id());
        accntlog.setGroup_id(group_id);
        accntlog.setOccur_buid(orders.getMarket());
        accntlog.setOccur_channel(orders.getChannel_id());
        accntlog.setOccur_corp(orders.getCorp());
        accntlog.setOccur_date(new Date());
        accntlog.setTrans_id(UniqueID.getUniqueID());
        accntlog.setOccur_invno(orders.getInvno());// 小票号
        accntlog.setOccur_term(orders.getTerm());// 终端号
        // The work number is always the order key, and no billno override is accepted.
        accntlog.setOccur_workno(String.valueOf(orders.getPh_key()));// 系统单号
        // Order numbers get a "Q" prefix, so sale number S88 becomes QS88 and order key 123
        // becomes Q123; this keeps them distinct from the forward log's order number.
        if (!StringUtils.isEmpty(orders.getSaleno())) {
            accntlog.setOccur_orderno("Q".concat(orders.getSaleno()));// ERP订单号
        } else {
            accntlog.setOccur_orderno("Q".concat(String.valueOf(orders.getPh_key())));// 系统单号
        }
        if (accnttype.equalsIgnoreCase("COUPON")) {
            accntlog.setCost_amount(orders.getAmount());// 成本金额
            accntlog.setCost_point(orders.getPoints());// 成本积分
            accntlog.setZxrate(activity.getZxrate());// 折现率
            accntlog.setGet_evt_id(String.valueOf(orders.getEvent_id()));
            accntlog.setGet_evt_scd(activity.getTpid());
        } else {
            accntlog.setEvt_id(String.valueOf(orders.getEvent_id()));
            accntlog.setEvt_scd(activity.getTpid());
        }

        accntlog.setDealtype("0");
        accntlog.setAccnt_no("0");
        accntlog.setIssue_date(DateUtils.gettoday()); // 发行日期
        accntlog.setMemo(memo);
        return accntlog;
    }

    @Override
    public JSONObject addPoint(ServiceSession session, String channel_id, ActivityOrdersBean order, ActivityDefBean activity, String memo) throws Exception {
        // The log carries no user_id because CancelAccntLogFromOrder never sets one.
        AccountLogBean log = CancelAccntLogFromOrder(session, order, activity, "POINT", memo); // 创建取消账户日志
        JSONObject jsonaccnt = new JSONObject();
        JSONArray logs = new JSONArray();
        logs.add(log);
        jsonaccnt.put("channel_id", channel_id);
        jsonaccnt.put("accntloglist", logs);
        String Url = getPointUrl(session.getEnt_id(), "omp.activity.usepoint");
        JSONObject reverseData = createReverseData(log); // 撤消回滚
        // Under isYinzuo, event type 8 is undone by queueing a reversal tied to the buy-back
        // transaction, and every other event type is reversed by work number. Outside isYinzuo,
        // the POINT log with transtype 01 is posted to omp.activity.usepoint.
        if (ConstantsUtils.isYinzuo()) // 撤销采用一单一反方式
        {
            try {
                if ("8".equals(order.getEvent_type_code())) {
                    JSONObject obj = new JSONObject();
                    obj.put("event_id", order.getEvent_id());
                    obj.put("cid", order.getCid());
                    String method = "omp.activity.logtrans";
                    // Fetches the transaction report for this event and member through
                    // omp.activity.logtrans.
                    ServiceResponse huigohq = RestClientUtils.getRestUtils().sendRequest(session, method, obj.toJSONString());
                    JSONObject hqData = (JSONObject) huigohq.getData();
                    JSONArray hqArr = hqData.getJSONArray("report");
                    // With no report rows, the reversal keeps the freshly generated transaction
                    // id.
                    if (hqArr != null && hqArr.size() > 0) {
                        // 获取回购确认后的流水号
                        String transid = hqArr.getJSONObject(0).getString("trans_id");
                        // 回滚时候直接使用该操作流水号
                        JSONArray jsonArray = reverseData.getJSONArray("cust_accnt_reverses");
                        reverseData.remove("trans_id");
                        reverseData.put("trans_id", transid);
                        if (jsonArray != null && jsonArray.size() > 0) {
                            // Every reverse entry's trans_no is replaced with the reported id, so
                            // the reversal targets that earlier transaction.
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject json = jsonArray.getJSONObject(i);
                                json.remove("trans_no");
                                json.put("trans_no", transid);
                            }
                        }
                    }
                    // For event type 8 the reversal is queued on the success path too; it is the
                    // mechanism that returns the points.
                    activityExeService.senddeal(session, "omp.activity.usepoint.reverse", getPointUrl(session.getEnt_id(), "omp.activity.usepoint.reverse"),
                            reverseData);
                } else {
                    // Reverses by the log's work number (the order key), group, operation and
                    // occurrence date.
                    this.reverseByOrderno(session, channel_id, log.getOccur_workno(), log.getGroup_id(), log.getOccur_op(), log.getOccur_date());
                }
            } catch (Exception e) {
                // Any failure in this branch queues reverseData, including a trans id already
                // swapped above, and rethrows as ServiceException 10000.
                activityExeService.senddeal(session, "omp.activity.usepoint.reverse", getPointUrl(session.getEnt_id(), "omp.activity.usepoint.reverse"),
                        reverseData);
                throw new ServiceException("10000", e.getMessage());
            }
        } else {
            try {

                ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, Url, jsonaccnt.toJSONString(), "addPoint->");
                String returncode = response.getReturncode();

                response.getData();
                if (returncode.equals(0)) {
                    System.out.println(returncode);
                }

                // 如果异常则进行回滚
            } catch (Exception e) {
                // A failed point credit queues the reverse payload and rethrows as
                // ServiceException 10000.
                activityExeService.senddeal(session, "omp.activity.usepoint.reverse", getPointUrl(session.getEnt_id(), "omp.activity.usepoint.reverse"),
                        reverseData);
                throw new ServiceException("10000", e.getMessage());
            }
        }
        return reverseData;

    }

    // 加积分
    @Override
    public JSONObject addCancelPoint(ServiceSession session, String channel_id, ActivityOrdersBean order, ActivityDefBean activity, String memo,
            String operator) throws Exception {
        // Builds the cancellation POINT log (transtype 01, "Q"-prefixed order number) for the
        // order's points.
        AccountLogBean log = CancelAccntLogFromOrder(session, order, activity, "POINT", memo); // 创建取消账户日志
        // Fills the user that CancelAccntLogFromOrder leaves unset: the operator when given,
        // otherwise the channel.
        if (!StringUtils.isEmpty(operator)) {
            log.setUser_id(operator);
        } else {
            log.setUser_id(channel_id);
        }
        JSONObject jsonaccnt = new JSONObject();
        JSONArray logs = new JSONArray();
        logs.add(log);
        jsonaccnt.put("channel_id", channel_id);
        jsonaccnt.put("accntloglist", logs);
        String Url = getPointUrl(session.getEnt_id(), "omp.activity.usepoint");
        JSONObject reverseData = createReverseData(log); // 撤消回滚
        try {
            // isYinzuo reverses the original entries by order key instead of posting a credit log;
            // other setups post the credit to omp.activity.usepoint.
            if (ConstantsUtils.isYinzuo()) // 区分撤销方式
            {
                this.getLogger().info("addCancelPoint.jsonaccnt=" + jsonaccnt.toJSONString());
                this.reverseByOrderno(session, channel_id, log.getOccur_workno(), log.getGroup_id(), log.getOccur_op(), log.getOccur_date());
                // 取消调用撤销账户
            } else {
                ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, Url, jsonaccnt.toJSONString(), "addPoint->");
                String returncode = response.getReturncode();
                if (returncode.equals(0)) {
                    System.out.println(returncode);
                }
            }

            // 如果异常则进行回滚
        } catch (Exception e) {
            // Either path queues the reverse payload on failure and rethrows as ServiceException
            // 10000.
            activityExeService.senddeal(session, "omp.activity.usepoint.reverse", getPointUrl(session.getEnt_id(), "omp.activity.usepoint.reverse"),
                    reverseData);
            throw new ServiceException("10000", e.getMessage());
        }
        return reverseData;

    }

    @Override
    public void doDone(ServiceSession session, String channel, ActivityOrdersBean orders) throws Exception {
        // checkStatus true means an activity whose nsta is not 2021 is treated as missing and
        // raises an error.
        ActivityDefBean activity = getActivityDef(session.getEnt_id(), orders.getEvent_id(), true);
        if (activity == null) {
            throw new ServiceException("10000", "{0} 活动不存在", new Object[] { orders.getEvent_id() });
        }
        // Branches are tried in order. Non-group-buy orders already Y return; group-buy orders
        // with assemble status Y return; status C records an error order and returns; F or E
        // throws. Anything else is completed. For example, a group-buy order with status Y and
        // assemble status G goes on, skips the payment update, is marked assembled and gets its
        // coupon.
        if (activity.getAssemble_num() == 0 && orders.getOrder_status().equalsIgnoreCase("Y")) {
            // 非拼团活动 并且 已经支付了，则不需要调拨
            return;
        } else if (activity.getAssemble_num() > 0 && orders.getAssemble_status() != null
                && orders.getAssemble_status().equalsIgnoreCase("Y"))
        {
            // 拼团活动 并且 已经调拨了，则不需要重复调拨
            return;
        } else if (orders.getOrder_status().equalsIgnoreCase("C")) {
            // 记录错单
            activityErrOrderService.recordActivityErrOrdersBean(orders.getEnt_id(), orders.getPh_key(), orders.getEvent_id());

            // The cancelled order is logged as JSON together with the current time.
            ServiceLogs.debuglog(this.getClass().getSimpleName() + "订单已取消", "回调成功过 但是orders已经取消了 " + JSON.toJSONString(orders), new Date().getTime());
            return;
        } else if (orders.getOrder_status().equalsIgnoreCase("F")
                || orders.getOrder_status().equalsIgnoreCase("E"))
        {
            // 订单已退款
            throw new ServiceException("10000", "订单已退款");
        } else {
            // The update passes a null old status.
            if (!orders.getOrder_status().equals("Y")) {
                // 1.支付成功
                activityOrderService.uptOrderStatus(session.getEnt_id(), orders.getChannel_id(), String.valueOf(orders.getPh_key()), null, "Y",
                        orders.getEvent_id());
            }
            // 2.拼团成功
            if (activity.getAssemble_num() > 0) {
                // Group-buy orders move to assemble status Y from their current one.
                activityAssembleOrderService.uptOrderAssembleStatus(session.getEnt_id(), orders.getChannel_id(), String.valueOf(orders.getPh_key()),
                        orders.getAssemble_status(), "Y", orders.getEvent_id());
            }
            // 3.给用户加券
            JSONObject couponrtn = new JSONObject();
            // The grant runs asynchronously, so the "paid" log below is written without waiting
            // for the coupon.
            addCoupon(session, channel, orders, activity, "买券", couponrtn, null, null, null);

            logger.info("donedone orders.getPh_key() 买券支付完成" + orders.getPh_key());
            // Writes log trans "1" with the "买券支付完成" memo, the same label insertLog uses for a
            // completed purchase.
            inslog("1", orders, activity, "买券支付完成");
        }
    }

    @Override
    public void copyOrderTolog(ActivityOrdersBean orders, ActivityCustLogBean log) {
        // The log's market is taken from the order's oldMarket, not its market; the event id comes
        // from copyActToLog instead.
        log.setEnt_id(orders.getEnt_id());
        log.setChannel_id(orders.getChannel_id());
        log.setCid(orders.getCid());
        log.setNum(orders.getNum());
        log.setCusttype(orders.getCusttype());
        log.setPoints(orders.getPoints());
        log.setAmount(orders.getAmount());
        log.setOrder_no(orders.getPh_key());
        log.setTerm(orders.getTerm());
        log.setCorp(orders.getCorp());
        log.setMarket(orders.getOldMarket());
        log.setInvno(orders.getInvno());
        log.setTerm(orders.getTerm());
        log.setSaleno(orders.getSaleno());
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void inslog(String trans, ActivityOrdersBean order, ActivityDefBean activity, String memo) {
        // Activity fields are copied first and order fields second, so the order-side values win
        // where both set something.
        ActivityCustLogBean log = new ActivityCustLogBean();
        copyActToLog(activity, log);
        copyOrderTolog(order, log);
        log.setTrans(trans);
        // Activity logs written here always use trans_type 01 with both transaction ids 0;
        // insertactivitycustlog lets the caller choose these.
        log.setTrans_type("01");
        log.setTrans_id(0L);
        log.setTrans_id2(0L);
        log.setMemo(memo);
        inslog(log);

    }

    @Override
    public void inslog(String trans, ActivityOrdersBean order, ActivityDefBean activity, String memo, String accnt_no) {
        ActivityCustLogBean log = new ActivityCustLogBean();
        copyActToLog(activity, log);
        copyOrderTolog(order, log);
        // Same log as the four-argument overload, except that the coupon account number is
        // recorded.
        log.setAccnt_no(accnt_no);
        log.setTrans(trans);
        log.setTrans_type("01");
        log.setTrans_id(0L);
        log.setTrans_id2(0L);
        log.setMemo(memo);
        inslog(log);

    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void inslog(ActivityCustLogBean log) {
        // The key and timestamp are always reassigned, overwriting anything the caller set.
        FMybatisTemplate storage = (FMybatisTemplate) getStorageOperations();
        log.setPh_key(UniqueID.getUniqueID());
        log.setPh_timestamp(new Date());
        storage.insert(log);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void insertactivitycustlog(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Builds a purchase log entirely from request JSON instead of from order and activity
        // beans.
        FMybatisTemplate storage = (FMybatisTemplate) getStorageOperations();

        try {// 添加购券日志
            ActivityCustLogBean log = new ActivityCustLogBean();
            log.setPh_key(UniqueID.getUniqueID());
            log.setPh_timestamp(new Date());
            log.setChannel_id(jsonparam.getString("channel_id"));
            log.setCusttype(jsonparam.getString("custtype"));
            log.setCid(jsonparam.getString("cid"));
            log.setCoupon_name(jsonparam.getString("coupon_name"));
            log.setCoupon_type_code(jsonparam.getString("coupon_type_code"));
            log.setCoupon_type_name(jsonparam.getString("coupon_type_name"));
            log.setEvent_type_code(jsonparam.getString("event_type_code"));
            log.setEvent_type_name(jsonparam.getString("event_type_name"));
            log.setNum(jsonparam.getLong("num"));
            log.setAmount(jsonparam.getLong("amount"));
            log.setPoints(jsonparam.getLong("points"));
            log.setTrans(jsonparam.getString("trans"));
            log.setEnt_id(session.getEnt_id());
            log.setEvent_id(jsonparam.getLong("event_id"));
            log.setOrder_no(jsonparam.getLong("order_no"));
            log.setMemo(jsonparam.getString("memo"));
            log.setTrans_type(jsonparam.getString("trans_type"));
            // Optional fields are set only when present and non-empty; otherwise the bean keeps
            // its own default.
            if (!StringUtils.isEmpty(jsonparam.get("trans_id"))) {
                log.setTrans_id(jsonparam.getLong("trans_id"));
            }
            if (!StringUtils.isEmpty(jsonparam.get("trans_id2"))) {
                log.setTrans_id2(jsonparam.getLong("trans_id2"));
            }
            // The group comes from the request key "groupid".
            log.setGroup_id(jsonparam.getString("groupid"));
            if (!StringUtils.isEmpty(jsonparam.get("corp"))) {
                log.setCorp(jsonparam.getString("corp"));
            }
            if (!StringUtils.isEmpty(jsonparam.get("market"))) {
                log.setMarket(jsonparam.getString("market"));
            }
            if (!StringUtils.isEmpty(jsonparam.get("term"))) {
                log.setTerm(jsonparam.getString("term"));
            }
            if (!StringUtils.isEmpty(jsonparam.get("invno"))) {
                log.setInvno(jsonparam.getLong("invno"));
            }
            if (!StringUtils.isEmpty(jsonparam.get("saleno"))) {
                log.setSaleno(jsonparam.getString("saleno"));
            }
            // Inserts one row; the finally block calls destroy on the template whether the insert
            // succeeds or throws.
            storage.insert(log);

        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
    }

    @Override
    public int getDelayDay(ServiceSession session) {
        // Reads the enterprise parameter ddays, so "3" gives 3; a missing or empty value gives 0,
        // and non-numeric text throws NumberFormatException from parseInt.
        int ret = 0;
        long entid = session.getEnt_id();
        String str = GlobParaEnt.getvalue(entid, "ddays");
        if (!StringUtils.isEmpty(str)) {
            ret = Integer.parseInt(str);
        }

        return ret;
    }

    @Override
    public ActivityOrdersBean getOrder(long ent_id, String channel_id, String order_no) {
        // Matches on channel, nsta 2021, enterprise and the order key (given as text); selectOne
        // yields null when nothing matches, and callers check for that.
        Criteria criteria = Criteria.where("channel_id").is(channel_id).and("nsta").is(2021).and("ent_id").is(ent_id).and("ph_key")
                .is(order_no);
        Query query = new Query(criteria);

        FMybatisTemplate storage = null;
        storage = (FMybatisTemplate) getStorageOperations();
        return storage.selectOne(query, ActivityOrdersBean.class);
    }

    @Override
    public ActivityDefBean getActivityDef(long ent_id, long event_id, boolean checkStatus) {
        // Cancellation paths pass false so they still find activities that are no longer at nsta
        // 2021; doDone and doDoneGift pass true.
        Criteria cr = Criteria.where("event_id").is(event_id).and("ent_id").is(ent_id);
        if (checkStatus) {
            cr.and("nsta").is(2021);
        }
        Query qu = new Query(cr);
        FMybatisTemplate storage = (FMybatisTemplate) getStorageOperations();

        return storage.selectOne(qu, ActivityDefBean.class);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void cancelOrderStatus(long ent_id, String cancel_by, String cancel_remark, String cancel_source, String channel_id, String order_no, String oldstatus,
            String newstatus) {
        // Conditional update: it only matches while the order still has oldstatus, so a concurrent
        // change leaves zero rows and triggers the exception below.
        Criteria criteria = Criteria.where("channel_id").is(channel_id).and("nsta").is(2021).and("ent_id").is(ent_id).and("ph_key")
                .is(order_no).and("order_status").is(oldstatus);
        Query query = new Query(criteria);
        FMybatisTemplate storage = (FMybatisTemplate) getStorageOperations();

        Update upt = new Update();
        upt.set("cancel_remark", cancel_remark);
        upt.set("post_date", new Date());
        upt.set("order_status", newstatus);

        long rows = storage.update(query, upt, ActivityOrdersBean.class);
        // The exception propagates out of the REQUIRED transaction, so writes made earlier in the
        // same transaction roll back with it.
        if (rows < 1) {
            throw new ServiceException("10000", "更新订单状态失败：订单已变动,请刷新后重试!");
        }
    }

    @Override
    public List<Map<String, Object>> doQuery(String queryid, Object param, RowBounds rowBounds, StringBuffer total) {
        // Runs a named MyBatis query, either unpaged or paged, and releases the template in
        // finally.
        FMybatisTemplate storage = null;
        try {
            // 获取查询模版
            storage = this.getStorageOperations(FMybatisTemplate.class);
            SqlSessionTemplate db = storage.getSqlSessionTemplate();
            // Unpaged, the total is the list size. Paged, the total comes from the Page object,
            // which assumes a paging interceptor built the result. The count is appended, so
            // callers pass an empty buffer.
            if (rowBounds == null) {
                List<Map<String, Object>> list = db.selectList(queryid, param);
                if (total != null) {
                    total.append(list.size());
                }
                return list;
            } else {
                List<Map<String, Object>> list = db.selectList(queryid, param, rowBounds);
                if (total != null) {
                    total.append(((Page) list).getTotal());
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
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void doCancelOrder(ServiceSession session, long ent_id, String cancel_by, String cancel_remark, String cancel_source, String channel_id, String order_no,
            String neworderstatus, String operator) throws Exception {
        // 取出订单信息
        ActivityOrdersBean order = this.getOrder(ent_id, channel_id, order_no);
        // Set on the reversal step below: "2" for gift exchanges, "3" otherwise.
        String trans = null;
        if (order == null) {
            throw new ServiceException("10000", "{0} 订单不存在 ", new Object[] { order_no });
        }
        // 已取消
        if (order.getOrder_status().equalsIgnoreCase("C")
                && "C".equalsIgnoreCase(neworderstatus)) {
            return;
        }
        else if (((order.getOrder_status().equalsIgnoreCase("F")
                || order.getOrder_status().equalsIgnoreCase("T"))
                && "C".equalsIgnoreCase(neworderstatus)))
        {
            return;
        }
        // 1.获取活动信息
        ActivityDefBean activity = this.getActivityDef(ent_id, order.getEvent_id(), false);
        // 2.状态检测
        this.checkOrder(neworderstatus, order);
        // Event type 6 skips the payment query; every other type checks first whether payment
        // actually went through.
        if (!order.getEvent_type_code().equals("6")) {
            // 查询支付状态，已支付则走完成流程
            String payStatus = checkPayStatus(order);
            logger.info("payStatus=" + order.getPh_key() + " " + payStatus);
            // Paid orders are completed instead of cancelled (doDoneGift for event type 8, doDone
            // otherwise); FAIL stops without changes; IGNORE continues with the cancellation.
            if (payStatus.equalsIgnoreCase(PAYSTATUS.SUCC)) {

                if (order.getEvent_type_code().equals("8")) {
                    this.doDoneGift(session, channel_id, order);
                } else {
                    this.doDone(session, channel_id, order);
                }
                return;
            } else if (payStatus.equalsIgnoreCase(PAYSTATUS.FAIL)) {
                return;
            }
        }
        // 3.退款
        this.cancelByOrderno(session, ent_id, channel_id, order_no, operator);
        // 4.更新订单状态
        if (activity.getAssemble_num() > 0 && order.getAmount() == 0) {
            this.cancelOrderStatus(ent_id, cancel_by, cancel_remark, cancel_source, channel_id, order_no, order.getOrder_status(),
                    "F");
        } else {
            this.cancelOrderStatus(ent_id, cancel_by, cancel_remark, cancel_source, channel_id, order_no, order.getOrder_status(), neworderstatus);
        }
        // 5.回退账户并写日志
        if (order.getEvent_type_code().equals("6") || order.getEvent_type_code().equals("7")
                || order.getEvent_type_code().equals("8")) {
            if ((("1".equalsIgnoreCase(order.getExchage_mode()) || "4".equalsIgnoreCase(order.getExchage_mode()))
                    && !"G".equalsIgnoreCase(order.getOrder_status())))
            {
                this.reverseByOrderno(session, ent_id, channel_id, order_no);
            }
            if ("2".equalsIgnoreCase(order.getExchage_mode()) && !"M".equalsIgnoreCase(order.getOrder_status())) {
                this.reverseByOrderno(session, ent_id, channel_id, order_no);
            }
            trans = "2";
        } else {
            if (!"N".equalsIgnoreCase(order.getOrder_status())) {
                this.reverseByOrderno(session, ent_id, channel_id, order_no);
            }
            trans = "3";
        }
        // The log memo is the display name of the new status from ActivityConstant.
        String memo = ActivityConstant.OrderStatusName.get(neworderstatus);
        inslog(trans, order, activity, memo);
        // Quota goes back only for non-group-buy orders; group-buy orders move to assemble status
        // C when free and to J when paid.
        if (activity.getAssemble_num() == 0) {
            activityJoinLimitService.refundAndReturnActivityChance(activity, order);
        } else if (order.getAmount() == 0) {
            activityAssembleOrderService.uptOrderAssembleStatus(session.getEnt_id(), order.getChannel_id(), String.valueOf(order.getPh_key()),
                    order.getAssemble_status(), "C", order.getEvent_id());
        } else {
            activityAssembleOrderService.uptOrderAssembleStatus(session.getEnt_id(), order.getChannel_id(), String.valueOf(order.getPh_key()),
                    order.getAssemble_status(), "J", order.getEvent_id());
        }

    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void checkOrder(String neworderstatus, ActivityOrdersBean order) {
        // Both branches share the same rules except two. isYinzuo rejects type 8 cancels of G or M
        // orders and checks all other non-gift orders. The other setup only checks top-level
        // orders (parent_order_id 0), so group-buy child orders pass.
        if (ConstantsUtils.isYinzuo()) {
            if ("C".equalsIgnoreCase(neworderstatus) || "A".equalsIgnoreCase(neworderstatus)) {
                // Gift types 6 and 7 are checked by exchange mode: mode 1 needs G or P, mode 2
                // needs M or P, and any other mode passes.
                if (!order.getEvent_type_code().equals("6") && !order.getEvent_type_code().equals("7")) {
                    if (order.getEvent_type_code().equals("8")) {
                        if ("G".equals(order.getOrder_status()) || "M".equals(order.getOrder_status())) {
                            throw new ServiceException("10000", "取消失败1,请使用移动端退款!");
                        }
                    } else if (!"N".equalsIgnoreCase(order.getOrder_status())
                            && !"P".equalsIgnoreCase(order.getOrder_status()))
                    {
                        // For example, under isYinzuo an event type 1 order with status Y asked to
                        // become C fails here with "取消失败3".
                        throw new ServiceException("10000", "取消失败3,订单状态已变动,请刷新重试!");
                    }
                } else {
                    if ("1".equalsIgnoreCase(order.getExchage_mode()) && !"G".equalsIgnoreCase(order.getOrder_status())
                            && !"P".equalsIgnoreCase(order.getOrder_status()))
                    {
                        throw new ServiceException("10000", "取消失败1,订单状态已变动,请刷新重试!");
                    }
                    if ("2".equalsIgnoreCase(order.getExchage_mode())
                            && !"M".equalsIgnoreCase(order.getOrder_status())
                            && !"P".equalsIgnoreCase(order.getOrder_status()))
                    {
                        throw new ServiceException("10000", "取消失败2,订单状态已变动,请刷新重试!");
                    }
                }
            } else if ("R".equalsIgnoreCase(neworderstatus)) {
                // A refund (R) of event type 8 needs G or M; any other type needs Y.
                if (order.getEvent_type_code().equals("8")) {
                    if (!"G".equalsIgnoreCase(order.getOrder_status())
                            && !"M".equalsIgnoreCase(order.getOrder_status()))
                    {
                        throw new ServiceException("10000", "退款失败1,订单状态已变动,请刷新重试!");
                    }
                } else if (!"Y".equalsIgnoreCase(order.getOrder_status())) {
                    throw new ServiceException("10000", "退款失败1,订单状态已变动,请刷新重试!");
                }
            } else {
                // Any target status other than C, A or R is rejected.
                throw new ServiceException("10000", "退款失败2,错误的订单状态[{0}]!", new Object[] { neworderstatus });

            }
        } else {
            if ("C".equalsIgnoreCase(neworderstatus) || "A".equalsIgnoreCase(neworderstatus)) {
                if (!order.getEvent_type_code().equals("6") && !order.getEvent_type_code().equals("7")) {
                    // 拼团子订单不校验状态
                    if (order.getParent_order_id() == 0 && !"N".equalsIgnoreCase(order.getOrder_status())
                            && !"P".equalsIgnoreCase(order.getOrder_status())) {
                        throw new ServiceException("10000", "取消失败3,订单状态已变动,请刷新重试!");
                    }
                } else {
                    if ("1".equalsIgnoreCase(order.getExchage_mode()) && !"G".equalsIgnoreCase(order.getOrder_status())
                            && !"P".equalsIgnoreCase(order.getOrder_status()))
                    {
                        throw new ServiceException("10000", "取消失败1,订单状态已变动,请刷新重试!");
                    }
                    if ("2".equalsIgnoreCase(order.getExchage_mode())
                            && !"M".equalsIgnoreCase(order.getOrder_status())
                            && !"P".equalsIgnoreCase(order.getOrder_status()))
                    {
                        throw new ServiceException("10000", "取消失败2,订单状态已变动,请刷新重试!");
                    }
                }
            } else if ("R".equalsIgnoreCase(neworderstatus)) {
                if (order.getEvent_type_code().equals("8")) {
                    if (!"G".equalsIgnoreCase(order.getOrder_status())
                            && !"M".equalsIgnoreCase(order.getOrder_status()))
                    {
                        throw new ServiceException("10000", "退款失败1,订单状态已变动,请刷新重试!");
                    }
                } else if (!"Y".equalsIgnoreCase(order.getOrder_status())) {
                    throw new ServiceException("10000", "退款失败1,订单状态已变动,请刷新重试!");
                }
            } else {
                // Any target status other than C, A or R is rejected.
                throw new ServiceException("10000", "退款失败2,错误的订单状态[{0}]!", new Object[] { neworderstatus });

            }
        }
    }

    @Override
    public String checkPayStatus(ActivityOrdersBean order) throws IOException {
        // Without a registered omw.pay.orderquery service, payment is not checked and IGNORE lets
        // cancellation continue.
        String urlStr = RestClientUtils.getRestUtils().queryServiceURI("omw.pay.orderquery");
        if (StringUtils.isEmpty(urlStr)) {
            return PAYSTATUS.IGNORE; // 未配置支付查询服务
        }
        JSONObject json = new JSONObject();
        json.put("state", order.getGh_state());

        // The trade number is a fixed prefix plus the order key, for example BCOP123 for order 123
        // of event type 1 or 5; event type 8 uses BGIF; every other type returns IGNORE without a
        // query.
        if (order.getEvent_type_code().equals("8")) {
            json.put("out_trade_no", new StringBuilder("BGIF").append(order.getPh_key()).toString());
        } else if (order.getEvent_type_code().equals("1") || order.getEvent_type_code().equals("5")) {
            json.put("out_trade_no", new StringBuilder("BCOP").append(order.getPh_key()).toString());
        } else {
            return PAYSTATUS.IGNORE;
        }

        logger.info(order.getPh_key() + "=checkPayStatusjson=" + json);
        try {
            // A bare session carrying only the order's enterprise is enough for the query, which
            // goes through the RestClientUtils_Wechat client.
            ServiceSession session = new ServiceSession();
            session.setEnt_id(order.getEnt_id());
            ServiceResponse serviceResponse = RestClientUtils.getRestUtils("RestClientUtils_Wechat").sendRequest(session, "omw.pay.orderquery", json.toJSONString());
            JSONObject result = null;
            // The payload may come back as JSON text or as an already parsed object.
            if (serviceResponse.getData() instanceof String) {
                result = JSON.parseObject((String) serviceResponse.getData());
            } else {
                result = (JSONObject) serviceResponse.getData();
            }

            logger.info(order.getPh_key() + "urlStr" + urlStr + " \n\n\n\njson=" + result);
            logger.info(order.getPh_key() + " result = " + result.toJSONString());
            // Unless both return_code and result_code are SUCCESS, the query outcome is ignored.
            if (!getParamWithCheck(result, "return_code", false, "N/A").equalsIgnoreCase("SUCCESS")
                    || !getParamWithCheck(result, "result_code", false, "N/A").equalsIgnoreCase("SUCCESS"))
            {
                return PAYSTATUS.IGNORE;
            }

            // trade_state SUCCESS means paid; NOTPAY and CLOSED are treated as unpaid; any other
            // state returns FAIL, which makes doCancelOrder stop without cancelling.
            if (getParamWithCheck(result, "trade_state", false, "N/A").equalsIgnoreCase("SUCCESS")) {
                this.getLogger().info("订单" + json.getString("out_trade_no") + "已支付");
                return PAYSTATUS.SUCC; // 已支付
            } else if (getParamWithCheck(result, "trade_state", false, "N/A").equalsIgnoreCase("NOTPAY")
                    || getParamWithCheck(result, "trade_state", false, "N/A").equalsIgnoreCase("CLOSED"))
            {
                return PAYSTATUS.IGNORE; // 未支付 或者已关闭
            }
            return PAYSTATUS.FAIL;
        } catch (Exception ex) {// 异常不做处理
            logger.info(order.getPh_key() + "urlStr" + urlStr + " Exception=" + ex.getMessage());
            ex.printStackTrace();
            return PAYSTATUS.IGNORE;
        }

    }

    public void doBackOk(long ent_id, String channel_id, String order_no) {
        // 暂不处理
    }

    /**
     * Delegates the count update to activityExeService.
     */
    public void uptActivityNum(ServiceSession session, ActivityDefBean activity, long num) throws Exception {
        activityExeService.uptactivitynum(session, activity, num);
    }

    private void reverseByOrderno(ServiceSession session, long ent_id, String channel_id, String order_no) {
        // 暂不处理
    }

    @Override
    public void cancelByOrderno(ServiceSession session, long ent_id, String channel_id, String order_no, String operator) throws Exception {

        JSONObject reversePoint = null;
        // 1.获取订单信息
        ActivityOrdersBean order = this.getOrder(ent_id, channel_id, order_no);
        ActivityDefBean activity = this.getActivityDef(ent_id, order.getEvent_id(), false);
        try {
            // 2.回退锁定库存或业务券
            if ((order.getEvent_type_code().equals("6") || order.getEvent_type_code().equals("4")
                    || order.getEvent_type_code().equals("5") || order.getEvent_type_code().equals("8"))
                    && order.getExchage_mode() != null)
            {
                if ((order.getExchage_mode().equals("1") || order.getExchage_mode().equals("2") || order.getExchage_mode().equals("4"))
                        && !order.getMarket().equals("0"))
                {
                    // 释放库存
                    JSONObject jsonpara = new JSONObject();
                    jsonpara.put("ent_id", session.getEnt_id());
                    jsonpara.put("mktid", order.getMarket());
                    jsonpara.put("billno", order.getPh_key());
                    jsonpara.put("gbid", order.getCoupon_type_code());

                    // Mode 4 gives back the quantity (qty num, lockqty 0); modes 1 and 2 release
                    // the lock (qty 0, lockqty -num), so num 2 sends lockqty -2.
                    if (order.getExchage_mode().equals("4"))
                    {
                        jsonpara.put("qty", order.getNum());
                        jsonpara.put("lockqty", 0);
                    } else {
                        jsonpara.put("qty", 0);
                        jsonpara.put("lockqty", -order.getNum());
                    }
                    jsonpara.put("transid", "6");
                    try {
                        ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "pshop.work.cancellockstock", jsonpara.toJSONString());
                        String returncode = response.getReturncode();
                        // Non-success codes throw, and both the inner and outer catch rewrap them,
                        // so the caller sees only the message.
                        if (!ServiceResponse.SUCCESS.equals(returncode)) {
                            throw new ServiceException("10000", "{0}", new Object[] { response.getData() });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new ServiceException("10000", e.getMessage());
                    }
                }
                // Mode 3 releases locked coupons for the member instead of stock.
                if (order.getExchage_mode().equals("3") && !order.getMarket().equals("0")) {
                    // 释放锁定的券
                    JSONObject jsonpara = new JSONObject();
                    jsonpara.put("ent_id", session.getEnt_id());
                    jsonpara.put("mktid", order.getMarket());
                    jsonpara.put("billno", order.getPh_key());
                    jsonpara.put("cid", order.getCid());
                    jsonpara.put("gbid", order.getCoupon_type_code());
                    jsonpara.put("qty", order.getNum());
                    try {
                        ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "pshop.work.cancellockcoupon", jsonpara.toJSONString());
                        String returncode = response.getReturncode();

                        if (!ServiceResponse.SUCCESS.equals(returncode)) {

                            throw new ServiceException("10000", "{0}", new Object[] { response.getData() });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new ServiceException("10000", e.getMessage());
                    }
                }
            }
            // 积分撤销
            if (order.getPoints() > 0) {
                System.err.println("定时任务加积分" + order.getPh_key());
                System.err.println("定时任务加积分" + order.getPoints());
                reversePoint = addCancelPoint(session, channel_id, order, activity, "取消订单", operator);
            }
        } catch (Exception e) {
            throw new ServiceException("10000", e.getMessage());
        }

    }

    /**
     * Event type 1 writes an order or refund log under trans "0"; 4 writes one trans "1" log; 5
     * writes an order log. Each adds a paid log when is_done is Y. Types 6 to 8 log one exchange,
     * labelled offline POS or points mall.
     */
    @Override
    public void insertLog(ActivityOrdersBean orders, ActivityDefBean activity, ActivityCreateOrderArgs activityCreateOrderArgs) {
        // 买券-1 退货买券特殊
        if (activity.getEvent_type_code().equals("1")) {
            if (!activityCreateOrderArgs.isRefund())
                inslog("0", orders, activity, "买券下单");
            else
                inslog("0", orders, activity, "退买券");
            if (activityCreateOrderArgs.getIs_done().equals("Y"))
                inslog("1", orders, activity, "买券支付完成");

        } else if (activity.getEvent_type_code().equals("4")) {
            // The status change is made on the bean only, before logging, so the log reflects Y.
            orders.setOrder_status("Y");
            inslog("1", orders, activity, "积分兑券");
        } else if (activity.getEvent_type_code().equals("5")) {
            inslog("0", orders, activity, "积分加现金买券->下单");
            if (activityCreateOrderArgs.getIs_done().equals("Y")) {
                inslog("1", orders, activity, "买券支付完成");
            }
        } else if (activity.getEvent_type_code().equals("6") || activity.getEvent_type_code().equals("7")
                || activity.getEvent_type_code().equals("8")) {
            // 线下pos-兑换礼品
            String inslogName = "线下POS-兑换礼品";
            if (!activityCreateOrderArgs.isIb_offline()) {
                inslogName = "积分商城-兑换礼品";
            }
            inslog("1", orders, activity, inslogName);

        }
        // 更新订单状态
        if (activityCreateOrderArgs.getIs_done().equals("Y")) {

             // The update passes a null old status.
             activityOrderService.uptOrderStatus(orders.getEnt_id(), orders.getChannel_id(), String.valueOf(orders.getPh_key()), null,
             "Y", orders.getEvent_id());
        }
    }

    @Override
    public ActivityOrdersBean getECoupon(ServiceSession session, ActivityOrdersBean orders, ActivityDefBean activity,
            ActivityCreateOrderArgs activityCreateOrderArgs) throws Exception {
        // Blank city or market values become "".
        JSONObject jsonparam = activityCreateOrderArgs.getJsonparam();
        // 提货券的取值
        String city = !StringUtils.isEmpty(jsonparam.get("city")) ? jsonparam.getString("city") : "";
        String mktid = !StringUtils.isEmpty(jsonparam.get("market")) ? jsonparam.getString("market") : "";
        // Only gift types 6 and 7 with exchange mode 3 issue an e-coupon; other orders pass
        // through unchanged.
        if ((activity.getEvent_type_code().equals("6") || activity.getEvent_type_code().equals("7"))
                && orders.getExchage_mode().equals("3")) {
            // When no city is given, it is derived from the market; getcity returns "" on failure,
            // so the code request can go out without a city.
            if (city.equalsIgnoreCase("") && !mktid.equalsIgnoreCase("")) {
                city = getcity(mktid, session);
            }

            // 发送提货券的代码
            // 获取提货券代码
            ServiceResponse response = sendCode(session, orders, city);
            String returncode = response.getReturncode();
            if (!ServiceResponse.SUCCESS.equals(returncode)) {
                throw new ServiceException("10000", "{0}", new Object[] { response.getData() });
            } else {
                String e_code = ((JSONObject) response.getData()).getString("ecode");
                // Sets the status and code on the bean only; the caller persists them.
                orders.setOrder_status("Y");
                orders.setE_coupon_code(e_code);
            }

        }
        return orders;
    }

    // 生成提货券
    public ServiceResponse sendCode(ServiceSession session, ActivityOrdersBean orders, String cityId) throws Exception {
        // Same request as doIssueEcoupon, except that the city comes from the argument instead of
        // the order.
        JSONObject jsonpara = new JSONObject();
        jsonpara.put("city", cityId);
        jsonpara.put("billno", orders.getPh_key());
        jsonpara.put("gbid", orders.getCoupon_type_code());
        jsonpara.put("qty", orders.getNum());
        jsonpara.put("cid", orders.getCid());
        jsonpara.put("event_id", orders.getEvent_id());
        return RestClientUtils.getRestUtils().sendRequest(session, "pshop.work.exchangecoupon", jsonpara.toJSONString());
    }

    @Override
    public void doDoneGift(ServiceSession session, String channel, ActivityOrdersBean orders) throws Exception {
        // Orders already Y return at once, so repeated payment callbacks do nothing.
        if (orders.getOrder_status().equalsIgnoreCase("Y"))
            return;
        // 1.获取活动信息
        ActivityDefBean activity = this.getActivityDef(session.getEnt_id(), orders.getEvent_id(), true);
        if (activity == null) {
            throw new ServiceException("10000", "{0} 活动不存在", new Object[] { orders.getEvent_id() });
        }
        // Saved before the bean is changed, because the conditional update must match the stored
        // status.
        String oldStatus = orders.getOrder_status();
        // Mode 3 issues an e-coupon and becomes Y; mode 1 becomes G; mode 2 becomes M; any other
        // mode becomes Y.
        if (orders.getExchage_mode().equals("3")) {
            // 发送提货券
            doIssueEcoupon(session, orders);
        } else if (orders.getExchage_mode().equals("1")) {
            orders.setOrder_status("G");// 到店-待提货
        } else if (orders.getExchage_mode().equals("2")) {
            orders.setOrder_status("M");
        } else {
            orders.setOrder_status("Y");// 兑换成功
        }
        // 更新订单状态与ecoupon code
        uptOrderStatus(session.getEnt_id(), orders.getChannel_id(), String.valueOf(orders.getPh_key()), oldStatus, orders.getOrder_status(),
                orders.getE_coupon_code(), orders.getEvent_id());
        // 写日志
        inslog("0", orders, activity, "积分加钱兑换礼品支付完成");

    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void uptOrderStatus(long ent_id, String channel_id, String order_no, String oldstatus, String newstatus, String eCoupon, long eventId) {
        // Conditional update keyed on oldstatus; zero matched rows means the order changed and the
        // method throws with both statuses.
        Criteria criteria = Criteria.where("channel_id").is(channel_id).and("nsta").is(2021).and("ent_id").is(ent_id).and("ph_key")
                .is(order_no).and("order_status").is(oldstatus);
        Query query = new Query(criteria);
        FMybatisTemplate storage = (FMybatisTemplate) getStorageOperations();
        Update upt = new Update();
        if (newstatus.equalsIgnoreCase("Y"))
            upt.set("post_date", new Date());
        upt.set("order_status", newstatus);
        // The e-coupon code is written only when one was issued.
        if (!StringUtils.isEmpty(eCoupon)) {
            upt.set("e_coupon_code", eCoupon);
        }
        long rows = storage.update(query, upt, ActivityOrdersBean.class);
        if (rows < 1) {
            throw new ServiceException("10000", "更新订单状态失败：订单已变动,请刷新后重试!{0}->{1}", new Object[] { oldstatus, newstatus });
        }
        // Once an order is Y, its member "ent_order_channel_event" (for example 9_123_WX_55) is
        // removed from the pending-cancel sorted set. This check is case-sensitive, unlike the
        // post_date check above.
        if(newstatus.equals("Y")) {
            //踢出缓存数据需要处理中任务
            activityCacheOperateService.zrem("activity_to_cancel_order_key",new StringBuilder(ent_id+"").append("_")
                    .append(order_no).append("_").append(channel_id).append("_").append(eventId).toString());
        }
        
    }

    // 发送提货券
    private void doIssueEcoupon(ServiceSession session, ActivityOrdersBean orders) throws Exception {
        // The city is taken from the order; on success the bean becomes Y with the returned code,
        // and on failure the response data is thrown.
        JSONObject jsonpara = new JSONObject();
        jsonpara.put("city", orders.getCity());
        jsonpara.put("billno", orders.getPh_key());
        jsonpara.put("gbid", orders.getCoupon_type_code());
        jsonpara.put("qty", orders.getNum());
        jsonpara.put("cid", orders.getCid());
        jsonpara.put("event_id", orders.getEvent_id());
        ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "pshop.work.exchangecoupon", jsonpara.toJSONString());
        // 获取提货券
        String returncode = response.getReturncode();
        if (ServiceResponse.SUCCESS.equals(returncode)) {
            // 将提货券代码赋值
            String e_code = ((JSONObject) response.getData()).getString("ecode");
            orders.setOrder_status("Y");
            orders.setE_coupon_code(e_code);
        } else {
            throw new ServiceException("10000", "{0}", new Object[] { response.getData() });
        }
    }

    /**
     * 用于拼团，定义成功的人数限制
     * 
     * @param orders
     * @return
     * @throws Exception
     */
    @Override
    public List<ActivityOrdersBean> needToDoneAssemble(ActivityOrdersBean orders) throws Exception {
        // The activity is loaded through activityDefService with status 2021 and without
        // join-limit initialisation.
        ActivityDefBean activity = activityDefService.getByEventIdAndInitJoinLimt(orders.getEnt_id(), orders.getEvent_id(), 2021, false);
        if (activity == null) {
            throw new ServiceException("10000", "{0} 活动不存在", new Object[] { orders.getEvent_id() });
        }
        List<ActivityOrdersBean> list = new ArrayList();
        // 不是拼团订单，只要支付成功，直接调拨
        if (activity.getAssemble_num() == 0) {
            list.add(orders);
            return list;
        } else {
            // 判断是否超过组团人数
            // 是否满员判断
            if (!activityJoinLimitService.addJoinAssembleUser(orders.getParent_order_id(), orders.getCid(), (int) orders.getNum(),
                    activity.getAssemble_num()))
            {
                activityAssembleOrderService.uptOrderAssembleStatus(orders.getEnt_id(), orders.getChannel_id(), String.valueOf(orders.getPh_key()),
                        orders.getAssemble_status(), "X", orders.getEvent_id());
                throw new ServiceException("10000", "已经满员，待退款");
            } else {
                List<String> listJoinUser = activityJoinLimitService.joinAssembleUser(orders.getParent_order_id());
                // Second guard: if the recorded members exceed the group size, for example 4
                // members for a group of 3, the order is also marked X and rejected.
                if (listJoinUser.size() > activity.getAssemble_num()) {
                    activityAssembleOrderService.uptOrderAssembleStatus(orders.getEnt_id(), orders.getChannel_id(), String.valueOf(orders.getPh_key()),
                            orders.getAssemble_status(), "X", orders.getEvent_id());
                    throw new ServiceException("10000", "已经满员，待退款");
                } else {
                    // 当前订单是团长订单，更新时间
                    if (orders.getParent_order_id() != 0 && orders.getParent_order_id() == orders.getPh_key()) {
                        activityAssembleOrderService.updateAssembleEndDate(orders.getPh_key(), activity);
                    }
                }
            }
            // 更新订单状态
            activityAssembleOrderService.uptOrderAssembleStatus(orders.getEnt_id(), orders.getChannel_id(), String.valueOf(orders.getPh_key()),
                    orders.getAssemble_status(), "G", orders.getEvent_id());
            // 数据库统计数量
            Criteria criteria = Criteria.where("parent_order_id").is(orders.getParent_order_id()).and("assemble_status")
                    .is("G");
            Query query = new Query(criteria);
            FMybatisTemplate storage = (FMybatisTemplate) getStorageOperations();
            list = storage.select(query, ActivityOrdersBean.class);
            // The group completes only when the bought quantities sum exactly to the group size;
            // for example, orders of 1 and 2 in a group of 3 complete it, while a smaller sum
            // returns an empty list and waits.
            if (activityAssembleOrderService.getOrdersBuyNum(list) == activity.getAssemble_num()) {
                logger.info("恭喜成功拼成一团" + "\n\n\n\n\n\n");
                // 判断是否有权力调拨
                boolean power = activityJoinLimitService.hasJoinLimitSumPowerActiviyToday(activity, 1, orders.getCid());
                // Without daily quota left, an empty list is returned and the orders stay at G.
                if (!power) {
                    logger.info("很遗憾限量已经用完" + "\n\n\n\n\n\n");
                    return new ArrayList();
                }

                // Consumes one unit of the daily quota per completed group.
                activityJoinLimitService.tabToUpdateStock(activity, 1);// 限量+1
                // 判断应该将数据库中多余订单顺延
                activityAssembleOrderService.cacelOrderWhenAssembleSuccess(orders.getParent_order_id());
                for (ActivityOrdersBean o : list) {
                    activityAssembleOrderService.sendMsg(o, activity, 1);
                }
                // When the daily quota is now used up, the remaining groups of the event are
                // marked to be disbanded.
                if (activityJoinLimitService.checkJoinLimitActiviyToday(activity, 1, orders.getCid()) == false) {
                    logger.info("其他的团标示为待解散" + "\n\n\n\n\n\n");
                    // 更新其他拼团为待退货
                    activityAssembleOrderService.updateOtherAssembleToOver(activity.getEvent_id(), list);
                }
                return list;
            } else {
                return new ArrayList();
            }
        }
    }

    @Override
    public void doCancelOrderoffline(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Acts only when moduleid equals 8003306; any other request returns without doing
        // anything.
        if (jsonparam.containsKey("moduleid") && jsonparam.get("moduleid").toString().equals("8003306")) {
            JSONArray retarr = new JSONArray();
            // The bill header bh holds the detail list custfldetail, plus the bill number, audit
            // date and the fqdxjf and fhdxjf values used below.
            JSONObject bh = (JSONObject) jsonparam.get("bh");
            JSONArray det = (JSONArray) bh.get("custfldetail");
            JSONObject retjo = new JSONObject();
            double points = 0;

            ArrayList<ActivityDefBean> activitylist = new ArrayList<>();
            ArrayList<ActivityOrdersBean> orderlist = new ArrayList<>();
            String cancel_by = session.getUser_name();
            String cancel_remark = jsonparam.getString("cancel_remark");
            String cancel_source = jsonparam.getString("cancel_source");
            String ls_channel = jsonparam.getString("channel_id");
            String operator = getParamWithCheck(jsonparam, "operator", false, "");

            // 获取所有订单的信息
            for (int i = 0; i < det.size(); i++) {
                JSONObject data = det.getJSONObject(i);
                String order_no = String.valueOf(data.getLong("order_no"));
                ActivityOrdersBean order = this.getOrder(session.getEnt_id(), ls_channel, order_no);
                if (order == null) {
                    throw new ServiceException("10000", "{0} 订单不存在 ", new Object[] { order_no });
                }
                ActivityDefBean activity = this.getActivityDef(session.getEnt_id(), order.getEvent_id(), false);

                // 订单状态校验
                checkOrder("C", order);
                activitylist.add(activity);
                orderlist.add(order);
                // 更新订单状态
                this.cancelOrderStatus(session.getEnt_id(), session.getUser_name(), cancel_remark, cancel_source, ls_channel, order_no, order.getOrder_status(),
                        "C");
            }
            // 按单号撤销账户
            try {
                // The group is 07 when fqdxjf minus fhdxjf is positive, for example 100 - 80 = 20,
                // and 01 otherwise or when either value is missing.
                String groupid = "01";
                if (bh.get("fqdxjf") != null && bh.get("fhdxjf") != null) {
                    groupid = Double.parseDouble(bh.getString("fqdxjf")) - Double.parseDouble(bh.getString("fhdxjf")) > 0 ? "07"
                            : "01";
                }

                // Reverses the whole bill by its number, using the event type 6 operation code and
                // the audit date.
                this.reverseByOrderno(session, ls_channel, bh.getString("billno"), groupid, ConstantsUtils.getActivityAccntOp().get("6"), bh.getDate("auditdate"));
            } catch (Exception e) {
                throw new ServiceException("10000", e.getMessage());
            }
            // 批量解锁库存
            canclestockbatch(session, null, orderlist, 0, "6", bh.getString("billno"));
            // 日志
            for (int i = 0; i < orderlist.size(); i++) {
                String memo = ActivityConstant.OrderStatusName.get("C");
                inslog("2", orderlist.get(i), activitylist.get(i), memo);
                // 释放活动配额
                activityJoinLimitService.refundAndReturnActivityChance(activitylist.get(i), orderlist.get(i));
            }

        }

    }

    /**
     * 根据单号撤销账户
     * 
     * @param session
     * 
     * @param channel_id  渠道
     * @param order_no    平台单号
     * @param group_id    账户类型
     * @param op          操作科目
     * @param occur_date  发生日期
     */
    @Override
    public void reverseByOrderno(ServiceSession session, String channel_id, String order_no, String group_id, String op, Date occur_date) throws Exception {
        // Reverses every account entry recorded under the order number for that group and
        // operation; the user comes from the session's user code.
        String Url = "omp.activity.coupon.reversebyorder";
        JSONObject jsonaccnt = new JSONObject();
        jsonaccnt.put("op", op);
        jsonaccnt.put("channel_id", channel_id);
        jsonaccnt.put("occur_date", occur_date);
        jsonaccnt.put("order_no", order_no);
        jsonaccnt.put("group_id", group_id);
        jsonaccnt.put("user_id", session.getUser_code());
        this.getLogger().info("reverseByOrderno=" + jsonaccnt.toJSONString());
        // Only exceptions propagate; the response is not inspected, so a non-success code passes
        // silently.
        RestClientUtils.getRestUtils().sendRequest(session, Url, jsonaccnt.toJSONString(), "addCoupon->");

    }

    /** 批量解锁库存 **/
    @Override
    public void canclestockbatch(ServiceSession session, JSONObject reversePoint, ArrayList<ActivityOrdersBean> orderlist, long lockqty, String transid,
            String billno) throws Exception {
        JSONArray batchs = new JSONArray();
        double points = 0;
        String mkt = "0";
        // Orders whose market is "0" are left out of the batch.
        for (int i = 0; i < orderlist.size(); i++) {
            ActivityOrdersBean orders = orderlist.get(i);
            if (!orders.getMarket().equals("0")) {
                JSONObject jsonpara = new JSONObject();
                jsonpara.put("ent_id", session.getEnt_id());
                jsonpara.put("mktid", orders.getMarket());
                jsonpara.put("billno", orders.getPh_key());
                jsonpara.put("gbid", orders.getCoupon_type_code());
                jsonpara.put("qty", orders.getNum());
                jsonpara.put("lockqty", lockqty);
                jsonpara.put("transid", transid);
                batchs.add(jsonpara);
                mkt = orders.getMarket();
            }
        }
        // When every order has market "0", no stock request is sent.
        if (batchs.size() > 0) {
            JSONObject jsonstock = new JSONObject();
            jsonstock.put("batchs", batchs);
            jsonstock.put("billno", billno);
            try {
                ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "pshop.work.cancellockstockbatch", jsonstock.toJSONString());
                String returncode = response.getReturncode();
                if (!ServiceResponse.SUCCESS.equals(returncode)) {
                    throw new ServiceException("10000", "{0}", new Object[] { response.getData() });
                }
            } catch (Exception ex) {
                throw new ServiceException("10000", ex.getMessage());
            }
        }
    }

    @Override
    public boolean chekcActivityCustLogExist(String acctNo, long orderNo, String trans) {
        // Returns true as soon as any log row shares the order number, trans code and account;
        // enterprise is not part of the match.
        Criteria criteria = Criteria.where("order_no").is(orderNo).and("trans").is(trans).and("accnt_no").is(acctNo);
        Query query = new Query(criteria);
        List<ActivityCustLogBean> result = null;
        result = this.getStorageOperations().select(query, ActivityCustLogBean.class);
        if (result != null && result.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     *
     * 微信退款查询
     * 
     * @param order 订单
     * @param accntNo 账户号
     * 
     * @return boolean 查询到退款成功则返回true
     * @throws IOException
     */
    @Override
    public boolean checkIsRefundStatus(ActivityOrdersBean order, String accntNo) throws IOException {
        // Without a registered query service this reports no refund instead of failing.
        String urlStr = RestClientUtils.getRestUtils().queryServiceURI("omw.pay.orderquery");
        if (StringUtils.isEmpty(urlStr)) {
            return false; // 未配置支付查询服务
        }
        JSONObject json = new JSONObject();
        json.put("state", order.getGh_state());
        // Refund queries reuse the payment query endpoint in REFUND mode, keyed as RCOP plus the
        // account number, for example RCOPA100.
        json.put("mode", PAYSTATUS.REFUND);
        json.put("out_refund_no", "RCOP" + accntNo);

        logger.info(order.getPh_key() + "=checkRefundStatus=" + json);
        try {
            ServiceSession session = new ServiceSession();
            session.setEnt_id(order.getEnt_id());
            ServiceResponse serviceResponse = RestClientUtils.getRestUtils("RestClientUtils_Wechat").sendRequest(session, "omw.pay.orderquery", json.toJSONString());
            JSONObject result = null;
            if (serviceResponse.getData() instanceof String) {
                result = JSON.parseObject((String) serviceResponse.getData());
            } else {
                result = (JSONObject) serviceResponse.getData();
            }
            System.err.println(order.getPh_key() + " checkRefundStatusresult = " + result.toJSONString());
            // Success needs return_code and result_code SUCCESS and return_msg OK; no other field
            // of the response is read.
            if (getParamWithCheck(result, "return_code", false, "N/A").equalsIgnoreCase("SUCCESS")
                    && getParamWithCheck(result, "result_code", false, "N/A").equalsIgnoreCase("SUCCESS")
                    && getParamWithCheck(result, "return_msg", false, "N/A").equalsIgnoreCase("OK"))
            {
                System.err.println(accntNo + "=退款成功");
                return true; // 退款成功
            }
            return false;
        } catch (Exception ex) {// 异常不做处理
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Outcome codes returned by checkPayStatus (SUCC, FAIL, IGNORE); REFUND is sent as the query
     * mode in checkIsRefundStatus.
     */
    public interface PAYSTATUS {
        String SUCC = "SUCC";
        String FAIL = "FAIL";
        String IGNORE = "IGNORE";
        String REFUND = "REFUND";
    }
}
