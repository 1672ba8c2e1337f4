/*
 * Maps the promotion bill head to popeventhead. Market, channel, crowd type, account type and rate
 * columns are stored on the head itself, while seven lists of detail beans ride along only in
 * memory. Spring Data's @Transient keeps those lists out of the head document, so each list must
 * be saved to and loaded from its own collection. Rows are matched by billno, which this head
 * lists as unique and which PopEventCustBean, PopEventDateBean and both PopRule beans also name as
 * MASTER_SLAVE_KEY.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;

import java.util.List;
import java.util.Map;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Head of the membership-day and consume-rebate promotion bills (billmoduleid 7009124), kept in
 * the promotion head table "popeventhead"; the columns are those the two bill services fill. The
 * detail lists are transient: they are saved in their own tables, joined by billno.
 */
@Document(collection = "popeventhead")
public class PopEventHeadBean extends BillAbstractHeadBean {

	/**
	 * Changing this value makes previously serialized heads unreadable by Java deserialization.
	 */
	private static final long serialVersionUID = 9091537154960931406L;
	static final String ID_KEY = "ph_key";
	/**
	 * Static, so neither Spring Data nor Java serialization stores these keys with an instance;
	 * billno is the only unique key listed.
	 */
	static final String[] UNIQUE_KEYS = { "billno" };
	static final Map<String, Object> DEPENDENCY = null;
	static final String MASTER_SLAVE_KEY = "billno";

	private long ph_key;

	/**
	 * mktid and mktid_name are kept as separate columns, and no code here keeps the name in step
	 * with the id; the same pairing holds for chid, custtype and accnttype.
	 */
	private String mktid;

	private String mktid_name;

	private String chid;

	private String chid_name;

	private String custtype;

	private String custtype_name;

	private String tpid;

	private String poplevel;

	/**
	 * Primitive double, so an unset rate reads 0.0 rather than null.
	 */
	private double rate;

	private String isvipzsz;

	private String fdresult;

	private String accnttype;

	private String accnttype_name;

	@Transient
	private List<PopEventDetailBean> popeventdetail;

	@Transient
	private List<BillChannelBean> billchanneldetail;

	@Transient
	private List<BillMktBean> billmktdetail;

	/**
	 * This list and the next three correspond to the popeventcustdet, popeventdatedet,
	 * popruleaccnttypedet and popruleaccntlimit collections mapped by the matching beans, each
	 * joined back by billno.
	 */
	@Transient
	private List<PopEventCustBean> popeventcustdet;

	@Transient
	private List<PopEventDateBean> popeventdatedet;

	@Transient
	private List<PopRuleAccntBean> popruleaccnttypedet;

	@Transient
	private List<PopRuleAccntLimitBean> popruleaccntlimit;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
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

	public String getTpid() {
		return tpid;
	}

	public void setTpid(String tpid) {
		this.tpid = tpid;
	}

	public String getPoplevel() {
		return poplevel;
	}

	public void setPoplevel(String poplevel) {
		this.poplevel = poplevel;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public String getIsvipzsz() {
		return isvipzsz;
	}

	public void setIsvipzsz(String isvipzsz) {
		this.isvipzsz = isvipzsz;
	}

	public String getFdresult() {
		return fdresult;
	}

	public void setFdresult(String fdresult) {
		this.fdresult = fdresult;
	}

	public String getAccnttype() {
		return accnttype;
	}

	public void setAccnttype(String accnttype) {
		this.accnttype = accnttype;
	}

	public String getAccnttype_name() {
		return accnttype_name;
	}

	public void setAccnttype_name(String accnttype_name) {
		this.accnttype_name = accnttype_name;
	}

	public List<PopEventDetailBean> getPopeventdetail() {
		return popeventdetail;
	}

	public void setPopeventdetail(List<PopEventDetailBean> popeventdetail) {
		this.popeventdetail = popeventdetail;
	}

	public List<BillChannelBean> getBillchanneldetail() {
		return billchanneldetail;
	}

	public void setBillchanneldetail(List<BillChannelBean> billchanneldetail) {
		this.billchanneldetail = billchanneldetail;
	}

	public List<BillMktBean> getBillmktdetail() {
		return billmktdetail;
	}

	public void setBillmktdetail(List<BillMktBean> billmktdetail) {
		this.billmktdetail = billmktdetail;
	}

	public List<PopEventCustBean> getPopeventcustdet() {
		return popeventcustdet;
	}

	public void setPopeventcustdet(List<PopEventCustBean> popeventcustdet) {
		this.popeventcustdet = popeventcustdet;
	}

	public List<PopEventDateBean> getPopeventdatedet() {
		return popeventdatedet;
	}

	public void setPopeventdatedet(List<PopEventDateBean> popeventdatedet) {
		this.popeventdatedet = popeventdatedet;
	}

	public List<PopRuleAccntBean> getPopruleaccnttypedet() {
		return popruleaccnttypedet;
	}

	public void setPopruleaccnttypedet(List<PopRuleAccntBean> popruleaccnttypedet) {
		this.popruleaccnttypedet = popruleaccnttypedet;
	}

	public List<PopRuleAccntLimitBean> getPopruleaccntlimit() {
		return popruleaccntlimit;
	}

	public void setPopruleaccntlimit(List<PopRuleAccntLimitBean> popruleaccntlimit) {
		this.popruleaccntlimit = popruleaccntlimit;
	}
}
