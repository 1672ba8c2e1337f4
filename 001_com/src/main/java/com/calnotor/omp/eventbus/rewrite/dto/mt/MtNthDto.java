/*
 * Carries the act_data of an nth-item special-price activity: a name, start and end in seconds, a
 * setting type, a list of per-step details and a list of goods. Each sits behind a plain getter
 * and setter with the field's underscore name.
 */
package com.calnotor.omp.eventbus.rewrite.dto.mt;

import java.io.Serializable;
import java.util.List;

/**
 * act_data of an nth-item activity (MtNthPieceSpecialPrice).
 */
public class MtNthDto implements Serializable{

	String act_name; // 活动名称
	int start_time; // 活动开始时间(精确到秒)
	int end_time; // 活动结束时间(精确到秒)
	int act_setting_type; // 设置方式
	/**
	 * Each entry pairs an index with a price or discount string for that item. The setter stores
	 * the list as passed, with no check on order or on duplicate indexes.
	 */
	List<MtNthActDetail> act_details;
	List<MtNthActProduct> act_products; // 活动商品

	public String getAct_name() {
		return act_name;
	}

	public void setAct_name(String act_name) {
		this.act_name = act_name;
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

	public int getAct_setting_type() {
		return act_setting_type;
	}

	public void setAct_setting_type(int act_setting_type) {
		this.act_setting_type = act_setting_type;
	}

	public List<MtNthActDetail> getAct_details() {
		return act_details;
	}

	public void setAct_details(List<MtNthActDetail> act_details) {
		this.act_details = act_details;
	}

	public List<MtNthActProduct> getAct_products() {
		return act_products;
	}

	public void setAct_products(List<MtNthActProduct> act_products) {
		this.act_products = act_products;
	}
}
