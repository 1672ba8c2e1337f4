/*
 * Connects account access to the remote "ocm.accnt.*" services. get, reverse, reversebyorder,
 * checkorderopexists and activiebyorder forward their parameters unchanged, each to its own
 * service name. change first trims the point rows of cust_accnt_changes so that they give up the
 * part of their sum that doubleConvert(total, 0, 0) drops, taking it from the last rows first. It
 * then sends the edited request. Members not overridden here come from AccntAccessImpl.
 */
package com.calnotor.omp.event.component.ext;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.omp.event.component.AccntAccessImpl;
import com.calnotor.omp.event.intf.AccntAccessService;

import org.springframework.util.StringUtils;

public class AccntAccessLians extends AccntAccessImpl implements AccntAccessService {
	
	/*
	 * (non-Javadoc)
	 * @see com.calnotor.omp.event.intf.AccntAccessService#get(com.calnotor.ocp.common.entity.ServiceSession, com.alibaba.fastjson.JSONObject)
	 * 直接接口调用
	 */
    @Override
    public ServiceResponse get(ServiceSession session, JSONObject jsonparam) throws Exception {
		return RestClientUtils.getRestUtils().sendRequest(session, "ocm.accnt.get", jsonparam.toJSONString());
	}
    
    /*
	 * (non-Javadoc)
	 * @see com.calnotor.omp.event.intf.AccntAccessService#change(com.calnotor.ocp.common.entity.ServiceSession, com.alibaba.fastjson.JSONObject)
	 * 参与积分合计的小数部分从后往前扣减，再调用接口
	 */
    @Override
    public ServiceResponse change(ServiceSession session, JSONObject jsonparam) throws Exception {
    	// StringUtils.isEmpty is true only for null on a JSONObject, so a null jsonparam, or one
    	// without cust_accnt_changes, returns success with an empty array and sends nothing.
    	if (!StringUtils.isEmpty(jsonparam) && jsonparam.containsKey("cust_accnt_changes")){
    		JSONArray array =jsonparam.getJSONArray("cust_accnt_changes");
    		double total = 0.0;//参与积分累计
    		JSONArray points = new JSONArray();//参与积分列表
        	
    		for (int i = 0; i < array.size(); i++) {
        		JSONObject row = array.getJSONObject(i);
        		String typeId =DataUtils.getJsonData(row, "type_id", true, "");
        		// Only type ids starting with "JF" (case-sensitive) count as points, and "JFXF" in
        		// any case is left out; a missing type_id reads as "" and is skipped.
        		if (typeId.startsWith("JF")&& !typeId.equalsIgnoreCase("JFXF")) {
        			//累计参与积分
					total = PrecisionUtils.add(total, DataUtils.getJsonData(row, "amount", true, 0.0));
					points.add(row);
				}
        	}
    		//先计算参与积分合计的小数部分
        	double diff = PrecisionUtils.sub(total,PrecisionUtils.doubleConvert(total, 0, 0));
        	// Walking from the end takes the reduction from the last point rows. For example, with
        	// diff 0.7, a last row of 0.5 is set to 0, leaving diff 0.2; then a row of 3.0 becomes
        	// 2.8 and the loop stops. The rows in points are the objects read from
        	// cust_accnt_changes, so the edits reach the request sent below.
        	for (int i = points.size()-1; i >= 0; i--) {
        		if (DataUtils.getJsonData(points.getJSONObject(i), "amount", true, 0.0) > diff) {
    				//积分大于剩余小数部分,则减去计算完成
        			points.getJSONObject(i).put("amount", PrecisionUtils.sub(DataUtils.getJsonData(points.getJSONObject(i), "amount", true, 0.0), diff));
        			diff =0.0;
    			}else {
    				//积分不大于剩余小数部分，则直接修改积分为0
    				diff = PrecisionUtils.sub(diff, DataUtils.getJsonData(points.getJSONObject(i), "amount", true, 0.0));
    				points.getJSONObject(i).put("amount", 0.0);
    			}
        		// Stops once diff is used up; if every point row is consumed first, the leftover
        		// diff is simply dropped.
        		if (diff <=0.0) {
    				break;
    			}
        			
			}
    	}
    	else return ServiceResponse.buildSuccess(new JSONArray());
    	
        // Sends jsonparam, now carrying the reduced amounts, to "ocm.accnt.change" and returns
        // that response as is.
        return RestClientUtils.getRestUtils().sendRequest(session, "ocm.accnt.change", jsonparam.toJSONString());
    }
    
    /*
	 * (non-Javadoc)
	 * @see com.calnotor.omp.event.intf.AccntAccessService#reverse(com.calnotor.ocp.common.entity.ServiceSession, com.alibaba.fastjson.JSONObject)
	 * 直接接口调用
	 */
    @Override
    public ServiceResponse reverse(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Forwarded unchanged, like the other pass-through methods below; a null jsonparam fails
        // before anything is sent.
        return RestClientUtils.getRestUtils().sendRequest(session, "ocm.accnt.reverse", jsonparam.toJSONString());
    }
    
    /*
	 * (non-Javadoc)
	 * @see com.calnotor.omp.event.intf.AccntAccessService#reversebyorder(com.calnotor.ocp.common.entity.ServiceSession, com.alibaba.fastjson.JSONObject)
	 * 直接接口调用
	 */
    @Override
    public ServiceResponse reversebyorder(ServiceSession session, JSONObject jsonparam) throws Exception {
        return RestClientUtils.getRestUtils().sendRequest(session, "ocm.accnt.orderreverse", jsonparam.toJSONString());
    }

    /*
	 * (non-Javadoc)
	 * @see com.calnotor.omp.event.intf.AccntAccessService#checkorderopexists(com.calnotor.ocp.common.entity.ServiceSession, com.alibaba.fastjson.JSONObject)
	 * 直接接口调用
	 */
    @Override
    public ServiceResponse checkorderopexists(ServiceSession session, JSONObject jsonparam) throws Exception {
        return RestClientUtils.getRestUtils().sendRequest(session, "ocm.accnt.ordercheckop", jsonparam.toJSONString());
    }

    /*
	 * (non-Javadoc)
	 * @see com.calnotor.omp.event.intf.AccntAccessService#activiebyorder(com.calnotor.ocp.common.entity.ServiceSession, com.alibaba.fastjson.JSONObject)
	 * 直接接口调用
	 */
    @Override
    public ServiceResponse activiebyorder(ServiceSession session, JSONObject jsonparam) throws Exception {
        return RestClientUtils.getRestUtils().sendRequest(session, "ocm.accnt.activebyorder", jsonparam.toJSONString());
    }

	
}
