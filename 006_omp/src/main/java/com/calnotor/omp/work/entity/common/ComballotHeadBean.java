/*
 * Header of a ComballotHeadBean bill, stored in the comballothead collection. It holds a required
 * company id, a memo, and a sales area code with its name. Its lines ride in comballotdetail,
 * which is not saved with the header. billno is listed as the unique key and as the master-slave
 * key shared with the detail rows.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.Min;

import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "comballothead")
public class ComballotHeadBean extends BillAbstractHeadBean {
	/**
	 * A fixed serialVersionUID keeps serialized headers readable after recompiling, as long as the
	 * field layout stays compatible.
	 */
	private static final long serialVersionUID = 9091537154960931406L;
	
	static final String ID_KEY="ph_key";
	static final String[] UNIQUE_KEYS=new String[] {"billno"};
	static final Map<String,Object> DEPENDENCY=null;
	static final String MASTER_SLAVE_KEY="billno";
	
	
	@Min(1)
	long ph_key;
	
	@NotEmpty
	String corpid;//公司
	
	String memo ;
	
	String salesarea ;
	
	String salesareaname ;
		
	@Transient
	List<ComballotDetailBean> comballotdetail;
	
	public List<ComballotDetailBean> getComballotdetail() {
		return comballotdetail;
	}

	public void setComballotdetail(List<ComballotDetailBean> comballotdetail) {
		this.comballotdetail = comballotdetail;
	}

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public String getCorpid() {
		return corpid;
	}

	public void setCorpid(String corpid) {
		this.corpid = corpid;
	}

	public String getSalesarea() {
		return salesarea;
	}

	public void setSalesarea(String salesarea) {
		this.salesarea = salesarea;
	}

	public String getSalesareaname() {
		return salesareaname;
	}

	public void setSalesareaname(String salesareaname) {
		this.salesareaname = salesareaname;
	}




	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
