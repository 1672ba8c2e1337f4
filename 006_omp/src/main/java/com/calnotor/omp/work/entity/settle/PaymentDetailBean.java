/*
 * Holds one detail row of a payment, stored in the paymentdetail collection and tied to a
 * PaymentHeadBean through the billno field that MASTER_SLAVE_KEY names. The static constants
 * describe the key setup of this bill class. The fields are carried through plain getters and
 * setters with no logic.
 */
package com.calnotor.omp.work.entity.settle;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Date;
import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 客户付款单明细
 *
 */
@Document(collection ="paymentdetail")
public class PaymentDetailBean extends BillAbstractBean{
	
	private static final long serialVersionUID = 5398892979683939549L;
	
	static final String ID_KEY = "ph_key";	    //自增主键
	/**
	 * Left null, while PaymentHeadBean lists billno, because many detail rows share the same head
	 * billno.
	 */
	static final String[] UNIQUE_KEYS = null;	//不判断唯一性的不用填
	static final Map<String, Object> DEPENDENCY = null;	//不判断十四个参照表引用关系，得的不用填
	static final String MASTER_SLAVE_KEY = "billno";	//主子表的主单主键字段名
	
	@Min(1)
	long ph_key;            //流水号
	
	@NotEmpty
	String billno;          //单号
	
	/**
	 * Defaults to 0, and no code here numbers rows, so the caller sets rowno.
	 */
	int rowno;             //行号

	/**
	 * ctid is a String, unlike the long ctid in AccountlistBean, so values copied across need a
	 * conversion.
	 */
	private String ctid;	    //客户账号

	private String chargetype;	//费用类型 账户费用：P，话费：I，话费折让：D，通用费用：C

	private String chargebillno;//费用来源单号

	private Date sdate;         //起始日期

	private Date edate;        //终止日期

	/**
	 * fkje is a double that reads 0.0 when unset, and nothing here links it to the head's fkje
	 * total.
	 */
	private double fkje;        //付款金额
	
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

	public String getCtid() {
		return ctid;
	}

	public void setCtid(String ctid) {
		this.ctid = ctid;
	}

	public String getChargetype() {
		return chargetype;
	}

	public void setChargetype(String chargetype) {
		this.chargetype = chargetype;
	}

	public String getChargebillno() {
		return chargebillno;
	}

	public void setChargebillno(String chargebillno) {
		this.chargebillno = chargebillno;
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

	public double getFkje() {
		return fkje;
	}

	public void setFkje(double fkje) {
		this.fkje = fkje;
	}
	
}
