/*
 * Holds one coupon detail row for a bill, with coupon type and group, face-value mode and amount,
 * rule threshold, reduction, gift and cap amounts, and discount figures. Spring Data MongoDB maps
 * it to the collection baccnttypedet. BillAccntTypeDetailBean also names that collection and
 * declares most of the same fields. That class types zs and maxzs as double, where this one uses
 * int, and it has no accnttype_name or accnt_use.
 */
package com.calnotor.omp.work.entity.couponactivity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "baccnttypedet")
public class BillAccntTypeDetBean extends BillAbstractBean {
	private static final long serialVersionUID = 4591509423856165176L;
	
    /**
     * ID_KEY and MASTER_SLAVE_KEY hold the field names ph_key and billno as strings, while
     * UNIQUE_KEYS and DEPENDENCY are null rather than empty.
     */
    static final String ID_KEY = "ph_key";
    static final String[] UNIQUE_KEYS = null;
    static final Map<String,Object> DEPENDENCY = null;
    static final String MASTER_SLAVE_KEY ="billno";
	
    @Min(1)
    long ph_key;
    @NotEmpty
	String billno;
	int rowno;
	//=============电子券明细===============
	String accnttype;		//电子券类型
	/**
	 * Stored as a String, so the two modes are text values, and nothing here rejects other text.
	 */
	String face_mode; 	//面值策略 （0：固定面值，1：为区间面值）
	double face_val; 		//面值
	double rulecondition; //规则生效金额
	double amt; 		//大额消费减  		
				//当面值策略=1时
				//生效都>=规则生效金额时： amt减少
	int zs; 		//赠送面值 （从面值拿%）
	int maxzs; 	//赠送上限    备注(每购买100元以内赠送20元，超出部分不送)
	double maxamt; 	//满额赠券面值上限
	//满赠相关的信息
	double jf; 		//抵扣金额       抵扣金额满赠 赠券与柜面都是抵扣价，柜面不用计算折扣，赠券计算折扣率存库zsbl
	double zsbl;		//折扣率
	double zsje;		//满赠抵扣金额
	String accntgroup;   //BB电子券优惠分组
	
	//------------ 非存储字段
	String accnttype_name;  		//----非存储字段
	String accnt_use;
	public String getAccnttype() {
		return accnttype;
	}
	public void setAccnttype(String accnttype) {
		this.accnttype = accnttype;
	}
	public String getFace_mode() {
		return face_mode;
	}
	public void setFace_mode(String face_mode) {
		this.face_mode = face_mode;
	}
	public double getFace_val() {
		return face_val;
	}
	public void setFace_val(double face_val) {
		this.face_val = face_val;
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
	public int getZs() {
		return zs;
	}
	public void setZs(int zs) {
		this.zs = zs;
	}
	public int getMaxzs() {
		return maxzs;
	}
	public void setMaxzs(int maxzs) {
		this.maxzs = maxzs;
	}
	public double getMaxamt() {
		return maxamt;
	}
	public void setMaxamt(double maxamt) {
		this.maxamt = maxamt;
	}
	public double getZsbl() {
		return zsbl;
	}
	public void setZsbl(double zsbl) {
		this.zsbl = zsbl;
	}
	public double getZsje() {
		return zsje;
	}
	public void setZsje(double zsje) {
		this.zsje = zsje;
	}
	public String getAccntgroup() {
		return accntgroup;
	}
	public void setAccntgroup(String accntgroup) {
		this.accntgroup = accntgroup;
	}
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
	public String getAccnttype_name() {
		return accnttype_name;
	}
	public void setAccnttype_name(String accnttype_name) {
		this.accnttype_name = accnttype_name;
	}
	public String getAccnt_use() {
		return accnt_use;
	}
	public void setAccnt_use(String accnt_use) {
		this.accnt_use = accnt_use;
	}
	public double getJf() {
		return jf;
	}
	public void setJf(double jf) {
		this.jf = jf;
	}
	
	
}
