/*
 * Manages an activity's lifecycle and display data: topping up its quantity limits, moving its
 * dates, cancelling it, and writing its show record with per-channel, display-position and
 * category rows to either the preview collections or the live ones. Most operations get their own
 * storage handle from getStorageOperations, query by the session's ent_id plus event_id, and
 * destroy the handle in a finally block, so no storage state lives between calls. Replacing
 * display data always clears the old rows first: preview rows are deleted, while live rows are
 * marked nsta 2022. New rows are stamped nsta 2021. After limits or dates change, cached
 * join-limit data is refreshed through the injected services and a remote delJoinLimitOrFlush
 * request.
 */
package com.calnotor.omp.activityRefactor.serviceImpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.activity.entity.ActivityCategoryBean;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityDisplayPosBean;
import com.calnotor.omp.activity.entity.ActivityShowBean;
import com.calnotor.omp.activity.entity.ActivityShowChannelBean;
import com.calnotor.omp.activity.entity.DisplayPositionBean;
import com.calnotor.omp.activity.entity.PreActivityCategoryBean;
import com.calnotor.omp.activity.entity.PreActivityDisplayPosBean;
import com.calnotor.omp.activity.entity.PreActivityShowBean;
import com.calnotor.omp.activity.entity.PreActivityShowChannelBean;
import com.calnotor.omp.activityRefactor.service.IActivityAssembleOrderService;
import com.calnotor.omp.activityRefactor.service.IActivityCacheOperateService;
import com.calnotor.omp.activityRefactor.service.IActivityDefService;
import com.calnotor.omp.activityRefactor.service.IActivityDetailService;
import com.calnotor.omp.activityRefactor.service.IActivityJoinLimitService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Spring registers this as a bean; its only state is the injected services and the static
 * formatters, and each method gets its storage handle on demand.
 */
@Service
public class ActivityDetailService extends BasicComponent implements IActivityDetailService {

    /**
     * Used by doAddcoupon to load an activity together with its join limits, both before and after
     * the limit update.
     */
    @Autowired
    IActivityDefService activityDefService;

    @Autowired
    IActivityJoinLimitService activityJoinLimitService;

    @Autowired
    IActivityCacheOperateService activityCacheOperateService;

    /**
     * Called by doCancel once the activity row has been marked cancelled.
     */
    @Autowired
    IActivityAssembleOrderService activityAssembleOrderService;

