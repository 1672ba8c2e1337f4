/*
 * A MongoDB-mapped rule row of a promotional event bill, kept in the "popeventruledet" collection
 * and tied to its head bill through billno. Each row points at a rule bill through poprulemoduleid
 * and poprulebillno and carries its dates and benefit values. Validation requires ph_key of at
 * least 1 and non-empty billno, poprulemoduleid and poprulebillno; the rest is plain getters and
 * setters.
 */
package com.calnotor.omp.eventbus.event;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Date;
import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * 描述: POPEVENT规则
 */
@Document(collection = "popeventruledet")
public class PopEventRuleBean extends BillAbstractBean {

	/**
	 * Needed for Serializable; it shares its value with PopEventPayBean, which does not matter
	 * across separate classes.
	 */
	private static final long serialVersionUID = -5711832000741756770L;

	final static String ID_KEY = "ph_key";
	/**
	 * No uniqueness key is declared, so duplicate rule rows are not rejected by this definition.
	 */
	final static String[] UNIQUE_KEYS = null;
	final static Map<String, Object> DEPENDENCY = null;
	/**
	 * billno links each rule row to the PopEventHeadBean with the same bill number.
	 */
	final static String MASTER_SLAVE_KEY = "billno";

	@Min(1)
	long ph_key;// 主键

	@NotEmpty
	String billno;

	int rowno; // 流水号

	String cancelflag;//是否删除 N/Y
	
	/**
	 * Kept as a plain string; the N and R values are not checked here.
	 */
	String taketype;//取数方式：N无，R随机

	String ruletype;//规则方案

	@NotEmpty
	String poprulemoduleid; // 原单类型：扣率规则、积分规则、取数公式、促销管理、临时扣率规则
	
	@NotEmpty
	String poprulebillno; // 规则单号

	@Transient
	@Field("(SELECT rulememo FROM poprulehead WHERE billno = popeventruledet.poprulebillno and ent_id = popeventruledet.ent_id)")
	String poprulebillno_name; // 规则单说明
	
	Date poprulesdate; // 开始日期

	Date popruleedate; // 结束日期
	
	/**
	 * The benefit values are primitives that read as 0.0 when unset.
	 */
	double rulecondition;//剩余值
	
	double amt;//优惠值：原价
	
	double maxamt;//最大数量
	
	double jf;//优惠积分
	
	double zsbl;//优惠赠送比例
	
	double zsamt;//赠送金额

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public int getRowno() {
		return rowno;
	}

	public void setRowno(int rowno) {
		this.rowno = rowno;
	}

	public String getPoprulemoduleid() {
		return poprulemoduleid;
	}

	public void setPoprulemoduleid(String poprulemoduleid) {
		this.poprulemoduleid = poprulemoduleid;
	}
	/**
	 * Returns only what was set directly, since the field is not loaded from the document.
	 */
	public String getPoprulebillno_name() {
		return poprulebillno_name;
	}

	public void setPoprulebillno_name(String poprulebillno_name) {
		this.poprulebillno_name = poprulebillno_name;
	}

	public String getPoprulebillno() {
		return poprulebillno;
	}

	public void setPoprulebillno(String poprulebillno) {
		this.poprulebillno = poprulebillno;
	}

	public String getTaketype() {
		return taketype;
	}

	public void setTaketype(String taketype) {
		this.taketype = taketype;
	}

	public String getRuletype() {
		return ruletype;
	}

	public void setRuletype(String ruletype) {
		this.ruletype = ruletype;
	}

	public String getCancelflag() {
		return cancelflag;
	}

	public void setCancelflag(String cancelflag) {
		this.cancelflag = cancelflag;
	}

	public double getRulecondition() {
		return rulecondition;
	}

	public void setRulecondition(double rulecondition) {
		this.rulecondition = rulecondition;
	}

	public double getAmt() {
		return amt;
	}

	public void setAmt(double amt) {
		this.amt = amt;
	}

	public double getMaxamt() {
		return maxamt;
	}

	public void setMaxamt(double maxamt) {
		this.maxamt = maxamt;
	}

	public double getJf() {
		return jf;
	}

	public void setJf(double jf) {
		this.jf = jf;
	}

	public double getZsbl() {
		return zsbl;
	}

	public void setZsbl(double zsbl) {
		this.zsbl = zsbl;
	}

	public double getZsamt() {
		return zsamt;
	}

	public void setZsamt(double zsamt) {
		this.zsamt = zsamt;
	}

	public Date getPoprulesdate() {
		return poprulesdate;
	}

	public void setPoprulesdate(Date poprulesdate) {
		this.poprulesdate = poprulesdate;
	}

	public Date getPopruleedate() {
		return popruleedate;
	}

	/**
	 * Stores the caller's Date reference rather than a copy.
	 */
	public void setPopruleedate(Date popruleedate) {
		this.popruleedate = popruleedate;
	}
	
}
