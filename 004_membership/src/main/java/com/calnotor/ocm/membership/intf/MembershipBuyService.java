package com.calnotor.ocm.membership.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * 商品权益购买
 *
 */
public interface MembershipBuyService {

	/** 权益购买规则查询 **/
	ServiceResponse getrule(ServiceSession session, JSONObject jsonparam) throws Exception;
	/** 卡售提交订单 **/
	ServiceResponse submitorder(ServiceSession session, JSONObject jsonparam) throws Exception;
	/** 卡售确认订单 **/
	ServiceResponse orderdone(ServiceSession session, JSONObject jsonparam) throws Exception;
	/** 取消不付款订单 **/
	ServiceResponse cancelorder(ServiceSession session, JSONObject jsonparam) throws Exception;
	/** 查询订单信息 **/
	ServiceResponse getorderlist(ServiceSession session, JSONObject jsonparam) throws Exception;
}
