/*
 * Stores one detail row of a topic bill in the topicaccntdet collection, and TopicHeadBean keeps
 * these rows in its transient topicaccntdet list. Like the other detail beans, it requires a
 * ph_key of at least 1 and a non-empty billno, and it names billno as its master–slave key.
 */
package com.calnotor.omp.work.entity.topic;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Date;
import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "topicaccntdet")
public class TopicAccntBean extends BillAbstractBean
{

	private static final long serialVersionUID = -5989881401955022419L;

	final static String ID_KEY="ph_key";

	final static String[] UNIQUE_KEYS=null;

	final static Map<String, Object> DEPENDENCY=null;

	final static String MASTER_SLAVE_KEY="billno";

	@Min(1)
	long ph_key;
	
	@NotEmpty
	String billno;
	
	int rowno;
	String accnttype;
	String validity_mode;
	String usescope;
	/**
	 * The start date, end date and day count are stored independently, and nothing here checks
	 * that the start precedes the end or that the count is positive.
	 */
	Date validity_sdate;
	Date validity_edate;
	/**
	 * A primitive int, so an unset day count reads as 0.
	 */
	int validity_days;
	String thisdateonly;
	/**
	 * Kept as a String rather than a Date, so no format is checked when it is set.
	 */
	String exptime;
	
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
	public String getAccnttype() {
		return accnttype;
	}
	public void setAccnttype(String accnttype) {
		this.accnttype = accnttype;
	}
	public String getValidity_mode() {
		return validity_mode;
	}
	public void setValidity_mode(String validity_mode) {
		this.validity_mode = validity_mode;
	}
	public String getUsescope() {
		return usescope;
	}
	public void setUsescope(String usescope) {
		this.usescope = usescope;
	}
	public Date getValidity_sdate() {
		return validity_sdate;
	}
	public void setValidity_sdate(Date validity_sdate) {
		this.validity_sdate = validity_sdate;
	}
	public Date getValidity_edate() {
		return validity_edate;
	}
	public void setValidity_edate(Date validity_edate) {
		this.validity_edate = validity_edate;
	}
	public int getValidity_days() {
		return validity_days;
	}
	public void setValidity_days(int validity_days) {
		this.validity_days = validity_days;
	}
	public String getThisdateonly() {
		return thisdateonly;
	}
	public void setThisdateonly(String thisdateonly) {
		this.thisdateonly = thisdateonly;
	}
	public String getExptime() {
		return exptime;
	}
	public void setExptime(String exptime) {
		this.exptime = exptime;
	}
	

}
