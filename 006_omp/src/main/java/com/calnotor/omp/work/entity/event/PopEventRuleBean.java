/*
 * Carries one rule line of a promotion bill, mapped to the popeventruledet collection: the rule
 * module and rule bill it points to, its validity dates, and its condition, amount, point and
 * conversion figures. All fields are package-visible with pass-through accessors, and
 * poprulebillno_name is the one field that Spring Data MongoDB leaves out of storage.
 */
package com.calnotor.omp.work.entity.event;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Date;
import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * 特价-多重规则明细表 <br>
 * 
 */
@Document(collection = "popeventruledet")
public class PopEventRuleBean extends BillAbstractBean {
	
	/**
	 * Uses the same value as PopEventPayBean and PopEventZkqDetailBean. Java checks the UID only
	 * against serialized forms of the same class, so the shared number causes no clash between
	 * these classes.
	 */
	private static final long serialVersionUID = -5711832000741756770L;

	final static String ID_KEY = "ph_key";
	
	final static String[] UNIQUE_KEYS = null; 
	
	final static Map<String,Object> DEPENDENCY = null;
	
	final static String MASTER_SLAVE_KEY = "billno";
	
	/**
	 * Fails validation at its default of 0, so the row needs a key of 1 or more before it is
	 * validated.
	 */
	@Min(1)
	long ph_key;
	
	@NotEmpty
	String billno;
	
	int rowno;
	
	/**
	 * 作废标量
	 */
	String cancelflag;
	
	/**
	 * 类型
	 */
	String taketype;
	
	/**
	 * 规则类型
	 */
	String ruletype;
	
	/**
	 * 规则模块
	 */
	@NotEmpty
	String poprulemoduleid;
	
	/**
	 * 规则单号
	 */
	@NotEmpty
	String poprulebillno;
	
	/**
	 * 规则单名
	 */
	@Transient
	@Field("(SELECT rulememo FROM poprulehead WHERE billno = popeventruledet.poprulebillno and ent_id = popeventruledet.ent_id)")
	String poprulebillno_name;
	
	/**
	 * 有效日期开始
	 */
	Date poprulesdate;
	
	/**
	 * 有效日期结束
	 */
	Date popruleedate;
	
	/**
	 * 条件
	 */
	double rulecondition;
	
	/**
	 * 金额
	 */
	double amt;
	
	/**
	 * 最大金额
	 */
	double maxamt;
	
	/**
	 * 积分
	 */
	double jf;
	
	/**
	 * 折算比例
	 */
	double zsbl;
	
	/**
	 * 折算金额
	 */
	double zsamt;
	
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

	/**
	 * Returns the stored Date reference, not a copy, so changing it through the caller also
	 * changes this bean; null if never set.
	 */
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
	 * Stores the reference as passed; nothing here checks that the end date is on or after
	 * poprulesdate.
	 */
	public void setPopruleedate(Date popruleedate) {
		this.popruleedate = popruleedate;
	}
	
	
}
