package com.calnotor.omp.activity.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * 
 * @Description: 企业后台维护信息
 *
 */
public interface ActivityService {

	/**
	 * 
	 * @Description: 取消单一活动
	 * @param session
	 * @param reqJson
	 *            {orgid 商户号,activity_id 活动ID,modifierid 修改人,operator 操作人,channel_id
	 *            渠道ID,asChannel 作为渠道}
	 * @return ServiceResponse
	 * @throws
	 */
	public ServiceResponse cancel(ServiceSession session, JSONObject reqJson) throws Exception;

	/**
	 * 
	 * @Description: 延迟活动
	 * @param session
	 * @param reqJson
	 *            {orgid 商户号,activity_id 活动ID,endtime 开始时间,visibletime 结束时间,delaytime 延迟时间}
	 * @return ServiceResponse
	 * @throws
	 */
	public ServiceResponse delay(ServiceSession session, JSONObject reqJson) throws Exception;

	/**
	 * 
	 * @Description: 立刻执行活动
	 * @param session
	 * @param reqJson
	 *            {org_id 商户号,activity_id 活动ID,user_id 操作人}
	 * @return ServiceResponse
	 * @throws
	 */
	public ServiceResponse ontime(ServiceSession session, JSONObject reqJson) throws Exception;

	/**
	 * 
	 * @Description: 更新活动
	 * @param session
	 * @param reqJson
	 *            {orgid 商户号,activity_name
	 *            活动名称,activity_type_id活动类型id,activity_provide_id活动供给id,activity_calc_id
	 *               活动计算id,activity_award 活动奖励对象,activity_condition 活动条件,activity_providers
	 *               活动供给对象,activity_category 边际维度,define_category_logic分类计算逻辑,
	 *               define_category_event分类计算对象,priority 优先级,status 状态,type 活动类型,impl 执行流程,
	 *               impltype 执行流程类型,remark 备注,validStartTime生效时间,validEndTime 生效时间}
	 * @return ServiceResponse
	 * @throws
	 */
	public ServiceResponse newactivity(ServiceSession session, JSONObject reqJson) throws Exception;

	/**
	 * 
	 * @Description: 活动查找展示
	 * @param session
	 * @param reqJson
	 *            {org_id 商户号,starttime 创建开始时间,endtime 创建结束时间,page 分页,
	 *            visiblestarttime
	 *          开启开始时间,visibleendtime 开启结束时间,type 活动类型,priority 优先级,category_code 分类码,onlyhistory}
	 * @return ServiceResponse 返回指定的json
	 * @throws
	 */
	public ServiceResponse show(ServiceSession session, JSONObject reqJson) throws Exception;

	/**
	 * 
	 * @Description: 服务保存分类信息
	 * @param session
	 * @param reqJson
	 *            {org_id 商户号,category_name 分类名称,category_code 分类码,category_icon 分类图标,status
	 *            状态,ordeid 排序码,uuid 唯一性标识}
	 * @return ServiceResponse
	 * @throws
	 */
	public ServiceResponse categorysave(ServiceSession session, JSONObject reqJson) throws Exception;

	/**
	 * 
	 * @Description: 服务删除分类信息
	 * @param session
	 * @param reqJson
	 *            {orgid 商户号,categorycode 分类码,uuid 机器uid}
	 * @return ServiceResponse
	 * @throws
	 */
	public ServiceResponse categorydel(ServiceSession session, JSONObject reqJson) throws Exception;

	/**
	 * 
	 * @Description: 排位展示服务
	 * @param session
	 * @param reqJson
	 *            org_id 商户号,pos_name 位置名称,category_code 分类名称,tips 提示,status 状态,channel_id
	 *            渠道ID,time 类型
	 * @return ServiceResponse
	 * @throws
	 */
	public ServiceResponse displaypositionsave(ServiceSession session, JSONObject reqJson) throws Exception;

	/**
	 * 
	 * @Description: 服务删除排位
	 * @param session
	 * @param reqJson
	 *            org_id 商户号,pos_id 位置id,uuid 机器id
	 * @return ServiceResponse
	 * @throws
	 */
	public ServiceResponse displaypositiondel(ServiceSession session, JSONObject reqJson) throws Exception;
	
	/**
	 * 
	 * @Description: 每日数据状态重置
	 * @param session
	 * @return  
	 * @throws
	 */
	public ServiceResponse dailyset(ServiceSession session, JSONObject reqJson) throws Exception;

	/**
	 * 
	 * @Description: 券码加工
	 * @param session
	 * @param reqJson
	 * 			orgid 商户号
	 * 		   	flowCode 单号
	 * 		   	vipCode 会员号
	 * 		   	user 操作员
	 * @return ServiceResponse
	 * @throws Exception
	 */
	public ServiceResponse addcoupon(ServiceSession session, JSONObject reqJson) throws Exception;
}
