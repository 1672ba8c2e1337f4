/*
 * Holds the fields shared by Sdg activity entries, and SdgCall.call posts a list of these
 * subclasses in one request. The class declares no abstract methods, so being abstract only stops
 * plain instances from being created.
 */
package com.calnotor.omp.eventbus.rewrite.dto.sdg;

/**
 * 闪电购活动的公共参数, one per platform the activity goes to.
 */
public abstract class SdgBaseArgsDto {

	String platform; // 平台：京东或美团等
	String activeName; // 活动名称
	/**
	 * The dates are plain strings, so ChannelHttp's date pattern never reformats them, and nothing
	 * here checks their form.
	 */
	String beginDate; // 开始日期（20181123）
	String endDate; // 结束日期
	String weekday; // 星期,1,2,3,4,5,6,7
	String period; // 每天的时段00:00-23:59
	/**
	 * This is a single string, and nothing here splits it or checks it.
	 */
	String shopIds; // 门店编号

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getActiveName() {
		return activeName;
	}

	public void setActiveName(String activeName) {
		this.activeName = activeName;
	}

	public String getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(String beginDate) {
		this.beginDate = beginDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getWeekday() {
		return weekday;
	}

	public void setWeekday(String weekday) {
		this.weekday = weekday;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getShopIds() {
		return shopIds;
	}

	public void setShopIds(String shopIds) {
		this.shopIds = shopIds;
	}
}
