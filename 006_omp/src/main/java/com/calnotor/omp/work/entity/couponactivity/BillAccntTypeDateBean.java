/*
 * Holds one row tied to a bill through billno and numbered by rowno, with a rule-type code, start
 * and end time strings and one string flag per weekday plus popall. Spring Data MongoDB maps it to
 * the collection baccnttypedatedet, and the only checks are its Bean Validation annotations.
 */
package com.calnotor.omp.work.entity.couponactivity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "baccnttypedatedet")
public class BillAccntTypeDateBean extends BillAbstractBean {

	private static final long serialVersionUID = -5711832000741756770L;
	
    /**
     * ID_KEY and MASTER_SLAVE_KEY spell the field names ph_key and billno as plain strings, so the
     * compiler cannot catch a mismatch if either field is renamed; UNIQUE_KEYS and DEPENDENCY are
     * null rather than empty.
     */
    static final String ID_KEY = "ph_key";
    static final String[] UNIQUE_KEYS = null;
    static final Map<String,Object> DEPENDENCY = null;
    static final String MASTER_SLAVE_KEY ="billno";
	
    @Min(1)
	long ph_key;
    @NotEmpty
	String billno;

	int rowno;
	/**
	 * A plain String: nothing in this class limits it to the four codes listed beside it.
	 */
	String poptpid;             //T:固定日期;M:每月星期;D:每月天数;S:每周天数
	/**
	 * Both time bounds are required but are kept as strings; no format is enforced here and
	 * nothing compares the start with the end.
	 */
	@NotEmpty
	String popstime;
	@NotEmpty
	String popetime;	
	/**
	 * Each weekday flag defaults to null, and this class defines no set of allowed values for it.
	 */
	String popsun;              //星期日免
	String popmon;				//星期一免
	String poptue;				//星期二免
	String popwed;				//星期三免
	String popthu;				//星期四免
	String popfri;				//星期五免
	String popsat;				//星期六免
	String popall;              //付款中免,生效规则（all、订单偶数、奇数）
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
	public String getPoptpid() {
		return poptpid;
	}
	public void setPoptpid(String poptpid) {
		this.poptpid = poptpid;
	}
	public String getPopstime() {
		return popstime;
	}
	public void setPopstime(String popstime) {
		this.popstime = popstime;
	}
	public String getPopetime() {
		return popetime;
	}
	public void setPopetime(String popetime) {
		this.popetime = popetime;
	}
	public String getPopsun() {
		return popsun;
	}
	public void setPopsun(String popsun) {
		this.popsun = popsun;
	}
	public String getPopmon() {
		return popmon;
	}
	public void setPopmon(String popmon) {
		this.popmon = popmon;
	}
	public String getPoptue() {
		return poptue;
	}
	public void setPoptue(String poptue) {
		this.poptue = poptue;
	}
	public String getPopwed() {
		return popwed;
	}
	public void setPopwed(String popwed) {
		this.popwed = popwed;
	}
	public String getPopthu() {
		return popthu;
	}
	public void setPopthu(String popthu) {
		this.popthu = popthu;
	}
	public String getPopfri() {
		return popfri;
	}
	public void setPopfri(String popfri) {
		this.popfri = popfri;
	}
	public String getPopsat() {
		return popsat;
	}
	public void setPopsat(String popsat) {
		this.popsat = popsat;
	}
	public String getPopall() {
		return popall;
	}
	public void setPopall(String popall) {
		this.popall = popall;
	}
	

}
