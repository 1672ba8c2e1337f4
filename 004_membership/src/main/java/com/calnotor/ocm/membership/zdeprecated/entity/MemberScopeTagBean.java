package com.calnotor.ocm.membership.zdeprecated.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Deprecated tag dependency: tag_key (ent_id.corp_id.type.market|%.code) to the comma-separated
 * tag_rely chain, read from the tag dependency table the dictionary sync of ompwork writes.
 */
@Deprecated
@Document(collection = "mtagrely")
public class MemberScopeTagBean extends AbstractEntityBean {

	/**
	 * The composite tag_key itself is the document id, so there is one document per tag.
	 */
	static final String ID_KEY = "tag_key";

	private String tag_key;

	/**
	 * This is a comma-separated chain held as one string; split it before use.
	 */
	private String tag_rely;

	public String getTag_key() {
		return tag_key;
	}

	public void setTag_key(String tag_key) {
		this.tag_key = tag_key;
	}

	public String getTag_rely() {
		return tag_rely;
	}

	public void setTag_rely(String tag_rely) {
		this.tag_rely = tag_rely;
	}
}
