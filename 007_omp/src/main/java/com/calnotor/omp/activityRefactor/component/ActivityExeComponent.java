/*
 * Serves the activity endpoints: listing activities with member-type filters and paging,
 * single-activity detail, category lists, counts per status, coupon grabbing with an order record,
 * status changes, resorting, and inspecting or clearing join-limit cache keys. Most read paths
 * start with activityArgsService.checkArgs, build a parameter map keyed by ent_id, and run named
 * MyBatis statements through the shared SqlSessionTemplate. Per-activity limit state is always
 * prepared in the same order: load the ActivityDefBean through getByEventIdAndInitJoinLimt, call
 * initJoinLimitUserEveryDay, then checkactivity, then createActRtn to shape the output map.
 * getlist, getlistoffline and dogetlistByfilter all funnel into dogetlist. The two customer-check
 * fields are shared component state, and obtaincoupon rewrites both of them.
 */
package com.calnotor.omp.activityRefactor.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.Cache.CheckRepeatAnnotation;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.GlobParaEnt;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.activity.component.MapUtils;
import com.calnotor.omp.activity.entity.ActivityCategoryDefBean;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;
import com.calnotor.omp.activity.entity.ActivityShowChannelBean;
import com.calnotor.omp.activity.intf.ActivityCustService;
import com.calnotor.omp.activityRefactor.dto.ActivityGrabCouponArgs;
import com.calnotor.omp.activityRefactor.service.IActivityArgsService;
import com.calnotor.omp.activityRefactor.service.IActivityAssembleOrderService;
import com.calnotor.omp.activityRefactor.service.IActivityCacheOperateService;
import com.calnotor.omp.activityRefactor.service.IActivityDefService;
import com.calnotor.omp.activityRefactor.service.IActivityExeService;
import com.calnotor.omp.activityRefactor.service.IActivityJoinLimitService;
import com.calnotor.omp.activityRefactor.service.IActivityOrderService;
import com.calnotor.omp.activityRefactor.service.IActivityToMqService;
import com.calnotor.omp.activityRefactor.service.IActivityTopicService;
import com.calnotor.omp.activityRefactor.service.IBuyCouponService;
import com.calnotor.omp.activityRefactor.utils.ConstantsUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.session.RowBounds;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("calnotor.omp.activities")
public class ActivityExeComponent extends BasicComponent {
	@Autowired
	GlobParaEnt globparaent;

	@Autowired
	IActivityExeService activityExeService;

	@Autowired
	IActivityDefService activityDefService;

	@Autowired
	IActivityArgsService activityArgsService;

	@Autowired
	IBuyCouponService buyCouponService;

	@Autowired
	IActivityToMqService activityToMqService;

	@Autowired
	IActivityOrderService activityOrderService;

	@Autowired
	IActivityJoinLimitService activityJoinLimitService;

	@Autowired
	IActivityCacheOperateService activityCacheOperateService;

	@Autowired
	IActivityAssembleOrderService activityAssembleOrderService;

	@Autowired
	ActivityCustService acs;

	@Autowired
	IActivityTopicService activityTopicService;

	/**
	 * Injected from configuration, falling back to "Y"; obtaincoupon overwrites it with "N" on
	 * every call before passing it to createActivityGrabCouponArgs, so the overwritten value stays
	 * on this shared component.
	 */
	@Value("${calnotor.omp.activity.ischeckcustomer:Y}")
	private String is_check_customer = "Y";

	/**
	 * Injected from configuration, falling back to "N"; obtaincoupon also sets it to "N" before
	 * building the grab arguments.
	 */
	@Value("${calnotor.omp.activity.ischeckcustomerflag:N}")
	private String is_check_customer_flag = "N";

	public String getIs_check_customer_flag() {
		return is_check_customer_flag;
	}

	public void setIs_check_customer_flag(String is_check_customer_flag) {
		this.is_check_customer_flag = is_check_customer_flag;
	}

	public String getIs_check_customer() {
		return is_check_customer;
	}

	public void setIs_check_customer(String is_check_customer) {
		this.is_check_customer = is_check_customer;
	}

	/**
	 * Online list entry point. At least one of channel_id or merchant must be present. When
	 * ConstantsUtils.isYinzuo() is true, the paging the caller asked for goes straight to the
	 * database; otherwise dogetlistByfilter fetches a large batch and pages it in memory.
	 */
	public ServiceResponse getlist(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 参数是否完全验证
		activityArgsService.checkArgs(session, jsonparam);

		if (StringUtils.isEmpty(jsonparam.get("channel_id")) && StringUtils.isEmpty(jsonparam.get("merchant"))) {
			throw new ServiceException("10000", "{0} is NULL ",
					new Object[] { "channel_id" });
		}
		if (ConstantsUtils.isYinzuo()) {
			return dogetlist(session, jsonparam, "online");
		} else {
			return dogetlistByfilter(session, jsonparam);
		}
	}

	/**
	 * 一次查询最多500条活动，再按传入的页码和每页条数在内存中分页
	 * 
	 * @param session
	 * @param jsonparam
	 * @return
	 * @throws Exception
	 */
	private ServiceResponse dogetlistByfilter(ServiceSession session, JSONObject jsonparam) throws Exception {
		// The defaults apply when page_no or page_size is absent: page 1 with 100 rows. A
		// page_size of zero or less becomes 40, and anything above 100 is capped at 100.
		int pageno = 1;
		int pagesize = 100;
		if (jsonparam.containsKey("page_no") && StringUtils.isEmpty(jsonparam.get("page_no")) == false) {
			pageno = jsonparam.getInteger("page_no");
			if (pageno <= 0) {
				pageno = 1;
			}
			// The caller's paging keys are removed here and replaced below, so dogetlist never
			// sees them and fetches the first 500 rows instead.
			jsonparam.remove("page_no");
		}

		if (jsonparam.containsKey("page_size") && StringUtils.isEmpty(jsonparam.get("page_size")) == false) {
			pagesize = jsonparam.getInteger("page_size");
			if (pagesize <= 0) {
				pagesize = 40;
			}
			if (pagesize > 100) {
				pagesize = 100;
			}
			jsonparam.remove("page_size");
		}
		jsonparam.put("page_no", 1);
		jsonparam.put("page_size", 500);

		ServiceResponse response = dogetlist(session, jsonparam, "online");

		// Worked example: pageno 3 with pagesize 20 gives the window [40, 60). If only 50 rows
		// came back, the end is clamped to 50 and rows 40 to 49 are returned. A start of 60 or
		// more yields an empty list.
		int disp_start = 0;
		int disp_end = pagesize;
		if (pageno > 1) {
			disp_start = (pageno - 1) * pagesize;
			disp_end = pageno * pagesize;
		}
		// total_results is overwritten with the in-memory size, so it counts at most the 500
		// fetched rows. An empty or missing datalist leaves the response from dogetlist untouched.
		if (response.getReturncode().equalsIgnoreCase(ServiceResponse.SUCCESS)) {
			JSONObject data = (JSONObject) response.getData();
			Object list = data.get("datalist");
			if (list instanceof List && !((List) list).isEmpty()) {

				data.put("total_results", ((List) list).size());

				if (disp_end > ((List) list).size()) {
					disp_end = ((List) list).size();
				}
				if (disp_start >= ((List) list).size()) {
					list = new ArrayList<>();
				} else {
					// subList returns a view backed by the fetched list rather than a separate
					// list.
					list = ((List) list).subList(disp_start, disp_end);
				}
				data.put("datalist", list);
				return response;
			}
		}
		return response;
	}

