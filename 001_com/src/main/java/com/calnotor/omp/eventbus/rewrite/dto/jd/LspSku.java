/*
 * Describes one SKU at one station for a promotion: long and String ids for both the SKU and the
 * station, an int promotion price and two int counts. CreatePromotionSku holds these in its skus
 * list.
 */
package com.calnotor.omp.eventbus.rewrite.dto.jd;

public class LspSku {

	long 		skuId;
	String 		outSkuId;
	long 		stationNo;
	String 		outStationNo;
	/**
	 * An int, while specialPrice and newPrice elsewhere are long, so a price above
	 * Integer.MAX_VALUE cannot be held here.
	 */
	int         promotionPrice;
	
	int         limitSkuCount;
	int         giftRuleCount;

	
	public long getSkuId() {
		return skuId;
	}

	

	public void setSkuId(long skuId) {
		this.skuId = skuId;
	}



	public String getOutSkuId() {
		return outSkuId;
	}



	public void setOutSkuId(String outSkuId) {
		this.outSkuId = outSkuId;
	}



	public long getStationNo() {
		return stationNo;
	}



	public void setStationNo(long stationNo) {
		this.stationNo = stationNo;
	}



	public String getOutStationNo() {
		return outStationNo;
	}



	public void setOutStationNo(String outStationNo) {
		this.outStationNo = outStationNo;
	}



	public int getPromotionPrice() {
		return promotionPrice;
	}



	public void setPromotionPrice(int promotionPrice) {
		this.promotionPrice = promotionPrice;
	}



	public int getLimitSkuCount() {
		return limitSkuCount;
	}



	public void setLimitSkuCount(int limitSkuCount) {
		this.limitSkuCount = limitSkuCount;
	}



	public int getGiftRuleCount() {
		return giftRuleCount;
	}



	public void setGiftRuleCount(int giftRuleCount) {
		this.giftRuleCount = giftRuleCount;
	}
	
}
