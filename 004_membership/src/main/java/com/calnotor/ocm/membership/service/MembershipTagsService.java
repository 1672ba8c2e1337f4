/*
 * Declares the membership-tag operations: saving and deleting main tags and sub-tags, and setting
 * a customer's tags. Each takes the caller's session and a JSON payload, returns a
 * ServiceResponse, and may throw.
 */
package com.calnotor.ocm.membership.service;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * 会员标签业务处理接口
 */
public interface MembershipTagsService {
	/**
	 * 保存会员标签
	 * @param session   包含基础参数信息
	 * @param jsonParam   会员标签信息
	 */
	ServiceResponse saveMembership(ServiceSession session, JSONObject jsonParam) throws Exception;

	/**
	 * 保存标签信息
	 * @param session  包含基础参数信息
	 * @param memberTagsInfo 标签信息
	 */
	ServiceResponse saveMembershipType(ServiceSession session, JSONObject memberTagsInfo) throws Exception;

	/**
	 * 删除主标签信息
	 */
	ServiceResponse deleteMembership(ServiceSession session, JSONObject memberTagsInfo) throws Exception;

	/**
	 * 删除子标签信息
	 */
	ServiceResponse deleteMembershipType(ServiceSession session, JSONObject memberTagsInfo) throws Exception;

	/**
	 * Sets tags on a customer from the JSON parameters.
	 */
	ServiceResponse setCustTags(ServiceSession session, JSONObject jsonParam) throws Exception;
}
