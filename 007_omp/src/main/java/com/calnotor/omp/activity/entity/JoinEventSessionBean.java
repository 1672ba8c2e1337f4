/*
 * Maps one session of a join activity to a MongoDB document in the joineventsession collection. It
 * holds the day, a start and an end time kept as strings, the capacity max_join and the count
 * join_num. Like JoinEventOrderBean, it extends BillAbstractBean and names the ph_key and billno
 * fields in string constants.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Session of a join activity on one date (sid numbers them), with its places and how many joined.
 */
@Document(collection = "joineventsession")
public class JoinEventSessionBean extends BillAbstractBean {

	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "ph_key";
	static final String MASTER_SLAVE_KEY = "billno";

	private long ph_key;
	private String billno;
	private int sid;
	/**
	 * A java.util.Date for the session's day; the start and end times of day sit apart from it in
	 * the two String fields.
	 */
	private Date session_date;
	private String session_str_time;
	private String session_end_time;
	/**
	 * max_join and join_num are both primitive ints that default to 0, and this class does not
	 * compare them. Callers work out the places left themselves, for example 20 - 18 = 2.
	 */
	private int max_join;
	private int join_num;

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

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public Date getSession_date() {
		return session_date;
	}

	public void setSession_date(Date session_date) {
		this.session_date = session_date;
	}

	public String getSession_str_time() {
		return session_str_time;
	}

	public void setSession_str_time(String session_str_time) {
		this.session_str_time = session_str_time;
	}

	public String getSession_end_time() {
		return session_end_time;
	}

	public void setSession_end_time(String session_end_time) {
		this.session_end_time = session_end_time;
	}

	public int getMax_join() {
		return max_join;
	}

	public void setMax_join(int max_join) {
		this.max_join = max_join;
	}

	public int getJoin_num() {
		return join_num;
	}

	public void setJoin_num(int join_num) {
		this.join_num = join_num;
	}
}
