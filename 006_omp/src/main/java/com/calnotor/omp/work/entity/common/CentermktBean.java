/*
 * Describes one store record in the centermkt collection: a required store code plus an optional
 * operating company, name and address. Unlike the bill rows, it extends AbstractEntityBean and
 * lists mktid as its only unique key. It also uses mktid as its master-slave key.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "centermkt")
public class CentermktBean extends AbstractEntityBean {

	private static final long serialVersionUID = -2060351699631960048L;
	static final String ID_KEY="ph_key"; 
	static final String[]UNIQUE_KEYS={"mktid"};//唯一键
	static final Map<String,Object> DEPENDENCY=null;
	static final String MASTER_SLAVE_KEY="mktid";//主从键
	@Min(1)
	long ph_key;
	/**
	 * These fields are private, but Spring Data reads the fields directly, so they are still
	 * persisted under their own names.
	 */
	@NotEmpty
	private String mktid;// 门店代码
	private String jygs; // 经营公司
	private String mktname; // 门店名称
	private String mktadd; // 门店地址
	public String getMktid() {
		return mktid;
	}
	public void setMktid(String mktid) {
		this.mktid = mktid;
	}
	public String getJygs() {
		return jygs;
	}
	public void setJygs(String jygs) {
		this.jygs = jygs;
	}
	public String getMktname() {
		return mktname;
	}
	public void setMktname(String mktname) {
		this.mktname = mktname;
	}
	public String getMktadd() {
		return mktadd;
	}
	public void setMktadd(String mktadd) {
		this.mktadd = mktadd;
	}
	public long getPh_key() {
	  return ph_key;
    }
    public void setPh_key(long ph_key) {
	  this.ph_key = ph_key;
    }

	
}
