package com.calnotor.ocm.membership.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;

/**
 * 商品权益购买
 *
 */
public interface MembershipPurchaseService {

	/** 权益购买规则查询 **/
	ServiceResponse getrule(ServiceSession session, JSONObject jsonparam) throws Exception;
	/** 周边订单确认订单 **/
	ServiceResponse doneorder(ServiceSession session, JSONObject jsonparam) throws Exception;
	/** 取消不付款订单 **/
	ServiceResponse cancelorder(ServiceSession session, JSONObject jsonparam) throws Exception;
	/** 查询订单信息 **/
	ServiceResponse getorderlist(ServiceSession session, JSONObject jsonparam) throws Exception;
}
