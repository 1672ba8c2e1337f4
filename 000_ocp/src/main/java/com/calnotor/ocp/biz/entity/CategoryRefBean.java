package com.calnotor.ocp.biz.entity;

import java.io.Serializable;

/** The category levels above a leaf category (class5), as the master data service answers them (categoryref). */
public class CategoryRefBean implements Serializable {
	/**
	 * Keep this at 1L so bytes written with this class can still be read back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Property names must match the service's JSON keys, because toJavaList fills them by name. A
	 * renamed property stays null.
	 */
	String class2_code;
	String class4_code;
	String class5_code;

	public String getClass2_code() {
		return class2_code;
	}

	public void setClass2_code(String class2_code) {
		this.class2_code = class2_code;
	}

	public String getClass4_code() {
		return class4_code;
	}

	public void setClass4_code(String class4_code) {
		this.class4_code = class4_code;
	}

	public String getClass5_code() {
		return class5_code;
	}

	public void setClass5_code(String class5_code) {
		this.class5_code = class5_code;
	}
}
