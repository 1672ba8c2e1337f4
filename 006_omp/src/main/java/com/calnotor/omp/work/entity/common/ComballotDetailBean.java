/*
 * One detail line of a ComballotHeadBean bill in the comballotdetail collection. It names a
 * combination by code and name, records a source bill number, and carries area, store, unit, spec,
 * price and a memo. Only ph_key, which must be at least 1, and billno, which must be non-empty,
 * are validated. Every setter simply stores its value, so rows are filled and read field by field
 * with no derived state.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "comballotdetail")
public class ComballotDetailBean extends BillAbstractBean {
	static final String ID_KEY="ph_key";
	static final String[] UNIQUE_KEYS=null;
	static final Map<String,Object> DEPENDENCY=null;
	static final String MASTER_SLAVE_KEY="billno";
	
	
	
	
	@Min(1)
	long ph_key;
	
	@NotEmpty
	String billno;
	
	/**
	 * rowno is an unchecked int, so an unset row number reads as 0.
	 */
	int rowno ;//行号
	
	String combcode;//编码
	
	String combname;//名称
	
	/**
	 * sourcebillno is stored as a free string; nothing in this class checks that it matches an
	 * existing bill.
	 */
	String sourcebillno;
	
		
	String areaid;
	
	String mktid ;
	
	String mktid_name;
	
	String memo;
	
	String unit ;
	
	String spec ;
	
	/**
	 * price is a primitive double, so a missing price reads as 0.0.
	 */
	double price ;
	
	
	public String getSourcebillno() {
		return sourcebillno;
	}

	public void setSourcebillno(String sourcebillno) {
		this.sourcebillno = sourcebillno;
	}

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

	public String getCombcode() {
		return combcode;
	}

	public void setCombcode(String combcode) {
		this.combcode = combcode;
	}

	public String getCombname() {
		return combname;
	}

	public void setCombname(String combname) {
		this.combname = combname;
	}

	public String getAreaid() {
		return areaid;
	}

	public void setAreaid(String areaid) {
		this.areaid = areaid;
	}

	public String getMktid() {
		return mktid;
	}

	public void setMktid(String mktid) {
		this.mktid = mktid;
	}

	public String getMktid_name() {
		return mktid_name;
	}

	public void setMktid_name(String mktid_name) {
		this.mktid_name = mktid_name;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}
	
	
}
