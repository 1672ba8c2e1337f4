/*
 * Exposes the report component's Excel export by handing the session and JSON parameters unchanged
 * to the inherited exportExcel.
 */
package com.calnotor.omp.report;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;

import org.springframework.stereotype.Component;

@Component("omp.work.report")
public class OmpworkReportServiceImpl extends ReportBase {

	public String reportExcel(ServiceSession session, JSONObject jsonparam) throws Exception{
		return super.exportExcel(session,jsonparam);
	}
}
