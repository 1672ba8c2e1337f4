/*
 * Stores one rule row of a topic bill in the topicruledet collection, and TopicHeadBean keeps
 * these rows in its transient topicruledet list. Each row points at a pop rule bill through
 * poprulebillno, with that rule's start and end dates stored beside it. Validation is the
 * strictest of the topic detail beans shown here, since all four of its string fields must be
 * non-empty.
 */
package com.calnotor.omp.work.entity.topic;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Date;
import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "topicruledet")
public class TopicRuleBean extends BillAbstractBean
{

	private static final long serialVersionUID = 8009917124133996953L;

	final static String ID_KEY="ph_key";

	final static String[] UNIQUE_KEYS=null;

	final static Map<String, Object> DEPENDENCY=null;

	final static String MASTER_SLAVE_KEY="billno";

	@Min(1)
	long ph_key;
	
	@NotEmpty
	String billno;
	
	int rowno;
	
	@NotEmpty
	String ruletype;
	
	@NotEmpty
	String poprulemoduleid;
	
	@NotEmpty
	String poprulebillno;
	
	@Transient
	@Field("(SELECT rulememo FROM poprulehead WHERE billno = topicruledet.poprulebillno and ent_id = topicruledet.ent_id)")
	String poprulebillno_name;
	
	/**
	 * The two dates are stored with no check that the start comes before the end.
	 */
	Date poprulesdate;
	Date popruleedate;
	
	
	


	public Date getPoprulesdate() {
		return poprulesdate;
	}

	public void setPoprulesdate(Date poprulesdate) {
		this.poprulesdate = poprulesdate;
	}

	public Date getPopruleedate() {
		return popruleedate;
	}

	public void setPopruleedate(Date popruleedate) {
		this.popruleedate = popruleedate;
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

	public String getPoprulemoduleid() {
		return poprulemoduleid;
	}

	public void setPoprulemoduleid(String poprulemoduleid) {
		this.poprulemoduleid = poprulemoduleid;
	}

	public String getPoprulebillno() {
		return poprulebillno;
	}

	public void setPoprulebillno(String poprulebillno) {
		this.poprulebillno = poprulebillno;
	}

	public String getPoprulebillno_name() {
		return poprulebillno_name;
	}

	public void setPoprulebillno_name(String poprulebillno_name) {
		this.poprulebillno_name = poprulebillno_name;
	}

	public String getRuletype() {
		return ruletype;
	}

	public void setRuletype(String ruletype) {
		this.ruletype = ruletype;
	}
	
}
