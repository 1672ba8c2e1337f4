/*
 * Maps the head of a buy-rules bill in membership_buy_rules_head. It holds the header values:
 * customer type, channel, validity window, codes and names, activity and period types, sale
 * amount, points, original price and give_days. Its four detail lists are @Transient, so Spring
 * Data leaves them out of this document. Award lines, message templates, customer rows and channel
 * rows are therefore stored in their own collections and must be filled into these lists
 * separately. billno is both the unique key of the head and the field shared with the award and
 * template lines.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;

import java.util.Date;
import java.util.List;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "membership_buy_rules_head")
public class MembershipBuyRulesHeadBean extends BillAbstractHeadBean {

	static final String ID_KEY = "ph_key";

	/**
	 * billno is the only unique key, so two heads with the same billno are treated as the same
	 * bill.
	 */
	static final String[] UNIQUE_KEYS = { "billno" };

	/**
	 * Matches the MASTER_SLAVE_KEY of MembershipBuyRulesAwardBean and
	 * MembershipBuyRulesMsgTemplate, which all use billno.
	 */
	static final String MASTER_SLAVE_KEY = "billno";

	private long ph_key;

	private Date ph_timestamp;

	private String custtype;

	private String custtype_name;

	private String channel_id;

	private String channel_name;

	private String czz_value;

	/**
	 * validity_mode and the start and end dates are plain strings, so any date parsing or
	 * comparison is left to the code that reads them.
	 */
	private String validity_mode;

	private String validity_sdate;

	private String validity_edate;

	private String description;

	private String basecode;

	private String code;

	private String name;

	private String act_type;

	private String period_type;

	/**
	 * sale_amount, sale_point and ori_price are primitives and default to 0.0, so a missing value
	 * cannot be told apart from a real zero.
	 */
	private double sale_amount;

	private double sale_point;

	private double ori_price;
	
	/**
	 * give_days is boxed and stays null when not set, unlike the price fields.
	 */
	private Integer give_days;
	
	/**
	 * Transient, so not written to or read from membership_buy_rules_head; it is null until a
	 * caller sets it.
	 */
	@Transient
	List<MembershipBuyRulesAwardBean> award_det;

	/**
	 * Holds the MembershipBuyRulesMsgTemplate rows that share this head's billno, and is also
	 * transient.
	 */
	@Transient
	List<MembershipBuyRulesMsgTemplate> msg_det;

	/**
	 * billcust and billchannel are transient as well, so saving the head does not persist the
	 * customer or channel rows.
	 */
	@Transient
	List<BillCustBean> billcust;

	@Transient
	List<BillChannelBean> billchannel;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	/**
	 * Overrides the superclass accessor, so the base type reads this class's ph_timestamp.
	 */
	@Override
	public Date getPh_timestamp() {
		return ph_timestamp;
	}

	public void setPh_timestamp(Date ph_timestamp) {
		this.ph_timestamp = ph_timestamp;
	}

	public String getCusttype() {
		return custtype;
	}

	public void setCusttype(String custtype) {
		this.custtype = custtype;
	}

	public String getCusttype_name() {
		return custtype_name;
	}

	public void setCusttype_name(String custtype_name) {
		this.custtype_name = custtype_name;
	}

	public String getChannel_id() {
		return channel_id;
	}

	public void setChannel_id(String channel_id) {
		this.channel_id = channel_id;
	}

	public String getChannel_name() {
		return channel_name;
	}

	public void setChannel_name(String channel_name) {
		this.channel_name = channel_name;
	}

	public String getCzz_value() {
		return czz_value;
	}

	public void setCzz_value(String czz_value) {
		this.czz_value = czz_value;
	}

	public String getValidity_mode() {
		return validity_mode;
	}

	public void setValidity_mode(String validity_mode) {
		this.validity_mode = validity_mode;
	}

	public String getValidity_sdate() {
		return validity_sdate;
	}

	public void setValidity_sdate(String validity_sdate) {
		this.validity_sdate = validity_sdate;
	}

	public String getValidity_edate() {
		return validity_edate;
	}

	public void setValidity_edate(String validity_edate) {
		this.validity_edate = validity_edate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBasecode() {
		return basecode;
	}

	public void setBasecode(String basecode) {
		this.basecode = basecode;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAct_type() {
		return act_type;
	}

	public void setAct_type(String act_type) {
		this.act_type = act_type;
	}

	public String getPeriod_type() {
		return period_type;
	}

	public void setPeriod_type(String period_type) {
		this.period_type = period_type;
	}

	public double getSale_amount() {
		return sale_amount;
	}

	public void setSale_amount(double sale_amount) {
		this.sale_amount = sale_amount;
	}

	public double getSale_point() {
		return sale_point;
	}

	public void setSale_point(double sale_point) {
		this.sale_point = sale_point;
	}

	public double getOri_price() {
		return ori_price;
	}

	public void setOri_price(double ori_price) {
		this.ori_price = ori_price;
	}
	
	public Integer getGive_days() {
		return give_days;
	}

	public void setGive_days(Integer give_days) {
		this.give_days = give_days;
	}

	/**
	 * Returns the held list itself, not a copy, so changes a caller makes to it show through this
	 * bean.
	 */
	public List<MembershipBuyRulesAwardBean> getAward_det() {
		return award_det;
	}

	public void setAward_det(List<MembershipBuyRulesAwardBean> award_det) {
		this.award_det = award_det;
	}

	public List<MembershipBuyRulesMsgTemplate> getMsg_det() {
		return msg_det;
	}

	public void setMsg_det(List<MembershipBuyRulesMsgTemplate> msg_det) {
		this.msg_det = msg_det;
	}

	public List<BillCustBean> getBillcust() {
		return billcust;
	}

	public void setBillcust(List<BillCustBean> billcust) {
		this.billcust = billcust;
	}

	public List<BillChannelBean> getBillchannel() {
		return billchannel;
	}

	public void setBillchannel(List<BillChannelBean> billchannel) {
		this.billchannel = billchannel;
	}

}
