/*
 * Maps the head record of a promotion rule to the MongoDB collection poprulehead and gathers its
 * detail rows in memory. Scalar fields hold the rule's type and mode codes, zkq settings, sdate
 * and edate, sales area, limits, and corp and mkt codes, and these are what the head document
 * stores. Six lists hold condition, gift, account-type, account-limit, corp and mkt rows; all are
 * Spring Data Transient, so they are never written into the head document and stay null after a
 * load until other code sets them. Four list field names equal the collection names of their row
 * beans, and each of those beans names billno as its master-slave key, as this head does.
 */
package com.calnotor.omp.work.entity.rule;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.omp.work.entity.common.BillCorpBean;
import com.calnotor.omp.work.entity.common.BillMktBean;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Min;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="poprulehead")
public class PopRuleHeadBean extends BillAbstractHeadBean {

	private static final long serialVersionUID = 1857107754490171654L;
	
	final static String ID_KEY ="ph_key";
	/**
	 * Unlike the detail beans, which leave UNIQUE_KEYS null, the head declares billno as its one
	 * unique key.
	 */
	final static String UNIQUE_KEYS[]={"billno"};
	final static Map<String,Object> DEPENDENCY=null;
	final static String MASTER_SLAVE_KEY="billno";	
	
	/**
	 * Under Bean Validation the default 0 fails and 1 passes, so a key must be assigned before
	 * validation.
	 */
	@Min(value=1)
	long ph_key;
	String rulegroupmode; //促销规则组模式
	String rulegrouptype; //规则组类型
	String rulecondtype; //规则条件类型
	String rulepaytype; //规则支付类型
	String rulecyclictype; //规则执行促销周期
	String ruleexcettype; //规则执行促销人类
	String excetaccntname;
	String excetaccntcode;
	double upperlimit;
	String rulememo;
	String ruledisprotype;
	String rulecalcmode;
	String popsymbol;
	String rulesharetype;
	/**
	 * rulefqlimit is held as a String, unlike the double limits around it.
	 */
	String rulefqlimit; //规则分期上限
	String ruleprcmode;
	
	/**
	 * The head's zkqno and PopRuleGiftBean.zkqno are separate fields; nothing in these beans
	 * copies one into the other.
	 */
	String zkqtype;
	String zkqissame;
	String zkqno;
	
	String is_mz;
	
	/**
	 * sdate and edate are java.util.Date values, which the MongoDB mapping stores as dates.
	 */
	Date sdate;
	Date edate;
	
	/**
	 * fdmode also appears on each gift row; the head value and the row values are independent
	 * fields.
	 */
	String fdmode;
	String salesarea;
	String salesareaname;
	double upperlimitmoney;
	String copgainhall;
	String copgainnall;
	
	/**
	 * These four limits repeat the names used in PopRuleAccntLimitBean and PopRuleGiftBean, so a
	 * rule can carry them at head, account and gift level; as primitive doubles they read 0.0 when
	 * unset.
	 */
	double custdaylimit; //单人日限额
	double custtotlimit; //单人总限额
	double topicdaylimit; //单品日限额
	double topictotlimit; //单品总限额
	
	/**
	 * corpid and mktid hold a single code each with a _name companion, while billcorpdetail and
	 * billmktdetail below hold lists of BillCorpBean and BillMktBean rows; this class does not
	 * keep the two forms in step.
	 */
	String corpid;
	String corpid_name;
	String mktid;
	String mktid_name;
	
	
	/**
	 * Spring Data skips this list when saving the head, and it is null after a load until set; the
	 * rows themselves map to popruledetail through PopRuleDetailBean.
	 */
	@Transient
	List<PopRuleDetailBean> popruledetail;
	
	@Transient
	List<PopRuleGiftBean> poprulezpdet;
	
	@Transient
	List<PopRuleAccntBean> popruleaccnttypedet;
	
	@Transient
	List<PopRuleAccntLimitBean> popruleaccntlimit;
	
	@Transient
	List<BillCorpBean> billcorpdetail;
	
