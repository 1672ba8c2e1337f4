/*
 * Holds the head of a gross restore bill, mapped to the grossrestorehead MongoDB collection, along
 * with its detail rows, markets, channels and pop event details in lists marked @Transient, so
 * those lists are never written into the head document. It lists billno as its only unique key and
 * as the master–slave key it shares with GrossRestoreDetailBean. Validation requires a ph_key of
 * at least 1 and non-empty corpid and tpid.
 */
package com.calnotor.omp.work.entity.topic;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.omp.work.entity.common.BillChannelBean;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "grossrestorehead")
public class GrossRestoreHeadBean extends BillAbstractHeadBean
{


	private static final long serialVersionUID = 9091537154960931406L;


	final static String ID_KEY="ph_key";
	
	/**
	 * billno is the only field a head declares unique, while the detail beans leave this null.
	 */
	final static String[] UNIQUE_KEYS= { "billno" };

	final static Map<String,Object> DEPENDENCY=null;
	
	final static String MASTER_SLAVE_KEY="billno";

	@Min(1)
	long ph_key;
	
	@NotEmpty
	String corpid;

	String mktid;
	String mktid_name;
	String chid;
	String chid_name;
	
	/**
	 * Required, because tpid_name's lookup text matches this value against topichead.billno.
	 */
	@NotEmpty
	String tpid;
	
	@Transient
	@Field("(SELECT topicname FROM topichead WHERE billno = grossrestorehead.tpid and ent_id = grossrestorehead.ent_id)")
	String tpid_name;	
	Date sdate;
	Date edate;
	String ruletype;
	String ruleno;
	
	/**
	 * Also not stored. Its text selects memo from popeventhead by ruleno and ent_id, so it is a
	 * separate value from the memo field below.
	 */
	@Transient
	@Field("(SELECT memo FROM popeventhead WHERE billno = grossrestorehead.ruleno and ent_id = grossrestorehead.ent_id)")	
	String rulememo;
	String memo;
	
	/**
	 * fdmode and rulenoname are stored plainly and carry no constraint, so either may be null.
	 */
	String fdmode;
	String rulenoname;
	
	
	public String getRulenoname() {
		return rulenoname;
	}

	public void setRulenoname(String rulenoname) {
		this.rulenoname = rulenoname;
	}

	public String getFdmode() {
		return fdmode;
	}

	public void setFdmode(String fdmode) {
		this.fdmode = fdmode;
	}

	/**
	 * Because this list is transient, the detail rows are not nested in the head document, and
	 * GrossRestoreDetailBean maps them to grossrestoredet.
	 */
	@Transient
	List<GrossRestoreDetailBean> grossrestoredet;
	
	@Transient
	List<BillMktBean> billmktdetail;
	
	@Transient
	List<BillChannelBean> billchanneldetail;
	
	/**
	 * Like the market and channel lists, this is held only in memory, and the setter stores the
	 * reference it is given.
	 */
	@Transient
	List<PopEventDetailBean> popeventdetail;
	
	
	
	public List<PopEventDetailBean> getPopeventdetail() {
		return popeventdetail;
	}

	public void setPopeventdetail(List<PopEventDetailBean> popeventdetail) {
		this.popeventdetail = popeventdetail;
	}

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

	public String getRuletype() {
		return ruletype;
	}

	public void setRuletype(String ruletype) {
		this.ruletype = ruletype;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public List<GrossRestoreDetailBean> getGrossrestoredet() {
		return grossrestoredet;
	}

	public void setGrossrestoredet(List<GrossRestoreDetailBean> grossrestoredet) {
		this.grossrestoredet = grossrestoredet;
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

	public String getRuleno() {
		return ruleno;
	}

	public void setRuleno(String ruleno) {
		this.ruleno = ruleno;
	}

	public String getRulememo() {
		return rulememo;
	}

	public void setRulememo(String rulememo) {
		this.rulememo = rulememo;
	}	

}
