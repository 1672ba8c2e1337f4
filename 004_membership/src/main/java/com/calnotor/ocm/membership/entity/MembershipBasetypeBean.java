/*
 * Maps one level of a membership to membership_basetype. It declares only ID_KEY, like the base
 * bean.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A level (code) of the membership basecode; its grades and equities are saved in
 * membership_basetype_grade and membership_basetype_equity. The pictures are paths under the
 * enterprise's resource_path.
 */
@Document(collection = "membership_basetype")
public class MembershipBasetypeBean extends AbstractEntityBean {

	private static final long serialVersionUID = -7154331452216360741L;

	static final String ID_KEY = "ph_key";

	private long ph_key;

	private Date ph_timestamp;

	private String basecode;

	/**
	 * In the tests, level codes are the basecode plus L1 or L2, so they stay unique across
	 * memberships.
	 */
	private String code;

	private String name;

	/**
	 * Both picture fields are plain path strings and are not checked here.
	 */
	private String background_pic;

	private String tag_pic;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public Date getPh_timestamp() {
		return ph_timestamp;
	}

	public void setPh_timestamp(Date ph_timestamp) {
		this.ph_timestamp = ph_timestamp;
	}

	public String getBasecode() {
		return basecode;
	}

	public void setBasecode(String basecode) {
		this.basecode = basecode;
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

	public String getBackground_pic() {
		return background_pic;
	}

	public void setBackground_pic(String background_pic) {
		this.background_pic = background_pic;
	}

	public String getTag_pic() {
		return tag_pic;
	}

	public void setTag_pic(String tag_pic) {
		this.tag_pic = tag_pic;
	}
}
