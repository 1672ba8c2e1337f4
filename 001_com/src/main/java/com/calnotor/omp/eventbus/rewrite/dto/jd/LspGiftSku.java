/*
 * Describes one gift SKU at one station by long and String ids for both, plus an int gift count;
 * CreatePromotionSku keeps these in its giftSkus list.
 */
package com.calnotor.omp.eventbus.rewrite.dto.jd;

public class LspGiftSku {

	long 		giftSkuId;
	String 		outSkuId;
	/**
	 * Unchecked, so any int, including 0 or a negative value, is stored as given.
	 */
	int 		giftCount;
	long 		stationNo;
	String 		outStationNo;
	
	public long getGiftSkuId() {
		return giftSkuId;
	}
	public void setGiftSkuId(long giftSkuId) {
		this.giftSkuId = giftSkuId;
	}
	public String getOutSkuId() {
		return outSkuId;
	}
	public void setOutSkuId(String outSkuId) {
		this.outSkuId = outSkuId;
	}
	public int getGiftCount() {
		return giftCount;
	}
	public void setGiftCount(int giftCount) {
		this.giftCount = giftCount;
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
	
}
