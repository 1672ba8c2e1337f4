/*
 * Maps one row of the MongoDB collection popeventdetailrepeat, adding string codes, two Date
 * bounds, a row number and its own ent_id to what AbstractEntityBean supplies. It is a plain data
 * holder: each field has a getter and setter and there are no validation annotations, so any
 * value, including null, is accepted. Several field names match those in PopEventDetailBean
 * (billno, rowno, gbid, mfid, supid, ppcode, catcode), which matters when values are copied
 * between the two by name.
 */
package com.calnotor.ocm.membership.entity;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

//促销冲突人工处理表
@Document(collection = "popeventdetailrepeat")
public class PopEventDetailRepeatBean extends AbstractEntityBean implements Serializable{
	
	/**
	 * Fixed serialization id; changing it makes earlier serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = 2053878245634747912L;

	long ent_id;
	
	String sourcebillno;
	
	String billmoduleid;

	/**
	 * Spelled popsetmode here but popsetmodel in PopEventDetailBean, so copying properties between
	 * the two by name will not carry this value across.
	 */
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
	 * sta_date and end_date are never compared in this class, so an end before the start is stored
	 * as given.
	 */
	Date sta_date;

  	Date end_date;
  	
  	String tag_code5;
  	
  	int rowno;
	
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
	 * Overrides the superclass setter and writes only this class's ent_id field without calling
	 * super, so whatever the superclass version did is skipped; getEnt_id reads this same field
	 * back.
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
	 * Returns the stored Date object itself, so a caller that mutates it changes this bean as
	 * well; getEnt_date and both setters share references the same way.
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

	/**
	 * Primitive int, so an unset row number reads as 0.
	 */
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

	
}
