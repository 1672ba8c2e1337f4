/*
 * Holds one account detail row, mapped by Spring Data MongoDB to the accountlist collection and
 * extending AbstractEntityBean for what it shares with other entities. It only carries data: each
 * private field has a getter and setter that store or return the value unchanged. No value is
 * derived, defaulted or checked against another field here. Annotations such as @Min(1) on ph_key
 * take effect only when a Bean Validation validator is run on the object, not when a setter is
 * called.
 */
package com.calnotor.omp.work.entity.settle;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.springframework.data.mongodb.core.mapping.Document;

//账户明细表
@Document(collection = "accountlist")
public class AccountlistBean extends AbstractEntityBean {
	
	private static final long serialVersionUID = -712928227925821357L;
	
	/**
	 * Holds the name of the key field as text, not a key value, so it must be renamed together
	 * with the ph_key field.
	 */
	static final String ID_KEY = "ph_key";    //客户历史账户自增主键
	
	@Min(1)
    private long ph_key;               //流水号 
    
    private Date ph_timestamp;         //流水时间
 
    @NotNull
    private long ent_id;
    
    @NotNull
    private long ctid;		    //客户账号
    
    @NotNull
	private String tid;         //反算tid(moss的tbl_restlist内部单号)
	
	private String tid_name;    //反算tid名称
	
	private String group_id;    //集团客户账号
	
	private Date fsdate;        //发送日期
	
	/**
	 * The amounts and counts from here on are doubles that read 0.0 when never set, so an unset
	 * value looks the same as a real zero.
	 */
	private double jf;          //积分
	
	private double zfje;        //总费用(金额=总费用+部分积分*积分单价),出清的费用 (和tbl_restlist中tran_fee含义一样)
	
	private double mz;          //全免的费用
	
	private double zs;          //张数
	
	private String otype;       //号段类型(I 国内 O 国外 M集团)
	
	/**
	 * isjs, jsdate and jsbillno exist here but not in AccountsalelistBean, which otherwise
	 * declares the same fields.
	 */
	private String isjs;        //是否出帐单 I否 O是
	
	private Date jsdate;        //出账日期(和tbl_restlist中collect_date含义一样)
	
	private String jsbillno;    //计算生成的reckondan表主键billno
	
	private double fl;          //节省费用
	
	private String simple_usage_desc; //业务大类
	
	private String mktid;    //项目编码
	
	private String mktid_name;    //项目编码名称
	
	
	public long getPh_key() {
		return ph_key;
	}

	/**
	 * The parameter name differs from the field, but the value is stored unchanged in ph_key.
	 */
	public void setPh_key(long product_key) {
		this.ph_key = product_key;
	}
	
	public Date getPh_timestamp() {
		return ph_timestamp;
	}

	public void setPh_timestamp(Date ph_timestamp) {
		this.ph_timestamp = ph_timestamp;
	}
	
	public long getEnt_id() {
		return ent_id;
	}

	/**
	 * Overrides the AbstractEntityBean setter so the value goes into this class's own ent_id
	 * field, the one getEnt_id returns.
	 */
	@Override
	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public long getCtid() {
		return ctid;
	}

	public void setCtid(long ctid) {
		this.ctid = ctid;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getGroup_id() {
		return group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public Date getFsdate() {
		return fsdate;
	}

	public void setFsdate(Date fsdate) {
		this.fsdate = fsdate;
	}

	public double getJf() {
		return jf;
	}

	public void setJf(double jf) {
		this.jf = jf;
	}

	public double getMz() {
		return mz;
	}

	public void setMz(double mz) {
		this.mz = mz;
	}

	public double getZs() {
		return zs;
	}

	public void setZs(double zs) {
		this.zs = zs;
	}

	public String getOtype() {
		return otype;
	}

	public void setOtype(String otype) {
		this.otype = otype;
	}

	public String getIsjs() {
		return isjs;
	}

	public void setIsjs(String isjs) {
		this.isjs = isjs;
	}

	public Date getJsdate() {
		return jsdate;
	}

	public void setJsdate(Date jsdate) {
		this.jsdate = jsdate;
	}

	public String getJsbillno() {
		return jsbillno;
	}

	public void setJsbillno(String jsbillno) {
		this.jsbillno = jsbillno;
	}

	public double getZfje() {
		return zfje;
	}

	public void setZfje(double zfje) {
		this.zfje = zfje;
	}

	public double getFl() {
		return fl;
	}

	public void setFl(double fl) {
		this.fl = fl;
	}

	public String getSimple_usage_desc() {
		return simple_usage_desc;
	}

	public void setSimple_usage_desc(String simple_usage_desc) {
		this.simple_usage_desc = simple_usage_desc;
	}

	public String getTid_name() {
		return tid_name;
	}

	public void setTid_name(String tid_name) {
		this.tid_name = tid_name;
	}

	public String getMktid() {
		return mktid;
	}

	public void setMktid(String mktid) {
		this.mktid = mktid;
	}

	public String getMktid_name() {
		return mktid_name;
	}

	public void setMktid_name(String mktid_name) {
		this.mktid_name = mktid_name;
	}
	
	
}
