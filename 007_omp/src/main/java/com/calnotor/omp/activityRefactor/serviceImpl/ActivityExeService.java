/*
 * Runs the activity (promotion) side of coupon handling. It decides whether an activity can be
 * joined now and shapes activity data for callers. It matches members and channels against stored
 * rows, using hour-long caches, and issues coupons for physical cards through a remote account
 * service. It locks store stock, deducts points and queues reversal tasks when a step fails, and
 * it works out which market owns an order. checkactivity and checkactivitybg return a map whose
 * "code" is "Y" when the activity is usable, and createActRtn turns such a map plus the activity
 * counters into the caller's view. getallcustgrabnum fills a per-thread list that
 * geteventcustgrabnum later reads, so the two must run in that order on the same thread.
 */
package com.calnotor.omp.activityRefactor.serviceImpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.Cache.AutoCallTime;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.GlobParaEnt;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.taskcore.service.TaskProducer;
import com.calnotor.omc.accnt.AccountLogBean;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.activity.component.MapUtils;
import com.calnotor.omp.activity.entity.ActivityCustBean;
import com.calnotor.omp.activity.entity.ActivityCustLogBean;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityMarketBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;
import com.calnotor.omp.activity.entity.ActivityShowChannelBean;
import com.calnotor.omp.activityRefactor.dto.ActivityCreateOrderArgs;
import com.calnotor.omp.activityRefactor.service.AActivityArain;
import com.calnotor.omp.activityRefactor.service.IActivityAssembleOrderService;
import com.calnotor.omp.activityRefactor.service.IActivityCacheOperateService;
import com.calnotor.omp.activityRefactor.service.IActivityDefService;
import com.calnotor.omp.activityRefactor.service.IActivityExeService;
import com.calnotor.omp.activityRefactor.service.IActivityJoinLimitService;
import com.calnotor.omp.activityRefactor.service.IActivityOrderService;
import com.calnotor.omp.activityRefactor.service.IBuyCouponService;
import com.calnotor.omp.activityRefactor.serviceImpl.activityArain.ActivityArainAddCoupon;
import com.calnotor.omp.activityRefactor.serviceImpl.activityArain.ActivityArainGetEcode;
import com.calnotor.omp.activityRefactor.serviceImpl.activityArain.ActivityArainLockStock;
import com.calnotor.omp.activityRefactor.serviceImpl.activityArain.ActivityArainReturnChance;
import com.calnotor.omp.activityRefactor.serviceImpl.activityArain.ActivityArainSubPoint;
import com.calnotor.omp.activityRefactor.utils.ConstantsUtils;
import com.github.pagehelper.Page;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
 * Spring service bean; helpers used below but not defined here, such as getStorageOperations,
 * getParamWithCheck and getLogger, come from its supertypes.
 */
@Service
public class ActivityExeService extends BasicComponent implements IActivityExeService {
	
	private final static Log logger = LogFactory.getLog(ActivityExeService.class);
	
	/**
	 * Supplies the per-enterprise parameters "countdown" and "comingend", which createActRtn reads
	 * as second thresholds.
	 */
	@Autowired
	GlobParaEnt globparaent;
	
	@Autowired
	IActivityDefService activityDefService;
	
	@Autowired
	IBuyCouponService buyCouponService;
	
	@Autowired
	IActivityOrderService activityOrderService;
	
	@Autowired
	IActivityJoinLimitService activityJoinLimitService;
	
	@Autowired
	IActivityCacheOperateService activityCacheOperateService;
	
	@Autowired
	IActivityAssembleOrderService activityAssembleOrderService;
	
	/**
	 * 将领券信息缓存起来，减小服务压力
	 */
	private static final ThreadLocal<List<Map<String, Object>>> CUST_SUM = new ThreadLocal<List<Map<String, Object>>>();
	
	/**
	 * 活动获取星期描述
	 */
	@Override
	public String getWeekDesc(String week_range) {
		// 全部时直接返回空
		if (week_range.equals("Y,Y,Y,Y,Y,Y,Y") || StringUtils.isEmpty(week_range) || week_range.length() != 13) {
			// Returns an empty description both when all seven days are enabled and for input that
			// is not seven single-letter flags; 13 characters is seven flags with six commas
			// between them.
			return "";
		}
		
		// Position 0 holds Sunday and positions 1 to 6 hold Monday to Saturday, the same layout
		// getnextdate reads.
		String weeks[] = week_range.split(",");
		if (weeks.length != 7) {
			return "";
		}
		
		// Sunday is appended last so the text runs Monday first, e.g. "Y,Y,N,N,N,N,N" gives
		// "周一,周日".
		String result = "";
		if (weeks[1].equalsIgnoreCase("Y")) {
			result = result.concat("周一").concat(",");
		}
		
		if (weeks[2].equalsIgnoreCase("Y")) {
			result = result.concat("周二").concat(",");
		}
		
		if (weeks[3].equalsIgnoreCase("Y")) {
			result = result.concat("周三").concat(",");
		}
		
		if (weeks[4].equalsIgnoreCase("Y")) {
			result = result.concat("周四").concat(",");
		}
		
		if (weeks[5].equalsIgnoreCase("Y")) {
			result = result.concat("周五").concat(",");
		}
		
		if (weeks[6].equalsIgnoreCase("Y")) {
			result = result.concat("周六").concat(",");
		}
		
		if (weeks[0].equalsIgnoreCase("Y")) {
			result = result.concat("周日").concat(",");
		}
		
		// Drops the trailing comma left by the last appended day.
		return result.substring(0, result.length() - 1);
	}

