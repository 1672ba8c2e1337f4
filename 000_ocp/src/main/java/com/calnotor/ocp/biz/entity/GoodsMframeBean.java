/*
 * Holds one goods record of a store as MdmUtils.getGoodsMframeByAll returns it. Fastjson's
 * toJavaList fills each instance through the setters, whose names follow the service's JSON keys
 * (setItem_code for item_code), so renaming a property would leave that value unset without any
 * error. Serializable with a fixed version, so instances can also go through Java serialization,
 * such as SerializeUtil.
 */
package com.calnotor.ocp.biz.entity;

import java.io.Serializable;

/** A goods master record of a store, as the master data service answers it (item_business). */
public class GoodsMframeBean implements Serializable {
	/**
	 * Fixed so serialized copies stay readable after recompiling, as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * item_code is the key the look-up asks by; the other codes and names come along as the
	 * service answers them.
	 */
	String item_code;
	String item_name;
	String barcode;
	String cat_code;
	String cat_name;
	String brand_code;
	String brand_name;
	String vendor_id;
	String vendor_name;
	String gz_code;
	String gz_name;
	/**
	 * Prices are primitive doubles: a price the answer leaves out reads as 0.0, so a missing price
	 * cannot be told from a zero one.
	 */
	double purchase_price;
	double sale_price;
	String unit;
	String spec;
	String content;
	String origin;

	public String getItem_code() {
		return item_code;
	}

	public void setItem_code(String item_code) {
		this.item_code = item_code;
	}

	public String getItem_name() {
		return item_name;
	}

	public void setItem_name(String item_name) {
		this.item_name = item_name;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getCat_code() {
		return cat_code;
	}

	public void setCat_code(String cat_code) {
		this.cat_code = cat_code;
	}

	public String getCat_name() {
		return cat_name;
	}

	public void setCat_name(String cat_name) {
		this.cat_name = cat_name;
	}

	public String getBrand_code() {
		return brand_code;
	}

	public void setBrand_code(String brand_code) {
		this.brand_code = brand_code;
	}

	public String getBrand_name() {
		return brand_name;
	}

	public void setBrand_name(String brand_name) {
		this.brand_name = brand_name;
	}

	public String getVendor_id() {
		return vendor_id;
	}

	public void setVendor_id(String vendor_id) {
		this.vendor_id = vendor_id;
	}

	public String getVendor_name() {
		return vendor_name;
	}

	public void setVendor_name(String vendor_name) {
		this.vendor_name = vendor_name;
	}

	public String getGz_code() {
		return gz_code;
	}

	public void setGz_code(String gz_code) {
		this.gz_code = gz_code;
	}

	public String getGz_name() {
		return gz_name;
	}

	public void setGz_name(String gz_name) {
		this.gz_name = gz_name;
	}

	public double getPurchase_price() {
		return purchase_price;
	}

	public void setPurchase_price(double purchase_price) {
		this.purchase_price = purchase_price;
	}

	public double getSale_price() {
		return sale_price;
	}

	public void setSale_price(double sale_price) {
		this.sale_price = sale_price;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}
}
