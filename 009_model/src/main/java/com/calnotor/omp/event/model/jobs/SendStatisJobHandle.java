/*
 * Scheduled job, registered as SendStatis, that builds a session from its JSON parameter and
 * passes the session and the parameter to ModelEventStatis.send.
 */
package com.calnotor.omp.event.model.jobs;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.rest.ServiceRestReflect;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.model.component.ModelEventStatis;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;
import com.xxl.job.core.log.XxlJobLogger;

/**
 * 系统运行过程中，模型产生的统计信息发送出去
 */
@JobHandler(value="SendStatis")
public class SendStatisJobHandle extends IJobHandler {

	@Override
	public ReturnT<String> execute(String param) throws Exception {
		
		JSONObject para = new JSONObject();
		// A null result or a parse failure leaves para as an empty object. This keeps toString in
		// the start log and the ent_id lookup from working on null.
		try {
			para = (JSONObject)JSONObject.parse(param);
			if (para == null) {
				para = new JSONObject();
			}
		}catch(Exception ex) {			
		}
		
		ModelEventStatis statis = new ModelEventStatis();
		
		XxlJobLogger.log("开始发送模型统计信息："+para.toString());
		
		ServiceSession session = new ServiceSession();
		// If ent_id is absent it is 0.
		session.setEnt_id(DataUtils.getJsonData(para, "ent_id", false, 0L));
		// A fresh unique ID becomes the root key and is reused as the log key, so each run carries
		// its own key.
		session.setRootkey(String.valueOf(UniqueID.getUniqueID()));
		session.setLogkey(session.getRootkey());
		// This is called after the session fields are set and before send.
		ServiceRestReflect.pushlocale(session);
		
		statis.send(session, para);
		
		return ReturnT.SUCCESS;
	}

}
