/*
 * Holds one detail row of a customer settlement statement, stored in the tenasettledetail
 * collection and tied to a TenasettleHeadBean through billno, which MASTER_SLAVE_KEY names. The
 * static constants describe the key setup. Each remaining field is a plain value with a getter and
 * setter, and nothing in this class computes or checks one field from another.
 */
package com.calnotor.omp.work.entity.settle;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Date;
import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 客户结算对账单明细
 *
 */
@Document(collection ="tenasettledetail")
public class TenasettleDetailBean extends BillAbstractBean{

	private static final long serialVersionUID = -5237787661823846771L;
	
	static final String ID_KEY = "ph_key";	    //自增主键
	/**
	 * Left null, since every row of one statement repeats the head billno, which the head class
	 * declares unique.
	 */
	static final String[] UNIQUE_KEYS = null;	//不判断唯一性的不用填
	static final Map<String, Object> DEPENDENCY = null;	//不判断十四个参照表引用关系，得的不用填
	static final String MASTER_SLAVE_KEY = "billno";	//主子表的主单主键字段名
	
	@Min(1)
	long ph_key;            //流水号
	
	@NotEmpty
	String billno;          //单号
	
	/**
	 * Defaults to 0 and is not assigned here, so the caller numbers the rows.
	 */
	int rowno;             //行号

	/**
	 * Several of the fields below share names with AccountlistBean fields, such as tid, jf, zfje,
	 * mz, zs and fl, but nothing here copies or derives them.
	 */
	private String tid;    

	private String tid_name;

	private String simple_usage_desc; //业务大类

	private Date sdate;

	private Date edate;

	private String otype;

	/**
	 * ctid is a String, as in the other bill classes, while AccountlistBean keeps ctid as a long.
	 */
	private String ctid;

	private String group_id;

	/**
	 * The numeric fields from here on are doubles that read 0.0 when unset, so an unset value
	 * cannot be told apart from zero.
	 */
	private double jf;

	/**
	 * zxbl is stored as given; no range is checked and no other field is computed from it here.
	 */
	private double zxbl;

	private double mz;

	private double zs;

	private double zfje;

	private double gmje;

	private double fl;	

	private double zxje;

	private double jsje;

	private double yqje;
	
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

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getTid_name() {
		return tid_name;
	}

	public void setTid_name(String tid_name) {
		this.tid_name = tid_name;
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

	public String getOtype() {
		return otype;
	}

	public void setOtype(String otype) {
		this.otype = otype;
	}

	public String getCtid() {
		return ctid;
	}

	public void setCtid(String ctid) {
		this.ctid = ctid;
	}

	public String getGroup_id() {
		return group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public double getJf() {
		return jf;
	}

	public void setJf(double jf) {
		this.jf = jf;
	}

	public double getZxbl() {
		return zxbl;
	}

	public void setZxbl(double zxbl) {
		this.zxbl = zxbl;
	}

	public double getMz() {
		return mz;
	}

	public void setMz(double mz) {
		this.mz = mz;
	}

	public double getZfje() {
		return zfje;
	}

	public void setZfje(double zfje) {
		this.zfje = zfje;
	}

	public double getGmje() {
		return gmje;
	}

	public void setGmje(double gmje) {
		this.gmje = gmje;
	}

	public double getFl() {
		return fl;
	}

	public void setFl(double fl) {
		this.fl = fl;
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

	public double getZs() {
		return zs;
	}

	public void setZs(double zs) {
		this.zs = zs;
	}

	public double getYqje() {
		return yqje;
	}

	public void setYqje(double yqje) {
		this.yqje = yqje;
	}
	
}
