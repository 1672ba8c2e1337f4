/*
 * Builds, stores and moves activity orders through their statuses for coupon purchases,
 * points-for-coupon exchanges, points-plus-cash coupon purchases and gift exchanges. createOrder
 * fills an in-memory order from the activity definition and request JSON. A flow method such as
 * buyCoupon, exchangeCoupon, usePointMoneyExchangeCoupon or exchangeGood then deducts points,
 * adjusts stock or issues coupons through other services and persists the row with insertOrder.
 * updatetOrder and the uptOrderStatus overloads later move the stored status and either schedule
 * or clear a delayed-cancel entry. On failure, a flow returns the customer's activity chance and,
 * where it holds them, reverses points or releases locked stock.
 */
package com.calnotor.omp.activityRefactor.serviceImpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.activity.component.MapUtils;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;
import com.calnotor.omp.activity.statdata.AutoCancelOrder;
import com.calnotor.omp.activityRefactor.dto.ActivityCreateOrderArgs;
import com.calnotor.omp.activityRefactor.service.IActivityAssembleOrderService;
import com.calnotor.omp.activityRefactor.service.IActivityCacheOperateService;
import com.calnotor.omp.activityRefactor.service.IActivityExeService;
import com.calnotor.omp.activityRefactor.service.IActivityJoinLimitService;
import com.calnotor.omp.activityRefactor.service.IActivityOrderService;
import com.calnotor.omp.activityRefactor.service.IBuyCouponService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Spring service whose order rows go through the storage template from BasicComponent; the flows
 * rely on the collaborator services below for points, coupons, stock, join limits and the cancel
 * queue.
 */
@Service
public class ActivityOrderService extends BasicComponent implements IActivityOrderService {

    @Autowired
    IBuyCouponService buyCouponService;
    @Autowired
    IActivityExeService activityExeService;
    /**
     * Injected as the concrete class; it is used only to release stock that exchangeGood locked
     * offline.
     */
    @Autowired
    ActivityDefService activityDefService;
    /**
     * Gives the customer's participation chances back (the order's num) whenever a flow aborts
     * after the chance has been consumed.
     */
    @Autowired
    IActivityJoinLimitService activityJoinLimitService;
    /**
     * Holds the sorted delayed-cancel queue "activity_to_cancel_order_key"; members are
     * "ent_id_phKey_channelId_eventId" and scores are due times in epoch milliseconds.
     */
    @Autowired
    IActivityCacheOperateService activityCacheOperateService;
    /**
     * Fills group-buy fields on an order that joins an existing group; called only from
     * createOrder.
     */
    @Autowired
    IActivityAssembleOrderService activityAssembleOrderService;

    /**
     * Builds an unsaved order with status "N" and a fresh ph_key. Points default from the exchange
     * mode, and for event types 6/7/8 the mail and exchange details and expiry are added. Market,
     * market name and corp are resolved, and group-buy data is added when assemble_num > 0. Throws
     * ServiceException when a new group's quantity exceeds the group size.
     */
    @Override
    public ActivityOrdersBean createOrder(long ent_id, String cid, String custtype, long num,
                                          ActivityDefBean activity,
                                          JSONObject jsonparam
    ) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // The bean is only built here; nothing is written until a flow calls insertOrder.
        ActivityOrdersBean orders = new ActivityOrdersBean();
        // This key becomes the order number used in every later status query and cancel-queue
        // member, and the group's parent id when this order opens a new group.
        long phKey = UniqueID.getUniqueID();
        orders.setPh_key(phKey);
        String channel_id = jsonparam.getString("channel_id");
        orders.setChannel_id(channel_id);
        orders.setCid(cid);
        orders.setEnt_id(ent_id);
        orders.setEvent_id(activity.getEvent_id());
        orders.setNum(num);
        orders.setOrder_status("N");
        orders.setTpid(activity.getTpid());
        // Mobile defaults to "" when absent and is written again identically for event types 6/7/8
        // below.
        orders.setMobile(getParamWithCheck(jsonparam, "mobile", false, ""));
        //如果存在金额则取金额，没有则是零
        if (StringUtils.isEmpty(jsonparam.get("amount")) || jsonparam.get("amount").toString().equalsIgnoreCase("null")) {
            orders.setAmount(0);
        } else {
            // Reached only when "amount" is present and not the text "null", so getDouble gets a
            // real value.
            orders.setAmount(jsonparam.getDouble("amount"));
        }
        //未传积分时按兑换方式计算积分
        if (StringUtils.isEmpty(jsonparam.get("points")) || jsonparam.get("points").toString().equalsIgnoreCase("null")) {
            // Only event types 6, 7 and 8 derive points here; every other type gets 0 unless
            // "points" was sent. For these types "exchage_mode" must be present, because its
            // string value is compared directly.
            if (activity.getEvent_type_code().equals("6") || activity.getEvent_type_code().equals("7") || activity.getEvent_type_code().equals("8")) {
                if (jsonparam.getString("exchage_mode").equals("1") || jsonparam.getString("exchage_mode").equals("3")) {
                    // Modes 1 and 3 charge the gift points per unit, e.g. gift_points 100 and num
                    // 3 give 300.
                    orders.setPoints(activity.getGift_points() * num);
                }else if(jsonparam.getString("exchage_mode").equals("2")){
                    // Mode 2 adds one flat mail charge on top, e.g. 100 × 3 + mail_points 20 =
                    // 320; any other mode yields 0 points.
                    orders.setPoints(activity.getGift_points() * num+activity.getMail_points());
                }
                else if (activity.getEvent_type_code().equals("8")) {
                    orders.setPoints(0);
                } else {
                    orders.setPoints(0);
                }
            } else {
                orders.setPoints(0);
            }
        } else {
            // An explicit points value from the request overrides the derived one regardless of
            // event type.
            orders.setPoints(jsonparam.getDouble("points"));
        }
        orders.setEvent_type_code(activity.getEvent_type_code());
        orders.setCoupon_type_code(activity.getCoupon_type_code());
        orders.setCoupon_type_name(activity.getCoupon_type_name());
        orders.setCusttype(custtype);

