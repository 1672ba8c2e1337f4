/*
 * Holds the fields shared by JD Daojia pick-N-for-M requests, which JdCall posts as fastjson JSON
 * with the dates as "yyyy-MM-dd HH:mm:ss" text. lowerLimitCount is a primitive that defaults to 0.
 * lowMoney is boxed, so it can stay null and then drops out of the body.
 */
package com.calnotor.omp.eventbus.rewrite.dto.jd;

import java.util.Date;

/**
 * 京东到家任选N件M元类活动的公共参数.
 */
public abstract class JdBaseArgsMnDto {

	String promotionName; // 活动名称
	int type; // 活动类型
	Date beginDate; // 开始时间
	Date endDate; // 结束时间
	String awords; // 广告语
	int participationMode; // 参与方式
	long lowerLimitCount; // N件
	/**
	 * The amount is in fen, so 3 items for 9.90 yuan is lowerLimitCount 3 and lowMoney 990.
	 */
	Long lowMoney; // M元(分)
	/**
	 * The value is posted as given, because JdCall.call does not fill it.
	 */
	String traceId;

	public String getPromotionName() {
		return promotionName;
	}

	public void setPromotionName(String promotionName) {
		this.promotionName = promotionName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getAwords() {
		return awords;
	}

	public void setAwords(String awords) {
		this.awords = awords;
	}

	public int getParticipationMode() {
		return participationMode;
	}

	public void setParticipationMode(int participationMode) {
		this.participationMode = participationMode;
	}

	public long getLowerLimitCount() {
		return lowerLimitCount;
	}

	public void setLowerLimitCount(long lowerLimitCount) {
		this.lowerLimitCount = lowerLimitCount;
	}

	public Long getLowMoney() {
		return lowMoney;
	}

	public void setLowMoney(Long lowMoney) {
		this.lowMoney = lowMoney;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}
}
