package com.calnotor.ocm.membership.intf;

import com.calnotor.ocp.common.billservice.BillCommonService;

/**
 * 会员放福利接口
 *
 */
public interface MembershipWelfareService extends BillCommonService {

	
}