        // The order's market may differ from the one requested; it is resolved from the requested
        // market and the activity's own market.
        String market = activityExeService.getActivityOrderMktid(ent_id, activity.getEvent_id(), getParamWithCheck(jsonparam, "market", false, ""), activity.getMktid());
        orders.setMarket(market);
        // When the resolved market is the requested one, the caller's mkt_name is reused;
        // otherwise a name is looked up for regular codes. An empty code leaves the name unset,
        // and the codes "0", "00" and "001" are labelled nationwide.
        if (market.equals(getParamWithCheck(jsonparam, "market", false, ""))) {
            orders.setMkt_name(getParamWithCheck(jsonparam, "mkt_name", false, ""));
        } else if (!market.equals("0") && !market.equals("00") && !market.equals("001")) {
            if (!market.equals("")) {
                orders.setMkt_name(activityExeService.getmktname(ent_id, market));
            }
        } else {
            orders.setMkt_name("全国");
        }
        String corp = "";
        // Reuses the activity's corp when the order stays in the activity's market, and otherwise
        // looks up the corp for the resolved market, passing the activity's corp along.
        if (market.equals(activity.getMktid())) {
            corp = activity.getCorp();
        } else {
            corp = activityExeService.getCorpByMktid(ent_id, market, activity.getCorp());
        }
        orders.setCorp(corp);

        // Keeps the market as first resolved, because exchangeGood and updatetOrder may replace
        // market later for online type 6 exchanges.
        orders.setOldMarket(orders.getMarket());

        if (!StringUtils.isEmpty(jsonparam.get("term"))) {
            orders.setTerm(jsonparam.getString("term"));
        } else {
            // With no explicit terminal, the channel id doubles as the terminal.
            orders.setTerm(jsonparam.getString("channel_id"));
        }
        if (!StringUtils.isEmpty(jsonparam.get("invno"))) {
            orders.setInvno(jsonparam.getLong("invno"));
        }
        if (!StringUtils.isEmpty(jsonparam.get("saleno"))) {
            orders.setSaleno(jsonparam.getString("saleno"));
        }
        // The original bill number of a refunded sale is stored as refund_saleno, not as saleno.
        String original_billno = getParamWithCheck(jsonparam, "original_billno", false, "");
        orders.setRefund_saleno(original_billno);
        orders.setCust_name(getParamWithCheck(jsonparam, "name", false, ""));
        // Exchange-type orders (6/7/8) also carry delivery details, expiry and per-order point
        // breakdowns.
        if (orders.getEvent_type_code().equals("6") || orders.getEvent_type_code().equals("7") || orders.getEvent_type_code().equals("8")) {
            orders.setExchage_mode(getParamWithCheck(jsonparam, "exchage_mode", false, ""));
            orders.setPost_address(getParamWithCheck(jsonparam, "post_address", false, ""));
            orders.setReceiver(getParamWithCheck(jsonparam, "receiver", false, ""));
            orders.setMobile(getParamWithCheck(jsonparam, "mobile", false, ""));
            orders.setPost_mobile(getParamWithCheck(jsonparam, "post_mobile", false, ""));
            orders.setCust_name(getParamWithCheck(jsonparam, "name", false, ""));
            // Change mode "1" copies a fixed expiry from the activity; mode "2" sets expiry to
            // today plus change_day days; any other mode leaves it unset.
            if ("1".equalsIgnoreCase(activity.getChange_mode())) {
                if (!StringUtils.isEmpty(activity.getChange_edate())) {
                    orders.setChange_edate(activity.getChange_edate());
                }
            } else if ("2".equalsIgnoreCase(activity.getChange_mode())) {
                if (!StringUtils.isEmpty(activity.getChange_day())) {
                    orders.setChange_edate(DateUtils.addDays(DateUtils.gettoday(), activity.getChange_day()));
                }
            }
            if (orders.getEvent_type_code().equals("6")) {
                // Type 6 counts the activity's points field per unit, while 7 and 8 count
                // gift_points, e.g. points 50 and num 2 give 100.
                orders.setGift_points(activity.getPoints() * num);
            } else {
                orders.setGift_points(activity.getGift_points() * num);
            }
            // Mail points are recorded only for mail delivery (mode "2"), matching the surcharge
            // added to points above.
            if("2".equals(jsonparam.getString("exchage_mode"))){
                orders.setMail_points(activity.getMail_points());
            }else {
                orders.setMail_points(0);
            }
        }

        // Stored only when non-empty, so an empty request value leaves the bean's field as is.
        if (!StringUtils.isEmpty(jsonparam.get("exchangeBillno"))) {
            orders.setExchangeBillno(jsonparam.getString("exchangeBillno"));
        }

        //添加 rorderno
        if (jsonparam.get("rorderno") != null) {
            // Checked only for null, so an empty string is stored as given.
            orders.setRorderno(jsonparam.getString("rorderno"));
        }

