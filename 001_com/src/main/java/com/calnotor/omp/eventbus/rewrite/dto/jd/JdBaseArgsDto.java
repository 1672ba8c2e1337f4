/*
 * Holds the fields shared by the single-goods JD Daojia promotion requests, while each subclass
 * stores its own outInfoId behind the abstract accessors. The fields are package-private so that
 * same-package subclasses can reach them, and fastjson builds the posted JSON keys from the
 * getters.
 */
package com.calnotor.omp.eventbus.rewrite.dto.jd;

import java.util.Date;

/**
 * 京东到家单品类促销(特价、买赠、第N件)的公共参数; the subclasses keep their own outInfoId.
 */
public abstract class JdBaseArgsDto {

	String promotionName; // 活动名称
	int promotionType; // 促销类型
	/**
	 * ChannelHttp.post sends both dates as "yyyy-MM-dd HH:mm:ss" text.
	 */
	Date beginDate; // 开始时间
	Date endDate; // 结束时间
	String advertising; // 广告语
	/**
	 * This is a primitive, so an unset discount is posted as 0 rather than left out.
	 */
	int discount; // 折扣

	public abstract String getOutInfoId();

	public abstract void setOutInfoId(String outInfoId);

	public String getPromotionName() {
		return promotionName;
	}

	public void setPromotionName(String promotionName) {
		this.promotionName = promotionName;
	}

	public int getPromotionType() {
		return promotionType;
	}

	public void setPromotionType(int promotionType) {
		this.promotionType = promotionType;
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

	public String getAdvertising() {
		return advertising;
	}

	public void setAdvertising(String advertising) {
		this.advertising = advertising;
	}

	public int getDiscount() {
		return discount;
	}

	public void setDiscount(int discount) {
		this.discount = discount;
	}
}
