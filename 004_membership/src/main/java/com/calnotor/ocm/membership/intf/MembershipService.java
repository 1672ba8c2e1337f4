package com.calnotor.ocm.membership.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * 会员服务接口
 *
 */
public interface MembershipService {
	
	/** 查询会员方案树 */
	ServiceResponse selectMemberTreedata(ServiceSession session, JSONObject jsonparam) throws Exception;

    /** TypeCode Data获取，获取等级或权益的具体明细 */
    ServiceResponse getDatabyCode(ServiceSession session, JSONObject jsonparam) throws Exception;

    /** Base Code Memvership 获取，前端管理平台左侧树 */
    ServiceResponse getMemBaseByBasecode(ServiceSession session, JSONObject jsonparam) throws Exception;

    /** 删除范围信息 */
    ServiceResponse deleteRange(ServiceSession session, JSONObject jsonparam) throws Exception;

    /** Base Code Data 获取 */
    ServiceResponse getDatabyBasecode(ServiceSession session, JSONObject jsonparam) throws Exception;

    /** 判断同级别是否被相同使用 */
    ServiceResponse checkLevel(ServiceSession session, JSONObject jsonparam) throws Exception;

    /** 会员方案数据查询，主要用户会员方案列表 */
    ServiceResponse selectBasetype(ServiceSession session, JSONObject jsonparam) throws Exception;

    /** 删除会员信息 */
    ServiceResponse deleteMembership(ServiceSession session, JSONObject jsonparam) throws Exception;
}
