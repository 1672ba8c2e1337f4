/*
 * Carries the header of a promotion bill, mapped to the popgoldhead collection. It holds company,
 * market, channel and topic, the date and time window, discount and rounding settings, point and
 * VIP flags, and threshold amounts. It also holds seven @Transient lists of detail beans: event
 * details, payment rows, customer ranges, date cycles, market rows, channel rows and coupon rows.
 * These lists travel with the header in memory but are not written into this collection. Unlike
 * the detail beans, UNIQUE_KEYS is {"billno"}, and the class adds a clone that returns its own
 * type. Bean Validation checks ph_key, corpid, tpid, sdate and edate.
 */
package com.calnotor.omp.work.entity.event;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.omp.work.entity.common.BillChannelBean;
import com.calnotor.omp.work.entity.common.BillMktBean;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "popgoldhead")
public class PopGoldHeadBean extends BillAbstractHeadBean {
	
	private static final long serialVersionUID = 1497830433477579916L;
	
	final static String ID_KEY = "ph_key";
	
	final static String[] UNIQUE_KEYS = { "billno" }; 
	
	final static Map<String,Object> DEPENDENCY = null;
	
	/**
	 * Same value as the detail beans' MASTER_SLAVE_KEY, so head and details all name billno as the
	 * common key.
	 */
	final static String MASTER_SLAVE_KEY = "billno";

	@Min(1)
	long ph_key;
	
	@NotEmpty
	String corpid;

	String mktid;

	String mktid_name;
	
	/**
	 * 渠道
	 */
	String chid;
	
	/**
	 * A separate display string: nothing in this class links it to chid, so setting one leaves the
	 * other unchanged.
	 */
	String chid_name;
	
	/**
	 * 客户类型
	 */
	String custtype;
	
	/**
	 * Must be non-empty when validated. tpid_name below is not derived from it by any setter, only
	 * described by the query in its annotation.
	 */
	@NotEmpty
	String tpid;
	
	@Transient
	@Field("(SELECT topicname FROM (select billno,ent_id,topicname from  topichead union select '0',0,'长期有效' from dual)  tb WHERE billno = popgoldhead.tpid and ent_id = popgoldhead.ent_id)")
	String tpid_name;
	
	/**
	 * 规则模块
	 */
	String rulemoduleid;
	
	/**
	 * 开始日期
	 */
	@NotNull
	Date sdate;
	
	/**
	 * 结束日期
	 */
	@NotNull
	Date edate;
	
	/**
	 * 开始时间
	 */
	String stime;
	
	/**
	 * 结束时间
	 */
	String etime;
	
	/**
	 * 促销符号,使用字典定义
	 */
	String popsymbol;
	
	/**
	 * 扣率,促销符号不为无时使用扣率
	 */
	double popzkfd;
	
	/**
	 * 还原价按售真价,自定义还原价,定价
	 */
	double pophqfd;
	
	/**
	 * 还原价的类型,1=直接输入,2=定价无定价按废
	 */
	String poprestoretype;
	
	/**
	 * 抹零标志，无 0，抹分1， 抹角 2，抹元 3 
	 */
	String prcmode;
	
	/**
	 * A String kept apart from prcmode; nothing in this class relates the two.
	 */
	String prcprecision;
	
	/**
	 * 单次促销可享受商品最大折扣率
	 */
	double popmaxzk;
	
	/**
	 * 是否享受叠加积分
	 */
	String isjf;
	
	/**
	 * 可叠加积分倍数
	 */
	double jfbs;

	/**
	 * 是否可以叠加VIP折扣
	 */
	String isvipzk;
	
	/**
	 * 摘要、备注信息
	 */
	String memo;
	
	/**
	 * This and the flag fields that follow are unconstrained Strings, null until set, and no
	 * accessor here checks them against any list of allowed values.
	 */
	String zkqtype;
	
	String zkqissame;
	
	String ismarketlimit;
	
	String isexclusive;
	
	String fdmode;

	String isexclusivename;
	
	/**
	 * 是否打印标识
	 */
	String sdflag;
	
	/**
	 * Primitive int, so an unset modify type reads back as 0.
	 */
	int modifytype;
	
	String salesarea;
	
	String salesareaname;
	
	String category;
	
	String categoryname;
	
	String recbillno;
	
	String ruleexcettype;
	
	String excetaccntname;
	
	String excetaccntcode;
	
	/**
	 * 促销结果
	 */
	String fdresult;
	
	String ruletype;
	
	String ruleno;
	
	String rulenoname;
	
	/**
	 * 促销机制
	 */
	String popjx;
	
	String adjmode;
	
	String isadjstock;
	
	int x;
	
	int y;
	
