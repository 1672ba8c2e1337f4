/*
 * Serializable wrapper pairing one store code with a single MtMnDto of activity parameters; both
 * start as null until their setters run.
 */
package com.calnotor.omp.eventbus.rewrite.dto.mt;

import java.io.Serializable;

public class MtFullPieceFixPrice implements Serializable{
	private static final long serialVersionUID = -4497861382144513473L;
	MtMnDto act_data;  // 满N件一口价参数
	String app_poi_code;
	public MtMnDto getAct_data() {
		return act_data;
	}
	public void setAct_data(MtMnDto act_data) {
		this.act_data = act_data;
	}
	public String getApp_poi_code() {
		return app_poi_code;
	}
	public void setApp_poi_code(String app_poi_code) {
		this.app_poi_code = app_poi_code;
	}
}
