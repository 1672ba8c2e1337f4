/*
 * Maps one document of the MongoDB custtype collection to bean properties: a numeric key, a code,
 * a name and a parent reference, each read and written through plain getters and setters.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Member type dictionary; code is unique per enterprise, parent_id links a type to its parent.
 */
@Document(collection = "custtype")
public class CusttypeBean extends AbstractEntityBean {
	private static final long serialVersionUID = 1L;
	/**
	 * Names the ph_key field, by its spelling, as this type's key.
	 */
	static final String ID_KEY = "ph_key";
	/**
	 * Lists code as the single field meant to be unique.
	 */
	static final String[] UNIQUE_KEYS = { "code" };
	/**
	 * No dependency map is declared for this type.
	 */
	static final Map<String, Object> DEPENDENCY = null;

	long ph_key;
	String code;
	String name;
	String parent_id;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParent_id() {
		return parent_id;
	}

	public void setParent_id(String parent_id) {
		this.parent_id = parent_id;
	}
}
