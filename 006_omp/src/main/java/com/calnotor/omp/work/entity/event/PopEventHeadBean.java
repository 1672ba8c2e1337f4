/*
 * Holds the header record of an event bill as a Spring Data MongoDB document in the "popeventhead"
 * collection. Flat scalar settings are stored in that document, and a set of child-row lists is
 * carried alongside in memory. Callers fill it through plain setters and read it through getters.
 * No accessor validates, converts or copies, so every value comes back exactly as it was passed
 * in. Bean Validation constraints on the key, corpid, tpid and date fields take effect only when a
 * validator is run on an instance, and clone returns a copy already typed as this class.
 */
package com.calnotor.omp.work.entity.event;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.omp.work.entity.common.BillChannelBean;
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.rule.PopRuleDetailBean;
import com.calnotor.omp.work.entity.rule.PopRuleGiftBean;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The annotation maps instances to the "popeventhead" collection, and the fields marked with
 * Spring Data's Transient are left out of that mapping.
 */
@Document(collection = "popeventhead")
public class PopEventHeadBean extends BillAbstractHeadBean implements Serializable,Cloneable {

	/**
	 * Held fixed so that Java serialization of stored instances keeps matching the class; changing
	 * it makes older serialized forms fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 9091537154960931406L;

	/**
	 * Names the ph_key field as the record key; it is a plain string literal, so renaming the
	 * field does not update it and the two must be kept in step by hand.
	 */
	final static String ID_KEY = "ph_key";

	/**
	 * Single-element array naming "billno" as the unique column; the array reference is final, but
	 * its element can still be reassigned by any class in this package.
	 */
	final static String[] UNIQUE_KEYS = new String[] { "billno" };

	/**
	 * Holds null rather than an empty map, so any reader must test for null before iterating or
	 * looking up entries.
	 */
	final static Map<String, Object> DEPENDENCY = null;

	/**
	 * Names the same "billno" column as UNIQUE_KEYS but as a separate literal, so changing one
	 * leaves the other as it was.
	 */
	final static String MASTER_SLAVE_KEY = "billno";

	@Min(1)
	long ph_key;
	@NotEmpty
	String corpid;
	/**
	 * Each code field in this group is paired with a _name field that is set on its own, so
	 * changing mktid leaves mktid_name holding the old text until it is set too.
	 */
	String mktid;
	String mktid_name;

	String chid;
	String chid_name;

	String custtype;
	String custtype_name;
	
	String custtag;
	String custtag_name;
	
	String paycode;  //支付方式
	String paycode_name;

	String rulepaytype;
	
	String rulecondtype;
	
	

	/**
	 * tpid follows the same null-or-empty rule as corpid, while tpid_name below carries no
	 * constraint and may stay null.
	 */
	@NotEmpty
	String tpid;

	String tpid_name;

	String rulemoduleid;

	String poplevel;

	/**
	 * Both dates must be non-null to pass validation, and the setters keep the caller's Date
	 * object itself rather than a copy.
	 */
	@NotNull
	Date sdate;
	@NotNull
	Date edate;
	/**
	 * stime and etime are plain strings with no format check in this class, and nothing here
	 * combines them with sdate or edate.
	 */
	String stime;
	String etime;

	/**
	 * The numeric settings below are primitive doubles, so a value that was never set reads as 0.0
	 * and cannot be told apart from an explicit zero.
	 */
	String popsymbol;
	double popzkfd;
	double pophqfd;
	String poprestoretype;

	double popmaxzk;
	
	String isjf;
	double jfbs;
	
	String isvipzk;
	
	String ismarketlimit;

	String memo;
	
	String prcmode;
	String prcprecision;	

	String gain_mode;

	/**
	 * gain_days is an int that defaults to 0 when never set; the setter accepts negatives as well.
	 */
	int gain_days;

	String zkqtype;
	
	String zkqissame;
	
	String isexclusive;
	
	String isexclusivename;
	
	String modifytype;
	
	String zkqno;
	String zkqname;
	
	String salesarea;
	String salesareaname;
	String category;
	String categoryname;
	String recbillno;

	String ruleexcettype;

	String excetaccntname;
	String excetaccntcode;
	
	/**
	 * These amounts default to 0.0, and this class neither compares nor clamps them, e.g.
	 * custdaylimit 500 with custtotlimit 100 is stored exactly as given.
	 */
	double jfmultiple;
	double upperlimit;  //异常单根阈值
	double custdaylimit; //客户单日额度
	double custtotlimit; //客户累计额度
	double topicdaylimit; //主题单日额度
	double topictotlimit; //主题累计额度
	
	double upperlimitmoney;  //单笔返利封顶金额
	
