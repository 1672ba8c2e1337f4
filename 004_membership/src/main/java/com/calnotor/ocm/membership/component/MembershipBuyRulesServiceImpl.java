/*
 * Exposes the bill operations inherited from BillCommonServiceImpl for MembershipBuyRulesHeadBean
 * records and adds no behaviour of its own.
 */
package com.calnotor.ocm.membership.component;

import com.calnotor.ocm.membership.entity.MembershipBuyRulesHeadBean;
import com.calnotor.ocm.membership.intf.MembershipBuyRulesService;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;

public class MembershipBuyRulesServiceImpl extends BillCommonServiceImpl<MembershipBuyRulesHeadBean> implements MembershipBuyRulesService{
}
