package com.calnotor.ocm.membership.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * 个人信息中心获取
 *
 */
public interface MembershipCenterService {

	/** 单笔交易时，使用会员卡的基本信息及会员所拥有的权益 */
	ServiceResponse profile(ServiceSession session, JSONObject jsonparam) throws Exception;

	/** 会员部分企业是否使用获取会员的可用权益 */
	ServiceResponse getbills(ServiceSession session, JSONObject jsonparam) throws Exception;
}