	/**
	 * 满送条件
	 */
	long mks;
	
	/**
	 * mks, skprice and mkj are longs, unlike the double amounts above, so they hold whole numbers
	 * only. A value such as 99.5 must be rounded or truncated by the caller before it can be
	 * passed to these setters.
	 */
	long skprice;
	
	/**
	 * 满减条件
	 */
	long mkj;
	
	/** 促销明细 */
	@Transient
	List<PopEventDetailBean> popeventdetail; 
	
	/**
	 * 付款方式
	 */
	@Transient
	List<PopEventPayBean> popeventpaydet;
	
	/**
	 * 客户范围
	 */
	@Transient
	List<PopEventCustBean> popeventcustdet;
	
	/**
	 * 周期范围
	 */
	@Transient
	List<PopEventDateBean> popeventdatedet;
	
	/**
	 * 柜组
	 */
	@Transient
	List<BillMktBean> billmktdetail;
	
	/**
	 * 渠道
	 */
	@Transient
	List<BillChannelBean> billchanneldetail;
	
	/**
	 * 折扣券明细
	 */
	@Transient
	List<PopEventZkqDetailBean> popeventzkqdet;

	
	
	public String getRecbillno() {
		return recbillno;
	}

	public void setRecbillno(String recbillno) {
		this.recbillno = recbillno;
	}

	public String getSalesarea() {
		return salesarea;
	}

	public void setSalesarea(String salesarea) {
		this.salesarea = salesarea;
	}

	public String getSalesareaname() {
		return salesareaname;
	}

