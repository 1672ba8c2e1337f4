/*
 * Manages an enterprise's marketing activities: it creates activity definitions with their market,
 * channel, customer and merchant rows, cancels them, moves their dates, tops up coupon quantities,
 * and publishes or previews how an activity is shown on each channel. The public entry methods
 * check the session and the JSON parameters, then hand off to the do* methods. Those methods get
 * an FMybatisTemplate from getStorageOperations, build Criteria/Query/Update objects and insert or
 * update bean records, releasing the storage in a finally block. Every record is scoped by the
 * session's ent_id and stamped with lastmodby, lastmodby_name, tmdd (epoch seconds) and nsta: new
 * rows get 2021 and replaced rows are updated to 2022, while preview rows are physically deleted
 * and reinserted. NewExchangeActivity, UpdateIssueChannel and cancelActivity loop over arrays and
 * call the single-item entry points.
 */
package com.calnotor.omp.activity.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.activity.entity.ActivityCategoryBean;
import com.calnotor.omp.activity.entity.ActivityChannelBean;
import com.calnotor.omp.activity.entity.ActivityCustBean;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityDisplayPosBean;
import com.calnotor.omp.activity.entity.ActivityMarketBean;
import com.calnotor.omp.activity.entity.ActivityMerchantBean;
import com.calnotor.omp.activity.entity.ActivityShowBean;
import com.calnotor.omp.activity.entity.ActivityShowChannelBean;
import com.calnotor.omp.activity.entity.DisplayPositionBean;
import com.calnotor.omp.activity.entity.PreActivityCategoryBean;
import com.calnotor.omp.activity.entity.PreActivityDisplayPosBean;
import com.calnotor.omp.activity.entity.PreActivityShowBean;
import com.calnotor.omp.activity.entity.PreActivityShowChannelBean;
import com.calnotor.omp.activity.intf.ActivityService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

public class ActivityImpl extends BasicComponent implements ActivityService {

	/**
	 * Shared date-only and date-time patterns. The methods that parse dates clone them into local
	 * copies first, because SimpleDateFormat keeps mutable parse state and one instance is not
	 * thread-safe across concurrent calls on this component.
	 */
	private static DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private static DateFormat sdfl = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private long cachenum = 20;

