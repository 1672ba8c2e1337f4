/*
 * Maps one account-type limit row of a promotion rule to the MongoDB collection popruleaccntlimit,
 * holding an order limit and four customer and topic limits as doubles behind plain accessors.
 * Validation and key constants follow the same scheme as the other rule detail beans: ph_key must
 * be at least 1, billno must be non-empty, and billno is named as the master-slave key.
 */
package com.calnotor.omp.work.entity.rule;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="popruleaccntlimit")
public class PopRuleAccntLimitBean extends BillAbstractBean {

	private static final long serialVersionUID = 7219649745622649050L;
	
	final static String ID_KEY ="ph_key";
	final static String UNIQUE_KEYS[]=null;
	final static Map<String,Object> DEPENDENCY=null;
	final static String MASTER_SLAVE_KEY="billno";	
	
	/**
	 * With a minimum of 1, the default 0 fails validation and 1 passes, so a key must be assigned
	 * first.
	 */
	@Min(value=1)
	long ph_key;
	@NotEmpty
	String billno;
	int rowno;
	String accnttype;
	/**
	 * Every limit is a primitive double, so a limit that was never set is stored as 0.0 and reads
	 * the same as an explicit zero.
	 */
	double orderlimit;
	
	double custdaylimit;
	double custtotlimit;
	double topicdaylimit;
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
	public String getAccnttype() {
		return accnttype;
	}
	public void setAccnttype(String accnttype) {
		this.accnttype = accnttype;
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
}
