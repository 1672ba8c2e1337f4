/*
 * Serializable wrapper for one store's activity: a MtFullDto of parameters, the store code, a list
 * of MtNthActProduct items and a list of MtFullActDetail price pairs.
 */
package com.calnotor.omp.eventbus.rewrite.dto.mt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MtFullQuotaCut implements Serializable{
	private static final long serialVersionUID = -4497861382144513473L;
	MtFullDto act_data; // 活动参数
	String app_poi_code; // 门店编码
	/**
	 * Both lists start empty rather than null, so a getter's result can be iterated or appended to
	 * at once; passing null to a setter undoes that.
	 */
	List<MtNthActProduct> app_foods = new ArrayList<MtNthActProduct>(); // 活动商品
	List<MtFullActDetail> act_details = new ArrayList<MtFullActDetail>();
	public MtFullDto getAct_data() {
		return act_data;
	}
	public void setAct_data(MtFullDto act_data) {
		this.act_data = act_data;
	}
	public List<MtNthActProduct> getApp_foods() {
		return app_foods;
	}
	public void setApp_foods(List<MtNthActProduct> app_foods) {
		this.app_foods = app_foods;
	}
	public List<MtFullActDetail> getAct_details() {
		return act_details;
	}
	public void setAct_details(List<MtFullActDetail> act_details) {
		this.act_details = act_details;
	}
	public String getApp_poi_code() {
		return app_poi_code;
	}
	public void setApp_poi_code(String app_poi_code) {
		this.app_poi_code = app_poi_code;
	}
	
	
}
