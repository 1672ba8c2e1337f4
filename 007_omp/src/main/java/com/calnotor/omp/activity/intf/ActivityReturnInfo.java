/*
 * Collects the activity execution result codes, each a short string with a Chinese description
 * constant, plus RTNMAP mapping each code to its description.
 */
package com.calnotor.omp.activity.intf;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * @Description: 活动执行返回码
 */
public interface ActivityReturnInfo {
	public static final String OK = "Y";
	public static final String OK_DEC = "活动正常";
	public static final String OVER = "O";
	public static final String OVER_DEC = "已超活动限量";
	public static final String CANCEL = "C";
	public static final String CANCEL_DEC = "活动已取消";
	/**
	 * JOIN is left out of RTNMAP, so looking up JOIN there returns null instead of JOIN_DEC.
	 */
	public static final String JOIN = "J";
	public static final String JOIN_DEC = "活动限量异常";
	public static final String NO_START = "N";
	public static final String NO_START_DEC = "活动未开始";
	/**
	 * Codes are compared as strings, so LIMIT is "01" and does not match "1".
	 */
	public static final String LIMIT = "01";
	public static final String LIMIT_DEC = "已达活动上限";
	public static final String END = "Q";
	public static final String END_DEC = "活动已过期";
	public static final String NOT_MATCH = "02";
	public static final String NOT_MATCH_DEC = "不符合活动条件";
	public static final String USER_LIMIT = "03";
	public static final String USER_LIMIT_DEC = "用户已达活动上限";
	public static final String USER_LIMIT_DAY = "04";
	public static final String USER_LIMIT_DAY_DEC = "用户已达当日活动上限";
	/**
	 * Filled once by an anonymous HashMap subclass initializer; the map stays modifiable, so any
	 * caller's put changes it for all users.
	 */
	public static final Map<String , String> RTNMAP = new HashMap<String, String>() {
		{
			put(OK, OK_DEC);
			put(OVER, OVER_DEC);
			put(CANCEL, CANCEL_DEC);
			put(NO_START, NO_START_DEC);
			put(LIMIT, LIMIT_DEC);
			put(END, END_DEC);
			put(NOT_MATCH, NOT_MATCH_DEC);
			put(USER_LIMIT, USER_LIMIT_DEC);
			put(USER_LIMIT_DAY, USER_LIMIT_DAY_DEC);
		}
	};
}
