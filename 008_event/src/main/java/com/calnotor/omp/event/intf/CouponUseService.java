/*
 * Declares coupon operations for checking, pre-locking and consuming coupons, the pickup-coupon
 * variants, and adding or removing a coupon payment, each taking the caller's session and
 * returning a ServiceResponse.
 */
package com.calnotor.omp.event.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface CouponUseService {
	
	public ServiceResponse get(ServiceSession session,JSONObject param) throws Exception;		//验券
	/**
	 * Only lock takes a bare coupon number instead of a JSON parameter object.
	 */
	public ServiceResponse lock(ServiceSession session,String couponNo) throws Exception;		//预锁券
	public ServiceResponse consume(ServiceSession session,JSONObject param) throws Exception;   //核销券
		
	public ServiceResponse cpfget(ServiceSession session,JSONObject param) throws Exception;	//提货验券
	public ServiceResponse cpfconsume(ServiceSession session,JSONObject param) throws Exception;	//提货券锁券
	public ServiceResponse cpfpayback(ServiceSession session,JSONObject param) throws Exception;	//提货券返款

	public ServiceResponse couponpay(ServiceSession session,JSONObject param) throws Exception;

	public ServiceResponse removepay(ServiceSession session,JSONObject param) throws Exception;

}
