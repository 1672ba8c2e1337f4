/*
 * Declares sale return and order cancellation operations. These include return checks and
 * confirmation, exchange-coupon return checks, and online and offline cancellation. They also
 * include invoice lookup of the original order, CPF returns, return calculation, and
 * price-difference sub-orders. Every method takes a session and a JSON parameter object, returns a
 * ServiceResponse and may throw a checked Exception.
 */
package com.calnotor.omp.event.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * The comments describe checkreturn as submitting a return and affirmreturn as turning that check
 * into a confirmation; the interface itself does not enforce that order.
 */
public interface SaleReturnService {
	/** 提交退单信息，目前供O2O接口使用。可同时进行退货检查，退货数量分配释放 */
	ServiceResponse checkreturn(ServiceSession session, JSONObject jsonParam) throws Exception;

	/** 订单单据状态修改，实际上让退货检查更新为退货确认 */
	ServiceResponse affirmreturn(ServiceSession session, JSONObject jsonParam) throws Exception;

	/** 支付寶退货兑换券检查 */
	ServiceResponse exchangereturn(ServiceSession session, JSONObject jsonParam) throws Exception;

	/** 订单退货检查 */
	ServiceResponse cancelreturn(ServiceSession session, JSONObject jsonParam) throws Exception;

	/** 在线订单取消 */
	ServiceResponse ordercancel(ServiceSession session, JSONObject jsonParam) throws Exception;

	/** 地接订单取消退货 */
	ServiceResponse ordercanceloffline(ServiceSession session, JSONObject jsonParam) throws Exception;

	/** 交易发票反查原订单流水号 */
	ServiceResponse searchinvno(ServiceSession session, JSONObject jsonParam) throws Exception;

	/** CPF退货检查，包含调用CPF退货接口 */
	ServiceResponse cpfcheckreturn(ServiceSession session, JSONObject jsonParam) throws Exception;

	/** CPF退货检查，包含调用CPF退货接口,包含 组合buffer 退货分摊 */
	ServiceResponse cpfreturn(ServiceSession session, JSONObject jsonParam) throws Exception;

	/** 退订单计算 */
	ServiceResponse calculate(ServiceSession session, JSONObject jsonParam) throws Exception;
	
	/**订单补差价*/
	ServiceResponse checksuborder(ServiceSession session, JSONObject jsonParam)throws Exception;
	/**针对于wap原单的覆盖原单优惠逆向，不做退单 */
	ServiceResponse cancelsuborder(ServiceSession session, JSONObject jsonParam) throws Exception;
	
}
