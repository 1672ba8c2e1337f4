package com.calnotor.omp.activity.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * 
 * @Description:积分小票服务
 */
public interface UploadIntegralService {
	/**
	 * 
	 * @Description: 上传积分小票图片
	 * @param session
	 * @param requestJson
	{
		org_id 商户号,
		cust_id 会员号,
		url 小票地址,
		refer_id 参照id
	}
	 * @throws
	 */
	public ServiceResponse loadpointimg(ServiceSession session, JSONObject requestJson) throws Exception;

	/**
	 * 
	 * @Description: 获取上传积分小票图片
	 * @param session
	 * @param requestJson
	{
		org_id 商户号,
		cust_id 会员号
	}
	 * @throws
	 */
	public ServiceResponse getpointlist(ServiceSession session, JSONObject requestJson) throws Exception;

	/**
	 * 
	 * @Description: 删除上传积分小票图片
	 * @param session
	 * @param requestJson
	{
		org_id 商户号,
		cust_id 会员号,
		refer_id 参照id
	}
	 * @throws
	 */
	public ServiceResponse deleteorder(ServiceSession session, JSONObject requestJson) throws Exception;

}
