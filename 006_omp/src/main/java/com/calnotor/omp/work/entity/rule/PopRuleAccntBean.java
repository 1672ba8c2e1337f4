/*
 * Maps one account-type row of a promotion rule to the Spring Data MongoDB collection
 * popruleaccnttypedet, as a plain getter/setter bean on top of BillAbstractBean. Bean Validation
 * requires ph_key to be at least 1 and billno to be non-empty, so a new instance, whose ph_key
 * starts at 0 and billno at null, fails both checks until both are set. The static constants name
 * ph_key as the id field and billno as the master-slave key; they are package-private, so only
 * code in this package can read them.
 */
package com.calnotor.omp.work.entity.rule;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="popruleaccnttypedet")
public class PopRuleAccntBean extends BillAbstractBean {

	private static final long serialVersionUID = 7219649745622649050L;
	
	final static String ID_KEY ="ph_key";
	/**
	 * No unique keys or dependencies are declared for this row type, and both constants are null
	 * rather than empty.
	 */
	final static String UNIQUE_KEYS[]=null;
	final static Map<String,Object> DEPENDENCY=null;
	final static String MASTER_SLAVE_KEY="billno";	
	
	/**
	 * These accessors come before the fields they use, which Java allows; copgainhall and
	 * copgainnall are stored like every other field.
	 */
	public String getCopgainhall() {
		return copgainhall;
	}
	public void setCopgainhall(String copgainhall) {
		this.copgainhall = copgainhall;
	}
	public String getCopgainnall() {
		return copgainnall;
	}
	public void setCopgainnall(String copgainnall) {
		this.copgainnall = copgainnall;
	}
	@Min(value=1)
	long ph_key;
	@NotEmpty
	String billno;
	int rowno;
	String accnttype;
	String accnttypename;
	String face_mode;
	double face_val;
	double amt;
	double zs;
	double ratio;
	String copgainhall;
	String copgainnall;
	public long getPh_key() {
		return ph_key;
	}
	public void setPh_key(long phKey) {
		ph_key = phKey;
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
	public String getAccnttypename() {
		return accnttypename;
	}
	public void setAccnttypename(String accnttypename) {
		this.accnttypename = accnttypename;
	}
	public String getFace_mode() {
		return face_mode;
	}
	public void setFace_mode(String faceMode) {
		face_mode = faceMode;
	}
	public double getFace_val() {
		return face_val;
	}
	public void setFace_val(double faceVal) {
		face_val = faceVal;
	}
	public double getAmt() {
		return amt;
	}
	public void setAmt(double amt) {
		this.amt = amt;
	}
	public double getZs() {
		return zs;
	}
	public void setZs(double zs) {
		this.zs = zs;
	}
	public double getRatio() {
		return ratio;
	}
	public void setRatio(double ratio) {
		this.ratio = ratio;
	}
	
}
