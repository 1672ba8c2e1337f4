/*
 * Serializable per-product rule listed in MtSingleSpecialPrice: the product by code or item id,
 * the user group, a time window in seconds, per-order and per-day limits, optional daily periods
 * and weekdays, and either a fixed price or a discount coefficient as setting_type selects.
 */
package com.calnotor.omp.eventbus.rewrite.dto.mt;

import java.io.Serializable;

public class MtItemDto implements Serializable{
	String app_food_code; // 自定义商品code，app_food_code和item_id两个参数只传递一个即可
	int user_type = 0; // 购买用户群, 0：全部用户参与，默认值 1：只有新用户参与 2：只有老用户参与
	int start_time; // 活动开始时间(精确到秒)
	int end_time; // 活动结束时间(精确到秒)
	/**
	 * The primitive default is 0, not -1, so a rule left unset does not carry the no-limit value
	 * named beside it.
	 */
	int order_limit; // 每单限购次数 设置时必填，-1为不限购
	int day_limit; // 每天限购次数
	String period; // 时间段，如"09:30-10:30,14:00-17:00",多个时间段用逗号分隔
	String weeks_time; // 按照周的哪几天生效(例如“1,7”代表周一和周日生效)
	/**
	 * act_price and discount_coefficient are both always present, each 0.0 by default; this value,
	 * 1 or 2, marks which one applies.
	 */
	int setting_type; // 设置方式: 1.活动价 2.折扣系数
	double act_price;
	double discount_coefficient;
	int sequence;
	/**
	 * Primitive long, so an unset item id reads as 0 rather than null, while an unset
	 * app_food_code reads as null.
	 */
	long item_id;
	
	public String getApp_food_code() {
		return app_food_code;
	}
	public void setApp_food_code(String app_food_code) {
		this.app_food_code = app_food_code;
	}
	public int getUser_type() {
		return user_type;
	}
	public void setUser_type(int user_type) {
		this.user_type = user_type;
	}
	public int getStart_time() {
		return start_time;
	}
	public void setStart_time(int start_time) {
		this.start_time = start_time;
	}
	public int getEnd_time() {
		return end_time;
	}
	public void setEnd_time(int end_time) {
		this.end_time = end_time;
	}
	public int getOrder_limit() {
		return order_limit;
	}
	public void setOrder_limit(int order_limit) {
		this.order_limit = order_limit;
	}
	public int getDay_limit() {
		return day_limit;
	}
	public void setDay_limit(int day_limit) {
		this.day_limit = day_limit;
	}
	public String getPeriod() {
		return period;
	}
	public void setPeriod(String period) {
		this.period = period;
	}
	public String getWeeks_time() {
		return weeks_time;
	}
	public void setWeeks_time(String weeks_time) {
		this.weeks_time = weeks_time;
	}
	public int getSetting_type() {
		return setting_type;
	}
	public void setSetting_type(int setting_type) {
		this.setting_type = setting_type;
	}
	public double getAct_price() {
		return act_price;
	}
	public void setAct_price(double act_price) {
		this.act_price = act_price;
	}
	public double getDiscount_coefficient() {
		return discount_coefficient;
	}
	public void setDiscount_coefficient(double discount_coefficient) {
		this.discount_coefficient = discount_coefficient;
	}
	public int getSequence() {
		return sequence;
	}
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
	public long getItem_id() {
		return item_id;
	}
	public void setItem_id(long item_id) {
		this.item_id = item_id;
	}
	
}
