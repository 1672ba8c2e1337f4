/*
 * Holds the fields shared by JD Daojia multi-piece and full-amount rebate requests, which JdCall
 * posts as fastjson JSON with the dates as "yyyy-MM-dd HH:mm:ss" text. Nothing here checks which
 * of the two ladder lists is filled. Under fastjson's default settings, a null list is left out of
 * the body, so a request can carry one list, both or neither.
 */
package com.calnotor.omp.eventbus.rewrite.dto.jd;

import java.util.Date;
import java.util.List;

/**
 * 京东到家满件/满额减、折类活动的公共参数: the ladders go to list (满额) or discountInfoList (满件).
 */
public abstract class JdBaseArgsFullRebateDto {

	String promotionName; // 活动名称
	/**
	 * type, openPlatLimitRuleType and participationMode are primitives, so unset values are posted
	 * as 0.
	 */
	int type; // 活动类型
	int openPlatLimitRuleType; // 限制规则类型
	Date beginDate; // 开始时间
	Date endDate; // 结束时间
	String awords; // 广告语
	int participationMode; // 参与方式
	List<DiscountInfo> list;
	List<OpenPlatDiscountInfoNew> discountInfoList;
	/**
	 * The caller has to set this: JdCall.call posts the object as it is and adds no traceId.
	 * JdCall's cancel and remove helpers are different, because they draw their traceId from
	 * UniqueID.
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

	public int getOpenPlatLimitRuleType() {
		return openPlatLimitRuleType;
	}

	public void setOpenPlatLimitRuleType(int openPlatLimitRuleType) {
		this.openPlatLimitRuleType = openPlatLimitRuleType;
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

	public List<DiscountInfo> getList() {
		return list;
	}

	public void setList(List<DiscountInfo> list) {
		this.list = list;
	}

	public List<OpenPlatDiscountInfoNew> getDiscountInfoList() {
		return discountInfoList;
	}

	public void setDiscountInfoList(List<OpenPlatDiscountInfoNew> discountInfoList) {
		this.discountInfoList = discountInfoList;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}
}
