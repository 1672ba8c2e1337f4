package com.calnotor.omp.eventbus.rewrite.dto.jd;

/**
 * One goods of an open-platform activity, named by the merchant's own sku code.
 */
public class OpenPlatActivitySku {

	/**
	 * The merchant's own code, not the platform's id.
	 */
	String outSkuId; // 商家商品编码

	public String getOutSkuId() {
		return outSkuId;
	}

	public void setOutSkuId(String outSkuId) {
		this.outSkuId = outSkuId;
	}
}
