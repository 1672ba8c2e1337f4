/*
 * Declares the bill operations a component serves, each taking the caller's session and JSON
 * parameters and answering a ServiceResponse. BillCommonServiceImpl runs the audit, cancel and
 * submit steps and copy. It throws ServiceException 10000 for statusSearch, searchbatch and
 * batchadjdet unless a subclass overrides them.
 */
package com.calnotor.ocp.common.billservice;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BaseServiceIntf;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/** The generic REST operations of a bill component (see BillCommonServiceImpl). */
public interface BillCommonService extends BaseServiceIntf {

	ServiceResponse billaudit(ServiceSession session, JSONObject jsonparam) throws Exception;

	ServiceResponse billcancel(ServiceSession session, JSONObject jsonparam) throws Exception;

	ServiceResponse billsubmit(ServiceSession session, JSONObject jsonparam) throws Exception;

	ServiceResponse copy(ServiceSession session, JSONObject jsonparam) throws Exception;

	ServiceResponse statusSearch(ServiceSession session, JSONObject jsonparam) throws Exception;

	ServiceResponse searchbatch(ServiceSession session, JSONObject jsonparam) throws Exception;

	ServiceResponse batchadjdet(ServiceSession session, JSONObject jsonparam) throws Exception;
}
