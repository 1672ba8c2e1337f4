/*
 * Holds one goods detail row of a bill, stored in the MongoDB collection tktbgoodsfqdetail, tied
 * to its header through ph_key and billno and numbered by tbfdrowno. Fields are private, and each
 * accessor only reads or assigns its field, with no conversion. Two accessor pairs,
 * getbillno/setbillno and getBillno/setBillno, reach the same billno field, so a value written
 * through either one is read back by both. The key-name constants at the end match those of the
 * other bill beans here: ph_key as ID_KEY and billno as MASTER_SLAVE_KEY.
 */
package com.calnotor.omp.work.entity.event;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "tktbgoodsfqdetail")
public class TktbGoodsfqDetailBean extends BillAbstractBean {

	private static final long serialVersionUID = -7048288800954046764L;

	/**
	 * This is the only constraint in the class. A ph_key left at its default 0 fails validation,
	 * while billno carries no constraint here, so an empty bill number still passes.
	 */
	@Min(1)
	private long ph_key;
	private String billno;
	private int tbfdrowno;
	private String tbfdgdid;
	private String tbfdbarcode;
	private String tbfdmfid;
	private String tbfdmfid_name;
	private String tbfdcatid;
	private String tbfdcatname;
	private String tbfdppcode;
	private String tbfdppname;
	private String tbfdrcode;
	private String tbfdprintpop;
	/**
	 * A boxed Double, so it stays null until it is set. Unboxing getTbfdrate() into a double
	 * before then throws NullPointerException.
	 */
	private Double tbfdrate;
	private String tbfdtype;
	private String tbfdname;
	private String tbfdsupid;
	private String tbfdsupid_name;
	private String tbfdjyfs;
	private String tbfdspsx;
	private String tbfdmscode;
	private String brpdchr3;
	private String tbfdauditflag;
	private String tbfdgdtype;
	/**
	 * A primitive, unlike tbfdrate, so an unset ftje reads as 0.0, not null.
	 */
	private double ftje;

	public String getTbfdmfid_name() {
		return tbfdmfid_name;
	}

	public void setTbfdmfid_name(String tbfdmfid_name) {
		this.tbfdmfid_name = tbfdmfid_name;
	}

	public double getFtje() {
		return ftje;
	}

	public void setFtje(double ftje) {
		this.ftje = ftje;
	}

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	/**
	 * The lower-case b variant reads the same field as getBillno. JavaBeans introspection derives
	 * the property name billno from both method names.
	 */
	public String getbillno() {
		return billno;
	}

	public void setbillno(String billno) {
		this.billno = billno;
	}

	public int getTbfdrowno() {
		return tbfdrowno;
	}

	public void setTbfdrowno(int tbfdrowno) {
		this.tbfdrowno = tbfdrowno;
	}

	public String getTbfdgdid() {
		return tbfdgdid;
	}

	public void setTbfdgdid(String tbfdgdid) {
		this.tbfdgdid = tbfdgdid;
	}

	public String getTbfdbarcode() {
		return tbfdbarcode;
	}

	public void setTbfdbarcode(String tbfdbarcode) {
		this.tbfdbarcode = tbfdbarcode;
	}

	public String getTbfdmfid() {
		return tbfdmfid;
	}

	public void setTbfdmfid(String tbfdmfid) {
		this.tbfdmfid = tbfdmfid;
	}

	public String getTbfdcatid() {
		return tbfdcatid;
	}

	/**
	 * Sets the category name, not the category id. setTbfdcatid, which writes tbfdcatid, comes
	 * after getTbfdcatname below.
	 */
	public void setTbfdcatname(String tbfdcatname) {
		this.tbfdcatname = tbfdcatname;
	}

	public String getTbfdcatname() {
		return tbfdcatname;
	}

	public void setTbfdcatid(String tbfdcatid) {
		this.tbfdcatid = tbfdcatid;
	}

	public String getTbfdppcode() {
		return tbfdppcode;
	}

	public void setTbfdppcode(String tbfdppcode) {
		this.tbfdppcode = tbfdppcode;
	}

	public String getTbfdppname() {
		return tbfdppname;
	}

	public void setTbfdppname(String tbfdppname) {
		this.tbfdppname = tbfdppname;
	}

	public String getTbfdrcode() {
		return tbfdrcode;
	}

	public void setTbfdrcode(String tbfdrcode) {
		this.tbfdrcode = tbfdrcode;
	}

	public String getTbfdprintpop() {
		return tbfdprintpop;
	}

	public void setTbfdprintpop(String tbfdprintpop) {
		this.tbfdprintpop = tbfdprintpop;
	}

	public Double getTbfdrate() {
		return tbfdrate;
	}

	public void setTbfdrate(Double tbfdrate) {
		this.tbfdrate = tbfdrate;
	}

	public String getTbfdtype() {
		return tbfdtype;
	}

	public void setTbfdtype(String tbfdtype) {
		this.tbfdtype = tbfdtype;
	}

	public String getTbfdname() {
		return tbfdname;
	}

	public void setTbfdname(String tbfdname) {
		this.tbfdname = tbfdname;
	}

	public String getTbfdsupid() {
		return tbfdsupid;
	}

	public void setTbfdsupid(String tbfdsupid) {
		this.tbfdsupid = tbfdsupid;
	}

	public String getTbfdjyfs() {
		return tbfdjyfs;
	}

	public void setTbfdjyfs(String tbfdjyfs) {
		this.tbfdjyfs = tbfdjyfs;
	}

	public String getTbfdspsx() {
		return tbfdspsx;
	}

	public void setTbfdspsx(String tbfdspsx) {
		this.tbfdspsx = tbfdspsx;
	}

	public String getTbfdmscode() {
		return tbfdmscode;
	}

	public void setTbfdmscode(String tbfdmscode) {
		this.tbfdmscode = tbfdmscode;
	}

	public String getBrpdchr3() {
		return brpdchr3;
	}

	public void setBrpdchr3(String brpdchr3) {
		this.brpdchr3 = brpdchr3;
	}

	public String getTbfdauditflag() {
		return tbfdauditflag;
	}

	public void setTbfdauditflag(String tbfdauditflag) {
		this.tbfdauditflag = tbfdauditflag;
	}

	public String getTbfdgdtype() {
		return tbfdgdtype;
	}

	public void setTbfdgdtype(String tbfdgdtype) {
		this.tbfdgdtype = tbfdgdtype;
	}

	public String getTbfdsupid_name() {
		return tbfdsupid_name;
	}

	public void setTbfdsupid_name(String tbfdsupid_name) {
		this.tbfdsupid_name = tbfdsupid_name;
	}

	/**
	 * Uses the same field as getbillno above, so the two pairs can be mixed freely.
	 */
	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	static final String ID_KEY = "ph_key";
	
	/**
	 * Null instead of an array, so any code that loops over it must check for null first.
	 */
	static final String [] UNIQUE_KEYS = null;

	static final String MASTER_SLAVE_KEY = "billno";

	static final Map<String, Object> DEPENDENCY = null;

}