    private static DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Shared parser for doDelay, which builds strings such as a date, a space and "09:30:00" and
     * turns them into the combined event datetime fields.
     */
    private static DateFormat sdfl = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * Raises an activity's total and per-customer limits, overall and per day, by the amounts in
     * jsonparam. It then asks for cached join limits to be dropped and reloads them. The method is
     * marked to run in a Spring transaction that joins any caller transaction.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public JSONObject doAddcoupon(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Starts as null so the finally block destroys a handle only if one was actually obtained.
        FMybatisTemplate storage = null;
        try {
            // 创建客户端连接
            storage = (FMybatisTemplate) this.getStorageOperations();
            // 验证活动是否存在
            Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
                    .and("event_id").is(jsonparam.getLong("event_id"));
            Query query = new Query(criteria);
            ActivityDefBean activitydef = new ActivityDefBean();
            activitydef = storage.selectOne(query, ActivityDefBean.class);
            if (activitydef == null) {
                throw new ServiceException("10000", " 活动不存在 ");
            }
            // An activity whose end datetime is already earlier than now cannot have its limits
            // raised.
            if (activitydef.getEvent_exp_datetime().getTime() < new Date().getTime()) {
                throw new ServiceException("10000", " 活动已过期");
            }
            // The count of updated documents is checked outside the inner try. That way the
            // not-found and not-unique errors keep their own messages instead of being turned into
            // the catch's generic one.
            int i = 0;
            try {

                this.getLogger().info("doAddcoupon jsonparam=" + jsonparam);
                // Runs before the update is built. The grabbednum and grabbednum_day values it
                // returns are written back into the same update, so the stored grabbed counters
                // take that bean's figures.
                ActivityDefBean activityDefBeanCache = activityDefService.getByEventIdAndInitJoinLimt(activitydef.getEnt_id(), activitydef.getEvent_id(), 2021, false);
                Update upt = new Update();
                // Each limit is the stored value plus the requested increment. fastjson's
                // getIntValue yields 0 for a missing key, so a total of 100 with "totnum":50
                // becomes 150, and an absent custlimit leaves custlimit unchanged. A negative
                // value lowers the limit.
                long totnum = activitydef.getTotnum() + jsonparam.getIntValue("totnum");
                long custlimit = activitydef.getCustlimit() + jsonparam.getIntValue("custlimit");
                long totnum_day = activitydef.getTotnum_day() + jsonparam.getIntValue("totnum_day");
                long custlimit_day = activitydef.getCustlimit_day() + jsonparam.getIntValue("custlimit_day");
                upt.set("totnum", totnum);
                upt.set("custlimit", custlimit);
                upt.set("totnum_day", totnum_day);
                upt.set("custlimit_day", custlimit_day);
                upt.set("termdate", new Date());
                // When no bean comes back, the grabbed counters are left as they are in the
                // document.
                if (activityDefBeanCache != null) {
                    upt.set("grabbednum", activityDefBeanCache.getGrabbednum());
                    upt.set("grabbednum_day", activityDefBeanCache.getGrabbednum_day());
                }
                upt.set("lastmodby", session.getUser_code());
                upt.set("lastmodby_name", session.getUser_name());
                // tmdd holds epoch seconds; integer division drops the milliseconds, so 5,500 ms
                // becomes 5.
                upt.set("tmdd", new Date().getTime() / 1000);
                i = storage.update(query, upt, ActivityDefBean.class);
            } catch (Exception e) {
                throw new ServiceException("10000", " 券补发出错 ");
            }

            // Zero means nothing matched at update time even though selectOne found a record a
            // moment earlier. More than one means the ent_id and event_id pair is not unique in
            // the collection.
            if (i < 1) {
                throw new ServiceException("10000", " 此活动:{0} 不存在",
                        new Object[]{jsonparam.getString("event_id")});
            }
            if (i > 1) {
                throw new ServiceException("10000", " 此活动:{0} 不是唯一",
                        new Object[]{jsonparam.getString("event_id")});
            }

            // The remote cache request is sent with id, cid, del, noflush and noUpdateDb, the last
            // four all set to "1". Its response is only logged and is not checked.
            String method = "calnotor.omp.activities.delJoinLimitOrFlush";
            JSONObject param = new JSONObject();
            param.put("id", activitydef.getEvent_id());
            param.put("cid", "1");
            param.put("del", "1");
            param.put("noflush", "1");
            param.put("noUpdateDb", "1");
            param.put("ent_id", activitydef.getEnt_id());
            ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(
                    session, method, param.toJSONString());
            this.getLogger().info("补发活动限量删除缓存=" + resp.getData());
            // Called again with the same arguments after the remote request, so the limits are
            // reloaded from the updated document. The return value is discarded.
            activityDefService.getByEventIdAndInitJoinLimt(activitydef.getEnt_id(), activitydef.getEvent_id(), 2021, false);
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
        JSONObject result = new JSONObject();
        result.put("retcode", "0");
        result.put("retmsg", "券补发成功");
        return result;
    }

    /**
     * Hard-deletes every preview category, channel, display-position and show row for the
     * enterprise and event. doPreview calls it so that a new preview replaces the old rows instead
     * of adding to them. It opens and destroys its own handle.
     */
    @Override
    public void delPreActivityShow(Long event_id, Long ent_id) {
        FMybatisTemplate storage = null;
        try {

            // 创建客户端连接
            storage = (FMybatisTemplate) this.getStorageOperations();
            Criteria criteria = Criteria.where("ent_id").is(ent_id)
                    .and("event_id").is(event_id);
            Query query = new Query(criteria);
            storage.delete(query, PreActivityCategoryBean.class);
            storage.delete(query, PreActivityShowChannelBean.class);
            storage.delete(query, PreActivityDisplayPosBean.class);
            storage.delete(query, PreActivityShowBean.class);
        } finally {
            if (storage != null) {
                storage.destroy();
            }

        }


    }


    /**
     * Inserts one display position row per entry of the displayposition array, stamped with the
     * session's enterprise and user. Rows are only inserted and never matched against existing
     * ones, so saving the same position twice stores two rows.
     */
    @Override
    public JSONObject doDisplayPositionSave(ServiceSession session, JSONObject jsonparam) throws Exception {
        FMybatisTemplate storage = null;
        try {
            // 创建客户端连接
            storage = (FMybatisTemplate) this.getStorageOperations();

            // Spring's StringUtils.isEmpty(Object) is true only for null or an empty String. An
            // empty JSON array therefore passes this check, and the loop then inserts nothing.
            if (StringUtils.isEmpty(jsonparam.get("displayposition"))) {
                throw new ServiceException("10000", "{0} is null ",
                        new Object[]{"displayposition"});
            }
            JSONArray displaypositions = jsonparam.getJSONArray("displayposition");
            for (int i = 0; i < displaypositions.size(); i++) {
                DisplayPositionBean displayposition = new DisplayPositionBean();
                JSONObject displaypos = displaypositions.getJSONObject(i);
                displayposition.setChannel_id(displaypos.getString("channel_id"));
                displayposition.setDisplay_code(displaypos.getString("display_code"));
                displayposition.setDisplay_name(displaypos.getString("display_name"));
                displayposition.setEnt_id(session.getEnt_id());
                displayposition.setLastmodby(session.getUser_code());
                displayposition.setLastmodby_name(session.getUser_name());
                // Every inserted row gets its own ph_key from UniqueID. tcrd and tmdd are both set
                // to the current epoch seconds.
                displayposition.setPh_key(UniqueID.getUniqueID());
                displayposition.setPh_timestamp(new Date());
                displayposition.setTcrd(new Date().getTime() / 1000);
                displayposition.setNsta(2021);
                displayposition.setTmdd(new Date().getTime() / 1000);
                storage.insert(displayposition);
            }
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
        JSONObject result = new JSONObject();
        result.put("retcode", "0");
        result.put("retmsg", "活动分类保存成功");

        return result;
    }


    /**
     * Writes a preview copy of an activity's display setup into the Pre* collections. It first
     * clears the earlier preview, then inserts the show row, one channel row per channel entry,
     * and the optional display-position and category rows. Unlike doShow, it uses order_seq
     * exactly as given.
     */
    @Override
    public JSONObject doPreview(ServiceSession session, JSONObject jsonparam) throws Exception {
        FMybatisTemplate storage = null;
        try {

            // 创建客户端连接
            storage = (FMybatisTemplate) this.getStorageOperations();

            //先删掉渠道
           delPreActivityShow(jsonparam.getLongValue("event_id"), session.getEnt_id());

            PreActivityShowBean preActivityshow = new PreActivityShowBean();
            try {
                preActivityshow.setCoupon_pic_url(jsonparam.getString("coupon_pic_url"));
                preActivityshow.setDetail_usage_desc(jsonparam.getString("detail_usage_desc"));
                preActivityshow.setDetail_usage_rule(jsonparam.getString("detail_usage_rule"));
                preActivityshow.setDetail_usage_html(jsonparam.getString("detail_usage_html"));
                preActivityshow.setEnt_id(session.getEnt_id());
                preActivityshow.setEvent_id(jsonparam.getLongValue("event_id"));
                preActivityshow.setEvent_pic_url(jsonparam.getString("event_pic_url"));
                preActivityshow.setOrder_seq(jsonparam.getLongValue("order_seq"));
                preActivityshow.setStatus(jsonparam.getString("status"));
                preActivityshow.setGift_id(jsonparam.getString("gift_id"));
                preActivityshow.setLastmodby(session.getUser_code());
                preActivityshow.setLastmodby_name(session.getUser_name());
                preActivityshow.setModuleid(jsonparam.getString("moduleid"));
                preActivityshow.setBillno(jsonparam.getString("billno"));
                preActivityshow.setPh_key(UniqueID.getUniqueID());
                preActivityshow.setPh_timestamp(new Date());
                preActivityshow.setTcrd(new Date().getTime() / 1000);
                preActivityshow.setNsta(2021);
                preActivityshow.setTmdd(new Date().getTime() / 1000);
                // cur_order_seq starts out equal to order_seq.
                preActivityshow.setCur_order_seq(preActivityshow.getOrder_seq());

                // The four extra picture URLs are read through the inherited getParamWithCheck
                // with false and an empty string as arguments, unlike the plain getString reads
                // above.
                preActivityshow.setGift_pic_url2(getParamWithCheck(jsonparam, "gift_pic_url2",
                        false, ""));
                preActivityshow.setGift_pic_url3(getParamWithCheck(jsonparam, "gift_pic_url3",
                        false, ""));
                preActivityshow.setGift_pic_url4(getParamWithCheck(jsonparam, "gift_pic_url4",
                        false, ""));
                preActivityshow.setGift_pic_url5(getParamWithCheck(jsonparam, "gift_pic_url5",
                        false, ""));
                // The show row is built and inserted before any channel rows because each channel
                // row stores its ph_key as show_key.
                storage.insert(preActivityshow);

                // The channel array is required. If the key is missing, getJSONArray returns null,
                // size() fails, and the catch reports the generic publish error. Rows already
                // inserted in this call stay in place.
                JSONArray channels = jsonparam.getJSONArray("channel");
                for (int i = 0; i < channels.size(); i++) {
                    PreActivityShowChannelBean preActivityshowchannel = new PreActivityShowChannelBean();
                    JSONObject channel = channels.getJSONObject(i);
                    preActivityshowchannel.setChannel_id(channel.getString("channel_id"));
                    preActivityshowchannel.setEnt_id(session.getEnt_id());
                    preActivityshowchannel.setEvent_id(preActivityshow.getEvent_id());
                    preActivityshowchannel.setLastmodby(session.getUser_code());
                    preActivityshowchannel.setLastmodby_name(session.getUser_name());
                    preActivityshowchannel.setPh_key(UniqueID.getUniqueID());
                    preActivityshowchannel.setPh_timestamp(new Date());
                    preActivityshowchannel.setTcrd(new Date().getTime() / 1000);
                    preActivityshowchannel.setNsta(2021);
                    preActivityshowchannel.setTmdd(new Date().getTime() / 1000);
                    preActivityshowchannel.setShow_key(preActivityshow.getPh_key());
                    storage.insert(preActivityshowchannel);
                }

                // Display positions are optional and are skipped when the key is absent or an
                // empty string. The same rule applies to categories below.
                if (!StringUtils.isEmpty(jsonparam.get("displaypos"))) {
                    JSONArray displayposs = jsonparam.getJSONArray("displaypos");
                    for (int i = 0; i < displayposs.size(); i++) {
                        PreActivityDisplayPosBean preActivitydisplaypos = new PreActivityDisplayPosBean();
                        JSONObject displaypos = displayposs.getJSONObject(i);
                        preActivitydisplaypos.setChannel_id(displaypos.getString("channel_id"));
                        preActivitydisplaypos.setDisplay_code(displaypos.getString("display_code"));
                        preActivitydisplaypos.setDisplay_name(displaypos.getString("display_name"));
                        preActivitydisplaypos.setEnt_id(session.getEnt_id());
                        preActivitydisplaypos.setEvent_id(preActivityshow.getEvent_id());
                        preActivitydisplaypos.setLastmodby(session.getUser_code());
                        preActivitydisplaypos.setLastmodby_name(session.getUser_name());
                        preActivitydisplaypos.setPh_key(UniqueID.getUniqueID());
                        preActivitydisplaypos.setPh_timestamp(new Date());
                        preActivitydisplaypos.setTcrd(new Date().getTime() / 1000);
                        preActivitydisplaypos.setNsta(2021);
                        preActivitydisplaypos.setTmdd(new Date().getTime() / 1000);
                        storage.insert(preActivitydisplaypos);
                    }
                }
                if (!StringUtils.isEmpty(jsonparam.get("category"))) {
                    JSONArray categories = jsonparam.getJSONArray("category");
                    for (int i = 0; i < categories.size(); i++) {
                        PreActivityCategoryBean preActicitycategory = new PreActivityCategoryBean();
                        JSONObject category = categories.getJSONObject(i);
                        preActicitycategory.setChannel_id(category.getString("channel_id"));
                        preActicitycategory.setCategory_code(category.getString("category_code"));
                        preActicitycategory.setCategory_name(category.getString("category_name"));
                        preActicitycategory.setGroupid(category.getString("groupid"));
                        preActicitycategory.setEnt_id(session.getEnt_id());
                        preActicitycategory.setEvent_id(preActivityshow.getEvent_id());
                        preActicitycategory.setLastmodby(session.getUser_code());
                        preActicitycategory.setLastmodby_name(session.getUser_name());
                        preActicitycategory.setPh_key(UniqueID.getUniqueID());
                        preActicitycategory.setPh_timestamp(new Date());
                        preActicitycategory.setTcrd(new Date().getTime() / 1000);
                        preActicitycategory.setNsta(2021);
                        preActicitycategory.setTmdd(new Date().getTime() / 1000);
                        storage.insert(preActicitycategory);

                    }

                }

            } catch (Exception e) {
                throw new ServiceException("10000", " 活动发布出错 ");

            }

        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
        JSONObject result = new JSONObject();
        result.put("retcode", "0");
        result.put("retmsg", "活动发布成功");
        return result;
    }

    @Override
    public JSONObject doCategorySave(ServiceSession session, JSONObject jsonparam) throws Exception {
        FMybatisTemplate storage = null;
        JSONObject result = new JSONObject();
        result.put("retcode", "0");
        result.put("retmsg", "活动分类保存成功");
        return result;
    }

    /**
     * Reschedules an activity. It rejects a missing or already expired activity and requires the
     * new end date not to be in the past. It sets status from the new start date and rewrites the
     * date and combined datetime fields. Once storage is released, it refreshes the activity cache
     * and asks the remote service to drop join-limit data.
     */
    @Override
    public JSONObject doDelay(ServiceSession session, JSONObject jsonparam) throws Exception {
        FMybatisTemplate storage = null;
        try {
            // 创建客户端连接
            storage = (FMybatisTemplate) this.getStorageOperations();
            // 验证活动是否存在
            Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
                    .and("event_id").is(jsonparam.getLong("event_id"));
            Query query = new Query(criteria);
            ActivityDefBean activitydef = new ActivityDefBean();
            activitydef = storage.selectOne(query, ActivityDefBean.class);
            if (activitydef == null) {
                throw new ServiceException("10000", " 活动不存在 ");
            }
            // Only activities that have not yet ended can be extended, judged by the stored end
            // datetime.
            if (activitydef.getEvent_exp_datetime().getTime() < new Date().getTime()) {
                throw new ServiceException("10000", " 活动已过期，不能延期 ");
            }
            int i = 0;
            try {
                Update upt = new Update();
                // event_exp_date is a date without a time, so it parses to the start of that day,
                // and giving today's date already counts as earlier than now. This exception is
                // thrown inside the try, so the caller gets the catch's generic delay error
                // instead of this message.
                if (jsonparam.getDate("event_exp_date").getTime() < new Date().getTime()) {
                    throw new ServiceException("10000", " 活动结束时间小于当前时间 ");
                }
                // If the new start date is already past, status becomes "Y"; if it is still ahead,
                // status becomes "N".
                if (jsonparam.getDate("event_eff_date").getTime() < new Date().getTime()) {
                    upt.set("status", "Y");
                } else {
                    upt.set("status", "N");
                }
                upt.set("event_eff_date", jsonparam.getDate("event_eff_date"));
                upt.set("event_exp_date", jsonparam.getDate("event_exp_date"));
                // 未传时间时沿用活动原有时间
                if (StringUtils.isEmpty(jsonparam.get("event_eff_time"))) {
                    // When no start time is sent, the stored event_eff_time is reused and only the
                    // combined datetime is rewritten. A stored "09:30" with the new date gives
                    // "<date> 09:30:00". A time that is not in HH:mm form makes the parse fail,
                    // which becomes the generic delay error.
                    upt.set("event_eff_datetime", sdfl.parse(jsonparam.getString("event_eff_date") + " " + activitydef.getEvent_eff_time() + ":00"));
                } else {
                    // When a start time is sent, it is saved as the new event_eff_time and also
                    // used to build the combined start datetime.
                    upt.set("event_eff_time", jsonparam.getString("event_eff_time"));
                    upt.set("event_eff_datetime", sdfl.parse(jsonparam.getString("event_eff_date") + " " + jsonparam.getString("event_eff_time") + ":00"));
                }
                if (StringUtils.isEmpty(jsonparam.get("event_exp_time"))) {
                    upt.set("event_exp_datetime", sdfl.parse(jsonparam.getString("event_exp_date") + " " + activitydef.getEvent_exp_time() + ":00"));
                } else {
                    upt.set("event_exp_time", jsonparam.getString("event_exp_time"));
                    // With a supplied end time, seconds are set to 59, so "18:00" becomes 18:00:59
                    // and the whole final minute still counts as active.
                    upt.set("event_exp_datetime", sdfl.parse(jsonparam.getString("event_exp_date") + " " + jsonparam.getString("event_exp_time") + ":59"));
                }
                upt.set("lastmodby", session.getUser_code());
                upt.set("lastmodby_name", session.getUser_name());
                upt.set("tmdd", new Date().getTime() / 1000);
                i = storage.update(query, upt, ActivityDefBean.class);
            } catch (Exception e) {
                throw new ServiceException("10000", " 活动延期出错 ");
            }
            // Same count check as in doAddcoupon. The cache work below runs only after exactly one
            // document has been updated.
            if (i < 1) {
                throw new ServiceException("10000", " 此活动:{0} 不存在",
                        new Object[]{jsonparam.getString("event_id")});
            }
            if (i > 1) {
                throw new ServiceException("10000", " 此活动:{0} 不是唯一",
                        new Object[]{jsonparam.getString("event_id")});
            }
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
        // Runs after the storage handle is destroyed. The remote request carries id, cid, del and
        // ent_id, without the noflush and noUpdateDb flags that doAddcoupon sends, and its
        // response is only printed.
        activityJoinLimitService.flushCacheActivity(false);
        String method = "calnotor.omp.activities.delJoinLimitOrFlush";
        JSONObject param = new JSONObject();
        param.put("id", jsonparam.getLong("event_id"));
        param.put("cid", "1");
        param.put("del", "1");
        param.put("ent_id", session.getEnt_id());
        ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(
                session, method, param.toJSONString());
        System.err.println("延期删除缓存=" + resp.getData());
        JSONObject result = new JSONObject();
        result.put("retcode", "0");
        result.put("retmsg", "活动延期成功");
        return result;
    }

    /**
     * Cancels an activity by setting status "C" and nsta 2022 on its definition. It does not read
     * the record first, so existence and uniqueness are judged only from the update count. It then
     * calls the assemble-order service for the event.
     */
    @Override
    public JSONObject doCancel(ServiceSession session, JSONObject jsonparam) throws Exception {
        FMybatisTemplate storage = null;
        try {
            // 创建客户端连接
            storage = (FMybatisTemplate) this.getStorageOperations();
            Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
                    .and("event_id").is(jsonparam.getString("event_id"));
            Query query = new Query(criteria);
            int i = 0;
            try {
                Update upt = new Update();
                upt.set("status", "C");
                upt.set("nsta", 2022);
                upt.set("lastmodby", session.getUser_code());
                upt.set("lastmodby_name", session.getUser_name());
                upt.set("tmdd", new Date().getTime() / 1000);
                // Any failure during the update is replaced by the catch's fixed error message.
                i = storage.update(query, upt, ActivityDefBean.class);
            } catch (Exception e) {
                throw new ServiceException("10000", " 修改会员信息出错 ");
            }

            if (i < 1) {
                throw new ServiceException("10000", " 此活动:{0} 不存在",
                        new Object[]{jsonparam.getString("event_id")});
            }
            if (i > 1) {
                throw new ServiceException("10000", " 此活动:{0} 不是唯一",
                        new Object[]{jsonparam.getString("event_id")});
            }
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
        //删除订单凑单
        activityAssembleOrderService.activityAssambleExp(Long.parseLong(jsonparam.getString("event_id")), session.getEnt_id());
        JSONObject result = new JSONObject();
        result.put("retcode", "0");
        result.put("retmsg", "活动取消成功");
        return result;
    }

    /**
     * Returns one more than the highest order_seq among the enterprise's show rows, or 1 when it
     * has none. It sorts descending and reads one row. The query does not filter on nsta, so rows
     * already marked 2022 still count. For example, a highest value of 7 returns 8.
     */
    public long getMaxOrderSeq(long ent_id) throws Exception {
        long order_seq = 0;
        Criteria criteria = Criteria.where("ent_id").is(ent_id);
        Query query = new Query(criteria);
        Sort sort = new Sort(Sort.Direction.DESC, "order_seq");
        query.with(sort);
        query.limit(1);
        FMybatisTemplate storage = null;
        ActivityShowBean activityshow;
        try {
            storage = (FMybatisTemplate) this.getStorageOperations();
            activityshow = storage.selectOne(query, ActivityShowBean.class);
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
        if (activityshow == null) {
            order_seq = 1;
        } else {
            order_seq = activityshow.getOrder_seq() + 1;
        }
        return order_seq;
    }

    /**
     * Marks every live show row of the event nsta 2022 and stamps the modifier, rather than
     * deleting the rows. No update count is checked, so an event with no show rows passes
     * silently.
     */
    public void delShow(ServiceSession session, long event_id) throws Exception {
        FMybatisTemplate storage = null;
        try {
            // 创建客户端连接
            storage = (FMybatisTemplate) this.getStorageOperations();
            Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
                    .and("event_id").is(event_id);
            Query query = new Query(criteria);
            Update upt = new Update();
            upt.set("nsta", 2022);
            upt.set("tmdd", new Date().getTime() / 1000);
            upt.set("lastmodby", session.getUser_code());
            upt.set("lastmodby_name", session.getUser_name());
            storage.update(query, upt, ActivityShowBean.class);

        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
    }


    /**
     * Publishes an activity's live display setup. It first marks the event's existing show rows
     * nsta 2022, then inserts a new show row, the channel rows, and any display-position and
     * category rows, all stamped nsta 2021. Each channel is cleared with delShowByChannel before
     * its new row is written.
     */
    @Override
    public JSONObject doShow(ServiceSession session, JSONObject jsonparam) throws Exception {
        FMybatisTemplate storage = null;
        try {
            // Runs before the storage handle is obtained and outside the inner try, so its failure
            // propagates unwrapped.
            delShow(session, jsonparam.getLongValue("event_id"));
            // 创建客户端连接
            storage = (FMybatisTemplate) this.getStorageOperations();
            ActivityShowBean activityshow = new ActivityShowBean();
            try {
                activityshow.setCoupon_pic_url(jsonparam.getString("coupon_pic_url"));
                activityshow.setDetail_usage_desc(jsonparam.getString("detail_usage_desc"));
                activityshow.setDetail_usage_rule(jsonparam.getString("detail_usage_rule"));
                activityshow.setDetail_usage_html(jsonparam.getString("detail_usage_html"));
                activityshow.setEnt_id(session.getEnt_id());
                activityshow.setEvent_id(jsonparam.getLongValue("event_id"));
                activityshow.setEvent_pic_url(jsonparam.getString("event_pic_url"));
                // An order_seq of 10000 asks for the next position at the end. It becomes
                // getMaxOrderSeq plus one more: with a highest stored value of 7, getMaxOrderSeq
                // returns 8 and the row gets 9. The show row just marked by delShow still counts
                // toward that maximum.
                activityshow.setOrder_seq(jsonparam.getLongValue("order_seq") == 10000 ? getMaxOrderSeq(session.getEnt_id()) + 1
                        : jsonparam.getLongValue("order_seq"));

                activityshow.setStatus(jsonparam.getString("status"));
                activityshow.setGift_id(jsonparam.getString("gift_id"));
                activityshow.setLastmodby(session.getUser_code());
                activityshow.setLastmodby_name(session.getUser_name());
                activityshow.setModuleid(jsonparam.getString("moduleid"));
                activityshow.setBillno(jsonparam.getString("billno"));
                activityshow.setPh_key(UniqueID.getUniqueID());
                activityshow.setPh_timestamp(new Date());
                activityshow.setTcrd(new Date().getTime() / 1000);
                activityshow.setNsta(2021);
                activityshow.setTmdd(new Date().getTime() / 1000);
                activityshow.setCur_order_seq(activityshow.getOrder_seq());

                activityshow.setGift_pic_url2(getParamWithCheck(jsonparam, "gift_pic_url2",
                        false, ""));
                activityshow.setGift_pic_url3(getParamWithCheck(jsonparam, "gift_pic_url3",
                        false, ""));
                activityshow.setGift_pic_url4(getParamWithCheck(jsonparam, "gift_pic_url4",
                        false, ""));
                activityshow.setGift_pic_url5(getParamWithCheck(jsonparam, "gift_pic_url5",
                        false, ""));
                // The three display flags go through getParamWithCheck with false and "Y", "N" and
                // "Y" respectively as the last argument.
                activityshow.setShow_in_list(getParamWithCheck(jsonparam, "show_in_list",
                        false, "Y"));
                activityshow.setShow_activity_day(getParamWithCheck(jsonparam, "show_activity_day",
                        false, "N"));
                activityshow.setShow_sold_out(getParamWithCheck(jsonparam, "show_sold_out",
                        false, "Y"));
                storage.insert(activityshow);

                JSONArray channels = jsonparam.getJSONArray("channel");
                for (int i = 0; i < channels.size(); i++) {
                    ActivityShowChannelBean activityshowchannel = new ActivityShowChannelBean();
                    JSONObject channel = channels.getJSONObject(i);
                    activityshowchannel.setChannel_id(channel.getString("channel_id"));
                    // Marks the event's existing rows for this channel before the new channel row
                    // is inserted. Display-position and category rows are inserted only after this
                    // loop, so the marking never reaches them. If the input repeats a channel_id,
                    // the row inserted in an earlier iteration gets marked by the later one.
                    delShowByChannel(session, channel.getString("channel_id"),
                            activityshow.getEvent_id());
                    activityshowchannel.setEnt_id(session.getEnt_id());
                    activityshowchannel.setEvent_id(activityshow.getEvent_id());
                    activityshowchannel.setLastmodby(session.getUser_code());
                    activityshowchannel.setLastmodby_name(session.getUser_name());
                    activityshowchannel.setPh_key(UniqueID.getUniqueID());
                    activityshowchannel.setPh_timestamp(new Date());
                    activityshowchannel.setTcrd(new Date().getTime() / 1000);
                    activityshowchannel.setNsta(2021);
                    activityshowchannel.setTmdd(new Date().getTime() / 1000);
                    activityshowchannel.setShow_key(activityshow.getPh_key());
                    storage.insert(activityshowchannel);
                }

                if (!StringUtils.isEmpty(jsonparam.get("displaypos"))) {
                    JSONArray displayposs = jsonparam.getJSONArray("displaypos");
                    for (int i = 0; i < displayposs.size(); i++) {
                        ActivityDisplayPosBean activitydisplaypos = new ActivityDisplayPosBean();
                        JSONObject displaypos = displayposs.getJSONObject(i);
                        activitydisplaypos.setChannel_id(displaypos.getString("channel_id"));
                        activitydisplaypos.setDisplay_code(displaypos.getString("display_code"));
                        activitydisplaypos.setDisplay_name(displaypos.getString("display_name"));
                        activitydisplaypos.setEnt_id(session.getEnt_id());
                        activitydisplaypos.setEvent_id(activityshow.getEvent_id());
                        activitydisplaypos.setLastmodby(session.getUser_code());
                        activitydisplaypos.setLastmodby_name(session.getUser_name());
                        activitydisplaypos.setPh_key(UniqueID.getUniqueID());
                        activitydisplaypos.setPh_timestamp(new Date());
                        activitydisplaypos.setTcrd(new Date().getTime() / 1000);
                        activitydisplaypos.setNsta(2021);
                        activitydisplaypos.setTmdd(new Date().getTime() / 1000);
                        storage.insert(activitydisplaypos);
                    }
                }
                if (!StringUtils.isEmpty(jsonparam.get("category"))) {
                    JSONArray categories = jsonparam.getJSONArray("category");
                    for (int i = 0; i < categories.size(); i++) {
                        ActivityCategoryBean acticitycategory = new ActivityCategoryBean();
                        JSONObject category = categories.getJSONObject(i);
                        acticitycategory.setChannel_id(category.getString("channel_id"));
                        acticitycategory.setCategory_code(category.getString("category_code"));
                        acticitycategory.setCategory_name(category.getString("category_name"));
                        acticitycategory.setGroupid(category.getString("groupid"));
                        acticitycategory.setEnt_id(session.getEnt_id());
                        acticitycategory.setEvent_id(activityshow.getEvent_id());
                        acticitycategory.setLastmodby(session.getUser_code());
                        acticitycategory.setLastmodby_name(session.getUser_name());
                        acticitycategory.setPh_key(UniqueID.getUniqueID());
                        acticitycategory.setPh_timestamp(new Date());
                        acticitycategory.setTcrd(new Date().getTime() / 1000);
                        acticitycategory.setNsta(2021);
                        acticitycategory.setTmdd(new Date().getTime() / 1000);
                        storage.insert(acticitycategory);

                    }

                }

            } catch (Exception e) {
                throw new ServiceException("10000", " 活动发布出错 ");

            }

        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
        JSONObject result = new JSONObject();
        result.put("retcode", "0");
        result.put("retmsg", "活动发布成功");
        return result;
    }


    /**
     * Marks this event's rows for one channel with nsta 2022 across the channel, display-position
     * and category collections, stamping the modifier. It opens its own handle, so a call from
     * doShow runs while doShow's handle is still open.
     */
    @Override
    public void delShowByChannel(ServiceSession session, String channel_id, long event_id) throws Exception {
        FMybatisTemplate storage = null;
        try {
            // 创建客户端连接
            storage = (FMybatisTemplate) this.getStorageOperations();
            Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
                    .and("event_id").is(event_id).and("channel_id").is(channel_id);
            Query query = new Query(criteria);
            Update upt = new Update();
            upt.set("nsta", 2022);
            upt.set("tmdd", new Date().getTime() / 1000);
            upt.set("lastmodby", session.getUser_code());
            upt.set("lastmodby_name", session.getUser_name());
            storage.update(query, upt, ActivityShowChannelBean.class);
            storage.update(query, upt, ActivityDisplayPosBean.class);
            storage.update(query, upt, ActivityDisplayPosBean.class);
            storage.update(query, upt, ActivityCategoryBean.class);

        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
    }


}
