/*
 * Event payload that stores an expiry reminder JSONObject under the message topic
 * tp-membership-expire; getJsonData returns that same payload as a JSONObject.
 */
package com.calnotor.ocm.membership.mq.remind;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.sysevent.SystemEventData;

/**
 * @ClassName  RemindEventData
 * @Description  会员过期提醒异步通知
 *
 */  
public class RemindEventData extends SystemEventData {

	/**
	 * 过期提醒消息数据
	 * @param expireList 提醒数据
	 */
	public RemindEventData(JSONObject expireList) {
		super("tp-membership-expire", expireList);
    }
	
	public JSONObject getJsonData() {
		return this.getData(JSONObject.class);
	}
	
}
