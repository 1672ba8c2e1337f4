/*
 * Maps one message-template line of a buy-rules bill in membership_buy_rules_msgtemplate. Each
 * line names a template by id and name and is placed on its bill by billno and rowno. The head
 * bean collects these lines in its transient msg_det list.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Date;
import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "membership_buy_rules_msgtemplate")
public class MembershipBuyRulesMsgTemplate extends BillAbstractBean {

	static final String ID_KEY = "ph_key";
	
	/**
	 * UNIQUE_KEYS and DEPENDENCY are null, so no unique key or dependency map is declared here.
	 */
	static final String[] UNIQUE_KEYS = null;
	
	static final Map<String, Object> DEPENDENCY = null;
	
	/**
	 * billno joins each template line to its head, the same key the award lines use.
	 */
	static final String MASTER_SLAVE_KEY = "billno";
	
	private long ph_key;
	
	private Date ph_timestamp;
	
	private long ent_id;
	
	private String billno;
	
	/**
	 * Boxed row number, null when not set.
	 */
	private Integer rowno;
	
	/**
	 * template_id and template_name are both kept on the line, so a rename elsewhere does not
	 * change the name already stored here.
	 */
	private String template_id;
	
	private String template_name;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	@Override
	public Date getPh_timestamp() {
		return ph_timestamp;
	}

	@Override
	public void setPh_timestamp(Date ph_timestamp) {
		this.ph_timestamp = ph_timestamp;
	}

	public long getEnt_id() {
		return ent_id;
	}

	@Override
	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public Integer getRowno() {
		return rowno;
	}

	public void setRowno(Integer rowno) {
		this.rowno = rowno;
	}

	public String getTemplate_id() {
		return template_id;
	}

	public void setTemplate_id(String template_id) {
		this.template_id = template_id;
	}

	public String getTemplate_name() {
		return template_name;
	}

	public void setTemplate_name(String template_name) {
		this.template_name = template_name;
	}

}
