/*
 * System event wrapping MSBuyEventData; MSBuyEventListener casts the event source back to that
 * type.
 */
package com.calnotor.ocm.membership.mq.remind;

import com.calnotor.ocp.common.sysevent.SystemEvent;

/**
 * @ClassName  MSBuyEvent
 * @Description 事件发送订单消息事件
 *
 */  
public class MSBuyEvent extends SystemEvent {

	public MSBuyEvent(MSBuyEventData source) {
         super(source);
   }

}
