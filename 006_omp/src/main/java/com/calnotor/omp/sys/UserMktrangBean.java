/*
 * Mongo document in the usermktrang collection that ties one user code to one market id and its
 * display name, kept as plain getters and setters over bean-validated fields.
 */
package com.calnotor.omp.sys;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "usermktrang")
public class UserMktrangBean extends AbstractEntityBean {

	private static final long serialVersionUID = 1902888219515123871L;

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

	String mktid;
	
	String mktid_name;

	public long getPh_key() {
		return ph_key;
	}

	public String getMktid() {
		return mktid;
	}

	public String getMktid_name() {
		return mktid_name;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public void setMktid(String mktid) {
		this.mktid = mktid;
	}

	public void setMktid_name(String mktid_name) {
		this.mktid_name = mktid_name;
	}

	public String getUsercode() {
		return usercode;
	}

	public void setUsercode(String usercode) {
		this.usercode = usercode;
	}

}
