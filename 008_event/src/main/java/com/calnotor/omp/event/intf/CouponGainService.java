/*
 * Declares coupon-gain operations for orders: calculation, confirmation, saving, reallocation
 * after returns, merged and rule-scheme calculation, and CPF point matching. Every method takes a
 * session and a JSON parameter object, returns a ServiceResponse and may throw a checked
 * Exception.
 */
package com.calnotor.omp.event.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * The comments describe separate calculate, confirm and save steps, but the interface itself
 * enforces no call order between them.
 */
public interface CouponGainService {
	/**
	 * 订单领券计算
	 */
	ServiceResponse calc(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/**
	 * 订单领券确认
	 */
	ServiceResponse calcaffirm(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/**
	 * 订单领券保存
	 */
	ServiceResponse saveorder(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/**
	 * 订单退货导致的重新分摊领券
	 */
	ServiceResponse recalc(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/**
	 * 合并领券规则方案模式计算
	 */
	ServiceResponse mergecalc(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/**
	 * 订单领券规则方案模式计算
	 */
	ServiceResponse orderCalc(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/**
	 * CPF积分匹配领券,给予型 
	 */
	ServiceResponse cpfcalc(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/**
	 * CPF积分匹配领券,兑换型 
	 */
	ServiceResponse cpfcalcjf(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/**
	 * CPF积分匹配领券,兑换型简单匹配 
	 */
	ServiceResponse cpfcalcsimple(ServiceSession session, JSONObject jsonParam) throws Exception;
	
}
