/*
 * Mutable holder for the values of one order request: customer, channel, event, quantity, bill
 * numbers, operator, memo, the refund and offline flags, and the raw JSON request. Only is_done
 * and jsonparam start with a value. Every other String is null, ll_num is 0 and both booleans are
 * false until they are set.
 */
package com.calnotor.omp.activityRefactor.dto;

import com.alibaba.fastjson.JSONObject;

/**
 * Checked arguments of an order placed in an activity (submitorder and the like).
 * A bare instance stands for an order already paid (is_done Y), as when a completed group buy gets
 * its coupons.
 */
public class ActivityCreateOrderArgs {

	private String cid;
	private String ctype;
	private String label;
	private String channel_id;
	private String event_id;
	/**
	 * A long quantity; a bare instance carries 0.
	 */
	private long ll_num;
	private String original_billno;
	private String offlinebillno;
	private String operator;
	/**
	 * Starts as "Y", so an instance built without setIs_done counts as an order already paid. A
	 * flow for an unpaid order must set is_done explicitly.
	 */
	private String is_done = "Y";
	private String memo;
	/**
	 * refund and ib_offline are primitive booleans that default to false. A separate ib_offline
	 * argument is also passed to IActivityArgsService.createActivityCreateOrderArgs.
	 */
	private boolean refund;
	private boolean ib_offline;
	/**
	 * Starts as an empty JSONObject, so getJsonparam returns null only after setJsonparam has been
	 * given null.
	 */
	private JSONObject jsonparam = new JSONObject();

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getCtype() {
		return ctype;
	}

	public void setCtype(String ctype) {
		this.ctype = ctype;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getChannel_id() {
		return channel_id;
	}

	public void setChannel_id(String channel_id) {
		this.channel_id = channel_id;
	}

	public String getEvent_id() {
		return event_id;
	}

	public void setEvent_id(String event_id) {
		this.event_id = event_id;
	}

	public long getLl_num() {
		return ll_num;
	}

	public void setLl_num(long ll_num) {
		this.ll_num = ll_num;
	}

	public String getOriginal_billno() {
		return original_billno;
	}

	public void setOriginal_billno(String original_billno) {
		this.original_billno = original_billno;
	}

	public String getOfflinebillno() {
		return offlinebillno;
	}

	public void setOfflinebillno(String offlinebillno) {
		this.offlinebillno = offlinebillno;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getIs_done() {
		return is_done;
	}

	public void setIs_done(String is_done) {
		this.is_done = is_done;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public boolean isRefund() {
		return refund;
	}

	public void setRefund(boolean refund) {
		this.refund = refund;
	}

	public boolean isIb_offline() {
		return ib_offline;
	}

	public void setIb_offline(boolean ib_offline) {
		this.ib_offline = ib_offline;
	}

	public JSONObject getJsonparam() {
		return jsonparam;
	}

	public void setJsonparam(JSONObject jsonparam) {
		this.jsonparam = jsonparam;
	}
}
