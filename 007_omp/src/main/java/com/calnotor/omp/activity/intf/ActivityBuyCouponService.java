package com.calnotor.omp.activity.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * 
 * @Description:购券相关判断服务
 */
public interface ActivityBuyCouponService {

	/**
	 * 
	 * @Description: 下单
	 * @param session
	 * @param reqJson {
	 * 					org_id 商户号
	 * 					event_id 活动ID
	 * 					cust_id 会员号
	 * 					amount 金额
	 * 					count 数量
	 * 				}
	 * @return ServiceResponse {order_id 订单id,
	 * 							status 状态,
	 * 							payment_amount 支付金额
	 * 							}
	 * @throws
	 */
	public ServiceResponse submitorder(ServiceSession session, JSONObject reqJson) throws Exception;
	
	/**
	 * 
	 * @Description: 线下下单
	 * @param session
	 * @param reqJson {
						org_id 商户号
						uuid 幂等
						event_id 活动ID
						cust_id 会员号
						amount 金额
						count 数量
						operator 操作人
						channel 渠道
						status 支付状态 
					}
	 * @return ServiceResponse {order_id 订单id,
							status 状态,
							payment_amount 支付金额
				}
	 * @throws
	 */
	public ServiceResponse submitorderoffline(ServiceSession session, JSONObject reqJson) throws Exception;
	
	/**
	 * 
	 * @Description: 支付成功
	 * @param session
	 * @param reqJson {
						org_id 商户号
						cust_id 会员号
						order_id 订单id
						payment_transaction_id 支付金额
						payment_status 支付状态
				}
	 * @return ServiceResponse
	 * @throws
	 */
	public ServiceResponse done(ServiceSession session, JSONObject reqJson) throws Exception;

	
	
	
	/**
	 * 
	 * @Description: 购券接口
	 * @param session
	 * @param reqJson {
	 * 					order_id 订单id,
	 * 					activity_coupons [
	 * 										{
	 * 											id: 活动id,
	 * 											ext: 扩展信息转json字符串
	 * 										}
	 * 									 ] 单品
	 * 				}
	 * @return ServiceResponse 返回优惠券码信息
	 * @throws
	 */
	public ServiceResponse submitBuycoupon(ServiceSession session, JSONObject reqJson) throws Exception;
	
	/**
	 * 
	 * @Description: 取消订单
	 * @param session
	 * @param reqJson {
	 * 					order_id 订单id,
	 * 				}
	 * @return ServiceResponse 
	 * @throws
	 */
	public ServiceResponse cancelorder(ServiceSession session, JSONObject reqJson) throws Exception;
	
	/**
	 * 
	 * @Description: 完成订单
	 * @param session
	 * @param reqJson {
	 * 					order_id 订单id,
	 * 				}
	 * @return ServiceResponse 
	 * @throws
	 */
	public ServiceResponse completeorder(ServiceSession session, JSONObject reqJson) throws Exception;
	
	/**
	 * 
	 * @Description: 获取订单列表
	 * @param session
	 * @param reqJson {
	 * 					org_id 商户号,
	 * 					cust_id 用户id,
	 * 				}
	 * @return ServiceResponse { sales_order [order_id 订单id,
	 * 										order_status 订单状态
	 * 										payment_status 支付状态
	 * 										budget_amount 费用总和
	 * 										submit_time 提交时间
	 * 										order_type 1：单品、2购券,
	 * 										codes [ 券码
	 * 											   码
	 * 											  ]
	 * 									    channel_id 渠道ID
	 * 										operator 操作人
	 * 										items [] 数组
	 * 									  ]										
	 * 						}
	 * @throws
	 */
	public ServiceResponse getorderlist(ServiceSession session, JSONObject reqJson) throws Exception;
	
	/**
	 * 
	 * @Description: 获取订单详情
	 * @param session
	 * @param reqJson {
	 * 					org_id 商户号,
	 * 					order_id 订单id,
	 * 				}
	 * @return ServiceResponse 
	 * @throws
	 */
	public ServiceResponse getorderdetail(ServiceSession session, JSONObject reqJson) throws Exception;
	
	/**
	 * 
	 * @Description: 派发券
	 * @param session
	 * @param reqJson {
	 * 					order_id 订单号,
	 * 					event_id 活动ID
	 * 				}
	 * @return ServiceResponse
	 * @throws
	 */
	public ServiceResponse deliver(ServiceSession session, JSONObject reqJson) throws Exception;
	
	/**
	 * 
	 * @Description: 保存微信支付信息
	 * @param session
	 * @param reqJson {
	 * 					order_id 订单ID
	 * 					payment_time 支付时间
	 * 					payment_amount 支付金额
	 * 					payment_type 支付类型
	 * 					payment_org_id 支付企业
	 * 					payment_transaction_id 交易号
	 * 					payment_status 支付状态
	 * 				}
	 * @return ServiceResponse
	 * @throws
	 */
	public ServiceResponse deliveronline(ServiceSession session, JSONObject reqJson) throws Exception;
	
	/**
	 * 
	 * @Description: 反向出单
	 * @param session
	 * @param reqJson {
	 * 					event_id 活动ID
	 * 					cust_id 会员ID
	 * 					items [] 数组 item信息 具体看数据结构文档
	 * 				}
	 * @return ServiceResponse 
	 * @throws
	 */
	public ServiceResponse reverseorderoffline(ServiceSession session, JSONObject reqJson) throws Exception;
	
	/**
	 * 
	 * @Description: 申请退款
	 * @param session
	 * @param reqJson {
	 * 					order_id 订单ID,
	 * 					event_id 活动ID,
	 * 					code 码
	 * 					operator 操作人
	 * 					channel 渠道
	 * 				}
	 * @return ServiceResponse 
	 * @throws
	 */
	public ServiceResponse refund_apply(ServiceSession session, JSONObject reqJson) throws Exception;
	
	/**
	 * 
	 * @Description: 完成退款
	 * @param session
	 * @param reqJson {
	 * 					refund_order_id 退款订单号,
	 * 					refund_transaction_id 退款交易号,
	 * 					refund_status 退款状态,
	 * 					refund_amount 退款金额
	 * 				}
	 * @return ServiceResponse 
	 * @throws
	 */
	public ServiceResponse refund_done(ServiceSession session, JSONObject reqJson) throws Exception;
	
	/**
	 * 
	 * @Description: 取消退款
	 * @param session
	 * @param reqJson {
	 * 					refund_order_id 退款订单号
	 * 				}
	 * @return ServiceResponse 
	 * @throws
	 */
	public ServiceResponse refund_cancel(ServiceSession session, JSONObject reqJson) throws Exception;
}
