/*
 * Carries the act_data of a full-reduce activity as plain bean properties. Each accessor keeps the
 * field's underscore name, so getAct_name and setAct_name make a property named act_name, and no
 * accessor checks or converts its value.
 */
package com.calnotor.omp.eventbus.rewrite.dto.mt;

import java.io.Serializable;

/**
 * act_data of a full-reduce activity (MtFullQuotaCut).
 */
public class MtFullDto implements Serializable{

	String act_name; // 活动名称
	int act_type; // 0:全店 1:单品
	/**
	 * Start and end are whole seconds held in an int, not a millisecond long.
	 */
	int start_time; // 活动开始时间(精确到秒)
	int end_time; // 活动结束时间(精确到秒)
	String weeks_time; // 按照周的哪几天生效

	public String getAct_name() {
		return act_name;
	}

	public void setAct_name(String act_name) {
		this.act_name = act_name;
	}

	public int getAct_type() {
		return act_type;
	}

	public void setAct_type(int act_type) {
		this.act_type = act_type;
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

	public String getWeeks_time() {
		return weeks_time;
	}

	public void setWeeks_time(String weeks_time) {
		this.weeks_time = weeks_time;
	}
}
