/*
 * Serializable activity parameters: an id and name, start and end times in seconds, one activity
 * price, a remark, an order limit total and the list of MtNthActProduct items it covers.
 */
package com.calnotor.omp.eventbus.rewrite.dto.mt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MtFullRangeDto implements Serializable{
	long act_id; // 活动id
	String act_name; // 活动名称
	int start_time; // 活动开始时间(精确到秒)
	int end_time; // 活动结束时间(精确到秒)
	double act_price;
	/**
	 * The only camelCase field here, and its accessors follow that spelling as getActRemark and
	 * setActRemark.
	 */
	String actRemark;
	/**
	 * Starts at -1 rather than 0, the value the order_limit comment in MtItemDto gives for no
	 * limit.
	 */
	int order_limit_total = -1;
	/**
	 * Starts as an empty list, not null.
	 */
	List<MtNthActProduct> act_products = new ArrayList<MtNthActProduct>();

	public long getAct_id() {
		return act_id;
	}
	public void setAct_id(long act_id) {
		this.act_id = act_id;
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
	public String getAct_name() {
		return act_name;
	}
	public void setAct_name(String act_name) {
		this.act_name = act_name;
	}
	public List<MtNthActProduct> getAct_products() {
		return act_products;
	}
	public void setAct_products(List<MtNthActProduct> act_products) {
		this.act_products = act_products;
	}
	public double getAct_price() {
		return act_price;
	}
	public void setAct_price(double act_price) {
		this.act_price = act_price;
	}
	public String getActRemark() {
		return actRemark;
	}
	public void setActRemark(String actRemark) {
		this.actRemark = actRemark;
	}
	public int getOrder_limit_total() {
		return order_limit_total;
	}
	public void setOrder_limit_total(int order_limit_total) {
		this.order_limit_total = order_limit_total;
	}
	
}
