/*
 * A MongoDB-mapped header record for a promotional event bill, kept in the "popeventhead"
 * collection and built on the inherited bill head bean. It holds values only, through plain
 * getters and setters, plus a clone() that returns the inherited copy. Persisted scalar fields sit
 * beside @Transient child rows (market, channel, date, detail and rule rows), which are never
 * written into this document and so must be loaded and set separately. When Bean Validation runs,
 * ph_key must be at least 1, corpid and tpid must be non-empty, and sdate and edate must be
 * non-null.
 */
package com.calnotor.omp.eventbus.event;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.exception.ServiceException;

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
 * 描述: 商品活动方案头表
 **/
@Document(collection = "popeventhead")
public class PopEventHeadBean extends BillAbstractHeadBean implements Serializable, Cloneable {

    /**
     * Needed because the class is Serializable; changing this value makes previously serialized
     * instances fail to deserialize.
     */
    private static final long serialVersionUID = 9091537154960931406L;

    /**
     * Names the primary-key field; it must match the ph_key field below letter for letter.
     */
    final static String ID_KEY = "ph_key";
    /**
     * billno is the only uniqueness key listed for the head, unlike the pay and rule rows, which
     * list none.
     */
    final static String[] UNIQUE_KEYS = { "billno" };
    /**
     * No dependency map is given, so any reader of this constant must accept null.
     */
    final static Map<String, Object> DEPENDENCY = null;
    /**
     * The same billno key is declared by PopEventPayBean and PopEventRuleBean, which is how their
     * rows tie back to this head bill.
     */
    final static String MASTER_SLAVE_KEY = "billno";

    @Min(1)
    long ph_key;// 主键

    @NotEmpty
    String corpid;//公司

    String mktid;//商场编码

    String mktid_name;//商场名称

    String chid;//渠道

    String chid_name;//渠道名称

    String custtype;//客户类型

    /**
     * Required like corpid, while the matching tpid_name below is not stored at all.
     */
    @NotEmpty
    String tpid;//供应商编号

    @Transient
    String tpid_name;//供应商名称
    
    String rulemoduleid;//原单类型：扣率规则、积分规则、取数公式、促销管理、临时扣率规则
    
    String poplevel; //促销优先级
    
    /**
     * Both dates must be present, but nothing here checks that sdate is on or before edate.
     */
    @NotNull
    Date sdate;//开始日期

    @NotNull
    Date edate;//结束日期

    /**
     * Times are kept as strings apart from the dates; no format is enforced in this class.
     */
    String stime;//开始时间

    String etime;//结束时间

    String popsymbol;//活动标识

    /**
     * Numeric fields are primitives, so an unset rate reads as 0.0 and cannot be told apart from
     * an explicit zero.
     */
    double popzkfd;//扣率方案

    double pophqfd;//货款方案

    String poprestoretype;// 促销方案

    double popmaxzk;//最大折扣

    String isjf;//赠送积分

    double jfbs;// 积分倍数

    String isvipzk;//是否会员折上折

    String ismarketlimit;//是否商场权限

    String memo;//备注

    String prcmode;//定价方式 
    
    String prcprecision;//取价精度

    String gain_mode;//领取方式（扫码、领取）

    /**
     * Defaults to 0 when not set, the same as any other unset int here.
     */
    int gain_days;//几天内可领

    @Transient
    List<BillMktBean> billmktdetail;// 适用商户范围

    @Transient
    List<BillChannelBean> billchanneldetail;// 适用渠道范围

    @Transient
    List<PopEventDateBean> popeventdatedet;// 日期细表
    
    /**
     * Unlike the other children this is a single bean, not a list.
     */
    @Transient
    PopEventDetailBean popeventdetail;// 促销明细表

    /**
     * Rule rows are PopEventRuleBean objects, stored in their own "popeventruledet" collection and
     * matched to this head by billno.
     */
    @Transient
    List<PopEventRuleBean> popeventruledet;// 规则
    
    String zkqtype;//赠能券类型
    
    String zkqissame;//同一品券免配置主商品
    
    String isexclusive;//柜组总控标志
    
    String isexclusivename;//柜组总控标志名称
    
