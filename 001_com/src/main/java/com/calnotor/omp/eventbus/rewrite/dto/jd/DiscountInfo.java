/*
 * Holds three unchecked long values, lowMoney, discountMoney and benefitMaxCount, for one discount
 * entry; any value, negative included, is stored as given.
 */
package com.calnotor.omp.eventbus.rewrite.dto.jd;

public class DiscountInfo {

	/**
	 * All three are primitives, so an unset field reads 0.
	 */
	long             lowMoney;
	long             discountMoney;
	long             benefitMaxCount;
	
	
	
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



	public long getBenefitMaxCount() {
		return benefitMaxCount;
	}



	public void setBenefitMaxCount(long benefitMaxCount) {
		this.benefitMaxCount = benefitMaxCount;
	}
}
