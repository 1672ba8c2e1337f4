/*
 * Scheduled job, registered as ModelClear, that reads day counts from its JSON parameter. It then
 * runs up to three steps on a new ModelMaintServiceImpl, in this order: MoveToHis, ClearModel,
 * ClearHisOrders. Each step runs only when its count is positive, and its setters are called
 * first.
 */
package com.calnotor.omp.event.model.jobs;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.omp.event.model.component.ModelMaintServiceImpl;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;
import com.xxl.job.core.log.XxlJobLogger;

@JobHandler(value="ModelClear")
public class ClearModelJobHandle extends IJobHandler{
	
	@Override
	public ReturnT<String> execute(String param) throws Exception {
		
		JSONObject para = new JSONObject();
		// If param fails to parse or to cast, the exception is swallowed and para stays the empty
		// object. Every setting then falls back to its default.
		try {
			para = (JSONObject)JSONObject.parse(param);
		}catch(Exception ex) {			
		}
		
		ModelMaintServiceImpl maint = new ModelMaintServiceImpl();
		
		// Each day count defaults to 0, and a count of 0 or less skips its step below.
		int move_days =  DataUtils.getJsonData(para, "move_days", false, 0);
		int clear_days =  DataUtils.getJsonData(para, "clear_days", false, 0);
		int invalid_days = DataUtils.getJsonData(para, "invalid_days", false, 0);
		int order_days =  DataUtils.getJsonData(para, "order_days", false, 0);
		// If order_entid is absent it is -1, and that value is still passed to setOrderEnts when
		// order_days is positive.
		long order_entid =  DataUtils.getJsonData(para, "order_entid", false, -1L); 
		
		XxlJobLogger.log("开始清理模型数据："+para.toString());
		// start is called once, before any of the three steps.
		maint.start();
		
		if(move_days > 0) {
			maint.setMoveDays(move_days);
			maint.MoveToHis();
		}
		
		// This step runs if either count is positive, and both counts are passed. For example,
		// clear_days 0 with invalid_days 30 calls ClearModel with clear days 0 and invalid days
		// 30.
		if(clear_days > 0 || invalid_days > 0) {
			maint.setClearDays(clear_days);
			maint.setInvalidDays(invalid_days);
			maint.ClearModel();
		}
		
		if(order_days > 0) {
			maint.setOrderEnts(order_entid);
		    maint.setHisOrderDays(order_days);
			maint.ClearHisOrders();
		}
				
		return ReturnT.SUCCESS;
	}
	
}
