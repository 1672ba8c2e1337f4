/*
 * A serializable bean for the popeventdetail collection, holding one goods row of a bill: key,
 * bill number, row number, goods id and name, price mode, discount rate, price and amount, and
 * four purchase limits. The static constants name ph_key as the key field and billno as the
 * master-slave field, and declare no unique keys or dependency. All amounts and limits are
 * doubles, and the class neither checks nor rounds them.
 */
package com.calnotor.omp.eventbus.event;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.io.Serializable;
import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 描述: 促销明细表 (one goods row of a promotion bill), the columns the publish steps read; the bill
 * side (program B) keeps the full row.
 **/
@Document(collection = "popeventdetail")
public class PopEventDetailBean extends BillAbstractBean implements Serializable {

	private static final long serialVersionUID = -5711832000741756770L;

	/**
	 * These package-level constants are settings for code that handles the bean. UNIQUE_KEYS and
	 * DEPENDENCY are null, so the bean declares neither.
	 */
	final static String ID_KEY = "ph_key";
	final static String[] UNIQUE_KEYS = null;
	final static Map<String, Object> DEPENDENCY = null;
	final static String MASTER_SLAVE_KEY = "billno";

	/**
	 * Under bean validation, ph_key must be at least 1, so an unset key (0) fails.
	 */
	@Min(1)
	long ph_key;
	/**
	 * Rejects a null or empty billno.
	 */
	@NotEmpty
	String billno;
	int rowno;
	/**
	 * Goods id and name have no constraints.
	 */
	String gbid;
	String gbname;
	String prcmode;	//价格类型
	/**
	 * Rate, price and amount are stored as given; this class does not relate them to each other or
	 * to prcmode.
	 */
	double disrate;	//优惠率
	double disprice;//优惠价格
	double disamt;	//优惠金额
	/**用户当日限购**/
	double custdaylimit;
	/**用户累计限请购**/
	double custtotlimit;
	/**主题或专柜当日限购**/
	double topicdaylimit;
	/**主题或专柜累计限购**/
	double topictotlimit;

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

	public String getGbid() {
		return gbid;
	}

	public void setGbid(String gbid) {
		this.gbid = gbid;
	}

	public String getGbname() {
		return gbname;
	}

	public void setGbname(String gbname) {
		this.gbname = gbname;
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
}
