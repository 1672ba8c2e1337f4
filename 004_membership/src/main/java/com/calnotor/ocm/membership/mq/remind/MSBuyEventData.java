/*
 * Event payload that stores a MembershipOrderBean under the message topic tp-membership-order;
 * getOrderData reads the stored data back as that bean type.
 */
package com.calnotor.ocm.membership.mq.remind;

import com.calnotor.ocm.membership.entity.MembershipOrderBean;
import com.calnotor.ocp.common.sysevent.SystemEventData;

/** 
 * @ClassName  MSBuyEventData 
 *
 */
public class MSBuyEventData extends SystemEventData {

	/**
	 * 会员订单消息数据
	 * @param orders 会员订单
	 */
	public MSBuyEventData(MembershipOrderBean orders) {
        super("tp-membership-order", orders);
    }
	
	public MembershipOrderBean getOrderData() {
		return this.getData(MembershipOrderBean.class);
	}
	
}
