/*
 * Declares lookups of topic limits keyed by enterprise id and topic id: the topic's limit settings
 * as JSON, a per-customer count over a raw list of event ids with an istoday flag, and a
 * session-based map from string keys to lists of long ids.
 */
package com.calnotor.omp.activityRefactor.service;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;

import java.util.List;
import java.util.Map;

/**
 * Topic limits of activities.
 */
public interface IActivityTopicService {

	JSONObject getTopicLimitInfo(long ent_id, String tpid);

	long getCustTopicLimit(long ent_id, String tpid, String cid, List eventids, boolean istoday);

	Map<String, List<Long>> getPopPublishDef(ServiceSession session, long ent_id, String event_types) throws Exception;
}
