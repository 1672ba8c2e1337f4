/*
 * Serializable product entry listed by MtFullQuotaCut and MtFullRangeDto: a product code, an
 * activity price in yuan, and daily and per-order limits, where the daily limit starts at -1 but
 * the per-order limit starts at 0.
 */
package com.calnotor.omp.eventbus.rewrite.dto.mt;

import java.io.Serializable;

public class MtNthActProduct implements Serializable{
	// 自定义商品code
	String app_food_code;
	// 每天限购次数
	int day_limit = -1;
	// 活动价，单位:元
	double act_price;
	// 每单限购次数
	int order_limit;
	
	public String getApp_food_code() {
		return app_food_code;
	}
	public void setApp_food_code(String app_food_code) {
		this.app_food_code = app_food_code;
	}
	public int getDay_limit() {
		return day_limit;
	}
	public void setDay_limit(int day_limit) {
		this.day_limit = day_limit;
	}
	public double getAct_price() {
		return act_price;
	}
	public void setAct_price(double act_price) {
		this.act_price = act_price;
	}
	public int getOrder_limit() {
		return order_limit;
	}
	public void setOrder_limit(int order_limit) {
		this.order_limit = order_limit;
	}
	
}
