package com.calnotor.omp.activity.intf;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityShowChannelBean;

import java.util.Map;

/**
 * 
 * @Description: 活动执行
 *
 */
public interface ActivityExecuteService {

	/**
	 * 
	 * @Description: 获取活动
	 * @param session
	 * @param params
	 * {
	 * orgid 商户号
	 * channel_id 渠道ID
	 * pos_id 位置ID
	 * category_code 分类码
	 * }
	 * @return ServiceResponse
	 * @throws
	 */
	public ServiceResponse getlist(ServiceSession session, JSONObject params) throws Exception;
	
	/**
	 * 
	 * @Description:本地存储的活动列表 
	 * @param session
	 * @param params
	 * {
	 * orgid 商户号
	 * channel_id 渠道ID
	 * pos_id 位置ID
	 * category_code 分类码
	 * }
	 * @return ServiceResponse
	 * @throws Exception
	 */
	public ServiceResponse getlistoffline(ServiceSession session, JSONObject params) throws Exception;
	
	/**
	 * 
	 * @Description: 获取某企业活动全部信息,包括已过期的活动
	 * @param session
	 * @param params { orgid 商户号 channel_id 渠道ID pos_id 位置ID category_code 分类码 }
	 * @return ServiceResponse
	 * @throws Exception
	 */
	public ServiceResponse getalllist(ServiceSession session, JSONObject params) throws Exception;

	/**
	 * 
	 * @Description: 获取活动详细信息
	 * @param session
	 * @param params { orgid 商户号,event_id 活动ID,cust_id 会员ID }
	 * @return ServiceResponse 
	 * @throws
	 */
	public ServiceResponse getinfo(ServiceSession session, JSONObject params) throws Exception;
	
	/**
	 * 
	 * @Description: 重新排序
	 * @param session
	 * @param reqJson {
	 * 					orgid 商户号,
	 * 					pos_id 位置ID,
	 * 					category_code 分类码,
	 * 					channel_id 渠道ID
	 * 				}
	 * @return ServiceResponse 
	 * @throws
	 */
	public ServiceResponse againsort(ServiceSession session, JSONObject reqJson) throws Exception;

	/**
	 * 
	 * @Description: 获取活动分类
	 * @param session
	 * @param params{org_id
	 *            商户号} 
	 * @return 
	 * @throws
	 */
	public ServiceResponse getcategories(ServiceSession session, JSONObject params) throws Exception;

	/**
	 * 
	 * @Description: 获取客户交易订单数量
	 * @param session
	 * @param reqJson
	 *            {cust_id 会员ID} 
	 * @return
	 * @throws
	 */
	public ServiceResponse getnumgroupbystatus(ServiceSession session, JSONObject reqJson) throws Exception;

	/**
	 * 
	 * @Description: 领券接口
	 * @param session
	 * @param reqJson {
	 * 					event_id 活动ID,
	 * 					cust_id 用户ID,
	 *					req_coupons[] 请求单品
	 *				}
	 * @return ServiceResponse 
	 * @throws
	 */
	public ServiceResponse obtaincoupon(ServiceSession session, JSONObject reqJson) throws Exception;

	/**
	 * 
	 * @Description: 更新限量次数
	 * @param session
	 *            上下文
	 * @param activity
	 *            活动信息
	 * @param num
	 *            增量(负数表示减量)
	 * @return long 活动当前限量次数
	 * @throws Exception
	 */
	public long uptactivitynum(ServiceSession session, ActivityDefBean activity, long num) throws Exception;

	/**
	 * 
	 * @Description: 获取活动可参与时间的时间起止信息
	 * @param session
	 * @param org_id
	 * @param cust_id
	 * @param activity
	 * @param channel_id
	 * 			 渠道id,用于优鲜馆，不用从数据库获取
	 * @return data(long start 起时,
	 * 			   long end 止时,
	 * 			   String header 头信息,
	 * 			   boolean success 是否可参与,
	 * 			   
	 * 		}
	 * @throws
	 */
	public Map<String, Object> checkactivity(ServiceSession session, String org_id, String cust_id,
			ActivityDefBean activity, String channel_id) throws Exception;
	
	/**
	 * 
	 * @Description: 获取某个用户领取活动次数或可以领取的次数，厂家直销接口反射
	 * @param session
	 * @param org_id
	 * @param cust_id
	 * @param activity_id
	 * @return
	 * 		result 是否允许活动
	 * 		num	已领取次数
	 * 		num2 可领取次数，-1为不限
	 * @throws Exception
	 */
	public Map<String, Object> geteventcustgrabnum(ServiceSession session, String org_id, long cust_id,
			String activity_id) throws Exception;

	/**
	 * 
	 * @Description: 大POS获取可参与活动
	 * @param session
	 * @param params
	 *            {org_id商户号,cust_id用户id}
	 * @return
	 * @throws Exception
	 */
	public ServiceResponse getmerchantvalidactivity(ServiceSession session, JSONObject params) throws Exception;

	/**
	 * 
	 * @Description: 发送活动领取排队
	 * @param session
	 * @param org_id
	 *            商户号
	 * @param queue_id
	 *            排队号
	 * @param params
	 *            请求信息
	 * @throws Exception
	 *             服务调用异常
	 */
	public void senddeal(ServiceSession session, String org_id, String queue_id, JSONObject params) throws Exception;

	/**
	 * 
	 * @Description: 处理活动领取请求
	 * @param session
	 * @param params
	 * @throws Exception
	 */
	public ServiceResponse disposedeal(ServiceSession session, JSONObject params) throws Exception;
	
	/**
	 * 
	 * @Description:获取活动可展示渠道
	 * @param session
	 * @param org_id
	 * @param channel_id
	 * @return
	 */
	public ActivityShowChannelBean getActivityShowChannel(ServiceSession session,String org_id,String channel_id);
	
	/**
	 * 
	 * @Description: 按活动ID与会员号检查活动是否可参与
	 */
	public Map<String, Object> checkactivity(ServiceSession session, String org_id, String event_id, long cust_id,
			ActivityDefBean activity, String channel_id) throws Exception;
	
	/**
	 * 
	 * @Description: 检查活动会员范围是否匹配
	 * @param session
	 * @param param
	 * 		org_id 企业号
	 * 		cust_id 会员号
	 * 		dept_id 大客号
	 * 		channel_id 渠道ID
	 * 		activity_id 活动ID
	 * 		check_coupon 是否检查活动券
	 * 		check_period 是否检查活动时间
	 * 	返回值
	 * 		true 匹配通过，false匹配不通过
	 * 		contents 过滤掉的券，针对过滤券
	 * @return
	 * @throws Exception
	 */
	public JSONObject checkCustomer(ServiceSession session, JSONObject param) throws Exception;
	
	/**
	 * 
	 * @Description: 获取活动市场码
	 * @param session
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public Map<String,String> getMarketList(ServiceSession session, JSONObject param) throws Exception;

	/**
	 * 
	 * @Description: 检查是否参与活动的会员,大客户或者渠道
	 * @param session
	 * @param orgId
	 * @param custList
	 * @param code
	 * @param type
	 * @param channel
	 * @return
	 * @throws Exception
	 */
	public boolean matchCust(ServiceSession session, String orgId, JSONArray custList, String code, String type,String channel)
			throws Exception;
}
