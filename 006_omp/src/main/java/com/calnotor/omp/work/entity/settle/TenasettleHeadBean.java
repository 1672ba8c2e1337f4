/*
 * Holds the head record of a customer settlement statement, mapped to the tenasettlehead
 * collection and extending BillAbstractHeadBean. Its TenasettleDetailBean rows live in their own
 * tenasettledetail collection and are linked by billno. The tenasettledetail list here is
 * @Transient, so callers load and save the rows themselves. The accessors only store and return
 * values, with no totals computed.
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
 * 客户结算对账单
 * 
 * billstatus S-保存, H-待审, A-通过, I-否决
 *
 */
@Document(collection ="tenasettlehead")
public class TenasettleHeadBean extends BillAbstractHeadBean{
	
	private static final long serialVersionUID = -1620434011399244073L;
	
	static final String ID_KEY = "ph_key";		//自增主键
	/**
	 * billno is declared unique among heads, while the detail rows repeat it and leave UNIQUE_KEYS
	 * null.
	 */
	static final String[] UNIQUE_KEYS = {"billno"};		//不判断唯一性的不用填
	static final Map<String, Object> DEPENDENCY = null;		//不判断十四个参照表引用关系，得的不用填
	static final String MASTER_SLAVE_KEY = "billno";	//主子表的主单主键字段名
	
	@Min(1)
	long ph_key;		
	
	private Date sdate;         //起始日期

	private Date edate;        //终止日期

	private String ctid;	    //客户账号

	private String ctid_name;   //客户名称

	private String manager;

	private String manager_name;

	private String tel;

	/**
	 * zxje, jsje and yqje share names with TenasettleDetailBean fields, but no code here totals
	 * the rows into them; mqje exists only on the head.
	 */
	private double zxje;

	private double jsje;

	private String memo;        //备注

	/**
	 * isfk is a free String; this class enforces no set of allowed values for it.
	 */
	private String isfk;        //是否开具付款单

	private double yqje; //逾期金额

	private double mqje; //本期金额

	@Transient
	List<TenasettleDetailBean> tenasettledetail;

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

	public String getManager() {
		return manager;
	}

	public void setManager(String manager) {
		this.manager = manager;
	}

	public String getManager_name() {
		return manager_name;
	}

	public void setManager_name(String manager_name) {
		this.manager_name = manager_name;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public double getZxje() {
		return zxje;
	}

	public void setZxje(double zxje) {
		this.zxje = zxje;
	}

	public double getJsje() {
		return jsje;
	}

	public void setJsje(double jsje) {
		this.jsje = jsje;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getIsfk() {
		return isfk;
	}

	public void setIsfk(String isfk) {
		this.isfk = isfk;
	}

	public List<TenasettleDetailBean> getTenasettledetail() {
		return tenasettledetail;
	}

	public void setTenasettledetail(List<TenasettleDetailBean> tenasettledetail) {
		this.tenasettledetail = tenasettledetail;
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

	public double getYqje() {
		return yqje;
	}

	public void setYqje(double yqje) {
		this.yqje = yqje;
	}

	public double getMqje() {
		return mqje;
	}

	public void setMqje(double mqje) {
		this.mqje = mqje;
	}

}
