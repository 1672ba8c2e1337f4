/*
 * Holds the head of a topic bill, mapped to the topichead MongoDB collection, and gathers its
 * rule, account, priority, market and channel rows in transient lists that are not stored with the
 * head. It names billno as its unique and master–slave key, matching TopicRuleBean, TopicAccntBean
 * and TopicPriorityBean. Unlike GrossRestoreHeadBean, only ph_key carries a validation rule.
 * topicname is the column that GrossRestoreHeadBean's tpid_name lookup text reads from this
 * collection.
 */
package com.calnotor.omp.work.entity.topic;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.omp.work.entity.common.BillChannelBean;
import com.calnotor.omp.work.entity.common.BillMktBean;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Min;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "topichead")
public class TopicHeadBean extends BillAbstractHeadBean 
{
	private static final long serialVersionUID = -6001272761853602874L;


	final static String ID_KEY="ph_key";
	
	/**
	 * billno is the only unique key for a topic head, while its detail beans declare none.
	 */
	final static String[] UNIQUE_KEYS= { "billno" };

	final static Map<String,Object> DEPENDENCY=null;
	
	final static String MASTER_SLAVE_KEY="billno";

	@Min(1)
	long ph_key;
	
	String corpid;
	String mktid;
	String mktid_name;
	String chid;
	String chid_name;
	String topictype;
	String topicname;
	String topiclevel;
	Date sdate;
	Date edate;
	/**
	 * The four numeric settings are primitive doubles that default to 0.0, and their setters
	 * accept any value without range checks.
	 */
	double tpzkfd;
	double tphqfd;
	String tprestoretype;
	double tpmaxzkl;
	double tpjfbs;
	String memo;
	
	/**
	 * Both limits are primitive ints that default to 0, and no constraint bounds them.
	 */
	int custlimit;
	int custlimit_day;
	
	/**
	 * Rule rows are not nested in the head document, and TopicRuleBean maps them to topicruledet.
	 */
	@Transient
	List<TopicRuleBean> topicruledet;
	
	@Transient
	List<TopicAccntBean> topicaccntdet;
	
	/**
	 * Priority rows live in topicprioritydet through TopicPriorityBean, not in this document.
	 */
	@Transient
	List<TopicPriorityBean> topicprioritydet;
	
	@Transient
	List<BillMktBean> billmktdetail;
	
	@Transient
	List<BillChannelBean> billchanneldetail;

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

	public String getTopictype() {
		return topictype;
	}

	public void setTopictype(String topictype) {
		this.topictype = topictype;
	}

	public String getTopicname() {
		return topicname;
	}

	public void setTopicname(String topicname) {
		this.topicname = topicname;
	}

	public String getTopiclevel() {
		return topiclevel;
	}

	public void setTopiclevel(String topiclevel) {
		this.topiclevel = topiclevel;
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
	

	public double getTpzkfd() {
		return tpzkfd;
	}

	public void setTpzkfd(double tpzkfd) {
		this.tpzkfd = tpzkfd;
	}

	public double getTpjfbs() {
		return tpjfbs;
	}

	public void setTpjfbs(double tpjfbs) {
		this.tpjfbs = tpjfbs;
	}

	/**
	 * getTpmaxzkl and setTpmaxzkl are split by the chid_name accessors but still read and write
	 * the same field.
	 */
	public double getTpmaxzkl() {
		return tpmaxzkl;
	}

	public String getChid_name() {
		return chid_name;
	}

	public void setChid_name(String chid_name) {
		this.chid_name = chid_name;
	}

	public void setTpmaxzkl(double tpmaxzkl) {
		this.tpmaxzkl = tpmaxzkl;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public double getTphqfd() {
		return tphqfd;
	}

	public void setTphqfd(double tphqfd) {
		this.tphqfd = tphqfd;
	}

	public String getTprestoretype() {
		return tprestoretype;
	}

	public void setTprestoretype(String tprestoretype) {
		this.tprestoretype = tprestoretype;
	}

	public String getMktid_name() {
		return mktid_name;
	}

	public void setMktid_name(String mktid_name) {
		this.mktid_name = mktid_name;
	}

	public List<TopicRuleBean> getTopicruledet() {
		return topicruledet;
	}

	public void setTopicruledet(List<TopicRuleBean> topicruledet) {
		this.topicruledet = topicruledet;
	}

	public List<TopicAccntBean> getTopicaccntdet() {
		return topicaccntdet;
	}

	public void setTopicaccntdet(List<TopicAccntBean> topicaccntdet) {
		this.topicaccntdet = topicaccntdet;
	}

	public List<TopicPriorityBean> getTopicprioritydet() {
		return topicprioritydet;
	}

	public void setTopicprioritydet(List<TopicPriorityBean> topicprioritydet) {
		this.topicprioritydet = topicprioritydet;
	}

	public List<BillMktBean> getBillmktdetail() {
		return billmktdetail;
	}

	public void setBillmktdetail(List<BillMktBean> billmktdetail) {
		this.billmktdetail = billmktdetail;
	}

	public List<BillChannelBean> getBillchanneldetail() {
		return billchanneldetail;
	}

	public void setBillchanneldetail(List<BillChannelBean> billchanneldetail) {
		this.billchanneldetail = billchanneldetail;
	}

	/**
	 * Returns 0 when never set, since the field is a primitive int.
	 */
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

	
}
