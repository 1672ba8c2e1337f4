/*
 * Declares the operations that run an activity: week and date calculation, customer matching,
 * activity checks, stock updates, cut logs, market and corp lookups, and the order flow through
 * executeActivity. Most methods take the ServiceSession, and several answer untyped Map<String,
 * Object> or fastjson values. executeActivity takes the same four values as the AActivityArain
 * constructor (session, activity, orders, create-order arguments) and answers a ServiceResponse.
 */
package com.calnotor.omp.activityRefactor.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omc.accnt.AccountLogBean;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;
import com.calnotor.omp.activity.entity.ActivityShowChannelBean;
import com.calnotor.omp.activityRefactor.dto.ActivityCreateOrderArgs;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;

/**
 * Activity execution: customer and activity checks, stock and the order flow.
 */
public interface IActivityExeService {

	String getWeekDesc(String week_range);

	ActivityDefBean castToActivityDef(Map<String, Object> data);

	/**
	 * This createActRtn overload answers a map built from actinfo and the activity definition.
	 */
	Map<String, Object> createActRtn(Map<String, Object> actinfo, ActivityDefBean actdef) throws Exception;

	/**
	 * This createActRtn overload returns nothing, takes a checkret map and an op string, and
	 * declares only ParseException.
	 */
	void createActRtn(long ent_id, String cid, Map<String, Object> checkret, Map<String, Object> actinfo, String op) throws ParseException;

	void checkSearchKey(long ent_id, String searchkey, Map<String, Object> map);

	/**
	 * RowBounds is MyBatis paging (offset and limit). total is a mutable StringBuffer, so the
	 * method can write a value back through it as well as returning the rows.
	 */
	List<Map<String, Object>> doQuery(String queryid, Object param, RowBounds rowBounds, StringBuffer total);

	boolean matchCust(ServiceSession session, String cid, String ctype, String label, String channel_id, String event_id) throws Exception;

	ActivityShowChannelBean getActivityShowChannel(ServiceSession session, String event_id, String channel_id);

	JSONObject doactivepackbg(ServiceSession session, JSONObject jsonparam) throws Exception;

	/**
	 * Takes a num quantity and an optype but, unlike checkactivity, no cid.
	 */
	Map<String, Object> checkactivitybg(ServiceSession session, String channel_id, long num, ActivityDefBean activity, String optype) throws Exception;

	JSONObject checkCustomer(ServiceSession session, JSONObject jsonparam) throws Exception;

	Map<String, String> getMarketList(ServiceSession session, JSONObject jsonparam) throws Exception;

	JSONArray getEventMarketList(ServiceSession session, long event_id);

	void senddeal(ServiceSession session, String urlkey, String url, JSONObject jsonparam) throws Exception;

	void insertactivitycutlog(ActivityDefBean activity, ServiceSession session, JSONObject jsonparam) throws Exception;

	/**
	 * uptactivitynum and doUptactivitynum have the same parameters and both answer a long.
	 */
	long uptactivitynum(ServiceSession session, ActivityDefBean activity, long num) throws Exception;

	long doUptactivitynum(ServiceSession session, ActivityDefBean activity, long num) throws Exception;

	/**
	 * This checkactivity overload takes no quantity.
	 */
	Map<String, Object> checkactivity(ServiceSession session, String channel_id, String cid, ActivityDefBean activity, String optype) throws Exception;

	/**
	 * This checkactivity overload adds a num quantity and an onlyCheck flag.
	 */
	Map<String, Object> checkactivity(ServiceSession session, String channel_id, String cid, long num, ActivityDefBean activity, String optype2, boolean onlyCheck) throws Exception;

	Map<String, Object> geteventcustgrabnum(long entId, String cid, long event_id, String channel_id) throws Exception;

	void getallcustgrabnum(long entId, String cid, List<Long> event_ids, String channel_id) throws Exception;

	/**
	 * Each bound is split into a Date and a time-of-day string; week_rang is a string, and the
	 * result is a String.
	 */
	String getstartdate(Date eff_date, String eff_time, Date exp_date, String exp_time, String week_rang) throws Exception;

	/**
	 * Unlike getstartdate, it takes no time strings and answers a Date.
	 */
	Date getnextdate(Date s_date, Date e_date, String week_rang) throws Exception;

	ServiceResponse executeActivity(ServiceSession session, ActivityDefBean activity, ActivityOrdersBean orders, ActivityCreateOrderArgs activityCreateOrderArgs) throws Exception;

	/**
	 * orderlist is declared as ArrayList, so a caller holding another List implementation must
	 * copy it into an ArrayList first.
	 */
	String updatestockbatch(ServiceSession session, JSONObject reversePoint, ArrayList<ActivityOrdersBean> orderlist, long lockqty, String transid, String billno) throws Exception;

	JSONObject subPointLog(ServiceSession session, String channel_id, AccountLogBean log) throws Exception;

	/**
	 * getActivityOrderMktid and getCorpByMktid both take a faultval string as their last argument
	 * and answer a String.
	 */
	String getActivityOrderMktid(long ent_id, long event_id, String location_mktid, String faultval) throws Exception;

	String getCorpByMktid(long ent_id, String mktid, String faultval) throws Exception;

	String getmktname(long ent_id, String mktid) throws Exception;
}