	String billmodulecode;
	String isly;  //来源标识
	String promode;  //活动方式
	
	String calcmode;  //计算方式
	double condamount;  //条件金额
	
	double disrate;  //满返比例/实际比例
	double fullmt; //满返门槛
	
	String cycletype;  //周期类型
	
	/**
	 * Delegates to the superclass clone and narrows the result to this type. If that resolves to
	 * Object.clone, the copy is shallow, so the child lists and Date fields are shared with the
	 * original. In that case the declared CloneNotSupportedException cannot arise, since the class
	 * implements Cloneable.
	 */
	@Override
	public PopEventHeadBean clone() throws CloneNotSupportedException {
		return (PopEventHeadBean) super.clone();
	}
	
	String rulecalcmode;  //计算方式（奖励、促销、特惠）
	String rulegrouptype;  //内部分组分摊方式
	String rulesharetype;  //客户参与分摊方式
	
	String act_key;
	double purchase_rate;  //进费（采购返利）
	String dprcprecision;  //返利精度
	String supid;  //供应商
	String supid_name; //供应商名称
	
	

	String fdmode;  //分摊方式
	
	

	String sdflag;
	
	String ruletype; //规则类型
	String ruleno;  //规则编码
	String rulenoname;  //规则名称
	
	String fdresult; //返利类型
	
	String popjx;  //进销
	String adjmode;  //调账对象方式
	
	String isadjstock;  //是否调整商品级库存
	
	/**
	 * x and y are ints defaulting to 0; with getX and getY below, bean-property tools see them as
	 * properties named x and y.
	 */
	int x;  //x日
	int y;  //y日
	
	/**
	 * These three fields are the only private ones. All other fields are package-private, so
	 * classes in this package can read or write them directly and bypass the setters.
	 */
	private double rulecondition;  //规则组
	private double ruleresult1;	
	private double ruleresult2;

	String copgainhall;  //共同获取大活动
	String copgainnall;  //共用获取子活动

	/**
	 * Spring Data's Transient keeps this list and the other child lists out of the stored
	 * document. It is not Java's transient keyword, though, so Java serialization of the bean
	 * still writes them; each list stays null until set.
	 */
	@Transient
	List<PopEventDetailBean> popeventdetail;
	
	@Transient
	List<PopEventRuleBean> popeventruledet;
	
	@Transient
	List<PopEventPayBean> popeventpaydet;
	
	@Transient
	List<PopEventCustBean> popeventcustdet;
	
	@Transient
	List<PopEventDateBean> popeventdatedet;
	
	@Transient
	List<BillMktBean> billmktdetail;
	
	@Transient
	List<BillChannelBean> billchanneldetail;
	
	@Transient
	List<PopEventZkqDetailBean> popeventzkqdet;
	
	@Transient
	List<PopEventRandomBean> popeventrandom;
	
	@Transient
	List<PopResultCouponBean> resultcoupon;  //结果券
	
	@Transient
	List<PopRuleGiftBean> poprulezpdet; //规则赠品子表
	
	@Transient
	List<PopRuleDetailBean> popruledetail;  //规则子表
	
	@Transient
	List<PopEventBankBean> bankdetails; //卡bin聚合
	
	
	/**
	 * disamt is stored apart from disrate, and neither value is computed from the other in this
	 * class.
	 */
	double disamt;  //折扣金额

	/**
	 * These flags are plain strings with no enforced value set, so null, "" and any other text are
	 * all accepted.
	 */
	String is_newkl;
	String is_fml;
	String is_jc30;  //结存30天

	

	/**
	 * Every accessor from here down stores or returns its field as is, with no null check,
	 * trimming, range check or copy.
	 */
	public String getRulepaytype() {
		return rulepaytype;
	}

	public void setRulepaytype(String rulepaytype) {
		this.rulepaytype = rulepaytype;
	}

	public String getAct_key() {
		return act_key;
	}

	public void setAct_key(String act_key) {
		this.act_key = act_key;
	}

	public String getRulecondtype() {
		return rulecondtype;
	}

	public void setRulecondtype(String rulecondtype) {
		this.rulecondtype = rulecondtype;
	}

	public double getFullmt() {
		return fullmt;
	}

	public void setFullmt(double fullmt) {
		this.fullmt = fullmt;
	}

	public String getPaycode() {
		return paycode;
	}

	public void setPaycode(String paycode) {
		this.paycode = paycode;
	}


	public String getPaycode_name() {
		return paycode_name;
	}

	public void setPaycode_name(String paycode_name) {
		this.paycode_name = paycode_name;
	}
	

	public String getIsly() {
		return isly;
	}

	public void setIsly(String isly) {
		this.isly = isly;
	}

	
	public String getBillmodulecode() {
		return billmodulecode;
	}

