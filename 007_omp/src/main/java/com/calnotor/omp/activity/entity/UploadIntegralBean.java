/*
 * Maps one document of the MongoDB collection "upload_integral" to a bean through Spring Data's
 * @Document mapping, holding one uploaded record: customer name and mobile, bill, market, terminal
 * and shop fields, an image URL, load and audit times, points and two status strings. Every member
 * just stores and returns a value; Bean Validation rules cover only ph_key and ent_id and apply
 * when a validator is run. Dates are passed by reference both in and out.
 */
package com.calnotor.omp.activity.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "upload_integral")
public class UploadIntegralBean extends AbstractEntityBean{

	/**
	 * Package-private; callers outside the package use getIdKey to get "ph_key".
	 */
	static final String ID_KEY = "ph_key";
	
    private @Min(1)
    long ph_key;

    private Date ph_timestamp;
    
    /**
     * A primitive long, so ent_id is 0 rather than null until set.
     */
    private @NotNull
    long ent_id;
    
    private String cust_name;
    
    /**
     * Kept as a String, so leading zeros and symbols such as "+" survive, and no format check is
     * made.
     */
    private String mobile;
    
    private String billno;
    
    private String billmoduleid;
    
    private String corpid;
    
    private String mktid;
    
    private String mktid_name;
    
    private String term_no;
    
    private String term_invoiceno;
    
    private String cid;
    
    /**
     * ought_pay and nopoints_amount are text, not numbers; nothing here checks that they parse, so
     * "abc" is stored as given.
     */
    private String ought_pay;
    
    private String nopoints_amount;
    
    private String shopcode;
    
    private String channel_id;
    
    private String pointimg_url;
    
    /**
     * java.util.Date is mutable and the getters return the stored reference, so changing a
     * returned Date also changes this bean's load_time, auth_time or ph_timestamp.
     */
    private Date load_time;
    
    private String auditor;
    
    private Date auth_time;
    
    /**
     * A double, so fractional values carry binary rounding: 0.1 + 0.2 gives 0.30000000000000004.
     */
    private double points;
    
    /**
     * status and billstatus are independent strings; setting one never changes the other.
     */
    private String status;
    
    private String memo;
    
    private String billstatus;

    
	public static String getIdKey() {
		return ID_KEY;
	}
	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public Date getPh_timestamp() {
		return ph_timestamp;
	}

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

	public String getCust_name() {
		return cust_name;
	}

	public void setCust_name(String cust_name) {
		this.cust_name = cust_name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getBillmoduleid() {
		return billmoduleid;
	}

	public void setBillmoduleid(String billmoduleid) {
		this.billmoduleid = billmoduleid;
	}

	public String getCorpid() {
		return corpid;
	}

	public void setCorpid(String corpid) {
		this.corpid = corpid;
	}

	public String getMktid() {
		return mktid;
	}

	public void setMktid(String mktid) {
		this.mktid = mktid;
	}

	public String getMktid_name() {
		return mktid_name;
	}

	public void setMktid_name(String mktid_name) {
		this.mktid_name = mktid_name;
	}

	public String getTerm_no() {
		return term_no;
	}

	public void setTerm_no(String term_no) {
		this.term_no = term_no;
	}

	public String getTerm_invoiceno() {
		return term_invoiceno;
	}

	public void setTerm_invoiceno(String term_invoiceno) {
		this.term_invoiceno = term_invoiceno;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getOught_pay() {
		return ought_pay;
	}

	public void setOught_pay(String ought_pay) {
		this.ought_pay = ought_pay;
	}

	public String getNopoints_amount() {
		return nopoints_amount;
	}

	public void setNopoints_amount(String nopoints_amount) {
		this.nopoints_amount = nopoints_amount;
	}

	public String getShopcode() {
		return shopcode;
	}

	public void setShopcode(String shopcode) {
		this.shopcode = shopcode;
	}

	public String getChannel_id() {
		return channel_id;
	}

	public void setChannel_id(String channel_id) {
		this.channel_id = channel_id;
	}

	public String getPointimg_url() {
		return pointimg_url;
	}

	public void setPointimg_url(String pointimg_url) {
		this.pointimg_url = pointimg_url;
	}

	public Date getLoad_time() {
		return load_time;
	}

	public void setLoad_time(Date load_time) {
		this.load_time = load_time;
	}

	public String getAuditor() {
		return auditor;
	}

	public void setAuditor(String auditor) {
		this.auditor = auditor;
	}

	public Date getAuth_time() {
		return auth_time;
	}

	public void setAuth_time(Date auth_time) {
		this.auth_time = auth_time;
	}

	public double getPoints() {
		return points;
	}

	public void setPoints(double points) {
		this.points = points;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Overrides the base class setter, so setting status through an AbstractEntityBean reference
	 * writes this class's field, not billstatus.
	 */
	@Override
	public void setStatus(String status) {
		this.status = status;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getBillstatus() {
		return billstatus;
	}

	public void setBillstatus(String billstatus) {
		this.billstatus = billstatus;
	}

}
