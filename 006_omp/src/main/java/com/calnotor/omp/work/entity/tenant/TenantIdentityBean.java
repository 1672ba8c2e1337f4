/*
 * Describes one identity record of a tenant account in the MongoDB collection tenantidentity: the
 * identity type, code and check code, and a validity window from dstart to dend. It also holds
 * delivery and notification settings and who entered the record and who last changed it. It
 * extends AbstractEntityBean rather than a bill bean and names no unique key and no master-slave
 * key, so it stands alone rather than as a row under a bill head. It keeps its own taid, tid,
 * mktid, ismanager and name fields under the same names TenantAccountBean uses, and nothing here
 * keeps the two in step.
 */
package com.calnotor.omp.work.entity.tenant;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;
import java.util.Map;

import javax.validation.constraints.Min;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "tenantidentity")
public class TenantIdentityBean extends AbstractEntityBean {

	private static final long serialVersionUID = -682550797909817605L;

	static final String ID_KEY = "ph_key";
	/**
	 * UNIQUE_KEYS and MASTER_SLAVE_KEY are null here, unlike the bill beans, which name billno;
	 * ph_key is still the id key that ID_KEY names.
	 */
	static final String[] UNIQUE_KEYS = null;

	static final Map<String, Object> DEPENDENCY = null;

	static final String MASTER_SLAVE_KEY = null;

	// 主键
	@Min(1)
	private long ph_key;

	// 时间戳
	private Date ph_timestamp;

	// 企业id
	private long ent_id;

	// 主账号
	private String taid;

	// 租户
	private String tid;

	// 身份类型
	private String idtype;

	// 身份码
	private String idcode;

	// 身份校验码
	private String vercode;

	// 有效开始时间
	private Date dstart;

	// 有效结束时间
	private Date dend;

	// 备注
	private String cnote;

	// 收货点
	private String nsno;

	// 打印模板
	private String nsta;

	// 运输区域
	private String ntzn;

	// 通知模式：发运单给客户
	private long tcrd;

	// 通知模式：发通道的运输单
	private long tmdd;

	// 跟踪关键字
	private String trackkey;

	// 录入人
	private String inputer;

	// 录入时间
	private Date inputdate;

	// 最后修改人
	private String lastmodby;

	// 最后修改时间
	private Date lastmoddate;

	// 供应商账户名称
	private String taid_name;

	// 营销部门编号
	private String mktid;

	// 营销部门名称
	private String mktid_name;

	// 是管理员吗?
	private String ismanager;

	// 供应商名称
	private String tid_name;

	/**
	 * Bean Validation requires ph_key to be at least 1; as a primitive long it starts at 0, so a
	 * bean without an assigned key fails.
	 */
	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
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
	 * Overrides the parent setter so the value lands in this class's private ent_id, the field
	 * that getEnt_id here reads.
	 */
	@Override
	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}

	public String getTaid() {
		return taid;
	}

	public void setTaid(String taid) {
		this.taid = taid;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getIdtype() {
		return idtype;
	}

	public void setIdtype(String idtype) {
		this.idtype = idtype;
	}

	public String getIdcode() {
		return idcode;
	}

	public void setIdcode(String idcode) {
		this.idcode = idcode;
	}

	public String getVercode() {
		return vercode;
	}

	public void setVercode(String vercode) {
		this.vercode = vercode;
	}

	/**
	 * The Date getters return the stored object itself and the setters keep the caller's object,
	 * so changing either afterwards changes this bean. Nothing checks that dstart comes before
	 * dend or that either is set.
	 */
	public Date getDstart() {
		return dstart;
	}

	public void setDstart(Date dstart) {
		this.dstart = dstart;
	}

	public Date getDend() {
		return dend;
	}

	public void setDend(Date dend) {
		this.dend = dend;
	}

	public String getCnote() {
		return cnote;
	}

	public void setCnote(String cnote) {
		this.cnote = cnote;
	}

	public String getNsno() {
		return nsno;
	}

	public void setNsno(String nsno) {
		this.nsno = nsno;
	}

	public String getNsta() {
		return nsta;
	}

	public void setNsta(String nsta) {
		this.nsta = nsta;
	}

	public String getNtzn() {
		return ntzn;
	}

	public void setNtzn(String ntzn) {
		this.ntzn = ntzn;
	}

	/**
	 * tcrd and tmdd are plain longs with no range check, so any value the caller stores is kept as
	 * is.
	 */
	public long getTcrd() {
		return tcrd;
	}

	public void setTcrd(long tcrd) {
		this.tcrd = tcrd;
	}

	public long getTmdd() {
		return tmdd;
	}

	public void setTmdd(long tmdd) {
		this.tmdd = tmdd;
	}

	public String getTrackkey() {
		return trackkey;
	}

	public void setTrackkey(String trackkey) {
		this.trackkey = trackkey;
	}

	public String getInputer() {
		return inputer;
	}

	public void setInputer(String inputer) {
		this.inputer = inputer;
	}

	public Date getInputdate() {
		return inputdate;
	}

	public void setInputdate(Date inputdate) {
		this.inputdate = inputdate;
	}

	public String getLastmodby() {
		return lastmodby;
	}

	public void setLastmodby(String lastmodby) {
		this.lastmodby = lastmodby;
	}

	public Date getLastmoddate() {
		return lastmoddate;
	}

	public void setLastmoddate(Date lastmoddate) {
		this.lastmoddate = lastmoddate;
	}

	public String getTaid_name() {
		return taid_name;
	}

	public void setTaid_name(String taid_name) {
		this.taid_name = taid_name;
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

	public String getIsmanager() {
		return ismanager;
	}

	public void setIsmanager(String ismanager) {
		this.ismanager = ismanager;
	}

	public String getTid_name() {
		return tid_name;
	}

	public void setTid_name(String tid_name) {
		this.tid_name = tid_name;
	}

}