	public void setBillmodulecode(String billmodulecode) {
		this.billmodulecode = billmodulecode;
	}


	/**
	 * setUpperlimit and the other limit setters accept negative values and NaN, because nothing is
	 * checked before the assignment.
	 */
	public double getUpperlimit() {
		return upperlimit;
	}

	public void setUpperlimit(double upperlimit) {
		this.upperlimit = upperlimit;
	}

	public double getCustdaylimit() {
		return custdaylimit;
	}

	public void setCustdaylimit(double custdaylimit) {
		this.custdaylimit = custdaylimit;
	}

	public double getCusttotlimit() {
		return custtotlimit;
	}

	public void setCusttotlimit(double custtotlimit) {
		this.custtotlimit = custtotlimit;
	}

	public double getTopicdaylimit() {
		return topicdaylimit;
	}

	public void setTopicdaylimit(double topicdaylimit) {
		this.topicdaylimit = topicdaylimit;
	}

	public double getTopictotlimit() {
		return topictotlimit;
	}

	public void setTopictotlimit(double topictotlimit) {
		this.topictotlimit = topictotlimit;
	}


	public double getJfmultiple() {
		return jfmultiple;
	}

	public void setJfmultiple(double jfmultiple) {
		this.jfmultiple = jfmultiple;
	}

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
	
	/**
	 * List setters keep the caller's list instance, so later changes to that list show through
	 * getResultcoupon and the other list getters.
	 */
	public List<PopResultCouponBean> getResultcoupon() {
		return resultcoupon;
	}

	public void setResultcoupon(List<PopResultCouponBean> resultcoupon) {
		this.resultcoupon = resultcoupon;
	}

	public List<PopEventBankBean> getBankdetails() {
		return bankdetails;
	}

	public void setBankdetails(List<PopEventBankBean> bankdetails) {
		this.bankdetails = bankdetails;
	}

	public List<PopRuleGiftBean> getPoprulezpdet() {
		return poprulezpdet;
	}

	public void setPoprulezpdet(List<PopRuleGiftBean> poprulezpdet) {
		this.poprulezpdet = poprulezpdet;
	}

	public List<PopRuleDetailBean> getPopruledetail() {
		return popruledetail;
	}

	public void setPopruledetail(List<PopRuleDetailBean> popruledetail) {
		this.popruledetail = popruledetail;
	}

	public double getDisrate() {
		return disrate;
	}

	public void setDisrate(double disrate) {
		this.disrate = disrate;
	}

	public double getDisamt() {
		return disamt;
	}

