/*
 * Declares twenty session-scoped operations on top of those inherited from BillCommonService.
 * Every one takes a ServiceSession and a fastjson JSONObject of parameters, returns a
 * ServiceResponse, and may throw any Exception. The parameters are untyped, so this interface does
 * not fix which keys an implementation reads. Caller and implementation have to agree on those
 * keys, and the compiler cannot catch a mismatch.
 */
package com.calnotor.ocm.membership.zdeprecated.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * <p>Title: MemshipService</p>
 */

@Deprecated
public interface MemshipService extends BillCommonService {


    public ServiceResponse selectMembershipData(ServiceSession session, JSONObject params) throws Exception;

    /**
     * Although the method names mention a lookup key, these methods receive that key inside params
     * rather than as a separate argument.
     */
    public ServiceResponse deleteBasememberByBasecode(ServiceSession session, JSONObject params) throws Exception;

    public ServiceResponse selectMemberTreedata(ServiceSession session, JSONObject params) throws Exception;

    public ServiceResponse saveBasetype(ServiceSession session, JSONObject params) throws Exception;

    public ServiceResponse deleteMembership(ServiceSession session, JSONObject params) throws Exception;

    public ServiceResponse getbtgtypelist(ServiceSession session, JSONObject params) throws Exception;

    /**
     * The result of the check comes back inside the ServiceResponse, not as a boolean, so callers
     * have to inspect the response to learn the outcome.
     */
    public ServiceResponse checkLevel(ServiceSession session, JSONObject params) throws Exception;

    public ServiceResponse selectList(ServiceSession session, JSONObject params) throws Exception;

    public ServiceResponse getDatabyBasecode(ServiceSession session, JSONObject params) throws Exception;

    /**
     * Like getDatabyBasecode above, this is a single-key lookup whose key and result shape are
     * carried only by the JSON params and the response.
     */
    public ServiceResponse getDatabyBtcode(ServiceSession session, JSONObject params) throws Exception;

    public ServiceResponse searchBmemberDetByBtcode(ServiceSession session, JSONObject params) throws Exception;

    public ServiceResponse editMembership(ServiceSession session, JSONObject params) throws Exception;

    public ServiceResponse getMemBaseByBasecode(ServiceSession session, JSONObject params) throws Exception;

    public ServiceResponse getMemBaseTypeByBtcode(ServiceSession session, JSONObject params) throws Exception;

    public ServiceResponse getStoreByBasecode(ServiceSession session, JSONObject params) throws Exception;

    public ServiceResponse getMemberListByBasecode(ServiceSession session, JSONObject params) throws Exception;

    public ServiceResponse searchMember(ServiceSession session, JSONObject params) throws Exception;

    public ServiceResponse searchMemberCardByBasecode(ServiceSession session, JSONObject params) throws Exception;

    /**
     * The new status and the target both arrive in params, so this signature does not restrict
     * which status values are accepted.
     */
    public ServiceResponse changeStatus(ServiceSession session, JSONObject params) throws Exception;

    /**
     * Like the other delete operations here, this returns a ServiceResponse rather than a count,
     * so how many entries were removed can only be learned from what the implementation puts in
     * that response.
     */
    public ServiceResponse deleteRange(ServiceSession session, JSONObject params) throws Exception;
}
