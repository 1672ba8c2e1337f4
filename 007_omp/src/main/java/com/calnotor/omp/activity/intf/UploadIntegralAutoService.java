package com.calnotor.omp.activity.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * 
 * @Description:自动上传积分小票服务
 */
public interface UploadIntegralAutoService {
	/**
	 * 
	 * @Description: 积分上传审核
	 * @param session
	 * @param requestJson
	{
		org_id 商户号,
		cust_id 会员ID
	}
	 * @throws
	 */
	public ServiceResponse getpointlist(ServiceSession session, JSONObject requestJson) throws Exception;

	/**
	 * 
	 * @Description: 自动销售单
	 * @param session
	 * @param requestJson
	{
		org_id 商户号,
		cust_id 会员ID
	}
	 * @throws
	 */
	public ServiceResponse billaudit(ServiceSession session, JSONObject requestJson) throws Exception;

}
