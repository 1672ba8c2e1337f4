/*
 * Scheduled job, registered as ModelSync, that copies settings from its JSON parameter onto a new
 * SyncModelDataServiceImpl and then calls doSync once.
 */
package com.calnotor.omp.event.model.jobs;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.model.sync.SyncModelDataServiceImpl;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;
import com.xxl.job.core.log.XxlJobLogger;

@JobHandler(value="ModelSync")
public class SyncModelJobHandle extends IJobHandler{

	@Override
	public ReturnT<String> execute(String param) throws Exception {
		// Unlike the clear and statis jobs, a parse failure is not caught here, so it propagates
		// out of execute.
		JSONObject para = (JSONObject)JSONObject.parse(param);
		
		SyncModelDataServiceImpl syncModel = new SyncModelDataServiceImpl();
		
		// master_table, tmdd_col and remote_url are read with true as the third argument. The
		// other keys use false and fall back to their defaults.
		syncModel.setMastertable(DataUtils.getJsonData(para, "master_table", true, ""));
		syncModel.setSubtables(DataUtils.getJsonData(para, "sub_table", false, ""));
		syncModel.setMastertable_tmddcolname(DataUtils.getJsonData(para, "tmdd_col", true, ""));
		syncModel.setUrl(DataUtils.getJsonData(para, "remote_url", true, ""));
		// The store value goes through Utils.getEnvValue before it is set, and the start log
		// prints this resolved value.
		syncModel.setStore(Utils.getEnvValue(DataUtils.getJsonData(para, "store", false, "")));
		// Default sizes are 10 for page_size and 20000 for sub_pagesize. Seconds also defaults to
		// 10, and ent_id defaults to 0.
		syncModel.setPagesize(DataUtils.getJsonData(para, "page_size", false, 10));
		// Enable is always set to true before doSync.
		syncModel.setEnable(true);
		
		syncModel.setLoc_entid(DataUtils.getJsonData(para, "ent_id", false, 0L));
		syncModel.setBillid(DataUtils.getJsonData(para, "billid", false, ""));
		syncModel.setSeconds(DataUtils.getJsonData(para, "seconds", false, 10));
		
		syncModel.setSubPagesize(DataUtils.getJsonData(para, "sub_pagesize", false, 20000));
		
		XxlJobLogger.log("开始同步模型："+syncModel.getStore());
		syncModel.doSync();
		
		return SUCCESS;
	}

}
