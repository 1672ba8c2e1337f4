/*
 * Plain holder for the channel, customer id, customer type, label, event and quantity of a coupon
 * grab. The strings start as null and ll_num as 0. Unlike ActivityCreateOrderArgs, it has no
 * is_done flag and no raw JSON field.
 */
package com.calnotor.omp.activityRefactor.dto;

/**
 * Checked arguments of grabbing a coupon in an activity (obtaincoupon).
 */
public class ActivityGrabCouponArgs {

	private String ls_channel_id;
	private String ls_cid;
	private String ls_custtype;
	private String ls_label;
	private String event_id;
	/**
	 * A long quantity; it reads 0 until setLl_num is called.
	 */
	private long ll_num;

	public String getLs_channel_id() {
		return ls_channel_id;
	}

	public void setLs_channel_id(String ls_channel_id) {
		this.ls_channel_id = ls_channel_id;
	}

	public String getLs_cid() {
		return ls_cid;
	}

	public void setLs_cid(String ls_cid) {
		this.ls_cid = ls_cid;
	}

	public String getLs_custtype() {
		return ls_custtype;
	}

	public void setLs_custtype(String ls_custtype) {
		this.ls_custtype = ls_custtype;
	}

	public String getLs_label() {
		return ls_label;
	}

	public void setLs_label(String ls_label) {
		this.ls_label = ls_label;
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
}
