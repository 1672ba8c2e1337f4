/*
 * Holds one record of the saleorderext MongoDB collection, mapped through Spring Data's @Document:
 * channel and market, the original market, channel, terminal and operator, logistics and receipt
 * details, and the ext market and operator fields. Every field is reached only through a plain
 * getter and setter that store and return values without checks or conversion, so any rule on the
 * values is kept by the code that fills and reads the bean.
 */
package com.calnotor.omp.event.entity.order;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * @Desc:sale_Order_Ext的拓展子表
 */
@Document(collection = "saleorderext")
public class SaleOrderExtBean {
	
	/**
	 * A primitive long, so it reads 0 rather than null when never set, and no null can mark it as
	 * missing.
	 */
	private long ent_id ;
	
	/**
	 * Stored as given; nothing here requires it to be present or unique, so linking this record to
	 * its sale order depends on callers setting it.
	 */
	private String billno;
	
	private String channel;
	
	private String market;
	
	private String mana_unit;
	
	/**
	 * Kept as a String rather than a boolean, so whatever text the caller sets is stored unchanged
	 * and is never checked against a fixed set of values.
	 */
	private String crossmarketflag;
	
	/**
	 * The original_* fields are held apart from market and channel above; no code in this class
	 * copies one set into the other.
	 */
	private String original_market;
	
	private String original_channel;
	
	private String original_termno;
	
	private String original_operator;
	
	private String logistical_status;

	private String receipt_address;
	
	private String receipt_person;
	
	/**
	 * java.util.Date is mutable and its accessors pass the same reference in and out, so changing
	 * a returned Date also changes this bean.
	 */
	private Date receipt_date;
	
	private String contact_tel;
	
	private String express_company;
	
	private String express_no;
	
	private String delivery_person;
	
	/**
	 * Follows the same shared-reference rule as receipt_date.
	 */
	private Date delivery_date;
	
	private String receipt_confim;
	
	private String memo;
	
	/**
	 * Like ent_id, this field and the next two longs default to 0 and take any value their setters
	 * are given.
	 */
	private long nsta;
	
	private long tcrd;
	
	private long tmdd;
	
    /**
     * This field and the three ext fields after it are plain Strings set independently, so this
     * class does not keep an id and its name in step.
     */
    private String extmkt_id;
	
	private String extmkt_name;
	
	private String extoper_id;
	
	private String extoper_name;
	
	private String org_mkt_name;

	/**
	 * Each accessor name keeps the underscores of its field, so the property found from an
	 * accessor name, such as ent_id from getEnt_id, matches the field name exactly.
	 */
	public long getEnt_id() {
		return ent_id;
	}

	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getMarket() {
		return market;
	}

	public void setMarket(String market) {
		this.market = market;
	}

	public String getMana_unit() {
		return mana_unit;
	}

	public void setMana_unit(String mana_unit) {
		this.mana_unit = mana_unit;
	}

	public String getCrossmarketflag() {
		return crossmarketflag;
	}

	public void setCrossmarketflag(String crossmarketflag) {
		this.crossmarketflag = crossmarketflag;
	}

	public String getOriginal_market() {
		return original_market;
	}

	public void setOriginal_market(String original_market) {
		this.original_market = original_market;
	}

	public String getOriginal_channel() {
		return original_channel;
	}

	public void setOriginal_channel(String original_channel) {
		this.original_channel = original_channel;
	}

	public String getOriginal_termno() {
		return original_termno;
	}

	public void setOriginal_termno(String original_termno) {
		this.original_termno = original_termno;
	}

	public String getOriginal_operator() {
		return original_operator;
	}

	public void setOriginal_operator(String original_operator) {
		this.original_operator = original_operator;
	}

	public String getLogistical_status() {
		return logistical_status;
	}

	public void setLogistical_status(String logistical_status) {
		this.logistical_status = logistical_status;
	}

	public String getReceipt_address() {
		return receipt_address;
	}

	public void setReceipt_address(String receipt_address) {
		this.receipt_address = receipt_address;
	}

	public String getReceipt_person() {
		return receipt_person;
	}

	public void setReceipt_person(String receipt_person) {
		this.receipt_person = receipt_person;
	}

	public Date getReceipt_date() {
		return receipt_date;
	}

	public void setReceipt_date(Date receipt_date) {
		this.receipt_date = receipt_date;
	}

	public String getContact_tel() {
		return contact_tel;
	}

	public void setContact_tel(String contact_tel) {
		this.contact_tel = contact_tel;
	}

	public String getExpress_company() {
		return express_company;
	}

	public void setExpress_company(String express_company) {
		this.express_company = express_company;
	}

	public String getExpress_no() {
		return express_no;
	}

	public void setExpress_no(String express_no) {
		this.express_no = express_no;
	}

	public String getDelivery_person() {
		return delivery_person;
	}

	public void setDelivery_person(String delivery_person) {
		this.delivery_person = delivery_person;
	}

	public Date getDelivery_date() {
		return delivery_date;
	}

	public void setDelivery_date(Date delivery_date) {
		this.delivery_date = delivery_date;
	}

	public String getReceipt_confim() {
		return receipt_confim;
	}

	public void setReceipt_confim(String receipt_confim) {
		this.receipt_confim = receipt_confim;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public long getNsta() {
		return nsta;
	}

	public void setNsta(long nsta) {
		this.nsta = nsta;
	}

	public long getTcrd() {
		return tcrd;
	}

	public void setTcrd(long tcrd) {
		this.tcrd = tcrd;
	}

	public long getTmdd() {
		return tmdd;
	}

	public void setTmdd(long tmdd) {
		this.tmdd = tmdd;
	}

	public String getExtmkt_id() {
		return extmkt_id;
	}

	public void setExtmkt_id(String extmkt_id) {
		this.extmkt_id = extmkt_id;
	}

	public String getExtmkt_name() {
		return extmkt_name;
	}

	public void setExtmkt_name(String extmkt_name) {
		this.extmkt_name = extmkt_name;
	}

	public String getExtoper_id() {
		return extoper_id;
	}

	public void setExtoper_id(String extoper_id) {
		this.extoper_id = extoper_id;
	}

	public String getExtoper_name() {
		return extoper_name;
	}

	public void setExtoper_name(String extoper_name) {
		this.extoper_name = extoper_name;
	}

	public String getOrg_mkt_name() {
		return org_mkt_name;
	}

	/**
	 * org_mkt_name is set independently of original_market, so nothing here keeps the two in
	 * agreement.
	 */
	public void setOrg_mkt_name(String org_mkt_name) {
		this.org_mkt_name = org_mkt_name;
	}


}
