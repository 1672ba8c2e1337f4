/*
 * Declares the expiry-reminder job steps: generate, update and delete reminder-list rows, then
 * read them and send reminders.
 */
package com.calnotor.ocm.membership.service;

import com.alibaba.fastjson.JSONObject;

public interface ExpireRemindService {
	
	/*
	 * 读取到期提示列表并发送提示
	 */
	public int listExpireRemindTable(JSONObject jsonparam);
	
	/*
	 * 生成到期提示列表数据
	 */
	public int genRemindList(JSONObject jsonparam);
	
	/**
	 * 更新到期提示列表数据
	 */
	public int updateRemindList(JSONObject jsonparam);
	
	/*
	 * 删除到期提示列表数据
	 */
	public void delRemindList(JSONObject jsonparam);
}
