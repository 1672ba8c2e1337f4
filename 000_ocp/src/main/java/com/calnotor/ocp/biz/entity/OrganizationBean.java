package com.calnotor.ocp.biz.entity;

import java.io.Serializable;

/** An organisation (store) of the master data service (organization). */
public class OrganizationBean implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Only code is taken from each organization row. Any other keys of the answer are left out.
	 */
	String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
