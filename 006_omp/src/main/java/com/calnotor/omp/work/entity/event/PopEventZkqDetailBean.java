/*
 * Maps one row of the popeventzkqdetail collection, holding a face value and a memo string, with
 * the same ph_key and billno validation as the other detail beans.
 */
package com.calnotor.omp.work.entity.event;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 特价-折扣券明细
 * 
 *
 */
@Document(collection = "popeventzkqdetail")
public class PopEventZkqDetailBean extends BillAbstractBean{

	private static final long serialVersionUID = -5711832000741756770L;
	
	final static String ID_KEY = "ph_key";
	
	final static String[] UNIQUE_KEYS = null; 
	
	final static Map<String,Object> DEPENDENCY = null;
	
	final static String MASTER_SLAVE_KEY = "billno";
	
	@Min(1)
	long ph_key;
	
	@NotEmpty
	String billno;
	
	int rowno;
	
	/**
	 * 面值
	 */
	double zkqsl;
	
	/**
	 * 比率%
	 */
	String memo;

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


	/**
	 * A primitive double, so an unset face value reads back as 0.0.
	 */
	public double getZkqsl() {
		return zkqsl;
	}

	public void setZkqsl(double zkqsl) {
		this.zkqsl = zkqsl;
	}

	public String getMemo() {
		return memo;
	}

	/**
	 * Stores the text as given: a ratio such as "10" stays the string "10" and is never parsed
	 * into a number.
	 */
	public void setMemo(String memo) {
		this.memo = memo;
	}
}
