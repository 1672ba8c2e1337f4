/*
 * Carries one payment-method row of a promotion bill, mapped by Spring Data MongoDB to the
 * popeventpaydet collection, with its payment codes and names, discount figures, limit amounts and
 * card fields. Every field is package-visible and is reached through plain getters and setters
 * that store and return values unchanged, with no checking or conversion. The constraints on
 * ph_key, billno and paycode take effect only when a Bean Validation validator is run on the bean.
 */
package com.calnotor.omp.work.entity.event;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "popeventpaydet")
public class PopEventPayBean extends BillAbstractBean {	
	
	private static final long serialVersionUID = -5711832000741756770L;
	
	/**
	 * Names the ph_key field below as a string. Being static and package-private, it can be read
	 * as PopEventPayBean.ID_KEY only from this package.
	 */
	final static String ID_KEY = "ph_key";
	
	/**
	 * Left null rather than an empty array, unlike the head bean's {"billno"}.
	 */
	final static String[] UNIQUE_KEYS = null; 
	
	final static Map<String,Object> DEPENDENCY = null;
	
	/**
	 * Holds the same value, billno, as the MASTER_SLAVE_KEY of PopGoldHeadBean and of the other
	 * detail beans in this package.
	 */
	final static String MASTER_SLAVE_KEY = "billno";
	
	@Min(1)
	long ph_key;
	
	@NotEmpty
	String billno;
	
	int rowno;
	
	String cancelflag;
	
	String paytype;
	
	String paytype_name;
	
	/**
	 * Must be non-null and non-empty by the time the bean is validated; paycode_name beside it
	 * carries no constraint.
	 */
	@NotEmpty
	String paycode;
	
	String paycode_name;
	
	/**
	 * disrate, disprice and disamt are primitives, so an unset value reads back as 0.0, never
	 * null, and no setter below limits their range.
	 */
	double disrate;
	
	double disprice;
	
	double disamt;
	
	String prcmode;
	
	/**
	 * None of the five limit fields is constrained, and 0.0 is both their default and a legal
	 * value, so this class cannot tell an unset limit from a zero one.
	 */
	double orderlimit;
	
	double custdaylimit;
	
	double custtotlimit;
	
	double topicdaylimit;
	
	double topictotlimit;
	
	String scardno;
	
	String ecardno;
	
	int schecknum;
	
	int checklen;
	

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

	public String getPaytype() {
		return paytype;
	}

	public void setPaytype(String paytype) {
		this.paytype = paytype;
	}

	public String getPaytype_name() {
		return paytype_name;
	}

	public void setPaytype_name(String paytype_name) {
		this.paytype_name = paytype_name;
	}

	public String getPaycode() {
		return paycode;
	}

	public void setPaycode(String paycode) {
		this.paycode = paycode;
	}

	public String getPaycode_name() {
		return paycode_name;
	}

	public void setPaycode_name(String paycode_name) {
		this.paycode_name = paycode_name;
	}

	public double getDisrate() {
		return disrate;
	}

	public void setDisrate(double disrate) {
		this.disrate = disrate;
	}

	public double getDisprice() {
		return disprice;
	}

	public void setDisprice(double disprice) {
		this.disprice = disprice;
	}

	public double getDisamt() {
		return disamt;
	}

	public void setDisamt(double disamt) {
		this.disamt = disamt;
	}

	public String getPrcmode() {
		return prcmode;
	}

	public void setPrcmode(String prcmode) {
		this.prcmode = prcmode;
	}

	public double getOrderlimit() {
		return orderlimit;
	}

	public void setOrderlimit(double orderlimit) {
		this.orderlimit = orderlimit;
	}

	public double getCustdaylimit() {
		return custdaylimit;
	}

	public void setCustdaylimit(double custdaylimit) {
		this.custdaylimit = custdaylimit;
	}

	public double getCusttotlimit() {
		return custtotlimit;
	}

	public void setCusttotlimit(double custtotlimit) {
		this.custtotlimit = custtotlimit;
	}

	public double getTopicdaylimit() {
		return topicdaylimit;
	}

	public void setTopicdaylimit(double topicdaylimit) {
		this.topicdaylimit = topicdaylimit;
	}

	public double getTopictotlimit() {
		return topictotlimit;
	}

	public void setTopictotlimit(double topictotlimit) {
		this.topictotlimit = topictotlimit;
	}

	public String getCancelflag() {
		return cancelflag;
	}

	public void setCancelflag(String cancelflag) {
		this.cancelflag = cancelflag;
	}

	public String getScardno() {
		return scardno;
	}

	public void setScardno(String scardno) {
		this.scardno = scardno;
	}

	public String getEcardno() {
		return ecardno;
	}

	public void setEcardno(String ecardno) {
		this.ecardno = ecardno;
	}

	public int getSchecknum() {
		return schecknum;
	}

	public void setSchecknum(int schecknum) {
		this.schecknum = schecknum;
	}

	public int getChecklen() {
		return checklen;
	}

	public void setChecklen(int checklen) {
		this.checklen = checklen;
	}
	
	
}
