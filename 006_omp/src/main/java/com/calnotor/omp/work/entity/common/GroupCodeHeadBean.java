/*
 * Head record of a group code bill in the MongoDB collection groupcodehead. It adds ph_key,
 * corpid, popgroupname, grouprelation and fdresult to BillAbstractHeadBean, and keeps its lines in
 * memory only.
 */
package com.calnotor.omp.work.entity.common;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;

import java.util.List;
import java.util.Map;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Goods group bill: named groups (popgroupname) of goods rows combined by grouprelation.
 */
@Document(collection = "groupcodehead")
public class GroupCodeHeadBean extends BillAbstractHeadBean {
	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "ph_key";
	/**
	 * billno is both the declared unique key and the master-slave key. One bill number therefore
	 * names one head and all its GroupCodeDetailBean lines.
	 */
	static final String[] UNIQUE_KEYS = { "billno" };
	static final Map<String, Object> DEPENDENCY = null;
	static final String MASTER_SLAVE_KEY = "billno";

	long ph_key;
	/** The company of the group: the model conversion finds a line's group code by it. */
	String corpid;
	String popgroupname;
	String grouprelation;
	String fdresult;
	@Transient
	List<GroupCodeDetailBean> groupcodedetail;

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

	public String getPopgroupname() {
		return popgroupname;
	}

	public void setPopgroupname(String popgroupname) {
		this.popgroupname = popgroupname;
	}

	public String getGrouprelation() {
		return grouprelation;
	}

	public void setGrouprelation(String grouprelation) {
		this.grouprelation = grouprelation;
	}

	public String getFdresult() {
		return fdresult;
	}

	public void setFdresult(String fdresult) {
		this.fdresult = fdresult;
	}

	public List<GroupCodeDetailBean> getGroupcodedetail() {
		return groupcodedetail;
	}

	public void setGroupcodedetail(List<GroupCodeDetailBean> groupcodedetail) {
		this.groupcodedetail = groupcodedetail;
	}
}
