/*
 * Stores one detail row in the topicprioritydet collection, and TopicHeadBean keeps these rows in
 * its transient topicprioritydet list. Only four fields exist, and three of them carry validation
 * rules.
 */
package com.calnotor.omp.work.entity.topic;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "topicprioritydet")
public class TopicPriorityBean extends BillAbstractBean
{

	private static final long serialVersionUID = 4652012350046828519L;

	final static String ID_KEY="ph_key";

	final static String[] UNIQUE_KEYS=null;

	final static Map<String, Object> DEPENDENCY=null;

	final static String MASTER_SLAVE_KEY="billno";

	@Min(1)
	long ph_key;
	
	@NotEmpty
	String billno;
	
	int rowno;
	
	/**
	 * Required alongside the key fields, so validation fails on a null or empty value.
	 */
	@NotEmpty
	String popdimension;
	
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
	public String getPopdimension() {
		return popdimension;
	}
	public void setPopdimension(String popdimension) {
		this.popdimension = popdimension;
	}

}
