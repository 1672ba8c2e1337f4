/*
 * Declares the activity maintenance requests. Every do* method takes the session and the raw JSON
 * request, answers a JSONObject and declares throws Exception. delPreActivityShow takes boxed Long
 * ids, so null compiles there, while delShowByChannel takes a primitive long event id.
 */
package com.calnotor.omp.activityRefactor.service;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * Activity maintenance: preview, show, delay, cancel and the channel/category/display rows.
 */
public interface IActivityDetailService {

	JSONObject doAddcoupon(ServiceSession session, JSONObject jsonparam) throws Exception;

	void delPreActivityShow(Long event_id, Long ent_id);

	JSONObject doDisplayPositionSave(ServiceSession session, JSONObject jsonparam) throws Exception;

	JSONObject doPreview(ServiceSession session, JSONObject jsonparam) throws Exception;

	JSONObject doCategorySave(ServiceSession session, JSONObject jsonparam) throws Exception;

	JSONObject doDelay(ServiceSession session, JSONObject jsonparam) throws Exception;

	JSONObject doCancel(ServiceSession session, JSONObject jsonparam) throws Exception;

	JSONObject doShow(ServiceSession session, JSONObject jsonparam) throws Exception;

	void delShowByChannel(ServiceSession session, String channel_id, long event_id) throws Exception;
}
