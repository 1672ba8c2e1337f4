/*
 * Identifies one SKU at one station, each by a long id and a String outside id, and carries no
 * price or count.
 */
package com.calnotor.omp.eventbus.rewrite.dto.jd;

public class LspCancelSku {
	/**
	 * Long ids read 0 when unset, and the Strings read null.
	 */
	long 		skuId;
	String 		outSkuId;
	long 		stationNo;
	String 		outStationNo;
	
	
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

}
