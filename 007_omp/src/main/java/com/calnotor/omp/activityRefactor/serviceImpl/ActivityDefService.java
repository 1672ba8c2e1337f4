/*
 * Reads activity definitions first from a cache reached through the join-limit service and
 * otherwise from storage, refreshing their daily stock counters on each read. It writes those
 * counters back, queueing a retry key when the write fails. It builds the request that adds a
 * coupon to a member account, sends it, and on failure either hands a join chance back and
 * rethrows or queues a retry message. It cancels locked shop stock and lists definitions by
 * several criteria. Each storage access takes a fresh FMybatisTemplate from getStorageOperations
 * and destroys it in a finally block.
 */
package com.calnotor.omp.activityRefactor.serviceImpl;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.Cache.AutoCallTime;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;
import com.calnotor.omp.activityRefactor.service.IActivityCacheOperateService;
import com.calnotor.omp.activityRefactor.service.IActivityDefService;
import com.calnotor.omp.activityRefactor.service.IActivityExeService;
import com.calnotor.omp.activityRefactor.service.IActivityJoinLimitService;
import com.calnotor.omp.activityRefactor.service.IActivityToMqService;
import com.calnotor.omp.activityRefactor.task.ActivityScheduleTask;
import com.calnotor.omp.activityRefactor.utils.ConstantsUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class ActivityDefService extends BasicComponent implements IActivityDefService {

    private static final Log logger = LogFactory.getLog(ActivityDefService.class);

    @Autowired
    IActivityExeService activityExeService;

    @Autowired
    IActivityToMqService activityToMqService;

    @Autowired
    IActivityCacheOperateService activityCacheOperateService;

    /**
     * Supplies the cache keys, the cached lookup, the daily counter refresh, the per-day join
     * limit setup and the return of a join chance used throughout this class.
     */
    @Autowired
    IActivityJoinLimitService activityJoinLimitService;

    /**
     * 适用于不同的业务场景获取活动资格信息（领取券资格），和活动次数、活动结束时间等信息（核销券资格）
     *
     * @param entId    企业标识
     * @param eventId  活动标识
     * @param nsta     状态。用于区分领取券资格和核销券资格
     * @param isRefund true表示退货业务
     * @return 活动定义，查询不到时为null
     * @throws Exception
     */
    @Override
    @AutoCallTime(Service = "ACT", KeyArgIndex = 99, KeyName = "0,1")
    public ActivityDefBean getByEventIdAndInitJoinLimt(long entId, long eventId, int nsta, boolean isRefund) throws Exception {
        // The key is built from the same four arguments as the cache lookup, so a refreshed bean
        // is written back under the entry it was read from.
        String key = activityJoinLimitService.getActivityCacheKey(entId, eventId, nsta, isRefund);

        ActivityDefBean activity = activityJoinLimitService.getCacheByEventId(entId, eventId, nsta, isRefund);
        // A cache hit skips storage and refreshes only if the day has changed or today's stock is
        // untouched, because reflush is false.
        if (activity != null) {
            activity = this.setUpdateActivitynumDayinit(activity, key, false);
            return activity;
        }
        FMybatisTemplate storage = null;
        Criteria criteria = Criteria.where("event_id").is(eventId).and("ent_id").is(entId);
        // Refund lookups drop the nsta filter and match the event under any status, while the
        // isRefund flag still keeps their cache key apart.
        if (!isRefund) {
            criteria = criteria.and("nsta").is(nsta);
        }
        Query query = new Query(criteria);

        try {
            storage = (FMybatisTemplate) this.getStorageOperations();
            activity = storage.selectOne(query, ActivityDefBean.class);
            // A bean freshly loaded from storage is always refreshed (reflush true), which seeds
            // the cache for later calls.
            if (activity != null) {
                activity = this.setUpdateActivitynumDayinit(activity, key, true);
            }
        } catch (Exception e) {
            // Failures are swallowed: the caller gets null if the select failed, or the
            // unrefreshed row if only the refresh failed.
            e.printStackTrace();
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
        return activity;
    }

    /**
     * Refreshes the daily counters when forced, when termdate is not today, or when termdate and
     * ph_timestamp are both today with no grabs yet and stock left. For example, a termdate of
     * yesterday always refreshes. Whenever the refresh returns a new bean, that bean's per-day
     * join limits are initialised and it is returned. Otherwise the input bean comes back
     * unchanged.
     */
    public ActivityDefBean setUpdateActivitynumDayinit(ActivityDefBean activity, String key, boolean reflush) throws Exception {
        // 强制刷新、活动日期非当日，或活动日期当日且当日尚无领取时，刷新日库存数据
        ActivityDefBean activityCacheNew = null;
        // Only the yyyy-MM-dd part is compared, so any two times on the same day count as equal.
        // termdate and ph_timestamp must be non-null or format throws.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String today = sdf.format(new Date());
        String termDate = sdf.format(activity.getTermdate());
        if (reflush
                || !termDate.equals(today)
                || (termDate.equals(today)
                && sdf.format(activity.getPh_timestamp()).equals(termDate) && activity.getGrabbednum_day() == 0 && activity.getRestnum() > 0)
        ) {
            activityCacheNew = activityJoinLimitService.updateActivityNumDayinit(activity, reflush, 0);
            if (activityCacheNew == null) {
                return activity;
            }
        }
        if (activityCacheNew != null) {
            activityJoinLimitService.initJoinSumLimitEveryDay(activityCacheNew);
            return activityCacheNew;
        }
        return activity;
    }

    @Override
    public void delCache(long entId, long eventId, int nsta) {
        // Both the refund and the non-refund keys are removed, since getByEventIdAndInitJoinLimt
        // may have cached the event under either.
        String key = activityJoinLimitService.getActivityCacheKey(entId, eventId, nsta, true);
        activityCacheOperateService.delCacheByKey(key);
        key = activityJoinLimitService.getActivityCacheKey(entId, eventId, nsta, false);
        activityCacheOperateService.delCacheByKey(key);
    }

    @Override
    public void updateCache(long entId, long eventId, int nsta) {
        // Only the non-refund entry is rewritten; refund lookups repopulate on their own next
        // miss.
        String key = activityJoinLimitService.getActivityCacheKey(entId, eventId, nsta, false);

        FMybatisTemplate storage = null;
        Criteria criteria = Criteria.where("event_id").is(eventId).and("ent_id").is(entId);
        criteria = criteria.and("nsta").is(nsta);
        Query query = new Query(criteria);

        try {
            storage = (FMybatisTemplate) this.getStorageOperations();
            ActivityDefBean activity = storage.selectOne(query, ActivityDefBean.class);
            // If no row matches, the existing cache entry is left as it is.
            if (activity != null) {
                activityCacheOperateService.saveCacheByKey(key, -1, activity);
            }
        } catch (Exception e) {
            // Storage errors are swallowed, so a failed reload leaves the cache stale without
            // telling the caller.
            e.printStackTrace();
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
    }

    @Override
    public ActivityDefBean getActivityDef(long entId, long eventId) {
        ActivityDefBean activity = null;
        FMybatisTemplate storage = null;
        Criteria criteria = Criteria.where("event_id").is(eventId).and("ent_id").is(entId);
        Query query = new Query(criteria);
        // Unlike the cached lookup, there is no catch here: storage exceptions reach the caller,
        // and no nsta filter is applied.
        try {
            storage = (FMybatisTemplate) this.getStorageOperations();
            activity = storage.selectOne(query, ActivityDefBean.class);
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
        return activity;
    }

    @Override
    public void updateMysql(long entId, long eventId, long nsta, ActivityDefBean activityDefBean) {
        // The storage is fetched outside the try, so if getStorageOperations itself throws,
        // nothing is queued for retry.
        FMybatisTemplate storage = (FMybatisTemplate) this.getStorageOperations();
        // The filter uses the bean's own event_id, ent_id and nsta.
        Criteria criteria = Criteria.where("event_id").is(activityDefBean.getEvent_id()).and("ent_id").is(activityDefBean.getEnt_id());
        criteria = criteria.and("nsta").is(activityDefBean.getNsta());
        Query query = new Query(criteria);
        try {
            // Only the five day and total counters are written; every other column of the row
            // stays untouched.
            Update upt = new Update();
            upt.set("termdate", activityDefBean.getTermdate());
            upt.set("grabbednum_day", activityDefBean.getGrabbednum_day());
            upt.set("restnum_day", activityDefBean.getRestnum_day());
            upt.set("restnum", activityDefBean.getRestnum());
            upt.set("grabbednum", activityDefBean.getGrabbednum());
            storage.update(query, upt, ActivityDefBean.class);
        } catch (Exception e) {
            //更新失败，加入定时任务的重试队列
            String key = ActivityDefBean.class.getSimpleName() + "_" + activityDefBean.getEnt_id() + "_" + activityDefBean.getEvent_id() + "_" + activityDefBean.getNsta() + "_" + false;
            // The key joins the bean class name, enterprise, event, nsta and false, and is pushed
            // onto a list named after ActivityScheduleTask plus updateActivity, so the row can be
            // found again later.
            activityCacheOperateService.lpush(ActivityScheduleTask.class.getSimpleName() + "updateActivity", key);
            e.printStackTrace();
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
    }

    /**
     * 记录活动轨迹日志
     *
     * @param session
     * @param activity
     * @param jsonaccnt
     * @param ls_channel_id
     * @param ls_cid
     * @param ls_custtype
     * @throws Exception
     */
    @Override
    public void activityCutLog(ServiceSession session, ActivityDefBean activity, JSONObject jsonaccnt, String ls_channel_id, String ls_cid, String ls_custtype) throws Exception {
        // Quantity is fixed at one, with zero points and amount. The transaction fields come from
        // the account request that grabCouponJson builds.
        JSONObject jsonlog = new JSONObject();
        jsonlog.put("channel_id", ls_channel_id);
        jsonlog.put("cid", ls_cid);
        jsonlog.put("num", 1);
        jsonlog.put("custtype", ls_custtype);
        jsonlog.put("points", 0);
        jsonlog.put("amount", 0);
        jsonlog.put("coupon_name", activity.getCoupon_name());
        jsonlog.put("coupon_type_code", activity.getCoupon_type_code());
        jsonlog.put("coupon_type_name", activity.getCoupon_type_name());
        jsonlog.put("event_id", activity.getEvent_id());
        jsonlog.put("event_type_code", activity.getEvent_type_code());
        jsonlog.put("event_type_name", activity.getEvent_type_name());
        jsonlog.put("trans", "1");
        jsonlog.put("trans_type", jsonaccnt.getString("transtype"));
        jsonlog.put("trans_id", jsonaccnt.getLong("trans_id"));
        jsonlog.put("order_no", jsonaccnt.getLong("order_no"));
        jsonlog.put("groupid", jsonaccnt.getString("group_id"));
        // Event type 2 is logged as grabbing a coupon (抢券); every other type is logged as
        // receiving one (领券).
        if (activity.getEvent_type_code().equals("2")) {
            jsonlog.put("memo", "抢券");
        } else {
            jsonlog.put("memo", "领券");
        }
        activityExeService.insertactivitycutlog(activity, session, jsonlog);
    }

    /**
     * 增加优惠券到会员账户
     *
     * @param session
     * @param activity
     * @param jsonaccnt
     * @param ls_cid
     * @return
     * @throws Exception
     */
    @Override
    public JSONObject grabCoupon(ServiceSession session, ActivityDefBean activity, JSONObject jsonaccnt, String ls_cid) throws Exception {
        JSONObject accnt_response = new JSONObject();

        {
            // The same method name is used for the direct call and, on failure, as the retry
            // message's target.
            String  m = "accnt.activity.achieve.grabcoupon";
            try {
                ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, m, jsonaccnt.toJSONString());
                logger.info("\n grabCoupon response:" + response.getData());
                logger.info("\n grabCoupon response:" + response.getReturncode());
                // A non-success code is turned into an exception so that it follows the same
                // failure path as a transport error.
                if (!ServiceResponse.SUCCESS.equals(response.getReturncode())) {
                    throw new Exception(response.getRetmsg());
                }

                 // Data that is not a JSONObject leaves the empty response object in place.
                 if (response.getData() instanceof JSONObject) {
                    accnt_response = (JSONObject) response.getData();
                }
                // A debug status of R forces the failure path even after a successful call, so the
                // reversal handling can be exercised.
                if ("R".equalsIgnoreCase(session.getDebug_status())) {
                    throw new Exception("Reverse Test");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Outside the Yinzuo setup, group 08 requests get one join chance handed back and
                // the error rethrown. All other failures are swallowed and sent to the message
                // queue for a later retry, and the caller then receives the empty or partly filled
                // response.
                if (!ConstantsUtils.isYinzuo() && "08".equalsIgnoreCase(this.getParamWithCheck(jsonaccnt, "group_id", true, ""))) {
                    activityJoinLimitService.returnActivityChance(activity, ls_cid, 1);


                    throw e;
                }

                //需加入消息中心重试
                activityToMqService.sendMessage(session, m, m,
                        "RETRYADDCOUPON",
                        "ADDCOUPON", jsonaccnt);

            }

        }
        // When the retry was queued this response may be empty, so callers cannot read success
        // from it alone.
        return accnt_response;
    }

    /**
     * 优惠券增加参数的组装
     *
     * @param activity
     * @param ls_channel_id
     * @param ls_cid
     * @param jsonparam
     * @return
     */
    @Override
    public JSONObject grabCouponJson(ActivityDefBean activity, String ls_channel_id, String ls_cid, JSONObject jsonparam) {
        // For example, an event of type 3 with no order_no in jsonparam gets op 83 and uses its
        // own new trans_id as order_no. Types other than 2 and 3 carry no op at all.
        JSONObject jsonaccnt = new JSONObject();
        jsonaccnt.put("cid", ls_cid);
        jsonaccnt.put("channel_id", ls_channel_id);
        jsonaccnt.put("event_id", activity.getEvent_id());
        jsonaccnt.put("event_type_code", activity.getEvent_type_code());
        jsonaccnt.put("num", 1);
        jsonaccnt.put("coupon_type_code", activity.getCoupon_type_code());
        jsonaccnt.put("occur_term", ls_channel_id);
        jsonaccnt.put("transtype", "01");
        jsonaccnt.put("trans_id", UniqueID.getUniqueID());
        jsonaccnt.put("accnt_no", "0");
        jsonaccnt.put("dealtype", "0");

        jsonaccnt.put("group_id", activity.getGroup_id());

        //记录触发领券的活动
        jsonaccnt.put("get_evt_scd", activity.getTpid());
        jsonaccnt.put("get_evt_id", activity.getEvent_id());

        jsonaccnt.put("cost_amount", 0);
        jsonaccnt.put("cost_point", 0);
        //添加自行核销比例
        jsonaccnt.put("zxrate", activity.getZxrate());

        // An order_no that is present but null or empty falls back to the generated trans_id, so
        // every request carries an order number.
        if (jsonparam.containsKey("order_no") && jsonparam.getString("order_no") != null && !jsonparam.getString("order_no").isEmpty()) {
            jsonaccnt.put("order_no", jsonparam.getString("order_no"));
        } else {
            jsonaccnt.put("order_no", jsonaccnt.get("trans_id"));
        }
        // Only the key's presence is checked, so a market key holding null is copied as a null
        // mktid instead of falling back to the activity's market.
        if (jsonparam.containsKey("market")) {
            jsonaccnt.put("mktid", jsonparam.get("market"));
        } else {
            jsonaccnt.put("mktid", activity.getMktid());
        }
        jsonaccnt.put("corp", activity.getCorp());

        if (activity.getEvent_type_code().equals("2")) {
            jsonaccnt.put("op", "82");
        } else if (activity.getEvent_type_code().equals("3")) {
            jsonaccnt.put("op", "83");
        }
        return jsonaccnt;
    }

    @Override
    public void cancelLockStock(ServiceSession session, ActivityOrdersBean order) {
        // Orders with no exchange mode need no stock release.
        if(order.getExchage_mode() == null) return;
        // Only modes 1, 2 and 4 on a market other than 0 hold shop stock.
        if ((order.getExchage_mode().equals("1") || order.getExchage_mode().equals("2")|| order.getExchage_mode().equals("4")) && !order.getMarket().equals("0")) {
            JSONObject jsonpara = new JSONObject();
            jsonpara.put("ent_id",session.getEnt_id());
            jsonpara.put("mktid",order.getMarket());
            jsonpara.put("billno",order.getPh_key());
            jsonpara.put("gbid",order.getCoupon_type_code());
            // Mode 4 gives back quantity directly, while modes 1 and 2 release the lock. For num
            // 3, mode 4 sends qty 3 and lockqty 0, and mode 2 sends qty 0 and lockqty -3.
            if(order.getExchage_mode().equals("4")){
                jsonpara.put("qty",order.getNum());
                jsonpara.put("lockqty",0);
            }else{
                jsonpara.put("qty",0);
                jsonpara.put("lockqty",-order.getNum());
            }
            jsonpara.put("transid","6");
            try {
                ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "pshop.work.cancellockstock", jsonpara.toJSONString());
                String returncode = response.getReturncode();
                if (!ServiceResponse.SUCCESS.equals(returncode)) {
                    // This exception is caught just below and rewrapped, so every failure reaches
                    // the caller as a ServiceException with code 10000 carrying the message.
                    throw new ServiceException("10000", "{0}", new Object[]{response.getData()});
                }
            } catch (Exception e) {
                throw new ServiceException("10000", e.getMessage(), new Object[0]);
            }
        }
    }

    @Override
    public List<ActivityDefBean> listActivityDefBean(long entId, int nsta) {
        // Returns every definition of the enterprise in the given status, with no date or
        // status-flag filter.
        Criteria criteria = Criteria.where("ent_id").is(entId).and("nsta").is(nsta);
        Query query = new Query(criteria);
        return selectDefs(query);
    }

    @Override
    public List<ActivityDefBean> listRunning() {
        List<String> status = new ArrayList<>();
        status.add("Y");
        // Both date bounds are inclusive, so an activity whose effective or expiry date is today
        // is counted as running. Only status Y with nsta 2021 is selected.
        Criteria criteria = Criteria.where("status").in(status).and("nsta").is(2021).and("event_exp_date").gte(DateUtils.gettoday()).and("event_eff_date").lte(DateUtils.gettoday());
        Query query = new Query(criteria);
        return selectDefs(query);
    }

    @Override
    public List<ActivityDefBean> listOverAssembleRunning() {
        Calendar calendar = Calendar.getInstance();
        // The cutoff is now minus three days, including the time of day, so assemble activities
        // that expired in the last three days still appear.
        calendar.add(Calendar.DATE, -3);
        Criteria criteria = Criteria.where("assemble_num").gt(0).and("event_exp_date").gt(calendar.getTime());
        Query query = new Query(criteria);
        return selectDefs(query);
    
    }

    /** The activities the query finds; like the single lookups, the storage is destroyed once the select is done. */
    private List<ActivityDefBean> selectDefs(Query query) {
        FMybatisTemplate storage = null;
        try {
            storage = (FMybatisTemplate) this.getStorageOperations();
            // The return inside try still runs the finally block, so the storage is destroyed
            // before the caller gets the list.
            return storage.select(query, ActivityDefBean.class);
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
    }

}
