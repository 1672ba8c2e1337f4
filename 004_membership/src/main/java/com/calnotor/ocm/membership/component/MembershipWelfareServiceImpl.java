/*
 * Membership welfare service with no code of its own, taking all its behaviour from the generic
 * bill service, typed to the welfare header bean.
 */
package com.calnotor.ocm.membership.component;

import com.calnotor.ocm.membership.entity.MembershipWelfareHeadBean;
import com.calnotor.ocm.membership.intf.MembershipWelfareService;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;

public class MembershipWelfareServiceImpl extends BillCommonServiceImpl<MembershipWelfareHeadBean> implements MembershipWelfareService {

}
