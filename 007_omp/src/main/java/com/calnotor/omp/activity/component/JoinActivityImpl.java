/*
 * Manages sign-up for activities: publishing, cancelling and delaying an activity head, generating
 * or renumbering its sessions during audit, listing activities and their details, taking bookings,
 * and listing, showing and redeeming the resulting orders. A booking in apply passes several
 * checks in turn: the customer type, a cached per-session counter, the session's stored capacity,
 * the activity's per-person limit and the customer's earlier bookings. It then reserves places in
 * the cache, writes an order, deducts points through a remote service, and updates or releases the
 * session count. The cache key "JOINLock-ent-activity-sid" is the state that apply and
 * addCachedJoinNum share between concurrent requests. Sessions must exist, and the head must carry
 * billstatus "P" (set by doShow), before apply can find the activity.
 */
package com.calnotor.omp.activity.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.CacheUtils;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.taskcore.service.TaskProducer;
import com.calnotor.omc.accnt.AccountLogBean;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.activity.entity.BillCustBean;
import com.calnotor.omp.activity.entity.JoinEventFixedBean;
import com.calnotor.omp.activity.entity.JoinEventHeadBean;
import com.calnotor.omp.activity.entity.JoinEventOrderBean;
import com.calnotor.omp.activity.entity.JoinEventSessionBean;
import com.calnotor.omp.activity.intf.JoinActivityService;
import com.github.pagehelper.Page;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.rubyeye.xmemcached.GetsResponse;

import org.apache.ibatis.session.RowBounds;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/*活动报名*/
@Component("calnotor.omp.activity.join")
public class JoinActivityImpl extends BillCommonServiceImpl<JoinEventHeadBean> implements JoinActivityService {

    /**
     * Service name passed to RestClientUtils.sendRequest when changePoint deducts the points for a
     * booking.
     */
    public static final String use_point_url = "omp.activity.usepoint";
    /**
     * Service name stored under "url" in the reversal task that senddeal queues when the point
     * deduction call throws.
     */
    public static final String reverse_point_url = "omp.activity.usepoint.reverse";

    /**
     * Shared date-only parser used by beforeBillAudit to turn each day string from getDays back
     * into a Date. It uses the same pattern getDays formats with, so each generated string parses
     * back to that day at midnight.
     */
    public static final DateFormat Format = new SimpleDateFormat("yyyy-MM-dd");


    /**
     * Runs before the bill is audited and prepares its session rows from the head's type. Type "0"
     * creates one session per day in the fixed date range for each fixed time-slot row. Type "1"
     * keeps the sessions already stored for the bill and only renumbers their sid from 1. Any
     * other type leaves the sessions untouched. Both branches return null.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    protected Set<String> beforeBillAudit(BillAbstractHeadBean bill) throws Exception {

        FMybatisTemplate storage = null;
        try {
            storage = (FMybatisTemplate) getStorageOperations();

            // Loads the activity head by enterprise and bill number. The head's type, fixed range
            // and bill number drive everything below.
            Query query_head = new Query(Criteria.where("ent_id").is((Number) bill.getEnt_id()).and("billno").is(bill.getBillno()));
            JoinEventHeadBean headBean = storage.selectOne(query_head, JoinEventHeadBean.class);

            if("0".equalsIgnoreCase(headBean.getType())){
                Criteria criteria= Criteria.where("ent_id").is(headBean.getEnt_id())
                        .and("billno").is(headBean.getBillno());
                // Each fixed row is a template: a start time, an end time and a capacity that is
                // repeated on every day of the range.
                List<JoinEventFixedBean> fixed = storage.select(new Query(criteria), JoinEventFixedBean.class);

                // The range is inclusive, so a three-day range with two fixed rows produces six
                // session rows.
                List<String> days = getDays(headBean.getFixed_strdate(),headBean.getFixed_enddate());



                // One counter spans both loops, so sid is unique within the bill and runs day by
                // day. With three days and two slots, day one gets sid 1–2, day two gets 3–4 and
                // day three gets 5–6. apply and getinfo address sessions by this sid.
                AtomicInteger num = new AtomicInteger(1);

                //循环日期
                for(String day:days){
                    //循环场次
                    for(JoinEventFixedBean fixedBean :fixed){

                        JoinEventSessionBean session = new JoinEventSessionBean();

                        session.setBillno(headBean.getBillno());
                        session.setEnt_id(headBean.getEnt_id());
                        session.setSession_str_time(fixedBean.getSession_str_time());
                        session.setSession_end_time(fixedBean.getSession_end_time());
                        session.setMax_join(fixedBean.getMax_join());
                        // New sessions start empty; apply refuses a booking when join_num + num
                        // would exceed max_join.
                        session.setJoin_num(0);
                        session.setSid(num.getAndIncrement());
                        // ph_key is a fresh unique id per row; the type "1" branch uses that key
                        // to update exactly one session row.
                        session.setPh_key(UniqueID.getUniqueID());
                        session.setPh_timestamp(new Date());
                        // If the day string fails to parse, the stack trace is printed and the
                        // session is still inserted, without a session date.
                        try {
                            //设置场次日期
                            session.setSession_date(Format.parse(day));
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }
                        storage.insert(session);
                    }
                }

            }

            //自定场次 序号
            if("1".equalsIgnoreCase(headBean.getType())){
                //获取场次表信息
                Criteria  criteria= Criteria.where("ent_id").is(headBean.getEnt_id())
                        .and("billno").is(headBean.getBillno());
                // For custom sessions the rows were stored with the bill; only their sid is
                // assigned here. The numbering follows the order in which the select returns them,
                // since the query gives no sort.
                List<JoinEventSessionBean> session = storage.select(new Query(criteria), JoinEventSessionBean.class);

                AtomicInteger num = new AtomicInteger(1);

                //循环场次
                for(JoinEventSessionBean sessionBean: session){

                    // The update is addressed by ph_key, so each row receives its own number: the
                    // first row gets 1, the second 2, and so on.
                    Query query = new Query(Criteria.where("ph_key").is(sessionBean.getPh_key()));

                    Update update = new Update();
                    update.set("sid",num.getAndIncrement());
                    storage.update(query,update,JoinEventSessionBean.class);
                }
                return null;
            }

        } finally {
            // The storage handle is released on every path, including the early return of the type
            // "1" branch.
            if (storage != null)
                storage.destroy();
        }
        return null;
    }

    /**
     * Publishes an activity through doShow. A null session or empty parameter object returns a
     * failure response here rather than throwing, unlike verifyParam.
     */
    @Override
    public ServiceResponse show(ServiceSession session, JSONObject jsonparam) throws Exception {

        if (session == null)
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[]{"session"});

