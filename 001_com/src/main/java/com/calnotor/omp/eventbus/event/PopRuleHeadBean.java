package com.calnotor.omp.eventbus.event;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Min;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Rule head of an activity, stored in the poprulehead collection; its detail rows hang off it
 * through billno.
 */
@Document(collection = "poprulehead")
public class PopRuleHeadBean extends BillAbstractHeadBean {

	private static final long serialVersionUID = 1857107754490171654L;
	// 必须配置
	static final String ID_KEY = "ph_key";// 自增ID对应的key
	/**
	 * billno is the unique key here, so a head row allows at most one record per activity number,
	 * while detail rows may repeat it.
	 */
	static final String[] UNIQUE_KEYS = new String[] {"billno"};// 联合唯一键对应的key
	static final Map<String, Object> DEPENDENCY = null;// 依赖对象配置
	static final String MASTER_SLAVE_KEY = "billno";// 主从单据关联的key

	/**
	 * A ph_key below 1 fails bean validation.
	 */
	@Min(1)
	long ph_key;// 表头key
	String rulegroupmode;// 规则组模式 A-自动B-手动
	String rulegrouptype;// 规则分组类型
	String rulecondtype;// 规则条件类型 SL 销量 AM 金额 RS 人次 ST 门店数 PC 规则条数
	String rulepaytype;// 返利支付方式 D 扣价 R 返款
	/**
	 * Takes the period codes listed here; the comment goes on across two lines.
	 */
	String rulecyclictype;// 规则周期类型 DR各个日期范围 AY 周期年度 AQ 周期季度 AM 周期月份 AW 周期周度 AD按日
							// OA仅生效一次 SC 滚动周期
	String ruleexcettype;// 例外规则类型
	String excetaccntname;// 例外交易对象名称
	String excetaccntcode;// 例外交易对象编号
	double upperlimit;// 规则上限
	String rulememo;// 规则描述
	String ruledisprotype;// 规则折扣类型 J 进价 L 零售价 1 单一额度
	String rulecalcmode;// 规则计算模式 A 叠加 L 跳转 C 穿透
	String popsymbol;// 条件比较符号
	String rulesharetype;// 返利分摊方式 A 按平均 G 按重量 B 按笔数 C 按金额 D
							// 自定义
	String rulefqlimit;// 频次限制--入账 Y 同一发票 N 同一规则 空 无限制
	/**
	 * Uses the same A/N codes as prcmode on the detail rows.
	 */
	String ruleprcmode;// 计算方式 A:平均 N:非平均
	String zkqtype;// 政策类型
	String zkqissame;// 是否同一张政策
	String zkqno;// 提案号
	String is_mz;// 政策租金 判断本期累计是否免租金
	Date sdate;// 活动开始日期
	/**
	 * The activity ends on this date, as the comment says; how that date is matched is up to the
	 * reader of the field.
	 */
	Date edate;// 活动结束日期 以此日期结束
	/**
	 * Defaults to 0 as the comment says, but the field has no initialiser, so it is null until it
	 * is set.
	 */
	String fdmode;// 0:有效分单，1：无商品行分单 计算方式匹配到规则时指定商品行是否记入返利,默认为0
	/**
	 * Several areas are joined with '=', so splitting the string must use that separator.
	 */
	String salesarea;// 扣率区域 若为多区域=分隔
	String salesareaname;// 区域名称
	double upperlimitmoney;// 最大限额
	String copgainhall;// 特殊联营商扣率区域范围明细
	// 1、全市2、全国3、全省4、大中华区5、除华南中国区
	// 之外全国
	String copgainnall;// 特殊联营商不含扣率区域明细

	/**
	 * The four limits below are doubles and start at 0.0 when not set.
	 */
	double custdaylimit;// 用户每日限额
	double custtotlimit;// 用户活动限额
	double topicdaylimit;// 活动参与每日限额
	double topictotlimit;// 活动参与活动限额

