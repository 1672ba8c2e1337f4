/*
 * Runs the scheduled membership expiry reminder job: the job parameter string is parsed as JSON
 * and passed unchanged to ExpireRemindService, first to send reminders and then to process the
 * sent records, with each step's count written to the job log.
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
 * @ClassName  RemindJobHandler
 * @Description 会员过期提醒定时任务
 *
 */  
@JobHandler("RemindJobHandler")
@Component
public class RemindJobHandler extends IJobHandler {

	@Autowired
	private ExpireRemindService expireRemindService;
	
	/**
	 * The handler returns SUCCESS whatever the counts are, including zero; only an exception from
	 * parsing or either service call leaves this method.
	 */
	@Override
	public ReturnT<String> execute(String str) throws Exception {
		JSONObject jsonparam =  JSONObject.parseObject(str);
		int snum = expireRemindService.listExpireRemindTable(jsonparam);
        XxlJobLogger.log("消息发送成功，共计条数：{}", snum);
        int uptnum = expireRemindService.updateRemindList(jsonparam);
        XxlJobLogger.log("历史数据处理成功，共计条数：{}", uptnum);
		return SUCCESS;
	}

}