	/**
	 * Offline list entry point. channel_id, cid and market are all mandatory, and the query runs
	 * against the offline statement in dogetlist.
	 */
	public ServiceResponse getlistoffline(ServiceSession session, JSONObject jsonparam) throws Exception {
		getLogger().info("getlistoffline_sta");
		// 参数是否完全验证
		activityArgsService.checkArgs(session, jsonparam);

		if (StringUtils.isEmpty(jsonparam.get("channel_id"))) {
			throw new ServiceException("10000", "{0} is not JSONObject ",
					new Object[] { "channel_id" });
		}

		if (StringUtils.isEmpty(jsonparam.get("cid"))) {
			throw new ServiceException("10000", "{0} is not JSONObject ",
					new Object[] { "cid" });
		}

		if (StringUtils.isEmpty(jsonparam.get("market"))) {
			throw new ServiceException("10000", "{0} is not JSONObject ",
					new Object[] { "market" });
		}

		return dogetlist(session, jsonparam, "offline");

	}

	// 返回所有活动列表数据
	public ServiceResponse getalllist(ServiceSession session, JSONObject jsonparam) throws Exception {
		getLogger().info("getalllist_sta");
		// A missing session or empty parameters return a failure response instead of throwing. A
		// non-JSONObject parameter cannot reach the instanceof branch because of the declared
		// parameter type.
		if (session == null)
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ",
					new Object[] { "session" });
		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ",
					new Object[] { "param" });
		if (!(jsonparam instanceof JSONObject)) {
			throw new ServiceException("10000", "{0} is not JSONObject ",
					new Object[] { "param in" });
		}
		Map<String, Object> map = new HashMapCase();
		map.put("ent_id", session.getEnt_id());
		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		// Only ent_id filters this query, so every activity of the enterprise is returned unpaged.
		List<Map<String, Object>> list = db.selectList("select_allactivitylist", map);

		JSONObject result = new JSONObject();
		result.put("datalist", list);
		return ServiceResponse.buildSuccess(result);
	}

	@SuppressWarnings("unchecked")
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse stopactivitybybillno(ServiceSession session, JSONObject jsonparam) {

		// 订单号不允许为空
		if (StringUtils.isEmpty(jsonparam.get("billno"))) {
			return ServiceResponse.buildFailure(session, "10000", "{0} 不能为空",
					new Object[] { "订单号不能为空!" });
		}

		String billno = jsonparam.getString("billno");
		String status = "O";

		if (!StringUtils.isEmpty(jsonparam.get("status"))) {
			status = jsonparam.get("status").toString();
		}

		Map<String, Object> para = new HashMap<String, Object>();
		para.put("ent_id", session.getEnt_id());
		para.put("billno", billno);
		para.put("status", status);

		FMybatisTemplate storage = getStorageOperations(FMybatisTemplate.class);
		// 调用SQL更新数据
		SqlSessionTemplate db = storage.getSqlSessionTemplate();
		// The update runs inside the REQUIRED transaction together with activityAssambleExp; an
		// exception from the settlement call rolls back this update under Spring's default
		// rollback rules.
		db.update("upt_stopactivitybybillno", para);

		// 调用活动结算
		activityAssembleOrderService.activityAssambleExp(Long.parseLong(jsonparam.getString("event_id")),
				session.getEnt_id());

		return ServiceResponse.buildSuccess("OK");
	}

	/**
	 * 获取活动详情 参数说明 cid,event_id,channel_id (cid必须,否则不会判断状态)
	 */
	public ServiceResponse getinfo(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 参数是否完全验证
		activityArgsService.checkArgs(session, jsonparam);

		if (StringUtils.isEmpty(jsonparam.get("channel_id"))) {
			throw new ServiceException("10000", "{0} is NULL ",
					new Object[] { "channel_id" });
		}
		if (StringUtils.isEmpty(jsonparam.get("event_id"))) {
			throw new ServiceException("10000", "{0} is NULL ",
					new Object[] { "event_id" });
		}

		// ls_cid stays null when no cid is passed, and that null is what the topic-limit lookups
		// below receive.
		String ls_cid = null;
		String ls_ctype = null;
		String ls_channel_id = null;

		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		Map<String, Object> map = new HashMapCase();
		map.put("ent_id", session.getEnt_id());
		map.put("channel_id", jsonparam.getString("channel_id"));
		map.put("event_id", jsonparam.getLong("event_id"));
		ls_channel_id = jsonparam.getString("channel_id");

		// 全员、元祖
		JSONArray types = new JSONArray();
		// The member types always include "%" and "HALL". The caller's ctype is added only if the
		// key exists, and customer groups are appended when a cid is present.
		types.add("%");
		types.add("HALL");
		if (jsonparam.containsKey("ctype")) {
			types.add(jsonparam.getString("ctype"));
		}

		// 判断是否参加活动
		if (!StringUtils.isEmpty(jsonparam.get("cid"))) {
			// 获取会员编号、会员类型
			ls_cid = jsonparam.getString("cid");
			// A cid switches on the membership gate: the cid's groups, plus consumers_grps from
			// checkCustomer on the isYinzuo path, widen the type list that select_cust matches
			// against.
			ls_ctype = getParamWithCheck(jsonparam, "ctype", true, "");
			map.put("cid", ls_cid);
			map.put("type", ls_ctype);
			map.put("label", "('')");
			types.addAll(acs.doGetCidGroup(session, session.getEnt_id(), ls_cid));

			if (ConstantsUtils.isYinzuo()) {
				// This marker is placed in jsonparam before checkCustomer reads it, so the same
				// parameter object carries the instruction into that call.
				jsonparam.put("ischeckcid", "notcheckcid");// 不检查等级
				JSONObject jsons = activityExeService.checkCustomer(session, jsonparam);
				if (jsons.containsKey("consumers_grps") && jsons.get("consumers_grps") instanceof JSONArray) {
					JSONArray jsonArray = jsons.getJSONArray("consumers_grps");
					if (jsonArray != null) {
						types.addAll(jsonArray);
					}
				}
			}
			map.put("event_id", jsonparam.getLong("event_id"));
			map.put("cust_type", types);
			Map<String, Object> checkResult = null;
			checkResult = (Map<String, Object>) db.selectOne("select_cust", map);
			// A non-matching member gets a success response whose data is a message string, not an
			// activity map. Callers such as getinfobg pass that string through as-is.
			if (checkResult == null) {
				return ServiceResponse.buildSuccess("会员等级不够无法参与该活动");
			}
		}
		Map<String, Object> mapret;
		// 获取数据
		// 是否预览
		if (!StringUtils.isEmpty(jsonparam.get("preview"))
				&& jsonparam.getString("preview").equalsIgnoreCase("Y")) {
			// preview=Y (case-insensitive) reads the preview statement, which can show an activity
			// before it is live; every other value reads the published one.
			mapret = (Map<String, Object>) db.selectOne("select_preactivityinfo", map);
		} else {
			mapret = (Map<String, Object>) db.selectOne("select_activityinfo", map);
		}

		if (mapret == null) {
			return ServiceResponse.buildSuccess("活动不存在或者已经取消");
		}

		// 包含主题 - 检查限量
		String tpid = MapUtils.getString(mapret, "tpid", "0");
		// A tpid of "0", which is also the default when the column is missing, means no topic.
		// Topic limits are checked only when isYinzuo is false.
		if (!ConstantsUtils.isYinzuo() && !"0".equalsIgnoreCase(tpid)) {
			JSONObject topicLimitInfo = activityTopicService.getTopicLimitInfo(session.getEnt_id(), tpid);
			int custlimit = getParamWithCheck(topicLimitInfo, "custlimit", false, 0);
			int custlimit_day = getParamWithCheck(topicLimitInfo, "custlimit_day", false, 0);
			if (custlimit > 0) {
				long custUseLimit = activityTopicService.getCustTopicLimit(session.getEnt_id(), tpid, ls_cid, null,
						false);
				// When the total topic limit is reached, status becomes "03". The daily check runs
				// afterwards, so if both limits are reached the daily "04" overwrites "03". A
				// limit of 0 disables its check.
				if (custlimit <= custUseLimit) {
					mapret.put("status", "03");
					mapret.put("status_desc", "用户已达活动上限");
				}
			}
			if (custlimit_day > 0) {
				long custUseLimit_day = activityTopicService.getCustTopicLimit(session.getEnt_id(), tpid, ls_cid, null,
						true);
				if (custlimit_day <= custUseLimit_day) {
					mapret.put("status", "04");
					mapret.put("status_desc", "用户已达当日活动上限");
				}
			}
		}

		// 转换活动日周限制
		mapret.put("event_week", activityExeService.getWeekDesc(mapret.get("week_rang").toString()));

		Map<String, Object> checkret = null;
		// The definition is loaded through the shared cache-initialising lookup, called with the
		// same fixed arguments (2021, false) as every other lookup here, so all callers share the
		// same cache entry.
		ActivityDefBean actdef = activityDefService.getByEventIdAndInitJoinLimt(session.getEnt_id(),
				jsonparam.getLong("event_id"), 2021, false);

		// 执行缓存
		if (!StringUtils.isEmpty(jsonparam.get("cid"))) {
			// The per-user daily limit cache must be initialised before checkactivity reads it.
			// Only statuses "Y" and "N" are checked; for other statuses checkret stays null when
			// passed to createActRtn.
			activityJoinLimitService.initJoinLimitUserEveryDay(actdef, ls_cid, ls_channel_id, false);
			if (mapret.get("status").equals("Y") || mapret.get("status").equals("N")) {
				checkret = activityExeService.checkactivity(session, ls_channel_id, ls_cid, actdef, "info");
			}
			activityExeService.createActRtn(session.getEnt_id(), ls_cid, checkret, mapret, "info");
		}

		// 转换参数
		mapret = activityExeService.createActRtn(mapret, actdef);

		// 所有商超市场
		if (mapret.containsKey("event_type_code") && mapret.get("event_type_code").toString().equalsIgnoreCase("6")) {
			mapret.put("market_list", activityExeService.getEventMarketList(session, jsonparam.getLong("event_id")));
		}

		getLogger().info("parent_order_id = " + jsonparam.getString("parent_order_id"));

		// 团购参数 传订单号 不需要传活动号 通过订单编号查询最新拼团情况
		// 不传订单编号 又是拼团活动 状态为G时 查询 拼团活动活动id对应的拼团情况
		if (jsonparam.getString("parent_order_id") != null) {
			// A positive parent_order_id returns the main group of that group-buy order. When the
			// key is absent and the activity needs more than zero participants, open groups in
			// state "G" are listed instead.
			long parent_order_id = Long.parseLong(jsonparam.getString("parent_order_id") + "");
			if (parent_order_id > 0) {
				mapret.put("last_assemble", activityAssembleOrderService.listAssembleMainGroup(parent_order_id, actdef));
			}
		} else {
			if (actdef.getAssemble_num() > 0) {
				mapret.put("last_assemble", activityAssembleOrderService.listAssembleByGroup("G", actdef));
			}
		}

		// 返回用户剩余参与次数
		if (!StringUtils.isEmpty(jsonparam.get("cid"))) {
			// Remaining join count for today, computed from the cache state initialised above.
			mapret.put("cust_rest_num",
					activityJoinLimitService.checkJoinLimitActiviyToday(actdef, ls_cid));
		}
		return ServiceResponse.buildSuccess(mapret);
	}

	/**
	 * 获取活动分类
	 */
	public ServiceResponse getcategories(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 参数是否完全验证
		activityArgsService.checkArgs(session, jsonparam);

		if (StringUtils.isEmpty(jsonparam.get("channel_id"))) {
			throw new ServiceException("10000", "{0} is NULL ",
					new Object[] { "channel_id" });
		}
		if (StringUtils.isEmpty(jsonparam.get("groupid"))) {
			jsonparam.put("groupid", "00");
		}
		jsonparam.put("status", "Y");
		jsonparam.put("ent_id", session.getEnt_id());
		StringBuffer total = new StringBuffer();

		if (!jsonparam.containsKey("fields")) {
			jsonparam.put("fields", "groupid,category_code,category_name"); // 默认查询字段
		}
		if (!jsonparam.containsKey("order_field")) {
			jsonparam.put("order_field", "category_code");
		}

		List<Map<String, Object>> list = doSearchForMap(jsonparam, ActivityCategoryDefBean.class, total);

		JSONObject respdata = new JSONObject();
		// total_results is the size of the returned list, not the value collected in total.
		respdata.put("total_results", list.size());
		respdata.put("category", list);

		return ServiceResponse.buildSuccess(respdata);
	}

	/**
	 * 按状态统计活动数量 参数说明 channel_id,cid(如果传cid判断会员)
	 */
	public ServiceResponse getnumgroupbystatus(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 参数是否完全验证
		activityArgsService.checkArgs(session, jsonparam);

		// channel_id is mandatory. A cid adds member type and label filters so the counts reflect
		// what that member can see.
		if (StringUtils.isEmpty(jsonparam.get("channel_id"))) {
			throw new ServiceException("10000", "{0} is NULL ",
					new Object[] { "channel_id" });
		}

		// 调用SQL查询数据
		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();

		Map<String, Object> map = new HashMapCase();
		map.put("ent_id", session.getEnt_id());
		map.put("channel_id", jsonparam.getString("channel_id"));
		if (!StringUtils.isEmpty(jsonparam.get("cid"))) {
			String ls_cid = jsonparam.getString("cid");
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
	 * 供getlist和getlistoffline公共处理部分
	 */
	public ServiceResponse dogetlist(ServiceSession session, JSONObject jsonparam, String op) throws Exception {

		long start_time = System.currentTimeMillis();
		String ls_channel_id = null;
		String ls_cid = null;
		Map<String, Object> map = new HashMapCase();
		map.put("ent_id", session.getEnt_id());

		// A missing channel_id becomes "%", which is passed on both as the query filter and as the
		// channel for cache and limit checks.
		if (!StringUtils.isEmpty(jsonparam.get("channel_id"))) {
			ls_channel_id = jsonparam.getString("channel_id");
		} else {
			// 默认为%
			ls_channel_id = "%";
		}

		map.put("channel_id", ls_channel_id);

		// 会员类型
		if (!StringUtils.isEmpty(jsonparam.get("cid"))) {

			ls_cid = jsonparam.getString("cid");
			map.put("cid", ls_cid);
			map.put("label", "('')");

			// 会员类型可以传多个(全员(%)、元祖(HALL))
			JSONArray types = new JSONArray();
			// The member type list always starts with the caller's ctype, which may be null, then
			// "%" and "HALL", then either the cid's groups or, on the isYinzuo path, the
			// consumers_grps from checkCustomer.
			types.add(jsonparam.getString("ctype"));
			types.add("%");
			types.add("HALL");
			if (!ConstantsUtils.isYinzuo()) {
				types.addAll(acs.doGetCidGroup(session, session.getEnt_id(), ls_cid));
			}

			// 限制会员类型
			if (ConstantsUtils.isYinzuo()) {
				JSONObject json = activityExeService.checkCustomer(session, jsonparam);
				if (json.containsKey("consumers_grps") && json.get("consumers_grps") instanceof JSONArray) {
					JSONArray jsonArray = json.getJSONArray("consumers_grps");
					if (jsonArray != null) {
						types.addAll(jsonArray);
					}
				}
			}
			map.put("type", types);
		}

		if (!StringUtils.isEmpty(jsonparam.get("market"))) {
			// Comma-separated inputs such as market, display_code, category_code, event_type_code,
			// merchant and gift_cate_code are split into arrays for the query. For example, "A,B"
			// becomes ["A","B"].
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

		if (!ConstantsUtils.isYinzuo()) {
			map.put("point_sort", getParamWithCheck(jsonparam, "point_sort", false, ""));
		}

		// 评分
		if (!StringUtils.isEmpty(jsonparam.get("point_range_sta"))) {
			map.put("point_min", jsonparam.getString("point_range_sta"));
		}
		if (!StringUtils.isEmpty(jsonparam.get("point_range_end"))) {
			map.put("point_max", jsonparam.getString("point_range_end"));
		}

		// 主题tpid
		if (!StringUtils.isEmpty(jsonparam.get("tpid"))) {
			map.put("tpid", jsonparam.getString("tpid"));
		}

		if (!StringUtils.isEmpty(jsonparam.get("gift_cate_code"))) {
			map.put("gift_cates", jsonparam.getString("gift_cate_code").split(","));
		}

		if (!StringUtils.isEmpty(jsonparam.get("coupontype"))) {
			// Builds a quoted list fragment: "A,B" becomes "'A','B'" and a single "A" becomes
			// "'A'".
			String[] coupons = jsonparam.getString("coupontype").split(",");
			StringBuffer coupontype = new StringBuffer();
			for (int i = 0; i < coupons.length; i++) {
				coupontype.append(coupons[i]);
				if (i != coupons.length - 1) {
					coupontype.append("','");
				}
			}
			map.put("coupontype", "'" + coupontype.toString() + "'");
		}

		// 搜索关键字,传参入口
		String searchkey = getParamWithCheck(jsonparam, "searchkey", false, "");
		if (!StringUtils.isEmpty(searchkey)) {
			// checkSearchKey is given the query map itself, so any search conditions it derives
			// travel with the map into the query.
			activityExeService.checkSearchKey(session.getEnt_id(), searchkey, map);
		}

		// 排序字段 按照传入规则order by
		if (!StringUtils.isEmpty(jsonparam.get("order_fields"))) {
			// An explicit order_fields wins. With a merchant and no ordering given, rows are
			// sorted by event_exp_date descending.
			map.put("order_fields", jsonparam.getString("order_fields"));
		} else if (!StringUtils.isEmpty(jsonparam.get("merchant"))) {
			// 商户下的列表结束时间失效在上
			map.put("order_fields", "event_exp_date desc");
		}

		// 分页条件
		int pageno = -1;
		int pagesize = 40;

		if (jsonparam.containsKey("page_no") && StringUtils.isEmpty(jsonparam.get("page_no")) == false) {
			pageno = jsonparam.getInteger("page_no");
			if (pageno <= 0) {
				pageno = 1;
			}
			jsonparam.remove("page_no");
		}

		if (jsonparam.containsKey("page_size") && StringUtils.isEmpty(jsonparam.get("page_size")) == false) {
			pagesize = jsonparam.getInteger("page_size");
			if (pagesize <= 0) {
				pagesize = 40;
			}
			// page_size is clamped to the range 1 to 1000, and values of zero or less fall back to
			// 40. Passing only page_size forces page 1.
			if (pagesize > 1000) {
				pagesize = 1000;
			}
			jsonparam.remove("page_size");

			if (pageno <= 0) {
				pageno = 1;
			}
		}

		RowBounds rowBounds = null;
		if (pageno >= 1) {
			// Example: page_no 2 and page_size 30 give RowBounds(offset 30, limit 30).
			rowBounds = new RowBounds((pageno - 1) * pagesize, pagesize);
		}

		// 前置点载商品
		List<Long> showSoldOutList = new ArrayList<Long>();
		if (!ConstantsUtils.isYinzuo()) {
			// The "sold" list holds the event ids allowed to appear even when sold out. It is used
			// by the display_code "01" filter below and stays empty when isYinzuo is true.
			Map<String, List<Long>> res = activityTopicService.getPopPublishDef(session, session.getEnt_id(),
					DataUtils.getJsonData(jsonparam, "event_type_code", false, ""));
			if (res != null && res.containsKey("sold")) {
				showSoldOutList = res.get("sold");
			}
		}

		StringBuffer total = new StringBuffer();
		JSONObject json = new JSONObject();

		ServiceLogs.debuglog(session, "info", "select_activitylist_sta", start_time);
		start_time = System.currentTimeMillis();
		List<Map<String, Object>> list = null;
		if (op.equals("offline")) {
			// offline走on/offline的视图即可;
			list = activityExeService.doQuery("select_activityofflinelist", map, rowBounds, total);
		} else {
			// The weekday number from DateUtils is remapped before querying: 1 becomes 0 and any
			// other value n becomes 2n−1, so 3 becomes 5.
			long week = DateUtils.getDayOfWeek(new Date());
			if (week == 1) {
				week = 0;
			} else {
				week = week + week - 1;
			}
			map.put("week", week);
			list = activityExeService.doQuery("select_activitylist", map, rowBounds, total);
		}
		ServiceLogs.debuglog(session, "info", "查询活动列表：" + String.valueOf(list.size()) + "条", start_time);
		start_time = System.currentTimeMillis();

		// 此处执行缓存
		if (!StringUtils.isEmpty(ls_cid)) {
			// 会员cid不为空有加载作用
			List<Long> evt_ids = new ArrayList<Long>();
			for (int i = 0; i < list.size(); i++) {
				if (("Y".equalsIgnoreCase(MapUtils.getString(list.get(i), "status")) || "N"
						.equalsIgnoreCase(MapUtils.getString(list.get(i), "status")))) {
					if (MapUtils.getInteger(list.get(i), "custlimit", 0) > 0 || MapUtils.getInteger(list.get(i), "custlimit_day",
							0) > 0) {
						evt_ids.add(MapUtils.getLong(list.get(i), "event_id"));
					}
				}
			}
			if (evt_ids != null && evt_ids.size() > 0) {
				activityExeService.getallcustgrabnum(session.getEnt_id(), ls_cid, evt_ids, ls_channel_id);
			}
		}

		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> actinfo = list.get(i);
			Map<String, Object> checkret = null;

			// Each row loads its definition through the cached lookup. Rows without a definition,
			// or with a status other than Y or N, skip the limit check and get a null checkret.
			ActivityDefBean actdef = activityDefService.getByEventIdAndInitJoinLimt(session.getEnt_id(),
					Long.parseLong(actinfo.get("event_id") + ""), 2021, false);
			if (actdef != null && (list.get(i).get("status").equals("Y") || list.get(i).get("status").equals("N"))) {
				// 初始化缓存(Cid为空 不会影响数据显示)
				activityJoinLimitService.initJoinLimitUserEveryDay(actdef, ls_cid, ls_channel_id, true);
				checkret = activityExeService.checkactivity(session, ls_channel_id, ls_cid, actdef, "list");
				// The remaining and grabbed counts, both daily and in total, come from the
				// definition after checkactivity has updated it.
				actinfo.put("restnum_day", actdef.getRestnum_day());
				actinfo.put("grabbednum_day", actdef.getGrabbednum_day());
				actinfo.put("grabbednum", actdef.getGrabbednum());
				actinfo.put("restnum", actdef.getRestnum());
			}

			activityExeService.createActRtn(session.getEnt_id(), ls_cid, checkret, actinfo, "list");

			if (actdef != null) {
				// 活动转化
				actinfo = activityExeService.createActRtn(actinfo, actdef);
				actinfo.put("assemble_num", actdef.getAssemble_num());
				// 是否为新活动1:老活动 2:拼团types活动
				actinfo.put("assemble_type",
						actdef.getAssemble_type() == null ? Character.valueOf('1') : actdef.getAssemble_type());
			}

			if (!ConstantsUtils.isYinzuo()) {
				// 对前置点菜的商品的列表做过滤处理
				if (!StringUtils.isEmpty(jsonparam.get("display_code"))) {
					String[] field = jsonparam.getString("display_code").split(",");
					// With display_code exactly "01" and a status of "O" or "01", a row is dropped
					// unless its event id is in the sold-out allow list. event_id must be a String
					// here because of the cast.
					if (field.length == 1 && "01".equals(field[0])
							&& ("O".equals(actinfo.get("status")) || "01".equals(actinfo.get("status")))) {
						// 售罄权限
						// 在不是售罄权限内 或 即不是售罄也不是售罄权限
						if (!showSoldOutList.contains(Long.parseLong((String) actinfo.get("event_id")))) {
							// After list.remove(i), the next row moves into slot i, so i-- makes
							// the loop look at it next.
							list.remove(i);
							i--;
							continue;
						}
					}
				} else if (jsonparam.containsKey("event_type_code")
						&& jsonparam.getString("event_type_code").indexOf("6") > -1) {
					if ("O".equals(actinfo.get("status"))) {
						// 超市 不显示售罄
						list.remove(i);
						i--;
						continue;
					}
				}
			}
		}

		ServiceLogs.debuglog(session, "info", "执行缓存后", start_time);
		start_time = System.currentTimeMillis();

		if (!StringUtils.isEmpty(ls_cid)) {
			// 主题限量
			Map<String, List<Map<String, Object>>> tpid_list = new HashMap<String, List<Map<String, Object>>>();

			for (int i = 0; i < list.size(); i++) {
				String tpid = MapUtils.getString(list.get(i), "tpid", "N/A");
				if (!"N/A".equalsIgnoreCase(tpid)) {
					if (tpid_list.containsKey(tpid)) {
						tpid_list.get(tpid).add(list.get(i));
					} else {
						List<Map<String, Object>> tpids = new ArrayList<Map<String, Object>>();
						tpids.add(list.get(i));
						tpid_list.put(tpid, tpids);
					}
				}
			}
			if (tpid_list != null) {
				for (Map.Entry<String, List<Map<String, Object>>> entry : tpid_list.entrySet()) {
					JSONObject limitConf = activityTopicService.getTopicLimitInfo(session.getEnt_id(),
							entry.getKey());
					int custlimit = getParamWithCheck(limitConf, "custlimit", false, 0);
					int custlimit_day = getParamWithCheck(limitConf, "custlimit_day", false, 0);

					if (custlimit > 0) {
						long custUseLimit = activityTopicService.getCustTopicLimit(session.getEnt_id(),
								entry.getKey(), ls_cid, null, false);
						// Once the total topic limit is reached, every row of that topic gets
						// status "03" and the daily check is skipped. The daily limit also sets
						// "03" here, unlike getinfo, which uses "04".
						if (custlimit <= custUseLimit) {
							for (Map<String, Object> actinfo : entry.getValue()) {
								actinfo.put("status", "03");
							}
							continue;
						}
					}
					if (custlimit_day > 0) {
						long custUseLimit_day = activityTopicService.getCustTopicLimit(session.getEnt_id(),
								entry.getKey(), ls_cid, null, true);
						if (custlimit_day <= custUseLimit_day) {
							for (Map<String, Object> actinfo : entry.getValue()) {
								actinfo.put("status", "03");
							}
						}
					}
				}
			}
		}

		ServiceLogs.debuglog(session, "info", "检查主题限量完毕", start_time);

		start_time = System.currentTimeMillis();

		json.put("datalist", list);
		// total stays empty when doQuery adds nothing, so "0" is reported in that case.
		if (total.length() > 0) {
			json.put("total_results", total.toString());
		} else {
			json.put("total_results", "0");
		}

		return ServiceResponse.buildSuccess(json);
	}

	/**
	 * 购买获取优惠券 参数说明 channel_id,cid,event_id 返回：coupontype,remark
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	@CheckRepeatAnnotation(KeyArgIndex = 1, KeyName = "cid,event_id,channel_id")
	public ServiceResponse obtaincoupon(ServiceSession session, JSONObject jsonparam) throws Exception {

		// Both checks are forced to "N" before the arguments are built, and the change persists in
		// the shared component fields.
		is_check_customer_flag = "N";
		is_check_customer = "N";

		// 参数是否完全验证
		activityArgsService.checkArgs(session, jsonparam);

		// 创建 activity Grab CouponArgs
		ActivityGrabCouponArgs activityGrabCouponArgs = activityArgsService.createActivityGrabCouponArgs(session,
				jsonparam, is_check_customer, is_check_customer_flag);
		String ls_channel_id = activityGrabCouponArgs.getLs_channel_id();
		String ls_cid = activityGrabCouponArgs.getLs_cid();
		String ls_label = activityGrabCouponArgs.getLs_label();
		String ls_custtype = activityGrabCouponArgs.getLs_custtype();
		long ll_num = activityGrabCouponArgs.getLl_num();
		String event_id = activityGrabCouponArgs.getEvent_id();

		ActivityShowChannelBean activityshowchannel = activityExeService.getActivityShowChannel(session, event_id,
				ls_channel_id);
		// The activity must be shown on the requesting channel and must exist. Only event type
		// codes "2" and "3" may grab coupons.
		if (StringUtils.isEmpty(activityshowchannel)) {
			throw new ServiceException("10000", "不符合活动条件");
		}

		ActivityDefBean activity = activityDefService.getByEventIdAndInitJoinLimt(session.getEnt_id(),
				jsonparam.getLong("event_id"), 2021, false);
		if (StringUtils.isEmpty(activity)) {
			throw new ServiceException("10000", "不符合活动条件");
		}
		if (!activity.getEvent_type_code().equals("2") && !activity.getEvent_type_code().equals("3")) {
			throw new ServiceException("10000", "活动类型不匹配");
		}

		// 初始化限量
		activityJoinLimitService.initJoinLimitUserEveryDay(activity, ls_cid, ls_channel_id, false);
		// 如果达到上限 根据活动不同 抛出不同异常
		Map<String, Object> check = activityExeService.checkactivity(session, ls_channel_id, ls_cid, ll_num, activity,
				"obtaincoupon", false);
		if (!check.get("code").toString().equalsIgnoreCase("Y")) {
			throw new ServiceException("10000", check.get("des").toString());
		}

		// 调用存储orders表
		ActivityOrdersBean orders = activityOrderService.createOrder(session.getEnt_id(), ls_cid,
				activityGrabCouponArgs.getLs_custtype(), ll_num, activity, jsonparam);
		activityOrderService.insertOrder(orders);

		JSONObject jsonaccnt = activityDefService.grabCouponJson(activity, ls_channel_id, ls_cid, jsonparam);
		JSONObject accnt_response = activityDefService.grabCoupon(session, activity, jsonaccnt, ls_cid);

		// Once grabCoupon has returned, failures in stock update, order status update or the cut
		// log are logged and swallowed, so the caller still gets the grab response.
		try {
			// 管理缓存 -- 保存数据
			activityJoinLimitService.tabToUpdateStock(activity, ll_num);

			// 获得券后 更新orders状态
			activityOrderService.uptOrderStatus(session.getEnt_id(), orders.getChannel_id(),
					String.valueOf(orders.getPh_key()), orders.getOrder_status(), "Y", activity.getEvent_id());

			// 记录活动勾兑接口日志
			activityDefService.activityCutLog(session, activity, jsonaccnt, ls_channel_id, ls_cid, ls_custtype);

		} catch (Exception e) {
			ServiceLogs.debuglog(this.getClass().getSimpleName() + "obtaincoupon",
					"获取券完成 但是存订单或者日志出错order=" + JSON.toJSONString(orders), new Date().getTime());
			e.printStackTrace();
		}

		return ServiceResponse.buildSuccess(accnt_response);
	}

	/**
	 * 商户端可取消活动 参数说明：merchant 返回：当前进行中的有效时间比较早的一条活动信息
	 */
	public ServiceResponse getmerchantvalidactivity(ServiceSession session, JSONObject jsonparam) throws Exception {
		// today is formatted to the second, so the query compares against the current moment
		// rather than the calendar date.
		DateFormat sdfl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// 参数是否完全验证
		activityArgsService.checkArgs(session, jsonparam);

		// 参数为空验证
		if (StringUtils.isEmpty(jsonparam.get("merchant"))) {
			throw new ServiceException("10000", "{0} is NULL ",
					new Object[] { "merchant" });
		}

		Map<String, Object> map = new HashMapCase();
		map.put("ent_id", session.getEnt_id());
		map.put("merchant", jsonparam.getString("merchant"));
		map.put("today", sdfl.format(new Date()));

		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		Map<String, Object> mapret = (Map<String, Object>) db.selectOne("select_merchantvalidactivity", map);

		return ServiceResponse.buildSuccess(mapret);
	}

	/**
	 * Returns null rather than a response object.
	 */
	public ServiceResponse disposedeal(ServiceSession session, JSONObject jsonparam) throws Exception {
		return null;
	}

	/**
	 * 下架活动
	 */
	@SuppressWarnings("unchecked")
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse stopactivity(ServiceSession session, JSONObject jsonparam) {
		// 活动号不允许为空
		if (StringUtils.isEmpty(jsonparam.get("eventid"))) {
			return ServiceResponse.buildFailure(session, "10000", "{0} 不能为空",
					new Object[] { "活动号不能为空!" });
		}

		String eventid = jsonparam.getString("eventid");
		String status = "O";

		if (!StringUtils.isEmpty(jsonparam.get("status"))) {
			status = jsonparam.get("status").toString();
		}

		Map<String, Object> para = new HashMap<String, Object>();
		para.put("ent_id", session.getEnt_id());
		para.put("event_id", eventid);
		para.put("status", status);

		FMybatisTemplate storage = getStorageOperations(FMybatisTemplate.class);
		// 调用SQL更新数据
		SqlSessionTemplate db = storage.getSqlSessionTemplate();
		db.update("upt_stopactivity", para);

		return ServiceResponse.buildSuccess("OK");
	}

	/**
	 * 活动码激活代金券
	 */
	public ServiceResponse activepackbg(ServiceSession session, JSONObject jsonparam) throws Exception {
		// order_no, channel_id, coupontype, group_id, event_id, num and cost_value are all
		// required. Only ServiceException is turned into a failure response; other exceptions
		// propagate to the caller.
		try {
			// 参数是否完全验证
			activityArgsService.checkArgs(session, jsonparam);

			// 参数为空验证
			if (StringUtils.isEmpty(jsonparam.get("order_no"))) {
				throw new ServiceException("10000", "{0} is NULL ",
						new Object[] { "order_no" });
			}

			if (StringUtils.isEmpty(jsonparam.get("channel_id"))) {
				throw new ServiceException("10000", "{0} is NULL ",
						new Object[] { "channel_id" });
			}

			if (StringUtils.isEmpty(jsonparam.get("coupontype"))) {
				throw new ServiceException("10000", "{0} is NULL ",
						new Object[] { "coupontype" });
			}

			if (StringUtils.isEmpty(jsonparam.get("group_id"))) {
				throw new ServiceException("10000", "{0} is NULL ",
						new Object[] { "group_id" });
			}

			if (StringUtils.isEmpty(jsonparam.get("event_id"))) {
				throw new ServiceException("10000", "{0} is NULL ",
						new Object[] { "event_id" });
			}

			if (StringUtils.isEmpty(jsonparam.get("num"))) {
				throw new ServiceException("10000", "{0} is NULL ",
						new Object[] { "num" });
			}

			if (StringUtils.isEmpty(jsonparam.get("cost_value"))) {
				throw new ServiceException("10000", "{0} is NULL ",
						new Object[] { "cost_value" });
			}

			JSONObject respdata = activityExeService.doactivepackbg(session, jsonparam);
			return ServiceResponse.buildSuccess(respdata);
		} catch (ServiceException ex) {
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}

	}

	/**
	 * 活动详情及参与会员类型 参数说明 cid,event_id,channel_id(cid必须,否则不会判断状态)
	 * 返回 qinfo：活动详情；activitycust：参与会员类型
	 */
	public ServiceResponse getinfobg(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 参数是否完全验证
		activityArgsService.checkArgs(session, jsonparam);

		JSONObject retObj = new JSONObject();
		// qinfo is whatever getinfo returns as data: the activity map, or a message string when
		// the member does not qualify or the activity is missing.
		retObj.put("qinfo", getinfo(session, jsonparam).getData());

		Map<String, Object> map = new HashMapCase();
		map.put("ent_id", session.getEnt_id());
		map.put("event_id", jsonparam.getLong("event_id"));

		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		// Lists the member types configured for the activity, keyed by event_id, which getinfo has
		// already required.
		List<Map<String, Object>> mapctype = db.selectList("select_activitycust", map);
		retObj.put("activitycust", mapctype);

		return ServiceResponse.buildSuccess(retObj);

	}

	// 验证活动是否有效，不验证其他
	/**
	 * 返回值： 成功 错误码0
	 */
	public ServiceResponse checkObtaincoupon(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 参数是否完全验证
		activityArgsService.checkArgs(session, jsonparam);

		// 判断会员类型，会员类型要传人
		String ls_custtype = getParamWithCheck(jsonparam, "ctype", true, "");
		// 活动号码要传入
		String event_id = getParamWithCheck(jsonparam, "event_id", true, "");
		// 传入券类型代码，验证正确
		String coupontype = getParamWithCheck(jsonparam, "coupontype", true, "");

		// channel_id 可缺省 默认 sys
		String ls_channel_id = getParamWithCheck(jsonparam, "channel_id", false, "sys");
		String ls_label = getParamWithCheck(jsonparam, "label", false, "%");
		String ls_cid = getParamWithCheck(jsonparam, "cid", false, "");

		// 只有有会员号的情况下判断 手机是否校验
		if (!StringUtils.isEmpty(jsonparam.get("cid"))) {
			// With a cid, jsonparam is replaced by the checkCustomer result, so isfl and later
			// reads such as num, channel_id and event_id come from that object. Without a cid,
			// isfl defaults to "Y" and the check passes.
			jsonparam = activityExeService.checkCustomer(session, jsonparam);
		}

		// 是否不为Y 抛错
		String isfl = getParamWithCheck(jsonparam, "isfl", false, "Y");
		if (!isfl.equalsIgnoreCase("Y")) {
			throw new ServiceException("10000",
					"没有绑定手机号或手机状态异常，请绑定手机号后重试！");
		}

		// 数量
		long ll_num = 1;
		if (!StringUtils.isEmpty(jsonparam.get("num"))) {
			ll_num = jsonparam.getLong("num");
		}

		if (ll_num <= 0) {
			throw new ServiceException("10000", "数量{0}错误  ",
					new Object[] { "num" });
		}

		FMybatisTemplate storage = null;

		// 验证参加对象是否正确
		if (!activityExeService.matchCust(session, ls_cid, ls_custtype, ls_label, ls_channel_id,
				event_id)) {
			throw new ServiceException("10000", "不符合活动条件");
		}

		ActivityShowChannelBean activityshowchannel = null;
		// The channel check only runs when channel_id was actually passed; the "sys" default is
		// not checked against the show channels.
		if (!StringUtils.isEmpty(jsonparam.get("channel_id"))) {
			activityshowchannel = activityExeService.getActivityShowChannel(session, event_id, ls_channel_id);
			if (StringUtils.isEmpty(activityshowchannel)) {
				throw new ServiceException("10000", "不符合活动条件");
			}
		}

		// 得到有效业务信息，这个根据活动号查询
		ActivityDefBean activity = activityDefService.getByEventIdAndInitJoinLimt(session.getEnt_id(),
				jsonparam.getLong("event_id"), 2021, false);
		// The activity's coupon type code must equal the coupontype passed in exactly.
		if (StringUtils.isEmpty(activity) || !activity.getCoupon_type_code().equals(coupontype)) {
			throw new ServiceException("10000", "不符合活动条件");
		}

		// 验证活动是否有效，看活动状态也对，券类型也对
		Map<String, Object> check;

		// Members are checked with checkactivity for the quantity; without a cid, checkactivitybg
		// checks the activity alone. Both abort on any code other than "Y".
		if (!StringUtils.isEmpty(jsonparam.get("cid"))) {
			check = activityExeService.checkactivity(session, ls_channel_id, ls_cid, ll_num, activity, "obtaincoupon",
					false);
			if (!check.get("code").toString().equalsIgnoreCase("Y")) {
				throw new ServiceException("10000", check.get("des").toString());
			}
		} else {
			check = activityExeService.checkactivitybg(session, ls_channel_id, ll_num, activity, "obtaincoupon");
			if (!check.get("code").toString().equalsIgnoreCase("Y")) {
				throw new ServiceException("10000", check.get("des").toString());
			}
		}

		return ServiceResponse.buildSuccess(null);

	}

	/**
	 * 计算活动排序 参数说明：活动号的排序信息 返回 无 受影响数据：活动表
	 */
	public ServiceResponse againsort(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (session == null)
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ",
					new Object[] { "session" });
		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ",
					new Object[] { "param" });
		if (!(jsonparam instanceof JSONObject)) {
			throw new ServiceException("10000", "{0} is not JSONObject ",
					new Object[] { "param in" });
		}

		SqlSessionTemplate db = getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		JSONArray orderlist = jsonparam.getJSONArray("orderlist");
		int size = orderlist.size();
		for (int i = 0; i < size; i++) {
			JSONObject row = orderlist.getJSONObject(i);

			Map<String, Object> map = new HashMapCase();
			map.put("ent_id", session.getEnt_id());
			// 权重*转化
			map.put("order_seq", size - row.getIntValue("order_seq"));
			map.put("event_id", row.get("event_id"));
			db.update("update_orderseqbyevent", map);
		}

		return ServiceResponse.buildSuccess("");

	}

	/**
	 * Diagnostic cache tool for one activity id and one or more cids. It flushes the in-memory
	 * activity cache, optionally deletes today's limit keys, and reports list lengths and
	 * primitive values; unless noflush is set, it reloads the definition and reports its limit
	 * fields.
	 */
	public ServiceResponse delJoinLimitOrFlush(ServiceSession session, JSONObject jsonparam) throws Exception {
		// 入参
		String id = jsonparam.getString("id");
		String cids = jsonparam.getString("cid");
		// ent_id defaults to "0", and this string is both embedded in key1 and parsed for the
		// reload below.
		String ent_id = jsonparam.getString("ent_id") == null ? "0" : jsonparam.getString("ent_id");

		// Any value for noUpdateDb, even an empty one, turns updateDb off; only the absence of the
		// key keeps it on.
		boolean updateDb = jsonparam.getString("noUpdateDb") == null;
		int del = jsonparam.getIntValue("del");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		Map<String, Object> map = new HashMapCase();
		String[] cs = null;
		// Several cids are separated by "#": "a#b" gives two passes. cid must be present, since
		// contains is called on it directly.
		if (cids.contains("#")) {
			cs = cids.split("#");
		} else {
			String cid = cids;
			cs = new String[] { cid };
		}

		// 刷新当前内存明显不相同的地方
		activityJoinLimitService.flushCacheActivity(updateDb);

		// Every key except key1 includes today's date as yyyy-MM-dd, so only today's cache entries
		// are touched.
		for (String cid : cs) {
			// 1基础配置 缓存
			String key1 = "ActivityDefBean_" + ent_id + "_" + id + "_2021_false";

			// 2锁
			String key2 = "lockEveryDayActivityDefBean_" + id + "_" + sdf.format(new Date());

			// 3-锁定客户当前缓存
			String key3 = "lockUserEveryDayActivityDefBean_" + id + "_" + sdf.format(new Date()) + "_" + cid;

			// 4会员当前缓存
			String key4 = "ActivityDefBean_" + id + "_" + sdf.format(new Date()) + "_" + cid;

			// 5活动总数量
			String key5 = "ActivityDefBean_" + id + "_" + sdf.format(new Date());

			// 6会员原限量
			String key6 = "ActivityDefBean_" + id + "_" + sdf.format(new Date()) + "_" + cid
					+ "_primitive";

			// 7活动总数
			String key7 = "ActivityDefBean_" + id + "_" + sdf.format(new Date()) + "_"
					+ "primitive";

			// del=1 removes keys one to six for each cid. key7 is only read for the report.
			if (del == 1) {
				activityCacheOperateService.delCacheByKey(key1);
				activityCacheOperateService.delCacheByKey(key2);
				activityCacheOperateService.delCacheByKey(key3);
				activityCacheOperateService.delCacheByKey(key4);
				activityCacheOperateService.delCacheByKey(key5);
				activityCacheOperateService.delCacheByKey(key6);
			}

			map.put("单人次数[" + cid + "]", activityCacheOperateService.llen(key4));
			map.put("单人原始次数[" + cid + "]", activityCacheOperateService.getObject(key6));
			// The activity-wide totals do not depend on cid, so they are recorded only on the
			// first pass.
			if (!map.containsKey("总次数活动")) {
				map.put("总次数活动", activityCacheOperateService.llen(key5));
				map.put("总次原始次数", activityCacheOperateService.getObject(key7));
			}

		}

		// Pattern deletes clear every user's lock key and every ActivityDefBean key for this id
		// and today, not only the cids passed in.
		if (del == 1) {
			String pattern = "lockUserEveryDayActivityDefBean_" + id + "_" + sdf.format(new Date()) + "_*";
			Set<String> set = activityCacheOperateService.keys(pattern);
			if (set != null && set.size() > 0) {
				for (String s : set) {
					activityCacheOperateService.delCacheByKey(s);
					getLogger().info(s + "被删除");
				}
			}

			pattern = "ActivityDefBean_" + id + "_" + sdf.format(new Date())
					+ "_*";
			set = activityCacheOperateService.keys(pattern);
			if (set != null && set.size() > 0) {
				for (String s : set) {
					activityCacheOperateService.delCacheByKey(s);
					getLogger().info(s + "被删除");
				}
			}

		}
		if (!jsonparam.containsKey("noflush")) {
			// Reloading through the cached lookup rebuilds the definition after deletion. id must
			// be numeric for Long.parseLong.
			ActivityDefBean ad = activityDefService.getByEventIdAndInitJoinLimt(Long.parseLong(ent_id),
					Long.parseLong(id), 2021, false);

			if (ad != null) {
				Map<String, Object> mapAd = new HashMapCase();
				mapAd.put("总张数限量", ad.getTotnum());
				mapAd.put("总张数每天限量", ad.getTotnum_day());
				mapAd.put("单人限量每天", ad.getCustlimit_day());
				mapAd.put("单人总限量", ad.getCustlimit());
				mapAd.put("已抢张数", ad.getGrabbednum());
				mapAd.put("今天已抢张数", ad.getGrabbednum_day());
				mapAd.put("今天剩余张数", ad.getRestnum_day());
				mapAd.put("总剩余张数", ad.getRestnum());

				map.put("限量详情", mapAd);

				// 展示完整结构
				map.put("class", JSON.toJSON(ad));

			}
		}

		return ServiceResponse.buildSuccess(map);
	}

	/**
	 * Clears today's limit cache for every definition of the enterprise, one at a time, through
	 * delJoinLimitOrFlush with del=1, a placeholder cid "1" and noflush set, so no definition is
	 * reloaded. Each call's report is discarded and an empty map is returned; a missing ent_id
	 * becomes 0.
	 */
	public ServiceResponse delJoinLimitByEntId(ServiceSession session, JSONObject jsonparam) throws Exception {
		long entId = jsonparam.getLong("ent_id") == null ? 0 : jsonparam.getLong("ent_id");
		Map<String, Object> map = new HashMapCase();
		List<ActivityDefBean> list = activityDefService.listActivityDefBean(entId, 2021);
		for (ActivityDefBean a : list) {
			session = new ServiceSession();
			session.setEnt_id(entId);
			jsonparam = new JSONObject();
			jsonparam.put("id", a.getEvent_id());
			jsonparam.put("ent_id", a.getEnt_id());
			jsonparam.put("del", 1);
			jsonparam.put("cid", "1");
			jsonparam.put("noflush", "1");
			delJoinLimitOrFlush(session, jsonparam);
		}

		return ServiceResponse.buildSuccess(map);
	}
}