	String corpid;// 集团公司
	String corpid_name;// 集团公司名称
	String mktid;// 部门
	String mktid_name;// 部门名称
	/**
	 * Not persisted: the detail list must be saved and loaded on its own under the same billno, or
	 * it is lost.
	 */
	@Transient
	List<PopRuleDetailBean> popruledetail;// 规则明细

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

	/**
	 * @return the ph_key
	 */
	public long getPh_key() {
		return ph_key;
	}

	/**
	 * @param ph_key the ph_key to set
	 */
	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	/**
	 * @return the rulegrouptype
	 */
	public String getRulegrouptype() {
		return rulegrouptype;
	}

	/**
	 * @param rulegrouptype the rulegrouptype to set
	 */
	public void setRulegrouptype(String rulegrouptype) {
		this.rulegrouptype = rulegrouptype;
	}

	/**
	 * @return the rulecondtype
	 */
	public String getRulecondtype() {
		return rulecondtype;
	}

	/**
	 * @param rulecondtype the rulecondtype to set
	 */
	public void setRulecondtype(String rulecondtype) {
		this.rulecondtype = rulecondtype;
	}

	/**
	 * @return the rulepaytype
	 */
	public String getRulepaytype() {
		return rulepaytype;
	}

	/**
	 * @param rulepaytype the rulepaytype to set
	 */
	public void setRulepaytype(String rulepaytype) {
		this.rulepaytype = rulepaytype;
	}

	/**
	 * @return the rulecyclictype
	 */
	public String getRulecyclictype() {
		return rulecyclictype;
	}

	/**
	 * @param rulecyclictype the rulecyclictype to set
	 */
	public void setRulecyclictype(String rulecyclictype) {
		this.rulecyclictype = rulecyclictype;
	}

	/**
	 * @return the ruleexcettype
	 */
	public String getRuleexcettype() {
		return ruleexcettype;
	}

	/**
	 * @param ruleexcettype the ruleexcettype to set
	 */
	public void setRuleexcettype(String ruleexcettype) {
		this.ruleexcettype = ruleexcettype;
	}

	/**
	 * @return the excetaccntname
	 */
	public String getExcetaccntname() {
		return excetaccntname;
	}

	/**
	 * @param excetaccntname the excetaccntname to set
	 */
	public void setExcetaccntname(String excetaccntname) {
		this.excetaccntname = excetaccntname;
	}

	/**
	 * @return the excetaccntcode
	 */
	public String getExcetaccntcode() {
		return excetaccntcode;
	}

	/**
	 * @param excetaccntcode the excetaccntcode to set
	 */
	public void setExcetaccntcode(String excetaccntcode) {
		this.excetaccntcode = excetaccntcode;
	}

	/**
	 * @return the upperlimit
	 */
	public double getUpperlimit() {
		return upperlimit;
	}

	/**
	 * @param upperlimit the upperlimit to set
	 */
	public void setUpperlimit(double upperlimit) {
		this.upperlimit = upperlimit;
	}

	/**
	 * @return the rulememo
	 */
	public String getRulememo() {
		return rulememo;
	}

	/**
	 * @param rulememo the rulememo to set
	 */
	public void setRulememo(String rulememo) {
		this.rulememo = rulememo;
	}

	/**
	 * @return the ruledisprotype
	 */
	public String getRuledisprotype() {
		return ruledisprotype;
	}

	/**
	 * @param ruledisprotype the ruledisprotype to set
	 */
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

	/**
	 * @return the rulegroupmode
	 */
	public String getRulegroupmode() {
		return rulegroupmode;
	}

	/**
	 * @param rulegroupmode the rulegroupmode to set
	 */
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

	public List<PopRuleDetailBean> getPopruledetail() {
		return popruledetail;
	}

	public void setPopruledetail(List<PopRuleDetailBean> popruledetail) {
		this.popruledetail = popruledetail;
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

	public void setIs_mz(String is_mz) {
		this.is_mz = is_mz;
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

	public void setCorpid_name(String corpid_name) {
		this.corpid_name = corpid_name;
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

}
