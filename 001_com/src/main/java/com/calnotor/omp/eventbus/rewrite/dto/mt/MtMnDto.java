/*
 * Carries the act_data of an M-items-for-a-price activity: a name, start and end in seconds, a
 * piece count, a price and the goods the activity covers. Each sits behind a plain getter and
 * setter that keeps the field's underscore name.
 */
package com.calnotor.omp.eventbus.rewrite.dto.mt;

import java.io.Serializable;
import java.util.List;

/**
 * act_data of an M-items-for-X activity (MtFullPieceFixPrice).
 */
public class MtMnDto implements Serializable{

	String act_name; // 活动名称
	int start_time; // 活动开始时间(精确到秒)
	int end_time; // 活动结束时间(精确到秒)
	int act_num; // 件数
	/**
	 * A double in yuan, so a price of 10 is held as 10.0 and not as an integer count of cents.
	 */
	double act_price; // 活动价，单位:元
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

	public int getAct_num() {
		return act_num;
	}

	public void setAct_num(int act_num) {
		this.act_num = act_num;
	}

	public double getAct_price() {
		return act_price;
	}

	public void setAct_price(double act_price) {
		this.act_price = act_price;
	}

	public List<MtNthActProduct> getAct_products() {
		return act_products;
	}

	public void setAct_products(List<MtNthActProduct> act_products) {
		this.act_products = act_products;
	}
}
