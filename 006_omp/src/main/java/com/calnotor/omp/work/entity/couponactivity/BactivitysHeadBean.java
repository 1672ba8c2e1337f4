/*
 * Maps a coupon activity bill head to the MongoDB collection bactivityshead: where it runs
 * (corpid, mktid, chid, tpid), which coupon type and group it issues, its price as face value,
 * cash or points, issue limits in total and per day, the activity window, coupon validity dates
 * and usage text. The member type rows in billcustdetail travel with the bean but are not stored
 * in this document. The class only holds values, and limits and dates are not checked against each
 * other here.
 */
package com.calnotor.omp.work.entity.couponactivity;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Coupon activity bill (take, rob, buy, points, send): the coupon type (tid), its limits and schedule,
 * and the member types it is open to.
 */
@Document(collection = "bactivityshead")
public class BactivitysHeadBean extends BillAbstractHeadBean {
	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "ph_key";
	static final String[] UNIQUE_KEYS = { "billno" };
	static final Map<String, Object> DEPENDENCY = null;
	static final String MASTER_SLAVE_KEY = "billno";

	long ph_key;
	String corpid;
	String mktid;
	String chid;
	String tpid;
	String tid;
	String group_id;
	String usertype;
	String custtype;
	String event_id;
	/**
	 * face_val, cash and points are primitive doubles, so a field left unset reads 0.0, which the
	 * class cannot tell apart from an explicit zero.
	 */
	double face_val;
	double cash;
	double points;
	String jftype;
	String jfaccnt_type;
	String sendouttype;
	/**
	 * totnum, totnum_day, custlimit and custlimit_day are primitive ints that default to 0; this
	 * class does not decide what a limit of 0 means.
	 */
	int totnum;
	int totnum_day;
	int custlimit;
	int custlimit_day;
	/**
	 * sdate and edate are Dates while stime and etime are Strings, so the daily time window is
	 * kept as text and is not checked against the date range here.
	 */
	Date sdate;
	Date edate;
	String stime;
	String etime;
	/**
	 * weeks is a single String, so any set of weekdays is packed into one value.
	 */
	String weeks;
	/**
	 * validity_sdate and validity_edate are a second date pair, distinct from sdate and edate; the
	 * class does not relate the two pairs to each other.
	 */
	Date validity_sdate;
	Date validity_edate;
	String detail_usage_desc;
	String detail_usage_rule;
	String memo;
	/**
	 * addjsucc and addjfail are int counters that start at 0, and each setter overwrites the count
	 * rather than adding to it.
	 */
	int addjsucc;
	int addjfail;
	@Transient
	List<BillCustBean> billcustdetail;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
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

	public String getChid() {
		return chid;
	}

	public void setChid(String chid) {
		this.chid = chid;
	}

	public String getTpid() {
		return tpid;
	}

	public void setTpid(String tpid) {
		this.tpid = tpid;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getGroup_id() {
		return group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public String getUsertype() {
		return usertype;
	}

	public void setUsertype(String usertype) {
		this.usertype = usertype;
	}

	public String getCusttype() {
		return custtype;
	}

	public void setCusttype(String custtype) {
		this.custtype = custtype;
	}

	public String getEvent_id() {
		return event_id;
	}

	public void setEvent_id(String event_id) {
		this.event_id = event_id;
	}

	public double getFace_val() {
		return face_val;
	}

	public void setFace_val(double face_val) {
		this.face_val = face_val;
	}

	public double getCash() {
		return cash;
	}

	public void setCash(double cash) {
		this.cash = cash;
	}

	public double getPoints() {
		return points;
	}

	public void setPoints(double points) {
		this.points = points;
	}

	public String getJftype() {
		return jftype;
	}

	public void setJftype(String jftype) {
		this.jftype = jftype;
	}

	public String getJfaccnt_type() {
		return jfaccnt_type;
	}

	public void setJfaccnt_type(String jfaccnt_type) {
		this.jfaccnt_type = jfaccnt_type;
	}

	public String getSendouttype() {
		return sendouttype;
	}

	public void setSendouttype(String sendouttype) {
		this.sendouttype = sendouttype;
	}

	public int getTotnum() {
		return totnum;
	}

	public void setTotnum(int totnum) {
		this.totnum = totnum;
	}

	public int getTotnum_day() {
		return totnum_day;
	}

	public void setTotnum_day(int totnum_day) {
		this.totnum_day = totnum_day;
	}

	public int getCustlimit() {
		return custlimit;
	}

	public void setCustlimit(int custlimit) {
		this.custlimit = custlimit;
	}

	public int getCustlimit_day() {
		return custlimit_day;
	}

	public void setCustlimit_day(int custlimit_day) {
		this.custlimit_day = custlimit_day;
	}

	public Date getSdate() {
		return sdate;
	}

	public void setSdate(Date sdate) {
		this.sdate = sdate;
	}

	public Date getEdate() {
		return edate;
	}

	public void setEdate(Date edate) {
		this.edate = edate;
	}

	public String getStime() {
		return stime;
	}

	public void setStime(String stime) {
		this.stime = stime;
	}

	public String getEtime() {
		return etime;
	}

	public void setEtime(String etime) {
		this.etime = etime;
	}

	public String getWeeks() {
		return weeks;
	}

	public void setWeeks(String weeks) {
		this.weeks = weeks;
	}

	public Date getValidity_sdate() {
		return validity_sdate;
	}

	public void setValidity_sdate(Date validity_sdate) {
		this.validity_sdate = validity_sdate;
	}

	public Date getValidity_edate() {
		return validity_edate;
	}

	public void setValidity_edate(Date validity_edate) {
		this.validity_edate = validity_edate;
	}

	public String getDetail_usage_desc() {
		return detail_usage_desc;
	}

	public void setDetail_usage_desc(String detail_usage_desc) {
		this.detail_usage_desc = detail_usage_desc;
	}

	public String getDetail_usage_rule() {
		return detail_usage_rule;
	}

	public void setDetail_usage_rule(String detail_usage_rule) {
		this.detail_usage_rule = detail_usage_rule;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public int getAddjsucc() {
		return addjsucc;
	}

	public void setAddjsucc(int addjsucc) {
		this.addjsucc = addjsucc;
	}

	public int getAddjfail() {
		return addjfail;
	}

	public void setAddjfail(int addjfail) {
		this.addjfail = addjfail;
	}

	public List<BillCustBean> getBillcustdetail() {
		return billcustdetail;
	}

	/**
	 * Stores the given list reference as is, without copying, so later changes to that list show
	 * through this bean.
	 */
	public void setBillcustdetail(List<BillCustBean> billcustdetail) {
		this.billcustdetail = billcustdetail;
	}
}
