/*
 * Serializable wrapper tying one store code to a list of MtFullGiftDto gift rules.
 */
package com.calnotor.omp.eventbus.rewrite.dto.mt;

import java.io.Serializable;
import java.util.List;

public class MtFullGift implements Serializable{
	private static final long serialVersionUID = 8829421007632216129L;
	String app_poi_code;
	/**
	 * Starts as null, unlike the lists in MtFullQuotaCut, so read it only after setAct_data.
	 */
	List<MtFullGiftDto> act_data;
	public String getApp_poi_code() {
		return app_poi_code;
	}
	public void setApp_poi_code(String app_poi_code) {
		this.app_poi_code = app_poi_code;
	}
	public List<MtFullGiftDto> getAct_data() {
		return act_data;
	}
	public void setAct_data(List<MtFullGiftDto> act_data) {
		this.act_data = act_data;
	}
	
}
