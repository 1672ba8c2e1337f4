/*
 * Holds one discount entry with long lowMoney and discountMoney, a double discountRate and a long
 * lowerLimitCount; next to DiscountInfo it has discountRate and lowerLimitCount where that class
 * has benefitMaxCount.
 */
package com.calnotor.omp.eventbus.rewrite.dto.jd;

public class OpenPlatDiscountInfoNew {
	
	long             lowMoney;
	long             discountMoney;
	/**
	 * A double, so a rate is kept in binary floating point and may not be exact.
	 */
	double           discountRate;
	long             lowerLimitCount;
	
	
	public long getLowMoney() {
		return lowMoney;
	}
	public void setLowMoney(long lowMoney) {
		this.lowMoney = lowMoney;
	}
	public long getDiscountMoney() {
		return discountMoney;
	}
	public void setDiscountMoney(long discountMoney) {
		this.discountMoney = discountMoney;
	}
	public double getDiscountRate() {
		return discountRate;
	}
	public void setDiscountRate(double discountRate) {
		this.discountRate = discountRate;
	}
	public long getLowerLimitCount() {
		return lowerLimitCount;
	}
	public void setLowerLimitCount(long lowerLimitCount) {
		this.lowerLimitCount = lowerLimitCount;
	}


}
