/*
 * Holds one organisation-scope row of an event in the MongoDB collection meventscopeorg. org_mode
 * says what kind of unit the code fields refer to, and joinmode says whether that unit is included
 * or excluded. The accessors store values as given, so keeping org_mode consistent with org_code,
 * chl_code, city_code and prov_code is left to the callers.
 */
package com.calnotor.omp.work.entity.popmodel;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection="meventscopeorg")
public class EvtScopeOrgBean extends EvtBaseBean{
	
	private static final long serialVersionUID = -3707591768009718811L;
	
	/**
	 * These four fields carry the same event key as the other scope beans, and they are what tie
	 * an organisation row to its event.
	 */
	long seqno; //  int(11) not null
	long evt_id;  //  int(11) not null
	String corp_id; // varchar(4) not null
	long evt_scd;  //int(11)
	/**
	 * org_mode is a one-character string, not a number, so readers compare it as text, for example
	 * with equals("1").
	 */
	String org_mode; //varchar(1)  0 全部  1 渠道  2专柜 3 门店 4 收银机   与ORG_CODE一起使用
	String org_code; // varchar(20)  根据org_mode 判断关联方式
	String chl_code; // varchar(20)  org_mode 为1 或2 时填值 则只代表渠道和专柜
	String city_code; // varchar(10)  org_mode = 7 时有效
	String prov_code; // varchar(10)  org_mode = 6 时有效
	String joinmode;  // varchar(1)  // 0 排除 1包括
	String memo; //  varchar(500)
	
	public long getSeqno() {
		return seqno;
	}
	public void setSeqno(long seqno) {
		this.seqno = seqno;
	}
	public long getEvt_id() {
		return evt_id;
	}
	public void setEvt_id(long evt_id) {
		this.evt_id = evt_id;
	}
	public String getCorp_id() {
		return corp_id;
	}
	public void setCorp_id(String corp_id) {
		this.corp_id = corp_id;
	}
	public long getEvt_scd() {
		return evt_scd;
	}
	public void setEvt_scd(long evt_scd) {
		this.evt_scd = evt_scd;
	}
	public String getOrg_mode() {
		return org_mode;
	}
	public void setOrg_mode(String org_mode) {
		this.org_mode = org_mode;
	}
	public String getChl_code() {
		return chl_code;
	}
	public void setChl_code(String chl_code) {
		this.chl_code = chl_code;
	}
	public String getOrg_code() {
		return org_code;
	}
	public void setOrg_code(String org_code) {
		this.org_code = org_code;
	}
	public String getJoinmode() {
		return joinmode;
	}
	public void setJoinmode(String joinmode) {
		this.joinmode = joinmode;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public String getCity_code() {
		return city_code;
	}
	public void setCity_code(String city_code) {
		this.city_code = city_code;
	}
	public String getProv_code() {
		return prov_code;
	}
	public void setProv_code(String prov_code) {
		this.prov_code = prov_code;
	}
	
	
		
}
