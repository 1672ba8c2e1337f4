/*
 * Holds the head of a special-price cost-sharing bill, stored in the MongoDB collection
 * eventsharehead. It records the corp, marketing department and channel, a validity period, the
 * promotion it refers to by tpid, and the share setting, deduction, type, mode, rate and payment
 * fields. Its detail rows, marketing-department rows and channel rows sit in three transient
 * lists, so Spring Data writes none of them into this document and does not fill them on reading.
 * Detail rows live in eventsharedet and carry the billno that MASTER_SLAVE_KEY names.
 */
package com.calnotor.omp.work.entity.topic;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.omp.work.entity.common.BillChannelBean;
import com.calnotor.omp.work.entity.common.BillMktBean;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "eventsharehead")
public class EventShareHeadBean extends BillAbstractHeadBean {

	/**
	 * 分摊特价
	 */
	private static final long serialVersionUID = 9091537154960931406L;

	static final String ID_KEY = "ph_key";

	/**
	 * billno is the only unique key declared for the head, and the same name serves as
	 * MASTER_SLAVE_KEY, linking detail rows to it.
	 */
	static final String[] UNIQUE_KEYS = new String[] { "billno" };

	static final Map<String, Object> DEPENDENCY = null;

	static final String MASTER_SLAVE_KEY = "billno";

	// 主键
	@Min(1)
	long ph_key;

	// 集团id
	@NotEmpty
	String corpid;

	// 营销部门编号
	String mktid;

	// 营销部门名称
	String mktid_name;

	// 渠道编号
	String chid;

	// 渠道名称
	String chid_name;

	// 开始时间
	Date sdate;

	// 结束时间
	Date edate;
	
	//开始时间
	String stime;
	
	//结束时间
	String etime;
	
	// 促销编号
	@NotEmpty
	String tpid;

	// 促销名称
	@Transient
    @Field(value="(SELECT topicname FROM topichead WHERE billno = eventsharehead.tpid and ent_id = eventsharehead.ent_id)")
	String tpid_name;
	
	
	// 分摊设置方式
	String sharesetmode;

	// 扣款方式
	String deducmode;

	// 分摊类型
	String eventsharetype;

	// 分摊方式
	String eventsharemode;

	// 分摊比率
	double sharerate;

	// 付款方式编码
	String paycode;

	// 帐号类型
	String accnttype;
	
	// 备注
	String memo;

	// 分摊明细
	@Transient
	List<EventShareDetailBean> eventsharedet;

	// 营销部门detail
	@Transient
	List<BillMktBean> billmktdetail;

	// 渠道detail
	@Transient
	List<BillChannelBean> billchanneldetail;

	/**
	 * Bean Validation requires a ph_key of at least 1 and non-empty corpid and tpid. A new bean,
	 * with ph_key 0 and both strings null, fails all three checks until they are filled.
	 */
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

	public String getMktid_name() {
		return mktid_name;
	}

	public void setMktid_name(String mktid_name) {
		this.mktid_name = mktid_name;
	}

	public String getChid() {
		return chid;
	}

	public void setChid(String chid) {
		this.chid = chid;
	}

	public String getChid_name() {
		return chid_name;
	}

	public void setChid_name(String chid_name) {
		this.chid_name = chid_name;
	}

	public String getTpid() {
		return tpid;
	}

	public void setTpid(String tpid) {
		this.tpid = tpid;
	}

	public String getTpid_name() {
		return tpid_name;
	}

	public void setTpid_name(String tpid_name) {
		this.tpid_name = tpid_name;
	}

	public String getSharesetmode() {
		return sharesetmode;
	}

	public void setSharesetmode(String sharesetmode) {
		this.sharesetmode = sharesetmode;
	}

	public String getDeducmode() {
		return deducmode;
	}

	public void setDeducmode(String deducmode) {
		this.deducmode = deducmode;
	}

	public String getEventsharetype() {
		return eventsharetype;
	}

	public void setEventsharetype(String eventsharetype) {
		this.eventsharetype = eventsharetype;
	}

	public String getEventsharemode() {
		return eventsharemode;
	}

	public void setEventsharemode(String eventsharemode) {
		this.eventsharemode = eventsharemode;
	}

	public double getSharerate() {
		return sharerate;
	}

	public void setSharerate(double sharerate) {
		this.sharerate = sharerate;
	}

	/**
	 * The period is kept twice, as Dates in sdate and edate and as strings in stime and etime.
	 * Nothing here converts between them or checks that the end follows the start.
	 */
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

	public String getMemo() {
		return memo;
	}

	public String getPaycode() {
		return paycode;
	}

	public void setPaycode(String paycode) {
		this.paycode = paycode;
	}

	public String getAccnttype() {
		return accnttype;
	}

	public void setAccnttype(String accnttype) {
		this.accnttype = accnttype;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	/**
	 * Returns the stored list itself, null unless a caller has set it, because the field is
	 * transient and is never filled when the head is read.
	 */
	public List<EventShareDetailBean> getEventsharedet() {
		return eventsharedet;
	}

	public void setEventsharedet(List<EventShareDetailBean> eventsharedet) {
		this.eventsharedet = eventsharedet;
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

}
