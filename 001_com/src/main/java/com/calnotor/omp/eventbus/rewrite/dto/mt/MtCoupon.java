/*
 * Serializable coupon request holding store and product code strings, a coupon name, claim and use
 * time values, a per-coupon limit, a type, and two tier lists, one of MtActPriceCouponInfo and one
 * of MtDiscountCouponInfo. Every field is package-private and reached only through plain getters
 * and setters; nothing here validates or combines the values.
 */
package com.calnotor.omp.eventbus.rewrite.dto.mt;

import java.io.Serializable;
import java.util.List;

public class MtCoupon implements Serializable{
	/**
	 * Explicit serialization version; changing it makes instances serialized under the old value
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = -1277031413766164545L;
	/**
	 * A single String, not a list, despite the plural name.
	 */
	String app_poi_codes;
	String coupon_name;
	int is_single_poi;
	String app_food_codes;
	int take_coupon_start_time;
	int take_coupon_end_time;
	int use_coupon_start_time;
	/**
	 * Starts at 999999 unless a caller sets a smaller limit.
	 */
	int coupon_limit_count = 999999;
	int type = 1;
	/**
	 * Both tier lists start as null and stay null until their setters run, so check before
	 * iterating.
	 */
	List<MtActPriceCouponInfo> act_price_coupon_info;
	List<MtDiscountCouponInfo> discount_coupon_info;
	public String getApp_poi_codes() {
		return app_poi_codes;
	}
	public void setApp_poi_codes(String app_poi_codes) {
		this.app_poi_codes = app_poi_codes;
	}
	public String getCoupon_name() {
		return coupon_name;
	}
	public void setCoupon_name(String coupon_name) {
		this.coupon_name = coupon_name;
	}
	public int getIs_single_poi() {
		return is_single_poi;
	}
	public void setIs_single_poi(int is_single_poi) {
		this.is_single_poi = is_single_poi;
	}
	public String getApp_food_codes() {
		return app_food_codes;
	}
	public void setApp_food_codes(String app_food_codes) {
		this.app_food_codes = app_food_codes;
	}
	public int getTake_coupon_start_time() {
		return take_coupon_start_time;
	}
	public void setTake_coupon_start_time(int take_coupon_start_time) {
		this.take_coupon_start_time = take_coupon_start_time;
	}
	public int getTake_coupon_end_time() {
		return take_coupon_end_time;
	}
	public void setTake_coupon_end_time(int take_coupon_end_time) {
		this.take_coupon_end_time = take_coupon_end_time;
	}
	public int getUse_coupon_start_time() {
		return use_coupon_start_time;
	}
	public void setUse_coupon_start_time(int use_coupon_start_time) {
		this.use_coupon_start_time = use_coupon_start_time;
	}
	public int getCoupon_limit_count() {
		return coupon_limit_count;
	}
	public void setCoupon_limit_count(int coupon_limit_count) {
		this.coupon_limit_count = coupon_limit_count;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public List<MtActPriceCouponInfo> getAct_price_coupon_info() {
		return act_price_coupon_info;
	}
	public void setAct_price_coupon_info(List<MtActPriceCouponInfo> act_price_coupon_info) {
		this.act_price_coupon_info = act_price_coupon_info;
	}
	public List<MtDiscountCouponInfo> getDiscount_coupon_info() {
		return discount_coupon_info;
	}
	public void setDiscount_coupon_info(List<MtDiscountCouponInfo> discount_coupon_info) {
		this.discount_coupon_info = discount_coupon_info;
	}
	
	
}
