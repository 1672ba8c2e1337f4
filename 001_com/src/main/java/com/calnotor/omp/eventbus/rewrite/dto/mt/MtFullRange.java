/*
 * Serializable wrapper pairing one store code with a MtFullRangeDto that holds the activity's
 * name, times, price and products.
 */
package com.calnotor.omp.eventbus.rewrite.dto.mt;

import java.io.Serializable;

/**
 * 满额范围折扣活动
 */
public class MtFullRange implements Serializable{
	private static final long serialVersionUID = -4497861382144513473L;
	/**
	 * Null until setAct_data is called.
	 */
	MtFullRangeDto act_data;	
	String app_poi_code;
	public String getApp_poi_code() {
		return app_poi_code;
	}
	public void setApp_poi_code(String app_poi_code) {
		this.app_poi_code = app_poi_code;
	}
	public MtFullRangeDto getAct_data() {
		return act_data;
	}
	public void setAct_data(MtFullRangeDto act_data) {
		this.act_data = act_data;
	}
	
	
}
