package com.calnotor.omp.activity.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * 
 * @Description:微信导出活动详单
 */
public interface WechatBillDetailService {
	/**
	 * 
	 * @Description: 搜索微信导出详单
	 * @param session
	 * @param requestJson
{
	org_id 商户号,
	start_time 开始时间,
	end_time 结束时间,
	page 页码,
	page_size 页大小
}
	 * @return
	 * @throws Exception
	 */
	public ServiceResponse findBillDetail(ServiceSession session, JSONObject requestJson) throws Exception;
}