	public void setDisamt(double disamt) {
		this.disamt = disamt;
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

	public String getPoplevel() {
		return poplevel;
	}

	public void setPoplevel(String poplevel) {
		this.poplevel = poplevel;
	}

	public String getChid_name() {
		return chid_name;
	}

	public void setChid_name(String chid_name) {
		this.chid_name = chid_name;
	}

	/**
	 * getSdate returns the stored Date itself, so a caller that mutates it changes this bean's
	 * start date too.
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

	/**
	 * setEdate stores the passed reference, so later changes to that Date object also change this
	 * bean.
	 */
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

	public String getGain_mode() {
		return gain_mode;
	}

	public void setGain_mode(String gain_mode) {
		this.gain_mode = gain_mode;
	}

	/**
	 * Returns 0 for a bean whose gain_days was never set, the same value as an explicit zero.
	 */
	public int getGain_days() {
		return gain_days;
	}

	public void setGain_days(int gain_days) {
		this.gain_days = gain_days;
	}

	public List<PopEventRuleBean> getPopeventruledet() {
		return popeventruledet;
	}

	public void setPopeventruledet(List<PopEventRuleBean> popeventruledet) {
		this.popeventruledet = popeventruledet;
	}

	public List<PopEventPayBean> getPopeventpaydet() {
		return popeventpaydet;
	}

	public void setPopeventpaydet(List<PopEventPayBean> popeventpaydet) {
		this.popeventpaydet = popeventpaydet;
	}

	public List<PopEventCustBean> getPopeventcustdet() {
		return popeventcustdet;
	}

	public void setPopeventcustdet(List<PopEventCustBean> popeventcustdet) {
		this.popeventcustdet = popeventcustdet;
	}

	/**
	 * Returns null until setPopeventdetail has been called, so callers iterating it must allow for
	 * null.
	 */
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

	public List<PopEventRandomBean> getPopeventrandom() {
		return popeventrandom;
	}

	public void setPopeventrandom(List<PopEventRandomBean> popeventrandom) {
		this.popeventrandom = popeventrandom;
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

	public String getModifytype() {
		return modifytype;
	}

	public void setModifytype(String modifytype) {
		this.modifytype = modifytype;
	}

	public String getZkqno() {
		return zkqno;
	}

	public void setZkqno(String zkqno) {
		this.zkqno = zkqno;
	}

	public String getZkqname() {
		return zkqname;
	}

	public void setZkqname(String zkqname) {
		this.zkqname = zkqname;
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
	 * getX and getY follow the bean naming rule for the one-letter fields, giving property names x
	 * and y.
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

	/**
	 * Together with the two accessor pairs below, this is the only way outside this class to reach
	 * the private rule fields.
	 */
	public double getRulecondition() {
		return rulecondition;
	}

	public void setRulecondition(double rulecondition) {
		this.rulecondition = rulecondition;
	}

	public double getRuleresult1() {
		return ruleresult1;
	}

	public void setRuleresult1(double ruleresult1) {
		this.ruleresult1 = ruleresult1;
	}
	public double getRuleresult2() {
		return ruleresult2;
	}

	public void setRuleresult2(double ruleresult2) {
		this.ruleresult2 = ruleresult2;
	}
	
	public String getIs_newkl() {
		return is_newkl;
	}

	public void setIs_newkl(String is_newkl) {
		this.is_newkl = is_newkl;
	}	
	
	
	public String getIs_fml() {
		return is_fml;
	}

	public void setIs_fml(String is_fml) {
		this.is_fml = is_fml;
	}
	

	public String getIs_jc30() {
		return is_jc30;
	}

	public void setIs_jc30(String is_jc30) {
		this.is_jc30 = is_jc30;
	}

	public String getPromode() {
		return promode;
	}

	public void setPromode(String promode) {
		this.promode = promode;
	}

	public String getCalcmode() {
		return calcmode;
	}

	public void setCalcmode(String calcmode) {
		this.calcmode = calcmode;
	}


	public double getCondamount() {
		return condamount;
	}

	public void setCondamount(double condamount) {
		this.condamount = condamount;
	}

	public String getCusttype_name() {
		return custtype_name;
	}

	public void setCusttype_name(String custtype_name) {
		this.custtype_name = custtype_name;
	}

	public String getCycletype() {
		return cycletype;
	}

	public void setCycletype(String cycletype) {
		this.cycletype = cycletype;
	}

	public String getCusttag() {
		return custtag;
	}

	public void setCusttag(String custtag) {
		this.custtag = custtag;
	}

	public String getCusttag_name() {
		return custtag_name;
	}

	public void setCusttag_name(String custtag_name) {
		this.custtag_name = custtag_name;
	}

	public String getCopgainhall() {
		return copgainhall;
	}

	public void setCopgainhall(String copgainhall) {
		this.copgainhall = copgainhall;
	}

	public String getCopgainnall() {
		return copgainnall;
	}

	public void setCopgainnall(String copgainnall) {
		this.copgainnall = copgainnall;
	}

	public String getRulecalcmode() {
		return rulecalcmode;
	}

	public void setRulecalcmode(String rulecalcmode) {
		this.rulecalcmode = rulecalcmode;
	}

	public String getRulegrouptype() {
		return rulegrouptype;
	}

	public void setRulegrouptype(String rulegrouptype) {
		this.rulegrouptype = rulegrouptype;
	}

	public String getRulesharetype() {
		return rulesharetype;
	}

	public void setRulesharetype(String rulesharetype) {
		this.rulesharetype = rulesharetype;
	}

	/**
	 * upperlimitmoney defaults to 0.0 when never set, and the setter does not reject negative
	 * amounts.
	 */
	public double getUpperlimitmoney() {
		return upperlimitmoney;
	}

	public void setUpperlimitmoney(double upperlimitmoney) {
		this.upperlimitmoney = upperlimitmoney;
	}

	/**
	 * purchase_rate is stored exactly as given, with no range applied, e.g. 1.5 and -0.2 are both
	 * kept as they are.
	 */
	public double getPurchase_rate() {
		return purchase_rate;
	}

	public void setPurchase_rate(double purchase_rate) {
		this.purchase_rate = purchase_rate;
	}

	public String getDprcprecision() {
		return dprcprecision;
	}

	public void setDprcprecision(String dprcprecision) {
		this.dprcprecision = dprcprecision;
	}

	public String getSupid() {
		return supid;
	}

	public void setSupid(String supid) {
		this.supid = supid;
	}

	public String getSupid_name() {
		return supid_name;
	}

	/**
	 * Like the other name fields, supid_name is not tied to supid and must be set on its own when
	 * supid changes.
	 */
	public void setSupid_name(String supid_name) {
		this.supid_name = supid_name;
	}

}
