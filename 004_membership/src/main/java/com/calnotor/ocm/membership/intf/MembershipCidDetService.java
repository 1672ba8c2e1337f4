package com.calnotor.ocm.membership.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocm.membership.entity.MembershipCidDetBean;
import com.calnotor.ocp.common.entity.ServiceSession;

import java.util.List;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * 会员主数据记录
 *
 */
public interface MembershipCidDetService {

	/** 获取CID维度有效会员 */
    List<MembershipCidDetBean> getCidHaveMembership(Long entId,String cid) throws Exception;

	/** 获取会员主表主键字段API */
	MembershipCidDetBean selectMembership(ServiceSession session,  JSONObject jsonparam) throws Exception;
	
	/** 更新会员信息 **/
	void modifyCidinformation(Query query,Update update) throws Exception;
}
