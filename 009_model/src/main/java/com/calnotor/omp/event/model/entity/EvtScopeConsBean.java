/*
 * Holds one consumer-scope document of collection m$eventscopecons as a plain bean:
 * package-private fields, one getter and setter pair each, and no checks or logic. The column
 * types beside the fields are only comments; nothing here enforces their lengths or not-null
 * rules, so callers must.
 */
package com.calnotor.omp.event.model.entity;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One consumer-scope row per document in m$eventscopecons, tied to an event by evt_id and corp_id.
 */
@Document(collection = "m$eventscopecons")
public class EvtScopeConsBean extends EvtBaseBean{
	
	/**
	 * Fixes the serialized form of this class; changing it makes earlier serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = -4150499870165171038L;
	
	/**
	 * The numeric keys are primitives, so a document without them maps to 0 rather than null.
	 */
	long seqno; //  int(11) not null
	long evt_id;  //  int(11) not null
	String corp_id; // varchar(4) not null
	long evt_scd;  //int(11)
	String cons_mode; //varchar(4) not null
	String cons_id; //varchar(20)
	String cons_grp; //varchar(20)
	String cons_rak; //varchar(10)
	/**
	 * Text fields such as joinmode stay null when the document lacks them.
	 */
	String joinmode; //varchar(1)
	String bd_match_mode; //varchar(2) // 生日活动和注册活动  关联方式    1 or  2 并列
	/**
	 * The birthday dates are held as eight-character text, not Date, so their format is not
	 * checked here.
	 */
	String bd_stadate;  //varchar(8)  //生日活动 开始日期
	String bd_enddate;  //varchar(8)  //生日活动 结束日期
	/**
	 * A primitive int, so an unset value reads as 0.
	 */
	int bd_days; //int(11)  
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
	public String getCons_mode() {
		return cons_mode;
	}
	public void setCons_mode(String cons_mode) {
		this.cons_mode = cons_mode;
	}
	public String getCons_id() {
		return cons_id;
	}
	public void setCons_id(String cons_id) {
		this.cons_id = cons_id;
	}
	public String getCons_rak() {
		return cons_rak;
	}
	public void setCons_rak(String cons_rak) {
		this.cons_rak = cons_rak;
	}
	public String getCons_grp() {
		return cons_grp;
	}
	public void setCons_grp(String cons_grp) {
		this.cons_grp = cons_grp;
	}
	public String getJoinmode() {
		return joinmode;
	}
	public void setJoinmode(String joinmode) {
		this.joinmode = joinmode;
	}
	
	public String getBd_match_mode() {
		return bd_match_mode;
	}
	public void setBd_match_mode(String bd_match_mode) {
		this.bd_match_mode = bd_match_mode;
	}
	public String getBd_stadate() {
		return bd_stadate;
	}
	public void setBd_stadate(String bd_stadate) {
		this.bd_stadate = bd_stadate;
	}
	public String getBd_enddate() {
		return bd_enddate;
	}
	public void setBd_enddate(String bd_enddate) {
		this.bd_enddate = bd_enddate;
	}
	public int getBd_days() {
		return bd_days;
	}
	public void setBd_days(int bd_days) {
		this.bd_days = bd_days;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
}
