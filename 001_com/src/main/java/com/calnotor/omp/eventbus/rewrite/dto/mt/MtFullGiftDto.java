/*
 * Serializable rule for one gift: reaching buy_num of the product in app_food_code yields
 * gifts_num of the gift product in gifts_app_food_code, between start_time and end_time, with a
 * daily cap and a gift charge.
 */
package com.calnotor.omp.eventbus.rewrite.dto.mt;

import java.io.Serializable;

public class MtFullGiftDto implements Serializable{
	/**
	 * Starts at 2, the charged kind in the table beside it, and gifts_charge starts nonzero to
	 * match; a free gift needs setGifts_type(1).
	 */
	long gifts_type = 2; // 赠品类型，1：免费，2：收费
	String gifts_name; // 赠品名称
	String app_food_code; // 商品编码
	int start_time; // 开始时间
	int end_time; // 结束时间
	int buy_num; // 达到购买数量
	int gifts_num = 1; // 赠品数量
	/**
	 * Defaults to 999999, a cap that stays in place unless a caller sets another.
	 */
	int gifts_day_limit = 999999; // 赠品每天限制
	/**
	 * As a float, the 99.99 default is held as the nearest binary value rather than exactly 99.99.
	 */
	float gifts_charge = 99.99f; // 赠品费用
	String gifts_app_food_code; // 赠品编码
	public String getGifts_app_food_code() {
		return gifts_app_food_code;
	}
	public void setGifts_app_food_code(String gifts_app_food_code) {
		this.gifts_app_food_code = gifts_app_food_code;
	}
	public long getGifts_type() {
		return gifts_type;
	}
	public void setGifts_type(long gifts_type) {
		this.gifts_type = gifts_type;
	}
	public String getGifts_name() {
		return gifts_name;
	}
	public void setGifts_name(String gifts_name) {
		this.gifts_name = gifts_name;
	}
	public String getApp_food_code() {
		return app_food_code;
	}
	public void setApp_food_code(String app_food_code) {
		this.app_food_code = app_food_code;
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
	public int getBuy_num() {
		return buy_num;
	}
	public void setBuy_num(int buy_num) {
		this.buy_num = buy_num;
	}
	public int getGifts_num() {
		return gifts_num;
	}
	public void setGifts_num(int gifts_num) {
		this.gifts_num = gifts_num;
	}
	public int getGifts_day_limit() {
		return gifts_day_limit;
	}
	public void setGifts_day_limit(int gifts_day_limit) {
		this.gifts_day_limit = gifts_day_limit;
	}
	public float getGifts_charge() {
		return gifts_charge;
	}
	public void setGifts_charge(float gifts_charge) {
		this.gifts_charge = gifts_charge;
	}
}
