/*
 * Declares four report operations. Each takes a ServiceSession and a fastjson JSONObject of
 * parameters and returns a ServiceResponse. GenModelReportJobHandle calls methods with these same
 * names on ReportServiceImpl.
 */
package com.calnotor.omp.event.model.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface ModelReportService {
	public ServiceResponse genPromotionreport (ServiceSession session,JSONObject param) throws Exception;
	public ServiceResponse genDaypromotionreport(ServiceSession session,JSONObject param) throws Exception;
	public ServiceResponse genTodaypromotion(ServiceSession session,JSONObject param) throws Exception;
	public ServiceResponse ClearReportData(ServiceSession session,JSONObject param) throws Exception;
}
