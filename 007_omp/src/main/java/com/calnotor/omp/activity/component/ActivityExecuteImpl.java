/*
 * Serves marketing-activity requests for the enterprise in the session: listing and describing
 * activities, checking whether a customer may join one, issuing coupons and recording orders and
 * logs. List and detail paths read rows through MyBatis statements, then pass each row through
 * checkactivity, which picks a status code, and createActRtn, which turns that code and the
 * quantity fields into what the caller sees. Per-customer caps tied to a tpid are read through a
 * cache and compared with counts of stored ActivityOrdersBean records. obtaincoupon runs in a
 * fixed order: customer check, activity check, cache lock, stock update in its own transaction,
 * remote coupon issue with reversal on failure, then order and log writes.
 */
package com.calnotor.omp.activity.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.Cache.CheckRepeatAnnotation;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.CacheUtils;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.GlobParaEnt;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.taskcore.service.TaskProducer;
import com.calnotor.omc.accnt.AccountLogBean;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.activity.entity.ActivityCategoryDefBean;
import com.calnotor.omp.activity.entity.ActivityCustBean;
import com.calnotor.omp.activity.entity.ActivityCustLogBean;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityMarketBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;
import com.calnotor.omp.activity.entity.ActivityShowChannelBean;
import com.calnotor.omp.activity.intf.ActivityCustService;
import com.calnotor.omp.activity.intf.ActivityExecuteService;
import com.github.pagehelper.Page;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Storage access, logging and getParamWithCheck come from BasicComponent. Several methods release
 * a storage handle with destroy() in a finally block once their queries are done, so a handle is
 * not reused after that point.
 */
public class ActivityExecuteImpl extends BasicComponent implements ActivityExecuteService {
	/**
	 * Per-enterprise parameter lookup; createActRtn reads the "countdown" and "comingend" values
	 * from it and parses them as longs, so both must be numeric seconds thresholds.
	 */
	@Autowired
	GlobParaEnt globparaent;
	/**
	 * Customer service whose doGetCidGroup result is appended to the customer-type list used to
	 * match activity customer rules in getinfo, dogetlist and checkObtaincoupon.
	 */
	@Autowired
	ActivityCustService acs;

