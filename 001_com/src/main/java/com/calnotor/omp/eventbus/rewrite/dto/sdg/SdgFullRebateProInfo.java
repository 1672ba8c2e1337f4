/*
 * Holds the arguments of a full-amount rebate promotion as a serializable bean on top of
 * SdgBaseArgsDto. Its fields are package-private and reached through plain getter/setter pairs
 * that neither validate nor convert, so each value comes back exactly as it was set. Every field
 * except dayLimit is a String, so amounts, counts, ids and time windows stay in the text form the
 * caller supplies, and none of them is parsed here.
 */
package com.calnotor.omp.eventbus.rewrite.dto.sdg;

import java.io.Serializable;

public class SdgFullRebateProInfo extends SdgBaseArgsDto implements Serializable {

	/**
	 * Same serialVersionUID value as SdgSingleRebateProInfo; Java deserialization checks the id
	 * only against this class, so the shared number does not tie the two classes together.
	 */
	private static final long serialVersionUID = -5765256298539965621L;

	String reduceCondition; // "满额条件(分)",
	String activityType; // "活动类型: 满额返",
	String everyDayUseTime; // "活动时间,每天可用时间。1;0;8:00-10:00;12:00-14:00;",
	String activityRegular; // "活动规则。多行用\n分隔。（字符串）",
	String slogan; // "活动slogan",
	String ltPurchase; // "lt飞猪活动id",
	String ltPurchaseEv; // "lt飞猪档期id",
	String benefitMaxCount; // "单笔订单赠送数量上限",
	/**
	 * The only primitive field, so an instance that never had it set reports 0, not null, and a
	 * real zero cannot be told apart from an unset value.
	 */
	int dayLimit; // "每天限量",
	String openTime; // 延迟发布时间
	String closeTime; // 提前关闭时间
	String activityStartTimeStr;//活动开始时间
	String activityEndTimeStr;//活动结束时间
	String showCategory; // "商品类目",
	String promotionSkuDesc; // "商品类目描述",
	String activityDesc; // "活动描述:多行用\n分隔",

	public String getReduceCondition() {
		return reduceCondition;
	}

	public void setReduceCondition(String reduceCondition) {
		this.reduceCondition = reduceCondition;
	}

	public String getActivityType() {
		return activityType;
	}

	public void setActivityType(String activityType) {
		this.activityType = activityType;
	}

	public String getEveryDayUseTime() {
		return everyDayUseTime;
	}

	public void setEveryDayUseTime(String everyDayUseTime) {
		this.everyDayUseTime = everyDayUseTime;
	}

	public String getActivityRegular() {
		return activityRegular;
	}

	public void setActivityRegular(String activityRegular) {
		this.activityRegular = activityRegular;
	}

	public String getSlogan() {
		return slogan;
	}

	public void setSlogan(String slogan) {
		this.slogan = slogan;
	}

	public String getLtPurchase() {
		return ltPurchase;
	}

	public void setLtPurchase(String ltPurchase) {
		this.ltPurchase = ltPurchase;
	}

	public String getLtPurchaseEv() {
		return ltPurchaseEv;
	}

	public void setLtPurchaseEv(String ltPurchaseEv) {
		this.ltPurchaseEv = ltPurchaseEv;
	}

	public String getBenefitMaxCount() {
		return benefitMaxCount;
	}

	public void setBenefitMaxCount(String benefitMaxCount) {
		this.benefitMaxCount = benefitMaxCount;
	}

	public int getDayLimit() {
		return dayLimit;
	}

	public void setDayLimit(int dayLimit) {
		this.dayLimit = dayLimit;
	}

	public String getOpenTime() {
		return openTime;
	}

	public void setOpenTime(String openTime) {
		this.openTime = openTime;
	}

	public String getShowCategory() {
		return showCategory;
	}

	public void setShowCategory(String showCategory) {
		this.showCategory = showCategory;
	}

	public String getPromotionSkuDesc() {
		return promotionSkuDesc;
	}

	public void setPromotionSkuDesc(String promotionSkuDesc) {
		this.promotionSkuDesc = promotionSkuDesc;
	}

	public String getActivityDesc() {
		return activityDesc;
	}

	public void setActivityDesc(String activityDesc) {
		this.activityDesc = activityDesc;
	}

	/**
	 * The close time and the activity start and end strings are stored as given; nothing here
	 * checks their format or that start comes before end.
	 */
	public String getCloseTime() {
		return closeTime;
	}

	public void setCloseTime(String closeTime) {
		this.closeTime = closeTime;
	}

	public String getActivityStartTimeStr() {
		return activityStartTimeStr;
	}

	public void setActivityStartTimeStr(String activityStartTimeStr) {
		this.activityStartTimeStr = activityStartTimeStr;
	}

	public String getActivityEndTimeStr() {
		return activityEndTimeStr;
	}

	public void setActivityEndTimeStr(String activityEndTimeStr) {
		this.activityEndTimeStr = activityEndTimeStr;
	}
	
	

}
