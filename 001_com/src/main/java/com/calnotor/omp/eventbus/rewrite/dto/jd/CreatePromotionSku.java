/*
 * Links a promotion's long info id and outside info id with the LspSku entries it covers and the
 * LspGiftSku gifts attached to it.
 */
package com.calnotor.omp.eventbus.rewrite.dto.jd;

import java.util.ArrayList;
import java.util.List;

public class CreatePromotionSku {

	long 			infoId;
	String 		 	outInfoId;
	/**
	 * Both lists start empty, so callers can add entries through the getters without setting a
	 * list first.
	 */
	List<LspSku>    skus =new ArrayList<LspSku>();
	List<LspGiftSku>    giftSkus =new ArrayList<LspGiftSku>();
	
	public long getInfoId() {
		return infoId;
	}
	public void setInfoId(long infoId) {
		this.infoId = infoId;
	}
	public String getOutInfoId() {
		return outInfoId;
	}
	public void setOutInfoId(String outInfoId) {
		this.outInfoId = outInfoId;
	}
	public List<LspSku> getSkus() {
		return skus;
	}
	public void setSkus(List<LspSku> skus) {
		this.skus = skus;
	}
	public List<LspGiftSku> getGiftSkus() {
		return giftSkus;
	}
	public void setGiftSkus(List<LspGiftSku> giftSkus) {
		this.giftSkus = giftSkus;
	}
	
}
