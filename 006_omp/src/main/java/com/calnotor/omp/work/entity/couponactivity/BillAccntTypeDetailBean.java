/*
 * Holds one coupon detail row for a bill, with type, group, face-value mode and amount, threshold,
 * reduction, gift, cap and discount figures. Spring Data MongoDB maps it to the collection
 * baccnttypedet, which BillAccntTypeDetBean also names. Every number other than ph_key and rowno
 * is a double here, so zs and maxzs can hold fractions that the int fields of BillAccntTypeDetBean
 * cannot. This class has no accnttype_name or accnt_use.
 */
package com.calnotor.omp.work.entity.couponactivity;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "baccnttypedet")
public class BillAccntTypeDetailBean extends BillAbstractBean {
	/**
	 * BillAccntTypeGoodsBean uses the same value, but Java checks it per class during
	 * deserialization, so the repeat does not link the two.
	 */
	private static final long serialVersionUID = -6001272761853602874L;
	
    /**
     * UNIQUE_KEYS and DEPENDENCY are null, so anything reading them has to test for null before
     * use.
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
	String accnttype;
	String accntgroup;
	String face_mode; 	//面值策略 （0：固定面值，1：为区间面值）
	double face_val; 		//面值
	double rulecondition; //规则生效金额
	double amt; 		//大额消费减  		
	double zs; 		//赠送面值 （从面值拿%）
	double maxzs; 	//赠送上限    备注(每购买100元以内赠送20元，超出部分不送)
	double maxamt; 	//满额赠券面值上限
	//满赠相关的信息
	double jf; 		//抵扣金额       抵扣金额满赠 赠券与柜面都是抵扣价，柜面不用计算折扣，赠券计算折扣率存库zsbl
	double zsbl;		//折扣率
	double zsje;
	
	public double getZsje() {
		return zsje;
	}
	public void setZsje(double zsje) {
		this.zsje = zsje;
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
	public double getZs() {
		return zs;
	}
	public void setZs(double zs) {
		this.zs = zs;
	}
	public double getMaxzs() {
		return maxzs;
	}
	public void setMaxzs(double maxzs) {
		this.maxzs = maxzs;
	}
	public double getMaxamt() {
		return maxamt;
	}
	public void setMaxamt(double maxamt) {
		this.maxamt = maxamt;
	}
	public String getAccntgroup() {
		return accntgroup;
	}
	public void setAccntgroup(String accntgroup) {
		this.accntgroup = accntgroup;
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
	
	
}
