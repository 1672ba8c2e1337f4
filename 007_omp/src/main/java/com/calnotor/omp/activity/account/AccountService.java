package com.calnotor.omp.activity.account;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * Contract for account movements of balance, coupons and points; doChange applies a movement and
 * doReverse undoes one for a reversed bill.
 */
public interface AccountService {
	
	/**
	 * 余额，券，积分变动
	 * @param session
	 * @param param
	 * @return
	 */
	public ServiceResponse doChange(ServiceSession session, JSONObject param);
	
	/**
	 * 余额，券，积分变动(撤销单据)
	 * @param session
	 * @param param
	 * @return
	 */
	public ServiceResponse doReverse(ServiceSession session, JSONObject param);
}
