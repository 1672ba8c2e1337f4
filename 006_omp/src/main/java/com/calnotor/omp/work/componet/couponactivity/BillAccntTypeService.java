/*
 * Extends the common bill service contract with checkaccnttypeyy, which takes the caller's session
 * and a request JSON object and returns its result as a ServiceResponse.
 */
package com.calnotor.omp.work.componet.couponactivity;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonService;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface BillAccntTypeService extends BillCommonService {

	/**
	 * 营员券条码使用校验
	 * 
	 * @param sessiondata
	 * @param reqjson
	 * @return 成功：涉及条码项数组 失败：非涉及条码可用提示
	 * @throws Exception
	 */
	public ServiceResponse checkaccnttypeyy(ServiceSession sessiondata, JSONObject reqjson) throws Exception;
}
