/*
 * Serializable request for one store, listing MtItemDto product rules under one activity type.
 */
package com.calnotor.omp.eventbus.rewrite.dto.mt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MtSingleSpecialPrice implements Serializable{
	private static final long serialVersionUID = 2820246497034501947L;
	/**
	 * Starts empty, so rules can be added straight to the list the getter returns.
	 */
	List<MtItemDto> act_data = new ArrayList<MtItemDto>();
	String app_poi_code;
	/**
	 * Defaults to 56, the special price type per its own comment; setAct_type overrides it.
	 */
	int act_type = 56;		// 折扣类型：56:特价
	public List<MtItemDto> getAct_data() {
		return act_data;
	}
	public void setAct_data(List<MtItemDto> act_data) {
		this.act_data = act_data;
	}
	public String getApp_poi_code() {
		return app_poi_code;
	}
	public void setApp_poi_code(String app_poi_code) {
		this.app_poi_code = app_poi_code;
	}
	public int getAct_type() {
		return act_type;
	}
	public void setAct_type(int act_type) {
		this.act_type = act_type;
	}
	
}
