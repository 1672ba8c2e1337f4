/*
 * Carries one event time period in memory only: no mapping annotation, just Serializable text
 * fields with getters and setters.
 */
package com.calnotor.omp.event.model.entity;

import java.io.Serializable;

/**
 * 活动时段（不落表）：日期 yyyyMMddHHmmss，时间 HHmm，weeklist 为 1-7 表示周一至周日
 */
public class EvtTimePeriod implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Dates and times are plain strings; the formats in the class comment are not validated here.
	 */
	String sta_date;
	String end_date;
	String sta_time;
	String end_time;
	/**
	 * weeklist is stored as given; this class does not parse its day numbers.
	 */
	String weeklist;

	public String getSta_date() {
		return sta_date;
	}
	public void setSta_date(String sta_date) {
		this.sta_date = sta_date;
	}
	public String getEnd_date() {
		return end_date;
	}
	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}
	public String getSta_time() {
		return sta_time;
	}
	public void setSta_time(String sta_time) {
		this.sta_time = sta_time;
	}
	public String getEnd_time() {
		return end_time;
	}
	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}
	public String getWeeklist() {
		return weeklist;
	}
	public void setWeeklist(String weeklist) {
		this.weeklist = weeklist;
	}
}
