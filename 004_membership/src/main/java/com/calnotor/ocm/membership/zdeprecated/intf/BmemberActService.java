/*
 * Declares service operations added on top of those inherited from BillCommonService. All but one
 * take the caller's ServiceSession plus a fastjson JSONObject of parameters and return a
 * ServiceResponse. editCheckMemberHeadStatus takes only a plain Map. Every method may throw any
 * Exception, so callers have to handle failures themselves.
 */
package com.calnotor.ocm.membership.zdeprecated.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

import java.util.Map;

@Deprecated
public interface BmemberActService extends BillCommonService  {

    public ServiceResponse selectBmemberDetBybillno(ServiceSession session, JSONObject params) throws Exception;

    public ServiceResponse saveMemberActRule(ServiceSession session, JSONObject params) throws Exception;

    /**
     * This method receives neither a session nor a JSONObject, so any caller or tenant context it
     * needs has to travel inside the map.
     */
    public ServiceResponse editCheckMemberHeadStatus(Map<String, Object> map) throws Exception;

    public ServiceResponse backSaveMemberActRule(ServiceSession session, JSONObject params) throws Exception;

    public ServiceResponse searchByValue(ServiceSession session, JSONObject params) throws Exception;

    public ServiceResponse searchTicket(ServiceSession session, JSONObject params) throws Exception;

    public ServiceResponse getMemTypeByBillno(ServiceSession session, JSONObject params) throws Exception;

    public ServiceResponse saveMemTypeByBillno(ServiceSession session, JSONObject params) throws Exception;

    public ServiceResponse getInitChannelType(ServiceSession session, JSONObject params) throws Exception;

    public ServiceResponse saveChannelByBillno(ServiceSession session, JSONObject params) throws Exception;
}
