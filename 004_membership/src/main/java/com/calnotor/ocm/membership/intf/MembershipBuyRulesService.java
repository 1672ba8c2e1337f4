package com.calnotor.ocm.membership.intf;

import com.calnotor.ocp.common.billservice.BillCommonService;

/**
 * 会员销售规则接口
 *
 */
public interface MembershipBuyRulesService extends BillCommonService {}
