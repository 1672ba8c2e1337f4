/*
 * Declares account access operations. Six of them, from get through activiebyorder, come in two
 * forms. One form takes a service session and a JSON parameter object; the other takes a tenant id
 * and a single string such as a JSON payload or bill number. getdetail has only the session form.
 * All of these return a ServiceResponse and may throw a checked Exception, while the two type
 * lookups at the end return plain data instead.
 */
package com.calnotor.omp.event.intf;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

import java.util.Map;

public interface AccntAccessService {

	/**
	 * 获取账户
	 */
	ServiceResponse get(ServiceSession session, JSONObject jsonParam) throws Exception;

	/**
	 * 账户调整
	 */
	ServiceResponse change(ServiceSession session, JSONObject jsonParam) throws Exception;

	/**
	 * 账户冲销
	 */
	ServiceResponse reverse(ServiceSession session, JSONObject jsonParam) throws Exception;

	/**
	 * 根据订单调整账户信息
	 */
	ServiceResponse reversebyorder(ServiceSession session, JSONObject jsonParam) throws Exception;

	/**
	 * 根据订单判断当前账户操作是否存在,来控制是否调用
	 */
	ServiceResponse checkorderopexists(ServiceSession session, JSONObject jsonParam) throws Exception;

	/**
	 * 根据订单,是否有对应付款账号的操作
	 */
	ServiceResponse activiebyorder(ServiceSession session, JSONObject jsonParam) throws Exception;

	/**
	 * 查询电子现金列表
	 */
	ServiceResponse getdetail(ServiceSession session, JSONObject jsonParam) throws Exception;

	/**
	 * 获取账户
	 */
	ServiceResponse get(long entId, String payJson) throws Exception;
	
	/**
	 * 账户调整
	 */
	ServiceResponse change(long entId, String changeJson) throws Exception;

	/**
	 * 账户冲销
	 */
	ServiceResponse reverse(long entId, String pincus) throws Exception;

	/**
	 * 根据订单调整账户信息
	 */
	ServiceResponse reversebyorder(long entId, String billno) throws Exception;

	/**
	 * 根据订单判断当前账户操作是否存在
	 */
	ServiceResponse checkorderopexists(long entId, String billno) throws Exception;

	/**
	 * 根据订单,是否有对应付款账号的操作
	 */
	ServiceResponse activiebyorder(long entId, String payJson) throws Exception;

	/**
	 * 根据类型获取对应账号信息
	 * 
	 * @param entId    租户信息
	 * @param consumer 用户id
	 * @param typeList 对应账号信息List
	 * @throws Exception
	 */
	JSONArray getAccntTypeRemote(long entId, String consumer, String typeList) throws Exception;

	/**
	 * Undocumented; it takes a bill number and a third, unnamed string. Unlike the account
	 * operations, it returns a map of string keys to values rather than a ServiceResponse.
	 */
	Map<String, Object> getAccntTypeMap(long entId, String billno, String string) throws Exception;

}