	public void setSalesareaname(String salesareaname) {
		this.salesareaname = salesareaname;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategoryname() {
		return categoryname;
	}

	public void setCategoryname(String categoryname) {
		this.categoryname = categoryname;
	}
	
	

	public String getIsexclusivename() {
		return isexclusivename;
	}

	public void setIsexclusivename(String isexclusivename) {
		this.isexclusivename = isexclusivename;
	}
	
	

	public long getMks() {
		return mks;
	}

	public void setMks(long mks) {
		this.mks = mks;
	}

	public long getSkprice() {
		return skprice;
	}

	public void setSkprice(long skprice) {
		this.skprice = skprice;
	}

	public long getMkj() {
		return mkj;
	}

	public void setMkj(long mkj) {
		this.mkj = mkj;
	}

	/**
	 * Narrows the return type to PopGoldHeadBean so callers need no cast. The copy comes from the
	 * superclass clone, and the cast throws ClassCastException if that returns another type.
	 * CloneNotSupportedException from the superclass passes straight to the caller.
	 */
	@Override
	public PopGoldHeadBean clone() throws CloneNotSupportedException {
		return (PopGoldHeadBean) super.clone();
	}

	public String getRuletype() {
		return ruletype;
	}

	public void setRuletype(String ruletype) {
		this.ruletype = ruletype;
	}

	public String getRuleno() {
		return ruleno;
	}

	public void setRuleno(String ruleno) {
		this.ruleno = ruleno;
	}

	public String getRulenoname() {
		return rulenoname;
	}

	public void setRulenoname(String rulenoname) {
		this.rulenoname = rulenoname;
	}

	/**
	 * Returns 0 for a header whose key was never set, the value that fails validation.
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

	public String getCusttype() {
		return custtype;
	}

	public void setCusttype(String custtype) {
		this.custtype = custtype;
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

	public String getChid_name() {
		return chid_name;
	}

	public void setChid_name(String chid_name) {
		this.chid_name = chid_name;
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

	/**
	 * Stores the reference as passed; nothing here checks that edate falls on or after sdate.
	 */
	public void setEdate(Date edate) {
		this.edate = edate;
	}

	/**
	 * stime and etime are plain Strings with no format check; any text, including null, is stored.
	 */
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

	/**
	 * Stored as given; nothing in this class reads popsymbol to decide whether popzkfd applies.
	 */
	public double getPopzkfd() {
		return popzkfd;
	}

	public void setPopzkfd(double popzkfd) {
		this.popzkfd = popzkfd;
	}

	public double getPophqfd() {
		return pophqfd;
	}

	public void setPophqfd(double pophqfd) {
		this.pophqfd = pophqfd;
	}

	public String getPoprestoretype() {
		return poprestoretype;
	}

	public void setPoprestoretype(String poprestoretype) {
		this.poprestoretype = poprestoretype;
	}

	public String getPopsymbol() {
		return popsymbol;
	}

	public void setPopsymbol(String popsymbol) {
		this.popsymbol = popsymbol;
	}

	/**
	 * No range check; the maximum discount rate is whatever was last set, 0.0 by default.
	 */
	public double getPopmaxzk() {
		return popmaxzk;
	}

	public void setPopmaxzk(double popmaxzk) {
		this.popmaxzk = popmaxzk;
	}

	public String getIsjf() {
		return isjf;
	}

	public void setIsjf(String isjf) {
		this.isjf = isjf;
	}

	public double getJfbs() {
		return jfbs;
	}

	public void setJfbs(double jfbs) {
		this.jfbs = jfbs;
	}

	public String getIsvipzk() {
		return isvipzk;
	}

	public void setIsvipzk(String isvipzk) {
		this.isvipzk = isvipzk;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getRulemoduleid() {
		return rulemoduleid;
	}

	public void setRulemoduleid(String rulemoduleid) {
		this.rulemoduleid = rulemoduleid;
	}

	public String getPrcmode() {
		return prcmode;
	}

	public void setPrcmode(String prcmode) {
		this.prcmode = prcmode;
	}

	public String getPrcprecision() {
		return prcprecision;
	}

	public void setPrcprecision(String prcprecision) {
		this.prcprecision = prcprecision;
	}

	public List<PopEventPayBean> getPopeventpaydet() {
		return popeventpaydet;
	}

	/**
	 * Keeps the caller's list reference, so later changes the caller makes to that list show here
	 * too.
	 */
	public void setPopeventpaydet(List<PopEventPayBean> popeventpaydet) {
		this.popeventpaydet = popeventpaydet;
	}

	public List<PopEventCustBean> getPopeventcustdet() {
		return popeventcustdet;
	}

	public void setPopeventcustdet(List<PopEventCustBean> popeventcustdet) {
		this.popeventcustdet = popeventcustdet;
	}

	public List<PopEventDetailBean> getPopeventdetail() {
		return popeventdetail;
	}

	public void setPopeventdetail(List<PopEventDetailBean> popeventdetail) {
		this.popeventdetail = popeventdetail;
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

	public List<PopEventDateBean> getPopeventdatedet() {
		return popeventdatedet;
	}

	public void setPopeventdatedet(List<PopEventDateBean> popeventdatedet) {
		this.popeventdatedet = popeventdatedet;
	}

	public String getZkqtype() {
		return zkqtype;
	}

	public void setZkqtype(String zkqtype) {
		this.zkqtype = zkqtype;
	}

	public String getZkqissame() {
		return zkqissame;
	}

	public void setZkqissame(String zkqissame) {
		this.zkqissame = zkqissame;
	}

	public String getIsmarketlimit() {
		return ismarketlimit;
	}

	public void setIsmarketlimit(String ismarketlimit) {
		this.ismarketlimit = ismarketlimit;
	}

	public String getIsexclusive() {
		return isexclusive;
	}

	public void setIsexclusive(String isexclusive) {
		this.isexclusive = isexclusive;
	}

	public String getFdmode() {
		return fdmode;
	}

	public void setFdmode(String fdmode) {
		this.fdmode = fdmode;
	}

	public String getSdflag() {
		return sdflag;
	}

	public void setSdflag(String sdflag) {
		this.sdflag = sdflag;
	}

	public int getModifytype() {
		return modifytype;
	}

	public void setModifytype(int modifytype) {
		this.modifytype = modifytype;
	}

	public List<PopEventZkqDetailBean> getPopeventzkqdet() {
		return popeventzkqdet;
	}

	public void setPopeventzkqdet(List<PopEventZkqDetailBean> popeventzkqdet) {
		this.popeventzkqdet = popeventzkqdet;
	}

	public String getRuleexcettype() {
		return ruleexcettype;
	}

	public void setRuleexcettype(String ruleexcettype) {
		this.ruleexcettype = ruleexcettype;
	}

	public String getExcetaccntname() {
		return excetaccntname;
	}

	public void setExcetaccntname(String excetaccntname) {
		this.excetaccntname = excetaccntname;
	}

	public String getExcetaccntcode() {
		return excetaccntcode;
	}

	public void setExcetaccntcode(String excetaccntcode) {
		this.excetaccntcode = excetaccntcode;
	}

	public String getFdresult() {
		return fdresult;
	}

	public void setFdresult(String fdresult) {
		this.fdresult = fdresult;
	}

	public String getPopjx() {
		return popjx;
	}

	public void setPopjx(String popjx) {
		this.popjx = popjx;
	}

	public String getAdjmode() {
		return adjmode;
	}

	public void setAdjmode(String adjmode) {
		this.adjmode = adjmode;
	}

	public String getIsadjstock() {
		return isadjstock;
	}

	public void setIsadjstock(String isadjstock) {
		this.isadjstock = isadjstock;
	}

	/**
	 * Returns the int field unchanged; 0 until setX is called.
	 */
	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

}
