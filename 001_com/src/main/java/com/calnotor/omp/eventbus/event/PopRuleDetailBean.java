package com.calnotor.omp.eventbus.event;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Rule detail rows for one activity, stored in the popruledetail collection and tied to their head
 * row through billno, the master-slave key below.
 */
@Document(collection = "popruledetail")
public class PopRuleDetailBean extends BillAbstractBean {

	private static final long serialVersionUID = -5711832000741756770L;
	// 必须配置
	static final String ID_KEY = "ph_key";// 自增ID对应的key
	/**
	 * No unique-key set of its own, so several detail rows may share one billno; they are told
	 * apart only by rowno and ph_key.
	 */
	static final String[] UNIQUE_KEYS = null;// 联合唯一键对应的key
	static final Map<String, Object> DEPENDENCY = null;// 依赖对象配置
	static final String MASTER_SLAVE_KEY = "billno";// 主从单据关联的key

	/**
	 * A ph_key below 1 fails bean validation.
	 */
	@Min(1)
	long ph_key;// 表头key
	/**
	 * Must be non-empty, because it is the only link back to the head row.
	 */
	@NotEmpty
	String billno;// 活动编号
	/**
	 * Row numbers start at 0; every tier keeps a row 0.
	 */
	int rowno;// 规则行号 从规则0开始,采用层级均有规则0
	double rulethresholds;// 条件阈值
	double rulecondition;// 条件
	double ruleresult;// 条件结果
	String rulememo;// 规则描述
	double rulelimit;// 规则限额/拟定销售额

	/**
	 * Not persisted: it is read only while computing, and a row loaded from the store comes back
	 * with a null prcmode.
	 */
	@Transient
	private String prcmode;// 计算方式 A:平均 N:非平均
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
	 * @return the billno
	 */
	public String getBillno() {
		return billno;
	}

	/**
	 * @param billno the billno to set
	 */
	public void setBillno(String billno) {
		this.billno = billno;
	}

	/**
	 * @return the rowno
	 */
	public int getRowno() {
		return rowno;
	}

	/**
	 * @param rowno the rowno to set
	 */
	public void setRowno(int rowno) {
		this.rowno = rowno;
	}

	/**
	 * @return the rulethresholds
	 */
	public double getRulethresholds() {
		return rulethresholds;
	}

	/**
	 * @param rulethresholds the rulethresholds to set
	 */
	public void setRulethresholds(double rulethresholds) {
		this.rulethresholds = rulethresholds;
	}

	/**
	 * @return the rulecondition
	 */
	public double getRulecondition() {
		return rulecondition;
	}

	/**
	 * @param rulecondition the rulecondition to set
	 */
	public void setRulecondition(double rulecondition) {
		this.rulecondition = rulecondition;
	}

	/**
	 * @return the ruleresult
	 */
	public double getRuleresult() {
		return ruleresult;
	}

	/**
	 * @param ruleresult the ruleresult to set
	 */
	public void setRuleresult(double ruleresult) {
		this.ruleresult = ruleresult;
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

	public double getRulelimit() {
		return rulelimit;
	}

	public void setRulelimit(double rulelimit) {
		this.rulelimit = rulelimit;
	}

	/**
	 * @return the prcmode
	 */
	public String getPrcmode() {
		return prcmode;
	}

	/**
	 * @param prcmode the prcmode to set
	 */
	public void setPrcmode(String prcmode) {
		this.prcmode = prcmode;
	};

}
