package com.calnotor.omp.activity.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * 
 * @Description:认领活动相关判断服务
 */
public interface JoinActivityService {

	/**
	 * 
	 * @Description: 活动列表
	 * @param session
	 * @param reqJson
	 *            { org_id 商户号, pos_id 位置ID, category_code 分类码, channel_id渠道ID }
	 * @return ServiceResponse{
					[ 
						 {
							activity_id 活动ID,
							name 活动名称,
							active_logo 活动logo,
							activity_title 活动标题,
							transfer_activity_title 活动标题,
						  }
					]										
			}
	 * @throws
	 */
	public ServiceResponse getlist(ServiceSession session, JSONObject reqJson) throws Exception;

	/**
	 * 
	 * @Description: 活动详情
	 * @param session
	 * @param reqJson
	 *            {
					org_id 商户号, 
					event_id 活动ID, 
				}
	 * @return ServiceResponse{
				com.alibaba.fastjson.JSONObject
			}

	 * @throws
	 */
	public ServiceResponse getinfo(ServiceSession session, JSONObject reqJson) throws Exception;
	
	/**
	 * 
	 * @Description: 申请认领
	 * @param session
	 * @param reqJson
	 *           { 
				org_id 商户号, 
				event_id 活动ID, 
				activity_title 活动标题,
				branch 分支
				source 来源
				cust_id 会员ID
				url 图片地址
				}
	 * @return ServiceResponse{
				apply_no 申请号
			}	
	 * @throws
	 */
	public ServiceResponse apply(ServiceSession session, JSONObject reqJson) throws Exception;
	
	/**
	 * 
	 * @Description: 修改申请
	 * @param session
	 * @param reqJson
	 *            { 
				org_id 商户号, 
				apply_no 活动ID, 
				quantity 数量,
				url 图片地址
				}
	 * @return ServiceResponse{
				apply_no 申请号
			}	
	 * @throws
	 */
	public ServiceResponse submit(ServiceSession session, JSONObject reqJson) throws Exception;
	
	/**
	 * 
	 * @Description: 认领订单列表
	 * @param session
	 * @param reqJson
	 *            { 
				org_id 商户号, 
				cust_id 用户ID, 
				}
	 * @return ServiceResponse{
				order_list [
					{
						order_id 订单号,
						active_title 活动标题
						active_logo 活动logo
						active_antistop 是否防篡改
						state 状态
					}
				]
			}	
	 * @throws
	 */
	public ServiceResponse orderlist(ServiceSession session, JSONObject reqJson) throws Exception;
	
	/**
	 * 
	 * @Description: 认领订单详情
	 * @param session
	 * @param reqJson
	 *            { 
				org_id 商户号, 
				order_id 订单ID, 
				}
	 * @return ServiceResponse{
				头部信息,
				规则展示,
				支付信息,
				订单信息
			}	
	 * @throws

	 */
	public ServiceResponse orderinfo(ServiceSession session, JSONObject reqJson) throws Exception;
	
	/**
	 * 
	 * @Description:  获取二维码消费规则接口，并入订单详情接口
	 * @param session
	 * @param reqJson
	 *            { 
				org_id 商户号, 
				order_id 订单ID, 
				}
	 * @return ServiceResponse{
				二维码信息等
			}				
	 * @throws
	 */
	public ServiceResponse consume(ServiceSession session, JSONObject reqJson) throws Exception;

	/**
	 * 
	 * @Description: 开启关闭活动
	 * @param session
	 * @param reqJson	

	 * @return
	 * @throws
	 */
	public ServiceResponse show(ServiceSession session, JSONObject reqJson) throws Exception;
	
	/**
	 * 
	 * @Description: 取消活动
	 * @param session
	 * @param reqJson	

	 * @return
	 * @throws
	 */
	public ServiceResponse cancel(ServiceSession session, JSONObject reqJson) throws Exception;
	
	/**
	 * 
	 * @Description: 延展活动
	 * @param session
	 * @param reqJson	

	 * @return
	 * @throws
	 */
	public ServiceResponse delay(ServiceSession session, JSONObject reqJson) throws Exception;
}
