/*
 * Answers account-access calls with fixed local results, except for the session-based get. That
 * get forwards its parameters to the remote "ocm.accnt.get" service. The session-based change and
 * reverse report success with an empty JSON array, and checkorderopexists reports isexist "N".
 * reversebyorder and activiebyorder report success with the string "N/A". The ent_id-based
 * overloads declared here also return "N/A", and getAccntTypeRemote returns an empty array, so
 * none of them reaches a remote service or reads its arguments.
 */
package com.calnotor.omp.event.component.ext;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.omp.event.component.AccntAccessImpl;
import com.calnotor.omp.event.intf.AccntAccessService;

public class AccntAccessAeon extends AccntAccessImpl implements AccntAccessService {
	
	/*
	 * (non-Javadoc)
	 * @see com.calnotor.omp.event.intf.AccntAccessService#get(com.calnotor.ocp.common.entity.ServiceSession, com.alibaba.fastjson.JSONObject)
	 * 直接接口调用
	 */
    @Override
    public ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception {
		// The whole parameter object is serialized and sent unchanged; a null jsonparam throws
		// NullPointerException here before any request is made.
		return RestClientUtils.getRestUtils().sendRequest(session, "ocm.accnt.get", jsonparam.toJSONString());
	}
    
    /*
	 * (non-Javadoc)
	 * @see com.calnotor.omp.event.intf.AccntAccessService#change(com.calnotor.ocp.common.entity.ServiceSession, com.alibaba.fastjson.JSONObject)
	 * 暂时不需要做任何处理
	 */
    @Override
    public ServiceResponse change(ServiceSession session, JSONObject jsonparam) throws Exception {
    	// An empty array rather than "N/A" keeps the same data shape that AccntAccessLians.change
    	// returns when there is nothing to send.
    	JSONArray ret = new JSONArray();
        return ServiceResponse.buildSuccess(ret);
    }
    
    /*
	 * (non-Javadoc)
	 * @see com.calnotor.omp.event.intf.AccntAccessService#reverse(com.calnotor.ocp.common.entity.ServiceSession, com.alibaba.fastjson.JSONObject)
	 * 暂时不需要做任何处理
	 */
    @Override
    public ServiceResponse reverse(ServiceSession session, JSONObject jsonparam) throws Exception {
    	JSONArray ret = new JSONArray();
        return ServiceResponse.buildSuccess(ret);
    }
    
    /*
	 * (non-Javadoc)
	 * @see com.calnotor.omp.event.intf.AccntAccessService#reversebyorder(com.calnotor.ocp.common.entity.ServiceSession, com.alibaba.fastjson.JSONObject)
	 * 暂时不需要做任何处理
	 */
    @Override
    public ServiceResponse reversebyorder(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Unlike change and reverse, the data here is the string "N/A" rather than an array.
        return ServiceResponse.buildSuccess("N/A");
    }

    /*
	 * (non-Javadoc)
	 * @see com.calnotor.omp.event.intf.AccntAccessService#checkorderopexists(com.calnotor.ocp.common.entity.ServiceSession, com.alibaba.fastjson.JSONObject)
	 * 返回的对象是一个JSONObject对象，仅需要保持isexist为N即可
	 */
    @Override
    public ServiceResponse checkorderopexists(ServiceSession session, JSONObject jsonparam) throws Exception {
    	JSONObject result = new JSONObject();
    	// No lookup takes place, so every input gets the same answer: no existing operation for
    	// the order.
    	result.put("isexist", "N");
        return ServiceResponse.buildSuccess(result);
    }

    /*
	 * (non-Javadoc)
	 * @see com.calnotor.omp.event.intf.AccntAccessService#activiebyorder(com.calnotor.ocp.common.entity.ServiceSession, com.alibaba.fastjson.JSONObject)
	 * 暂时不需要做任何处理
	 */
    @Override
    public ServiceResponse activiebyorder(ServiceSession session, JSONObject jsonparam) throws Exception {
        return ServiceResponse.buildSuccess("N/A");
    }

    /**
     * Neither ent_id nor paramStr is read; the call always succeeds with "N/A", as do the other
     * ent_id overloads below.
     */
    @Override
    public ServiceResponse change(long ent_id, String paramStr) throws Exception {
        return ServiceResponse.buildSuccess("N/A");
    }

    @Override
    public ServiceResponse reverse(long ent_id, String paramStr) throws Exception {
        return ServiceResponse.buildSuccess("N/A");
    }

    @Override
    public ServiceResponse reversebyorder(long ent_id, String paramStr) throws Exception {
        return ServiceResponse.buildSuccess("N/A");
    }

    @Override
    public ServiceResponse checkorderopexists(long ent_id, String paramStr) throws Exception {
        return ServiceResponse.buildSuccess("N/A");
    }

    @Override
    public ServiceResponse activiebyorder(long ent_id, String paramStr) throws Exception {
        return ServiceResponse.buildSuccess("N/A");
    }
    
    /**
     * Returns a new empty array for every group_id and type_id, with no remote lookup.
     */
    @Override
    public JSONArray getAccntTypeRemote(long ent_id, String group_id, String type_id) throws Exception {
        return new JSONArray();
    }
}
