/*
 * Scheduled job, registered as ModelTagRely, that configures a new TagRelyServiceImpl from its
 * JSON parameter. It then calls synctagrely once with a session that carries ent_id.
 */
package com.calnotor.omp.event.model.jobs;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.omp.event.model.component.TagRelyServiceImpl;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;
import com.xxl.job.core.log.XxlJobLogger;

@JobHandler(value="ModelTagRely")
public class TagRelyJobHandle extends IJobHandler{

	@Override
	public ReturnT<String> execute(String param) throws Exception {
		
		JSONObject para = (JSONObject)JSONObject.parse(param);
				
		ServiceSession session = new ServiceSession();
		
		// ent_id is read twice, with an int default for the session and a long default for the
		// service. If it is absent, both become 0.
		session.setEnt_id(DataUtils.getJsonData(para, "ent_id", false, 0));
		// This object stays empty, so every setting reaches the service through its setters
		// instead.
		JSONObject jsonparam = new JSONObject();
		

		TagRelyServiceImpl tag = new TagRelyServiceImpl();
		
		tag.setDefault_ent_id(DataUtils.getJsonData(para, "ent_id", false, 0L));
		// The match_key value is passed to setMatchLevel and defaults to an empty string.
		tag.setMatchLevel(DataUtils.getJsonData(para, "match_key", false, ""));
		
		tag.setDicturi(DataUtils.getJsonData(para, "dict_url", false, ""));
		tag.setDictkey(DataUtils.getJsonData(para, "dict_key", false, ""));
		
		XxlJobLogger.log("开始生成层级关系："+para.toString());

		
		tag.synctagrely(session, jsonparam);
		
		return SUCCESS;
	}

}
