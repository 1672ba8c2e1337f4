/*
 * Holds one account ledger entry, which Spring Data MongoDB maps to the accnt_log collection:
 * identifiers, amounts and balances, validity dates, and the source and occurrence channels of the
 * entry. Apart from plain accessors, its only behaviour is the summary field. It is rebuilt from
 * occur_op, transtype and dealtype whenever one of those three setters runs and all three are
 * non-empty. clone returns a copy made by the superclass clone, or null if that throws
 * CloneNotSupportedException.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.util.StringUtils;

@Document(collection = "accnt_log")
public class AccountLogBean extends AbstractEntityBean implements Cloneable {
	/**
	 * Serialization version; changing it stops instances serialized under the current value from
	 * being read back.
	 */
	private static final long serialVersionUID = 7681808222393325811L;

	private long log_seq; // 流水号

	private String group_id;

	private String type_id; // 帐户代码

	private long batch_id; // 批次号

	private String cid;

	private String media; // 媒介号

	/**
	 * Holds whatever setSummary(String) stored only until one of the occur_op, transtype or
	 * dealtype setters runs while all three are non-empty; the summary is then overwritten with
	 * their concatenation.
	 */
	private String summary; // 摘要

	private String accnt_no; // 帐户号

	private double face_value; // 面值

	private double amount; // 金额

	private double balance; // 余额

	private Date eff_date; // 有效期从

	private Date exp_date; // 有效期到

	private String expire_mode; // 过期模式?

	private String user_id; // 持卡人

	private Date occur_date; // 发生日期

	private String status; // 帐户状态

	private String get_evt_scd; // 积分规则所类型

	private String get_evt_id; // 积分获得规则

	private String get_rule_id; // 积分规则

	private String evt_scd; // 积分使用规则类型

	private String evt_id; // 积分使用规则?

	private String use_scope; // 帐户使用范围

	private long trans_id; // 交易号?

	private String src_channel; // 来源渠道

	private String src_corp; // 来源渠道企业编码

	private String src_buid; // 来源渠道业务单元编码

	private String occur_channel; // 发生渠道

	private String occur_corp; // 发生渠道所属企业编码

	private String occur_buid; // 发生渠道所属业务单元

	private String occur_term; // 发生渠道会话标识

	private long occur_invno; // 发生渠道交易标识

	private String occur_orderno; // 发生渠道订单号

	private long occur_consseq; // 发生渠道结账流水

	private String occur_workno; // 发生渠道工作站号

	private String occur_op; // 发生渠道操作标识?

	private Date issue_date; // 来源卡发行日期

	/**
	 * Boxed, as is validity_days, so null here means not set; the primitive long and double fields
	 * read 0 when never set, and an unset value cannot be told apart from a real 0.
	 */
	private Long delay_days; // 延期模式

	private String validity_mode; // 有效期模式

	private Long validity_days; // 相对有效期天数

	private Date logdate; // 流水时间

	private String src_type; // 来源业务类型

	private String memo; // 摘要

	private String dealtype; // 记帐模式

	private String transtype; // 记帐类型

	private String occur_salebill; // 订单号

	private double freezeamt; // 冻结金额

	private String occur_billid; // 工单号

	private String occur_billsta; // 工单状态

	private String occur_billstaname; // 工单状态说明

	private String occur_sourceorderno; // 来源单号

	private String gain_time_type; // 获赠时间

	private long isrollback; // 是否冲正

	private String src_accntno; // 作废账户号

	private String occur_cid; // 业务客户编码

	private double act_balance; // 当前可用金额

	private double tot_balance; // 累计实际金额（可转出金额）

	private double fs_canuse; // 即生效可用部分金额

	private double fs_unact; // 即生效未生效部分金额

	private double fs_freeze; // 即生效冻结金额

	private double unact_balance; // 正在生效部分金额

	private double freeze_balance; // 正常账户冻结金额

	private String otinfo1; // 预留1

	private String otinfo2; // 预留2

	private String otinfo3; // 预留3

	private String otinfo4; // 预留4

	private String otinfo5; // 预留5

	private double zxrate; // 折现率

	/**
	 * The only numeric field with a non-zero default: it stays 1.0 unless setReo is called.
	 */
	private double reo=1.0D; //转赠时的折扣率

	public long getLog_seq() {

		return log_seq;
	}

	public void setLog_seq(long log_seq) {

		this.log_seq = log_seq;
	}

	public String getGroup_id() {

		return group_id;
	}

	public void setGroup_id(String group_id) {

		this.group_id = group_id;
	}

	public String getType_id() {

		return type_id;
	}

	public void setType_id(String type_id) {

		this.type_id = type_id;
	}

	public long getBatch_id() {

		return batch_id;
	}

	public void setBatch_id(long batch_id) {

		this.batch_id = batch_id;
	}

	public String getCid() {

		return cid;
	}

	public void setCid(String cid) {

		this.cid = cid;
	}

	public String getMedia() {

		return media;
	}

	public void setMedia(String media) {

		this.media = media;
	}

	/**
	 * Joins occur_op, transtype and dealtype with no separator; for example, op A, transtype 1 and
	 * dealtype 2 give A12. If any of the three is null or empty, the summary is left as it was
	 * rather than cleared.
	 */
	public void setSummary() {
		if (!StringUtils.isEmpty(occur_op) && !StringUtils.isEmpty(transtype) && !StringUtils.isEmpty(dealtype)) this.setSummary(occur_op + transtype + dealtype);
	}

	public String getSummary() {

		return summary;
	}

	public void setSummary(String summary) {

		this.summary = summary;
	}

	public double getFace_value() {

		return face_value;
	}

	public void setFace_value(double face_value) {

		this.face_value = face_value;
	}

	public double getAmount() {

		return amount;
	}

	public void setAmount(double amount) {

		this.amount = amount;
	}

	public double getBalance() {

		return balance;
	}

	public void setBalance(double balance) {

		this.balance = balance;
	}

	public Date getOccur_date() {

		return occur_date;
	}

	public void setOccur_date(Date occur_date) {

		this.occur_date = occur_date;
	}

	public String getStatus() {

		return status;
	}

	public void setStatus(String status) {

		this.status = status;
	}

	public String getEvt_id() {

		return evt_id;
	}

	public void setEvt_id(String evt_id) {

		this.evt_id = evt_id;
	}

	public long getTrans_id() {

		return trans_id;
	}

	public void setTrans_id(long trans_id) {

		this.trans_id = trans_id;
	}

	public String getSrc_channel() {

		return src_channel;
	}

	public void setSrc_channel(String src_channel) {

		this.src_channel = src_channel;
	}

	public String getSrc_corp() {

		return src_corp;
	}

	public void setSrc_corp(String src_corp) {

		this.src_corp = src_corp;
	}

	public String getSrc_buid() {

		return src_buid;
	}

	public void setSrc_buid(String src_buid) {

		this.src_buid = src_buid;
	}

	public String getAccnt_no() {

		return accnt_no;
	}

	public void setAccnt_no(String accnt_no) {

		this.accnt_no = accnt_no;
	}

	public Date getEff_date() {

		return eff_date;
	}

	/**
	 * The caller's Date object is stored as is, so later changes to that object show through this
	 * field; the same holds for every Date setter here.
	 */
	public void setEff_date(Date eff_date) {

		this.eff_date = eff_date;
	}

	public Date getExp_date() {

		return exp_date;
	}

	public void setExp_date(Date exp_date) {

		this.exp_date = exp_date;
	}

	public String getExpire_mode() {

		return expire_mode;
	}

	public void setExpire_mode(String expire_mode) {

		this.expire_mode = expire_mode;
	}

	public String getEvt_scd() {

		return evt_scd;
	}

	public void setEvt_scd(String evt_scd) {

		this.evt_scd = evt_scd;
	}

	public String getUse_scope() {

		return use_scope;
	}

	public void setUse_scope(String use_scope) {

		this.use_scope = use_scope;
	}

	public String getUser_id() {

		return user_id;
	}

	public void setUser_id(String user_id) {

		this.user_id = user_id;
	}

	public String getGet_evt_scd() {

		return get_evt_scd;
	}

	public void setGet_evt_scd(String get_evt_scd) {

		this.get_evt_scd = get_evt_scd;
	}

	public String getGet_evt_id() {

		return get_evt_id;
	}

	public void setGet_evt_id(String get_evt_id) {

		this.get_evt_id = get_evt_id;
	}

	public String getGet_rule_id() {

		return get_rule_id;
	}

	public void setGet_rule_id(String get_rule_id) {

		this.get_rule_id = get_rule_id;
	}

	public Date getIssue_date() {

		return issue_date;
	}

	public void setIssue_date(Date issue_date) {

		this.issue_date = issue_date;
	}

	public Long getDelay_days() {

		return delay_days;
	}

	public void setDelay_days(Long delay_days) {

		this.delay_days = delay_days;
	}

	public String getValidity_mode() {

		return validity_mode;
	}

	public void setValidity_mode(String validity_mode) {

		this.validity_mode = validity_mode;
	}

	public Long getValidity_days() {

		return validity_days;
	}

	public void setValidity_days(Long validity_days) {

		this.validity_days = validity_days;
	}

	public Date getLogdate() {

		return logdate;
	}

	public void setLogdate(Date logdate) {

		this.logdate = logdate;
	}

	public String getOccur_channel() {

		return occur_channel;
	}

	public void setOccur_channel(String occur_channel) {

		this.occur_channel = occur_channel;
	}

	public String getOccur_corp() {

		return occur_corp;
	}

	public void setOccur_corp(String occur_corp) {

		this.occur_corp = occur_corp;
	}

	public String getOccur_buid() {

		return occur_buid;
	}

	public void setOccur_buid(String occur_buid) {

		this.occur_buid = occur_buid;
	}

	public String getOccur_term() {

		return occur_term;
	}

	public void setOccur_term(String occur_term) {

		this.occur_term = occur_term;
	}

	public long getOccur_invno() {

		return occur_invno;
	}

	public void setOccur_invno(long occur_invno) {

		this.occur_invno = occur_invno;
	}

	public String getOccur_orderno() {

		return occur_orderno;
	}

	public void setOccur_orderno(String occur_orderno) {

		this.occur_orderno = occur_orderno;
	}

	public long getOccur_consseq() {

		return occur_consseq;
	}

	public void setOccur_consseq(long occur_consseq) {

		this.occur_consseq = occur_consseq;
	}

	public String getOccur_workno() {

		return occur_workno;
	}

	public void setOccur_workno(String occur_workno) {

		this.occur_workno = occur_workno;
	}

	public String getOccur_op() {

		return occur_op;
	}

	public void setOccur_op(String occur_op) {

		this.occur_op = occur_op;

		// The rebuild runs after the assignment so it sees the new value. Because all three
		// setters do this, the summary comes out the same whatever order they are called in, once
		// the last of the three has been set.
		setSummary();
	}

	public String getSrc_type() {

		return src_type;
	}

	public void setSrc_type(String src_type) {

		this.src_type = src_type;
	}

	public String getMemo() {

		return memo;
	}

	public void setMemo(String memo) {

		this.memo = memo;
	}

	public String getDealtype() {

		return dealtype;
	}

	public void setDealtype(String dealtype) {

		this.dealtype = dealtype;

		// The rebuild runs on every call, so setting dealtype again replaces an explicitly set
		// summary whenever the other two fields are non-empty.
		setSummary();
	}

	public String getTranstype() {

		return transtype;
	}

	public void setTranstype(String transtype) {

		this.transtype = transtype;

		// Setting transtype to null or empty after a summary has been built leaves that old
		// summary in place.
		setSummary();
	}

	public String getOccur_salebill() {

		return occur_salebill;
	}

	public void setOccur_salebill(String occur_salebill) {

		this.occur_salebill = occur_salebill;
	}

	public String getOccur_billid() {

		return occur_billid;
	}

	public void setOccur_billid(String occur_billid) {

		this.occur_billid = occur_billid;
	}

	public String getOccur_billsta() {

		return occur_billsta;
	}

	public void setOccur_billsta(String occur_billsta) {

		this.occur_billsta = occur_billsta;
	}

	public String getOccur_billstaname() {

		return occur_billstaname;
	}

	public void setOccur_billstaname(String occur_billstaname) {

		this.occur_billstaname = occur_billstaname;
	}

	public String getOccur_sourceorderno() {

		return occur_sourceorderno;
	}

	public void setOccur_sourceorderno(String occur_sourceorderno) {

		this.occur_sourceorderno = occur_sourceorderno;
	}

	public String getGain_time_type() {

		return gain_time_type;
	}

	public void setGain_time_type(String gain_time_type) {

		this.gain_time_type = gain_time_type;
	}

	public double getFreezeamt() {

		return freezeamt;
	}

	public void setFreezeamt(double freezeamt) {

		this.freezeamt = freezeamt;
	}

	public long getIsrollback() {

		return isrollback;
	}

	public void setIsrollback(long isrollback) {

		this.isrollback = isrollback;
	}

	public String getSrc_accntno() {

		return src_accntno;
	}

	public void setSrc_accntno(String src_accntno) {

		this.src_accntno = src_accntno;
	}

	public String getOccur_cid() {

		return occur_cid;
	}

	public void setOccur_cid(String occur_cid) {

		this.occur_cid = occur_cid;
	}

	public double getAct_balance() {

		return act_balance;
	}

	public void setAct_balance(double act_balance) {

		this.act_balance = act_balance;
	}

	public double getTot_balance() {

		return tot_balance;
	}

	public void setTot_balance(double tot_balance) {

		this.tot_balance = tot_balance;
	}

	public double getFs_canuse() {

		return fs_canuse;
	}

	public void setFs_canuse(double fs_canuse) {

		this.fs_canuse = fs_canuse;
	}

	public double getFs_unact() {

		return fs_unact;
	}

	public void setFs_unact(double fs_unact) {

		this.fs_unact = fs_unact;
	}

	public double getFs_freeze() {

		return fs_freeze;
	}

	public void setFs_freeze(double fs_freeze) {

		this.fs_freeze = fs_freeze;
	}

	public double getUnact_balance() {

		return unact_balance;
	}

	public void setUnact_balance(double unact_balance) {

		this.unact_balance = unact_balance;
	}

	public double getFreeze_balance() {

		return freeze_balance;
	}

	public void setFreeze_balance(double freeze_balance) {

		this.freeze_balance = freeze_balance;
	}

	public String getOtinfo1() {

		return otinfo1;
	}

	public void setOtinfo1(String otinfo1) {

		this.otinfo1 = otinfo1;
	}

	public String getOtinfo2() {

		return otinfo2;
	}

	public void setOtinfo2(String otinfo2) {

		this.otinfo2 = otinfo2;
	}

	public String getOtinfo3() {

		return otinfo3;
	}

	public void setOtinfo3(String otinfo3) {

		this.otinfo3 = otinfo3;
	}

	public String getOtinfo4() {

		return otinfo4;
	}

	public void setOtinfo4(String otinfo4) {

		this.otinfo4 = otinfo4;
	}

	public String getOtinfo5() {

		return otinfo5;
	}

	public void setOtinfo5(String otinfo5) {

		this.otinfo5 = otinfo5;
	}

	public double getZxrate() {

		return zxrate;
	}

	public void setZxrate(double zxrate) {

		this.zxrate = zxrate;
	}

	public double getReo() {
		return reo;
	}

	public void setReo(double reo) {
		this.reo = reo;
	}

	/**
	 * Returns AccountLogBean directly, so callers need no cast.
	 */
	@Override
	public AccountLogBean clone() {
		AccountLogBean o = null;
		try {
			// On CloneNotSupportedException the stack trace is printed and null is returned, so
			// callers receive null rather than an exception.
			o = (AccountLogBean) super.clone();

		}
		catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return o;
	}

	private String rulememo;

	public String getRulememo() {

		return rulememo;
	}

	public void setRulememo(String rulememo) {

		this.rulememo = rulememo;
	}
	
	private String occur_tenant;
	
	private double cost_amount;
	
	private double cost_point;

	private String tenantcode;

	public String getOccur_tenant() {
		return occur_tenant;
	}

	public void setOccur_tenant(String occur_tenant) {
		this.occur_tenant = occur_tenant;
	}

	public double getCost_amount() {
		return cost_amount;
	}

	public void setCost_amount(double cost_amount) {
		this.cost_amount = cost_amount;
	}

	public double getCost_point() {
		return cost_point;
	}

	public void setCost_point(double cost_point) {
		this.cost_point = cost_point;
	}
	
}