	@Transient
	List<BillMktBean> billmktdetail;
	
	
	
	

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

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long phKey) {
		ph_key = phKey;
	}

	public String getRulegrouptype() {
		return rulegrouptype;
	}

	public void setRulegrouptype(String rulegrouptype) {
		this.rulegrouptype = rulegrouptype;
	}

	public String getRulecondtype() {
		return rulecondtype;
	}

	public void setRulecondtype(String rulecondtype) {
		this.rulecondtype = rulecondtype;
	}

	public String getRulepaytype() {
		return rulepaytype;
	}

	public void setRulepaytype(String rulepaytype) {
		this.rulepaytype = rulepaytype;
	}

	public String getRulecyclictype() {
		return rulecyclictype;
	}

	public void setRulecyclictype(String rulecyclictype) {
		this.rulecyclictype = rulecyclictype;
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

	public double getUpperlimit() {
		return upperlimit;
	}

	public void setUpperlimit(double upperlimit) {
		this.upperlimit = upperlimit;
	}

	public String getRulememo() {
		return rulememo;
	}

	public void setRulememo(String rulememo) {
		this.rulememo = rulememo;
	}
	public String getRuledisprotype() {
		return ruledisprotype;
	}
	public void setRuledisprotype(String ruledisprotype) {
		this.ruledisprotype = ruledisprotype;
	}
	public String getRulesharetype() {
		return rulesharetype;
	}
	public void setRulesharetype(String rulesharetype) {
		this.rulesharetype = rulesharetype;
	}
	public String getRulefqlimit() {
		return rulefqlimit;
	}
	public void setRulefqlimit(String rulefqlimit) {
		this.rulefqlimit = rulefqlimit;
	}
	
	public String getPopsymbol() {
		return popsymbol;
	}
	public void setPopsymbol(String popsymbol) {
		this.popsymbol = popsymbol;
	}
	public String getRulegroupmode() {
		return rulegroupmode;
	}
	public void setRulegroupmode(String rulegroupmode) {
		this.rulegroupmode = rulegroupmode;
	}
	
	public String getRuleprcmode() {
		return ruleprcmode;
	}
	public void setRuleprcmode(String ruleprcmode) {
		this.ruleprcmode = ruleprcmode;
	}
	
	public String getRulecalcmode() {
		return rulecalcmode;
	}
	public void setRulecalcmode(String rulecalcmode) {
		this.rulecalcmode = rulecalcmode;
	}
	/**
	 * List getters return the held reference and setters store the caller's list as given, so
	 * changes made through either side show up in the head.
	 */
	public List<PopRuleDetailBean> getPopruledetail() {
		return popruledetail;
	}
	public void setPopruledetail(List<PopRuleDetailBean> popruledetail) {
		this.popruledetail = popruledetail;
	}
	public List<PopRuleGiftBean> getPoprulezpdet() {
		return poprulezpdet;
	}
	public void setPoprulezpdet(List<PopRuleGiftBean> poprulezpdet) {
		this.poprulezpdet = poprulezpdet;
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

	public String getZkqno() {
		return zkqno;
	}

	public void setZkqno(String zkqno) {
		this.zkqno = zkqno;
	}

	public String getIs_mz() {
		return is_mz;
	}

	public void setIs_mz(String isMz) {
		is_mz = isMz;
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

	public String getFdmode() {
		return fdmode;
	}

	public void setFdmode(String fdmode) {
		this.fdmode = fdmode;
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

	public double getUpperlimitmoney() {
		return upperlimitmoney;
	}

	public void setUpperlimitmoney(double upperlimitmoney) {
		this.upperlimitmoney = upperlimitmoney;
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

	public String getCorpid() {
		return corpid;
	}

	public void setCorpid(String corpid) {
		this.corpid = corpid;
	}

	public String getCorpid_name() {
		return corpid_name;
	}

	public void setCorpid_name(String corpidName) {
		corpid_name = corpidName;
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

	public void setMktid_name(String mktidName) {
		mktid_name = mktidName;
	}

	public List<BillCorpBean> getBillcorpdetail() {
		return billcorpdetail;
	}

	public void setBillcorpdetail(List<BillCorpBean> billcorpdetail) {
		this.billcorpdetail = billcorpdetail;
	}

	public List<BillMktBean> getBillmktdetail() {
		return billmktdetail;
	}

	public void setBillmktdetail(List<BillMktBean> billmktdetail) {
		this.billmktdetail = billmktdetail;
	}

}
