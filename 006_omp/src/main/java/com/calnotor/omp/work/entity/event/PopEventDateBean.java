/*
 * Maps one document of the Mongo collection popeventdatedet. Each document is a row keyed by
 * ph_key and tied to its bill through billno and rowno. It holds a start and end date, start and
 * end times kept as strings, one flag per weekday plus an all-week flag, and a price mode with
 * rate, price and amount values. The class only stores these values and exposes them through
 * getters and setters; the mapping comes from Spring Data and the rest from BillAbstractBean.
 */
package com.calnotor.omp.work.entity.event;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="popeventdatedet")
public class PopEventDateBean extends BillAbstractBean implements Serializable,Cloneable{

	/**
	 * 促销日期维护
	 */
	private static final long serialVersionUID = -5711832000741756770L;
	
	 /**
	  * These package-private constants name fields of this class: ph_key as the identifier and
	  * billno as the key that links rows to their bill, while the unique-key list and the
	  * dependency map are left null.
	  */
	 final static String ID_KEY = "ph_key";
	 final static String[] UNIQUE_KEYS = null;
	 final static Map<String,Object> DEPENDENCY = null;
	 final static String MASTER_SLAVE_KEY = "billno";
	
	 /**
	  * Returns the stored Date instance itself, not a copy, so a caller that mutates it changes
	  * this bean; the setter and getPopedate behave the same way.
	  */
	 public Date getPopsdate() {
		return popsdate;
	}

	public void setPopsdate(Date popsdate) {
		this.popsdate = popsdate;
	}

	public Date getPopedate() {
		return popedate;
	}

	public void setPopedate(Date popedate) {
		this.popedate = popedate;
	}

	@Min(1)
	long ph_key;
	@NotEmpty
	String billno;
	int rowno;
	String cancelflag;
	String poptpid;//时段组码
	@NotEmpty
	String popstime;//开始时间
	@NotEmpty
	String popetime;//截止时间
	Date popsdate;//开始日期
	Date popedate;//截止日期
	/**
	 * The weekday flags and popall are plain strings that are set independently of each other, so
	 * nothing here keeps popall consistent with the seven single-day flags.
	 */
	String popsun;//星期日是否开启
	String popmon;//星期一是否开启
	String poptue;//星期二是否开启
	String popwed;//星期三是否开启
	String popthu;//星期四是否开启
	String popfri;//星期五是否开启
	String popsat;//星期六是否开启
	String popall;//星期全开
	
	/**
	 * The three double values read as 0.0 when never set, so an unset rate, price or amount cannot
	 * be told apart from an explicit zero.
	 */
	String prcmode;	//价格类型
	double disrate;	//优惠率
	double disprice;//优惠价格
	double disamt;	//优惠金额
	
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

	public String getCancelflag() {
		return cancelflag;
	}

	public void setCancelflag(String cancelflag) {
		this.cancelflag = cancelflag;
	}

	public String getPrcmode() {
		return prcmode;
	}

	public void setPrcmode(String prcmode) {
		this.prcmode = prcmode;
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
	
}
