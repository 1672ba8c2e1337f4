/*
 * Maps a publishing header record to the MongoDB collection poppublishhead through Spring Data,
 * adding plain string fields and a numeric ph_key to the bill header base class. Each getter and
 * setter only reads or assigns its own field, with no checks or conversion, so nothing is checked
 * until a Bean Validation pass runs over the object. The static constants at the end hold key
 * names as plain strings, and the compiler does not tie them to the fields they name.
 */
package com.calnotor.omp.work.entity.event;

import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;

import java.util.Map;

import javax.validation.constraints.Min;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "poppublishhead")
public class PopPublishHeadBean extends BillAbstractHeadBean {

	private static final long serialVersionUID = -5593393828735898357L;

	/**
	 * Bean Validation rejects any value below 1 here, and a new instance holds 0, so ph_key must
	 * be set before validation: 0 fails and 1 passes.
	 */
	@Min(1)
	private long ph_key;
	private String ptmode;
	private String ptbillno;
	private String iszd;
	private String chid;
	private String chid_name;
	private String pcid;
	private String pcid_name;
	private String ppid;
	private String ppid_name;
	private String memo;
	private String dmemo;
	private String ppicurl;
	private String tpicurl;
	private String event_id;
	private String status;
	private String show_in_list;

	public String getShow_in_list() {
		return show_in_list;
	}

	public void setShow_in_list(String show_in_list) {
		this.show_in_list = show_in_list;
	}

	public long getPh_key() {
		return ph_key;
	}

	public void setPh_key(long ph_key) {
		this.ph_key = ph_key;
	}

	public String getPtmode() {
		return ptmode;
	}

	public void setPtmode(String ptmode) {
		this.ptmode = ptmode;
	}

	public String getPtbillno() {
		return ptbillno;
	}

	public void setPtbillno(String ptbillno) {
		this.ptbillno = ptbillno;
	}

	public String getIszd() {
		return iszd;
	}

	public void setIszd(String iszd) {
		this.iszd = iszd;
	}

	public String getChid() {
		return chid;
	}

	public void setChid(String chid) {
		this.chid = chid;
	}

	public String getChid_name() {
		return chid_name;
	}

	public void setChid_name(String chid_name) {
		this.chid_name = chid_name;
	}

	public String getPcid() {
		return pcid;
	}

	public void setPcid(String pcid) {
		this.pcid = pcid;
	}

	public String getPcid_name() {
		return pcid_name;
	}

	public void setPcid_name(String pcid_name) {
		this.pcid_name = pcid_name;
	}

	public String getPpid() {
		return ppid;
	}

	public void setPpid(String ppid) {
		this.ppid = ppid;
	}

	public String getPpid_name() {
		return ppid_name;
	}

	public void setPpid_name(String ppid_name) {
		this.ppid_name = ppid_name;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getDmemo() {
		return dmemo;
	}

	public void setDmemo(String dmemo) {
		this.dmemo = dmemo;
	}

	public String getPpicurl() {
		return ppicurl;
	}

	public void setPpicurl(String ppicurl) {
		this.ppicurl = ppicurl;
	}

	public String getTpicurl() {
		return tpicurl;
	}

	public void setTpicurl(String tpicurl) {
		this.tpicurl = tpicurl;
	}

	public String getEvent_id() {
		return event_id;
	}

	public void setEvent_id(String event_id) {
		this.event_id = event_id;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Overrides the base class setter without calling super, so the value goes only into this
	 * class's status field, which getStatus reads.
	 */
	@Override
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * The same "billno" string appears as MASTER_SLAVE_KEY in the other bill beans here.
	 * UNIQUE_KEYS copies this value when the class is initialized, so changing it changes both.
	 */
	static final String MASTER_SLAVE_KEY = "billno";

	/**
	 * Null rather than an empty map, so code that reads it has to handle null.
	 */
	static final Map<String, Object> DEPENDENCY = null;
	
	static final String ID_KEY = "ph_key";
	
	static final String [] UNIQUE_KEYS = {MASTER_SLAVE_KEY};
}
