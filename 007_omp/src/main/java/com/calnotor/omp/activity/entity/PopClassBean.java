/*
 * Maps an advertisement category to a MongoDB document in the popclass collection. It holds the
 * category's code and name, the channel and channel name it belongs to, an orderid and a status.
 * It extends AbstractEntityBean rather than BillAbstractBean, keeps a ph_timestamp, and lists pcid
 * in UNIQUE_KEYS where the bill beans have a billno key.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Advertisement category (分类广告) of a channel, shaped like PopPositionBean: pcid is its unique code.
 */
@Document(collection = "popclass")
public class PopClassBean extends AbstractEntityBean {

	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "ph_key";
	/**
	 * Field names held as strings, so renaming pcid also means changing this entry.
	 */
	static final String[] UNIQUE_KEYS = { "pcid" };

	private long ph_key;
	/**
	 * A nullable java.util.Date; it stays null until setPh_timestamp is called.
	 */
	private Date ph_timestamp;
	private String pcid;
	private String pcid_name;
	private String chid;
	private String chid_name;
	private String orderid;
	/**
	 * The status field behind the overridden getStatus and setStatus, kept as free text.
	 */
	private String status;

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

	public String getPcid() {
		return pcid;
	}

	public void setPcid(String pcid) {
		this.pcid = pcid;
	}

	public String getPcid_name() {
		return pcid_name;
	}

	public void setPcid_name(String pcid_name) {
		this.pcid_name = pcid_name;
	}

	public String getChid() {
		return chid;
	}

	public void setChid(String chid) {
		this.chid = chid;
	}

	public String getChid_name() {
		return chid_name;
	}

	public void setChid_name(String chid_name) {
		this.chid_name = chid_name;
	}

	public String getOrderid() {
		return orderid;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public void setStatus(String status) {
		this.status = status;
	}
}
