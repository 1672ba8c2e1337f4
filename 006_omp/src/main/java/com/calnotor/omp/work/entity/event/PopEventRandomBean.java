/*
 * Carries one row holding a probability and an amount under a bill number, with the same ph_key
 * and billno constraints as the other detail beans. Unlike them, it has no @Document annotation,
 * so this class sets no collection name.
 */
package com.calnotor.omp.work.entity.event;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;

public class PopEventRandomBean extends BillAbstractBean {
	
	final static String ID_KEY = "ph_key";
	
	final static String[] UNIQUE_KEYS = null; 
	
	final static Map<String,Object> DEPENDENCY = null;
	
	final static String MASTER_SLAVE_KEY = "billno";
	
	private static final long serialVersionUID = -4232149422836574262L;
	
	@Min(1)
	long ph_key;
	
	@NotEmpty
	String billno;
	
	int rowno;
	
	/**
	 * Stored as given; nothing here keeps it within 0 to 1 or any other range.
	 */
	double proprobability;
	
	double proamount;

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

	public double getProprobability() {
		return proprobability;
	}

	public void setProprobability(double proprobability) {
		this.proprobability = proprobability;
	}

	public double getProamount() {
		return proamount;
	}

	public void setProamount(double proamount) {
		this.proamount = proamount;
	}

	

}
