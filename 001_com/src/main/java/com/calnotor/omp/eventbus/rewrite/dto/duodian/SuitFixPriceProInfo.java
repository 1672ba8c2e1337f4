/*
 * Serializable holder for a fixed-price set of materials, adding joining material codes, a new
 * price, multiple settings and a list of RewardWareInfo entries to the DuodianBaseInfoDto fields.
 * It only stores values; callers fill it through setters and read it back through getters.
 */
package com.calnotor.omp.eventbus.rewrite.dto.duodian;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SuitFixPriceProInfo extends DuodianBaseInfoDto implements Serializable {

	private static final long serialVersionUID = -1704962148128195347L;
	/**
	 * Starts at 1 on every new instance, so a caller that never sets it still carries 1.
	 */
	int                      proMaterialSetType=1;
	List<String>             joinMaterialCodes;
	long                     newPrice;
	int                      multipleType =1; //   0：单倍、1：组合倍数、2：单品倍数
	long                     maxMultipleTimes;
	/**
	 * Starts as an empty ArrayList, while joinMaterialCodes stays null until set; the setter keeps
	 * the caller's own list, so later changes to that list show here.
	 */
	List<RewardWareInfo>     suitWares   = new ArrayList<RewardWareInfo>();
	

	public int getProMaterialSetType() {
		return proMaterialSetType;
	}



	public void setProMaterialSetType(int proMaterialSetType) {
		this.proMaterialSetType = proMaterialSetType;
	}



	public List<String> getJoinMaterialCodes() {
		return joinMaterialCodes;
	}



	public void setJoinMaterialCodes(List<String> joinMaterialCodes) {
		this.joinMaterialCodes = joinMaterialCodes;
	}



	public long getNewPrice() {
		return newPrice;
	}



	public void setNewPrice(long newPrice) {
		this.newPrice = newPrice;
	}



	public int getMultipleType() {
		return multipleType;
	}



	public void setMultipleType(int multipleType) {
		this.multipleType = multipleType;
	}



	public long getMaxMultipleTimes() {
		return maxMultipleTimes;
	}



	public void setMaxMultipleTimes(long maxMultipleTimes) {
		this.maxMultipleTimes = maxMultipleTimes;
	}



	public List<RewardWareInfo> getSuitWares() {
		return suitWares;
	}



	public void setSuitWares(List<RewardWareInfo> suitWares) {
		this.suitWares = suitWares;
	}
}
