/*
 * Builds the membership reminder list on a schedule, under the handler name
 * RemindListGenJobHandler: the job parameter is parsed as JSON, passed to
 * ExpireRemindService.genRemindList, and the number of generated records is logged.
 */
package com.calnotor.ocm.membership.jobs;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocm.membership.service.ExpireRemindService;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;
import com.xxl.job.core.log.XxlJobLogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @ClassName  RemindListJobHandler
 * @Description 会员生成提醒表定时任务
 *
 */  
@JobHandler("RemindListGenJobHandler")
@Component
public class RemindListJobHandler extends IJobHandler {

	@Autowired
	private ExpireRemindService expireRemindService;
	
	/**
	 * SUCCESS is returned even when no records are generated; any exception is passed on to the
	 * caller.
	 */
	@Override
	public ReturnT<String> execute(String str) throws Exception {
		JSONObject jsonparam =  JSONObject.parseObject(str);
		int num = expireRemindService.genRemindList(jsonparam);
        XxlJobLogger.log("数据生成成功，共计：{} 条", num);
		return SUCCESS;
	}

}
