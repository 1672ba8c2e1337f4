/*
 * Holds the head record of a debit note, mapped to the debitnotehead collection and extending
 * BillAbstractHeadBean. Its detail rows are stored in their own debitnotedetail collection and
 * linked through billno. The debitnotedetail list here is @Transient, so Spring Data neither
 * writes it with the head nor fills it on load. Callers have to load and save the rows themselves.
 * The accessors only store and return values.
 */
package com.calnotor.omp.work.entity.settle;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Min;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 客户付款单
 * 
 * billstatus S-保存, H-待审, A-通过, I-否决
 *
 */
@Document(collection ="debitnotehead")
public class DebitnoteHeadBean extends BillAbstractHeadBean{

	private static final long serialVersionUID = -1781254272461988116L;
	
	static final String ID_KEY = "ph_key";		//自增主键
	/**
	 * billno is declared unique for heads, whereas the detail class leaves UNIQUE_KEYS null
	 * because its rows repeat the head billno.
	 */
	static final String[] UNIQUE_KEYS = {"billno"};		//不判断唯一性的不用填
	static final Map<String, Object> DEPENDENCY = null;		//不判断十四个参照表引用关系，得的不用填
	static final String MASTER_SLAVE_KEY = "billno";	//主子表的主单主键字段名
	
	@Min(1)
	long ph_key;			//流水号主键
	
	private String ctid;	    //客户账号

	private String ctid_name;   //客户名称

	private Date sdate;         //起始日期

	private Date edate;        //终止日期

	/**
	 * skje is set directly; nothing here sums it from the detail rows' skje, so keeping the two in
	 * step is the caller's job.
	 */
	private double skje;        //付款金额

	private String memo;        //备注

	@Transient
	List<DebitnoteDetailBean> debitnotedetail;
	
	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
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

	public double getSkje() {
		return skje;
	}

	public void setSkje(double skje) {
		this.skje = skje;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public List<DebitnoteDetailBean> getDebitnotedetail() {
		return debitnotedetail;
	}

	public void setDebitnotedetail(List<DebitnoteDetailBean> debitnotedetail) {
		this.debitnotedetail = debitnotedetail;
	}

	public String getCtid() {
		return ctid;
	}

	public void setCtid(String ctid) {
		this.ctid = ctid;
	}

	public String getCtid_name() {
		return ctid_name;
	}

	public void setCtid_name(String ctid_name) {
		this.ctid_name = ctid_name;
	}
		
}