	/**
	 * 将内容转换为ActivityDefBean
	 */
	@Override
	public ActivityDefBean castToActivityDef(Map<String, Object> data) {
		// fastjson turns the map into a JSONObject and then fills the bean by matching key names
		// to bean properties.
		JSONObject json = (JSONObject) JSONObject.toJSON(data);
		ActivityDefBean activityDefBean = JSONObject.toJavaObject(json, ActivityDefBean.class);
		// 如果能获取到完整的记录，就以最新的为准
		if (activityDefBean != null) {
			try {
				// Reloads the full definition by enterprise, event id and nsta; any failure is
				// printed and the bean built from the map is kept.
				ActivityDefBean a = activityDefService.getByEventIdAndInitJoinLimt(activityDefBean.getEnt_id(), activityDefBean.getEvent_id(), (int)activityDefBean.getNsta(), false);
				if (a != null) {
					activityDefBean = a;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return activityDefBean;
	}
	
	/**
	 * 包装Map到返回结构中
	 */
	@AutoCallTime(Service="ACT", KeyArgIndex=0, KeyName="")
	@Override
	public Map<String, Object> createActRtn(Map<String, Object> actinfo, ActivityDefBean actdef) throws Exception {
		// Only keys the caller already put in actinfo are refreshed from the definition, so the
		// caller chooses which counters appear.
		if (actinfo.containsKey("restnum")) {
			actinfo.put("restnum", actdef.getRestnum());
		}
		// The value is turned into a string first, so an Integer, Long or String totnum_day all
		// parse; a daily total of 0 forces restnum_day to 0.
		if (actinfo.containsKey("totnum_day") && Long.parseLong(new StringBuilder().append(actinfo.get("totnum_day")).toString()) == 0) {
			actinfo.put("restnum_day", 0);
		}
		
		if (actinfo.containsKey("totnum")) {
			actinfo.put("totnum", actdef.getTotnum());
		}
		if (actinfo.containsKey("grabbednum")) {
			actinfo.put("grabbednum", actdef.getGrabbednum());
		}
		return actinfo;
	}
	
	/**
	 * 活动结果返回
	 */
	@AutoCallTime(Service="ACT", KeyArgIndex=99, KeyName="")
	@Override
	public void createActRtn(long ent_id, String cid, Map<String, Object> checkret, Map<String, Object> actinfo, String op) throws ParseException {	
		// Parses the sdate and edate strings that checkactivity and checkactivitybg build in this
		// same pattern.
		SimpleDateFormat sdfl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	
		
		if (checkret != null) {
			// Any code other than "Y" ("N", "C", "O", "Q", "01") becomes the status shown to the
			// caller, with its description.
			if (!checkret.get("code").equals("Y")) {
				actinfo.put("status", checkret.get("code"));
				actinfo.put("status_desc", checkret.get("des"));
				if (checkret.get("code").equals("N")) {
					// 准备开始
					long time = (sdfl.parse(checkret.get("sdate").toString()).getTime() - new Date().getTime()) / 1000;
					// Countdown is the number of seconds until the start and is added only inside
					// the threshold; with a start 600 s away and countdown 3600, countdown is 600,
					// while a start 5000 s away adds no key.
					if (time <= Long.parseLong(globparaent.get(ent_id, "countdown"))) {
						actinfo.put("countdown", time);
					}
				}
			}
			else {
				// Seconds left until edate; comingend is "Y" when that is within the comingend
				// parameter, e.g. 1800 s left against 3600 gives "Y".
				long time = (sdfl.parse(checkret.get("edate").toString()).getTime() - new Date().getTime()) / 1000;
				if (time <= Long.parseLong(globparaent.get(ent_id, "comingend"))) {
					actinfo.put("comingend", "Y");
				} else {
					actinfo.put("comingend", "N");
				}
				
				if (checkret.get("custgrabbednum") != null) {
					actinfo.put("custgrabbednum", checkret.get("custgrabbednum"));
					// Remaining per-member count is custlimit minus what the member already took,
					// e.g. limit 5 and grabbed 2 give 3; actinfo must then hold custlimit.
					actinfo.put("custrestnum", Long.parseLong(actinfo.get("custlimit").toString()) - Long.parseLong(checkret.get("custgrabbednum").toString()));
				}
				if (checkret.get("custgrabbednum_day") != null) {
					actinfo.put("custgrabbednum_day", checkret.get("custgrabbednum_day"));
					// Same subtraction for the daily figures, so actinfo must hold custlimit_day
					// when custgrabbednum_day is present.
					actinfo.put("custrestnum_day", Long.parseLong(actinfo.get("custlimit_day").toString()) - Long.parseLong(checkret.get("custgrabbednum_day").toString()));
				}
			}
		}
		
		// Missing counters are written back as 0 so later reads and the caller always find the
		// four keys.
		long restnum = 0, restnum_day = 0, totnum_day = 0, totnum = 0;
		if (actinfo.get("restnum") == null) {
			actinfo.put("restnum", restnum);
		} else {
			restnum = Long.parseLong(actinfo.get("restnum").toString());
		}
		
		if (actinfo.get("restnum_day") == null) {
			actinfo.put("restnum_day", restnum_day);
		} else {
			restnum_day = Long.parseLong(actinfo.get("restnum_day").toString());
		}
		
		if (actinfo.get("totnum_day") == null) {
			actinfo.put("totnum_day", totnum_day);
		} else {
			totnum_day = Long.parseLong(actinfo.get("totnum_day").toString());
		}
		
		if (actinfo.get("totnum") == null) {
			actinfo.put("totnum", 0);
		} else {
			totnum = Long.parseLong(actinfo.get("totnum").toString());
		}

		// With a daily quota and a member id, the daily figures replace the overall ones when
		// there is no overall total or when fewer remain today; totnum 100, restnum 40, totnum_day
		// 10, restnum_day 3 shows totnum 10 and restnum 3.
		if (totnum_day > 0 && !StringUtils.isEmpty(cid)) {
			if (totnum == 0) {
				actinfo.put("totnum", actinfo.get("totnum_day"));
				actinfo.put("restnum", actinfo.get("restnum_day"));
				actinfo.put("grabbednum", actinfo.get("grabbednum_day"));
			} else {
				if (restnum_day < restnum) {
					actinfo.put("totnum", actinfo.get("totnum_day"));
					actinfo.put("restnum", actinfo.get("restnum_day"));
					actinfo.put("grabbednum", actinfo.get("grabbednum_day"));
				} else {
					// When more remain today than overall (restnum_day 50, restnum 40), the daily
					// rest is capped to 40.
					actinfo.put("restnum_day", actinfo.get("restnum"));
				}
			}
		}
		
		// Reads totnum again after the swap above; any daily or overall quota makes the activity
		// "1" (limited).
		if (totnum_day > 0 || Long.parseLong(actinfo.get("totnum").toString()) > 0) {
			actinfo.put("rationmode", "1"); // 限量
		} else {
			actinfo.put("rationmode", "0"); // 不限量
		}
	}
	
	
	/**
	 * 活动搜索关键字
	 */
	@Override
	public void checkSearchKey(long ent_id, String searchkey, Map<String, Object> map) {
		// Only the first page of 40 matching rows is read.
		int pageno = 1;
		int pagesize = 40;
		int maxpri = 0;
		
		RowBounds rowBounds = new RowBounds((pageno - 1) * pagesize, pagesize);
		
		// Left null so doQuery skips the total count on the paged path.
		StringBuffer total = null;
		Map<String, Object> mappara = new HashMap<>();
		Map<String, Object> mapcode = new HashMap<>();

		mappara.put("ent_id", ent_id);
		// The key is wrapped in % on both sides for a contains-style LIKE match.
		mappara.put("searchkey", "%".concat(searchkey).concat("%"));

		List<Map<String, Object>> list = this.doQuery("select_searchkey", mappara, rowBounds, total);
		
		// 取最大优先级
		for (Map<String, Object> mp : list) {
			// Finds the highest priority among the returned rows; with no rows nothing below runs
			// and map is left untouched.
			int pri = Integer.valueOf(mp.get("pri").toString());
			if (pri > maxpri) {
				maxpri = pri;
			}
		}

		// Only rows at the top priority are kept, and their codes are joined per codetype; rows
		// (2,A,x), (2,A,y), (1,B,z) give A="x,y" and no B.
		for (Map<String, Object> mp : list) {
			if (Integer.valueOf(mp.get("pri").toString()) != maxpri) {
				continue;
			}
			String key = mp.get("codetype").toString();
			mapcode.put(key, mapcode.containsKey(key) ? mapcode.get(key) + "," + mp.get("code") : mp.get("code"));
		}
		
		// Each code list is written to the caller's map as a String array, replacing any value
		// already under that key.
		for (String key : mapcode.keySet()) {
            if (!mapcode.containsKey(key)) {
                continue;
            }
            if (!StringUtils.isEmpty(mapcode.get(key))) {
                String val = mapcode.get(key).toString();
                if (val.length() > 0) {
                    map.put(key, val.split(","));
                }
            }
		}
	}
	
	/**
	 * Runs a named MyBatis select through a storage handle that is always released in the finally
	 * block.
	 */
	@Override
	public List<Map<String, Object>> doQuery(String queryid, Object param, RowBounds rowBounds, StringBuffer total) {
		FMybatisTemplate storage = null;
		try {
			storage = getStorageOperations(FMybatisTemplate.class);
			SqlSessionTemplate db = storage.getSqlSessionTemplate();
			
			// Without paging the row count is appended to total with no null check, so callers
			// must pass a buffer here.
			if (rowBounds == null) {
				List<Map<String, Object>> list = db.selectList(queryid, param);
				total.append(list.size());
				
				return list;
			} else {
				List<Map<String, Object>> list = db.selectList(queryid, param, rowBounds);
				if (total != null) {
					// On the paged path, total receives the Page total, so the returned list must
					// be a PageHelper Page whenever total is given.
					total.append(((Page<?>) list).getTotal());
				}
				
				return list;
			}
		}
		finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}
	
	/**
	 * 获取活动客户区域
	 */
	@Override
	public boolean matchCust(ServiceSession session, String cid, String ctype, String label, String channel_id, String event_id) throws Exception {
		// The cache key uses nsta 2021 and the member's cid, type and label, and holds the matched rows for an
		// hour. An empty list is cached too, so a no-match answer is also served from the cache until it expires.
		String key = ActivityCustBean.class.getSimpleName() + "_" + event_id + "_" + session.getEnt_id() + "_" + 2021 + "_" + cid + "_" + ctype + "_" + label;
        // A cached list answers at once: non-empty means matched, empty means not matched.
        List<ActivityCustBean> activitycust = (List<ActivityCustBean>) activityCacheOperateService.getObject(key);
        if (activitycust != null) {
            if (activitycust.size() > 0) {
                return true;
            } else {
                return false;
            }
        }
        
        // A label starting with "[" is parsed as a JSON array of member tags; anything else is
        // treated as one tag.
        Object object = label.startsWith("[") ? JSON.parse(label) : label;
        
        Criteria criterialabel = new Criteria();
        if (object instanceof JSONArray){
        	JSONArray taglist = (JSONArray) object;
        	// A stored label of "%" matches any member tag; otherwise one of the member's tags
        	// must be listed.
        	criterialabel = new Criteria().orOperator(Criteria.where("label").is("%"), Criteria.where("label").in(taglist));
        } else {
        	criterialabel = new Criteria().orOperator(Criteria.where("label").is("%"), Criteria.where("label").in(label));
        }
		
		// A stored cid of "%" covers every member; otherwise it must equal this member's cid.
		Criteria criteriacid = new Criteria().orOperator(Criteria.where("cid").is("%"), Criteria.where("cid").is(cid));
		List<String> listType = new ArrayList();
		// Rows match when their type is "%", "HALL" or the member's own type.
		listType.add("%");
		listType.add("HALL");
		listType.add(ctype);
		
		Criteria criteriatype = Criteria.where("type").in(listType);
		// The cid match, the type match and the label match must all hold.
		criteriacid = criteriacid.andOperator(criteriatype, criterialabel);
		
		// Restricts to this event, nsta 2021 and the session's enterprise before the member
		// conditions are applied.
		Criteria criteria = Criteria.where("event_id").is(event_id).and("nsta").is(2021).and("ent_id").is(session.getEnt_id());
		criteria = criteria.andOperator(criteriacid);
		
		Query query = new Query(criteria);
		
		FMybatisTemplate storage = (FMybatisTemplate) getStorageOperations();
		activitycust = storage.select(query, ActivityCustBean.class);
		activityCacheOperateService.saveCacheByKey(key, 60 * 60, activitycust);
		
		// StringUtils.isEmpty on a list is only a null check, so a null result counts as no match.
		if (!StringUtils.isEmpty(activitycust) && activitycust.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 获取渠道
	 */
	@Override
	public ActivityShowChannelBean getActivityShowChannel(ServiceSession session, String event_id, String channel_id) {
		// The cache key adds the channel id to event, enterprise and nsta 2021.
		String key =  ActivityShowChannelBean.class.getSimpleName() + "_" + event_id + "_" + session.getEnt_id() + "_" + 2021 + "_" + channel_id;
        ActivityShowChannelBean activityshowchannel = (ActivityShowChannelBean) activityCacheOperateService.getObject(key);
        // Only a non-null cached bean short-circuits; a channel with no row is queried again on
        // every call.
        if (activityshowchannel != null){
            return activityshowchannel;
        }
        
		Criteria criteria = Criteria.where("event_id").is(event_id).and("nsta").is(2021).and("ent_id").is(session.getEnt_id()).and("channel_id").is(channel_id);
		Query query = new Query(criteria);
		// Returns null when the channel is not set up for the event, which callers treat as not
		// eligible.
		activityshowchannel = getStorageOperations().selectOne(query, ActivityShowChannelBean.class);
		activityCacheOperateService.saveCacheByKey(key, 60 * 60, activityshowchannel);
		
		return activityshowchannel;
	}

	/**
	 * 实体卡领券接口
	 */
	@Override
	public JSONObject doactivepackbg(ServiceSession session, JSONObject jsonparam) throws Exception {
		JSONObject respdata = new JSONObject();
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) getStorageOperations();
		// Loads the activity at nsta 2021; StringUtils.isEmpty on the bean below is a null check.
		ActivityDefBean activity = activityDefService.getByEventIdAndInitJoinLimt(session.getEnt_id(), jsonparam.getLong("event_id"), 2021, false);
		if (StringUtils.isEmpty(activity)) {
			throw new ServiceException("10000","没有找到此活动！");
		}
		// Both the coupon type code and the group id sent must match the activity, or the request
		// is rejected.
		if (!jsonparam.get("coupontype").equals(activity.getCoupon_type_code())) {
			throw new ServiceException("10000","券种编码与活动不匹配！");
		}
		if (!jsonparam.get("group_id").equals(activity.getGroup_id())) {
			throw new ServiceException("10000","券种类型与活动不匹配！");
		}
	
		// The quantity defaults to 1 when absent and must be positive, so 0 or -1 is rejected.
		long ll_num = 1L;
		if (!StringUtils.isEmpty(jsonparam.get("num"))) {
			ll_num = jsonparam.getLong("num");
		}
		if (ll_num <= 0L) {
			throw new ServiceException("10000","数量{0}错误  ", new Object[]{"num"});
		}
		
		ActivityShowChannelBean activityshowchannel = null;
		// The channel is only checked when one is sent; a sent channel with no setup row fails.
		if (!StringUtils.isEmpty(jsonparam.get("channel_id"))) {
			activityshowchannel = getActivityShowChannel(session,jsonparam.get("event_id").toString(),jsonparam.get("channel_id").toString());
			if (StringUtils.isEmpty(activityshowchannel)) {
				throw new ServiceException("10000","不符合活动条件");
			}
		}
		
		// Snapshot of the total, grabbed and remaining counts; it is appended to error text and
		// returned to the caller.
		Map<String,Object> limit = new HashMapCase();
		limit.put("活动总张数", activity.getTotnum());
		limit.put("活动已抢张数", activity.getGrabbednum());
		limit.put("活动剩余张数", activity.getRestnum());

		// Runs the physical-card checks with the requested quantity; any code other than "Y" stops
		// here.
		Map<String,Object> check = this.checkactivitybg(session, jsonparam.getString("channel_id"), ll_num, activity, "obtaincoupon");
        if (!check.get("code").toString().equalsIgnoreCase("Y")) {
            // The error text is the check description followed by the counts snapshot.
            throw new ServiceException("10000", check.get("des").toString() + limit);
        }
		
        AccountLogBean log = new AccountLogBean();
        log.setEnt_id(session.getEnt_id());
        log.setGroup_id(jsonparam.getString("group_id"));
        log.setType_id(jsonparam.getString("coupontype"));
        // The account log carries cid "0", operation "16" and deal type "0"; cost_amount is unit
        // cost times quantity, e.g. 5.0 and 3 give 15.0.
        log.setCid("0");
        
        log.setIssue_date(DateUtils.gettoday());
        log.setTrans_id(UniqueID.getUniqueID());
        log.setOccur_buid("");
        log.setOccur_channel(jsonparam.getString("channel_id"));
        log.setOccur_corp("0");
        log.setOccur_orderno(jsonparam.getString("order_no"));
        log.setCost_amount(jsonparam.getDouble("cost_value")*ll_num);
        log.setAddzsnum((int) ll_num);
        log.setDealtype("0");
        log.setOccur_op("16");
        log.setTranstype("01");

        JSONArray jsonArray = new JSONArray();
        jsonArray.add(log);
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("accntloglist", jsonArray);
        
        String param = jsonObj.toString();

        // Sends one account log to the batch account service; its accntlist is returned as
        // accnt_no.
        ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "calnotor.omc.accnt.newbatchbg", param);
        JSONObject resdata = (JSONObject)(response.getData());

        respdata.put("accnt_no", resdata.get("accntlist"));

        // The activity counters are changed only when the response flag is the string "false"; any
        // other or missing flag leaves them as they are.
        if ("false".equals(resdata.get("flag"))) {
            try {
                storage = (FMybatisTemplate) getStorageOperations();
                Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id())
                        .and("event_id").is(jsonparam.getLong("event_id"))
                        .and("coupon_type_code").is(jsonparam.get("coupontype"))
                        .and("nsta").is(2021);
                Query query = new Query(criteria);
                Update upt = new Update();
                // grabbednum grows by num, and restnum shrinks by num in the stored row; it is
                // set to 0 when the read rest minus num is not above 0 (rest 2 minus num 3 stores 0).
                Long grab = activity.getGrabbednum() + ll_num;
                Long rest = activity.getRestnum() - ll_num;

                // grabbednum is increased in the store relative to the stored value, while the
                // restnum branch depends on the rest read earlier.
                upt.inc("grabbednum", ll_num);
                if (rest > 0){
                    upt.inc("restnum", -ll_num);
                } else {
                    upt.set("restnum", 0);
                }

                limit.put("活动已抢张数", grab);
                if (rest > 0){
                    limit.put("活动剩余张数", rest);
                } else {
                    limit.put("活动剩余张数", 0);
                }
                // tmdd is written as Unix seconds, with the session user recorded as last
                // modifier.
                upt.set("tmdd", new Date().getTime()/1000);
                upt.set("lastmodby", session.getUser_code());
                upt.set("lastmodby_name", session.getUser_name());
                storage.update(query, upt, ActivityDefBean.class);
                // Drops the cached definition so the next read sees the new counts.
                activityDefService.delCache(session.getEnt_id(), jsonparam.getLong("event_id"), 2021);
            }finally {
                if (storage != null){
                	storage.destroy();
                }
            }
        }
        // The counts snapshot reflects the update only when the flag branch above ran.
        respdata.put("限量情况", limit);
        return respdata;
    }
    
    /**
     * 实体卡领券活动检查
     */
	@Override
	public Map<String, Object> checkactivitybg(ServiceSession session, String channel_id, long num, ActivityDefBean activity, String optype) throws Exception {
		// Checks run in a fixed order: status C, O, Q, then the time window, then the per-request
		// member limit, then the total quota.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Map<String, Object> mapret = new HashMapCase();
		FStorageOperations storage = null;
		
		// 活动取消
        if (activity.getStatus().equals("C")) {
            mapret.put("code", "C");
            mapret.put("des","活动已取消");
            return mapret;
        }
        
        // 已超活动限量
        if (activity.getStatus().equals("O")) {
            mapret.put("code", "O");
            mapret.put("des", "已超活动限量");
            return mapret;
        }
        
        // 过期
        if (activity.getStatus().equals("Q")) {
            mapret.put("code", "Q");
            mapret.put("des", "活动已过期");
            return mapret;
        }
        
        // 检查活动开始日期、时刻
        String nextdate = null;
        // Gets the next allowed start as "yyyy-MM-dd HH:mm:ss", or null when no allowed day
        // remains before expiry.
        nextdate = this.getstartdate(activity.getEvent_eff_date(), activity.getEvent_eff_time(), activity.getEvent_exp_date(),
                activity.getEvent_exp_time(), activity.getWeek_rang());
        if (nextdate == null) {
            // 过期
            mapret.put("code", "Q");
            mapret.put("des", "活动已过期");
            return mapret;
        }
        
        // 开始时间晚于当前时间，活动尚未开始
        if (sdfl.parse(nextdate).getTime() > new Date().getTime()) {
            // 如果超额
            if (activity.getTotnum() > 0 && num > activity.getRestnum()) {
                // 活动超额
                mapret.put("code", "O");
                // Even before the start, a request larger than what remains is reported as over
                // quota, e.g. totnum 100, restnum 2 and num 3.
                mapret.put("des", "已超活动限量");
                return mapret;
            }
            
            // 未超额，返回未开始
            mapret.put("code", "N");
            // Otherwise the not-started result carries sdate, which createActRtn uses for the
            // countdown.
            mapret.put("des", "活动未开始");
            mapret.put("sdate", nextdate);
            return mapret;
        }

		//进入用户个数限制
		if ((activity.getEvent_type_code().equals("6") || activity.getEvent_type_code().equals("7")) && (activity.getCustlimit() != 0) && (num > activity.getCustlimit())) {
			// For event types "6" and "7" with a non-zero custlimit, one request above the limit
			// fails, e.g. custlimit 2 and num 3; earlier grabs are not counted here.
			mapret.put("code", "01");
			mapret.put("des", "已达活动上限");
			return mapret;
		}
		
		// 总额检查
        if (activity.getTotnum() > 0 && num > activity.getRestnum()) {
            // 活动超额
            mapret.put("code", "O");
            // A total of 0 means unlimited, so this check only applies when totnum is positive.
            mapret.put("des", "已超活动限量");
            return mapret;
        }
        
        // 完成
        mapret.put("code", "Y");
        // edate is the expiry date for an all-day window (00:00 to 23:59); otherwise it is today
        // with the daily end time, e.g. exp_time 18:30 gives today at 18:30:59.
        mapret.put("des", "活动正常");
        if (activity.getEvent_exp_time().equals("23:59") && activity.getEvent_eff_time().equals("00:00")) {
            // 取结束日期且时间为 23:59
            mapret.put("edate", sdf.format(activity.getEvent_exp_date()) + " " + activity.getEvent_exp_time() + ":59");
        } else {
            // 取当天 eve_exp_time 时间输出
            mapret.put("edate", sdf.format(new Date()) + " " + activity.getEvent_exp_time() + ":59");
        }
        return mapret;
    }
	
	/**
	 * 查询会员信息并补充到参数中
	 */
	@Override
	public JSONObject checkCustomer(ServiceSession session, JSONObject jsonparam) throws Exception{
		// Works on the caller's object itself, so the caller's jsonparam gains the member fields.
		JSONObject result = jsonparam;
		System.out.println("执行用户信息");
		String method ="calnotor.ocm.info.main.auth";
		// When the member service method has no URI registered, the parameters come back
		// unchanged.
		if(StringUtils.isEmpty(RestClientUtils.getRestUtils().queryServiceURI(method))) {
			return result;
		}
		ServiceResponse resp = null;
		JSONObject param = new JSONObject();
		
		// channel_id falls back to "sys"; cid is read with the required flag set.
		String channel_id = getParamWithCheck(jsonparam,"channel_id",false,"sys");
		param.put("channel_id", channel_id);
		param.put("id_type", "C");
		String cid = getParamWithCheck(jsonparam,"cid",true,"");
		param.put("id_keyword", cid);
		param.put("fields", "consumers_data");
		if (ConstantsUtils.isYinzuo()) {
			param.put("mkt_id", "S999");
		}
		// Requests for the same cid and enterprise are rejected when the frequency lock reports
		// true.
		if (activityJoinLimitService.checkFrequencyLock(null, ConstantsUtils.checkFrequencyLock_minute, ConstantsUtils.checkFrequencyLock_max, ConstantsUtils.checkFrequencyLock_lockMinute, cid, session.getEnt_id())) {
			throw new ServiceException("10000","访问太频繁，请稍后再试！");
		}
		
		// The cache key uses only the cid, so the cached member answer is shared by every
		// enterprise and channel.
		String key = "checkUserInfo_" + cid;
		resp = (ServiceResponse) activityCacheOperateService.getObject(key);
		
		// On a cache miss the service is called; a failure is printed and replaced with empty
		// data, so every field below takes its default.
		if (resp == null) {
    		try {
    			resp = RestClientUtils.getRestUtils().sendRequest(session, method, param.toJSONString());
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    		if (resp == null) {
    			resp = new ServiceResponse();
    			resp.setData(new JSONObject());
    		}
		}
		
		JSONObject data = (JSONObject) resp.getData();
		System.out.println("执行用户信息返回" + data.toJSONString());
		
		result.put("name", getParamWithCheck(data, "name", false, ""));
		if (ConstantsUtils.isYinzuo()) {
			result.put("mobile", getParamWithCheck(data, "mobile", false, ""));
			result.put("ctype", getParamWithCheck(data, "cust_type", false, ""));
		}
		String custMobile = "";
		// cflag defaults to "04" and is taken from custmember.cmflag when that block exists.
		String custCflag = "04";
		if (data.containsKey("custmember")) {
			custMobile = getParamWithCheck(data.getJSONObject("custmember"), "cmmobile1", false, "");
			custCflag = getParamWithCheck(data.getJSONObject("custmember"), "cmflag", false, "04");
		}
		// Mobile precedence is the caller's value, then the service's mobile, then
		// custmember.cmmobile1.
		result.put("mobile", getParamWithCheck(jsonparam, "mobile", false, getParamWithCheck(data, "mobile", false, custMobile)));
		// ctype keeps the caller's value, else the service's cust_type, else an empty string.
		result.put("ctype", getParamWithCheck(jsonparam, "ctype", false, getParamWithCheck(data, "cust_type", false, "")));
		
		// cid is replaced by the service's cid and becomes empty when the answer has none.
		result.put("cid", getParamWithCheck(data, "cid", false, ""));
		result.put("cflag", custCflag);
		if (data.containsKey("consumers_data")) {
			
			try {
				// consumers_grps is stored as a JSON array when it parses; otherwise the raw
				// string is stored.
				JSONArray jsonArray = JSONArray.parseArray(getParamWithCheck(data.getJSONObject("consumers_data"), "consumers_grps", false, ""));
				result.put("consumers_grps", jsonArray);
			} catch (Exception e) {
				e.printStackTrace();
				result.put("consumers_grps", getParamWithCheck(data.getJSONObject("consumers_data"), "consumers_grps", false, ""));
			}
			
			// isfl defaults to "Y"; only answers with consumers_data and isfl "Y" are cached, for
			// 5 minutes.
			String isfl = getParamWithCheck(data.getJSONObject("consumers_data"), "consumers_isfl", false, "Y");
			result.put("isfl", isfl);
			// 放入缓存300秒钟
			if (isfl != null && isfl.equals("Y")) {
				activityCacheOperateService.saveCacheByKey(key, 60 * 5, resp);
			}
		}
		return result;
	}
	
	/**
	 * 获取办卡归属的门店List
	 */
	@Override
	public Map<String, String> getMarketList(ServiceSession session, JSONObject jsonparam) throws Exception{
		// The result holds "REAL" (markets under the given centre market) and "CITY" (markets in
		// the given city) as comma lists.
		Map<String, String> result = new HashMap<>();
		String realmarket = getParamWithCheck(jsonparam,"realmarket",false,"");
		String city = getParamWithCheck(jsonparam,"city",false,"");
		String real_list = "";
		String city_list = "";
		
		// With neither filter given the remote call is skipped and an empty map is returned.
		if (StringUtils.isEmpty(realmarket) && StringUtils.isEmpty(city)) {
			return result;
		}
		
		String method ="omp.work.getmktconfig";
		JSONArray array = new JSONArray();
		if (!StringUtils.isEmpty(realmarket)) {
			JSONObject json = new JSONObject();
			json.put("centermktid", realmarket);
			array.add(json);
		}
		if (!StringUtils.isEmpty(city)) {
			JSONObject json = new JSONObject();
			json.put("city", city);
			array.add(json);
		}
		JSONObject param = new JSONObject();
		// The remote query gets an "$or" over whichever of the two filters were given.
		param.put("$or", array);
		ServiceResponse resp = null;
		try {
    		resp = RestClientUtils.getRestUtils().sendRequest(session, method, param.toJSONString());
    		// A null or non-success answer returns the empty map.
    		if (resp == null || !resp.getReturncode().equals(ServiceResponse.SUCCESS)) {
    			return result;
    		}
    		
    		JSONObject data = (JSONObject) resp.getData();
    		// A row can join both lists; realmarket C1 and city SH with rows (m1,C1,SH) and
    		// (m2,C2,SH) give REAL "m1" and CITY "m1,m2".
    		if (data.containsKey("mktconfig") && data.get("mktconfig") instanceof JSONArray) {
				JSONArray mkts = data.getJSONArray("mktconfig");
				for (int i = 0; i < mkts.size(); i++) {
		    		JSONObject row = mkts.getJSONObject(i);
		    		String market = getParamWithCheck(row, "mktid", true, "");
		    		if (!StringUtils.isEmpty(realmarket) && realmarket.equals(getParamWithCheck(row, "centermktid", false, ""))) {
		    			real_list = StringUtils.isEmpty(real_list) ? market : real_list.concat(",").concat(market);
		    		}
		    		if (!StringUtils.isEmpty(city) && city.equals(getParamWithCheck(row, "city", false, ""))) {
		    			city_list = StringUtils.isEmpty(city_list) ? market : city_list.concat(",").concat(market);
		    		}
		    	}
		    	// Both keys are written only after the loop, and only when mktconfig is an array.
		    	result.put("REAL", real_list);
		    	result.put("CITY", city_list);
			}
    	} catch (Exception Ex) {
    		// 查询失败时返回已有结果
    	}
    	
    	// A failure inside the try is swallowed; since the keys are written after the loop, a
    	// failure mid-loop yields an empty map.
    	return result;
	}
	
	/**
	 * 获取办卡活动的门店List
	 */
	@Override
	public JSONArray getEventMarketList(ServiceSession session, long event_id){
		// Builds one JSON row per market of the event with codes and names; no rows gives an empty
		// array.
		JSONArray result = new JSONArray();
		FMybatisTemplate storage = null;
		try {
        	storage = (FMybatisTemplate) getStorageOperations();
        	Query query = new Query(Criteria.where("event_id").is(event_id).and("nsta").is(2021).and("ent_id").is(session.getEnt_id()));
        	List<ActivityMarketBean> mktlist = storage.select(query, ActivityMarketBean.class);
        	// StringUtils.isEmpty on a list is a null check; an empty list also returns the empty
        	// array.
        	if (StringUtils.isEmpty(mktlist) || mktlist.size() <= 0) {
        		return result;
        	}
        	for (int i = 0; i < mktlist.size(); i++) {
        		JSONObject row = new JSONObject();
        		row.put("market", mktlist.get(i).getMarket());
        		row.put("market_name", mktlist.get(i).getMarket_name());
        		row.put("city", mktlist.get(i).getCity());
        		row.put("city_name", mktlist.get(i).getCity_name());
        		result.add(row);
        	}
        	return result;
		} finally{
			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * 发送异步处理
	 */
	@Override
	public void senddeal(ServiceSession session, String urlkey, String url, JSONObject jsonparam) throws Exception {
		//补充逆向接口参数
        if (StringUtils.isEmpty(jsonparam)) {
            // StringUtils.isEmpty checks for null or an empty string, so for a JSONObject only
            // null stops the task.
            return;
        }
        // Task key is trans_id (else order_no) then op, group_id and channel_id joined with no
        // separator, e.g. 123, "16", "G", "c" give "12316Gc".
        String keyvalue = "";
        if (jsonparam.get("trans_id") != null) {
            keyvalue += jsonparam.get("trans_id").toString();
        } else if (jsonparam.get("order_no") != null) {
            keyvalue += jsonparam.get("order_no").toString();
        }
        if (jsonparam.get("op") != null) {
            keyvalue += jsonparam.get("op").toString();
        }
        if (jsonparam.get("group_id") != null) {
        	keyvalue += jsonparam.get("group_id").toString();
        }
        if (jsonparam.get("channel_id") != null) {
            keyvalue += jsonparam.get("channel_id").toString();
        }
        // The target method names travel inside the parameters, which are changed in place.
        jsonparam.put("urlkey", urlkey);
        jsonparam.put("url", url);
        getLogger().info("TaskProducer->ACTREVERSEBYORDER:" + keyvalue);
		try {
			// Queued as an ACTREVERSEBYORDER task of kind ACTORDER; a failure to queue is only
			// printed, so the caller gets no error.
			TaskProducer.produce(session.getEnt_id(), "ACTREVERSEBYORDER", "ACTORDER", keyvalue, jsonparam);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 插入活动领取情况
	 */
	@Override
	public void insertactivitycutlog(ActivityDefBean activity, ServiceSession session, JSONObject jsonparam) throws Exception {
		FMybatisTemplate storage = (FMybatisTemplate)getStorageOperations();
		try {
            // Each log row gets a fresh key and timestamp; the other fields are copied from
            // jsonparam.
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
            log.setTrans_id(jsonparam.getLong("trans_id"));
            // The group comes from the "groupid" key of jsonparam.
            log.setGroup_id(jsonparam.getString("groupid"));
            // trans_id2 is set only when a non-empty value was sent.
            if (!StringUtils.isEmpty(jsonparam.get("trans_id2"))) {
                log.setTrans_id2(jsonparam.getLong("trans_id2"));
            }
            storage.insert(log);
        } finally {
            if (storage != null) {
            	storage.destroy();
            }
        }
	}
	
	/**
	 * 调整券种可领取张数
	 */
	@Override
	public long uptactivitynum(ServiceSession session, ActivityDefBean activity, long num) throws Exception {
		// Delegates directly to doUptactivitynum.
		return this.doUptactivitynum(session, activity, num);
	}
	
	@Override
	@Transactional(propagation=Propagation.REQUIRES_NEW)
	public long doUptactivitynum(ServiceSession session, ActivityDefBean activity, long num) throws Exception {
		long ret = 0;
		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		Map<String, Object> map = new HashMapCase();
		map.put("ph_Key", activity.getPh_key());
		map.put("num", num);
		
		// Runs the named update for this activity row with the quantity and returns the number of
		// rows changed.
		ret = db.update("update_activitynum_dayinit", map);
		// The cached definition is dropped so the next read sees the updated counts.
		activityDefService.delCache(activity.getEnt_id(), activity.getEvent_id(), (int)activity.getNsta());
		return ret;
	}
	
	/**
	 * 检查活动是否有效
	 */
	@AutoCallTime(Service="ACT", KeyArgIndex=99, KeyName="")
	@Override
	public Map<String, Object> checkactivity(ServiceSession session, String channel_id, String cid, ActivityDefBean activity, String optype) throws Exception {
		// Short form used for display: quantity 1 and preview mode, so the join-limit checks only
		// read.
		return this.checkactivity(session, channel_id, cid, 1, activity, optype, true);
	}
	
	@Override
	public Map<String, Object> checkactivity(ServiceSession session, String channel_id, String cid, long num, ActivityDefBean activity, String optype2, boolean onlyCheck)
			throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Map<String, Object> mapret = new HashMapCase();
		
		// 状态置无效，即取消
		if (activity.getStatus().equals("C")) {
			mapret.put("code", "C");
			mapret.put("des", "活动已取消");
			return mapret;
		}
		
		// 已超活动限量
		if (activity.getStatus().equals("O")) {
			mapret.put("code", "O");
			mapret.put("des", "已超活动限量");
			return mapret;
		}
		
		// 已过期
		if (activity.getStatus().equals("Q")) {
			mapret.put("code", "Q");
			mapret.put("des", "活动已过期");
			return mapret;
		}

		// 计算下一个可用开始时间
		String nextdate = null;
		nextdate = this.getstartdate(activity.getEvent_eff_date(), activity.getEvent_eff_time(), activity.getEvent_exp_date(), activity.getEvent_exp_time(), activity.getWeek_rang());
		// For group-buy activities (assemble_num > 0) the quota checks count 1 per request, e.g.
		// num 5 is checked as 1 against restnum.
		long numNew = num;
		// 合购活动
		if (activity.getAssemble_num() > 0) {
			numNew = 1;
		}
		
		// 一次没有找到就认为过期
		if (nextdate == null) {
			mapret.put("code", "Q");
			mapret.put("des", "活动已过期");
			return mapret;
		}
		
		// 活动未开始
		if (sdfl.parse(nextdate).getTime() > new Date().getTime()) {
			// 检查是否活动限量已满
			if ((activity.getTotnum() > 0 && numNew > activity.getRestnum())) {
				// 超额
				mapret.put("code", "O");
				mapret.put("des", "已超活动限量");
				return mapret;
			}
			
			mapret.put("code", "N");
			mapret.put("des", "活动未开始");
			mapret.put("sdate", nextdate);
			return mapret;
		}

		// Over-quota applies only when a total exists and the counted quantity exceeds what
		// remains.
		if (activity.getTotnum() > 0 && (numNew > activity.getRestnum())) {
			// 超额
			mapret.put("code", "O");
			mapret.put("des", "已超活动限量");
			return mapret;
		}
		
		// Per-member limits apply only with a real channel (not "%"), a member id and a per-member
		// or daily per-member limit.
		if (!channel_id.equals("%") && !StringUtils.isEmpty(cid) && (activity.getCustlimit() > 0 || activity.getCustlimit_day() > 0)) {
            //非预览并且每日审核JoinLimit权限
            if (!onlyCheck && !activityJoinLimitService.hasJoinLimitPowerActiviyUserToDay(activity, (int)num, cid)) {
                mapret.put("code", "01");
                mapret.put("des", "用户已达当日活动上限");
                return mapret;
            } 
            
            //预览模式并且每日审核JoinLimit权限
            if (onlyCheck && !activityJoinLimitService.checkJoinLimitActiviyToday(activity, (int)num, cid)) {
                mapret.put("code", "01");
                mapret.put("des", "用户已达当日活动上限");
                return mapret;
            }
		}

		// The daily total is checked outside preview: group-buy activities with numNew through the
		// daily check, other activities with num through the daily sum check.
		if (activity.getTotnum_day() > 0 && !onlyCheck) {
            if (activity.getAssemble_num() > 0) {
                if (!activityJoinLimitService.checkJoinLimitActiviyToday(activity, (int)numNew, cid)) {
                    mapret.put("code", "01");
                    mapret.put("des", "已超活动限量");
                    return mapret;
                }
            }else {
                if (!activityJoinLimitService.hasJoinLimitSumPowerActiviyToday(activity, (int)num, cid)) {
                    mapret.put("code", "01");
                    mapret.put("des", "已达活动上限");
                    return mapret;
                }
            }
		}
		
		// In preview the daily total is only read, with the requested quantity.
		if (activity.getTotnum_day() > 0 && onlyCheck ) {
            //预览模式下检查每日总限量
            if (!activityJoinLimitService.checkJoinLimitActiviyToday(activity, (int)num, cid)) {
                mapret.put("code", "01");
                mapret.put("des", "已达活动上限");
                return mapret;
            }
        }

		mapret.put("code", "Y");
		mapret.put("des", "活动正常");
		// edate follows the same rule as in checkactivitybg.
		if (activity.getEvent_exp_time().equals("23:59") && activity.getEvent_eff_time().equals("00:00")) {
			mapret.put("edate", sdf.format(activity.getEvent_exp_date()) + " " + activity.getEvent_exp_time() + ":59");
		} else {
			mapret.put("edate", sdf.format(new Date()) + " " + activity.getEvent_exp_time() + ":59");
		}
		return mapret;
	}

	/**
	 * 从线程缓存中取客户在指定活动的领取汇总
	 * @param entId
	 * @param cid
	 * @param event_id
	 * @param channel_id
	 * @return 领取汇总，cid为空时返回null
	 */
	@Override
	public Map<String, Object> geteventcustgrabnum(long entId, String cid, long event_id, String channel_id) throws Exception {
		
		// No member id means no summary, and null is returned.
		if (StringUtils.isEmpty(cid)) {
			return null;
		}
		Map<String, Object> map = new HashMapCase();
		
		// Reads the list left on this thread by getallcustgrabnum; the first row with the event id
		// is returned, else an empty map.
		if (CUST_SUM.get() != null) {
			for (int i = 0; i < CUST_SUM.get().size(); i++) {
				if (MapUtils.getLong(CUST_SUM.get().get(i), "event_id") == event_id) {
					// The returned map is the cached row itself, so changes to it show in later
					// lookups on this thread.
					map = CUST_SUM.get().get(i);
					break;
				}
			}
		}
		
		return map;
	}
	
	/**
	 * Renders ids as an SQL-style list, e.g. [1,2,3] gives "(1,2,3)"; setLength drops the last
	 * comma.
	 */
	protected String convertEventList(List<Long> event_list) {
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		for (Long key : event_list) {
			sb.append(key + ",");
		}
		sb.setLength(sb.length() - 1);
		sb.append(")");
		return sb.toString();
	}
	
	@Override
	public void getallcustgrabnum(long entId, String cid, List<Long> event_ids, String channel_id) throws Exception {
		// Loads, in one query, the member's grab summary for all the given events today and keeps
		// it for the current thread.
		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		Map<String, Object> map = new HashMapCase();
		map.put("ent_id", entId);
		map.put("channel_id", channel_id);
		// event_id is passed as the text produced by convertEventList, not as a collection.
		map.put("event_id", convertEventList(event_ids));
		map.put("cid", cid);
		map.put("today", sdf.format(new Date()));
		List<Map<String, Object>> ret = db.selectList("select_activitycustsum_all", map);
		// A null or empty result still stores an empty list, replacing any earlier list on this
		// thread.
		if (ret != null && ret.size() > 0) {
			CUST_SUM.set(ret);
		} else {
			CUST_SUM.set(new ArrayList<>());
		}
	}
	
	/**
	 * 获取活动开始时间,当日有效-按时间定义，非当日-次日
	 */
	@Override
	public String getstartdate(Date eff_date, String eff_time, Date exp_date, String exp_time, String week_rang) throws Exception {

		// Result is the next date that lies in the validity range and is allowed by the weekday
		// flags, with eff_time appended.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date sdate = null;

		// 当前日期
		Date calc_date = DateUtils.gettoday();

		// Unless eff_time is "23:59", once today's end time has passed the search starts tomorrow,
		// e.g. at 20:00 with exp_time 18:00.
		if (!eff_time.equals("23:59")) {
			// 如果当前时间超过当天结束时间,取下一日计算
			Date todayend = sdfl.parse(sdf.format(new Date()) + " " + exp_time + ":59");
			if (todayend.getTime() < new Date().getTime()) {
				calc_date = DateUtils.addDays(calc_date, 1);
			}
		}

		// 取得有效期开始日期
		if (eff_date.getTime() > calc_date.getTime()) {
			calc_date = eff_date;
		}

		// 计算日期晚于截止日期,过期
		if (calc_date.getTime() > exp_date.getTime()) {
			return null;
		}

		// 按星期范围取下一个可用日期
		sdate = this.getnextdate(calc_date, exp_date, week_rang);
		if (sdate == null) {
			return null;
		}

		// 返回开始日期和时刻
		return sdf.format(sdate) + " " + eff_time + ":00";
	}

	// 获取下一个指定的可用日期
	@Override
	public Date getnextdate(Date s_date, Date e_date, String week_rang) throws Exception {
		// The search moves forward the Date object it was given, so that object ends on the
		// returned day or past e_date.
		Date date = s_date;
		String[] week = week_rang.split(",");

		while (date.getTime() <= e_date.getTime()) {
			// After the decrement, 0 is Sunday and 6 is Saturday, matching the week_rang layout,
			// which must have seven entries.
			int whichDay = DateUtils.getDayOfWeek(date);
			whichDay--;// 周日返回1,周六返回7

			String dayok = week[whichDay];

			if (dayok.equalsIgnoreCase("Y")) {
				return date;
			}

			// 加一天开始
            date.setTime(date.getTime() + 1000l * 24 * 60 * 60);
		}

		// Null when no enabled weekday falls on or before e_date.
		return null;
	}
	
	/**
	 * 处理所有活动
	 */
	@Override
	public ServiceResponse executeActivity(ServiceSession session, ActivityDefBean activity, ActivityOrdersBean orders, ActivityCreateOrderArgs activityCreateOrderArgs) throws Exception {
		// Steps run in order: return chance, deduct points, lock stock; each later step gets the
		// orders produced by the chain so far.
		ServiceResponse response = null;
		AActivityArain aActivityArain = new ActivityArainReturnChance(session, activity, orders, activityCreateOrderArgs);
		aActivityArain = aActivityArain.addAndExecute(aActivityArain);
		aActivityArain = aActivityArain.addAndExecute(new ActivityArainSubPoint(session, activity, aActivityArain.getActivityArain().getOrders(), activityCreateOrderArgs));
		aActivityArain = aActivityArain.addAndExecute(new ActivityArainLockStock(session, activity, aActivityArain.getActivityArain().getOrders(), activityCreateOrderArgs));
		// 如果非合购，则在此处加券、加码
		if (activity.getAssemble_num() == 0) {
			aActivityArain = aActivityArain.addAndExecute(new ActivityArainAddCoupon(session, activity, aActivityArain.getActivityArain().getOrders(), activityCreateOrderArgs));
			// The response is the one left by the add-coupon step, taken before the e-code step
			// runs.
			response = aActivityArain.getResponse();
			aActivityArain = aActivityArain.addAndExecute(new ActivityArainGetEcode(session, activity, aActivityArain.getActivityArain().getOrders(), activityCreateOrderArgs));
			// Failures while saving the order, writing the log or updating limits are only logged;
			// the issued coupon stands and the response is still returned.
			try {
				activityOrderService.updatetOrder(session, aActivityArain.getActivityArain().getOrders(), activity, activityCreateOrderArgs);
				buyCouponService.insertLog(aActivityArain.getActivityArain().getOrders(), activity, activityCreateOrderArgs);
				// A refund with negative ll_num adds its absolute value to the original order's
				// returned count, e.g. -2 returns 2, and gives the chances back.
				if (activityCreateOrderArgs.isRefund() && activityCreateOrderArgs.getLl_num() < 0) {
					// 退货时更新原订单退货数量
					ActivityOrdersBean ordersOld = activityOrderService.updateOrdersRtnnum(activityCreateOrderArgs.getOriginal_billno(), activityCreateOrderArgs.getCid(), activity.getEvent_id(), Math.abs(activityCreateOrderArgs.getLl_num()));
					ordersOld.setNum(Math.abs(activityCreateOrderArgs.getLl_num()));
					// 退回参与机会
					activityJoinLimitService.refundAndReturnActivityChance(activity, ordersOld);
				} else {
					// Otherwise the stock tracked by the join-limit service is adjusted by the
					// quantity.
					activityJoinLimitService.tabToUpdateStock(activity, activityCreateOrderArgs.getLl_num());
				}
			}catch (Exception e) {
				ServiceLogs.debuglog(this.getClass().getSimpleName() + "executeActivity", "操作成功 但是orders存储出问题 " + JSON.toJSONString(orders), new Date().getTime());
				e.printStackTrace();
			}
		} else {
			// Group-buy orders are saved without coupons; response stays null on this path, so
			// group-buy calls return null.
			try {
				activityOrderService.updatetOrder(session, aActivityArain.getActivityArain().getOrders(), activity, activityCreateOrderArgs);
				buyCouponService.insertLog(aActivityArain.getActivityArain().getOrders(), activity, activityCreateOrderArgs);
			}catch (Exception e) {
				ServiceLogs.debuglog(this.getClass().getSimpleName() + "executeActivity", "操作成功 但是orders存储出问题 " + JSON.toJSONString(orders), new Date().getTime());
				e.printStackTrace();
			}
			// When this order has amount 0, the group's orders are collected; if their bought
			// count equals assemble_num, the group is completed.
			if (orders.getAmount() == 0) {
                List<ActivityOrdersBean> list = buyCouponService.needToDoneAssemble(orders);
                if (activityAssembleOrderService.getOrdersBuyNum(list) == activity.getAssemble_num()) {
                    for (ActivityOrdersBean o : list) {
                        // Each order in the completed group is marked "Y" and then gets its coupon
                        // and e-code with blank order arguments.
                        activityAssembleOrderService.uptOrderAssembleStatus(session.getEnt_id(), o.getChannel_id(), String.valueOf(o.getPh_key()), null, "Y", o.getEvent_id());
                        aActivityArain = aActivityArain.addAndExecute(new ActivityArainAddCoupon(session, activity, o, new ActivityCreateOrderArgs()));
                        aActivityArain = aActivityArain.addAndExecute(new ActivityArainGetEcode(session, activity, o, new ActivityCreateOrderArgs()));
                    }
                    // Clears the group's joined users once all orders were handled.
                    activityJoinLimitService.delJoinAssembleUser(orders.getParent_order_id());
                    return response;
                }
            }
		}
		return response;
	}

	/**
	 * 批量锁定库存-MKTID-门店代码
	 * batchs:[{ent_id, mktid, billno, gbid, qty, lockqty, transid}]
	 */
	@Override
	public String updatestockbatch(ServiceSession session, JSONObject reversePoint, ArrayList<ActivityOrdersBean> orderlist, long lockqty, String transid, String billno) throws Exception{
		
		// Builds one stock lock per order, skipping market "0"; qty is minus the order quantity,
		// e.g. num 2 gives -2.
		JSONArray batchs = new JSONArray();
		double points = 0;
		String mkt = "0";
		for (int i = 0; i < orderlist.size(); i++) {
			ActivityOrdersBean orders = orderlist.get(i);
			if (orders.getMarket().equals("0")) {
				continue;
			}
			JSONObject jsonpara = new JSONObject();
			jsonpara.put("ent_id",session.getEnt_id());
			jsonpara.put("mktid", orders.getMarket());
			jsonpara.put("billno", orders.getPh_key());
			jsonpara.put("gbid", orders.getCoupon_type_code());
			jsonpara.put("qty", -1L*orders.getNum());
			jsonpara.put("lockqty", lockqty);
			jsonpara.put("transid", transid);
			points += orders.getPoints();
			batchs.add(jsonpara);
			// mkt ends as the last included market and is the fallback owner; with no included
			// orders "0" is returned.
			mkt = orders.getMarket();
		}
		
		if (batchs.size() > 0) {
			JSONObject jsonstock = new JSONObject();
			jsonstock.put("batchs",batchs);
			jsonstock.put("billno", billno);
			try {
				ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "pshop.work.lockstockbatch", jsonstock.toJSONString());
		        	String returncode = response.getReturncode();
				if (!ServiceResponse.SUCCESS.equals(returncode)) {
					throw new ServiceException("10000","{0}", new Object[]{response.getData()});
				}
				JSONObject data = (JSONObject) response.getData();
                JSONArray fact_markets = (JSONArray)data.get("fact_markets");
                // The owner market is the first fact_market of the answer, or mkt when that field
                // is empty.
                JSONObject fact_market = fact_markets.getJSONObject(0);

                return getParamWithCheck(fact_market, "fact_market", false, mkt);
			} catch(Exception e) {
				//回退点值
				if (points != 0){
					// On any failure, including a non-success answer, a point reversal is queued
					// when points were involved, then the error is rethrown.
					senddeal(session, "omp.activity.usepoint.reverse", "omp.activity.usepoint.reverse", reversePoint);
				}

				throw new ServiceException("10000",e.getMessage(), new Object[0]);
			}
		}
		return mkt;
	}

	@Override
	public JSONObject subPointLog(ServiceSession session, String channel_id, AccountLogBean log) throws Exception {
		// Sends one point deduction log under the given channel.
		JSONObject jsonaccnt = new JSONObject();
		JSONArray logs = new JSONArray();
		logs.add(log);
		jsonaccnt.put("channel_id",channel_id);
		jsonaccnt.put("accntloglist", logs);
		String Url = "omp.activity.usepoint";
		// Reversal data is built before the call so it can be queued if the deduction fails.
		JSONObject reverseData = createReverseData(log);
		try {
			RestClientUtils.getRestUtils().sendRequest(session, Url, jsonaccnt.toJSONString(), "subPoint->");
		} catch (Exception e) {
			//扣减积分失败，发送回退任务
			senddeal(session, "omp.activity.usepoint.reverse", "omp.activity.usepoint.reverse", reverseData);
			throw new ServiceException("10000",e.getMessage(), new Object[0]);
		}
		// Returned so the caller can queue the same reversal if a later step fails.
		return reverseData;
	}

	/**
	 * 按照日志格式，创建回退的data
	 */
	public JSONObject createReverseData(AccountLogBean log) {
		// Renames log fields to reversal names, e.g. occur_op becomes op and trans_id becomes
		// trans_no.
		JSONObject result = new JSONObject();
		JSONArray arr = new JSONArray();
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
		arr.add(jo);
		result.put("cust_accnt_reverses", arr);
		// The top-level channel_id, order_no, op, group_id and trans_id are what senddeal joins
		// into the task key.
		result.put("channel_id", log.getOccur_channel());
		result.put("order_no", log.getOccur_orderno());
		result.put("op", log.getOccur_op());
		result.put("group_id", log.getGroup_id());
		result.put("trans_id", log.getTrans_id());
		return result;
	}

	/**
	 * 字段存在时，将其改名为putKey
	 */
	private void setisnull(JSONObject jo, String getKey, String putKey) {
		// Moves a value under a new key, and does so whenever the key exists, even with a null
		// value.
		if (jo.containsKey(getKey)) {
			jo.put(putKey, jo.get(getKey));
			jo.remove(getKey);
		}
	}

	/**
	 * Same query as the session form above, returning the beans themselves.
	 */
	public List<ActivityMarketBean> getEventMarketList(long ent_id, long event_id) {

		FMybatisTemplate storage = null;
		try {
			storage = (FMybatisTemplate) getStorageOperations();
			Query query = new Query(
					Criteria.where("event_id").is(event_id).and("nsta").is(2021).and("ent_id").is(ent_id));
			return storage.select(query, ActivityMarketBean.class);
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * 按照情况获取处理的单据归属单位
	 * @param ent_id          企业Id
	 * @param event_id        活动id
	 * @param location_mktid  传入归属单位
	 * @param faultval        默认mktid
	 * @return          mktid
	 * @throws Exception
	 */
	@Override
	public String getActivityOrderMktid(long ent_id, long event_id, String location_mktid, String faultval) throws Exception{
		// With several activity markets [A, B] and location C, the remote join list "X,B" gives B;
		// if nothing matches, A is returned.
		String market = "";
		if (location_mktid.equals("") ||location_mktid.equals("0")){
			//传过来的归属单位为空或者为0的时候，返回faultval
			market = faultval;
		}else {
			//传过来的归属单位不为空，并且不为0，进行活动归属单位的判断
			List<ActivityMarketBean> eventMarketList = this.getEventMarketList(ent_id, event_id);
			if (eventMarketList.size() == 1 && (!eventMarketList.get(0).getMarket().equals("%"))){
				//当活动归属单位只有一个并且不为%的时候直接返回该归属单位
				market = eventMarketList.get(0).getMarket();
			}else if(eventMarketList.size() == 1 && (eventMarketList.get(0).getMarket().equals("%"))){
				//当活动归属单位只有一个并且为%的时候，直接返回传入的归属单位
				market = location_mktid;
			} else if (eventMarketList.size() == 0){
				//当活动归属单位不存在时候直接返回传入的归属单位
				market = location_mktid;
			}else {
				//考虑到活动归属单位为多个的情况
				if (!location_mktid.equals("")&&(!location_mktid.equals("0"))) {
					// 活动单位和传入单位不为空的情况
					for (ActivityMarketBean activitymarket : eventMarketList) {
						// 传入单位为多个活动单位中的一个或者活动单位中存在"%"，直接取该单位
						if (activitymarket.getMarket().equals(location_mktid) || activitymarket.getMarket().equals("%")) {
							market = location_mktid;
							break;
						}
					}
					if (market.equals("")){
						//传入的节点不在活动的归属单位中
						//调用远程的组织归属单位
						ServiceSession session = new ServiceSession();
						session.setEnt_id(ent_id);
						JSONObject jsonmarket = new JSONObject();
						jsonmarket.put("mktid",location_mktid);
						// The remote answer is read as a comma-separated list of related market
						// ids.
						ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session, "omp.work.getJoinmkt",JSON.toJSONString(jsonmarket));
						String  mktids = resp.getData().toString();
						String[] mktid_arr = mktids.split(",");
						//判断活动是否为远程归属单位的子集
						for (ActivityMarketBean activitymarket : eventMarketList) {
							for (String mktid_single : mktid_arr) {
								if (activitymarket.getMarket().equals(mktid_single)) {
									market = activitymarket.getMarket();
									break;
								}
							}
							if (!market.equals("")) {
								break;
							}
						}
					}
					if (market.equals("")) {
						//当传入单位不是活动归属单位集合中的单位，则返回其中的一个活动归属单位
						market = eventMarketList.get(0).getMarket();
					}
				}else if (location_mktid.equals("")||location_mktid.equals("0")) {
					//活动单位为多个，传入单位为空
					if (eventMarketList.get(0).getMarket().equals("%")) {
						market = faultval;
					}else {
						market = eventMarketList.get(0).getMarket();
					}
				}
			}
		}
		return market;
	}
	
	/**
	 * 根据mktid获取门店下属的机构
	 * @param ent_id
	 * @param mktid
	 * @param faultval
	 */
	@Override
	public String getCorpByMktid(long ent_id, String mktid, String faultval) throws Exception{
		// Looks up the organisation by market code; returns the first match's "jygs", or faultval
		// on a non-success answer or no match.
		JSONObject jsonmarket = new JSONObject();
		jsonmarket.put("code",mktid);
		ServiceSession session = new ServiceSession();
		session.setEnt_id(ent_id);
		ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session, "omc.mdm.org.search",JSON.toJSONString(jsonmarket));
		if (resp.getReturncode().equals(ServiceResponse.SUCCESS)) {
			JSONObject resdata = (JSONObject) resp.getData();
			JSONArray organization = resdata.getJSONArray("organization");
			if (organization.size()>0) {
				return organization.getJSONObject(0).getString("jygs");
			}else {
				return faultval;
			}
		}else {
			return faultval;
		}
	}
	
	/**
	 * 获取mktid名称
	 * @param ent_id
	 * @param mktid
	 */
	@Override
	public String getmktname(long ent_id, String mktid) throws Exception{
		// Same lookup as getCorpByMktid; returns the first match's name, or the market id itself
		// when none is found.
		JSONObject jsonmarket = new JSONObject();
		jsonmarket.put("code",mktid);
		ServiceSession session = new ServiceSession();
		session.setEnt_id(ent_id);
		ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session, "omc.mdm.org.search",JSON.toJSONString(jsonmarket));
		if (resp.getReturncode().equals(ServiceResponse.SUCCESS)) {
			JSONObject resdata = (JSONObject) resp.getData();
			JSONArray organization = resdata.getJSONArray("organization");
			if (organization.size()>0) {
				return organization.getJSONObject(0).getString("name");
			}else {
				return mktid;
			}
		}else {
			return mktid;
		}
	}
}
