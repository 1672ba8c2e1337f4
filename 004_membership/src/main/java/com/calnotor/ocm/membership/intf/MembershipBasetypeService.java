package com.calnotor.ocm.membership.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * 会员等级服务接口
 *
 */
public interface MembershipBasetypeService {

	/** 保存会员基础全局接口 */
	ServiceResponse saveBasetype(ServiceSession session, JSONObject jsonparam) throws Exception;

	/** 删除会员等级与权益关联数据接口 */
	ServiceResponse deleteGradeAndEquity(ServiceSession session, JSONObject jsonparam) throws Exception;
}