    String modifytype;//活动方案变更,JOB提示
    
    String zkqno;//赠品券品号
    
    String zkqname;//赠品券品名
    
    String salesarea;//销售片区
    
    String salesareaname;//销售片区名称
    
    String category;//品类分组 
    
    String categoryname;//品类分组名称
    
    String recbillno;//关联单号（积点券编号）
    
    String ruleexcettype;//规则执行计价方式 0促销价1规则
    
    String excetaccntname;//规则执行分摊方式名称
    
    String excetaccntcode;//规则执行分摊方式编码 
    
    double jfmultiple;//非会员赏1积分送1积分

    /**
     * Limit amounts default to 0.0 when unset, so a limit of 0 and a missing limit look the same
     * to callers.
     */
    double upperlimit;//上限金额　

    double custdaylimit;//无需会员日限额

    double custtotlimit;//无需会员累计限额

    double topicdaylimit;//适用会员日限额

    double topictotlimit;//适用会员累计限额
    
    String billmodulecode;//促销业务编码 
    
    String isly;//是否全场联营

    String fdmode;//折扣方式：1选择2输入
    
    String sdflag;//SD标识
    
    String ruletype;//规则方案
    
    String ruleno;//规则编码
    
    String rulenoname;//规则名称
    
    String fdresult;//折扣上限或下限
    
    String popjx;//促销叠加: 本品专用券互斥:0关,1开;特券/票/换购互斥:0关,1开
    
    String adjmode;//调价方式
    
    String isadjstock;//是否调整库存:0-否,1-是
    
    /**
     * x and y are plain ints defaulting to 0; nothing here bounds them.
     */
    int x;//坐标
    
    int y;//坐标

    /**
     * These three are private while the other fields are package-private, so code in this package
     * must reach them through their accessors.
     */
    private double rulecondition;//剩余值

    private double ruleresult1;//优惠值：原价

    private double ruleresult2;//优惠值：券价
    
    String is_newkl;//是否新扣率方式
    
    String is_fml;//是否分摊费用
    
    String is_jc30;//一品一码
    
    /**
     * Accessors below store and return field values unchanged; strings are not trimmed or checked
     * against their coded values.
     */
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
	 * Returns the held detail bean itself, so changes to it show up in this head.
	 */
	public PopEventDetailBean getPopeventdetail() {
        return popeventdetail;
    }

    public void setPopeventdetail(PopEventDetailBean popeventdetail) {
        this.popeventdetail = popeventdetail;
    }

    /**
     * Returns the live list, not a copy; adding to it changes this head's rules.
     */
    public List<PopEventRuleBean> getPopeventruledet() {
        return popeventruledet;
    }

    public void setPopeventruledet(List<PopEventRuleBean> popeventruledet) {
        this.popeventruledet = popeventruledet;
    }

    /**
     * This method copies none of the lists, the detail bean or the Dates itself, so unless
     * super.clone() does so they are shared between the original and the copy. If super.clone()
     * throws CloneNotSupportedException, it is rethrown as a ServiceException with code "30001"
     * and an empty argument array.
     */
    @Override
    public PopEventHeadBean clone() {
        try {
            return (PopEventHeadBean) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new ServiceException("30001", "克隆PopEventHeadBean错误", new Object[0]);
        }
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
     * Returns the stored Date object, so a caller that mutates it also moves this bean's start
     * date.
     */
    public Date getSdate() {
        return sdate;
    }

    /**
     * Keeps the caller's Date reference rather than a copy.
     */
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

    public int getGain_days() {
        return gain_days;
    }

    public void setGain_days(int gain_days) {
        this.gain_days = gain_days;
    }

    /**
     * Null unless set, since the field is transient and never initialized.
     */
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
	 * Coordinates come back as 0 unless setX and setY were called.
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
     * These accessors are the only way outside code reaches the private rule values; each reads
     * 0.0 until set.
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

	/**
	 * is_newkl, is_fml and is_jc30 are free strings; null and any code pass through unchanged.
	 */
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

	/**
	 * Last flag setter; like the rest, it applies no validation of its own.
	 */
	public void setIs_jc30(String is_jc30) {
		this.is_jc30 = is_jc30;
	}
	
}