        //城市
        orders.setCity(getParamWithCheck(jsonparam, "city", false, ""));
        //高会状态
        orders.setGh_state(getParamWithCheck(jsonparam, "gh_state", false, ""));
        //微信id
        orders.setWxid(getParamWithCheck(jsonparam, "wxid", false, ""));
        //为拼团活动添加数据
        if (activity.getAssemble_num() > 0) {
            // 获取用户姓名
            orders.setCust_name(getParamWithCheck(jsonparam, "cust_name", false, "未知用户"));
            //用户头像
            orders.setCust_img(getParamWithCheck(jsonparam, "cust_img", false, ""));
            // A missing parent id is treated as 0, which means the customer is opening a new
            // group.
            long parent_order_id = jsonparam.getLong("parent_order_id") == null ? 0 : jsonparam.getLong("parent_order_id");
            //判断是新建还是参团，若新建，则以本订单作为团的主订单
            if (parent_order_id == 0) {
                // A group opener is its own parent, so members joining later point at this ph_key.
                orders.setParent_order_id(phKey);
                //购买数量不能超过成团数量
                if (orders.getNum() > activity.getAssemble_num()) {
                    // Only an opener is size-checked here; e.g. assemble_num 3 with num 4 is
                    // rejected, while joiners are handled by the assemble service.
                    throw new ServiceException("10000", "超过购买数量", new Object[0]);
                }
            } else {
                orders.setParent_order_id(parent_order_id);//关联团的主订单
                activityAssembleOrderService.setAssembleActivityOrdersBean(orders, activity);

            }
            //设置状态为J
            orders.setAssemble_status("J");
        }

