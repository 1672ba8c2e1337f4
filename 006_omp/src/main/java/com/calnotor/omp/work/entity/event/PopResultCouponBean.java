/*
 * Holds one coupon result row, stored in the MongoDB collection resultcoupon and linked to its
 * bill by ph_key and billno, with rowno as its row number. Fields are package-private, and each
 * accessor pair reads or writes one field directly. The numeric fields are primitives, so unset
 * values read back as 0 or 0.0 rather than null, while the Date and String fields stay null until
 * they are set.
 */
package com.calnotor.omp.work.entity.event;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "resultcoupon")
public class PopResultCouponBean extends BillAbstractBean implements Serializable, Cloneable {

	private static final long serialVersionUID = -5711832000741756773L;

	@Min(1)
	long ph_key;
	@NotEmpty
	String billno;
	int rowno;
	String couponId;
	String couponName;
	String couponType;
	double faceValue;
	double couponAmt;
	int cnum;
	int dmode;
	int valdate;
	/**
	 * The setters and getters pass Date objects through without copying them, so changing a Date
	 * after calling setSdate, or one returned by getSdate, also changes this bean.
	 */
	Date sdate;
	Date edate;
	String face_mode;
	String cstr1;
	String cstr2;
	String cstr3;
	String copgainhall;
	String copgainnall;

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

	public String getCstr1() {
		return cstr1;
	}

	public void setCstr1(String cstr1) {
		this.cstr1 = cstr1;
	}

	public String getCstr2() {
		return cstr2;
	}

	public void setCstr2(String cstr2) {
		this.cstr2 = cstr2;
	}

	public String getCstr3() {
		return cstr3;
	}

	public void setCstr3(String cstr3) {
		this.cstr3 = cstr3;
	}

	public String getFace_mode() {
		return face_mode;
	}

	public void setFace_mode(String face_mode) {
		this.face_mode = face_mode;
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

	public String getCouponId() {
		return couponId;
	}

	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}

	public String getCouponName() {
		return couponName;
	}

	public void setCouponName(String couponName) {
		this.couponName = couponName;
	}

	public String getCouponType() {
		return couponType;
	}

	public void setCouponType(String couponType) {
		this.couponType = couponType;
	}

	public double getFaceValue() {
		return faceValue;
	}

	public void setFaceValue(double faceValue) {
		this.faceValue = faceValue;
	}

	public double getCouponAmt() {
		return couponAmt;
	}

	public void setCouponAmt(double couponAmt) {
		this.couponAmt = couponAmt;
	}

	public int getCnum() {
		return cnum;
	}

	public void setCnum(int cnum) {
		this.cnum = cnum;
	}

	public int getDmode() {
		return dmode;
	}

	public void setDmode(int dmode) {
		this.dmode = dmode;
	}

	public int getValdate() {
		return valdate;
	}

	public void setValdate(int valdate) {
		this.valdate = valdate;
	}

	public Date getSdate() {
		return sdate;
	}

	public void setSdate(Date sdate) {
		this.sdate = sdate;
	}

	public Date getEdate() {
		return edate;
	}

	public void setEdate(Date edate) {
		this.edate = edate;
	}

	static final String ID_KEY = "ph_key";
	
	/**
	 * Null here, while the header bean's UNIQUE_KEYS lists billno, so code that reads it must
	 * allow for a missing array.
	 */
	static final String  [] UNIQUE_KEYS = null;

	static final Map<String, Object> DEPENDENCY = null;

	static final String MASTER_SLAVE_KEY = "billno";

}