	/**
	 * True for event type codes 6, 7 and 8, compared ignoring case; a null code gives false.
	 * checkactivity uses it to run a per-customer cap check before the total stock check.
	 */
	private boolean isPointShopActivity(ActivityDefBean act) {
		if ("6".equalsIgnoreCase(act.getEvent_type_code())
				|| "8".equalsIgnoreCase(act.getEvent_type_code())
				|| "7".equalsIgnoreCase(act.getEvent_type_code())) {
			return true;
		}
		return false;
	}
	// 活动信息
	@Override
	public ServiceResponse getlist(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Online listing: needs channel_id or merchant, then goes through dogetlistByfilter, which
		// reads up to 1000 rows from select_activitylist and cuts the requested page out in
		// memory.
		getLogger().info("getlist_sta");
		// 检查入参是否为空
		if (session == null) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "session" });
		}
		// Spring's StringUtils.isEmpty(Object) is true only for null or the empty string, so a
		// JSONObject with no keys passes this check; the same test is used for every field check
		// below.
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "param" });
		}
		if (!(jsonparam instanceof JSONObject)) {
			throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] { "param in" });
		}
		// Either key is enough; when channel_id is absent dogetlist queries with channel "%".
		if (StringUtils.isEmpty(jsonparam.get("channel_id"))
				&& StringUtils.isEmpty(jsonparam.get("merchant"))) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "channel_id" });
		}

		return dogetlistByfilter(session, jsonparam, "online");
	}
	// 活动信息
	@Override
	public ServiceResponse getlistoffline(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Offline listing needs channel_id, cid and market, and calls dogetlist directly, so
		// paging uses database row bounds instead of in-memory slicing and rows come from
		// select_activityofflinelist.
		getLogger().info("getlistoffline_sta");
		// 检查入参是否为空
		if (session == null) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "session" });
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "param" });
		}
		if (!(jsonparam instanceof JSONObject)) {
			throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] { "param in" });
		}
		if (StringUtils.isEmpty(jsonparam.get("channel_id"))) {
			throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] { "channel_id" });
		}

		if (StringUtils.isEmpty(jsonparam.get("cid"))) {
			throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] { "cid" });
		}
		
		if (StringUtils.isEmpty(jsonparam.get("market"))) {
			throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] { "market" });
		}

		return dogetlist(session, jsonparam,"offline");
	}
	
	@Override
	public ServiceResponse getalllist(ServiceSession session, JSONObject jsonparam)
			throws Exception {
		// Returns every row of select_allactivitylist for the enterprise, with no channel,
		// customer or paging filters and no status evaluation by checkactivity.
		getLogger().info("getalllist_sta");
		// 检查入参是否为空
		if (session == null) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "session" });
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "param" });
		}
		if (!(jsonparam instanceof JSONObject)) {
			throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] { "param in" });
		}
		Map<String, Object> map = new HashMapCase();
		map.put("ent_id", session.getEnt_id());
		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class)
				.getSqlSessionTemplate();
		
		List<Map<String, Object>> list = db.selectList("select_allactivitylist", map);
		JSONObject result = new JSONObject();
		result.put("datalist", list);
		return ServiceResponse.buildSuccess(result);
	}

	@Override
	public ServiceResponse againsort(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 检查入参是否为空
		if (session == null) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "session" });
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "param" });
		}
		if (!(jsonparam instanceof JSONObject)) {
			throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] { "param in" });
		}
		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class)
				.getSqlSessionTemplate();
		// Each entry of orderlist carries event_id and order_seq; each row is written by its own
		// update statement in list order.
		JSONArray orderlist = jsonparam.getJSONArray("orderlist");
		int size = orderlist.size();
		for (int i = 0; i < size; i++) {
			JSONObject row = orderlist.getJSONObject(i);
			Map<String, Object> map = new HashMapCase();
			map.put("ent_id", session.getEnt_id());
			// The stored sequence is the list size minus the given order_seq, which reverses the
			// order: with three rows, order_seq 0, 1 and 2 are saved as 3, 2 and 1.
			map.put("order_seq", size - row.getIntValue("order_seq"));
			map.put("event_id", row.get("event_id"));
			db.update("update_orderseqbyevent", map);
		}
		return ServiceResponse.buildSuccess("");
	}
	
	/**
	 * Turns a seven-flag week string into a comma list of Chinese weekday names. Flag 0 is Sunday
	 * and flags 1 to 6 are Monday to Saturday; Sunday is listed last. Returns "" when every flag
	 * is Y, when the string is not exactly 13 characters, or when it does not split into seven
	 * parts.
	 */
	public String getWeekDesc(String week_range)
	{
		if(!week_range.equals("Y,Y,Y,Y,Y,Y,Y") && !StringUtils.isEmpty(week_range) && week_range.length() == 13)	
		{
		   String weeks[] = week_range.split(",");
		   if(weeks.length != 7)
		   {
			   return "";
		   }
		   String result = "";
		   // Indexes 1 to 6 are tested first and index 0 last, so the output always runs Monday
		   // through Saturday and then Sunday.
		   if(weeks[1].equalsIgnoreCase("Y"))
		        result = result.concat("周一").concat(",");
	       if(weeks[2].equalsIgnoreCase("Y"))
	    	   result = result.concat("周二").concat(",");
	       if(weeks[3].equalsIgnoreCase("Y"))
	    	   result = result.concat("周三").concat(",");
	       if(weeks[4].equalsIgnoreCase("Y"))
	    	   result = result.concat("周四").concat(",");
	       if(weeks[5].equalsIgnoreCase("Y"))
	    	   result = result.concat("周五").concat(",");
	       if(weeks[6].equalsIgnoreCase("Y"))
	    	   result = result.concat("周六").concat(",");
	       if(weeks[0].equalsIgnoreCase("Y"))
	    	   result = result.concat("周日").concat(",");
	       
	       // Drops the comma left by the last concat; "Y,N,N,N,N,N,Y" builds "周六,周日," and returns
	       // "周六,周日".
	       return result.substring(0, result.length() - 1);
 
		}
		return "";
	}

	// 活动明细
	@Override
	public ServiceResponse getinfo(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Returns one activity's detail map, with its status rewritten by per-customer tpid limits
		// and by checkactivity. A customer who matches no customer rule, or an activity that is
		// not found, yields a success response whose data is a message string rather than a map,
		// so callers must check the data type.
		SimpleDateFormat sdfl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 检查入参是否为空
		if (session == null) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "session" });
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "param" });
		}
		if (!(jsonparam instanceof JSONObject)) {
			throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] { "param in" });
		}
		if (StringUtils.isEmpty(jsonparam.get("channel_id"))) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "channel_id" });
		}
		if (StringUtils.isEmpty(jsonparam.get("event_id"))) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "event_id" });
		}
		String ls_cid = null, ls_ctype = null, ls_channel_id = null;
		JSONObject paramin = new JSONObject();
		JSONObject queryin = new JSONObject();
		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class)
				.getSqlSessionTemplate();
		Map<String, Object> map = new HashMapCase();
		map.put("ent_id", session.getEnt_id());
		map.put("channel_id", jsonparam.getString("channel_id"));
		
		ls_channel_id = jsonparam.getString("channel_id");
		// Customer types matched against the activity's rules: the request ctype, the wildcard
		// "%", "HALL", and, when a cid is given, the customer's groups from doGetCidGroup; the
		// list is passed as cust_type to select_cust.
		JSONArray types = new JSONArray();
		types.add(jsonparam.getString("ctype"));
		types.add("%");
		types.add("HALL");
		if (!StringUtils.isEmpty(jsonparam.get("cid"))) {
			ls_cid = jsonparam.getString("cid");
			ls_ctype = getParamWithCheck(jsonparam, "ctype", true, "");
			map.put("cid", ls_cid);
			map.put("type", ls_ctype);
			map.put("label", "('')");
			types.addAll(acs.doGetCidGroup(session, session.getEnt_id(), ls_cid));
		}
		map.put("event_id", jsonparam.getLong("event_id"));
		map.put("cust_type", types);
		Map<String, Object> checkResult = null;
		// A null row here means no customer rule of the event fits this channel, customer and type
		// list; the method stops with a success response carrying a message.
		checkResult = (Map<String, Object>) db.selectOne("select_cust", map);
		if(checkResult==null){
			return ServiceResponse.buildSuccess("会员等级不够无法参与该活动");
		}
		Map<String, Object> mapret = new HashMap<String, Object>();
		// preview "Y", in any case, reads the activity through select_preactivityinfo instead of
		// select_activityinfo.
		if (!StringUtils.isEmpty(jsonparam.get("preview"))&&jsonparam.getString("preview").equalsIgnoreCase("Y")) {
			mapret = (Map<String, Object>) db.selectOne("select_preactivityinfo", map);
		} else {
			mapret = (Map<String, Object>) db.selectOne("select_activityinfo", map);
		}
		if (mapret == null) {
			return ServiceResponse.buildSuccess("活动不存在或者已经取消");
		}
		// Only activities with a tpid get per-customer limit checks; the limits are shared by
		// every activity with the same tpid and are counted over stored orders, not over activity
		// fields.
		if (mapret.containsKey("tpid") && !StringUtils.isEmpty(mapret.get("tpid"))) {
			FMybatisTemplate storage = null;
			try {
				storage = (FMybatisTemplate) getStorageOperations();
				Map<String, Object> result = null;
				String tpid = (String) mapret.get("tpid");
				String tpidkey = new StringBuilder().append("TpidInfo-").append(session.getEnt_id()).append("-").append(tpid).toString();
			    result = (Map<String, Object>) CacheUtils.getCacheUtils().getData(tpidkey);
			    // Cache miss: limits are loaded from select_activity_limit under the key
			    // TpidInfo-<ent_id>-<tpid>. A missing row is replaced by zero limits and cached
			    // too, so later calls skip the database for that tpid.
			    if(StringUtils.isEmpty(result))
			    {
				  Map<String, Object> tpidmap = new HashMap<String, Object>();
				  tpidmap.put("tpid", tpid);
				  tpidmap.put("ent_id",session.getEnt_id());
				  result= (Map<String, Object>)storage.getSqlSessionTemplate().selectOne("select_activity_limit",tpidmap);
				  if(StringUtils.isEmpty(result))
				  {
					  result = new HashMap<String, Object>();
					  result.put("custlimit", 0);
					  result.put("custlimit_day", 0);
				  }
				  // The entry is kept with a lifetime argument of 86400 (60*60*24), so a limit
				  // changed in the database is seen here only after the cached entry expires.
				  CacheUtils.getCacheUtils().putData(tpidkey, result, 60*60*24);
			    }
				Integer custlimit  = 0;
				// Each limit may be a Number or a numeric String; any other type fails in the cast
				// or in parseInt.
				if(result.get("custlimit") instanceof Number)
					custlimit = ((Number)result.get("custlimit")).intValue();
				else
					custlimit = Integer.parseInt((String)result.get("custlimit"));
				Integer custlimit_day  = 0;
				if(result.get("custlimit_day") instanceof Number)
					custlimit_day = ((Number)result.get("custlimit_day")).intValue();
				else
					custlimit_day = Integer.parseInt((String)result.get("custlimit_day"));
				// Counts run over ActivityOrdersBean records for this cid and tpid; submitorder
				// writes those records, so each issued order adds one to these counts.
				Criteria criteria = new Criteria();
				Criteria.where("ent_id").is(session.getEnt_id());
				criteria.and("cid").is(ls_cid);
				criteria.and("tpid").is(tpid);
				// A limit of zero means no cap. When the total count reaches custlimit, status
				// becomes 03; custlimit 5 with 5 stored orders gives 03, with 4 it does not.
				if (custlimit != 0) {
					// 总参与次数
					long custUseLimit = storage.count(new Query(criteria), ActivityOrdersBean.class);
					if (custlimit <= custUseLimit) {
						mapret.put("status", "03");
						mapret.put("status_desc", "用户已达活动上限");
					}
				}
				// The daily check adds a ph_timestamp window from today's start to the next day's
				// start to the same criteria, so only today's orders count; when it reaches
				// custlimit_day, status 04 overwrites any 03 set above.
				if (custlimit_day != 0) {
					Date today = DateUtils.gettoday();
					criteria.and("ph_timestamp").gte(today).lt(DateUtils.addDays(today, 1));
					// 当日参与次数
					long custUseLimit_day = storage.count(new Query(criteria), ActivityOrdersBean.class);
					if (custlimit_day <= custUseLimit_day) {
						mapret.put("status", "04");
						mapret.put("status_desc", "用户已达当日活动上限");
					}
				}
			} finally {
				if (storage != null) {
					storage.destroy();
				}
			}
		}
		// event_week is the readable form of week_rang from getWeekDesc; a row without week_rang
		// fails here on toString.
		mapret.put("event_week", getWeekDesc(mapret.get("week_rang").toString()));
		Map<String, Object> checkret = null;
		// checkactivity runs only for status Y or N; any other status, including 03 or 04 set
		// above, leaves checkret null, so createActRtn only fills quantity defaults and
		// rationmode.
		if (mapret.get("status").equals("Y")
				|| mapret.get("status").equals("N")) {
			ActivityDefBean actdef = castToActivityDef(mapret);
			checkret = checkactivity(session, ls_channel_id, ls_cid, actdef, "info");
		}
		// Rewrites status, countdown, comingend and the quantity fields of mapret from the check
		// result.
		createActRtn(session.getEnt_id(), ls_cid, checkret, mapret, "info");
		
		//如果是积分换券返回市场
		if(mapret.containsKey("event_type_code")&&mapret.get("event_type_code").toString().equalsIgnoreCase("6"))
		{
		  // For event type 6 the reply also lists the activity's markets from getEventMarketList.
		  mapret.put("market_list",getEventMarketList(session,jsonparam.getLong("event_id")));
		}
		return ServiceResponse.buildSuccess(mapret);
	}

	// 活动分类
	@Override
	public ServiceResponse getcategories(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 检查入参是否为空
		if (session == null) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "session" });
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "param" });
		}
		if (!(jsonparam instanceof JSONObject)) {
			throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] { "param in" });
		}
		if (StringUtils.isEmpty(jsonparam.get("channel_id"))) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "channel_id" });
		}
		// Defaults are groupid 00, status Y, fields groupid,category_code,category_name and order
		// by category_code; a caller's own fields and order_field are kept.
		if (StringUtils.isEmpty(jsonparam.get("groupid"))) {
			jsonparam.put("groupid", "00");
		}
		jsonparam.put("status", "Y");
		jsonparam.put("ent_id", session.getEnt_id());
		StringBuffer total = new StringBuffer();
		
		if (!jsonparam.containsKey("fields")) {
			jsonparam.put("fields", "groupid,category_code,category_name");
		}

		if (!jsonparam.containsKey("order_field")) {
			jsonparam.put("order_field", "category_code");
		}
		// total_results is the size of the returned list, not the count doSearchForMap writes into
		// total.
		List<Map<String, Object>> list = doSearchForMap(jsonparam,ActivityCategoryDefBean.class, total);
		JSONObject respdata = new JSONObject();
		respdata.put("total_results", list.size());
		respdata.put("category", list);
		return ServiceResponse.buildSuccess(respdata);
	}

	// 按状态获取活动个数
	@Override
	public ServiceResponse getnumgroupbystatus(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 检查入参是否为空
		if (session == null) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "session" });
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "param" });
		}
		if (!(jsonparam instanceof JSONObject)) {
			throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] { "param in" });
		}
		if (StringUtils.isEmpty(jsonparam.get("channel_id"))) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "channel_id" });
		}

		// Counts activities per status through select_activitynumgroupbystatus for the channel,
		// narrowed to the customer's id and type when cid is given.
		String ls_cid = null;
		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class)
				.getSqlSessionTemplate();
		Map<String, Object> map = new HashMapCase();
		map.put("ent_id", session.getEnt_id());
		map.put("channel_id", jsonparam.getString("channel_id"));
		if (!StringUtils.isEmpty(jsonparam.get("cid"))) {
			ls_cid = jsonparam.getString("cid");
			String ls_channel_id = jsonparam.getString("channel_id");
			map.put("cid", ls_cid);
			map.put("type", getParamWithCheck(jsonparam, "ctype", true, ""));
			map.put("label", "('')");
		}
		List<Map<String, Object>> list = db.selectList("select_activitynumgroupbystatus", map);
		JSONObject json = new JSONObject();
		json.put("datalist", list);
		return ServiceResponse.buildSuccess(json);
	}

	/**
	 * Converts a query row to ActivityDefBean through a JSON round trip so checkactivity can read
	 * typed fields; row keys must match the bean's property names to be copied.
	 */
	public ActivityDefBean castToActivityDef(Map<String, Object> data) {
		JSONObject json = (JSONObject) JSONObject.toJSON(data);
		return JSONObject.toJavaObject(json, ActivityDefBean.class);
	}

	/**
	 * Turns a checkactivity result into the fields callers read. checkret is null for rows whose
	 * status was not Y or N; then only the quantity defaults and rationmode are set. The op
	 * argument is not read.
	 */
	public void createActRtn(long ent_id, String cid, Map<String, Object> checkret, Map<String, Object> actinfo,
			String op) throws ParseException {
		long time;
		DateFormat sdfl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (checkret != null) {

			// Any non-Y code, such as C, O, Q, N or 01, replaces the row's status and status_desc
			// with the code and its description.
			if (!checkret.get("code").equals("Y")) {
				actinfo.put("status", checkret.get("code"));
				actinfo.put("status_desc", checkret.get("des"));
				// For code N the countdown is the seconds from now to the start time sdate, set
				// only when within the enterprise's countdown parameter; a start 300 seconds away
				// with countdown 600 gives countdown 300, while one 900 seconds away sets nothing.
				if (checkret.get("code").equals("N")) {
					time = (sdfl.parse(checkret.get("sdate").toString()).getTime() - new Date().getTime()) / 1000;
					if (time <= Long.parseLong(globparaent.get(ent_id, "countdown")))
						actinfo.put("countdown", time);
				}
			} else {
				// For code Y, comingend is Y when the window end edate is at most comingend
				// seconds away, else N; an end already passed gives a negative time and so Y.
				time = (sdfl.parse(checkret.get("edate").toString()).getTime() - new Date().getTime()) / 1000;
				if (time <= Long.parseLong(globparaent.get(ent_id, "comingend")))
					actinfo.put("comingend", "Y");
				else
					actinfo.put("comingend", "N");
				// The per-customer counts are only present when checkactivity found a positive
				// custlimit or custlimit_day. custlimit 5 with custgrabbednum 2 gives custrestnum
				// 3.
				if(checkret.get("custgrabbednum")!=null)
				{
					actinfo.put("custgrabbednum", checkret.get("custgrabbednum"));
					actinfo.put("custrestnum", Long.parseLong(actinfo.get("custlimit").toString())-Long.parseLong(checkret.get("custgrabbednum").toString()));
				}
				if(checkret.get("custgrabbednum_day")!=null)
				{
					actinfo.put("custgrabbednum_day", checkret.get("custgrabbednum_day"));
					actinfo.put("custrestnum_day", Long.parseLong(actinfo.get("custlimit_day").toString())-Long.parseLong(checkret.get("custgrabbednum_day").toString()));
				}
			}
		}
		// Missing quantity fields are written as 0 so callers always see numbers; present values
		// are parsed from their string form and must be numeric.
		long restnum = 0, restnum_day = 0,totnum_day=0,totnum=0;
		if (actinfo.get("restnum") == null) {
			actinfo.put("restnum", restnum);
		}else
		{
			restnum = Long.parseLong(actinfo.get("restnum").toString());
		}

		if (actinfo.get("restnum_day") == null ) {
			actinfo.put("restnum_day", restnum_day);
		}else
		{
			restnum_day = Long.parseLong(actinfo.get("restnum_day").toString());
		}
		if (actinfo.get("totnum_day") == null) {
			actinfo.put("totnum_day", totnum_day);
		}else
		{
			totnum_day = Long.parseLong(actinfo.get("totnum_day").toString());
		}
		if (actinfo.get("totnum") == null ) {
			actinfo.put("totnum", 0);
		}
		else
		{
			totnum = Long.parseLong(actinfo.get("totnum").toString());
		}
		// totnum_day of zero or less means there is no daily cap and the totals are shown
		// unchanged.
		if (totnum_day <= 0) {
			;// 不受每日限量影响
		} else {
			// With a customer id, the shown totals switch to the daily values when there is no
			// overall total or when fewer remain today than overall: totnum 100, restnum 40,
			// totnum_day 10, restnum_day 3 shows totnum 10 and restnum 3. Otherwise restnum_day is
			// lowered to restnum, so restnum_day 50 with restnum 40 becomes 40.
			if (!StringUtils.isEmpty(cid)) {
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
						actinfo.put("restnum_day", actinfo.get("restnum"));
					}
				}
			}

		}
		// 设置rationmode：是否有限量
		if (totnum_day <= 0 && Long.parseLong(actinfo.get("totnum").toString()) <= 0) {
			// rationmode 0 means neither a daily nor a total cap is positive; totnum is read from
			// the map again because the step above may have replaced it with totnum_day.
			actinfo.put("rationmode", "0");
		} else {
			actinfo.put("rationmode", "1");
		}

	}

	/**
	 * Resolves a free-text search key into filter arrays in map, using the codes attached to the
	 * best-ranked matches of select_searchkey.
	 */
	private void checkSearchKey(long ent_id, String searchkey, Map<String, Object> map) {
		int pageno = 1, pagesize = 40, maxpri = 0;
		// Only the first 40 matches are read; the page number and size are fixed here.
		RowBounds rowBounds = new RowBounds(((pageno - 1) * pagesize), pagesize);
		StringBuffer total = null;
		Map<String, Object> mappara = new HashMap<String, Object>();
		Map<String, Object> mapcode = new HashMap<String, Object>();
		mappara.put("ent_id", ent_id);
		// Substring match: the key is wrapped in % wildcards. total stays null, so doQuery skips
		// reading the total count.
		mappara.put("searchkey", "%".concat(searchkey).concat("%"));

		List<Map<String, Object>> list = doQuery("select_searchkey", mappara, rowBounds, total);
		// First pass finds the highest pri among the matches; with no matches maxpri stays 0 and
		// map is left unchanged.
		for (Map<String, Object> mp : list) {
			int pri = Integer.valueOf(mp.get("pri").toString());
			if (pri > maxpri)
				maxpri = pri;
		}
		// Only rows at the highest pri are kept, and their codes are joined per codetype. Rows
		// (pri 2, category_code, 01), (pri 2, category_code, 05) and (pri 1, merchant, M1) give
		// category_code = [01, 05] and no merchant entry.
		for (Map<String, Object> mp : list) {
			if (Integer.valueOf(mp.get("pri").toString()) != maxpri)
				continue;
			String key = mp.get("codetype").toString();
			mapcode.put(key, mapcode.containsKey(key) ? mapcode.get(key) + "," + mp.get("code") : mp.get("code"));
		}
		// Each codetype becomes a key of the query map holding an array of codes, so a codetype
		// equal to a key set earlier from the request replaces that filter.
		for (String key : mapcode.keySet()) {
			if (mapcode.containsKey(key) && !StringUtils.isEmpty(mapcode.get(key))) {
				String val = mapcode.get(key).toString();
				if (val.length() > 0)
					map.put(key, val.split(","));
			}
		}
	}

	/**
	 * Reads page 1 of up to 1000 rows through dogetlist, then returns the requested page sliced in
	 * memory; total_results becomes the fetched row count, so it never exceeds 1000. The page keys
	 * in jsonparam are overwritten.
	 */
	private ServiceResponse dogetlistByfilter(ServiceSession session, JSONObject jsonparam, String op)
			throws Exception {
		// Defaults are page 1 and size 1000; a size of zero or less becomes 40 and one above 1000
		// is capped at 1000.
		int  pageno = 1, pagesize = 1000;
		if (jsonparam.containsKey("page_no")
				&& !StringUtils.isEmpty(jsonparam.get("page_no"))) {
			pageno = jsonparam.getInteger("page_no");
			if (pageno <= 0) {
				pageno = 1;
			}
			jsonparam.remove("page_no");
		}

		if (jsonparam.containsKey("page_size")
				&& !StringUtils.isEmpty(jsonparam.get("page_size"))) {
			pagesize = jsonparam.getInteger("page_size");
			if (pagesize <= 0) {
				pagesize = 40;
			}
			if (pagesize > 1000) {
				pagesize = 1000;
			}
			jsonparam.remove("page_size");
		}
		
		// Replaces the caller's paging keys so dogetlist always queries one database page of up to
		// 1000 rows.
		jsonparam.put("page_no", 1);
		jsonparam.put("page_size", 1000);
		ServiceResponse response = dogetlist(session, jsonparam, op);

		// Page 3 with size 20 covers rows 40 to 59; a 50-row list trims that to 40 to 49, and a
		// 30-row list moves both ends to 30, giving an empty page.
		int disp_start = 0, disp_end = pagesize;
        if(pageno>1){
        	disp_start = (pageno-1)*pagesize;
        	disp_end = pageno*pagesize ;
        }
		
		//分页处理
		if (response.getReturncode().equalsIgnoreCase(ServiceResponse.SUCCESS)) {
			JSONObject data = (JSONObject) response.getData();
			Object list = data.get("datalist");
			if (list instanceof List && !((List<?>) list).isEmpty()) {
				// Only a non-empty list replaces total_results with the fetched size; an empty
				// list keeps the total from dogetlist.
				data.put("total_results", ((List<?>) list).size());
				
				if (disp_end > ((List<?>) list).size()){
					disp_end =((List<?>) list).size();
				}
				if (disp_start > ((List<?>) list).size()){
					disp_start = ((List<?>) list).size();
				}
				
				// subList returns a view backed by the full list, which is placed in the response
				// in the original list's stead.
				list = ((List<?>) list).subList(disp_start, disp_end);
				data.put("datalist", list);
				return response;
			}
		}
		return response;
	}

	/**
	 * Builds a filter map from the request keys, reads activity rows, evaluates each through
	 * checkactivity and createActRtn, drops sold-out rows for the button view, applies the tpid
	 * per-customer caps and returns datalist with total_results.
	 */
	public ServiceResponse dogetlist(ServiceSession session, JSONObject jsonparam, String op) throws Exception {
		String ls_cid = null;
		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class)
				.getSqlSessionTemplate();
		Map<String, Object> map = new HashMapCase();
		map.put("ent_id", session.getEnt_id());
		String ls_channel_id;
		if (!StringUtils.isEmpty(jsonparam.get("channel_id"))) {
			ls_channel_id	= jsonparam.getString("channel_id");
		} else {
			// Without a channel the query uses "%" and checkactivity later skips its per-customer
			// limit block, which needs a concrete channel.
			ls_channel_id = "%";
		}
		map.put("channel_id", ls_channel_id);
		// With a cid, type ends up as the list [ctype, %, HALL, customer groups]; the single value
		// put first is replaced by that list.
		if (!StringUtils.isEmpty(jsonparam.get("cid"))) {
			ls_cid = jsonparam.getString("cid");
			map.put("cid", ls_cid);
			map.put("type", getParamWithCheck(jsonparam, "ctype", true, ""));
			JSONArray types = new JSONArray();
			types.add(jsonparam.getString("ctype"));
			types.add("%");
			types.add("HALL");
			types.addAll(acs.doGetCidGroup(session, session.getEnt_id(), ls_cid));
			map.put("type", types);
			map.put("label", "('')");
		}
		if (!StringUtils.isEmpty(jsonparam.get("market"))) {
			// Comma-separated request values are split into arrays for market, display_code,
			// category_code, event_type_code, merchant and gift_cate_code; other filters pass as
			// single strings.
			map.put("market", jsonparam.getString("market").split(","));
		}
		if (!StringUtils.isEmpty(jsonparam.get("mktid"))) {
			map.put("mktid", jsonparam.getString("mktid"));
		}
		if (!StringUtils.isEmpty(jsonparam.get("city"))) {
			map.put("city", jsonparam.getString("city"));
		}
		if (!StringUtils.isEmpty(jsonparam.get("display_code"))) {
			map.put("display_code", jsonparam.getString("display_code").split(","));
			String[] field = jsonparam.getString("display_code").split(",");
			// A display_code of exactly "01" adds display_flag 'Y', a Character, and later removes
			// sold-out rows from the result.
			if(field.length==1 && "01".equals(field[0])) {
				map.put("display_flag", 'Y');
			}
		}
		if (!StringUtils.isEmpty(jsonparam.get("category_code"))) {
			map.put("category_code", jsonparam.getString("category_code").split(","));
		}
		if (!StringUtils.isEmpty(jsonparam.get("event_type_code"))) {
			map.put("event_type_code", jsonparam.getString("event_type_code").split(","));
		}
		if (!StringUtils.isEmpty(jsonparam.get("sendcoupon_merchant"))) {
			map.put("sendcoupon_merchant", jsonparam.getString("sendcoupon_merchant"));
		}
		if (!StringUtils.isEmpty(jsonparam.get("merchant"))) {
			map.put("merchant", jsonparam.getString("merchant").split(","));
		}
		if (!StringUtils.isEmpty(jsonparam.get("status"))) {
			map.put("status", jsonparam.getString("status"));
		}
		if (!StringUtils.isEmpty(jsonparam.get("realmarket"))) {
			map.put("realmarket", jsonparam.getString("realmarket"));
		}
		if (!StringUtils.isEmpty(jsonparam.get("point_range_sta"))) {
			// point_range_sta and point_range_end reach the query as point_min and point_max.
			map.put("point_min", jsonparam.getString("point_range_sta"));
		}
		if (!StringUtils.isEmpty(jsonparam.get("point_range_end"))) {
			map.put("point_max", jsonparam.getString("point_range_end"));
		}
		if (!StringUtils.isEmpty(jsonparam.get("tpid"))) {
			map.put("tpid", jsonparam.getString("tpid"));
		}
		if (!StringUtils.isEmpty(jsonparam.get("gift_cate_code"))) {
			map.put("gift_cates", jsonparam.getString("gift_cate_code").split(","));
		}
		
		if(!StringUtils.isEmpty(jsonparam.get("coupontype")))
		{
			// Quotes each coupon type and joins them, so "A,B" becomes the single string 'A','B'.
			String[] coupons = jsonparam.getString("coupontype").split(",");
			StringBuffer coupontype = new StringBuffer();
			for(int i = 0;i<coupons.length;i++)
			{
				coupontype.append(coupons[i]);
				if(i == (coupons.length-1))
					continue;
				coupontype.append("','");
				
			}
			map.put("coupontype", new StringBuilder().append("'").append(coupontype.toString()).append("'").toString());
		}
		// A non-empty searchkey adds filter arrays through checkSearchKey and may replace filters
		// set above.
		String searchkey = getParamWithCheck(jsonparam, "searchkey", false, "");
		if (!StringUtils.isEmpty(searchkey)) {
			checkSearchKey(session.getEnt_id(), searchkey, map);
		}
		// The query gets a default order of event_exp_date desc only for merchant queries without
		// order_fields.
		if (!StringUtils.isEmpty(jsonparam.get("order_fields"))) {
			map.put("order_fields", jsonparam.getString("order_fields"));
		} else {
			if (!StringUtils.isEmpty(jsonparam.get("merchant"))) {
				map.put("order_fields", "event_exp_date desc");
			}
		}
		// pageno -1 means no paging: rowBounds stays null, every row is read and total_results is
		// the list size. A page_size alone starts at page 1; a size of zero or less becomes 40 and
		// one above 10000 is capped.
		int pageno = -1, pagesize = 40;
   	 
		if (jsonparam.containsKey("page_no")
				&& !StringUtils.isEmpty(jsonparam.get("page_no"))) {
			pageno = jsonparam.getInteger("page_no");
			if (pageno <= 0) {
				pageno = 1;
			}
			jsonparam.remove("page_no");
		}

		if (jsonparam.containsKey("page_size")
				&& !StringUtils.isEmpty(jsonparam.get("page_size"))) {
			pagesize = jsonparam.getInteger("page_size");
			if (pagesize <= 0) {
				pagesize = 40;
			}
			if (pagesize > 10000) {
				pagesize = 10000;
			}
			jsonparam.remove("page_size");
			
			if (pageno <= 0) {
				pageno = 1;
			}
		}
		
		// Page 2 with size 40 reads offset 40, limit 40.
		RowBounds rowBounds = null;
    	if(pageno>=1){
    		 rowBounds = new RowBounds(((pageno-1)*pagesize), pagesize);
    	}

		
		// 活动日逻辑

		JSONArray showActivityList = new JSONArray();
		
		// 在pop号段商品推广中查询到的限量自动刷新的活动
		List<String> showSoldOutList = new ArrayList<String>();
		
		// The publishing service is asked with the request params after the page keys were
		// removed. Its showActivityDay list narrows the activity-day query and its showSoldOut
		// list keeps sold-out rows visible; a failed reply leaves both lists empty.
		ServiceResponse popPublishDefRest = RestClientUtils.getRestUtils().sendRequest(session, "omp.work.poppublish.getPopPublishDef", jsonparam);
		if (popPublishDefRest.getReturncode().equals(ServiceResponse.SUCCESS)) {
			Object data = popPublishDefRest.getData();
			if (data instanceof JSONObject) {
				if (((JSONObject) data).containsKey("showActivityDay")) {
					Object showActivityDay = ((JSONObject) data).get("showActivityDay");
					if (showActivityDay instanceof JSONArray) {
						for (int i = 0; i < ((JSONArray) showActivityDay).size(); i++) {
							JSONObject event = (JSONObject) ((JSONArray) showActivityDay).get(i);
							showActivityList.add(event.getString("event_id"));
						}
					}
				}
				if (((JSONObject) data).containsKey("showSoldOut")) {
					Object showSoldOut = ((JSONObject) data).get("showSoldOut");
					if (showSoldOut instanceof JSONArray) {
						for (int i = 0; i < ((JSONArray) showSoldOut).size(); i++) {
							JSONObject event = (JSONObject) ((JSONArray) showSoldOut).get(i);
							showSoldOutList.add(event.getString("event_id"));
						}
					}
				}
			}
		}
		
		StringBuffer total = new StringBuffer();
		JSONObject json = new JSONObject();
		getLogger().info("select_activitylist_sta:");
		List<Map<String, Object>> list = null;
		
		// Offline listing skips the activity-day step and reads select_activityofflinelist with
		// the same filters and row bounds.
		if(op.equals("offline")) {
			// 查询线下活动表
			list= doQuery("select_activityofflinelist", map, rowBounds, total);
		} else {
			// 先列出今日可以显示的活动日活动
			long week = DateUtils.getDayOfWeek(new Date());
			week = week + week - 1;
			Map<String, Object> showMap = new HashMap<String, Object>();
			// The published event ids restrict getActivityDay only when the service returned some.
			if (!showActivityList.isEmpty()) {
				showMap.put("event_id", showActivityList);
			}
			showMap.put("week", week);
			showMap.put("ent_id", session.getEnt_id());
			List<Map<String, Object>> activeToday = db.selectList("getActivityDay", showMap);
			JSONArray event_ids = new JSONArray();
			
			if (activeToday instanceof ArrayList<?>) {
				for (Map<String, Object> obj : activeToday) {
					event_ids.add(obj.get("event_id"));
				}
			}
			
			// Events shown today restrict select_activitylist to those ids; when getActivityDay
			// returns none, no event_id filter is added.
			if(!event_ids.isEmpty()) {
				map.put("event_id", event_ids);
			}
			
			getLogger().info("查询select_activitylist, 参数:" + JSONObject.toJSONString(map));
			list= doQuery("select_activitylist", map, rowBounds, total);
		}


		getLogger().info("select_activitylist_end:");
		// Rows are evaluated and may be removed in place, so the loop index is moved back after a
		// removal.
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> actinfo = list.get(i);
			Map<String, Object> checkret = null;
			// Only status Y or N rows are checked. checkactivity may reset grabbednum_day to 0 and
			// restnum_day to totnum_day on the bean when termdate is not today, and those bean
			// values are copied back into the row.
			if (list.get(i).get("status").equals("Y")
					|| list.get(i).get("status").equals("N")) {
				ActivityDefBean actdef = castToActivityDef(actinfo);
				checkret = checkactivity(session, ls_channel_id, ls_cid, actdef, "list");
				// 加上每日卡片信息
				actinfo.put("restnum_day", actdef.getRestnum_day());
				actinfo.put("grabbednum_day", actdef.getGrabbednum_day());
			}
			createActRtn(session.getEnt_id(), ls_cid, checkret, list.get(i), "list");
			
			// 只显示按钮类活动时，已售罄且不在限量自动刷新列表中的活动不显示
			if(!StringUtils.isEmpty(jsonparam.get("display_code"))) {
				// Button-only view: rows with status O or 01 are removed unless the publishing
				// service listed their event in showSoldOut.
				String[] field = jsonparam.getString("display_code").split(",");
				if(field.length==1 && "01".equals(field[0])) {
					if("O".equals(list.get(i).get("status")) 
							|| "01".equals(list.get(i).get("status"))) {
						if (!showSoldOutList.contains(list.get(i).get("event_id"))) {
							// Stepping the index back keeps the next row from being skipped after
							// remove shifts the list.
							list.remove(i);
							i--;
							continue;
						}
					}
				}
			}
		}
		
		// Event ids of the rows that remain after removal limit the order counts in the tpid loop
		// below.
		List<Object> eventIdList = new ArrayList<Object>();
		for (int i = 0; i < list.size(); i++) {
			eventIdList.add(list.get(i).get("event_id"));
		}
		FMybatisTemplate storage = null;
		try {
			// 限制次数的
			storage = getStorageOperations(FMybatisTemplate.class);
			// Same tpid cache and limit logic as getinfo, but the counts also require event_id in
			// the listed events. A total-limit hit sets status 03 and skips the daily count for
			// that row.
			for (int i = 0; i < list.size(); i++) {
				Map<String, Object> actinfo = list.get(i);
				if(!StringUtils.isEmpty(actinfo.get("tpid"))) {
					Map<String, Object> result = null;
					String tpidkey = new StringBuilder().append("TpidInfo-").append(session.getEnt_id()).append("-").append(actinfo.get("tpid")).toString();
				    result = (Map<String, Object>) CacheUtils.getCacheUtils().getData(tpidkey);
				    if(StringUtils.isEmpty(result))
				    {
					  Map<String, Object> tpidmap = new HashMap<String, Object>();
					  tpidmap.put("tpid", actinfo.get("tpid"));
					  tpidmap.put("ent_id",session.getEnt_id());
					  result= (Map<String, Object>)storage.getSqlSessionTemplate().selectOne("select_activity_limit",tpidmap);
					  if(StringUtils.isEmpty(result))
					  {
						  result = new HashMap<String, Object>();
						  result.put("custlimit", 0);
						  result.put("custlimit_day", 0);
					  }
					  CacheUtils.getCacheUtils().putData(tpidkey, result, 60*60*24);
				    }
					Integer custlimit  = 0;
					if(result.get("custlimit") instanceof Number)
						custlimit = ((Number)result.get("custlimit")).intValue();
					else
						custlimit = Integer.parseInt((String)result.get("custlimit"));
					Integer custlimit_day  = 0;
					if(result.get("custlimit_day") instanceof Number)
						custlimit_day = ((Number)result.get("custlimit_day")).intValue();
					else
						custlimit_day = Integer.parseInt((String)result.get("custlimit_day"));
					Criteria criteria = new Criteria();
					Criteria.where("ent_id").is(session.getEnt_id());
					criteria.and("cid").is(ls_cid);
					criteria.and("tpid").is(actinfo.get("tpid"));
					// Narrows each count to orders for events in this result list.
					criteria.and("event_id").in(eventIdList);
					if (custlimit != 0) {
						// 总参与次数
						long custUseLimit = storage.count(new Query(criteria), ActivityOrdersBean.class);
						if (custlimit <= custUseLimit) {
							actinfo.put("status", "03");
							continue;
						}
					}
					// The daily window is added to the same criteria as the total count, so both
					// counts share cid, tpid and event filters; a daily hit sets 04.
					if (custlimit_day != 0) {
						Date today = DateUtils.gettoday();
						criteria.and("ph_timestamp").gte(today).lt(DateUtils.addDays(today, 1));
						// 当日参与次数
						long custUseLimit_day = storage.count(new Query(criteria), ActivityOrdersBean.class);
						if (custlimit_day <= custUseLimit_day) {
							actinfo.put("status", "04");
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure in the limit loop, including a non-numeric limit, reaches the caller as
			// ServiceException 10000 with the original message.
			throw new ServiceException("10000", e.getLocalizedMessage(), new Object[] {});
		} finally {
			if (storage != null)
				storage.destroy();
		}
		getLogger().info("create_activitylist_end:");
		json.put("datalist", list);
		// total holds the count written by doQuery; "0" is used when nothing was written.
		if (total.toString() != "")
			json.put("total_results", total.toString());
		else
			json.put("total_results", "0");
		return ServiceResponse.buildSuccess(json);
	}


	/**
	 * Without row bounds the total is the list size, so total must be non-null on that path. With
	 * row bounds the result is cast to a PageHelper Page to read the full count, which needs the
	 * paging interceptor active; a null total skips the count.
	 */
	@SuppressWarnings("unchecked")
	protected List<Map<String, Object>> doQuery(String queryid, Object param, RowBounds rowBounds, StringBuffer total) {
		FMybatisTemplate storage = null;
		try {
			storage = getStorageOperations(FMybatisTemplate.class);
			SqlSessionTemplate db = storage.getSqlSessionTemplate();
			if (rowBounds == null) {
				List<Map<String, Object>> list = db.selectList(queryid, param);
				total.append(list.size());
				return list;
			} else {
				List<Map<String, Object>> list = db.selectList(queryid, param, rowBounds);
				if (total != null)
					total.append(((Page<Map<String, Object>>) list).getTotal());
				return list;
			}
		} finally {
			if (storage != null)
				storage.destroy();
		}
	}

	/**
	 * True when the event has a customer rule row, with nsta 2021, whose cid, type and label
	 * criteria each combine the wildcard % with the customer's value, the type list or the label.
	 * channel_id is not part of the query.
	 */
	@Override
	public boolean matchCust(ServiceSession session, String cid, JSONArray ctype, String label, String channel_id,
			String event_id) throws Exception {

		// Each field allows either the wildcard "%" or the customer's own value; the three field
		// criteria are joined with andOperator.
		Criteria criteriacid = Criteria.where("cid").is("%").orOperator(Criteria.where("cid").is(cid));
		Criteria criteriatype = Criteria.where("type").is("%")
				.orOperator(Criteria.where("type").in(ctype));
		Criteria criterialabel = Criteria.where("label").is("%")
				.orOperator(Criteria.where("label").in(label));
		criteriacid = criteriacid.andOperator(criteriatype, criterialabel);
		Criteria criteria = Criteria.where("event_id").is(event_id).and("nsta").is(2021).and("ent_id")
				.is(session.getEnt_id());
		criteria = criteria.andOperator(criteriacid);
		Query query = new Query(criteria);
		FMybatisTemplate storage = (FMybatisTemplate) getStorageOperations();

		ActivityCustBean activitycust = storage.selectOne(query, ActivityCustBean.class);
		// Any row found counts as a match; its content is not read.
		if (StringUtils.isEmpty(activitycust)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the show-channel row of the event for this channel and enterprise, or null when the
	 * event is not offered on that channel.
	 */
	@Override
	public ActivityShowChannelBean getActivityShowChannel(ServiceSession session, String event_id, String channel_id) {
		Criteria criteria = Criteria.where("event_id").is(event_id).and("nsta").is(2021).and("ent_id")
				.is(session.getEnt_id()).and("channel_id").is(channel_id);
		Query query = new Query(criteria);
		ActivityShowChannelBean activityshowchannel = getStorageOperations().selectOne(query,
				ActivityShowChannelBean.class);
		return activityshowchannel;
	}

	// 参加活动获得优惠券
	@SuppressWarnings({ "unused" })
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	@CheckRepeatAnnotation(KeyArgIndex = 1, KeyName = "cid,event_id,channel_id")
	public ServiceResponse obtaincoupon(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 检查入参是否为空
		if (session == null) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "session" });
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "param" });
		}
		if (!(jsonparam instanceof JSONObject)) {
			throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] { "param in" });
		}
		// Issues one coupon of a type 2 or 3 activity to a customer. Each step must pass before
		// the next, and steps after the cache lock release it on failure. The cache lock guards
		// against repeated calls beside the CheckRepeatAnnotation keyed on cid, event_id and
		// channel_id.
		String ls_channel_id = getParamWithCheck(jsonparam, "channel_id", true, "");
		String ls_cid = getParamWithCheck(jsonparam, "cid", true, "");
		String event_id = getParamWithCheck(jsonparam, "event_id", true, "");
		// The customer service may rewrite cid, ctype, mobile, name and the flags in jsonparam, so
		// cid is read again after this call.
		jsonparam = checkCustomer(session, jsonparam);
		// isfl defaults to Y when the customer service gives none; any other value stops the
		// request.
		String isfl = getParamWithCheck(jsonparam, "isfl", false, "Y");
		if (!isfl.equalsIgnoreCase("Y"))
			throw new ServiceException("10000", "没有绑定手机号或手机状态异常，请绑定手机号后重试！", new Object[] {});
		ls_cid = getParamWithCheck(jsonparam, "cid", true, "");
		// cflag defaults to 04 and only 04 is allowed to take part.
		String cflag = getParamWithCheck(jsonparam, "cflag", false, "04");
		if (!cflag.equalsIgnoreCase("04"))
			throw new ServiceException("10000", "会员状态异常，不允许参与活动！", new Object[] {});
		String ls_custtype = getParamWithCheck(jsonparam, "ctype", true, "");
		getParamWithCheck(jsonparam, "label", false, "");
		// num defaults to 1 and must be positive. It is used for the checks and the stored order,
		// while the coupon request and the customer log always carry 1.
		long ll_num = 1;
		if (!StringUtils.isEmpty(jsonparam.get("num"))) {
			ll_num = jsonparam.getLong("num");
		}
		if (ll_num <= 0)
			throw new ServiceException("10000", "数量{0}错误  ", new Object[] { "num" });

		FMybatisTemplate storage = null;
		JSONObject jsonlog = new JSONObject();
		// The event must be offered on the calling channel.
		ActivityShowChannelBean activityshowchannel = getActivityShowChannel(session, event_id, ls_channel_id);
		if (StringUtils.isEmpty(activityshowchannel)) {
			throw new ServiceException("10000", "不符合活动条件", new Object[] {});
		}
		ActivityDefBean activity = new ActivityDefBean();
		// The activity definition is read with the nsta 2021 filter used throughout this class; an
		// absent one stops the request.
		Criteria criteria = Criteria.where("event_id").is(jsonparam.getLong("event_id")).and("nsta").is(2021).and("ent_id")
				.is(session.getEnt_id());
		Query query = new Query(criteria);
		try {
			storage = (FMybatisTemplate) getStorageOperations();
			activity = storage.selectOne(query, ActivityDefBean.class);
			if (StringUtils.isEmpty(activity)) {
				throw new ServiceException("10000", "不符合活动条件", new Object[] {});
			}
		} finally {
			if (storage != null)
				storage.destroy();
		}
		
		// Runs the full check with the requested quantity; any code other than Y stops with its
		// description.
		Map<String, Object> check = checkactivity(session, ls_channel_id, ls_cid, ll_num, activity, "obtaincoupon");
		if (!check.get("code").toString().equalsIgnoreCase("Y")) {
			throw new ServiceException("10000", check.get("des").toString(), new Object[] {});
		}
		activity.setTermdate(new Date());
		
		JSONObject jsonaccnt = new JSONObject();
		// Only event types 2 and 3 can be taken through this method; other types are rejected
		// after the checks.
		if(!(activity.getEvent_type_code().equals("2") || activity.getEvent_type_code().equals("3"))){
			throw new ServiceException("10000", "活动类型不匹配", new Object[] {});
		}
		
		// 校验用户参与活动的次数
		ServiceResponse getlist = getlist(session, jsonparam);
		// Reuses the online listing to read the tpid cap statuses: 03 or 04 on this event stops
		// the request. The listing also rewrites page_no and page_size in jsonparam.
		if(ServiceResponse.SUCCESS.equalsIgnoreCase(getlist.getReturncode())){
			JSONObject responseData = (JSONObject)getlist.getData();
			JSONArray datalist = responseData.getJSONArray("datalist");
			for(int i=0;i<datalist.size();i++) {
				JSONObject jsonObject = datalist.getJSONObject(i);
				if(event_id.equalsIgnoreCase(jsonObject.getString("event_id"))) {
					if("03".equalsIgnoreCase(jsonObject.getString("status"))) {
						throw new ServiceException("10000", "用户已达活动上限", new Object[] {});
					}else if("04".equalsIgnoreCase(jsonObject.getString("status"))) {
						throw new ServiceException("10000", "用户已达当日活动上限", new Object[] {});
					}
				}
			}
		}
		
		// The lock key joins ent_id, cid and event_id without separators. Its presence in the
		// cache for up to 5*60 means a call for the same customer and event is in progress; it is
		// deleted on the failure paths below and after the log write.
		String orderLock = new StringBuilder().append("orderLock-").append(session.getEnt_id())
				.append(ls_cid).append(event_id).toString();
		JSONObject result = (JSONObject) CacheUtils.getCacheUtils().getData(orderLock);
		if(result!=null){
			throw new ServiceException("10000", "重复调用!", new Object[] {});
		}else{
			CacheUtils.getCacheUtils().putData(orderLock, orderLock, 5 * 60);
		}
		// Updates the stock by one in its own transaction; zero updated rows means the statement
		// changed nothing, so the lock is released and the request is refused.
		long upt = uptactivitynum(session, activity, 1);
		if (upt < 1) {
			CacheUtils.getCacheUtils().deleteData(orderLock);
			throw new ServiceException("10000", "已达活动上限", new Object[] {});
		}
			
		// 调用发券接口
		jsonaccnt.put("cid", ls_cid);
		jsonaccnt.put("channel_id", ls_channel_id);
		jsonaccnt.put("event_id", activity.getEnt_id());
		jsonaccnt.put("event_type_code", activity.getEvent_type_code());
		// The issue request always carries quantity 1 with zero cash and point cost; mktid comes
		// from the request market when given, otherwise from the activity.
		jsonaccnt.put("num", 1);
		jsonaccnt.put("coupon_type_code", activity.getCoupon_type_code());
		jsonaccnt.put("occur_term", ls_channel_id);
		jsonaccnt.put("transtype", "01");
		jsonaccnt.put("trans_id", UniqueID.getUniqueID());
		jsonaccnt.put("accnt_no", "0");
		jsonaccnt.put("dealtype", "0");
		jsonaccnt.put("group_id", activity.getGroup_id());
		jsonaccnt.put("get_evt_scd", activity.getTpid());
		jsonaccnt.put("get_evt_id", activity.getEvent_id());
		// 获取花费现金、积分
		jsonaccnt.put("cost_amount", 0);
		jsonaccnt.put("cost_point", 0);
		jsonaccnt.put("zxrate", activity.getZxrate());
		jsonaccnt.put("order_no", UniqueID.getUniqueID());
		if (jsonparam.containsKey("market")) {
			jsonaccnt.put("mktid", jsonparam.get("market"));
		} else {
			jsonaccnt.put("mktid", activity.getMktid());
		}
		jsonaccnt.put("corp", activity.getCorp());
		// 操作标志
		if (activity.getEvent_type_code().equals("2")) {
			// op 82 marks a type 2 activity and op 83 a type 3 one; senddeal also puts op into its
			// reversal key.
			jsonaccnt.put("op", "82");
		} else if (activity.getEvent_type_code().equals("3")) {
			jsonaccnt.put("op", "83");
		}

		// 发券信息
		try {
			String m = "accnt.activity.achieve.grabcoupon";
			// A non-success reply from the coupon service is turned into an exception so the
			// reversal below runs.
			ServiceResponse grabresp = RestClientUtils.getRestUtils().sendRequest(session, m, jsonaccnt.toJSONString());
			if (!ServiceResponse.SUCCESS.equals(grabresp.getReturncode())) {
				throw new Exception("发券失败");
			}
			// Debug status R forces the reversal path after a successful issue.
			if ("R".equalsIgnoreCase(session.getDebug_status())) {
				throw new Exception("Reverse Test");
			}
		} catch (Exception e) {
			// 失败，回退
			uptactivitynum(session, activity, -1);
			// Reversal: the stock update is undone with -1, a reversal task for the same coupon
			// request is queued through senddeal, and the lock is released before rethrowing.
			senddeal(session, "accnt.activity.achieve.grabreverse", "accnt.activity.achieve.grabreverse", jsonaccnt);
			CacheUtils.getCacheUtils().deleteData(orderLock);
			throw new ServiceException("10000", e.getMessage(), new Object[] {});
		}
		try {
			// The order record written here is what later tpid count checks read; a failure
			// releases the lock and rethrows as ServiceException 10000.
			submitorder(session.getEnt_id(), ls_cid, ls_custtype, ll_num, activity, jsonparam);
		} catch (Exception e) {
			CacheUtils.getCacheUtils().deleteData(orderLock);
			throw new ServiceException("10000", e.getMessage(), new Object[] {});
		}
		// The customer log reuses the trans_id, order_no and group_id of the coupon request so the
		// log can be tied to it.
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
		// Type 2 logs memo 抢券 and type 3 logs memo 领券.
		if (activity.getEvent_type_code().equals("2")) {
			jsonlog.put("memo", "抢券");
		} else {
			jsonlog.put("memo", "领券");
		}
		insertactivitycutlog(session, jsonlog);

		// 清除缓存(避免重复调用)
		CacheUtils.getCacheUtils().deleteData(orderLock);
		
		return ServiceResponse.buildSuccess("完成");
	}

	//卡券订单写入
	private void submitorder(long ent_id, String cid, String custtype, long num, ActivityDefBean activity,
			JSONObject jsonparam) throws Exception {
		// Builds and inserts one ActivityOrdersBean from the request and the activity; the insert
		// goes through a storage handle obtained here.
		ActivityOrdersBean orders = new ActivityOrdersBean();
		orders.setPh_key(UniqueID.getUniqueID());
		orders.setChannel_id(jsonparam.getString("channel_id"));
		orders.setCid(cid);
		orders.setEnt_id(ent_id);
		orders.setEvent_id(activity.getEvent_id());
		orders.setNum(num);
		orders.setOrder_status("Y");
		orders.setTpid(activity.getTpid());
		orders.setMobile(getParamWithCheck(jsonparam, "mobile", false, ""));
		// An absent amount, or the literal text "null", is stored as 0.0.
		if (StringUtils.isEmpty(jsonparam.get("amount"))
				|| jsonparam.get("amount").toString().equalsIgnoreCase("null"))
			orders.setAmount(0.0);
		else
			orders.setAmount(jsonparam.getDouble("amount"));
		if (StringUtils.isEmpty(jsonparam.get("points"))
				|| jsonparam.get("points").toString().equalsIgnoreCase("null")) {
			// When no points are given, types 6, 7 and 8 derive them from exchage_mode: modes 1
			// and 3 cost gift_points × num, mode 2 adds mail_points once, so gift_points 100, num
			// 2 and mail_points 20 give 220. Other types and modes store 0.0.
			if (activity.getEvent_type_code().equals("6")
					|| activity.getEvent_type_code().equals("7")
					|| activity.getEvent_type_code().equals("8")) {
				// exchage_mode must be present for types 6, 7 and 8 when points are absent, since
				// equals is called on its value.
				if (jsonparam.getString("exchage_mode").equals("1")
						|| jsonparam.getString("exchage_mode").equals("3")) {
					orders.setPoints(activity.getGift_points() * num);
				} else if (jsonparam.getString("exchage_mode").equals("2")) {
					orders.setPoints(activity.getGift_points() * num + activity.getMail_points());
				} else {
					orders.setPoints(0.0);
				}

			} else
				orders.setPoints(0.0);
		} else
			orders.setPoints(jsonparam.getDouble("points"));
		orders.setEvent_type_code(activity.getEvent_type_code());
		orders.setCoupon_type_code(activity.getCoupon_type_code());
		orders.setCoupon_type_name(activity.getCoupon_type_name());
		orders.setCusttype(custtype);
		// corp falls back from the request to the activity and then to "0"; market and term below
		// follow the same request-first order.
		if (!StringUtils.isEmpty(jsonparam.get("corp")))
			orders.setCorp(jsonparam.getString("corp"));
		else if (!StringUtils.isEmpty(activity.getCorp()))
			orders.setCorp(activity.getCorp());
		else
			orders.setCorp("0");
		if (!StringUtils.isEmpty(jsonparam.get("market"))) {
			orders.setMarket(jsonparam.getString("market"));
			orders.setMkt_name(getParamWithCheck(jsonparam, "mkt_name", false, ""));
		} else if (!StringUtils.isEmpty(activity.getMktid())) {
			orders.setMarket(activity.getMktid());
			orders.setMkt_name(activity.getMktid_name());
		} else {
			orders.setMarket("0");
		}
		// Without term, the channel id is stored as the terminal.
		if (!StringUtils.isEmpty(jsonparam.get("term")))
			orders.setTerm(jsonparam.getString("term"));
		else
			orders.setTerm(jsonparam.getString("channel_id"));
		if (!StringUtils.isEmpty(jsonparam.get("invno")))
			orders.setInvno(jsonparam.getLong("invno"));
		if (!StringUtils.isEmpty(jsonparam.get("saleno")))
			orders.setSaleno(jsonparam.getString("saleno"));
		// Types 6, 7 and 8 also store delivery fields. Change mode 1 copies a fixed change_edate
		// from the activity, mode 2 sets it to change_day days after today.
		if (orders.getEvent_type_code().equals("6")
				|| orders.getEvent_type_code().equals("7")
				|| orders.getEvent_type_code().equals("8")) {
			orders.setExchage_mode(getParamWithCheck(jsonparam, "exchage_mode", false, ""));
			orders.setPost_address(getParamWithCheck(jsonparam, "post_address", false, ""));
			orders.setReceiver(getParamWithCheck(jsonparam, "receiver", false, ""));
			orders.setPost_mobile(getParamWithCheck(jsonparam, "post_mobile", false, ""));
			orders.setCust_name(getParamWithCheck(jsonparam, "name", false, ""));
			if ("1".equalsIgnoreCase(activity.getChange_mode())) {
				if (!StringUtils.isEmpty(activity.getChange_edate())) {
					orders.setChange_edate(activity.getChange_edate());
				}
			} else if ("2".equalsIgnoreCase(activity.getChange_mode())) {
				if (!StringUtils.isEmpty(activity.getChange_day())) {
					orders.setChange_edate(DateUtils.addDays(DateUtils.gettoday(), activity.getChange_day()));
				}
			}
			// gift_points scales with num while mail_points is stored once and only for
			// exchage_mode 2.
			orders.setGift_points(activity.getGift_points() * num);
			if ("2".equals(jsonparam.getString("exchage_mode")))
				orders.setMail_points(activity.getMail_points());
			else
				orders.setMail_points(0.0);
		}
		if (!StringUtils.isEmpty(jsonparam.get("exchangeBillno")))
			orders.setExchangeBillno(jsonparam.getString("exchangeBillno"));
		if (jsonparam.get("rorderno") != null)
			orders.setRorderno(jsonparam.getString("rorderno"));
		orders.setCity(getParamWithCheck(jsonparam, "city", false, ""));
		orders.setGh_state(getParamWithCheck(jsonparam, "gh_state", false, ""));
		orders.setWxid(getParamWithCheck(jsonparam, "wxid", false, ""));
		// ph_timestamp is the field the daily tpid count filters on; tcrd and tmdd hold seconds
		// since the epoch.
		orders.setPh_timestamp(new Date());
		orders.setNsta(2021L);
		orders.setTcrd(new Date().getTime() / 1000);
		orders.setTmdd(new Date().getTime() / 1000);
		((FMybatisTemplate) getStorageOperations()).insert(orders);
	}

	// 订单日志写入
	public void insertactivitycutlog(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Copies the log fields built by obtaincoupon into an ActivityCustLogBean and inserts it;
		// num, amount, points, event_id, order_no and trans_id must convert to long.
		FMybatisTemplate storage = (FMybatisTemplate) getStorageOperations();
		try {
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
			log.setGroup_id(jsonparam.getString("groupid"));
			// trans_id2 is stored only when the caller supplied it.
			if (!StringUtils.isEmpty(jsonparam.get("trans_id2")))
				log.setTrans_id2(jsonparam.getLong("trans_id2"));
			storage.insert(log);
		} finally {
			if (storage != null)
				storage.destroy();
		}
	}

	@Override
	public long uptactivitynum(ServiceSession session, ActivityDefBean activity, long num) throws Exception {
		// Calling through the Spring bean instead of this lets the REQUIRES_NEW transaction of
		// doUptactivitynum take effect, because a call on this bypasses the Spring proxy. The
		// stock change then commits apart from the caller's transaction.
		return SpringBeanFactory.getBean("calnotor.omp.activities", ActivityExecuteImpl.class)
				.doUptactivitynum(session, activity, num);
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public long doUptactivitynum(ServiceSession session, ActivityDefBean activity, long num) throws Exception {
		new SimpleDateFormat("yyyy-MM-dd");
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long ret = 0;
		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class)
				.getSqlSessionTemplate();
		Map<String, Object> map = new HashMapCase();
		// Runs update_activitynum_dayinit for the activity's ph_key with num, +1 to take stock and
		// -1 to give it back, and returns the updated row count.
		map.put("ph_Key", activity.getPh_key());
		map.put("num", num);
		ret = db.update("update_activitynum_dayinit", map);
		return ret;
	}

	@Override
	public Map<String, Object> checkactivity(ServiceSession session, String channel_id, String cid,
			ActivityDefBean activity, String optype) throws Exception {
		// Single-item check, as used by the list and detail paths.
		return checkactivity(session, channel_id, cid, 1, activity, optype);
	}

	@Override
	public Map<String, Object> checkactivity(ServiceSession session, String channel_id, String cid, long num,
			ActivityDefBean activity, String optype) throws Exception {
		// Returns code and des, plus sdate for a not-started activity, edate when the activity is
		// open, and the customer's counts when per-customer caps apply. The first failing rule
		// decides the code; later rules are not evaluated.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Map<String, Object> mapret = new HashMapCase();
		String nextdate = null;
		// Statuses C, O and Q are final and returned without any date or stock check.
		if (activity.getStatus().equals("C")) {
			mapret.put("code", "C");
			mapret.put("des", "活动已取消");
			return mapret;
		}
		if (activity.getStatus().equals("O")) {
			mapret.put("code", "O");
			mapret.put("des", "已超活动限量");
			return mapret;
		}
		if (activity.getStatus().equals("Q")) {
			mapret.put("code", "Q");
			mapret.put("des", "活动已过期");
			return mapret;
		}
		// nextdate is the next start time within the window and allowed weekdays; null means no
		// such time is left, so the activity counts as expired.
		nextdate = getstartdate(activity.getEvent_eff_date(), activity.getEvent_eff_time(),
				activity.getEvent_exp_date(), activity.getEvent_exp_time(), activity.getWeek_rang());
		if (nextdate == null) {
			mapret.put("code", "Q");
			mapret.put("des", "活动已过期");
			return mapret;
		}
		
		// 活动未开始
		if (sdfl.parse(nextdate).getTime() > new Date().getTime()) {
			// Before the start, a request larger than the remaining stock gives O; otherwise N
			// with the start time in sdate.
			if (activity.getTotnum() > 0 && num > activity.getRestnum()) {
				mapret.put("code", "O");
				mapret.put("des", "已超活动限量");
				return mapret;
			}
			mapret.put("code", "N");
			mapret.put("des", "活动未开始");
			mapret.put("sdate", nextdate);
			return mapret;
		}
		// Point-shop types check the per-customer cap first: asking for more than custlimit at
		// once, or going past it with earlier orders, gives 01. custlimit 3 with 2 taken and num 2
		// gives 3 + 1 over, so 01.
		if(isPointShopActivity(activity)){
			if (activity.getCustlimit() != 0) {
				if(num > activity.getCustlimit()){
					mapret.put("code", "01");
					mapret.put("des", "已达活动上限");
					return mapret;
				}
				
				// The customer's earlier count comes from geteventcustgrabnum; a missing or empty
				// grabnum counts as 0.
				long cidnum = 0;
				Map<String, Object> mapnum = geteventcustgrabnum(session, cid, activity.getEvent_id(), channel_id);
				if (mapnum != null && mapnum.size() > 0&& mapnum.get("grabnum")!=null && !StringUtils.isEmpty(String.valueOf(mapnum.get("grabnum"))))
					cidnum = Long.parseLong(mapnum.get("grabnum").toString());
				if(num <= activity.getCustlimit() && ((num + cidnum) > activity.getCustlimit())){
					mapret.put("code", "01");
					mapret.put("des", "已达活动上限");
					return mapret;
				}
			}
		}
		// A positive totnum caps stock: num 2 against restnum 1 gives O.
		if (activity.getTotnum() > 0 && num > activity.getRestnum()) {
			mapret.put("code", "O");
			mapret.put("des", "已超活动限量");
			return mapret;
		}
		// 每日限额规则逻辑
		// 若不为同一天或没有设置termdate，重置grabbednum_day
		if (StringUtils.isEmpty(activity.getTermdate())
				|| !sdf.format(activity.getTermdate()).equals(sdf.format(new Date()))) {
			// When termdate is unset or not today, the daily counters on the bean are reset in
			// memory only, which lets the first request of a day pass the daily stock check.
			activity.setGrabbednum_day(0L);
			activity.setRestnum_day(activity.getTotnum_day());
		} else {
			// On the same day a positive totnum_day caps stock: num 3 against restnum_day 2 gives
			// O.
			if (activity.getTotnum_day() > 0 && num > activity.getRestnum_day()) {
				mapret.put("code", "O");
				mapret.put("des", "已超活动限量");
				return mapret;
			}
		}
		// Per-customer caps need a concrete channel and a cid; the "%" channel used by listings
		// without channel_id skips them.
		if (!channel_id.equals("%") && !StringUtils.isEmpty(cid)
				&& (activity.getCustlimit() > 0 || activity.getCustlimit_day() > 0)) {
			Map<String, Object> mapnum = geteventcustgrabnum(session, cid, activity.getEvent_id(), channel_id);
			long grabnum, grabnum_day;
			// No summary row means the customer has taken nothing yet.
			if (mapnum == null) {
				grabnum = 0;
				grabnum_day = 0;
			} else {
				grabnum = Long.parseLong(mapnum.get("grabnum").toString());
				grabnum_day = Long.parseLong(mapnum.get("grabnum_day").toString());
			}
			// The counts are returned only for caps that are set, which is what createActRtn tests
			// before computing remaining quantities.
			if (activity.getCustlimit() > 0)
				mapret.put("custgrabbednum",grabnum);
			if (activity.getCustlimit_day() > 0)
				mapret.put("custgrabbednum_day",grabnum_day);
			// grabnum 4 with num 1 against custlimit 5 passes, since 5 is not over 5; grabnum 5
			// would give 01. The daily cap works the same with grabnum_day.
			if ((grabnum + num) > activity.getCustlimit() && activity.getCustlimit() > 0) {
				mapret.put("code", "01");
				mapret.put("des", "已达活动上限");
				return mapret;
			}
			if ((grabnum_day + num) > activity.getCustlimit_day() && activity.getCustlimit_day() > 0) {
				mapret.put("code", "01");
				mapret.put("des", "已达活动上限");
				return mapret;
			}
		}

		mapret.put("code", "Y");
		mapret.put("des", "活动正常");
		// edate marks the end of the current window: for a whole-day window (00:00 to 23:59) it is
		// the activity's expiry date at 23:59:59, otherwise today at exp_time plus :59 seconds.
		if (activity.getEvent_exp_time().equals("23:59") && activity.getEvent_eff_time().equals("00:00")) {
			mapret.put("edate", new StringBuilder().append(sdf.format(activity.getEvent_exp_date())).append(" ")
					.append(activity.getEvent_exp_time()).append(":59").toString());
		} else {
			mapret.put("edate", new StringBuilder().append(sdf.format(new Date())).append(" ")
					.append(activity.getEvent_exp_time()).append(":59").toString());
		}
		return mapret;
	}

	@Override
	public Map<String, Object> geteventcustgrabnum(ServiceSession session, String cid, long event_id,
			String channel_id) throws Exception {
		// Without a cid there is nothing to count and null is returned.
		if (StringUtils.isEmpty(cid))
			return null;
		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class)
				.getSqlSessionTemplate();
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Map<String, Object> map = new HashMapCase();
		map.put("ent_id", session.getEnt_id());
		map.put("channel_id", channel_id);
		map.put("event_id", event_id);
		map.put("cid", cid);
		// The date is formatted as yyyy-MM-dd so select_activitycustsum can count today's orders
		// apart from all orders; the returned map is read for grabnum and grabnum_day.
		map.put("today", sdf.format(new Date()));
		map = (Map<String, Object>) db.selectOne("select_activitycustsum", map);
		return map;
	}

	// 取下一个可以领取活动的开始时间
	public String getstartdate(Date eff_date, String eff_time, Date exp_date, String exp_time, String week_rang)
			throws Exception {
		// Returns the next start time as "yyyy-MM-dd HH:mm:00", with the date chosen from the
		// window and weekday flags and the time from eff_time, or null when no allowed day is left
		// before exp_date.
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		DateFormat sdfl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date sdate = null;
		Date calc_date = DateUtils.gettoday();
		// When today's window end (exp_time plus :59 seconds) has passed, counting starts
		// tomorrow; with exp_time 22:00 a call at 22:01 starts from the next day.
		if (!eff_time.equals("23:59")) {
			Date todayend = sdfl
					.parse(new StringBuilder().append(sdf.format(new Date())).append(" ").append(exp_time).append(":59").toString());
			if (todayend.getTime() < new Date().getTime())
				calc_date = DateUtils.addDays(calc_date, 1);
		}
		// A window that has not opened yet starts counting on its effective date.
		if (eff_date.getTime() > calc_date.getTime())
			calc_date = eff_date;
		// A start past the expiry date means the activity has no day left.
		if (calc_date.getTime() > exp_date.getTime())
			return null;
		// The first allowed weekday from calc_date to exp_date is chosen.
		sdate = getnextdate(calc_date, exp_date, week_rang);
		if (sdate == null)
			return null;
		// The time part always comes from eff_time, so a start time before now on an allowed day
		// means the window is already open.
		return sdf.format(sdate) + " " + eff_time + ":00";
	}

	// 周日期比较
	public Date getnextdate(Date s_date, Date e_date, String week_rang) throws Exception {
		// Walks day by day from s_date up to e_date and returns the first date whose week flag is
		// Y, or null when none is found in range.
		Date date = s_date;
		// week_rang is split into flags indexed by day number minus 1.
		String week[] = week_rang.split(",");
		while (date.getTime() <= e_date.getTime()) {
			int whichDay = DateUtils.getDayOfWeek(date);
			// 星期序号转为数组下标
			whichDay = whichDay - 1;
			// Day number 1 reads flag 0, day number 7 reads flag 6.
			String dayok = week[whichDay];
			if (dayok.equalsIgnoreCase("Y"))
				return date;
			// Steps forward by 24 hours of milliseconds.
			date.setTime(date.getTime() + 1000 * 60 * 60 * 24);
		}
		return null;
	}

	@Override
	public ServiceResponse getmerchantvalidactivity(ServiceSession session, JSONObject jsonparam) {
		// Looks up the merchant's valid activity at the current time through
		// select_merchantvalidactivity; the data may be null when none is found.
		DateFormat sdfl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (session == null) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "session" });
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "param" });
		}
		if (!(jsonparam instanceof JSONObject)) {
			throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] { "param in" });
		}
		if (StringUtils.isEmpty(jsonparam.get("merchant"))) {
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "merchant" });
		}
		Map<String, Object> map = new HashMapCase();
		map.put("ent_id", session.getEnt_id());
		map.put("merchant", jsonparam.getString("merchant"));
		// today is a full timestamp here, not just a date.
		map.put("today", sdfl.format(new Date()));
		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class)
				.getSqlSessionTemplate();
		Map<String, Object> mapret = (Map<String, Object>) db.selectOne("select_merchantvalidactivity", map);
		return ServiceResponse.buildSuccess(mapret);
	}

	@Override
	public void senddeal(ServiceSession session, String urlkey, String url, JSONObject jsonparam) throws Exception {
		// Queues a reversal task instead of calling the service directly; null input does nothing.
		if(StringUtils.isEmpty(jsonparam)){
			return;
		}
		// The task key joins trans_id (or order_no when trans_id is absent), op, group_id and
		// channel_id; trans_id 123, op 82, group_id G1 and channel c1 give "12382G1c1".
		String keyvalue="";
		if(jsonparam.get("trans_id")!=null){
			keyvalue=keyvalue + jsonparam.get("trans_id").toString();
		}else if(jsonparam.get("order_no")!=null){
			keyvalue=keyvalue + jsonparam.get("order_no").toString();
		}
		if (jsonparam.get("op")!=null){
			keyvalue=keyvalue + jsonparam.get("op").toString();
		}
		if (jsonparam.get("group_id")!=null){
			keyvalue=keyvalue + jsonparam.get("group_id").toString();
		}
		if (jsonparam.get("channel_id")!=null){
			keyvalue=keyvalue + jsonparam.get("channel_id").toString();		
		}
		// urlkey and url are added to jsonparam so the task carries the target of the reversal
		// call.
		jsonparam.put("urlkey", urlkey);
		jsonparam.put("url", url);
		getLogger().info("TaskProducer->ACTREVERSEBYORDER:"+keyvalue);
		// A failure to queue is only logged; the caller continues as if the task had been queued.
		try{
			TaskProducer.produce(session.getEnt_id(), "ACTREVERSEBYORDER","ACTORDER",keyvalue,jsonparam);
		}
		catch(Exception ex){
			getLogger().info("TaskProducer->ACTREVERSEBYORDER:"+ex.getMessage());
		}
	}

	@Override
	public ServiceResponse disposedeal(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Returns null; callers receive no response object.
		return null;
	}

	@Override
	public JSONObject checkCustomer(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Enriches and returns the same jsonparam object, so the caller's object is changed in
		// place.
		JSONObject result = jsonparam;
		String method = "calnotor.ocm.info.main.auth";
		// When the customer auth service has no configured URI, the request is returned unchanged.
		if (StringUtils.isEmpty(RestClientUtils.getRestUtils().queryServiceURI(method)))
			return result;
		// Asks the customer auth service for the customer by id (id_type C) with consumers_data.
		JSONObject param = new JSONObject();
		param.put("channel_id", getParamWithCheck(jsonparam, "channel_id", false, "sys"));
		param.put("id_type", "C");
		param.put("id_keyword", getParamWithCheck(jsonparam, "cid", true, ""));
		param.put("fields", "consumers_data");
		ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session, method, param.toJSONString());
		JSONObject data = (JSONObject) resp.getData();
		result.put("name", getParamWithCheck(data, "name", false, ""));
		// mobile and ctype from the request take priority over the service's values.
		result.put("mobile", getParamWithCheck(jsonparam, "mobile", false, 
				getParamWithCheck(data, "mobile", false, "")));
		result.put("ctype", getParamWithCheck(jsonparam, "ctype", false, 
				getParamWithCheck(data, "cust_type", false, "")));
		// cid is replaced by the service's value, "" when the reply has none.
		result.put("cid", getParamWithCheck(data, "cid", false, ""));
		// cflag comes from custmember.cmflag with default 04, which obtaincoupon requires.
		result.put("cflag", getParamWithCheck(data.getJSONObject("custmember"), "cmflag", false, "04"));
		// isfl is set only when the reply holds consumers_data; otherwise later reads fall back to
		// their default Y.
		if(data.containsKey("consumers_data"))
			result.put("isfl", getParamWithCheck(data.getJSONObject("consumers_data"), "consumers_isfl", false, "Y"));
		return result;
	}

	@Override
	public Map<String, String> getMarketList(ServiceSession session, JSONObject jsonparam) throws Exception {
		// Returns REAL and CITY entries, each a comma list of mktid values for the given central
		// market and city; an empty map is returned when neither key is given, when the call
		// fails, or when the reply has no mktconfig array.
		Map<String, String> result = new HashMap<String, String>();
		String realmarket = getParamWithCheck(jsonparam, "realmarket", false, "");
		String city = getParamWithCheck(jsonparam, "city", false, "");
		String real_list = "";
		String city_list = "";
		if(StringUtils.isEmpty(realmarket) && StringUtils.isEmpty(city))
			return result;
		String method = "omp.work.getmktconfig";
		JSONArray array = new JSONArray();
		if(!StringUtils.isEmpty(realmarket)) {
			JSONObject json = new JSONObject();
			json.put("centermktid", realmarket);
			array.add(json);
		}
		if(!StringUtils.isEmpty(city)) {
			JSONObject json = new JSONObject();
			json.put("city", city);
			array.add(json);
		}
		JSONObject param = new JSONObject();
		// One request covers both lookups through an $or of a centermktid condition and a city
		// condition.
		param.put("$or", array);
		try {
			ServiceResponse resp = RestClientUtils.getRestUtils().sendRequest(session, method, param.toJSONString());
			if(resp.getReturncode().equals(ServiceResponse.SUCCESS)) {
				JSONObject data = (JSONObject) resp.getData();
				if(data.containsKey("mktconfig") && data.get("mktconfig") instanceof JSONArray) {
					JSONArray mkts = data.getJSONArray("mktconfig");
					for(int i = 0;i < mkts.size(); i++) {
						JSONObject row = mkts.getJSONObject(i);
						String market = getParamWithCheck(row, "mktid", true, "");
						// A market can land in both lists; markets 101 and 102 with centermktid R1
						// and realmarket R1 give REAL "101,102".
						if(!StringUtils.isEmpty(realmarket) && realmarket.equals(getParamWithCheck(row, "centermktid", false, ""))) {
							real_list = StringUtils.isEmpty(real_list) ? market : real_list.concat(",").concat(market);
						}
						if(!StringUtils.isEmpty(city) && city.equals(getParamWithCheck(row, "city", false, ""))) {
							city_list = StringUtils.isEmpty(city_list) ? market : city_list.concat(",").concat(market);
						}
					}
					result.put("REAL", real_list);
					result.put("CITY", city_list);
					return result;
				}
			}
		} catch (Exception Ex) {
			return result;
		}
		return result;
	}
	
	private JSONArray getEventMarketList(ServiceSession session, long event_id){
		// Returns market, market_name, city and city_name for each market row of the event; no
		// rows give an empty array.
		JSONArray result = new JSONArray();
		FMybatisTemplate storage = null;
		try {
			storage = (FMybatisTemplate) getStorageOperations();
			Query query = new Query(Criteria.where("event_id").is(event_id).and("nsta").is(2021).and("ent_id")
					.is(session.getEnt_id()));
			List<ActivityMarketBean> mktlist = storage.select(query, ActivityMarketBean.class);
			if(!StringUtils.isEmpty(mktlist)&& mktlist.size()>0)
			{
				for(int i=0;i< mktlist.size();i++)
				{
					JSONObject row = new JSONObject();
					row.put("market", mktlist.get(i).getMarket());
					row.put("market_name", mktlist.get(i).getMarket_name());
					row.put("city", mktlist.get(i).getCity());
					row.put("city_name", mktlist.get(i).getCity_name());
					result.add(row);
				}
				return result;
			}
		} finally {
			if (storage != null)
				storage.destroy();
		}
		return result;
	}
	
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse stopactivity(ServiceSession session, JSONObject jsonparam) {
		// Sets an activity's status, O when none is given, through upt_stopactivity; a missing
		// eventid returns a failure response instead of throwing.
		if(StringUtils.isEmpty(jsonparam.get("eventid"))){
			return ServiceResponse.buildFailure(session,"10000","{0} 不能为空",new Object[]{"活动号不能为空!"});
		}
		String eventid = jsonparam.getString("eventid");
		String status="O";
		if(!StringUtils.isEmpty(jsonparam.get("status"))){
			status = jsonparam.get("status").toString();
		}
		Map<String, Object> para = new HashMap<String, Object>();
		para.put("ent_id", session.getEnt_id());
		para.put("event_id", eventid);
		para.put("status", status);
		getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate().update("upt_stopactivity", para);
		return ServiceResponse.buildSuccess("OK");
	}
	
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse stopactivitybybillno(ServiceSession session, JSONObject jsonparam) {
		// Same status change as stopactivity, keyed by bill number through
		// upt_stopactivitybybillno.
		if(StringUtils.isEmpty(jsonparam.get("billno"))){
			return ServiceResponse.buildFailure(session,"10000","{0} 不能为空",new Object[]{"订单号不能为空!"});
		}
		String billno = jsonparam.getString("billno");
		String status="O";
		if(!StringUtils.isEmpty(jsonparam.get("status"))){
			status = jsonparam.get("status").toString();
		}
		Map<String, Object> para = new HashMap<String, Object>();
		para.put("ent_id", session.getEnt_id());
		para.put("billno", billno);
		para.put("status", status);
		getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate().update("upt_stopactivitybybillno", para);
		return ServiceResponse.buildSuccess("OK");
	}
	
	/**
	 * 满赠活动领取权益
	 */
	public ServiceResponse activepackbg(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		// Entry point for the full-gift issue. A ServiceException from the checks or from
		// doactivepackbg becomes a failure response with its code and arguments; other exceptions
		// propagate.
		try{
			if (session == null) {
				return ServiceResponse.buildFailure(session, "50001");
			}
			if (StringUtils.isEmpty(jsonparam)) {
				return ServiceResponse.buildFailure(session, "50003");
			}
			if (StringUtils.isEmpty(jsonparam.get("order_no"))) {
	            throw new ServiceException("10000", "{0} is NULL ", new Object[] { "order_no" });
	        }
			if (StringUtils.isEmpty(jsonparam.get("channel_id"))) {
	            throw new ServiceException("10000", "{0} is NULL ", new Object[] { "channel_id" });
	        }
			if (StringUtils.isEmpty(jsonparam.get("coupontype"))) {
	            throw new ServiceException("10000", "{0} is NULL ", new Object[] { "coupontype" });
	        }
			if (StringUtils.isEmpty(jsonparam.get("group_id"))) {
	            throw new ServiceException("10000", "{0} is NULL ", new Object[] { "group_id" });
	        }
			if (StringUtils.isEmpty(jsonparam.get("event_id"))) {
	            throw new ServiceException("10000", "{0} is NULL ", new Object[] { "event_id" });
	        }
			if (StringUtils.isEmpty(jsonparam.get("num"))) {
	            throw new ServiceException("10000", "{0} is NULL ", new Object[] { "num" });
	        }
			if (StringUtils.isEmpty(jsonparam.get("cost_value"))) {
	            throw new ServiceException("10000", "{0} is NULL ", new Object[] { "cost_value" });
	        }
			
			//业务处理
			JSONObject respdata = doactivepackbg(session, jsonparam);
			// The response carries the accounts returned by the coupon service and the stock
			// snapshot.
			return ServiceResponse.buildSuccess(respdata);
        }
        catch (ServiceException ex) {
            getLogger().error(ex.getMessage(), ex);
            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
        }
	}
	
	/**
	 * 满赠活动参与
	 */
	public JSONObject doactivepackbg(ServiceSession session, JSONObject jsonparam) throws Exception {
		//活动检验
		JSONObject respdata = new JSONObject();
		// Issues full-gift coupons without a customer: the activity must exist and match the
		// request's coupontype and group_id, pass checkactivitybg, and then one batch request
		// creates the coupons.
		FMybatisTemplate storage = null;
		storage = (FMybatisTemplate) getStorageOperations();
		ActivityDefBean activity = new ActivityDefBean();
		Criteria criteria = Criteria.where("event_id").is(jsonparam.getLong("event_id")).and("nsta").is(2021).and("ent_id")
				.is(session.getEnt_id());
		Query query = new Query(criteria);
		try {
			storage = (FMybatisTemplate) getStorageOperations();
			activity = storage.selectOne(query, ActivityDefBean.class);
			if (StringUtils.isEmpty(activity)) {
				throw new ServiceException("10000", "没有找到此活动！", new Object[] {});
			}
			
			// Both the coupon type and the group must equal the activity's; a mismatch stops
			// before any stock check.
			if(!jsonparam.get("coupontype").equals(activity.getCoupon_type_code())){
				throw new ServiceException("10000", "券种编码与活动不匹配！", new Object[] {});
			}
			
			if(!jsonparam.get("group_id").equals(activity.getGroup_id())){
				throw new ServiceException("10000", "券种类型与活动不匹配！", new Object[] {});
			}
			
		} finally {
			if (storage != null)
				storage.destroy();
		}
		
		long ll_num = 1;
		if (!StringUtils.isEmpty(jsonparam.get("num"))) {
			ll_num = jsonparam.getLong("num");
		}
		// num must be positive.
		if (ll_num <= 0)
			throw new ServiceException("10000", "数量{0}错误  ", new Object[] { "num" });
		
		
		ActivityShowChannelBean activityshowchannel = null;
		if (!StringUtils.isEmpty(jsonparam.get("channel_id"))) {
			activityshowchannel = getActivityShowChannel(session, jsonparam.get("event_id").toString(), jsonparam.get("channel_id").toString());
			if (StringUtils.isEmpty(activityshowchannel)) {
				throw new ServiceException("10000", "不符合活动条件", new Object[] {});
			}
		}
		
		// Snapshot of total, taken and remaining stock, appended to a failure message and returned
		// in the response under 限量情况.
		Map <String,Object> limit = new HashMapCase();
		limit.put("活动总张数", activity.getTotnum());
		limit.put("活动已抢张数", activity.getGrabbednum());
		limit.put("活动剩余张数", activity.getRestnum());
		
		// channel_id is required by activepackbg, so toString is applied to a present value.
		Map<String, Object> check = checkactivitybg(session, jsonparam.get("channel_id").toString(), ll_num, activity, "obtaincoupon");
		if (!check.get("code").toString().equalsIgnoreCase("Y")) {
			throw new ServiceException("10000", check.get("des").toString() + limit, new Object[] {});
		}
		
		//调券接口
		AccountLogBean log = new AccountLogBean();
		log.setEnt_id(session.getEnt_id());
		log.setGroup_id(jsonparam.getString("group_id"));
		log.setType_id(jsonparam.getString("coupontype"));
		log.setCid("0");
		log.setIssue_date(DateUtils.gettoday());
		log.setTrans_id(UniqueID.getUniqueID());
		log.setOccur_buid("");
		log.setOccur_channel(jsonparam.getString("channel_id"));
		log.setOccur_corp("0");
		log.setOccur_orderno(jsonparam.getString("order_no"));
		// cost_amount is cost_value times num; 12.5 with num 4 gives 50.0. cid is "0" because no
		// customer is involved.
		log.setCost_amount(jsonparam.getDouble("cost_value")*jsonparam.getLong("num"));
		log.setAddzsnum(jsonparam.getIntValue("num"));
		log.setDealtype("0");
		log.setOccur_op("16");
		log.setTranstype("01");
		
		JSONArray jsonArray = new JSONArray();
		jsonArray.add(log);		
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("accntloglist", jsonArray);
		String param = jsonObj.toString();
		// The account service receives a one-element accntloglist and returns the created accounts
		// in accntlist.
		ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session,"calnotor.omc.accnt.newbatchbg",param);
		JSONObject resdata = (JSONObject) response.getData();
		respdata.put("accnt_no",resdata.get("accntlist"));
		// The activity's counters are changed only when the reply's flag is the string "false";
		// otherwise the stock stays as read.
		if("false".equals(resdata.get("flag"))) {
			try {
				storage = (FMybatisTemplate) getStorageOperations();
				criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("event_id").is(jsonparam.getLong("event_id"))
						.and("coupon_type_code").is(jsonparam.get("coupontype")).and("nsta")
				.is(2021);
				query = new Query(criteria);
				Update upt = new Update();
				// grabbednum grows by num. When the new remaining count would be zero or less,
				// restnum is set to 0 instead of decremented: restnum 3 with num 5 gives 0,
				// restnum 8 with num 5 gives 3.
				Long grab = activity.getGrabbednum() + jsonparam.getLong("num");
				Long rest = activity.getRestnum() - jsonparam.getLong("num");
				upt.inc("grabbednum",jsonparam.getLong("num"));
				if(rest>0) {
					upt.inc("restnum",-jsonparam.getLong("num"));
				}else {
					upt.set("restnum",0);
				}
				limit.put("活动已抢张数", grab);
				if(rest>0) {
					limit.put("活动剩余张数", rest);
				}else {
					limit.put("活动剩余张数", 0);
				}
				
				// tmdd holds seconds since the epoch, and the session user is recorded as the last
				// modifier.
				upt.set("tmdd", new Date().getTime() / 1000);
				upt.set("lastmodby", session.getUser_code());
				upt.set("lastmodby_name", session.getUser_name());
				storage.update(query, upt, ActivityDefBean.class);
			} finally {
				if (storage != null)
					storage.destroy();
			}
		}
		respdata.put("限量情况", limit);
		return respdata;
	}
	
	/**
	 * Customer-free variant of checkactivity: the same status, start time and total stock rules, a
	 * custlimit check on num alone for types 6 and 7, and no daily or per-customer counts. It
	 * returns the same code, des, sdate and edate keys.
	 */
	public Map<String,Object> checkactivitybg(ServiceSession session, String channel_id, long num, ActivityDefBean activity,
			String optype) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Map<String, Object> mapret = new HashMapCase();
		FStorageOperations storage = null;
		String nextdate = null;
		if (activity.getStatus().equals("C")) {
			mapret.put("code", "C");
			mapret.put("des", "活动已取消");
			return mapret;
		}
		if (activity.getStatus().equals("O")) {
			mapret.put("code", "O");
			mapret.put("des", "已超活动限量");
			return mapret;
		}
		if (activity.getStatus().equals("Q")) {
			mapret.put("code", "Q");
			mapret.put("des", "活动已过期");
			return mapret;
		}
		nextdate = getstartdate(activity.getEvent_eff_date(), activity.getEvent_eff_time(),
				activity.getEvent_exp_date(), activity.getEvent_exp_time(), activity.getWeek_rang());
		if (nextdate == null) {
			mapret.put("code", "Q");
			mapret.put("des", "活动已过期");
			return mapret;
		}
		if (sdfl.parse(nextdate).getTime() > new Date().getTime()) {
			if (activity.getTotnum() > 0 && num > activity.getRestnum()) {
				mapret.put("code", "O");
				mapret.put("des", "已超活动限量");
				return mapret;
			}
			mapret.put("code", "N");
			mapret.put("des", "活动未开始");
			mapret.put("sdate", nextdate);
			return mapret;
		}
		
		// Only types 6 and 7 are checked here, and only against the quantity of this request.
		if(activity.getEvent_type_code().equals("6") 
				|| activity.getEvent_type_code().equals("7")) {
			if (activity.getCustlimit() != 0) {
				if(num > activity.getCustlimit()){
					mapret.put("code", "01");
					mapret.put("des", "已达活动上限");
					return mapret;
				}
			}
		}
		
		// Total stock rule as in checkactivity: num 2 against restnum 1 gives O.
		if (activity.getTotnum() > 0 && num > activity.getRestnum()) {
			mapret.put("code", "O");
			mapret.put("des", "已超活动限量");
			return mapret;
		}
		
		mapret.put("code", "Y");
		mapret.put("des", "活动正常");
		if (activity.getEvent_exp_time().equals("23:59") && activity.getEvent_eff_time().equals("00:00")) {
			mapret.put("edate", new StringBuilder().append(sdf.format(activity.getEvent_exp_date())).append(" ")
					.append(activity.getEvent_exp_time()).append(":59").toString());
		} else {
			mapret.put("edate", new StringBuilder().append(sdf.format(new Date())).append(" ")
					.append(activity.getEvent_exp_time()).append(":59").toString());
		}
		return mapret;
	}
	
	/**
	 * Runs the coupon eligibility checks without issuing anything. With a cid it uses the full
	 * customer check, without one the customer-free check; a passing request returns success with
	 * null data.
	 */
	public ServiceResponse checkObtaincoupon(ServiceSession session, JSONObject jsonparam) throws Exception {
	    // 检查入参是否为空
        if (session == null) {
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "session" });
        }
        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "param" });
        }
        if (!(jsonparam instanceof JSONObject)) {
            throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] { "param in" });
        }
        String ctype = getParamWithCheck(jsonparam, "ctype", true, "");
        String event_id = getParamWithCheck(jsonparam, "event_id", true, "");
        String coupontype = getParamWithCheck(jsonparam, "coupontype", true, "");
        String ls_channel_id = getParamWithCheck(jsonparam, "channel_id", false, "sys");
        String ls_label = getParamWithCheck(jsonparam, "label", false, "%");
        String ls_cid = getParamWithCheck(jsonparam, "cid", false, "");
        
        //校验会员和手机状态
        if(!StringUtils.isEmpty(jsonparam.get("cid"))) {
        	// The customer service is asked only when a cid is given; isfl is then checked with
        	// default Y.
        	jsonparam = checkCustomer(session, jsonparam);
        }
        String isfl = getParamWithCheck(jsonparam, "isfl", false, "Y");
        if (!isfl.equalsIgnoreCase("Y"))
            throw new ServiceException("10000", "没有绑定手机号或手机状态异常，请绑定手机号后重试！", new Object[] {});
        
        long ll_num = 1;
        if (!StringUtils.isEmpty(jsonparam.get("num"))) {
            ll_num = jsonparam.getLong("num");
        }
        if (ll_num <= 0)
            throw new ServiceException("10000", "数量{0}错误  ", new Object[] { "num" });
        FMybatisTemplate storage = null;
        
        // Type list as in getinfo: request ctype, "%", "HALL" and the customer's groups.
        JSONArray types = new JSONArray();
        types.add(jsonparam.getString("ctype"));
        types.add("%");
        types.add("HALL");
        types.addAll(acs.doGetCidGroup(session, session.getEnt_id(), DataUtils.getJsonData(jsonparam, "cid", false, "")));
        // The customer must match one of the event's customer rules, or the request is refused.
        if (!matchCust(session, ls_cid, types, ls_label, ls_channel_id, event_id)) {
            throw new ServiceException("10000", "不符合活动条件", new Object[] {});
        }
        ActivityShowChannelBean activityshowchannel = null;
        if (!StringUtils.isEmpty(jsonparam.get("channel_id"))) {
            activityshowchannel = getActivityShowChannel(session, event_id, ls_channel_id);
            if (StringUtils.isEmpty(activityshowchannel)) {
                throw new ServiceException("10000", "不符合活动条件", new Object[] {});
            }
        }
        ActivityDefBean activity = new ActivityDefBean();
        // The activity must match both the event and the requested coupon type.
        Criteria criteria = Criteria.where("event_id").is(jsonparam.getLong("event_id")).and("coupon_type_code")
                .is(coupontype).and("nsta").is(2021).and("ent_id")
                .is(session.getEnt_id());
        Query query = new Query(criteria);
        try {
            storage = (FMybatisTemplate) getStorageOperations();
            activity = storage.selectOne(query, ActivityDefBean.class);
            if (StringUtils.isEmpty(activity)) {
                throw new ServiceException("10000", "不符合活动条件", new Object[] {});
            }
        } finally {
            if (storage != null)
                storage.destroy();
        }
        
        // With a cid, per-customer caps and daily stock apply through checkactivity.
        if (!StringUtils.isEmpty(jsonparam.get("cid"))) {
            Map<String, Object> check = checkactivity(session, ls_channel_id, ls_cid, ll_num, activity, "obtaincoupon");
            if (!check.get("code").toString().equalsIgnoreCase("Y")) {
                throw new ServiceException("10000", check.get("des").toString(), new Object[] {});
            }
        } else {
          // Without a cid only status, start time and total stock are checked.
          Map<String, Object> check = checkactivitybg(session, ls_channel_id, ll_num, activity, "obtaincoupon");
          if (!check.get("code").toString().equalsIgnoreCase("Y")) {
          throw new ServiceException("10000", check.get("des").toString(), new Object[] {});
          }
        }
        return ServiceResponse.buildSuccess(null);
	}
	
	/**
	 * Returns the detail from getinfo under qinfo, which may be a message string, together with
	 * the event's customer rule rows from select_activitycust. getinfo's own checks, including the
	 * required channel_id, apply first.
	 */
	public ServiceResponse getinfobg(ServiceSession session, JSONObject jsonparam) throws Exception {
		//检验
		if (session == null) {
			return ServiceResponse.buildFailure(session, "50001");
		}
		if (StringUtils.isEmpty(jsonparam)) {
			return ServiceResponse.buildFailure(session, "50003");
		}
		if (StringUtils.isEmpty(jsonparam.get("event_id"))) {
            throw new ServiceException("10000", "{0} is NULL ", new Object[] { "event_id" });
        }
		JSONObject retObj = new JSONObject();
		
		// getinfo is called with the same jsonparam, so its validation exceptions propagate from
		// here.
		retObj.put("qinfo", getinfo(session, jsonparam).getData());
		
		Map<String, Object> map = new HashMapCase();
		map.put("ent_id", session.getEnt_id());
		map.put("event_id", jsonparam.getLong("event_id"));
		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class)
				.getSqlSessionTemplate();
		// Customer rule rows are read for the event regardless of what getinfo returned.
		List<Map<String, Object>> mapctype = db.selectList("select_activitycust", map);
		retObj.put("activitycust", mapctype);
		
		return ServiceResponse.buildSuccess(retObj);
	}
	
}
