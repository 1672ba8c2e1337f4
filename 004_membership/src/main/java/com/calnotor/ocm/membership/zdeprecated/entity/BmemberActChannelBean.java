/*
 * Records one sales channel, id and name, for a deprecated member equity rule bill, with its own
 * creation date, and links to the bill by billno.
 */
package com.calnotor.ocm.membership.zdeprecated.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Date;
import java.util.Map;

/**
 * Deprecated channel line of a member equity rule bill.
 */
@Deprecated
public class BmemberActChannelBean extends BillAbstractBean {

	/**
	 * ph_key identifies the line; billno joins it to the bill head, whose class also names billno
	 * as its master-slave key.
	 */
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;
	static final String MASTER_SLAVE_KEY = "billno";

	private long ph_key;

	private String billno;

	private String channel_id;

	private String channel_name;

	/**
	 * Creation time of this line, separate from any date held on the head.
	 */
	private Date create_date;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getChannel_id() {
		return channel_id;
	}

	public void setChannel_id(String channel_id) {
		this.channel_id = channel_id;
	}

	public String getChannel_name() {
		return channel_name;
	}

	public void setChannel_name(String channel_name) {
		this.channel_name = channel_name;
	}

	public Date getCreate_date() {
		return create_date;
	}

	public void setCreate_date(Date create_date) {
		this.create_date = create_date;
	}
}
