/*
 * Holds the head record of a tenant bill, stored in the MongoDB collection tenantbase: the tenant
 * code and name, status, address, manager and phone, marketing department, a next account sequence
 * number and three point or fee rates. Its account rows and marketing-department rows travel with
 * it as lists. Both lists are transient, so Spring Data neither writes them into this document nor
 * fills them when reading it. Account rows live in their own collection and carry the billno that
 * MASTER_SLAVE_KEY names.
 */
package com.calnotor.omp.work.entity.tenant;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.omp.work.entity.common.BillMktBean;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.Min;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "tenantbase")
public class TenantBaseBean extends BillAbstractHeadBean {

	/**
	 * 供应商基本信息
	 */
	private static final long serialVersionUID = -6001272761853602874L;

	static final String ID_KEY = "ph_key";

	/**
	 * Names billno as the single unique key of this head; MASTER_SLAVE_KEY uses the same field to
	 * tie account rows to it.
	 */
	static final String[] UNIQUE_KEYS = new String[] { "billno" };

	static final Map<String, Object> DEPENDENCY = null;

	static final String MASTER_SLAVE_KEY = "billno";

	/**
	 * Bean Validation requires ph_key to be at least 1; the primitive defaults to 0, so a bean
	 * without an assigned key fails.
	 */
	@Min(1)
	long ph_key;

	// 供应商号码
	String tid;

	// 供应商名称
	String tid_name;

	// 状态
	String status;

	// 地址
	String dz;

	// 公司号，运营团队
	String operspace;

	// 管理人
	String manager;

	// 电话
	String tel;

	// 营销部门，一个公司有多个营销部门
	String mktid;

	// 营销部门名称，一个公司有多个营销部门
	String mktid_name;

	// 下一个import账号序号
	int next_accountseq;

	// 获得积分比率
	double getpointrate;

	// 消费积分比率
	double consumepointrate;

	// 消费卡费
	double consumecardfee;

	// 账号
	@Transient
	List<TenantAccountBean> tenantaccount;

	// 营销部门detail
	@Transient
	List<BillMktBean> billmktdetail;

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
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

	public String getStatus() {
		return status;
	}

	/**
	 * Overrides the parent setter so the status ends up in this class's own field, which getStatus
	 * returns.
	 */
	@Override
	public void setStatus(String status) {
		this.status = status;
	}

	public String getDz() {
		return dz;
	}

	public void setDz(String dz) {
		this.dz = dz;
	}

	public String getOperspace() {
		return operspace;
	}

	public void setOperspace(String operspace) {
		this.operspace = operspace;
	}

	public String getManager() {
		return manager;
	}

	public void setManager(String manager) {
		this.manager = manager;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	/**
	 * Returns the stored list reference itself, so changes made through it show up in this bean.
	 * It is null unless a caller has set it, because the field is transient and nothing here
	 * initialises it.
	 */
	public List<TenantAccountBean> getTenantaccount() {
		return tenantaccount;
	}

	public void setTenantaccount(List<TenantAccountBean> tenantaccount) {
		this.tenantaccount = tenantaccount;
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

	public List<BillMktBean> getBillmktdetail() {
		return billmktdetail;
	}

	public void setBillmktdetail(List<BillMktBean> billmktdetail) {
		this.billmktdetail = billmktdetail;
	}

	public int getNext_accountseq() {
		return next_accountseq;
	}

	public void setNext_accountseq(int next_accountseq) {
		this.next_accountseq = next_accountseq;
	}

	public double getGetpointrate() {
		return getpointrate;
	}

	public void setGetpointrate(double getpointrate) {
		this.getpointrate = getpointrate;
	}

	public double getConsumepointrate() {
		return consumepointrate;
	}

	public void setConsumepointrate(double consumepointrate) {
		this.consumepointrate = consumepointrate;
	}

	public double getConsumecardfee() {
		return consumecardfee;
	}

	public void setConsumecardfee(double consumecardfee) {
		this.consumecardfee = consumecardfee;
	}

}
