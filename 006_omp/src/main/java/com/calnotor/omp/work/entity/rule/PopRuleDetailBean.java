/*
 * Maps one condition row of a promotion rule to the MongoDB collection popruledetail, holding
 * numeric threshold, condition, result and limit values plus a memo. Bean Validation requires
 * ph_key of at least 1 and a non-empty billno, so both must be set before validation passes, and
 * billno is named as the master-slave key.
 */
package com.calnotor.omp.work.entity.rule;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="popruledetail")
public class PopRuleDetailBean extends BillAbstractBean {

	private static final long serialVersionUID = -5711832000741756770L;
	
	final static String ID_KEY ="ph_key";
	final static String UNIQUE_KEYS[]=null;
	final static Map<String,Object> DEPENDENCY=null;
	final static String MASTER_SLAVE_KEY="billno";	
	
	@Min(value=1)
	long ph_key;
	@NotEmpty
	String billno;
	int rowno;
	double rulethresholds;
	double rulecondition;
	double ruleresult;
	String rulememo;
	double rulelimit;
	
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
	public double getRulethresholds() {
		return rulethresholds;
	}
	public void setRulethresholds(double rulethresholds) {
		this.rulethresholds = rulethresholds;
	}
	public double getRulecondition() {
		return rulecondition;
	}
	public void setRulecondition(double rulecondition) {
		this.rulecondition = rulecondition;
	}
	public double getRuleresult() {
		return ruleresult;
	}
	public void setRuleresult(double ruleresult) {
		this.ruleresult = ruleresult;
	}
	public String getRulememo() {
		return rulememo;
	}
	public void setRulememo(String rulememo) {
		this.rulememo = rulememo;
	}
	
	public double getRulelimit() {
		return rulelimit;
	}
	public void setRulelimit(double rulelimit) {
		this.rulelimit = rulelimit;
	}
	/**
	 * prcmode carries the Spring Data Transient mark, so it can be set and read in memory but is
	 * neither written to nor loaded from the popruledetail collection; any value is gone after a
	 * save and reload.
	 */
	@Transient
	private String prcmode;
	
	public String getPrcmode() {
		return prcmode;
	}
	public void setPrcmode(String prcmode) {
		this.prcmode = prcmode;
	}
	
}
