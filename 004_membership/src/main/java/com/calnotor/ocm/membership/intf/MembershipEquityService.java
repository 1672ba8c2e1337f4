package com.calnotor.ocm.membership.intf;

/**
 * 会员权益服务接口
 *
 */
public interface MembershipEquityService {

}
