/*
 * Serves per-topic limit data and pop-up publish settings for activities. Topic limits are cached
 * under the key ACTIVITY-TOPIC:<ent_id>_<tpid> for thirty days. setTopicLimitCache writes the
 * caller's JSON to that key, and getTopicLimitInfo reads it, filling a miss from the
 * select_activity_limit statement. getCustTopicLimit counts a customer's orders on a topic, either
 * overall or for today, and getPopPublishDef collects event ids from a remote pop-up
 * configuration.
 */
package com.calnotor.omp.activityRefactor.serviceImpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.Cache.AutoCache;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.CacheUtils;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;
import com.calnotor.omp.activityRefactor.service.IActivityTopicService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service("calnotor.omp.activity.topic")
public class ActivityTopicService extends BasicComponent implements IActivityTopicService {

	/**
	 * Caches the whole request JSON, not only limit fields, and replaces any value already stored.
	 */
	public ServiceResponse setTopicLimitCache(ServiceSession session,JSONObject jsonparam) {
		
		String tpid = jsonparam.getString("tpid");
		
		// For ent_id 12 and tpid A7 the key is ACTIVITY-TOPIC:12_A7, the same form
		// getTopicLimitInfo reads.
		String key = "ACTIVITY-TOPIC:"+new StringBuilder(String.valueOf(session.getEnt_id())).
				append("_").append(tpid).toString();
		
		//缓存一个月
		CacheUtils.getCacheUtils().putData(key, jsonparam, 60*60*24*30);
		
		return ServiceResponse.buildSuccess("OK");
	}

	@Override
	public JSONObject getTopicLimitInfo(long ent_id, String tpid) {

		String key = "ACTIVITY-TOPIC:" + new StringBuilder(String.valueOf(ent_id)).
				append("_").append(tpid).toString();
		JSONObject data = (JSONObject) CacheUtils.getCacheUtils().getData(key);
		// Storage is queried only on a cache miss; the loaded value is then cached for 2592000
		// seconds, the same thirty days that setTopicLimitCache uses.
		if (data == null) {
			Map<String, Object> result = null;
			// 执行存储查询
			FMybatisTemplate storage = getStorageOperations(FMybatisTemplate.class);
			// 入参
			Map<String, Object> tpidmap = new HashMap<String,Object>();
			tpidmap.put("tpid", tpid);
			tpidmap.put("ent_id", ent_id);
			// A topic with no row yields custlimit 0 and custlimit_day 0 (no limit), cached as well.
			result = (Map<String, Object>) storage.getSqlSessionTemplate().selectOne("select_activity_limit", tpidmap);

			// 放入缓存里面
			data = JSONObject.parseObject(JSONObject.toJSONString(result));

			// The Map from storage went through a JSON round trip so the cached value has the same
			// JSONObject type that setTopicLimitCache stores.
			CacheUtils.getCacheUtils().putData(key, data, 2592000);
		
		}

		return data;
	}

	@Override
	public long getCustTopicLimit(long ent_id, String tpid, String cid, List eventids, boolean istoday) {

		FMybatisTemplate storage = null;
		try {
			storage = getStorageOperations(FMybatisTemplate.class);

			Criteria criteria = Criteria.where("ent_id").is(ent_id);
			criteria.and("cid").is(cid);
			criteria.and("tpid").is(tpid);

			// Orders in status C, F or T are excluded from the count; every other status counts.
			criteria.and("order_status").nin(new String[] { "C", "F", "T" });

			if (istoday) {
				Date today = DateUtils.gettoday();
				// The window starts at DateUtils.gettoday() inclusive and ends one day later,
				// exclusive.
				criteria.and("ph_timestamp").gte(today).lt(DateUtils.addDays(today, 1));
			}

			return storage.count(new Query(criteria), ActivityOrdersBean.class);

		} catch (Exception e) {
			// Any failure is rethrown as ServiceException 10000 with the original message, and
			// destroy is called on the storage whether or not the count succeeded.
			throw new ServiceException("10000", e.getLocalizedMessage());
		} finally {
			if (storage != null) {
				storage.destroy();
			}
		}

	}

	/**
	 * Returns the keys day and sold with event ids from showActivityDay and showSoldOut. Both
	 * lists stay empty when the call is not SUCCESS or the keys are missing or are not arrays.
	 */
	@Override
	@AutoCache(Service = "ACT", KeyArgIndex = 99, KeyName = "1,2", TimeOut = 1500)
	public Map<String,List<Long>> getPopPublishDef(ServiceSession session, long ent_id,String event_types) throws Exception {
		Map<String,List<Long>> result = new HashMap<>();
		JSONObject jsonparam = new JSONObject();
		jsonparam.put("ent_id", ent_id);
		List<Long> showActivityList = new ArrayList<>();
		List<Long> showSoldOutList = new ArrayList<>();
		//查询弹窗发布配置
		ServiceResponse popPublishDefRest = RestClientUtils.getRestUtils().sendRequest(session, "omp.work.poppublish.getPopPublishDef", jsonparam);
		if(popPublishDefRest.getReturncode().equals(ServiceResponse.SUCCESS)) {
			Object data = popPublishDefRest.getData();
			if(data instanceof JSONObject && ((JSONObject) data).containsKey("showActivityDay")) {
				Object showActivityDay = ((JSONObject) data).get("showActivityDay");
				if(showActivityDay instanceof JSONArray){
					for(int i=0;i<((JSONArray) showActivityDay).size();i++) {
						// Each array element must be a JSONObject, or this cast throws.
						JSONObject event = (JSONObject) ((JSONArray)showActivityDay).get(i);
						showActivityList.add(DataUtils.getJsonData(event, "event_id", true, 0L));
					}
				}
			}
			//收集显示售完的活动
			if(data instanceof JSONObject && ((JSONObject) data).containsKey("showSoldOut")) {
				Object showSoldOut = ((JSONObject) data).get("showSoldOut");
				if(showSoldOut instanceof JSONArray){
					for(int i=0;i<((JSONArray) showSoldOut).size();i++) {
						JSONObject event = (JSONObject) ((JSONArray)showSoldOut).get(i);
						showSoldOutList.add(DataUtils.getJsonData(event, "event_id", true, 0L));
					}
				}
			}
		}
		result.put("day",showActivityList);
		result.put("sold",showSoldOutList);
		return result;
	}
}