        if (StringUtils.isEmpty(jsonparam))
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[]{"param"});

        if ((jsonparam instanceof JSONObject)) {
            return ServiceResponse.buildSuccess(doShow(session, jsonparam));
        } else {
            throw new ServiceException("10000", "{0} is not JSONObject ", new Object[]{"param in"});
        }
    }

    /**
     * Cancels an activity through doCancel, with the same null and empty checks as show.
     */
    @Override
    public ServiceResponse cancel(ServiceSession session, JSONObject jsonparam) throws Exception {

        if (session == null)
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[]{"session"});

        if (StringUtils.isEmpty(jsonparam))
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[]{"param"});

        if ((jsonparam instanceof JSONObject)) {
            return ServiceResponse.buildSuccess(doCancel(session, jsonparam));
        } else {
            throw new ServiceException("10000", "{0} is not JSONObject ", new Object[]{"param in"});
        }
    }

    /**
     * Moves an activity's end date. The head rows matching the given billno get the enddate string
     * exactly as sent.
     */
    @Override
    public ServiceResponse delay(ServiceSession session, JSONObject jsonparam) throws Exception {

        if (session == null)
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[]{"session"});

        if (StringUtils.isEmpty(jsonparam))
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[]{"param"});

        if ((jsonparam instanceof JSONObject)) {

            FMybatisTemplate storage = null;
            try {
                //找数据库
                storage = (FMybatisTemplate)getStorageOperations();

                // The head is matched by billno alone; both billno and enddate are read as
                // required parameters.
                Query query = new Query(Criteria.where("billno").is(getParamWithCheck(jsonparam, "billno", true, "")));

                Update update = new Update();
                update.set("enddate", getParamWithCheck(jsonparam, "enddate", true, ""));

                storage.update(query, update, JoinEventHeadBean.class);

            } catch (Exception e) {
                // Any failure during the update is reported with one fixed message; the original
                // cause is not attached to it.
                throw new ServiceException("10000", " 活动延期出错 ", new Object[0]);
            } finally {
                if (storage != null){
                    storage.destroy();
                }
            }

            // The payload also carries returncode "0" and a message, inside an already successful
            // response.
            JSONObject result = new JSONObject();
            result.put("returncode", "0");
            result.put("msg", "活动延期成功");

            //返回前端
            return ServiceResponse.buildSuccess(result);

        } else {
            throw new ServiceException("10000", "{0} is not JSONObject ", new Object[]{"param in"});
        }
    }

    /**
     * Returns one page of activities for a customer, identified by cid or openid, optionally
     * filtered by keyword, market and customer type. Optional filters go into the query map only
     * when non-empty.
     */
    @Override
    public ServiceResponse getlist(ServiceSession session, JSONObject jsonparam) throws Exception {
        verifyParam(session, jsonparam);

        String channel = getParamWithCheck(jsonparam, "channel", true, "");
        String keyword = getParamWithCheck(jsonparam, "keyword", false, "");

        String mktid = getParamWithCheck(jsonparam, "mktid", false, "");
        String openid = getParamWithCheck(jsonparam, "openid", false, "");
        String cid = getParamWithCheck(jsonparam, "cid", false, "");
        String ctype = getParamWithCheck(jsonparam, "ctype", false, "");

        int page_no = getParamWithCheck(jsonparam, "page_no", false, 1);
        int page_size = getParamWithCheck(jsonparam, "page_size", false, 10);

        // At least one of cid or openid must be given; if both are empty, the request fails before
        // any query runs.
        if(StringUtils.isEmpty(cid) && StringUtils.isEmpty(openid)){
            return ServiceResponse.buildFailure(session, "10000", "CID|Openid不能为空");
        }

        Map<String, Object> map = new HashMap<>();
        map.put("ent_id", session.getEnt_id());

        //关键字
        if (!StringUtils.isEmpty(keyword)) {
            map.put("keyword", keyword);
        }

        if (!StringUtils.isEmpty(mktid)) {
            map.put("mktid", mktid);
        }

        // With only an openid, ctype is overwritten with "ALL", the value apply uses for
        // activities open to non-members; any ctype sent alongside an openid-only request is
        // ignored.
        if (StringUtils.isEmpty(cid) && !StringUtils.isEmpty(openid)) {
            ctype = "ALL";
        }

        if (!StringUtils.isEmpty(ctype)) {
            map.put("cust_type", ctype);
        }

        JSONObject data = new JSONObject();
        StringBuffer total = new StringBuffer();

        //分页
        RowBounds rowBounds = new RowBounds((page_no - 1) * page_size, page_size);

        // Because rowBounds is given, doQuery writes the full row count into total, not just the
        // size of this page.
        List<Map<String, Object>> list = doQuery("get_join_event_list", map, rowBounds, total);
        // An empty page adds no "list" key at all, and total_results is always sent as a string,
        // defaulting to "0".
        if (!list.isEmpty()) {
            data.put("list", list);
        }
        if (!total.toString().isEmpty()) {
            data.put("total_results", total.toString());
        } else {
            data.put("total_results", "0");
        }

        return ServiceResponse.buildSuccess(data);


    }

    /**
     * Builds the detail view of one activity: its head fields, the customer types allowed, its
     * sessions grouped by date, and how many places this cid or openid has already booked. If no
     * head row matches, an empty object is returned as success.
     */
    @Override
    public ServiceResponse getinfo(ServiceSession session, JSONObject jsonparam) throws Exception {
        verifyParam(session, jsonparam);

        String activityid = getParamWithCheck(jsonparam, "activityid", true, "");
        String channel = getParamWithCheck(jsonparam, "channel", true, "");
        String cid = getParamWithCheck(jsonparam, "cid", false, "");
        String ctype = getParamWithCheck(jsonparam, "ctype", false, "");
        String openid = getParamWithCheck(jsonparam, "openid", false, "");

        if(StringUtils.isEmpty(cid) && StringUtils.isEmpty(openid)){
            return ServiceResponse.buildFailure(session, "10000", "CID|Openid不能为空");
        }

        Map<String, Object> map = new HashMap<>();
        map.put("ent_id", session.getEnt_id());
        map.put("activityid", activityid);

        JSONObject data = new JSONObject();

        List<Map<String, Object>> result = doQuery("get_join_event_info", map, null, null);

        if (result != null && result.size() > 0) {
            Map<String, Object> info = result.get(0);
            JSONArray custtypeArray = new JSONArray();
            // The activityid doubles as billno for the follow-up queries. The same map keeps
            // growing, so later queries also receive the keys added earlier.
            map.put("billno", activityid);
            List<Map<String, Object>> custtypeList = doQuery("get_billcusttype_list_by_billno", map, null, null);
            if (custtypeList != null && custtypeList.size() > 0) {
                for (Map<String, Object> custtype : custtypeList) {
                    JSONObject type = new JSONObject();
                    type.put("ctype", custtype.get("custtype").toString());
                    // Keeps the text after the first ']' in the stored name, so "[V1]Gold" becomes
                    // "Gold"; a name without ']' would make the index 1 lookup throw.
                    type.put("ctype_name", custtype.get("custtype_name").toString().split("]")[1]);
                    custtypeArray.add(type);
                }
            }

            // Groups session rows as date string → (sid string → row). A second row with the same
            // date and sid replaces the first one.
            Map<String, Map<String, Object>> eventSessionDateGroupMap = new HashMap<>();
            List<Map<String, Object>> eventSessionList = doQuery("get_join_event_session_by_billno", map, null, null);
            if (eventSessionList != null && eventSessionList.size() > 0) {
                for (Map<String, Object> eventSession : eventSessionList) {
                    String sessionDate = eventSession.get("session_date").toString();
                    String sid = eventSession.get("sid").toString();
                    Map<String, Object> eventSessionMap;

                    // This is a get-or-create step; putting the map back on every pass is
                    // harmless, because it is the same instance.
                    if (eventSessionDateGroupMap.containsKey(sessionDate)) {
                        eventSessionMap = eventSessionDateGroupMap.get(sessionDate);
                    } else {
                        eventSessionMap = new HashMap<>();
                    }

                    eventSessionMap.put(sid, eventSession);
                    eventSessionDateGroupMap.put(sessionDate, eventSessionMap);
                }
            }

            if(!StringUtils.isEmpty(cid)){
                map.put("cid", cid);
            }
            if(!StringUtils.isEmpty(openid)){
                map.put("openid", openid);
            }
            // Reads the places already booked by this customer for the activity; if no row comes
            // back, the count is reported as "0".
            List<Map<String, Object>> custJoinNumTotal = doQuery("get_join_event_num_by_user", map, null, null);
            if (custJoinNumTotal != null && custJoinNumTotal.size() > 0) {
                Map<String, Object> rs = custJoinNumTotal.get(0);
                data.put("cust_join_num", rs.get("join_num").toString());
            } else {
                data.put("cust_join_num", "0");
            }

            // The head's columns are copied after cust_join_num is set, so a head column with that
            // name would replace it.
            data.putAll(info);
            data.put("custtype", custtypeArray);
            data.put("session", sessionMapSortToJsonArray(eventSessionDateGroupMap));

        }
        return ServiceResponse.buildSuccess(data);

    }

    /**
     * Flattens the date → sid → row grouping into a JSON array sorted by date key and then by sid
     * key. Each time entry carries its sid, its "start~end" text and the places left.
     */
    protected JSONArray sessionMapSortToJsonArray(Map<String, Map<String, Object>> eventSessionDateGroupMap) {

        JSONArray sessionArray = new JSONArray();

        //日期排序
        eventSessionDateGroupMap =
                eventSessionDateGroupMap.entrySet().stream().sorted(Map.Entry.comparingByKey())
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue,
                                LinkedHashMap::new));

        //场次排序
        for (String key : eventSessionDateGroupMap.keySet()) {
            // Replacing the value of an existing key is not a structural change to an
            // insertion-ordered LinkedHashMap, so iterating keySet while doing it does not throw
            // ConcurrentModificationException.
            eventSessionDateGroupMap.put(key, eventSessionDateGroupMap.get(key).entrySet().stream().sorted(Map.Entry.comparingByKey())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue,
                            LinkedHashMap::new)));

        }
        // Each row must contain session_str_time, session_end_time and session_left_join, because
        // a missing one fails on toString. Start "09:00" and end "10:30" become the time
        // "09:00~10:30".
        eventSessionDateGroupMap.forEach((key, value) -> {
            JSONObject sessionDate = new JSONObject();
            JSONArray sessionTimeArray = new JSONArray();
            sessionDate.put("date", key);
            value.forEach((sid, object) -> {
                String session_str_time = ((Map<?, ?>) object).get("session_str_time").toString();
                String session_end_time = ((Map<?, ?>) object).get("session_end_time").toString();
                String session_left_join = ((Map<?, ?>) object).get("session_left_join").toString();
                String session_time = session_str_time.concat("~").concat(session_end_time);
                JSONObject time = new JSONObject();
                time.put("sid", sid);
                time.put("time", session_time);
                time.put("session_left_join", session_left_join);
                sessionTimeArray.add(time);
            });
            sessionDate.put("times", sessionTimeArray);
            sessionArray.add(sessionDate);
        });
        return sessionArray;

    }

    /**
     * Books num places in one session for a member (cid plus ctype) or a non-member (openid). It
     * runs in its own new transaction, which is rolled back on any exception. Each check that
     * fails returns a failure response, so nothing is written until all checks have passed.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public ServiceResponse apply(ServiceSession session, JSONObject jsonparam) throws Exception {

        verifyParam(session, jsonparam);

        String activityid = getParamWithCheck(jsonparam, "activityid", true, "");//活动id
        String channel = getParamWithCheck(jsonparam, "channel", true, "");
        String sid = getParamWithCheck(jsonparam, "sid", true, "");//场次id
        // num defaults to 0 and must be at least 1, which is checked below.
        int num = getParamWithCheck(jsonparam, "num", true, 0);//数量
        String name = getParamWithCheck(jsonparam, "name", true, "");//姓名
        String mobile = getParamWithCheck(jsonparam, "mobile", true, "");//电话
        String remark = getParamWithCheck(jsonparam, "remark", false, "");
        String cid = getParamWithCheck(jsonparam, "cid", false, "");
        String ctype = getParamWithCheck(jsonparam, "ctype", false, "");
        String openid = getParamWithCheck(jsonparam, "openid", false, "");

        if(StringUtils.isEmpty(cid) && StringUtils.isEmpty(openid)){
            return ServiceResponse.buildFailure(session, "10000", "CID|Openid不能为空");
        }

        if (num <= 0) {
            return ServiceResponse.buildFailure(session, "10000", "报名数量必须大于0");
        }

        FMybatisTemplate storage = null;


        try {

            storage = (FMybatisTemplate) getStorageOperations();

            //活动参加类型为： ALL | HALL ,ALL: 所有人 | HALL : 所有会员

            Criteria headCriteria = Criteria.where("ent_id").is((Number) session.getEnt_id())
                    .and("billno").is(activityid);
            // A member may join activities whose custtype is their own ctype, "HALL" or "ALL"; a
            // request with only an openid matches "ALL" alone. A member request without ctype is
            // refused before any query.
            if (!StringUtils.isEmpty(cid)) {//会员
                if (StringUtils.isEmpty(ctype)) {
                    return ServiceResponse.buildFailure(session, "10000", "会员类型不能为空");
                }
                headCriteria.and("custtype").in(ctype, "HALL", "ALL");

            } else if (!StringUtils.isEmpty(openid)) {//非会员
                headCriteria.and("custtype").is("ALL");//所有人
            }
            //查询当前会员活动等级是否符合条件
            Query head_query = new Query(headCriteria);
            //查询当前会员
            List<BillCustBean> result = storage.select(head_query, BillCustBean.class);

            if (result.isEmpty()) {
                return ServiceResponse.buildFailure(session, "10000", "会员等级不够无法参加");
            }

            // Builds the per-session counter key, for example enterprise 10, activity "A1" and sid
            // "3" give "JOINLock-10-A1-3". The same key is used for the reservation and for giving
            // places back.
            String memkey = "JOINLock-".concat(session.getEnt_id() + "").concat("-").concat(activityid).concat("-").concat(sid);

            // A quick rejection based on the cached count, used only when the cache holds a
            // JSONObject. The binding check is the compare-and-swap in addCachedJoinNum further
            // down.
            Object data = CacheUtils.getCacheUtils().getData(memkey);
            if (data instanceof JSONObject) {
                Integer join_num = ((JSONObject) data).getInteger("join_num");//已经报名人数
                Integer max_join = ((JSONObject) data).getInteger("max_join");//活动总人数
                if (join_num + num > max_join) {
                    return ServiceResponse.buildFailure(session, "10000", "无法参加本场次");
                }
            }


            //查询场次信息的最大参加人数和已经参加人数
            Criteria criteria = Criteria.where("ent_id").is((Number) session.getEnt_id())
                    .and("billno").is(activityid)
                    .and("sid").is(sid);
            Query query = new Query(criteria);
            JoinEventSessionBean joinEventSessionBean = storage.selectOne(query, JoinEventSessionBean.class);
            if (joinEventSessionBean == null) {
                return ServiceResponse.buildFailure(session, "10000", "场次数据不存在");
            }
            // A check against the stored count: with max_join 50 and join_num 48, a request for 3
            // gives 51, which is more than 50, so it is refused.
            if (joinEventSessionBean.getJoin_num() + num > joinEventSessionBean.getMax_join()) {
                return ServiceResponse.buildFailure(session, "10000", "无法参加本场次");
            }


            //查询参加数量是否超过最大数量
            criteria = Criteria.where("ent_id").is((Number) session.getEnt_id())
                    .and("billno").is(activityid)
                    .and("billstatus").is("P");
            query = new Query(criteria);
            //查询系统类表的活动详情信息
            JoinEventHeadBean joinEventHeadBean = storage.selectOne(query, JoinEventHeadBean.class);
            if (joinEventHeadBean == null) {
                return ServiceResponse.buildFailure(session, "10000", "活动数据不存在");
            }
            // A join_max_num of 0 or less means there is no per-person limit. Otherwise a single
            // request may not exceed it.
            if (joinEventHeadBean.getJoin_max_num() > 0 && num > joinEventHeadBean.getJoin_max_num()) {
                return ServiceResponse.buildFailure(session, "10000", "参加活动超限");
            }

            Map<String, Object> queryJoinEventNum = new HashMap<>();
            queryJoinEventNum.put("ent_id", session.getEnt_id());
            queryJoinEventNum.put("billno", activityid);
            if (!StringUtils.isEmpty(cid)) {
                queryJoinEventNum.put("cid", cid);
            }
            if (!StringUtils.isEmpty(openid)) {
                queryJoinEventNum.put("openid", openid);
            }
            Map<String, Object> getJoinEventNumByUser = storage.getSqlSessionTemplate()
                    .selectOne("get_join_event_num_by_user", queryJoinEventNum);
            // Adds earlier bookings to this one: with a limit of 4, 3 places already held and num
            // 2, the total is 5, so the request is refused.
            if (getJoinEventNumByUser != null && getJoinEventNumByUser.containsKey("join_num")) {
                Integer joinNum = Integer.valueOf(getJoinEventNumByUser.get("join_num").toString());
                if (joinEventHeadBean.getJoin_max_num() > 0 && (joinNum + num) > joinEventHeadBean.getJoin_max_num()) {
                    return ServiceResponse.buildFailure(session, "10000", "参加活动超限");
                }
            }


            // Reserves the places in the shared counter. From here on, any outcome other than
            // status "2" must release them, which the else branch at the end does.
            if (!addCachedJoinNum(memkey, joinEventSessionBean.getMax_join(), joinEventSessionBean.getJoin_num(), num)) {
                return ServiceResponse.buildFailure(session, "10000", "无法参加本场次");
            }

            //订单号
            long orderno = UniqueID.getInstance().getId();
            JoinEventOrderBean eventOrderBean = new JoinEventOrderBean();
            eventOrderBean.setPh_key(UniqueID.getUniqueID());
            eventOrderBean.setPh_timestamp(new Date());
            eventOrderBean.setEnt_id(session.getEnt_id());
            eventOrderBean.setBillno(activityid);
            eventOrderBean.setOrderno(String.valueOf(orderno));

            // The order is inserted with status "0" and then updated below to "2" (success) or
            // "99" (point deduction failed).
            eventOrderBean.setStatus("0");
            eventOrderBean.setSid(Integer.parseInt(sid));
            eventOrderBean.setCid(cid);
            eventOrderBean.setOpenid(openid);
            eventOrderBean.setJoin_num(num);
            if (joinEventHeadBean.getJoin_point() > 0) {
                // The points due are the per-place price times num, for example 100 × 3 = 300.
                eventOrderBean.setPoint_value((joinEventHeadBean.getJoin_point() * num));//参加所需要的积分
            }
            if (joinEventHeadBean.getJoin_amount() > 0) {
                // The amount is the per-place amount times num, computed with BigDecimal and
                // stored back as a double.
                BigDecimal payAmount = new BigDecimal(joinEventHeadBean.getJoin_amount())
                        .multiply(new BigDecimal(num));
                eventOrderBean.setAmount_value(payAmount.doubleValue());//参加所需要的支付金额
            }

            eventOrderBean.setName(name);
            eventOrderBean.setMobile(mobile);
            eventOrderBean.setRemark(remark);

            storage.insert(eventOrderBean);


            // Free orders get status "2" directly. Orders that cost points get "2" or "99"
            // depending on the deduction. An order with an amount but no points passes neither
            // inner branch and keeps status "0".
            if ((eventOrderBean.getPoint_value() != null && eventOrderBean.getPoint_value() > 0)
                    || (eventOrderBean.getAmount_value() != null && eventOrderBean.getAmount_value() > 0.0d)) {//判断当前是否支付积分数量超过0
                if (eventOrderBean.getPoint_value() != null && eventOrderBean.getPoint_value() > 0) {
                    JSONObject json = new JSONObject();
                    json.put("channel_id", channel);
                    json.put("market", joinEventHeadBean.getMktid());
                    json.put("activityid", activityid);
                    json.put("orderno", orderno);
                    json.put("pointvalue", eventOrderBean.getPoint_value());
                    json.put("cid", cid);

                    ServiceResponse changePointResp = null;
                    try {
                        // Exceptions from changePoint are only logged and count as a failed
                        // deduction. changePoint has already queued a reversal when its own call
                        // threw.
                        changePointResp = changePoint(session, json);
                    } catch (Exception ex) {
                        getLogger().info("积分扣减失败", ex);
                    }
                    if (changePointResp != null && changePointResp.getReturncode().equalsIgnoreCase(ServiceResponse.SUCCESS)) {
                        eventOrderBean.setStatus("2");//已经报名
                    } else {
                        eventOrderBean.setStatus("99");
                        eventOrderBean.setMemo("积分扣减失败");
                    }
                }


            } else {
                eventOrderBean.setStatus("2");//已经报名
            }
            // Writes the final status and memo onto the inserted order, addressed by its unique
            // ph_key.
            Query queryByOrder = new Query(Criteria.where("ph_key").is(eventOrderBean.getPh_key()));
            Update updateByOrder = new Update();
            updateByOrder.set("status", eventOrderBean.getStatus());
            updateByOrder.set("memo", eventOrderBean.getMemo());

            storage.update(queryByOrder, updateByOrder, "join_event_order");

            // Only a successful booking raises the stored session join_num, through the
            // update_event_session_by_join_num statement.
            if (eventOrderBean.getStatus().equalsIgnoreCase("2")) {//报名成功之后进行场次加入人数

                Map<String, Object> map = new HashMap<>();
                map.put("ent_id", session.getEnt_id());
                map.put("billno", activityid);
                map.put("sid", sid);
                map.put("join_num", eventOrderBean.getJoin_num());
                storage.getSqlSessionTemplate().update("update_event_session_by_join_num", map);
            }


            // On success a notification task is queued and the order number returned. Any other
            // status, "99" or an unchanged "0", releases the reserved places and returns the memo
            // as the failure message.
            if (eventOrderBean.getStatus().equalsIgnoreCase("2")) {//报名成功
                sendWechatMsg(session, eventOrderBean, joinEventHeadBean, joinEventSessionBean);
                JSONObject ret = new JSONObject();
                ret.put("orderno", orderno);//订单号
                return ServiceResponse.buildSuccess(ret);
            } else {
                // Passing join_num 0 makes the new count the cached one minus num; for example,
                // cached 12 and num 3 give 9. If the key has expired, nothing is changed.
                addCachedJoinNum(memkey, joinEventSessionBean.getMax_join(), 0, -num);//报名失败，退回占用的人数
                return ServiceResponse.buildFailure(session, "10000", eventOrderBean.getMemo(), new Object[0]);
            }
        } finally {
            if (storage != null)
                storage.destroy();
        }
    }

    /**
     * Adds num (a negative num gives it back) to the session's join count cached under memkey, by
     * compare-and-swap so that two applies cannot both take the last places; false when the count,
     * taken as the larger of the cached one and join_num, would pass max_join.
     */
    private boolean addCachedJoinNum(String memkey, int max_join, int join_num, int num) {
        // Retries until the cache write succeeds or one of the early returns applies. A failed
        // addData or putbyCas means another request changed the key first, so the value is read
        // again.
        while (true) {
            GetsResponse<Object> cached = CacheUtils.getCacheUtils().getCasData(memkey);
            boolean hasCount = cached != null && cached.getValue() instanceof JSONObject;
            // If there is no cached count, there is nothing to give back, so a release succeeds
            // without writing.
            if (!hasCount && num < 0) {
                return true;//缓存已过期，无需退回
            }
            // The larger of the stored and cached counts is used: with stored 48, cached 47,
            // max_join 50 and num 3, joined is 48 and 48 + 3 = 51, which is more than 50, so the
            // request is refused.
            int joined = hasCount ? Math.max(join_num, ((JSONObject) cached.getValue()).getIntValue("join_num")) : join_num;
            if (num > 0 && joined + num > max_join) {
                return false;
            }
            JSONObject lockJoinNum = new JSONObject();
            lockJoinNum.put("max_join", Integer.valueOf(max_join));
            lockJoinNum.put("join_num", Integer.valueOf(joined + num));
            // A missing key is created with addData. An existing key, even one whose value is not
            // a JSONObject, is replaced with putbyCas using the token that was read. Both pass 300
            // as the expiry.
            if (cached == null ? CacheUtils.getCacheUtils().addData(memkey, lockJoinNum, 300)
                    : CacheUtils.getCacheUtils().putbyCas(memkey, lockJoinNum, 300, cached.getCas())) {
                return true;
            }
        }
    }

    /**
     * Only validates the session and parameter object, then returns null instead of a
     * ServiceResponse.
     */
    @Override
    public ServiceResponse submit(ServiceSession session, JSONObject jsonparam) throws Exception {
        verifyParam(session, jsonparam);

        return null;
    }

    /**
     * Returns one page of a customer's booking orders, optionally filtered by a comma-separated
     * status list.
     */
    @Override
    public ServiceResponse orderlist(ServiceSession session, JSONObject jsonparam) throws Exception {
        verifyParam(session, jsonparam);

        String channel = getParamWithCheck(jsonparam, "channel", true, "");
        int page_no = getParamWithCheck(jsonparam, "page_no", false, 1);
        int page_size = getParamWithCheck(jsonparam, "page_size", false, 10);

        String cid = getParamWithCheck(jsonparam, "cid", false, "");
        String ctype = getParamWithCheck(jsonparam, "ctype", false, "");
        String openid = getParamWithCheck(jsonparam, "openid", false, "");
        String status = getParamWithCheck(jsonparam, "status", false, null);

        if(StringUtils.isEmpty(cid) && StringUtils.isEmpty(openid)){
            return ServiceResponse.buildFailure(session, "10000", "CID|Openid不能为空");
        }

        Map<String, Object> map = new HashMap<>();
        map.put("ent_id", session.getEnt_id());
        // A status of "0,2" becomes the array ["0","2"]. If status is absent, the key is still
        // put, with a null value.
        map.put("status", status == null ? status : status.split(","));//查询所有的状态
        if(!StringUtils.isEmpty(cid)){
            map.put("cid", cid);
        }
        if(!StringUtils.isEmpty(openid)){
            map.put("openid", openid);
        }

        JSONObject data = new JSONObject();
        StringBuffer total = new StringBuffer();

        //分页
        RowBounds rowBounds = new RowBounds((page_no - 1) * page_size, page_size);

        List<Map<String, Object>> list = doQuery("get_cust_join_event_order_list", map, rowBounds, total);
        if (!list.isEmpty()) {
            data.put("list", list);
        }
        if (!total.toString().isEmpty()) {
            data.put("total_results", total.toString());
        } else {
            data.put("total_results", "0");
        }

        return ServiceResponse.buildSuccess(data);

    }

    /**
     * Shows one order: the first row of the order-list query filtered by orderno, with activityid,
     * cid and openid also passed, even when they are null.
     */
    @Override
    public ServiceResponse orderinfo(ServiceSession session, JSONObject jsonparam) throws Exception {
        verifyParam(session, jsonparam);

        String orderno = getParamWithCheck(jsonparam, "orderno", true, "");
        String channel = getParamWithCheck(jsonparam, "channel", true, "");
        String activityid = getParamWithCheck(jsonparam, "activityid", false, null);

        String cid = getParamWithCheck(jsonparam, "cid", false, null);
        String ctype = getParamWithCheck(jsonparam, "ctype", false, "");
        String openid = getParamWithCheck(jsonparam, "openid", false, null);

        Map<String, Object> map = new HashMap<>();
        map.put("ent_id", session.getEnt_id());
        if (!StringUtils.isEmpty(orderno)) {
            map.put("orderno", orderno);
        }
        map.put("activityid", activityid);
        map.put("cid", cid);
        map.put("openid", openid);

        JSONObject data = new JSONObject();

        FMybatisTemplate storage = null;
        try {

            storage = getStorageOperations(FMybatisTemplate.class);
            List<Map<String, Object>> list = storage.getSqlSessionTemplate()
                    .selectList("get_cust_join_event_order_list", map);

            if (!list.isEmpty()) {
                Map<String, Object> result = list.get(0);
                data.putAll(result);

                Object use_point = result.get("use_point");//是否使用积分
                Object pay_amount = result.get("pay_amount");//是否使用现金
                // Points take precedence: use_point "100" gives join_type 1 even if pay_amount is
                // also positive. Both values are read as Strings, and "0" with "0.00" gives 0.
                if (use_point != null && Integer.valueOf((String) use_point) > 0) {//参加需要的积分数量
                    data.put("join_type", 1);//1:积分 | 2:现金 | 0: 免费
                } else if (pay_amount != null && Double.valueOf((String) pay_amount) > 0d) {//参加所需要的现金
                    data.put("join_type", 2);//1:积分 | 2:现金 | 0: 免费
                } else {
                    data.put("join_type", 0);//1:积分 | 2:现金 | 0: 免费
                }

            }

        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
        return ServiceResponse.buildSuccess(data);

    }

    /**
     * Redeems an order. If the order's session has not yet ended, the order status is set to "3"
     * and the redemption view of the order is returned. It runs in its own new transaction with
     * rollback on any exception.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public ServiceResponse consume(ServiceSession session, JSONObject jsonparam) throws Exception {
        verifyParam(session, jsonparam);
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

        String channel = getParamWithCheck(jsonparam, "channel", true, "");
        String orderno = getParamWithCheck(jsonparam, "orderno", true, "");
        String activityid = getParamWithCheck(jsonparam, "activityid", false, null);

        JSONObject data = new JSONObject();


        FMybatisTemplate storage = null;
        try {

            storage = getStorageOperations(FMybatisTemplate.class);

            Map map = new HashMap();
            map.put("orderno", orderno);
            map.put("activityid", activityid);
            map.put("ent_id", session.getEnt_id());

            //获取 活动日期和结束时间
            Map session_dateMap = (Map) storage.getSqlSessionTemplate().selectOne("get_join_session_date", map);

            // Joins the session date and end time as "date HH:mm" for the parse below. A time that
            // does not match the "yyyy-MM-dd HH:mm" pattern, or a missing row, fails there and is
            // wrapped by the catch.
            String session_date = "".concat(
                    session_dateMap.get("session_date") + " " + session_dateMap.get("session_end_time")
            );

            LocalDateTime parse = LocalDateTime.parse(session_date, dateTimeFormatter);


            //当前时间 > 场次结束时间
            if (parse.isBefore(LocalDateTime.now())) {
                throw new ServiceException("10000", "当前时间内无法核销", new Object[0]);
            }

            // The status change matches the order by orderno alone.
            Query query = new Query(Criteria.where("orderno").is(orderno));
            Update update = new Update();
            update.set("status", "3");

            storage.update(query, update, JoinEventOrderBean.class);

            Map order_consumeMap = (Map) storage.getSqlSessionTemplate()
                    .selectOne("get_cust_join_event_order_consume", map);

            data.putAll(order_consumeMap);

        } catch (Exception e) {//处理异常抛出
            throw new ServiceException("10000", "商户核销错误" + e.getMessage(), new Object[0]);
        } finally {
            if (storage != null) {
                storage.destroy();
            }
        }
        return ServiceResponse.buildSuccess(data);


    }

    /**
     * Queues a notification task for a successful booking, with the booker's name, phone, booking
     * time, session start, location and title. cid and openid are added only when present. The
     * task key is the bill number plus a fresh unique id, so every call is a separate task.
     */
    private void sendWechatMsg(ServiceSession session, JoinEventOrderBean eventOrderBean, JoinEventHeadBean joinEventHeadBean, JoinEventSessionBean joinEventSessionBean) {
        SimpleDateFormat sdftime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy-MM-dd");
        JSONObject data = new JSONObject();

        data.put("name", eventOrderBean.getName());
        data.put("mobile", eventOrderBean.getMobile());

        data.put("join_date", sdftime.format(eventOrderBean.getPh_timestamp()));
        // Formats the session date plus its start time, for example a date followed by " 09:00".
        data.put("session_date", sdfdate.format(joinEventSessionBean.getSession_date()).concat(" ").concat(joinEventSessionBean.getSession_str_time()));
        data.put("location", joinEventHeadBean.getLocation());
        data.put("title", joinEventHeadBean.getName());

        if (!StringUtils.isEmpty(eventOrderBean.getCid())) {
            data.put("cid", eventOrderBean.getCid());
        }
        if (!StringUtils.isEmpty(eventOrderBean.getOpenid())) {
            data.put("openid", eventOrderBean.getOpenid());

        }
        String keyvalue = eventOrderBean.getBillno().concat("-" + UniqueID.getUniqueID());
        getLogger().info("发送报名通知微信消息:".concat(data.toJSONString()));
        TaskProducer.produce(session.getEnt_id(), "JOINEVENT_SEND", "WECHATMSG", keyvalue, data);
    }

    /**
     * Throws instead of returning a failure response. For a JSONObject argument,
     * StringUtils.isEmpty is true only when it is null.
     */
    private void verifyParam(ServiceSession session, JSONObject jsonparam) {
        if (session == null)
            throw new ServiceException("10000", "{0} is NULL ", new Object[]{"session"});

        if (StringUtils.isEmpty(jsonparam))
            throw new ServiceException("10000", "{0} is NULL ", new Object[]{"param"});

    }

    /**
     * Runs a named mapped query with its own storage handle, which is released in finally. Without
     * rowBounds, total receives the size of the list. With rowBounds, the list must be a
     * PageHelper Page so that its full total can be read.
     */
    protected List<Map<String, Object>> doQuery(String queryid, Object param, RowBounds rowBounds, StringBuffer total) {
        FMybatisTemplate storage = null;
        try {
            storage = getStorageOperations(FMybatisTemplate.class);

            SqlSessionTemplate db = storage.getSqlSessionTemplate();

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

    /**
     * Builds an account log for the point deduction and sends it to the use-point service,
     * returning that service's response. If the call throws, a reversal built from the same log is
     * queued, and a ServiceException is thrown with the error's message.
     */
    protected ServiceResponse changePoint(ServiceSession session, JSONObject jsonparam) throws Exception {
        //封装积分扣减日志
        AccountLogBean log = new AccountLogBean();
        log.setEnt_id(session.getEnt_id());
        log.setTranstype("02");//消耗积分
        log.setType_id("0101");//积分账户
        log.setOccur_op("04");//报名积分扣减
        log.setMemo("活动报名消耗");
        log.setOccur_billid("JOIN-EVENT");
        log.setGet_evt_scd("0");
        log.setOccur_term("HGO");
        log.setDealtype("0");
        log.setAccnt_no("0");//账户编号 非必传
        log.setIssue_date(DateUtils.gettoday());
        // channel_id, defaulting to "SYS", fills both the operator and the channel fields.
        log.setUser_id(getParamWithCheck(jsonparam, "channel_id", false, "SYS"));//操作员
        log.setOccur_channel(getParamWithCheck(jsonparam, "channel_id", false, "SYS"));//发生渠道
        log.setOccur_buid(getParamWithCheck(jsonparam, "market", false, "001"));//发生机构,
        log.setOccur_workno(getParamWithCheck(jsonparam, "activityid", true, ""));
        log.setOccur_sourceorderno(getParamWithCheck(jsonparam, "activityid", true, ""));
        log.setOccur_orderno(getParamWithCheck(jsonparam, "orderno", true, ""));

        // The points to deduct come from pointvalue, which is required.
        log.setAmount(getParamWithCheck(jsonparam, "pointvalue", true, 0));//消耗积分
        log.setCid(getParamWithCheck(jsonparam, "cid", true, ""));
        log.setGroup_id("01");//组编号为01
        log.setOccur_date(new Date());//发生日期
        log.setFace_value(0.0d);//储值面值
        log.setTrans_id(UniqueID.getUniqueID());

        JSONArray accntlog = new JSONArray();
        // The request carries a clone of the log, while the log itself is used to build the
        // reversal data.
        accntlog.add(log.clone());


        JSONObject jsonObj = new JSONObject();
        jsonObj.put("sendflag", "Y");
        jsonObj.put("accntloglist", accntlog);

        // The reversal data is built before the call, so it is ready if sendRequest throws. A
        // response that comes back normally, even a failed one, does not trigger it here.
        JSONObject reverseData = createReverseData(log);

        try {
            return RestClientUtils.getRestUtils().sendRequest(session, use_point_url,
                    jsonObj.toJSONString(), "subPoint->");
        } catch (Exception e) {
             senddeal(session, reverse_point_url, reverseData);
            throw new ServiceException("10000", e.getMessage(), new Object[0]);
        }
    }

    /**
     * Queues a reversal task for the given service. Its key joins trans_id (or order_no when
     * trans_id is missing), op, group_id and channel_id without separators; trans_id 123, op "04",
     * group "01" and channel "WX" give "1230401WX". A failure to queue is only logged.
     */
    private void senddeal(ServiceSession session, String url, JSONObject jsonparam) throws Exception {
        //判断 json
        if (StringUtils.isEmpty(jsonparam))
            return;
        String keyvalue = "";
        if (jsonparam.get("trans_id") != null)
            keyvalue = keyvalue + jsonparam.get("trans_id").toString();
        else if (jsonparam.get("order_no") != null) {
            keyvalue = keyvalue + jsonparam.get("order_no").toString();
        }

        if (jsonparam.get("op") != null)
            keyvalue = keyvalue + jsonparam.get("op").toString();
        if (jsonparam.get("group_id") != null)
            keyvalue = keyvalue + jsonparam.get("group_id").toString();
        if (jsonparam.get("channel_id") != null) {
            keyvalue = keyvalue + jsonparam.get("channel_id").toString();
        }
        // The target service name travels inside the task payload under "url".
        jsonparam.put("url", url);
        getLogger().info("TaskProducer->JOINEVENT->ORDERREVERSE:".concat(keyvalue));
        try {
            TaskProducer.produce(session.getEnt_id(), "JOINEVENT", "ORDERREVERSE", keyvalue, jsonparam);
        } catch (Exception ex) {
            getLogger().info("TaskProducer->JOINEVENT->ORDERREVERSE:".concat(ex.getMessage()));
        }
    }

    /**
     * Turns the account log into a reversal request: the log's fields are renamed to the
     * reversal's names and wrapped in cust_accnt_reverses, with channel, order number, op, group
     * and trans_id copied to the top level.
     */
    private JSONObject createReverseData(AccountLogBean log) {

        JSONObject result = new JSONObject();
        JSONArray arr = new JSONArray();

        JSONObject jo = (JSONObject) JSON.toJSON(log);
        setisnull(jo, "occur_op", "op");
        setisnull(jo, "eff_date", "min_date");
        setisnull(jo, "exp_date", "max_date");
        setisnull(jo, "occur_corp", "corp_id");
        setisnull(jo, "occur_buid", "bu_id");
        setisnull(jo, "occur_term", "term_id");
        setisnull(jo, "user_id", "term_operator");//操作人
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
        setisnull(jo, "occur_channel", "channel_id");//发生渠道
        arr.add(jo);
        result.put("cust_accnt_reverses", arr);
        result.put("channel_id", log.getOccur_channel());
        result.put("order_no", log.getOccur_orderno());
        result.put("op", log.getOccur_op());
        result.put("group_id", log.getGroup_id());
        // trans_id is parsed as a Long, so the id from UniqueID.getUniqueID must be numeric.
        // Otherwise this throws in changePoint before the request is sent.
        result.put("trans_id", Long.valueOf(log.getTrans_id()));
        return result;
    }

    /**
     * Renames a key only when it is present; a missing source key leaves the object unchanged.
     */
    private void setisnull(JSONObject jo, String getKey, String putKey) {
        if (jo.containsKey(getKey)) {
            jo.put(putKey, jo.get(getKey));
            jo.remove(getKey);
        }
    }


    /**
     * Lists every day from start to end inclusive as "yyyy-MM-dd" strings; a three-day range gives
     * three strings. An end before the start gives an empty list, and so does a parse failure,
     * since both dates are parsed before the loop.
     */
    public static List<String> getDays(String startTime, String endTime) {

        // 返回的日期集合
        List<String> days = new ArrayList<String>();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date start = dateFormat.parse(startTime);
            Date end = dateFormat.parse(endTime);

            Calendar tempStart = Calendar.getInstance();
            tempStart.setTime(start);

            Calendar tempEnd = Calendar.getInstance();
            tempEnd.setTime(end);
            // Moving the end forward one day and looping while start is before it makes the last
            // day inclusive.
            tempEnd.add(Calendar.DATE, +1);// 日期加1(包含结束)
            while (tempStart.before(tempEnd)) {
                days.add(dateFormat.format(tempStart.getTime()));
                tempStart.add(Calendar.DAY_OF_YEAR, 1);
            }
            return days;

        } catch (ParseException e) {
            e.printStackTrace();
        }


        return days;
    }


    /**
     * @param session
     * @param jsonparam
     * @function 活动发布
     */
    public JSONObject doShow(ServiceSession session, JSONObject jsonparam) throws Exception {

        FMybatisTemplate storage = null;
        try {
            //找数据库
            storage = (FMybatisTemplate)getStorageOperations();

            Query query = new Query(Criteria.where("billno").is(getParamWithCheck(jsonparam, "billno", true, "")));

            Update update = new Update();
            // Optional fields fall back to "" or "0", so leaving one out overwrites the stored
            // value with that default.
            update.set("details", getParamWithCheck(jsonparam, "details", false, ""));
            update.set("banner_pic", getParamWithCheck(jsonparam, "banner_pic", false, ""));
            update.set("is_list", getParamWithCheck(jsonparam, "is_list", false, "0"));
            update.set("is_top", getParamWithCheck(jsonparam, "is_top", false, "0"));
            update.set("note", getParamWithCheck(jsonparam, "note", false, ""));
            update.set("service_note", getParamWithCheck(jsonparam, "service_note", false, ""));

            //自动填充 活动发布人
            update.set("release_status", "[Y]已发布");
            update.set("publish", session.getUser_code());
            update.set("publish_name", session.getUser_name());
            update.set("publishdate", new Date());

            //已经发布
            update.set("billstatus", "P");

            storage.update(query, update, JoinEventHeadBean.class);

        } catch (Exception e) {
            // Any failure is reported with a fixed message; the cause is not attached.
            throw new ServiceException("10000", " 活动发布出错 ", new Object[0]);
        } finally {
            if (storage != null){
                storage.destroy();
            }
        }

        JSONObject result = new JSONObject();
        result.put("returncode", "0");
        result.put("msg", "活动发布成功");
        return result;
    }


    /**
     * @param session
     * @param jsonparam
     * @function 活动取消
     */
    public JSONObject doCancel(ServiceSession session, JSONObject jsonparam) throws Exception {

        FMybatisTemplate storage = null;
        try {
            //找数据库
            storage = (FMybatisTemplate)getStorageOperations();

            Query query = new Query(Criteria.where("billno").is(getParamWithCheck(jsonparam, "billno", true, "")));

            Update update = new Update();

            //自动填充 活动取消人
            update.set("canceler", session.getUser_code());
            update.set("canceler_name", session.getUser_name());
            update.set("canceldate", new Date());

            //已经取消
            update.set("billstatus", "C");

            storage.update(query, update, JoinEventHeadBean.class);

        } catch (Exception e) {
            // Any failure is reported with a fixed message; the cause is not attached.
            throw new ServiceException("10000", " 活动取消出错 ", new Object[0]);
        } finally {
            if (storage != null){
                storage.destroy();
            }
        }

        JSONObject result = new JSONObject();
        result.put("returncode", "0");
        result.put("msg", "活动取消成功");
        return result;
    }
}
