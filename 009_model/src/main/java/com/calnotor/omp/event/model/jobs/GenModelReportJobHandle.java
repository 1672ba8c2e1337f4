/*
 * Scheduled job, registered as GenModelReport, that runs one report operation chosen by the ver
 * key of its JSON parameter. The parameter is cloned and ver is removed, so the report method
 * receives the remaining keys only. Four ver values go to the Spring bean ReportServiceImpl, and
 * todaypromotion_batch goes to ReportServiceNewImpl.getInstance().
 */
package com.calnotor.omp.event.model.jobs;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omp.event.model.component.ReportServiceImpl;
import com.calnotor.omp.event.model.component.ReportServiceNewImpl;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;
import com.xxl.job.core.log.XxlJobLogger;

@JobHandler(value="GenModelReport")
public class GenModelReportJobHandle extends IJobHandler{ 
	/**
	 * Fetches the bean named omp.event.model.report from the Spring context on each call.
	 */
	public ReportServiceImpl getInstance() {
		return SpringBeanFactory.getBean("omp.event.model.report", ReportServiceImpl.class);
	}
	@Override
	public ReturnT<String> execute(String param) throws Exception {
		JSONObject para = (JSONObject)JSONObject.parse(param);
		// The clone lets ver be removed below without changing para itself.
		JSONObject jsonparam=(JSONObject) para.clone();

		// Without ver the job does nothing and still reports SUCCESS.
		if (!jsonparam.containsKey("ver"))
		{
			return SUCCESS;
		}
		String ver=jsonparam.getString("ver");
		
		jsonparam.remove("ver");
				
		// The session comes from the no-argument constructor with no setters called, unlike the
		// statis and tag jobs.
		ServiceSession session = new ServiceSession();
		
		XxlJobLogger.log("营销模型报表同步,start.....................................");
		
	    // The bean is looked up even when ver is todaypromotion_batch, which does not use it.
	    ReportServiceImpl Reportservice = getInstance();
			
		// A ver value that matches no branch runs no report, and the job still returns SUCCESS.
		if (ver.equals("promotionreport"))
		{
			Reportservice.genPromotionreport(session, jsonparam);
		}
		else if (ver.equals("daypromotionreport"))
		{
			Reportservice.genDaypromotionreport(session, jsonparam);
		}
		else if (ver.equals("todaypromotion"))
		{
			Reportservice.genTodaypromotion(session, jsonparam);
		}
		else if (ver.equals("clearreport"))
		{
			Reportservice.ClearReportData(session, jsonparam);
		}
		else if (ver.equals("todaypromotion_batch"))
			ReportServiceNewImpl.getInstance().genTodaypromotion(session, jsonparam);

		

		XxlJobLogger.log("营销模型报表同步,end.....................................");
		
		return SUCCESS;

		
	}

}
