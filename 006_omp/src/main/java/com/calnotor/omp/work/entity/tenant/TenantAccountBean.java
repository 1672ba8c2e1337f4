/*
 * Maps one account row of a tenant bill onto the MongoDB collection tenantaccount, holding the
 * account code, name, password, status and manager flag along with its marketing department and
 * corp_id. Each row carries the billno of its bill, the field MASTER_SLAVE_KEY names.
 * TenantBaseBean holds these rows only in a transient list, so they are stored in this collection
 * and not inside the head document.
 */
package com.calnotor.omp.work.entity.tenant;

import com.calnotor.ocp.common.billservice.BillAbstractBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "tenantaccount")
public class TenantAccountBean extends BillAbstractBean {

	/**
	 * 供应商账户
	 */
	private static final long serialVersionUID = -6001272761853602874L;

	static final String ID_KEY = "ph_key";

	static final Map<String, Object> DEPENDENCY = null;

	static final String MASTER_SLAVE_KEY = "billno";

	/**
	 * Bean Validation rejects a ph_key below 1, so a new bean, whose ph_key starts at 0, fails
	 * until a key is assigned; billno just below must be non-null and non-empty.
	 */
	@Min(1)
	long ph_key;

	// 单号
	@NotEmpty
	String billno;

	// 营销部门
	String mktid;

	// 营销部门名称
	String mktid_name;

	// 供应商号码
	String tid;

	// 供应商账户
	String taid;

	// 供应商账户名称
	String taid_name;

	// 供应商账户密码
	String pwd;

	// 状态
	String status;

	// 是管理员吗
	String ismanager;

	// 公司号，运营团队
	private String corp_id;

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

	public String getTaid() {
		return taid;
	}

	public void setTaid(String taid) {
		this.taid = taid;
	}

	public String getTaid_name() {
		return taid_name;
	}

	public void setTaid_name(String taid_name) {
		this.taid_name = taid_name;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Overrides the parent setter so the value is kept in this class's own status field, the one
	 * getStatus here returns.
	 */
	@Override
	public void setStatus(String status) {
		this.status = status;
	}

	public String getIsmanager() {
		return ismanager;
	}

	public void setIsmanager(String ismanager) {
		this.ismanager = ismanager;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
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

	public String getCorp_id() {
		return corp_id;
	}

	public void setCorp_id(String corp_id) {
		this.corp_id = corp_id;
	}

}
