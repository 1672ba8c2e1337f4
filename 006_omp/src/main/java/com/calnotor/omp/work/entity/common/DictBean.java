/*
 * One dictionary entry read from the view_dictdetail collection. Each entry has a required group
 * code, code and name, plus a display codename, a sort number and a value string. It extends
 * BillAbstractHeadBean but holds no detail list.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "view_dictdetail")
public class DictBean extends BillAbstractHeadBean {
	private static final long serialVersionUID = -3267895263565843584L;

	static final String ID_KEY = "ph_key";
	/**
	 * The array holds a single element, the text naming both fields joined by a comma, not two
	 * separate elements.
	 */
	static final String[] UNIQUE_KEYS = new String[] { "code,dict_group_code" };
	static final Map<String, Object> DEPENDENCY = null;

	@Min(1)
	long ph_key;

	@NotEmpty
	String dict_group_code;
	@NotEmpty
	String code;
	@NotEmpty
	String name;

	String codename;
	
	/**
	 * ddorderno is a primitive int, so an entry without an order number reads as 0.
	 */
	int ddorderno;

	String ddvalue;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public String getDict_group_code() {
		return dict_group_code;
	}

	public void setDict_group_code(String dict_group_code) {
		this.dict_group_code = dict_group_code;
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

	public int getDdorderno() {
		return ddorderno;
	}

	public void setDdorderno(int ddorderno) {
		this.ddorderno = ddorderno;
	}

	public String getDdvalue() {
		return ddvalue;
	}

	public void setDdvalue(String ddvalue) {
		this.ddvalue = ddvalue;
	}

	public String getCodename() {
		return codename;
	}

	public void setCodename(String codename) {
		this.codename = codename;
	}

}