        // The caller must still run a flow method and then updatetOrder to persist and progress
        // the order.
        return orders;
    }


    /**
     * Stamps the creation time and the fixed nsta value 2021 before inserting. The update methods
     * below filter on nsta 2021, so they only match rows written here. tcrd and tmdd are epoch
     * seconds.
     */
    @Override
    @Transactional
    public void insertOrder(ActivityOrdersBean order) {
        order.setPh_timestamp(new Date());
        order.setNsta(2021);
        order.setTcrd(new Date().getTime() / 1000);
        order.setTmdd(new Date().getTime() / 1000);
        FMybatisTemplate ft = (FMybatisTemplate) this.getStorageOperations();
        ft.insert(order);
    }


    /**
     * Returns up to limit orders of a customer with exactly one status and the given nsta.
     */
    @Override
    public List<ActivityOrdersBean> listOrders(long entId, String cid, String orderStatus, int nsta, int limit) {
        Criteria criteria_order = Criteria.where("ent_id").is(entId).and("cid").is(cid).and("order_status").is(orderStatus).and("nsta").is(nsta);
        Query query_order = new Query(criteria_order);
        query_order.limit(limit);
        return getStorageOperations().select(query_order, ActivityOrdersBean.class);
    }

    /**
     * Same as the single-status overload, but matches any status in the list; an empty list
     * matches nothing.
     */
    @Override
    public List<ActivityOrdersBean> listOrders(long entId, String cid, List<String> orderStatus, int nsta, int limit) {
        Criteria criteria_order = Criteria.where("ent_id").is(entId).and("cid").is(cid).and("order_status").in(orderStatus).and("nsta").is(nsta);
        Query query_order = new Query(criteria_order);
        query_order.limit(limit);
        return getStorageOperations().select(query_order, ActivityOrdersBean.class);
    }

    /**
     * Requests an electronic code from "pshop.work.exchangecoupon", sending the ph_key as billno,
     * the coupon type as gbid and num as qty. exchangeGood reads "ecode" from the response data
     * when the return code is SUCCESS.
     */
    @Override
    public ServiceResponse sendCode(ServiceSession session, ActivityOrdersBean orders, String cityId) throws Exception {
        JSONObject jsonpara = new JSONObject();
        jsonpara.put("city", cityId);
        jsonpara.put("billno", orders.getPh_key());
        jsonpara.put("gbid", orders.getCoupon_type_code());
        jsonpara.put("qty", orders.getNum());
        jsonpara.put("cid", orders.getCid());
        jsonpara.put("event_id", orders.getEvent_id());
        return RestClientUtils.getRestUtils().sendRequest(session, "pshop.work.exchangecoupon", jsonpara.toJSONString());
    }

    /**
     * Persists a buy or refund coupon order and, when is_done is "Y", immediately marks it paid
     * and issues the coupons. The memo passed to addCoupon follows the refund flag.
     */
    @Override
    public void buyCoupon(ServiceSession session, ActivityOrdersBean orders, ActivityDefBean activity, ActivityCreateOrderArgs activityCreateOrderArgs, JSONObject couponrtn) throws Exception {
        String memo = null;
        if (!activityCreateOrderArgs.isRefund()) {
            memo = "买券";
        } else {
            memo = "退券";
        }
        try {
            // The row is written with the status the bean already has (createOrder sets "N"), so
            // the following P-less transition below goes from that status to "Y".
            insertOrder(orders);
            if (!activityCreateOrderArgs.isRefund()) {
                buyCouponService.inslog("0", orders, activity, "买券下单");
            } else {
                buyCouponService.inslog("0", orders, activity, "退买券");
            }

            // 下单即完成的情况下
            if (activityCreateOrderArgs.getIs_done().equals("Y")) {
                // Passes the current status as the expected old status, so the update fails if the
                // row changed in between; moving to "Y" also removes any cancel-queue entry.
                uptOrderStatus(session.getEnt_id(), orders.getChannel_id(), String.valueOf(orders.getPh_key()), orders.getOrder_status(), "Y", orders.getEvent_id());
                buyCouponService.inslog("1", orders, activity, "买券支付完成");
            }
        } catch (Exception e) {
            // Any failure while inserting, logging or marking paid gives the participation chance
            // back and rethrows with the original message.
            activityJoinLimitService.returnActivityChance(activity, orders.getCid(),(int) orders.getNum());
            throw new ServiceException("10000", e.getMessage(), new Object[0]);
        }
        if (activityCreateOrderArgs.getIs_done().equals("Y")) {
            // Coupon issuance runs after the try block, so its failures propagate without
            // returning the chance.
            buyCouponService.addCoupon(session, activityCreateOrderArgs.getChannel_id(), orders, activity, memo, couponrtn, activityCreateOrderArgs.getOriginal_billno(), activityCreateOrderArgs.getOfflinebillno(), activityCreateOrderArgs.getOperator());
        }
    }

    /**
     * Deducts points, then issues coupons, and only then stores the order directly as "Y". The row
     * is written last, so a failed deduction or issuance leaves no order row.
     */
    @Override
    public void exchangeCoupon(ServiceSession session,
                               ActivityOrdersBean orders,
                               ActivityDefBean activity,
                               ActivityCreateOrderArgs activityCreateOrderArgs,
                               JSONObject couponrtn) throws Exception {
        buyCouponService.subPoint(session, activityCreateOrderArgs.getChannel_id(), orders, activity, "券平台-积分兑券", null, activityCreateOrderArgs.getOfflinebillno(), activityCreateOrderArgs.getOperator(),false);
        // addCoupon sees the order as "P" (pending) while coupons are issued; the status becomes
        // "Y" only for the insert.
        orders.setOrder_status("P");
        buyCouponService.addCoupon(session, activityCreateOrderArgs.getChannel_id(), orders, activity, "积分兑券", couponrtn, null, activityCreateOrderArgs.getOfflinebillno(), activityCreateOrderArgs.getOperator());
        // An insert or log failure here is logged with the full order JSON and swallowed, because
        // points and coupons have already been handled.
        try {
            orders.setOrder_status("Y");
            insertOrder(orders);
            buyCouponService.inslog("1", orders, activity, "积分兑券");
        } catch (Exception e) {
            //写入失败  那就只能记录这个对象信息了  手动处理
            ServiceLogs.debuglog(
                    this.getClass().getSimpleName()+"exchangeCoupon",
                    "操作成功 但是orders存储出问题 " + JSON.toJSONString(orders),
                    new Date().getTime());
            e.printStackTrace();
        }

    }

    /**
     * Deducts points first and keeps the returned reversal payload, then stores the order as "P".
     * When is_done is "Y" the order moves P→Y and coupons are issued; any failure before issuance
     * reverses the points and returns the chance.
     */
    @Override
    public void usePointMoneyExchangeCoupon(ServiceSession session,
                                            ActivityOrdersBean orders,
                                            ActivityDefBean activity,
                                            ActivityCreateOrderArgs activityCreateOrderArgs,
                                            JSONObject couponrtn) throws Exception {
        JSONObject reversePoint = buyCouponService.subPoint(session, activityCreateOrderArgs.getChannel_id(), orders, activity, "券平台-积分兑券", null, activityCreateOrderArgs.getOfflinebillno(), activityCreateOrderArgs.getOperator(),false);
        orders.setOrder_status("P");
        try {
            insertOrder(orders);
            buyCouponService.inslog("0", orders, activity, "积分加现金买券->下单");
            // 下单即完成的情况下
            if (activityCreateOrderArgs.getIs_done().equals("Y")) {
                // Uses "P" as the expected old status, since that is what was just inserted.
                uptOrderStatus(session.getEnt_id(), orders.getChannel_id(), String.valueOf(orders.getPh_key()), orders.getOrder_status(), "Y", orders.getEvent_id());
                buyCouponService.inslog("1", orders, activity, "买券支付完成");
            }

        } catch (Exception e) {
            // Points are reversed through "omp.activity.usepoint.reverse" only when the order
            // actually charged points, replaying the payload subPoint returned.
            if (orders.getPoints() > 0) {
                activityExeService.senddeal(session, "omp.activity.usepoint.reverse", buyCouponService.getPointUrl(session.getEnt_id(),
                        "omp.activity.usepoint.reverse"), reversePoint);
            }
            activityJoinLimitService.returnActivityChance(activity, orders.getCid(),(int) orders.getNum());
            throw new ServiceException("10000", e.getMessage(), new Object[0]);
        }

        // Coupons are issued only for completed orders and outside the compensation block, so an
        // issuance failure does not reverse points.
        if (activityCreateOrderArgs.getIs_done().equals("Y")) {
            buyCouponService.addCoupon(session, activityCreateOrderArgs.getChannel_id(), orders, activity, "买券", couponrtn, null, activityCreateOrderArgs.getOfflinebillno(), activityCreateOrderArgs.getOperator());
        }
    }

    /**
     * Exchanges points for a gift, offline at POS or online in the points mall. It reserves stock,
     * deducts points and decides the final status; exchange mode "3" fetches an electronic code.
     * It then persists the order, undoing points, locked stock and chance if the status step
     * fails.
     */
    @Override
    public void exchangeGood(ServiceSession session,
                             ActivityOrdersBean orders,
                             ActivityDefBean activity,
                             ActivityCreateOrderArgs activityCreateOrderArgs,
                             JSONObject couponrtn,
                             boolean ib_offline,
                             JSONObject jsonparam) throws Exception {
        // Stays null until points are deducted, so the stock calls below receive null.
        JSONObject reversePoint = null;
        String inslogName = "线下POS-兑换礼品";
        String city = "";
        String mktid = "";
        boolean lockStock = false;
        {
            // City and market from the request; city may later be derived from the market for
            // electronic-code exchanges.
            city = (StringUtils.isEmpty(jsonparam.get("city")) ? "" : jsonparam.getString("city"));
            mktid = (StringUtils.isEmpty(jsonparam.get("market")) ? "" : jsonparam.getString("market"));
        }
        // Offline non-electronic exchanges decrement stock by num immediately, and lockStock
        // records that this lock must be released on failure.
        if (ib_offline) {
            if (!orders.getExchage_mode().equals("3")) {
                buyCouponService.updatestock(session, reversePoint, orders, -orders.getNum(), 0, "4");
                lockStock = true;
            }
        } else {
            inslogName = "积分商城-兑换礼品";
            //计算实体和电子商品的市场
            Map<String, String> check_mkts = activityExeService.getMarketList(session, jsonparam);
            String real_mkts = MapUtils.getString(check_mkts, "REAL");
            String city_mkts = MapUtils.getString(check_mkts, "CITY");
            if (orders.getEvent_type_code().equals("6")) {
                if(!StringUtils.isEmpty(city_mkts)){
                    //电子商品优先
                    orders.setMarket(city_mkts);
                }else if(!StringUtils.isEmpty(real_mkts)){
                    orders.setMarket(real_mkts);
                }
                orders.setMarket(buyCouponService.updatestock(session, reversePoint, orders, 0, orders.getNum(), "5"));
            }
        }
        // Points are deducted only for a positive amount. The log label depends on channel
        // (offline POS vs points mall) and on whether the type is 6 (gift exchange) or another
        // type (pre-order goods).
        if (orders.getPoints() > 0) {
            if (ib_offline) {
                if (activity.getEvent_type_code().equals("6")) {
                    reversePoint = buyCouponService.subPoint(session, activityCreateOrderArgs.getChannel_id(), orders, activity, "线下POS-兑换礼品", null, activityCreateOrderArgs.getOfflinebillno(), activityCreateOrderArgs.getOperator(),lockStock);
                } else {
                    reversePoint = buyCouponService.subPoint(session, activityCreateOrderArgs.getChannel_id(), orders, activity, "线下POS-预定商品", null, activityCreateOrderArgs.getOfflinebillno(), activityCreateOrderArgs.getOperator(),lockStock);
                }
            } else {
                if (activity.getEvent_type_code().equals("6")) {
                    reversePoint = buyCouponService.subPoint(session, activityCreateOrderArgs.getChannel_id(), orders, activity, "积分商城-兑换礼品", null, activityCreateOrderArgs.getOfflinebillno(), activityCreateOrderArgs.getOperator(),lockStock);
                } else {
                    reversePoint = buyCouponService.subPoint(session, activityCreateOrderArgs.getChannel_id(), orders, activity, "积分商城-预定商品", null, activityCreateOrderArgs.getOfflinebillno(), activityCreateOrderArgs.getOperator(),lockStock);
                }
            }

        }

        // Marks the order pending before the status decision; failures below compensate.
        orders.setOrder_status("P");
        try {
            if (orders.getExchage_mode().equals("3")) {
                // When no city was sent but a market was, the city is resolved from the market for
                // the code request.
                if (city.equalsIgnoreCase("") && !mktid.equalsIgnoreCase("")) {
                    city = buyCouponService.getcity(mktid, session);
                }

                ServiceResponse response = sendCode(session, orders, city);
                String returncode = response.getReturncode();
                // A non-success code is turned into an exception carrying the response data, which
                // triggers the compensation below.
                if (!ServiceResponse.SUCCESS.equals(returncode)) {
                    throw new ServiceException("10000", "{0}", new Object[]{response.getData()});
                }
                String e_code = ((JSONObject) response.getData()).getString("ecode");
                orders.setOrder_status("Y");
                orders.setE_coupon_code(e_code);
            } else {
                // Non-electronic orders finish as "Y" offline. Online, mode "1" becomes "G" and
                // mode "2" becomes "M", and those orders are completed later.
                orders.setOrder_status("Y");
                if (!ib_offline) {
                    if (orders.getExchage_mode().equals("1")) {
                        orders.setOrder_status("G");
                    } else if (orders.getExchage_mode().equals("2")) {
                        orders.setOrder_status("M");
                    }
                }
            }
        } catch (Exception e) {
            // Compensations run in order: reverse points when charged, release the offline stock
            // lock when one was taken, then return the chance, before rethrowing.
            if (orders.getPoints() > 0) {
                activityExeService.senddeal(session, "omp.activity.usepoint.reverse", buyCouponService.getPointUrl(session.getEnt_id(),
                        "omp.activity.usepoint.reverse"), reversePoint);
            }
            if(lockStock){
                activityDefService.cancelLockStock(session,orders);
            }
            activityJoinLimitService.returnActivityChance(activity, orders.getCid(),(int) orders.getNum());
            throw new ServiceException("10000", e.getMessage(), new Object[0]);
        }

        // By now points and stock are settled, so a storage failure is only logged with the order
        // JSON rather than rethrown.
        try {
            insertOrder(orders);
            buyCouponService.inslog("1", orders, activity, inslogName);
        } catch (Exception e) {
            //写入失败  那就只能记录这个对象信息了  手动处理
            ServiceLogs.debuglog(
                    this.getClass().getSimpleName()+"exchangeGood",
                    "操作成功 但是orders存储出问题 " + JSON.toJSONString(orders),
                    new Date().getTime());
            e.printStackTrace();
        }

    }

    /**
     * Advances an already inserted order according to event type. Done orders go straight to "Y".
     * Others get a delayed-cancel entry due at now plus the auto-cancel timeout, or at the group
     * end date when that is earlier. Types 6/7/8 finish by exchange mode.
     */
    @Override
    public void updatetOrder(ServiceSession session,
                             ActivityOrdersBean orders,
                             ActivityDefBean activity,
                             ActivityCreateOrderArgs activityCreateOrderArgs) throws Exception {
        // calendar holds the default cancel deadline, e.g. 30 timeout minutes from 10:00 gives
        // 10:30.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, (int) AutoCancelOrder.timeout_minute);


        if (activity.getEvent_type_code().equals("1")) {
            if (activityCreateOrderArgs.getIs_done().equals("Y")) {
                // A null old status updates by order key alone, whatever the current status.
                uptOrderStatus(orders.getEnt_id(), orders.getChannel_id(), String.valueOf(orders.getPh_key()), null, "Y", orders.getEvent_id());
            } else {
                //拼团结束时间早于超时时间时，按拼团结束时间加入redis延时取消队列
                if(orders.getAssemble_end_date()!=null&&orders.getAssemble_end_date().getTime()<calendar.getTime().getTime()){
                    // A group ending at 10:10 with a 10:30 deadline is queued for 10:10, so
                    // unfinished group orders are cancelled when the group closes.
                    activityCacheOperateService.zadd("activity_to_cancel_order_key", orders.getAssemble_end_date().getTime(),orders.getEnt_id() + "_" + orders.getPh_key() + "_" + orders.getChannel_id() + "_" + activity.getEvent_id());
                }//正常设置超时取消
                else{
                    activityCacheOperateService.zadd("activity_to_cancel_order_key", calendar.getTime().getTime(),orders.getEnt_id() + "_" + orders.getPh_key() + "_" + orders.getChannel_id() + "_" + activity.getEvent_id());
                }

            }
        } else if (activity.getEvent_type_code().equals("4")) {
            // Type 4 is completed unconditionally here, with no cancel entry.
            uptOrderStatus(orders.getEnt_id(), orders.getChannel_id(), String.valueOf(orders.getPh_key()), null, "Y", orders.getEvent_id());
        } else if (activity.getEvent_type_code().equals("5")) {
            if (activityCreateOrderArgs.getIs_done().equals("Y")) {
                uptOrderStatus(orders.getEnt_id(), orders.getChannel_id(), String.valueOf(orders.getPh_key()), null, "Y", orders.getEvent_id());
            } else {
                //拼团结束时间早于超时时间时，按拼团结束时间加入redis延时取消队列
                if(orders.getAssemble_end_date()!=null&&orders.getAssemble_end_date().getTime()<calendar.getTime().getTime()){
                    activityCacheOperateService.zadd("activity_to_cancel_order_key", orders.getAssemble_end_date().getTime(),orders.getEnt_id() + "_" + orders.getPh_key() + "_" + orders.getChannel_id() + "_" + activity.getEvent_id());
                }//正常设置超时取消
                else{
                    activityCacheOperateService.zadd("activity_to_cancel_order_key", calendar.getTime().getTime(),orders.getEnt_id() + "_" + orders.getPh_key() + "_" + orders.getChannel_id() + "_" + activity.getEvent_id());
                }
                // Type 5 orders waiting for payment are also set to "P" after being queued.
                uptOrderStatus(orders.getEnt_id(), orders.getChannel_id(), String.valueOf(orders.getPh_key()), null, "P", orders.getEvent_id());
            }
        } else if (activity.getEvent_type_code().equals("6")
                || activity.getEvent_type_code().equals("7")
                || activity.getEvent_type_code().equals("8")) {

            // Online exchanges re-pick the market (CITY before REAL) on the bean; the writes below
            // store only status and e_coupon_code.
            if(!activityCreateOrderArgs.isIb_offline()){
                JSONObject jsonparam = activityCreateOrderArgs.getJsonparam();
                Map<String, String> check_mkts = activityExeService.getMarketList(session, jsonparam);
                String real_mkts = MapUtils.getString(check_mkts, "REAL");
                String city_mkts = MapUtils.getString(check_mkts, "CITY");
                if (orders.getEvent_type_code().equals("6")) {
                    if(!StringUtils.isEmpty(city_mkts)){
                        //电子商品优先
                        orders.setMarket(city_mkts);
                    }else if(!StringUtils.isEmpty(real_mkts)){
                        orders.setMarket(real_mkts);
                    }
                 }
            }


            if (orders.getExchage_mode().equals("3")) {
                // Type 8 electronic-code orders stay pending and are queued for auto-cancel.
                if (orders.getEvent_type_code().equals("8")) {
                    //加入redis延时取消队列
                    activityCacheOperateService.zadd("activity_to_cancel_order_key", calendar.getTime().getTime(),orders.getEnt_id() + "_" + orders.getPh_key() + "_" + orders.getChannel_id() + "_" + activity.getEvent_id());
                    uptOrderStatus(orders.getEnt_id(), orders.getChannel_id(), String.valueOf(orders.getPh_key()), null, "P", orders.getEvent_id());
                } else {
                    Map<String, Object> map = new HashMap<>();
                    // For other types the electronic code obtained earlier is stored first, then
                    // the status the bean carries.
                    if(orders.getE_coupon_code()!=null&&!orders.getE_coupon_code().equals("")){
                        map.put("e_coupon_code", orders.getE_coupon_code());
                        uptOrder(orders.getEnt_id(), orders.getChannel_id(), String.valueOf(orders.getPh_key()),map);
                    }
                    uptOrderStatus(orders.getEnt_id(), orders.getChannel_id(), String.valueOf(orders.getPh_key()), null, orders.getOrder_status(), orders.getEvent_id());

                }
            } else if (orders.getExchage_mode().equals("1")) {
                // Mode "1" moves types 6/7 to "G". Type 8 keeps its status and is queued for
                // cancel if still "P" or "N".
                if (!orders.getEvent_type_code().equals("8")) {
                    orders.setOrder_status("G");
                }
                if (orders.getOrder_status().equals("P") || orders.getOrder_status().equals("N")) {
                    //加入redis延时取消队列
                    activityCacheOperateService.zadd("activity_to_cancel_order_key", calendar.getTime().getTime(),orders.getEnt_id() + "_" + orders.getPh_key() + "_" + orders.getChannel_id() + "_" + activity.getEvent_id());
                }
                uptOrderStatus(orders.getEnt_id(), orders.getChannel_id(), String.valueOf(orders.getPh_key()), null, orders.getOrder_status(), orders.getEvent_id());

            } else {
                // Other modes mark types 6/7 as "Y", or "M" online for mode "2"; mode "1" cannot
                // reach this branch. Type 8 keeps its status and is queued when pending.
                if (!orders.getEvent_type_code().equals("8")) {
                    orders.setOrder_status("Y");
                    if (!activityCreateOrderArgs.isIb_offline()) {
                        if (orders.getExchage_mode().equals("1")) {
                            orders.setOrder_status("G");
                        } else if (orders.getExchage_mode().equals("2")) {
                            orders.setOrder_status("M");
                        }
                    }
                }
                if (orders.getOrder_status().equals("P") || orders.getOrder_status().equals("N")) {
                    //加入redis延时取消队列
                    activityCacheOperateService.zadd("activity_to_cancel_order_key", calendar.getTime().getTime(),orders.getEnt_id() + "_" + orders.getPh_key() + "_" + orders.getChannel_id() + "_" + activity.getEvent_id());
                }
                uptOrderStatus(orders.getEnt_id(), orders.getChannel_id(), String.valueOf(orders.getPh_key()), null, orders.getOrder_status(), orders.getEvent_id());

            }
        }


    }

    /**
     * Joins the caller's transaction. Matches by channel, nsta 2021, enterprise and order number,
     * adding the old status as a condition unless the order number is non-empty and oldstatus is
     * null. Throws when no row matched. Moving to "Y" stamps post_date and removes the
     * cancel-queue entry.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void uptOrderStatus(long ent_id,
                               String channel_id,
                               String order_no,
                               String oldstatus,
                               String newstatus,
                               long eventId) {
        Criteria criteria = null;
        // A null oldstatus is a forced update; any non-null oldstatus makes the update fail when
        // the stored status differs, acting as an optimistic check.
        if (order_no != null && !order_no.equals("") && oldstatus == null) {
            criteria = Criteria.where("channel_id").is(channel_id).and("nsta").is(2021).and("ent_id").is(ent_id).and("ph_key").is(order_no);
        } else {
            criteria = Criteria.where("channel_id").is(channel_id).and("nsta").is(2021).and("ent_id").is(ent_id).and("ph_key").is(order_no).and("order_status").is(oldstatus);
        }
        Query query = new Query(criteria);
        FMybatisTemplate storage = (FMybatisTemplate) this.getStorageOperations();
        Update upt = new Update();
        if(newstatus.equalsIgnoreCase("Y")){
            upt.set("post_date", new Date());
        }
        upt.set("order_status", newstatus);
        long rows = storage.update(query, upt, ActivityOrdersBean.class);
        // A zero count means the order was not found or its status already changed, and it
        // surfaces as a ServiceException.
        if (rows < 1) {
            throw new ServiceException("10000", "更新订单状态失败：订单已变动,请刷新后重试!{0}->{1}", new Object[]{oldstatus, newstatus});
        }
        if (newstatus.equals("Y")) {
            // The member must match the one queued in updatetOrder, e.g. ent 5, order "123",
            // channel "wx", event 9 gives "5_123_wx_9"; otherwise the entry stays and the order
            // may be auto-cancelled later.
            long zrem = activityCacheOperateService.zrem("activity_to_cancel_order_key", ent_id + "_" + order_no + "_" + channel_id + "_" + eventId);
            System.out.println("zrem=" + zrem);
        }
    }

    /**
     * Sets each map entry with a non-null key as a field on the matched order, and throws when no
     * order matched. An empty map still runs the update with nothing to set.
     */
    @Override
    public void uptOrder(long ent_id,
                         String channel_id,
                         String order_no, Map<String, Object> map) {
        Criteria criteria = Criteria.where("channel_id").is(channel_id).and("nsta").is(2021).and("ent_id").is(ent_id).and("ph_key").is(order_no);
        Query query = new Query(criteria);
        FMybatisTemplate storage = (FMybatisTemplate) this.getStorageOperations();
        Update upt = new Update();
         map.forEach((k,v) -> {
             if(k!=null)
                upt.set(k,v);
        });
        long rows = storage.update(query, upt, ActivityOrdersBean.class);
        if (rows < 1) {
            throw new ServiceException("10000", "更新订单失败：订单已变动,请刷新后重试!{0}->{1}", new Object[]{});
        }

    }

    /**
     * Finds one order by its sale number and customer; an eventId of 0 searches across all events.
     * Returns null when none is found.
     */
    @Override
    public ActivityOrdersBean getByOriginalBillno(String original_billno, String cid, long eventId) {
        Criteria criteria_order = null;
        if (eventId == 0) {
            criteria_order = Criteria.where("saleno").is(original_billno).and("cid").is(cid);
        } else {
            criteria_order = Criteria.where("saleno").is(original_billno).and("cid").is(cid).and("event_id").is(eventId);
        }
        Query query_order = new Query(criteria_order);
        ActivityOrdersBean activityOrdersBean = getStorageOperations().selectOne(query_order, ActivityOrdersBean.class);
        if (null != activityOrdersBean) {
            return activityOrdersBean;
        } else {
            return null;
        }
    }

    /**
     * Adds returned units to an order found by sale number, customer and event, and sets a full or
     * partial refund status. It returns the order as read before the update, or null when none
     * exists.
     */
    @Override
    public ActivityOrdersBean updateOrdersRtnnum(String original_billno, String cid, long eventId, long rtnnum) {
        DateFormat sdfl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Criteria criteria_order = Criteria.where("saleno").is(original_billno).and("cid").is(cid).and("event_id").is(eventId);

        Query query_order = new Query(criteria_order);

        ActivityOrdersBean orders = getStorageOperations().selectOne(query_order, ActivityOrdersBean.class);

        if (orders == null) {
            return null;
        }
        Update upt = new Update();
        upt.set("rtnnum", orders.getRtnnum() + rtnnum);
        // Existing rtnnum 1 plus 2 against num 3 reaches 3 and marks "F" (fully refunded). The
        // same return against num 5 marks "E" (partially refunded).
        if (orders.getRtnnum() + rtnnum >= orders.getNum()) {
            upt.set("order_status", "F");
            upt.set("cancel_remark", "线上申请退款完成:".concat(sdfl.format(new Date())));
        } else {
            upt.set("order_status", "E");
            upt.set("cancel_remark", "线上申请部分退款:".concat(sdfl.format(new Date())));
        }

        getStorageOperations().update(query_order, upt, ActivityOrdersBean.class);

        return orders;
    }

    /**
     * Requires exactly one match by enterprise and ph_key and throws for zero or several matches.
     */
    @Override
    public ActivityOrdersBean getByPhKey(long entId, long phKey) {
        Criteria criteria = Criteria.where("ent_id").is(entId).and("ph_key").is(phKey);
        Query query = new Query(criteria);
        List<ActivityOrdersBean> result = getStorageOperations().select(query, ActivityOrdersBean.class);
        if(result.size()!=1){
            throw new ServiceException("10000", "{0}退券订单未查询到或不唯一", new Object[]{phKey});
        }
        return result.get(0);
    }


    /**
     * Looks up by external order number and account number; when several match, the first returned
     * is used.
     */
    @Override
    public ActivityOrdersBean getByRorderNo(String rorderno,String accnt_no,long ent_id) {
        Criteria criteria = Criteria.where("ent_id").is(ent_id).and("rorderno").is(rorderno).and("accnt_no").is(accnt_no);
        Query query = new Query(criteria);
        List<ActivityOrdersBean> result = getStorageOperations().select(query, ActivityOrdersBean.class);
        if(result.size()<1){
            return null;
        }
        return result.get(0);
    }

    /**
     * Same matching and optimistic old-status check as the other overload, but post_date comes
     * from the caller. Moving to "F" sets post_date to now instead. Here only "Y" removes the
     * cancel-queue entry, and "Y" stamps no date unless postDate is given.
     */
    @Override
    public void uptOrderStatus(long ent_id, String channel_id, String order_no, String oldstatus, String newstatus, long eventId, Date postDate) {
        Criteria criteria = null;
        if (order_no != null && !order_no.equals("") && oldstatus == null) {
            criteria = Criteria.where("channel_id").is(channel_id).and("nsta").is(2021).and("ent_id").is(ent_id).and("ph_key").is(order_no);
        } else {
            criteria = Criteria.where("channel_id").is(channel_id).and("nsta").is(2021).and("ent_id").is(ent_id).and("ph_key").is(order_no).and("order_status").is(oldstatus);
        }
        Query query = new Query(criteria);
        FMybatisTemplate storage = (FMybatisTemplate) this.getStorageOperations();
        Update upt = new Update();

        if (postDate != null) {
            upt.set("post_date", postDate);
        }
        // Setting the same field again replaces the caller's postDate, so "F" always records the
        // current time.
        if(newstatus.equalsIgnoreCase("F")){
            upt.set("post_date",new Date());
        }
        upt.set("order_status", newstatus);
        long rows = storage.update(query, upt, ActivityOrdersBean.class);
        if (rows < 1) {
            throw new ServiceException("10000", "更新订单状态失败：订单已变动,请刷新后重试!{0}->{1}", new Object[]{oldstatus, newstatus});
        }
        if (newstatus.equals("Y")) {
            long zrem = activityCacheOperateService.zrem("activity_to_cancel_order_key", ent_id + "_" + order_no + "_" + channel_id + "_" + eventId);
            System.out.println("zrem=" + zrem);
        }

    }
}
