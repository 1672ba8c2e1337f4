/*
 * Stores one account-type rule row of a promotion bill in popruleaccnttypedet, holding the account
 * type with its name, a face mode, a face value and a ratio; the row reaches its head only through
 * billno.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Account-type rows of a bill (face mode, face value, ratio), joined to the head by billno.
 */
@Document(collection = "popruleaccnttypedet")
public class PopRuleAccntBean extends BillAbstractBean {

	private static final long serialVersionUID = -4095141080676986791L;
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = null;
	static final Map<String, Object> DEPENDENCY = null;
	static final String MASTER_SLAVE_KEY = "billno";

	@Min(1)
	private long ph_key;
	@NotEmpty
	private String billno;
	private int rowno;
	/**
	 * accnttype is the code and accnttypename its display text, stored side by side.
	 */
	private String accnttype;
	private String accnttypename;
	private String face_mode;
	/**
	 * Both numbers are primitive doubles, so unset values read 0.0 and cannot be told apart from
	 * an explicit zero.
	 */
	private double face_val;
	private double ratio;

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

	public String getAccnttypename() {
		return accnttypename;
	}

	public void setAccnttypename(String accnttypename) {
		this.accnttypename = accnttypename;
	}

	public String getFace_mode() {
		return face_mode;
	}

	public void setFace_mode(String face_mode) {
		this.face_mode = face_mode;
	}

	public double getFace_val() {
		return face_val;
	}

	public void setFace_val(double face_val) {
		this.face_val = face_val;
	}

	public double getRatio() {
		return ratio;
	}

	public void setRatio(double ratio) {
		this.ratio = ratio;
	}
}
