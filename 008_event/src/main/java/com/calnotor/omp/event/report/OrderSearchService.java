package com.calnotor.omp.event.report;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * Order look-ups over the saved order tables (bean calnotor.omp.order).
 */
public interface OrderSearchService {

	/**
	 * Orders matching the query, one page.
	 */
	public ServiceResponse getlist(ServiceSession session, JSONObject jsonparam) throws Exception;

	/**
	 * One order by billno with the child tables asked for.
	 */
	public ServiceResponse getinfo(ServiceSession session, JSONObject jsonparam) throws Exception;

	/**
	 * Like the look-ups, all input arrives in the JSONObject and any failure surfaces as a thrown
	 * Exception, so callers must catch it.
	 */
	public ServiceResponse changestatus(ServiceSession session, JSONObject jsonparam) throws Exception;

	public ServiceResponse updatecust(ServiceSession session, JSONObject jsonparam) throws Exception;
}
