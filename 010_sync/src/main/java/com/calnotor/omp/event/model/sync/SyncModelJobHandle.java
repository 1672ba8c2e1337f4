/*
 * Runs a scheduled model sync. It parses the job parameter JSON into a SyncPara and swaps in the
 * stored configuration when only a sync key is given. It then marks the object as scheduler-driven
 * and hands it to SyncModelDataServiceImpl.doSyncByXXL.
 */
package com.calnotor.omp.event.model.sync;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.annotation.JobHandler;
import com.xxl.job.core.log.XxlJobLogger;
import com.brarerix.boot.IJobHandlerBase;

import org.springframework.util.StringUtils;

@JobHandler(value="ModelSync")
public class SyncModelJobHandle extends IJobHandlerBase
{
	@Override
	public String jobDescribe(String comment) {
		return null;
	}

	@Override
	public String jobParamExample() {
		return null;
	}

	/**
	 * 返回cron表达式
	 */
	@Override
	public String jobCronSuggestion() {
		return null;
	}

	@Override
	public ReturnT<String> onExecute(String param) throws Exception
	{
		// A null or empty parameter returns FAIL and nothing is synced; parse or sync errors are
		// thrown rather than turned into FAIL.
		if(param != null && !"".equalsIgnoreCase(param))
		{
			SyncPara syncPara = JSONObject.parseObject(param, SyncPara.class);		
			
			// For {"synckey":"k","ent_id":1} the master table is empty, so the whole object is
			// replaced by the one loaded for ent 1, key k and the default syncdb; other parameter
			// fields are dropped.
			if(StringUtils.isEmpty(syncPara.getMaster_table()) && !StringUtils.isEmpty(syncPara.getSynckey()))
			{
				syncPara = SyncModelDataServiceImpl.getInstance().loadSyncPara(syncPara.getEnt_id(), syncPara.getSynckey(), syncPara.getSyncdb());
			}
			
			syncPara.setXXL(true);
			
			XxlJobLogger.log("开始同步模型：" + syncPara.getStore());
			
			SyncModelDataServiceImpl.getInstance().doSyncByXXL(new ServiceSession(), syncPara);			
			
			return ReturnT.SUCCESS;
		}		
		return ReturnT.FAIL;
	}
}
