/*
 * Declares promotion calculations for orders and members. These cover tag calculation, single-item
 * and combined-order modes, and cross-order discount optimisation. They also cover purchase
 * limits, weighted concurrent calculation, a confirming second pass, coupon batch checks and CPF
 * variants. Every method takes a session and a JSON parameter object, returns a ServiceResponse
 * and may throw a checked Exception. The caller picks a calculation mode by choosing which method
 * to call.
 */
package com.calnotor.omp.event.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface PromotionService {
	
	/** 多配置并发汇总标签计算 */
	ServiceResponse calcbatch(ServiceSession session, JSONObject jsonParam) throws Exception;

	/** 会员号标签计算 */
	ServiceResponse calc(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/** 商品单品促销聚合 */
	ServiceResponse calcsingle(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/** 第一单循环计算 */
	ServiceResponse calcsinglecombo(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/** 跨单整体折扣最优 */
	ServiceResponse calcoverall(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/** 抽离凑单循环模式 */
	ServiceResponse calcovercombo(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/** 限购模式 */
	ServiceResponse calclimitpay(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/** 并发模式，到后面自动加权重 */
	ServiceResponse calcfinal(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/** 确定模式(第二次计算，同时会作兼容、同时限用判断) */
	ServiceResponse calcaffirm(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/** 限购统计 */
	ServiceResponse limitcheck(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/**
	 * Undocumented; it pairs by name with calcsimpletag as calcaeonsimple does with calcaeontag
	 * below, but no contract beyond the shared signature is stated for either.
	 */
	ServiceResponse calcsimple(ServiceSession session, JSONObject jsonParam) throws Exception;

	ServiceResponse calcsimpletag(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/** POP自营商品优惠计算  */
	ServiceResponse getprefelist(ServiceSession session, JSONObject jsonParam) throws Exception;

	/**获取淘宝方案 */
	ServiceResponse mutilcalc(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/**获取满减类优惠方案 */
	ServiceResponse getpromlist(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/** CPF优惠计算 */
	ServiceResponse cpfsave(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/**生成优惠券批号 和 订单不匹配,则不计算优惠,计算会二次验证,保证优惠的准确,与校验码 */
	ServiceResponse calcsimpleCoupon(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/**终端使用,每次汇总计算即可 */
	ServiceResponse calcaeontag(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/**简单汇总模式,每次交易汇总计算,不带入外部标签 */
	ServiceResponse calcaeonsimple(ServiceSession session, JSONObject jsonParam) throws Exception;
}