	/**
	 * Marks one activity cancelled. A null session or an empty parameter object returns a failure
	 * response, but a missing event_id throws ServiceException, so callers must handle both
	 * outcomes. On success the JSON reply from doCancel is wrapped with buildSuccess.
	 */
	@Override
	public ServiceResponse cancel(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (session == null)
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "session" });

		// Spring's StringUtils.isEmpty(Object) is true for null or an empty string, so an absent
		// key and a key holding "" are both rejected. Every required-field test below works the
		// same way.
		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "param" });
		if (!(jsonparam instanceof JSONObject))
			throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] { "param in" });
		if (StringUtils.isEmpty(jsonparam.get("event_id")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "event_id" });
		return ServiceResponse.buildSuccess(doCancel(session, jsonparam));
	}

	/**
	 * Moves an activity's start and end dates. It needs event_id and both new dates; the optional
	 * event_eff_time and event_exp_time are read later in doDelay, and the remaining date rules
	 * (not already expired, end not before today) are enforced there.
	 */
	@Override
	public ServiceResponse delay(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (session == null)
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "session" });

		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "param" });
		if (!(jsonparam instanceof JSONObject))
			throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] { "param in" });
		if (StringUtils.isEmpty(jsonparam.get("event_id")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "event_id" });
		if (StringUtils.isEmpty(jsonparam.get("event_eff_date")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "event_eff_date" });
		if (StringUtils.isEmpty(jsonparam.get("event_exp_date")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "event_exp_date" });
		return ServiceResponse.buildSuccess(doDelay(session, jsonparam));
	}

	@Override
	public ServiceResponse ontime(ServiceSession session, JSONObject jsonparam) throws Exception {
		return null;
	}

	/**
	 * Creates an activity. The fields checked first are required for every activity type. The
	 * coupon-related fields are checked only for other types, and the result of doNewActivity is
	 * returned as it is, because that method builds its own ServiceResponse.
	 */
	@Override
	public ServiceResponse newactivity(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (session == null)
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "session" });

		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "param" });
		if (!(jsonparam instanceof JSONObject))
			throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] { "param in" });
		if (StringUtils.isEmpty(jsonparam.get("event_eff_date")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "event_eff_date" });
		if (StringUtils.isEmpty(jsonparam.get("event_exp_date")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "event_exp_date" });
		if (StringUtils.isEmpty(jsonparam.get("billno")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "billno" });
		if (StringUtils.isEmpty(jsonparam.get("moduleid")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "moduleid" });
		if (StringUtils.isEmpty(jsonparam.get("event_type_code")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "event_type_code" });
		if (StringUtils.isEmpty(jsonparam.get("event_type_name")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "event_type_name" });
		if (StringUtils.isEmpty(jsonparam.get("coupon_type_code")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "coupon_type_code" });
		if (StringUtils.isEmpty(jsonparam.get("coupon_type_name")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "coupon_type_name" });
		if (StringUtils.isEmpty(jsonparam.get("facevalue")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "facevalue" });
		// Event type codes "6", "7" and "8" skip the coupon checks below, because doNewActivity
		// reads exchange and points fields for those codes instead. For example, code "6" without
		// coupon_name passes, but code "1" without it throws here.
		if (!jsonparam.getString("event_type_code").equals("6")
				&& !jsonparam.getString("event_type_code").equals("7")
				&& !jsonparam.getString("event_type_code").equals("8")) {
			if (StringUtils.isEmpty(jsonparam.get("coupon_name")))
				throw new ServiceException("10000", "{0} is NULL ", new Object[] { "coupon_name" });
			if (StringUtils.isEmpty(jsonparam.get("promotion_type_code")))
				throw new ServiceException("10000", "{0} is NULL ", new Object[] { "promotion_type_code" });
			if (StringUtils.isEmpty(jsonparam.get("promotion_type_name")))
				throw new ServiceException("10000", "{0} is NULL ", new Object[] { "promotion_type_name" });
			if (StringUtils.isEmpty(jsonparam.get("validity_mode")))
				throw new ServiceException("10000", "{0} is NULL ", new Object[] { "validity_mode" });
			if (StringUtils.isEmpty(jsonparam.get("group_id")))
				throw new ServiceException("10000", "{0} is NULL ", new Object[] { "group_id" });

		}
		return doNewActivity(session, jsonparam);
	}

	/**
	 * Publishes an activity's display data to channels. A non-empty channel value is required here
	 * because doShow iterates the channel array without checking it for null itself.
	 */
	@Override
	public ServiceResponse show(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (session == null)
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "session" });

		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "param" });
		if (!(jsonparam instanceof JSONObject))
			throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] { "param in" });
		if (StringUtils.isEmpty(jsonparam.get("event_id")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "event_id" });
		if (StringUtils.isEmpty(jsonparam.get("channel")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "channel_id" });

		return ServiceResponse.buildSuccess(doShow(session, jsonparam));
	}

	/**
	 * Same checks as show, but the data goes into the Pre* preview tables through doPreview, so a
	 * preview never touches the published show rows.
	 */
	public ServiceResponse preview(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (session == null)
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "session" });

		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "param" });
		if (!(jsonparam instanceof JSONObject))
			throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] { "param in" });
		if (StringUtils.isEmpty(jsonparam.get("event_id")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "event_id" });
		if (StringUtils.isEmpty(jsonparam.get("channel")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "channel_id" });

		return ServiceResponse.buildSuccess(doPreview(session, jsonparam));
	}

	@Override
	public ServiceResponse categorysave(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (session == null)
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "session" });

		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "param" });
		if (!(jsonparam instanceof JSONObject))
			throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] { "param in" });
		return ServiceResponse.buildSuccess(doCategorySave(session, jsonparam));
	}

	@Override
	public ServiceResponse categorydel(ServiceSession session, JSONObject jsonparam) throws Exception {
		return null;
	}

	/**
	 * Only the session and the parameter object are checked here; the presence of the
	 * displayposition array is enforced inside doDisplayPositionSave.
	 */
	@Override
	public ServiceResponse displaypositionsave(ServiceSession session, JSONObject jsonparam) throws Exception {

		if (session == null)
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "session" });

		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "param" });
		if (!(jsonparam instanceof JSONObject))
			throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] { "param in" });
		return ServiceResponse.buildSuccess(doDisplayPositionSave(session, jsonparam));
	}

	@Override
	public ServiceResponse displaypositiondel(ServiceSession session, JSONObject jsonparam) throws Exception {
		return null;
	}

	/**
	 * Sets status "C" and nsta 2022 on the ActivityDefBean rows that match the session's ent_id
	 * and the event_id (read as a string), then returns a fixed success reply.
	 */
	public JSONObject doCancel(ServiceSession session, JSONObject jsonparam) throws Exception {
		FMybatisTemplate storage = null;

		try {
			storage = (FMybatisTemplate) getStorageOperations();

			Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("event_id")
					.is(jsonparam.getString("event_id"));

			Query query = new Query(criteria);
			int i = 0;
			// Any storage error in this block is replaced with a generic ServiceException, so its
			// original message is lost. The count checks below sit outside this catch, so their
			// own messages reach the caller.
			try {
				Update upt = new Update();
				upt.set("status", "C");
				upt.set("nsta", 2022);
				upt.set("lastmodby", session.getUser_code());
				upt.set("lastmodby_name", session.getUser_name());
				// tmdd is stored in whole seconds; for example 1700000000123 ms divided by 1000
				// gives 1700000000, and the remainder is dropped.
				upt.set("tmdd", new Date().getTime() / 1000);
				i = storage.update(query, upt, ActivityDefBean.class);
			} catch (Exception e) {
				throw new ServiceException("10000", " 修改活动信息出错 ", new Object[0]);
			}

			// The number of updated rows decides the outcome: 0 reports the activity as missing
			// and more than 1 reports it as not unique. Both checks run after the update call has
			// returned.
			if (i < 1) {
				throw new ServiceException("10000", " 此活动:{0} 不存在", new Object[] { jsonparam.getString("event_id") });
			} else if (i > 1) {
				throw new ServiceException("10000", " 此活动:{0} 不是唯一",
						new Object[] { jsonparam.getString("event_id") });
			}
		} finally {
			// 释放资源
			if (storage != null) {
				storage.destroy();
			}
		}
		JSONObject result = new JSONObject();
		result.put("retcode", "0");
		result.put("retmsg", "活动取消成功");
		return result;
	}

	/**
	 * Loads the definition by ent_id and numeric event_id, refuses if it has already ended, and
	 * then rewrites its dates, its combined start/end datetimes and its status from the new
	 * values.
	 */
	public JSONObject doDelay(ServiceSession session, JSONObject jsonparam) throws Exception {
		FMybatisTemplate storage = null;

		try {
			storage = (FMybatisTemplate) getStorageOperations();

			Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("event_id")
					.is(jsonparam.getLong("event_id"));

			Query query = new Query(criteria);

			ActivityDefBean activitydef = new ActivityDefBean();
			// selectOne replaces the placeholder bean; a null result means no definition matches,
			// and the method stops with an error.
			activitydef = storage.selectOne(query, ActivityDefBean.class);
			if (activitydef == null) {
				throw new ServiceException("10000", " 活动不存在 ", new Object[0]);
			}

			// The stored end datetime is compared with the current moment. An activity that has
			// already ended cannot be extended, even if the requested new end date lies in the
			// future.
			if (activitydef.getEvent_exp_datetime().getTime() < new Date().getTime()) {
				throw new ServiceException("10000", " 活动已过期，不能延期 ", new Object[0]);
			}

			int i = 0;
			try {

				// This local clone shadows the static field, so the parse calls below use a
				// per-call instance.
				DateFormat sdfl = (DateFormat) ActivityImpl.sdfl.clone();
				Update upt = new Update();
				// Formatting today and parsing the result back drops the time of day, which leaves
				// today's midnight. As a result, a new end date of today passes the check even
				// late in the evening, while yesterday's date fails.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				String sDate = simpleDateFormat.format(new Date());
				Date date = simpleDateFormat.parse(sDate);
				if (jsonparam.getDate("event_exp_date").getTime() < date.getTime()) {
					throw new ServiceException("10000", " 活动结束时间小于当前时间 ", new Object[0]);
				}

				// The status depends on the new start: "Y" when it is already earlier than now,
				// "N" otherwise. A start date of today parses to midnight and gives "Y"; a start
				// date of tomorrow gives "N".
				if (jsonparam.getDate("event_eff_date").getTime() < new Date().getTime()) {

					upt.set("status", "Y");
				} else {
					upt.set("status", "N");
				}

				upt.set("event_eff_date", jsonparam.getDate("event_eff_date"));
				upt.set("event_exp_date", jsonparam.getDate("event_exp_date"));

				// Without a new event_eff_time, the start datetime joins the new date with the
				// stored start time; otherwise the new time is saved and used. The joined text
				// must fit yyyy-MM-dd HH:mm:ss, so the date must be yyyy-MM-dd and the time HH:mm,
				// for example "<date> 08:30" plus ":00".
				if (StringUtils.isEmpty(jsonparam.get("event_eff_time"))) {
					upt.set("event_eff_datetime", sdfl.parse(
							jsonparam.getString("event_eff_date") + " " + activitydef.getEvent_eff_time() + ":00"));
				} else {
					upt.set("event_eff_time", jsonparam.getString("event_eff_time"));
					upt.set("event_eff_datetime", sdfl.parse(jsonparam.getString("event_eff_date") + " "
							+ jsonparam.getString("event_eff_time") + ":00"));
				}
				// The same rule applies to the end. A newly supplied event_exp_time gets ":59"
				// appended, so 18:00 becomes 18:00:59 and the whole last minute still counts as
				// inside the activity.
				if (StringUtils.isEmpty(jsonparam.get("event_exp_time"))) {
					upt.set("event_exp_datetime", sdfl.parse(
							jsonparam.getString("event_exp_date") + " " + activitydef.getEvent_exp_time() + ":00"));
				} else {
					upt.set("event_exp_time", jsonparam.getString("event_exp_time"));
					upt.set("event_exp_datetime", sdfl.parse(jsonparam.getString("event_exp_date") + " "
							+ jsonparam.getString("event_exp_time") + ":59"));
				}
				upt.set("lastmodby", session.getUser_code());
				upt.set("lastmodby_name", session.getUser_name());
				upt.set("tmdd", new Date().getTime() / 1000);
				i = storage.update(query, upt, ActivityDefBean.class);
			} catch (Exception e) {
				// The error is rethrown with its own message, so the end-date error above and any
				// ParseException text reach the caller unchanged.
				throw new ServiceException("10000", e.getMessage(), new Object[0]);
			}

			if (i < 1) {
				throw new ServiceException("10000", " 此活动:{0} 不存在", new Object[] { jsonparam.getString("event_id") });
			} else if (i > 1) {
				throw new ServiceException("10000", " 此活动:{0} 不是唯一",
						new Object[] { jsonparam.getString("event_id") });
			}
		} finally {
			// 释放资源
			if (storage != null) {
				storage.destroy();
			}
		}
		JSONObject result = new JSONObject();
		result.put("retcode", "0");
		result.put("retmsg", "活动延期成功");
		return result;
	}

	/**
	 * When a definition with the same billno already exists for this enterprise, that definition
	 * is updated to nsta 2022. A new definition with a fresh event_id is then inserted together
	 * with its market, channel, customer and merchant rows, and a ServiceResponse carrying the new
	 * event_id is returned.
	 */
	public ServiceResponse doNewActivity(ServiceSession session, JSONObject jsonparam) throws Exception {
		FMybatisTemplate storage = null;
		// Local clones of the shared formats keep this method's parsing independent of other
		// threads.
		DateFormat sdf = (DateFormat) ActivityImpl.sdf.clone();
		DateFormat sdfl = (DateFormat) ActivityImpl.sdfl.clone();
		try {
		storage = (FMybatisTemplate) getStorageOperations();

		ActivityDefBean activitydef = new ActivityDefBean();
		Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("billno")
				.is(jsonparam.getString("billno"));
		Query query = new Query(criteria);

		// A non-empty result means this bill number was submitted before, and the earlier
		// definition is replaced rather than kept alongside the new one.
		activitydef = storage.selectOne(query, ActivityDefBean.class);
		if (!StringUtils.isEmpty(activitydef)) {

			// The storage used for the lookup is released and a new one is fetched before the
			// update. The variable is nulled in between, so if getStorageOperations throws, the
			// finally block does not destroy the same handle twice; later writes and the finally
			// block use the new handle.
			storage.destroy();
			storage = null;
			storage = (FMybatisTemplate) getStorageOperations();

			// The old definition is matched by ph_key alone. For definitions ph_key holds the same
			// value as event_id (see setPh_key below), so this hits exactly the row found by
			// billno.
			criteria = Criteria.where("ph_key").is(activitydef.getPh_key());
			query = new Query(criteria);

			Update upt = new Update();
			upt.set("nsta", 2022);
			upt.set("tmdd", new Date().getTime() / 1000);
			upt.set("lastmodby", session.getUser_code());
			upt.set("lastmodby_name", session.getUser_name());
			storage.update(query, upt, ActivityDefBean.class);
		}

		activitydef = new ActivityDefBean();
		activitydef.setBillno(jsonparam.getString("billno"));
		activitydef.setCash(jsonparam.getDouble("cash"));
		activitydef.setEnt_id(session.getEnt_id());
		// The new id is kept in event_id because it is reused as the definition's ph_key, as the
		// event_id of every child row, and in the reply.
		activitydef.setEvent_id(UniqueID.getUniqueID());
		long event_id = activitydef.getEvent_id();
		activitydef.setEvent_type_code(jsonparam.getString("event_type_code"));
		activitydef.setEvent_type_name(jsonparam.getString("event_type_name"));
		activitydef.setEvent_eff_date(sdf.parse(jsonparam.getString("event_eff_date")));
		activitydef.setEvent_exp_date(sdf.parse(jsonparam.getString("event_exp_date")));
		activitydef.setCoupon_type_code(jsonparam.getString("coupon_type_code"));
		activitydef.setCoupon_type_name(jsonparam.getString("coupon_type_name"));
		// Optional fields go through getParamWithCheck with a required flag and a default string;
		// "usescope" is not required and has an empty default.
		activitydef.setUsescope(getParamWithCheck(jsonparam, "usescope", false, ""));
		activitydef.setFacevalue(jsonparam.getDouble("facevalue"));
		activitydef.setAssemble_num(jsonparam.getInteger("assemble_num"));
		activitydef.setAssemble_type(jsonparam.getString("assemble_type"));
		activitydef.setAssemble_countdown(jsonparam.getLong("assemble_countdown"));

		// For exchange types 6, 7 and 8, exchage_mode and gift_points are passed as required and
		// mail_points is optional with default "0". The promotion type is fixed to code "01",
		// named "面值" (face value).
		if (activitydef.getEvent_type_code().equals("6") || activitydef.getEvent_type_code().equals("7")
				|| activitydef.getEvent_type_code().equals("8")) {
			activitydef.setExchage_mode(getParamWithCheck(jsonparam, "exchage_mode", true, ""));
			// Double.valueOf throws NumberFormatException when the text is not numeric, so a
			// non-numeric gift_points aborts the creation before anything is inserted.
			activitydef.setGift_points(Double.valueOf(getParamWithCheck(jsonparam, "gift_points", true, "0")));
			activitydef.setMail_points(Double.valueOf(getParamWithCheck(jsonparam, "mail_points", false, "0")));
			activitydef.setPromotion_type_code("01");
			activitydef.setPromotion_type_name("面值");
		} else {
			activitydef.setGroup_id(jsonparam.getString("group_id"));
			// In group "05" a face value below 0.01 is raised to 0.01; for example 0 becomes 0.01,
			// while 0.5 stays unchanged.
			if (activitydef.getGroup_id().equals("05")) {
				if (jsonparam.getDouble("facevalue") < 0.01) {
					activitydef.setFacevalue(0.01);
				}
			}
			activitydef.setPromotion_type_code(jsonparam.getString("promotion_type_code"));
			activitydef.setPromotion_type_name(jsonparam.getString("promotion_type_name"));
			activitydef.setValidity_mode(jsonparam.getString("validity_mode"));
			activitydef.setCoupon_name(jsonparam.getString("coupon_name"));
			// Validity mode "1" requires a start and an end date, and mode "2" requires a number
			// of days. Any other non-empty mode stores neither, and an empty mode skips the block.
			if (!StringUtils.isEmpty(activitydef.getValidity_mode())) {
				if (activitydef.getValidity_mode().equals("1")) {
					if (StringUtils.isEmpty(jsonparam.get("validity_sdate")))
						throw new ServiceException("10000", "{0} is NULL ", new Object[] { "validity_sdate" });
					if (StringUtils.isEmpty(jsonparam.get("validity_edate")))
						throw new ServiceException("10000", "{0} is NULL ", new Object[] { "validity_edate" });
					activitydef.setValidity_sdate(jsonparam.getDate("validity_sdate"));
					activitydef.setValidity_edate(jsonparam.getDate("validity_edate"));
				} else if (activitydef.getValidity_mode().equals("2")) {
					if (StringUtils.isEmpty(jsonparam.get("validity_days")))
						throw new ServiceException("10000", "{0} is NULL ", new Object[] { "validity_days" });
					activitydef.setValidity_days(jsonparam.getLong("validity_days"));
				}
			}
		}

		// The default window is 00:00 to 23:59. These times are joined with the dates further down
		// to form the stored datetimes.
		activitydef.setEvent_eff_time(getParamWithCheck(jsonparam, "event_eff_time", false, "00:00"));
		activitydef.setEvent_exp_time(getParamWithCheck(jsonparam, "event_exp_time", false, "23:59"));
		activitydef.setGrabbednum(0L);
		activitydef.setLastmodby(session.getUser_code());
		activitydef.setLastmodby_name(session.getUser_name());
		activitydef.setModuleid(jsonparam.getString("moduleid"));
		activitydef.setPh_key(event_id);
		activitydef.setPh_timestamp(new Date());
		activitydef.setPoints(jsonparam.getDouble("points"));
		activitydef.setRationmode(getParamWithCheck(jsonparam, "rationmode", false, "0"));
		// The quantity limits default to "0". The remaining counts start equal to the totals, so
		// totnum 500 gives restnum 500 with grabbednum 0; doAddcoupon later recomputes them from
		// these fields.
		activitydef.setTotnum(Long.valueOf(getParamWithCheck(jsonparam, "totnum", false, "0")));
		activitydef.setTotnum_day(Long.valueOf(getParamWithCheck(jsonparam, "totnum_day", false, "0")));
		activitydef.setRestnum(activitydef.getTotnum());
		activitydef.setRestnum_day(activitydef.getTotnum_day());
		activitydef.setCustlimit(Long.valueOf(getParamWithCheck(jsonparam, "custlimit", false, "0")));
		activitydef.setCustlimit_day(Long.valueOf(getParamWithCheck(jsonparam, "custlimit_day", false, "0")));
		// Each weekday flag defaults to "Y", so an activity without weekday fields runs on all
		// seven days.
		activitydef.setMonday(getParamWithCheck(jsonparam, "monday", false, "Y"));
		activitydef.setTuesday(getParamWithCheck(jsonparam, "tuesday", false, "Y"));
		activitydef.setWednesday(getParamWithCheck(jsonparam, "wednesday", false, "Y"));
		activitydef.setThursday(getParamWithCheck(jsonparam, "thursday", false, "Y"));
		activitydef.setFriday(getParamWithCheck(jsonparam, "friday", false, "Y"));
		activitydef.setSaturday(getParamWithCheck(jsonparam, "saturday", false, "Y"));
		activitydef.setSunday(getParamWithCheck(jsonparam, "sunday", false, "Y"));

		activitydef.setSimple_usage_desc(jsonparam.getString("simple_usage_desc"));
		activitydef.setSimple_usage_rule(jsonparam.getString("simple_usage_rule"));
		activitydef.setStatus(jsonparam.getString("status"));
		activitydef.setTcrd(new Date().getTime() / 1000);
		// New rows are written with nsta 2021, whereas a replaced definition above received 2022.
		activitydef.setNsta(2021);
		activitydef.setTmdd(new Date().getTime() / 1000);
		activitydef.setTpid(jsonparam.getString("tpid"));

		activitydef.setMerchant(getParamWithCheck(jsonparam,"merchant_code",false,""));
		activitydef.setBelongsmode(getParamWithCheck(jsonparam,"belongsmode",false,""));
		activitydef.setBelongsto(getParamWithCheck(jsonparam,"belongsto",false,""));
		activitydef.setBelongstoname(getParamWithCheck(jsonparam,"belongsname",false,""));
		activitydef.setZxrate(Double.valueOf(getParamWithCheck(jsonparam,"zxrate",false,"0")));


		activitydef.setPoints_group_id(getParamWithCheck(jsonparam, "points_group_id", false, "01"));
		activitydef.setPoints_type_id(getParamWithCheck(jsonparam, "points_type_id", false, "1"));

		activitydef.setMktid(getParamWithCheck(jsonparam,"mktid",false,"0"));
		activitydef.setMktid_name(getParamWithCheck(jsonparam,"mktid_name",false,""));
		activitydef.setCorp(getParamWithCheck(jsonparam,"corp",false,"0"));

		// termdate copies the start date.
		activitydef.setTermdate(activitydef.getEvent_eff_date());

		// Each datetime is built from the parsed date formatted back to yyyy-MM-dd plus the time
		// text. The start gets ":00" and the end gets ":59", so the defaults give 00:00:00 and
		// 23:59:59. A time not in HH:mm form makes parse throw.
		activitydef.setEvent_eff_datetime(sdfl.parse(
				sdf.format(activitydef.getEvent_eff_date()) + " " + activitydef.getEvent_eff_time() + ":00"));
		activitydef.setEvent_exp_datetime(sdfl.parse(
				sdf.format(activitydef.getEvent_exp_date()) + " " + activitydef.getEvent_exp_time() + ":59"));
		// receivenum falls back to 0 when the request leaves it out.
		if (StringUtils.isEmpty(jsonparam.get("receivenum"))) {
			activitydef.setReceivenum(0L);
		} else {
			activitydef.setReceivenum(jsonparam.getLong("receivenum"));
		}

		String week_desc = "";
		// The flags are joined Sunday first, so an activity that runs on weekdays only is stored
		// as "N,Y,Y,Y,Y,Y,N".
		String week_rang = activitydef.getSunday() + "," + activitydef.getMonday() + "," + activitydef.getTuesday()
				+ "," + activitydef.getWednesday() + "," + activitydef.getThursday() + "," + activitydef.getFriday()
				+ "," + activitydef.getSaturday();
		activitydef.setWeek_rang(week_rang);

		// change_edate and change_day are set only when present, so absent values leave the bean's
		// own defaults in place.
		activitydef.setChange_mode(getParamWithCheck(jsonparam, "change_mode", false, ""));
		if (!StringUtils.isEmpty(jsonparam.getDate("change_edate"))) {
			activitydef.setChange_edate(jsonparam.getDate("change_edate"));
		}
		if (!StringUtils.isEmpty(jsonparam.getInteger("change_day"))) {
			activitydef.setChange_day(jsonparam.getInteger("change_day"));
		}

		activitydef.setGift_cate(jsonparam.getString("gift_cate"));
		activitydef.setCate_name(jsonparam.getString("cate_name"));

		// For each "Y" flag (the comparison ignores case), the WEEKNAME entry at the same position
		// is appended with commas, so WEEKNAME must follow the same Sunday-first order.
		// "N,Y,Y,Y,Y,Y,N" yields entries 1 to 5, and all "N" leaves week_desc empty.
		String[] week = week_rang.split(",");
		for (int i = 0; i < week.length; i++) {
			if (week[i].equalsIgnoreCase("Y")) {
				if (StringUtils.isEmpty(week_desc)) {
					week_desc = ActivityConstant.WEEKNAME[i];
				} else {
					week_desc = week_desc + "," + ActivityConstant.WEEKNAME[i];
				}
			}
		}
		activitydef.setWeek_desc(week_desc);

		// The definition is inserted before its child rows; each child row carries its event_id.
		storage.insert(activitydef);
		// 插入区域
		if (!StringUtils.isEmpty(jsonparam.get("market"))) {
			// One ActivityMarketBean is inserted per array element, each with its own new ph_key;
			// duplicate entries in the array are inserted as separate rows.
			JSONArray markets = jsonparam.getJSONArray("market");
			for (int i = 0; i < markets.size(); i++) {
				ActivityMarketBean activitymarket = new ActivityMarketBean();
				JSONObject market = markets.getJSONObject(i);
				activitymarket.setCorpid(market.getString("corpid"));
				activitymarket.setEnt_id(session.getEnt_id());
				activitymarket.setEvent_id(activitydef.getEvent_id());
				activitymarket.setCity(market.getString("city"));
				activitymarket.setCity_name(market.getString("city_name"));
				activitymarket.setMarket(market.getString("market"));
				activitymarket.setMarket_name(market.getString("market_name"));
				activitymarket.setLastmodby(session.getUser_code());
				activitymarket.setLastmodby_name(session.getUser_name());
				activitymarket.setPh_key(UniqueID.getUniqueID());
				activitymarket.setPh_timestamp(new Date());
				activitymarket.setTcrd(new Date().getTime() / 1000);
				activitymarket.setNsta(2021);
				activitymarket.setTmdd(new Date().getTime() / 1000);
				storage.insert(activitymarket);
			}
		}
		// 插入渠道
		if (!StringUtils.isEmpty(jsonparam.get("channel"))) {
			// One ActivityChannelBean per element of the channel array; these rows are what
			// UpdateIssueChannel later replaces.
			JSONArray channels = jsonparam.getJSONArray("channel");
			for (int i = 0; i < channels.size(); i++) {
				ActivityChannelBean activitychannel = new ActivityChannelBean();
				JSONObject channel = channels.getJSONObject(i);
				activitychannel.setChannel_id(channel.getString("channel_id"));
				activitychannel.setEnt_id(session.getEnt_id());
				activitychannel.setEvent_id(activitydef.getEvent_id());
				activitychannel.setLastmodby(session.getUser_code());
				activitychannel.setLastmodby_name(session.getUser_name());
				activitychannel.setPh_key(UniqueID.getUniqueID());
				activitychannel.setPh_timestamp(new Date());
				activitychannel.setTcrd(new Date().getTime() / 1000);
				activitychannel.setNsta(2021);
				activitychannel.setTmdd(new Date().getTime() / 1000);
				storage.insert(activitychannel);
			}
		}
		// 插入人群
		if (!StringUtils.isEmpty(jsonparam.get("cust"))) {
			JSONArray custs = jsonparam.getJSONArray("cust");
			for (int i = 0; i < custs.size(); i++) {
				ActivityCustBean activitycust = new ActivityCustBean();
				JSONObject cust = custs.getJSONObject(i);

				// A missing cid, type or label is stored as "%", so one customer row may set some
				// fields and leave the rest open.
				if (StringUtils.isEmpty(cust.get("cid"))) {
					activitycust.setCid("%");
				} else {
					activitycust.setCid(cust.getString("cid"));
				}
				if (StringUtils.isEmpty(cust.get("type"))) {
					activitycust.setType("%");
				} else {
					activitycust.setType(cust.getString("type"));
				}
				if (StringUtils.isEmpty(cust.get("label"))) {
					activitycust.setLabel("%");
				} else {
					activitycust.setLabel(cust.getString("label"));
				}
				activitycust.setEnt_id(session.getEnt_id());
				activitycust.setEvent_id(activitydef.getEvent_id());
				activitycust.setLastmodby(session.getUser_code());
				activitycust.setLastmodby_name(session.getUser_name());
				activitycust.setPh_key(UniqueID.getUniqueID());
				activitycust.setPh_timestamp(new Date());
				activitycust.setTcrd(new Date().getTime() / 1000);
				activitycust.setNsta(2021);
				activitycust.setTmdd(new Date().getTime() / 1000);
				storage.insert(activitycust);
			}
		} else {
			// Without a cust array, a single row with all three fields set to "%" is inserted, so
			// every new activity has at least one customer row.
			ActivityCustBean activitycust = new ActivityCustBean();
			activitycust.setCid("%");
			activitycust.setType("%");
			activitycust.setLabel("%");

			activitycust.setEnt_id(session.getEnt_id());
			activitycust.setEvent_id(activitydef.getEvent_id());
			activitycust.setLastmodby(session.getUser_code());
			activitycust.setLastmodby_name(session.getUser_name());
			activitycust.setPh_key(UniqueID.getUniqueID());
			activitycust.setPh_timestamp(new Date());
			activitycust.setTcrd(new Date().getTime() / 1000);
			activitycust.setNsta(2021);
			activitycust.setTmdd(new Date().getTime() / 1000);
			storage.insert(activitycust);
		}

		// 插入多适用处
		if (!StringUtils.isEmpty(jsonparam.get("merchant"))) {
			// Optional merchant rows, one per element with its code and name.
			JSONArray merchants = jsonparam.getJSONArray("merchant");
			for (int i = 0; i < merchants.size(); i++) {
				ActivityMerchantBean activitymerchant = new ActivityMerchantBean();
				JSONObject merchant = merchants.getJSONObject(i);
				activitymerchant.setMerchant_code(merchant.getString("merchant_code"));
				activitymerchant.setMerchant_name(merchant.getString("merchant_name"));

				activitymerchant.setEnt_id(session.getEnt_id());
				activitymerchant.setEvent_id(activitydef.getEvent_id());
				activitymerchant.setLastmodby(session.getUser_code());
				activitymerchant.setLastmodby_name(session.getUser_name());
				activitymerchant.setPh_key(UniqueID.getUniqueID());
				activitymerchant.setPh_timestamp(new Date());
				activitymerchant.setTcrd(new Date().getTime() / 1000);
				activitymerchant.setNsta(2021);
				activitymerchant.setTmdd(new Date().getTime() / 1000);
				storage.insert(activitymerchant);
			}
		}

		// The reply carries the new event_id; NewExchangeActivity reads it from the response data.
		JSONObject result = new JSONObject();
		result.put("retcode", "0");
		result.put("event_id", event_id);
		result.put("retmsg", "活动新增成功");
		return ServiceResponse.buildSuccess(result);
		} finally {
			// 释放资源
			if (storage != null) {
				// This also releases the handle fetched again in the billno branch, because the
				// variable was reassigned there.
				storage.destroy();
			}
		}
	}

	/**
	 * Updates every ActivityShowBean row of this enterprise and event to nsta 2022, using its own
	 * storage handle; doShow calls it before inserting the new show row.
	 */
	public void delShow(ServiceSession session, long event_id) throws Exception {
		FMybatisTemplate storage = null;
		try {
			storage = (FMybatisTemplate) getStorageOperations();
			Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("event_id").is(event_id);
			Query query = new Query(criteria);

			Update upt = new Update();
			upt.set("nsta", 2022);
			upt.set("tmdd", new Date().getTime() / 1000);
			upt.set("lastmodby", session.getUser_code());
			upt.set("lastmodby_name", session.getUser_name());
			storage.update(query, upt, ActivityShowBean.class);
		} finally {
			// 释放资源
			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * The same query and Update are applied to three tables, so the show-channel, display-position
	 * and category rows of one channel of one event all get nsta 2022. Rows of other channels are
	 * not touched.
	 */
	public void delShowByChannel(ServiceSession session, String channel_id, long event_id) throws Exception {
		FMybatisTemplate storage = null;
		try {
			storage = (FMybatisTemplate) getStorageOperations();
			Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("event_id").is(event_id)
					.and("channel_id").is(channel_id);
			Query query = new Query(criteria);
			Update upt = new Update();
			upt.set("nsta", 2022);
			upt.set("tmdd", new Date().getTime() / 1000);
			upt.set("lastmodby", session.getUser_code());
			upt.set("lastmodby_name", session.getUser_name());
			storage.update(query, upt, ActivityShowChannelBean.class);
			storage.update(query, upt, ActivityDisplayPosBean.class);
			storage.update(query, upt, ActivityCategoryBean.class);

		} finally {
			// 释放资源
			if (storage != null) {
				storage.destroy();
			}
		}
	}

	/**
	 * Republishes an activity: the old show rows are updated to nsta 2022 and a new show row is
	 * inserted, then for each channel that channel's old rows are updated the same way and a new
	 * channel row is added, followed by any display-position and category rows.
	 */
	public JSONObject doShow(ServiceSession session, JSONObject jsonparam) throws Exception {
		FMybatisTemplate storage = null;
		try {
			// delShow runs on its own handle before this method's storage is fetched, and outside
			// the inner catch, so its errors propagate without being rewrapped.
			delShow(session, jsonparam.getLongValue("event_id"));
			storage = (FMybatisTemplate) getStorageOperations();
			ActivityShowBean activityshow = new ActivityShowBean();
			try {

				activityshow.setCoupon_pic_url(jsonparam.getString("coupon_pic_url"));
				activityshow.setDetail_usage_desc(jsonparam.getString("detail_usage_desc"));
				activityshow.setDetail_usage_rule(jsonparam.getString("detail_usage_rule"));
				activityshow.setEnt_id(session.getEnt_id());

				activityshow.setEvent_id(jsonparam.getLongValue("event_id"));
				activityshow.setEvent_pic_url(jsonparam.getString("event_pic_url"));
				// An order_seq of 10000 means "place after the rest": getMaxOrderSeq already
				// returns the highest value plus 1, and 1 more is added, so a highest value of 7
				// gives 9. Any other value, including 0 when the key is absent, is used as given.
				activityshow.setOrder_seq(jsonparam.getLongValue("order_seq") == 10000 ? getMaxOrderSeq(session.getEnt_id())+1: jsonparam.getLongValue("order_seq"));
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
				// cur_order_seq starts equal to the order_seq chosen above.
				activityshow.setCur_order_seq(activityshow.getOrder_seq());
				activityshow.setGift_pic_url2(getParamWithCheck(jsonparam, "gift_pic_url2", false, ""));
				activityshow.setGift_pic_url3(getParamWithCheck(jsonparam, "gift_pic_url3", false, ""));
				activityshow.setGift_pic_url4(getParamWithCheck(jsonparam, "gift_pic_url4", false, ""));
				activityshow.setGift_pic_url5(getParamWithCheck(jsonparam, "gift_pic_url5", false, ""));
				activityshow.setShow_in_list(jsonparam.getString("show_in_list"));
				storage.insert(activityshow);
				// ******************************//
				// 插入渠道
				// ****************************//

				JSONArray channels = jsonparam.getJSONArray("channel");
				// For each channel, the old rows of that channel in the three child tables are
				// first updated to nsta 2022 by delShowByChannel, then a new channel row is
				// inserted.
				for (int i = 0; i < channels.size(); i++) {
					ActivityShowChannelBean activityshowchannel = new ActivityShowChannelBean();
					JSONObject channel = channels.getJSONObject(i);
					activityshowchannel.setChannel_id(channel.getString("channel_id"));
					// 删除某渠道、活动
					delShowByChannel(session, channel.getString("channel_id"), activityshow.getEvent_id());

					activityshowchannel.setEnt_id(session.getEnt_id());
					activityshowchannel.setEvent_id(activityshow.getEvent_id());
					activityshowchannel.setLastmodby(session.getUser_code());
					activityshowchannel.setLastmodby_name(session.getUser_name());
					activityshowchannel.setPh_key(UniqueID.getUniqueID());
					activityshowchannel.setPh_timestamp(new Date());
					activityshowchannel.setTcrd(new Date().getTime() / 1000);
					activityshowchannel.setNsta(2021);
					activityshowchannel.setTmdd(new Date().getTime() / 1000);

					// show_key links the channel row to the show row just inserted through that
					// row's ph_key.
					activityshowchannel.setShow_key(activityshow.getPh_key());
					storage.insert(activityshowchannel);

				}

				// ********************************//
				// 插入活动展示位置
				// *****************************//

				if (!StringUtils.isEmpty(jsonparam.get("displaypos"))) {
					// The displaypos array is optional. Each entry names its own channel_id, which
					// is not checked against the channel array above.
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

				// *******************************//
				// 插入活动归属分类
				// ***************************//

				if (!StringUtils.isEmpty(jsonparam.get("category"))) {

					// Category rows follow the same pattern and also store a groupid per entry.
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
				// Any failure while building or inserting the show rows is replaced with a generic
				// publish error, so the original message does not reach the caller.
				throw new ServiceException("10000", " 活动发布出错 ", new Object[0]);
			}
		} finally {
			// 释放资源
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
	 * Mirrors doShow for the Pre* preview tables, with these differences: earlier preview rows are
	 * deleted outright, order_seq is used as given with no 10000 rule, show_in_list is not copied,
	 * and there is no per-channel update.
	 */
	public JSONObject doPreview(ServiceSession session, JSONObject jsonparam) throws Exception {
		FMybatisTemplate storage = null;
		try {

			storage = (FMybatisTemplate) getStorageOperations();
			// delPreActivityShow fetches and releases its own storage handle, so the delete runs
			// apart from the inserts below.
			delPreActivityShow(jsonparam.getLongValue("event_id"), session.getEnt_id());

			PreActivityShowBean preActivityshow = new PreActivityShowBean();
			try {

				preActivityshow.setCoupon_pic_url(jsonparam.getString("coupon_pic_url"));
				preActivityshow.setDetail_usage_desc(jsonparam.getString("detail_usage_desc"));
				preActivityshow.setDetail_usage_rule(jsonparam.getString("detail_usage_rule"));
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
				preActivityshow.setCur_order_seq(preActivityshow.getOrder_seq());
				preActivityshow.setGift_pic_url2(getParamWithCheck(jsonparam, "gift_pic_url2", false, ""));
				preActivityshow.setGift_pic_url3(getParamWithCheck(jsonparam, "gift_pic_url3", false, ""));
				preActivityshow.setGift_pic_url4(getParamWithCheck(jsonparam, "gift_pic_url4", false, ""));
				preActivityshow.setGift_pic_url5(getParamWithCheck(jsonparam, "gift_pic_url5", false, ""));

				storage.insert(preActivityshow);
				// ******************************//
				// 插入渠道
				// ****************************//

				JSONArray channels = jsonparam.getJSONArray("channel");
				// Each preview channel row is linked to the preview show row through show_key,
				// using that row's ph_key.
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

				// ********************************//
				// 插入活动展示位置
				// *****************************//

				if (!StringUtils.isEmpty(jsonparam.get("displaypos"))) {
					// Preview display positions are inserted per element, just as in doShow.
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

				// *******************************//
				// 插入活动归属分类
				// ***************************//

				if (!StringUtils.isEmpty(jsonparam.get("category"))) {

					// Preview categories are inserted per element, just as in doShow.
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
				// Failures are replaced with the same generic publish error that doShow uses.
				throw new ServiceException("10000", " 活动发布出错 ", new Object[0]);
			}
		} finally {
			// 释放资源
			if (storage != null) {
				storage.destroy();
			}
		}
		JSONObject result = new JSONObject();
		result.put("retcode", "0");
		result.put("retmsg", "活动发布成功");
		return result;
	}

	public JSONObject doCategorySave(ServiceSession session, JSONObject jsonparam) throws Exception {
		FMybatisTemplate storage = null;
		JSONObject result = new JSONObject();
		result.put("retcode", "0");
		result.put("retmsg", "活动分类保存成功");
		return result;
	}

	/**
	 * Deletes every preview row of one enterprise and event: the three child tables first, then
	 * the show row. Errors are not caught here and propagate to the caller.
	 */
	public void delPreActivityShow(Long event_id, Long ent_id) {
		FMybatisTemplate storage = null;
		try {
			storage = (FMybatisTemplate) getStorageOperations();
			Criteria criteria = Criteria.where("ent_id").is(ent_id).and("event_id").is(event_id);

			Query query = new Query(criteria);
			storage.delete(query, PreActivityCategoryBean.class);
			storage.delete(query, PreActivityShowChannelBean.class);
			storage.delete(query, PreActivityDisplayPosBean.class);
			storage.delete(query, PreActivityShowBean.class);
		} finally {
			// 释放资源
			if (storage != null) {
				storage.destroy();
			}
		}

	}

	/**
	 * Requires a displayposition array and inserts one DisplayPositionBean per element with a
	 * fresh ph_key and no event_id. Rows already stored with the same code are left alone, so
	 * saving the same list twice stores it twice.
	 */
	public JSONObject doDisplayPositionSave(ServiceSession session, JSONObject jsonparam) throws Exception {
		FMybatisTemplate storage = null;
		try {

			storage = (FMybatisTemplate) getStorageOperations();
			if (StringUtils.isEmpty(jsonparam.get("displayposition"))) {
				throw new ServiceException("10000", "{0} is null ", new Object[] { "displayposition" });
			} else {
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
					displayposition.setPh_key(UniqueID.getUniqueID());
					displayposition.setPh_timestamp(new Date());
					displayposition.setTcrd(new Date().getTime() / 1000);
					displayposition.setNsta(2021);
					displayposition.setTmdd(new Date().getTime() / 1000);
					storage.insert(displayposition);
				}
			}
		} finally {
			// 释放资源
			if (storage != null) {
				storage.destroy();
			}
		}
		JSONObject result = new JSONObject();
		result.put("retcode", "0");
		result.put("retmsg", "活动分类保存成功");
		return result;
	}



	@Override
	public ServiceResponse dailyset(ServiceSession session, JSONObject jsonparam) {
		return null;
	}

	// 新增积分换券
	public ServiceResponse NewExchangeActivity(ServiceSession session, JSONObject jsonparam) throws Exception {
		// The giftList array is required; each element must carry everything newactivity checks,
		// plus billno and rowno.
		JSONArray giftList = jsonparam.getJSONArray("giftList");
		JSONArray eventIdList = new JSONArray();
		for (int i = 0; i < giftList.size(); i++) {
			JSONObject gift = giftList.getJSONObject(i);
			JSONObject result = new JSONObject();
			ServiceResponse responseObj;
			// The row number is added to the bill number so each gift line gets its own billno,
			// for example "B100" with row "2" becomes "B100-2". The caller's gift object is
			// changed in place.
			gift.put("billno", gift.getString("billno") + "-" + gift.getString("rowno")); // 单号后接行号
			// newactivity checks each gift separately, so an invalid gift throws out of the loop
			// and no reply is built.
			responseObj = newactivity(session, gift);// 创建活动
			// The cast relies on doNewActivity putting a JSONObject with event_id into the
			// response data.
			JSONObject event_id = (JSONObject) responseObj.getData();
			result.put("event_id", event_id.get("event_id"));
			// gift_id in each result entry is the gift's coupon_type_code.
			result.put("gift_id", gift.get("coupon_type_code"));
			eventIdList.add(result);
		}
		JSONObject result = new JSONObject();
		result.put("result", eventIdList);
		return ServiceResponse.buildSuccess(result);
	}

	// 保存发布渠道
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse UpdateIssueChannel(ServiceSession session, JSONObject jsonparam) throws Exception {
		// The chList, giftList and displaypos arrays are all read without null checks.
		JSONArray chList = jsonparam.getJSONArray("chList");
		JSONArray giftList = jsonparam.getJSONArray("giftList");
		JSONArray displaypos = jsonparam.getJSONArray("displaypos");
		FMybatisTemplate storage = null;
		try {
			storage = (FMybatisTemplate) getStorageOperations();
			// 更新activity_channel

			ActivityChannelBean activitychannel = new ActivityChannelBean();

			for (int i = 0; i < giftList.size(); i++) {
				JSONObject gift = giftList.getJSONObject(i);

				// For each gift, a channel row with the wildcard channel_id "%" is looked up for
				// that event.
				Criteria criteria = Criteria.where("event_id").is(gift.getString("event_id"))
						.and("channel_id").is("%").and("ent_id").is(session.getEnt_id());
				Query query = new Query(criteria);
				activitychannel = storage.selectOne(query, ActivityChannelBean.class);

				// When such a wildcard row exists, every matching row is deleted, and its tcrd is
				// copied to the new rows below so the original creation time carries over.
				if (!StringUtils.isEmpty(activitychannel)) {
					storage.delete(query, ActivityChannelBean.class);
				}

				// One channel row is inserted for each chList entry. Existing rows for specific
				// channels are not removed, so running this again adds them again.
				for (int j = 0; j < chList.size(); j++) {
					JSONObject chData = chList.getJSONObject(j);
					ActivityChannelBean newActivitychannel = new ActivityChannelBean();
					newActivitychannel.setChannel_id(chData.getString("channel_id"));
					newActivitychannel.setEnt_id(session.getEnt_id());
					newActivitychannel.setEvent_id(gift.getLong("event_id"));
					newActivitychannel.setLastmodby(session.getUser_code());
					newActivitychannel.setLastmodby_name(session.getUser_name());
					newActivitychannel.setPh_key(UniqueID.getUniqueID());
					newActivitychannel.setPh_timestamp(new Date());
					if (!StringUtils.isEmpty(activitychannel)) {
					        newActivitychannel.setTcrd(activitychannel.getTcrd());
					} else {
						newActivitychannel.setTcrd(new Date().getTime() / 1000);
					}
					newActivitychannel.setNsta(2021);
					newActivitychannel.setTmdd(new Date().getTime() / 1000);
					storage.insert(newActivitychannel);
				}

				// 走活动发布
				JSONObject showData = new JSONObject();
				showData.put("channel", chList);
				showData.put("event_id", gift.get("event_id"));
				showData.put("detail_usage_desc", gift.get("gbmemo"));
				showData.put("event_pic_url", gift.get("picture1"));
				showData.put("gift_pic_url2", gift.get("picture2"));
				showData.put("gift_pic_url3", gift.get("picture3"));
				showData.put("gift_pic_url4", gift.get("picture4"));
				showData.put("gift_pic_url5", gift.get("picture5"));
				showData.put("gift_id", gift.get("gift_id"));
				showData.put("displaypos", displaypos);

				// show checks event_id and channel again. Its reply is not used, and its errors
				// propagate out of the loop.
				show(session, showData);
			}

		} finally {
			// 释放资源
			if (storage != null) {
				storage.destroy();
			}
		}
		JSONObject result = new JSONObject();
		result.put("retcode", "0");
		result.put("retmsg", "活动发布成功");
		return ServiceResponse.buildSuccess(result);
	}

	//协议积分-取消活动
	public ServiceResponse cancelActivity(ServiceSession session, JSONObject jsonparam) throws Exception {
		// The "event_id" key holds an array of objects, each with its own event_id. Each object
		// goes through cancel, and the reply is the data of the last cancel.
		JSONArray eventList = jsonparam.getJSONArray("event_id");
		ServiceResponse response = null;
		for (int i = 0; i < eventList.size(); i++) {
			JSONObject event = eventList.getJSONObject(i);
			response = cancel(session, event);
		}
		JSONObject result = new JSONObject();
		result = (JSONObject)response.getData();
		return ServiceResponse.buildSuccess(result);
	}

	//修改发券表信息
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse maintainActivityGift(ServiceSession session, String param) throws Exception {
		// Every show row of this enterprise with the given gift_id gets the five picture fields
		// and the description; keys missing from the request are set as null values in the Update.
		// The number of updated rows is returned.
		JSONObject jsonparam = JSONObject.parseObject(param);
		FMybatisTemplate storage = null;
		// The storage is fetched before the try, so the finally block covers only the query and
		// update.
		storage = (FMybatisTemplate) getStorageOperations();
		int i = 0;
		try {
			Criteria criteria = Criteria.where("gift_id").is(jsonparam.get("gift_id")).and("ent_id").is(session.getEnt_id());

			Query query = new Query(criteria);
			Update upt = new Update();
			upt.set("event_pic_url", jsonparam.get("picture1"));
			upt.set("gift_pic_url2", jsonparam.get("picture2"));
			upt.set("gift_pic_url3", jsonparam.get("picture3"));
			upt.set("gift_pic_url4", jsonparam.get("picture4"));
			upt.set("gift_pic_url5", jsonparam.get("picture5"));
			upt.set("detail_usage_desc", jsonparam.get("gbmemo"));
			i = storage.update(query, upt, ActivityShowBean.class);
		} finally {
			// 释放资源
			if (storage != null) {
				storage.destroy();
			}
		}
		return ServiceResponse.buildSuccess(i);
	}

	//传递审核基表Count
	public ServiceResponse getAuditGiftCount(ServiceSession session, String param) throws Exception {
		// The request's gbid is passed as coupon_type_code, together with the enterprise id, to
		// the MyBatis statement select_Audit_Gift. The statement runs through the
		// SqlSessionTemplate under the storage, and its result is read as a Long count.
		JSONObject jsonparam = JSONObject.parseObject(param);
		long count = 0;

		Map<String, Object> map = new HashMapCase();
		map.put("coupon_type_code", jsonparam.get("gbid"));
		map.put("ent_id",session.getEnt_id());
		FMybatisTemplate storage = null;
		try {
			// This overload of getStorageOperations takes the wanted class, so no cast is needed.
			storage = getStorageOperations(FMybatisTemplate.class);
			SqlSessionTemplate db = storage.getSqlSessionTemplate();
			count = (Long) db.selectOne("select_Audit_Gift", map);
		} finally {
			// 释放资源
			if (storage != null) {
				storage.destroy();
			}
		}
		return ServiceResponse.buildSuccess(count);
	}

	/**
	 * Adds coupon quantities to an existing activity. All four amounts must be present, though 0
	 * is accepted for any of them.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse addcoupon(ServiceSession session, JSONObject jsonparam) throws Exception {
		if (session == null)
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "session" });

		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "10000", "{0} is NULL ", new Object[] { "param" });
		if (!(jsonparam instanceof JSONObject))
			throw new ServiceException("10000", "{0} is not JSONObject ", new Object[] { "param in" });
		if (StringUtils.isEmpty(jsonparam.get("event_id")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "event_id" });
		if (StringUtils.isEmpty(jsonparam.get("totnum")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "totnum" });
		if (StringUtils.isEmpty(jsonparam.get("custlimit")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "custlimit" });
		if (StringUtils.isEmpty(jsonparam.get("totnum_day")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "totnum_day" });
		if (StringUtils.isEmpty(jsonparam.get("custlimit_day")))
			throw new ServiceException("10000", "{0} is NULL ", new Object[] { "custlimit_day" });
			return ServiceResponse.buildSuccess(doAddcoupon(session, jsonparam));
		}

		/**
		 * Adds the requested amounts to the stored limits of a definition that has not yet ended,
		 * recomputes the remaining counts, and checks that exactly one row was updated.
		 */
		@Transactional(propagation = Propagation.REQUIRED)
		public JSONObject doAddcoupon(ServiceSession session, JSONObject jsonparam) throws Exception {
			FMybatisTemplate storage = null;

			try {
				storage = (FMybatisTemplate) getStorageOperations();

				Criteria criteria = Criteria.where("ent_id").is(session.getEnt_id()).and("event_id")
						.is(jsonparam.getLong("event_id"));

				Query query = new Query(criteria);

				ActivityDefBean activitydef = new ActivityDefBean();
				activitydef = storage.selectOne(query, ActivityDefBean.class);
				if (activitydef == null) {
					throw new ServiceException("10000", " 活动不存在 ", new Object[0]);
				}

				// An activity whose end datetime has passed gets no more coupons.
				if (activitydef.getEvent_exp_datetime().getTime() < new Date().getTime()) {
					throw new ServiceException("10000", " 活动已过期", new Object[0]);
				}

				int i = 0;
				try {

					Update upt = new Update();
					// The increments are read with getIntValue, so each must fit an int, and
					// absent keys count as 0. Stored total 100 plus 50 gives 150; with 30 already
					// grabbed, restnum becomes 120. A negative amount lowers the limit.
					long totnum = activitydef.getTotnum()+jsonparam.getIntValue("totnum");
					long custlimit = activitydef.getCustlimit()+jsonparam.getIntValue("custlimit");
					long totnum_day = activitydef.getTotnum_day()+jsonparam.getIntValue("totnum_day");
					long custlimit_day = activitydef.getCustlimit_day()+jsonparam.getIntValue("custlimit_day");
					// A total of 0 after the sum leaves the remaining count at 0 instead of
					// subtracting grabbed coupons from it. The daily pair uses grabbednum_day the
					// same way.
					long restnum = (totnum == 0 ? 0 : (totnum - activitydef.getGrabbednum()));
					long restnum_day = (totnum_day == 0 ? 0 : (totnum_day - activitydef.getGrabbednum_day()));
					upt.set("totnum", totnum);
					upt.set("custlimit", custlimit);
					upt.set("totnum_day", totnum_day);
					upt.set("custlimit_day",custlimit_day);

					upt.set("restnum", restnum);
					upt.set("restnum_day", restnum_day);

					upt.set("lastmodby", session.getUser_code());
					upt.set("lastmodby_name", session.getUser_name());
					upt.set("tmdd", new Date().getTime() / 1000);
					i = storage.update(query, upt, ActivityDefBean.class);
				} catch (Exception e) {
					// Update errors are replaced with a generic re-issue error; the row-count
					// checks below keep their own messages.
					throw new ServiceException("10000", " 券补发出错 ", new Object[0]);
				}

				if (i < 1) {
					throw new ServiceException("10000", " 此活动:{0} 不存在", new Object[] { jsonparam.getString("event_id") });
				} else if (i > 1) {
					throw new ServiceException("10000", " 此活动:{0} 不是唯一",
							new Object[] { jsonparam.getString("event_id") });
				}
			} finally {
				// 释放资源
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
	 * Returns the highest order_seq among this enterprise's show rows plus 1, or 1 when there are
	 * none. The query does not filter on nsta, so rows updated to 2022 still count.
	 */
	public long getMaxOrderSeq(long ent_id) throws Exception {

		long order_seq = 0;
		Criteria criteria = Criteria.where("ent_id").is(ent_id);
		Query query = new Query(criteria);
		// A descending sort with limit 1 fetches only the row with the largest order_seq.
		Sort sort = new Sort(Sort.Direction.DESC, new String[] { "order_seq" });
		query.with(sort);
		query.limit(1);
		ActivityShowBean activityshow = getStorageOperations().selectOne(query, ActivityShowBean.class);
		if (activityshow == null) {
			order_seq = 1;
		} else {
			order_seq = activityshow.getOrder_seq() + 1;
		}

		return order_seq;
	}




}
