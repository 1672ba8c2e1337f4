/*
 * Declares the member-rights report call, which takes a session and a JSON filter and returns a
 * ServiceResponse.
 */
package com.calnotor.omp.event.report;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.ReportService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface EventReportService extends ReportService {

	public ServiceResponse custrights(ServiceSession session,JSONObject jsonparam) throws Exception;
}
