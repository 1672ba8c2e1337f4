/*
 * Satisfies AccntAccessService with no remote calls at all: every method returns a fixed result
 * without reading its arguments. It implements the interface directly instead of extending
 * AccntAccessImpl, so all of its behavior is defined here. Apart from get, its results match the
 * local results of AccntAccessAeon: empty arrays for change and reverse, isexist "N" for
 * checkorderopexists, and "N/A" elsewhere.
 */
package com.calnotor.omp.event.component.ext;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omp.event.intf.AccntAccessService;

import java.util.Map;

/**
 * O+M集成，空接口配置
 */
public class AccntAccessNull implements AccntAccessService{

    @Override
    public ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception{
        // Unlike AccntAccessAeon and AccntAccessLians, get makes no remote call here and returns
        // "N/A".
        return ServiceResponse.buildSuccess("N/A");
    }
    
    @Override
    public ServiceResponse change(ServiceSession session, JSONObject jsonparam) throws Exception{
    	// Data is an empty array, not "N/A", for both session-based change and reverse.
    	JSONArray ret = new JSONArray();
        return ServiceResponse.buildSuccess(ret);
    }
    
    @Override
    public ServiceResponse reverse(ServiceSession session, JSONObject jsonparam) throws Exception{
    	JSONArray ret = new JSONArray();
        return ServiceResponse.buildSuccess(ret);
    }
    
    @Override
    public ServiceResponse reversebyorder(ServiceSession session, JSONObject jsonparam) throws Exception{
        return ServiceResponse.buildSuccess("N/A");
    }

    @Override
    public ServiceResponse checkorderopexists(ServiceSession session, JSONObject jsonparam) throws Exception{
    	// Reports that no order operation exists, whatever the input.
    	JSONObject result = new JSONObject();
    	result.put("isexist", "N");
        return ServiceResponse.buildSuccess(result);
    }

    @Override
    public ServiceResponse activiebyorder(ServiceSession session, JSONObject jsonparam) throws Exception{
        return ServiceResponse.buildSuccess("N/A");
    }


    /**
     * Returns "N/A" without reading jsonparam.
     */
    @Override
    public ServiceResponse getdetail(ServiceSession session, JSONObject jsonparam) throws Exception{
    	return ServiceResponse.buildSuccess("N/A");
    }

    /**
     * Each ent_id-based overload ignores both arguments and returns "N/A".
     */
    @Override
    public ServiceResponse get(long ent_id, String paramStr) throws Exception{
        return ServiceResponse.buildSuccess("N/A");
    }
    
    @Override
    public ServiceResponse change(long ent_id, String paramStr) throws Exception{
        return ServiceResponse.buildSuccess("N/A");
    }
    
    @Override
    public ServiceResponse reverse(long ent_id, String paramStr) throws Exception{
        return ServiceResponse.buildSuccess("N/A");
    }
    
    @Override
    public ServiceResponse reversebyorder(long ent_id, String paramStr) throws Exception{
        return ServiceResponse.buildSuccess("N/A");
    }

    @Override
    public ServiceResponse checkorderopexists(long ent_id, String paramStr) throws Exception{
        return ServiceResponse.buildSuccess("N/A");
    }

    @Override
    public ServiceResponse activiebyorder(long ent_id, String paramStr) throws Exception{
        return ServiceResponse.buildSuccess("N/A");
    }

	@Override
	public JSONArray getAccntTypeRemote(long ent_id, String group_id,String type_id) throws Exception {
		// A new empty array for any group and type.
		return new JSONArray();
	}

	/**
	 * Returns null rather than an empty map, so a caller must check for null before reading the
	 * result.
	 */
	@Override
    public Map<String, Object> getAccntTypeMap(long ent_id, String group_id,String type_id) throws Exception{
       return null;
    }
}
