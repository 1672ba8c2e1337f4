/*
 * System event wrapping RemindEventData; RemindEventListener casts the event source back to that
 * type.
 */
package com.calnotor.ocm.membership.mq.remind;

import com.calnotor.ocp.common.sysevent.SystemEvent;

/**
 * @ClassName  RemindEvent
 * @Description 会员权益过期消息异步事件
 *
 */  
public class RemindEvent extends SystemEvent {

	public RemindEvent(RemindEventData source) {
         super(source);
   }

}
