/*
 * Mongo document in the usercatrang collection that ties one user code to one goods category id
 * and its display name, kept as plain getters and setters over bean-validated fields.
 */
package com.calnotor.omp.sys;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "usercatrang")
public class UserCatrangBean extends AbstractEntityBean {

	private static final long serialVersionUID = 2998456055171850631L;

	/**
	 * ph_key is the identifier field and usercode the master-slave key; the unique keys and
	 * dependency map are left null.
	 */
	static final String ID_KEY = "ph_key";

	static final String[] UNIQUE_KEYS = null;

	static final Map<String, Object> DEPENDENCY = null;
	static final String MASTER_SLAVE_KEY = "usercode";

	@Min(1)
	long ph_key;

	@NotEmpty
	String usercode;

	String catid; // 商品品类

	String catid_name; // 品类名称

	public long getPh_key() {
		return ph_key;
	}

	public String getCatid() {
		return catid;
	}

	public String getCatid_name() {
		return catid_name;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public void setCatid(String catid) {
		this.catid = catid;
	}

	public void setCatid_name(String catid_name) {
		this.catid_name = catid_name;
	}

	public String getUsercode() {
		return usercode;
	}

	public void setUsercode(String usercode) {
		this.usercode = usercode;
	}

}
