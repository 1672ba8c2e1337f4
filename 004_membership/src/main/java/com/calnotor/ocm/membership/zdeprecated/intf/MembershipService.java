/*
 * Declares eight operations with one shape: a ServiceSession and a JSONObject of parameters go in,
 * and a ServiceResponse comes out, with any Exception allowed to propagate. Unlike the sibling
 * interfaces, it extends no other type, so implementations need to provide only these methods.
 */
package com.calnotor.ocm.membership.zdeprecated.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * <p>Title: MembershipService</p>
 */
@Deprecated
public interface MembershipService {

    public ServiceResponse searchrule(ServiceSession serviceSession, JSONObject params) throws Exception;

    /**
     * Like the rest, buy reports its outcome only through the returned ServiceResponse rather than
     * a typed value, so callers read success or failure from that object or from a thrown
     * Exception.
     */
    public ServiceResponse buy(ServiceSession serviceSession, JSONObject params) throws Exception ;


    public ServiceResponse membershipsave(ServiceSession serviceSession, JSONObject params) throws Exception;

    public ServiceResponse membershiplevelsave(ServiceSession serviceSession, JSONObject params) throws Exception;

    public ServiceResponse membershipsearch(ServiceSession serviceSession, JSONObject params) throws Exception;

    public ServiceResponse membershiplevelsearch(ServiceSession serviceSession, JSONObject params) throws Exception;

    public ServiceResponse membershipset(ServiceSession serviceSession, JSONObject params) throws Exception ;

    /**
     * calc has no typed input or output either. The values it works on and the result it gives
     * both travel as untyped JSON and the response object.
     */
    public ServiceResponse calc(ServiceSession serviceSession, JSONObject params) throws Exception;

}
