/*
 * Holds one fixed-session detail row as a mutable bean in the joineventfixed collection, built on
 * BillAbstractBean; its getters and setters pass values straight through.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Fixed daily session of a join activity (type 0): every day from fixed_strdate to fixed_enddate gets one.
 */
@Document(collection = "joineventfixed")
public class JoinEventFixedBean extends BillAbstractBean {

	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "ph_key";
	/**
	 * Its value names the billno field that ties the row to a JoinEventHeadBean, whose own
	 * MASTER_SLAVE_KEY holds the same name.
	 */
	static final String MASTER_SLAVE_KEY = "billno";

	private long ph_key;
	private String billno;
	private int rowno;
	/**
	 * Session start and end times are plain Strings, so no format is checked and nothing requires
	 * the start to come before the end.
	 */
	private String session_str_time;
	private String session_end_time;
	/**
	 * max_join is an int that reads 0 when never set.
	 */
	private int max_join;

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

	public int getRowno() {
		return rowno;
	}

	public void setRowno(int rowno) {
		this.rowno = rowno;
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
}
