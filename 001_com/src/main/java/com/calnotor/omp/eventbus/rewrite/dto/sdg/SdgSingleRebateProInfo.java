/*
 * Holds the arguments of a single-item rebate promotion as a serializable bean extending
 * SdgBaseArgsDto. Its package-private fields sit behind plain getter/setter pairs that store and
 * return values unchanged. Only barcode and discountType are text; every price, percent, user
 * type, limit and stock value is an int.
 */
package com.calnotor.omp.eventbus.rewrite.dto.sdg;

import java.io.Serializable;

public class SdgSingleRebateProInfo extends SdgBaseArgsDto implements Serializable {
	
	/**
	 * Uses the same serialVersionUID number as SdgFullRebateProInfo; deserialization compares it
	 * only against this class.
	 */
	private static final long serialVersionUID = -5765256298539965621L;

    String barcode;
    String discountType;
    /**
     * discountPrice and discountPercent are both kept. Nothing here ties either one to
     * discountType or stops both from being set at once.
     */
    int discountPrice;
    int discountPercent;
    /**
     * The explicit 0 initializers on this and the following limit fields give the value Java
     * already gives an int field, so an unset limit reads as 0.
     */
    int userType=0;
    int dayNumLimit=0;
    int perOrderLimit=0;
    int periodNumLimit=0;
    int presetStock=0;
    int perAccountRule=0;
    int perDerviceRule=0;
    int daySkuCountLimit=0;
    int limitSkuCount=0;

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getDiscountType() {
		return discountType;
	}

	public void setDiscountType(String discountType) {
		this.discountType = discountType;
	}

	public int getDiscountPrice() {
		return discountPrice;
	}

	public void setDiscountPrice(int discountPrice) {
		this.discountPrice = discountPrice;
	}

	public int getDiscountPercent() {
		return discountPercent;
	}

	public void setDiscountPercent(int discountPercent) {
		this.discountPercent = discountPercent;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public int getDayNumLimit() {
		return dayNumLimit;
	}

	public void setDayNumLimit(int dayNumLimit) {
		this.dayNumLimit = dayNumLimit;
	}

	public int getPerOrderLimit() {
		return perOrderLimit;
	}

	public void setPerOrderLimit(int perOrderLimit) {
		this.perOrderLimit = perOrderLimit;
	}

	public int getPeriodNumLimit() {
		return periodNumLimit;
	}

	public void setPeriodNumLimit(int periodNumLimit) {
		this.periodNumLimit = periodNumLimit;
	}

	public int getPresetStock() {
		return presetStock;
	}

	public void setPresetStock(int presetStock) {
		this.presetStock = presetStock;
	}

	public int getPerAccountRule() {
		return perAccountRule;
	}

	public void setPerAccountRule(int perAccountRule) {
		this.perAccountRule = perAccountRule;
	}

	public int getPerDerviceRule() {
		return perDerviceRule;
	}

	public void setPerDerviceRule(int perDerviceRule) {
		this.perDerviceRule = perDerviceRule;
	}

	public int getDaySkuCountLimit() {
		return daySkuCountLimit;
	}

	public void setDaySkuCountLimit(int daySkuCountLimit) {
		this.daySkuCountLimit = daySkuCountLimit;
	}

	public int getLimitSkuCount() {
		return limitSkuCount;
	}

	public void setLimitSkuCount(int limitSkuCount) {
		this.limitSkuCount = limitSkuCount;
	}

	
}
