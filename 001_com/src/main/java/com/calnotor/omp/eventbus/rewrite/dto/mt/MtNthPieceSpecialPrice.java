/*
 * Serializable wrapper pairing one store code with a single MtNthDto of activity parameters; both
 * are null until set, and the class fixes its own serialization version.
 */
package com.calnotor.omp.eventbus.rewrite.dto.mt;

import java.io.Serializable;

public class MtNthPieceSpecialPrice implements Serializable{
	private static final long serialVersionUID = -3137565510019388801L;
	MtNthDto act_data;
	String app_poi_code;
	public MtNthDto getAct_data() {
		return act_data;
	}
	public void setAct_data(MtNthDto act_data) {
		this.act_data = act_data;
	}
	public String getApp_poi_code() {
		return app_poi_code;
	}
	public void setApp_poi_code(String app_poi_code) {
		this.app_poi_code = app_poi_code;
	}
	
}
