/*
 * Declares two session-scoped operations on top of those inherited from BillCommonService. Each
 * takes a JSONObject of parameters, returns a ServiceResponse, and may throw any Exception.
 */
package com.calnotor.ocm.membership.zdeprecated.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

@Deprecated
public interface MembershipPurchaseService extends BillCommonService {

    public ServiceResponse searchPurchase(ServiceSession serviceSession, JSONObject params) throws Exception;

    public ServiceResponse deleteBill(ServiceSession serviceSession, JSONObject params) throws Exception;
}
