/*
 * Maps a document of the Mongo collection popeventdetailrepeat, a flat record with a bill
 * reference (billno, sourcebillno, billmoduleid, rowno) and an event id and name. It also carries
 * the promotion mode and level, the key fields mfid, gbid, supid, ppcode and catcode with two tag
 * codes, and a date range from sta_date to end_date. A retail price and the ids and names of the
 * bill creator and the auditor complete the record. The class declares no validation rules and no
 * bill constants, so any field may be null or zero, and it only stores and returns values.
 */
package com.calnotor.omp.work.entity.event;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="popeventdetailrepeat")
public class PopEventDetailRepeatBean extends AbstractEntityBean implements Serializable{

	/**
	 * 促销活动明细促销码冲突校验bean
	 */
	private static final long serialVersionUID = 2053878245634747912L;
	
	/**
	 * ent_id is declared here, and its setter below overrides the AbstractEntityBean one, so a
	 * value set through it is stored in this field and read back by getEnt_id.
	 */
	long ent_id;
	String sourcebillno;
	String billmoduleid;
	String popsetmode;
	String mfid;
	String gbid;
	String supid;
	String ppcode;
	String catcode;
	String tag_code3;
	String checkflag;
	String popdescribe;
	String billno;
	String evt_id;
	String evt_name;
	String policy_memo;
	String poplevel;
	String modifytype;
	/**
	 * sta_date and end_date are separate Date fields, and nothing here checks that the start comes
	 * before the end.
	 */
	Date sta_date;
	Date end_date;
	String tag_code5;
	int rowno;
	/**
	 * poplsj is a primitive double, so a record that has no retail price reads 0.0.
	 */
	double poplsj;//零售价
	String tpid;//开单人码
	String tpid_name;
	String auditor;
	String auditor_name;
	
	public double getPoplsj() {
		return poplsj;
	}
	public void setPoplsj(double poplsj) {
		this.poplsj = poplsj;
	}
	public String getEvt_id() {
		return evt_id;
	}
	public void setEvt_id(String evt_id) {
		this.evt_id = evt_id;
	}
	public long getEnt_id() {
		return ent_id;
	}
	/**
	 * The override writes this class's own ent_id field rather than leaving the value to the
	 * superclass.
	 */
	@Override
	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}
	public String getBillno() {
		return billno;
	}
	public void setBillno(String billno) {
		this.billno = billno;
	}
	public String getBillmoduleid() {
		return billmoduleid;
	}
	public void setBillmoduleid(String billmoduleid) {
		this.billmoduleid = billmoduleid;
	}
	public String getPopsetmode() {
		return popsetmode;
	}
	public void setPopsetmode(String popsetmode) {
		this.popsetmode = popsetmode;
	}
	public String getMfid() {
		return mfid;
	}
	public void setMfid(String mfid) {
		this.mfid = mfid;
	}
	public String getGbid() {
		return gbid;
	}
	public void setGbid(String gbid) {
		this.gbid = gbid;
	}
	public String getSupid() {
		return supid;
	}
	public void setSupid(String supid) {
		this.supid = supid;
	}
	public String getPpcode() {
		return ppcode;
	}
	public void setPpcode(String ppcode) {
		this.ppcode = ppcode;
	}
	public String getCatcode() {
		return catcode;
	}
	public void setCatcode(String catcode) {
		this.catcode = catcode;
	}
	public String getTag_code3() {
		return tag_code3;
	}
	public void setTag_code3(String tag_code3) {
		this.tag_code3 = tag_code3;
	}
	public String getCheckflag() {
		return checkflag;
	}
	public void setCheckflag(String checkflag) {
		this.checkflag = checkflag;
	}
	public String getPopdescribe() {
		return popdescribe;
	}
	public void setPopdescribe(String popdescribe) {
		this.popdescribe = popdescribe;
	}
	public String getPoplevel() {
		return poplevel;
	}
	public void setPoplevel(String poplevel) {
		this.poplevel = poplevel;
	}
	public String getSourcebillno() {
		return sourcebillno;
	}
	public void setSourcebillno(String sourcebillno) {
		this.sourcebillno = sourcebillno;
	}
	public String getEvt_name() {
		return evt_name;
	}
	public void setEvt_name(String evt_name) {
		this.evt_name = evt_name;
	}
	public String getPolicy_memo() {
		return policy_memo;
	}
	public void setPolicy_memo(String policy_memo) {
		this.policy_memo = policy_memo;
	}
	public String getModifytype() {
		return modifytype;
	}
	public void setModifytype(String modifytype) {
		this.modifytype = modifytype;
	}
	/**
	 * Returns the stored Date instance rather than a copy; getEnd_date does the same, so a caller
	 * that mutates either result changes this record.
	 */
	public Date getSta_date() {
		return sta_date;
	}
	public void setSta_date(Date sta_date) {
		this.sta_date = sta_date;
	}
	public Date getEnd_date() {
		return end_date;
	}
	public void setEnd_date(Date end_date) {
		this.end_date = end_date;
	}
	public int getRowno() {
		return rowno;
	}
	public void setRowno(int rowno) {
		this.rowno = rowno;
	}
	public String getTag_code5() {
		return tag_code5;
	}
	public void setTag_code5(String tag_code5) {
		this.tag_code5 = tag_code5;
	}
	/**
	 * tpid and tpid_name are set independently, so updating the creator id does not refresh its
	 * name; the auditor and auditor_name pair works the same way.
	 */
	public String getTpid() {
		return tpid;
	}
	public void setTpid(String tpid) {
		this.tpid = tpid;
	}
	public String getTpid_name() {
		return tpid_name;
	}
	public void setTpid_name(String tpid_name) {
		this.tpid_name = tpid_name;
	}
	public String getAuditor() {
		return auditor;
	}
	public void setAuditor(String auditor) {
		this.auditor = auditor;
	}
	public String getAuditor_name() {
		return auditor_name;
	}
	public void setAuditor_name(String auditor_name) {
		this.auditor_name = auditor_name;
	}

}
