/*
 * Adds bill header fields on top of the timestamped row and fills the who-and-when fields in the
 * two init hooks. The insert hook defaults the status and inputer and copies the inputer into the
 * last modifier; the update hook only refreshes the last modifier. Each hook calls the parent
 * first, so ph_timestamp is set as well. BillCommonServiceImpl fills the auditor and canceler
 * fields itself and reuses userName for their names.
 */
package com.calnotor.ocp.common.billservice;

import com.calnotor.ocp.common.entity.ServiceSession;

import java.util.Date;

/**
 * Bill header: number, module, status (N new, W submitted, Y audited, A rejected, C cancelled)
 * and who entered, audited, cancelled and last changed it. User names are kept as "[code]name".
 */
public abstract class BillAbstractHeadBean extends BillAbstractBean {
	private static final long serialVersionUID = 1L;

	String billno;
	String billmoduleid;
	String billstatus;
	String billsgno;
	String inputer;
	String inputer_name;
	Date inputdate;
	String auditor;
	String auditor_name;
	Date auditdate;
	String canceler;
	String canceler_name;
	Date canceldate;
	String lastmodby;
	String lastmodby_name;

	/** A new bill is in status N, entered (and last changed) by the session's user. */
	@Override
	public void initInsertMember(ServiceSession session) {
		super.initInsertMember(session);
		// A status the caller has already set is kept; only a null or empty status becomes N.
		if (billstatus == null || billstatus.isEmpty()) {
			billstatus = "N";
		}
		// An inputer that is already set is kept, and without a session nothing is filled, so
		// inputer can stay null.
		if (session != null && (inputer == null || inputer.isEmpty())) {
			inputer = session.getUser_code();
			inputer_name = userName(session);
		}
		// The input date is overwritten on every insert, even when the inputer was given.
		inputdate = new Date();
		// Copied after the defaulting above, so a new bill's last modifier is whoever ended up as
		// the inputer.
		lastmodby = inputer;
		lastmodby_name = inputer_name;
	}

	@Override
	public void initUpdateMember(ServiceSession session) {
		super.initUpdateMember(session);
		// Without a session the previous last modifier stays.
		if (session != null) {
			lastmodby = session.getUser_code();
			lastmodby_name = userName(session);
		}
	}

	static String userName(ServiceSession session) {
		// User code "001" and name "Admin" give "[001]Admin"; a null name gives "[001]null".
		return "[" + session.getUser_code() + "]" + session.getUser_name();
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

	public String getBillstatus() {
		return billstatus;
	}

	public void setBillstatus(String billstatus) {
		this.billstatus = billstatus;
	}

	public String getBillsgno() {
		return billsgno;
	}

	public void setBillsgno(String billsgno) {
		this.billsgno = billsgno;
	}

	public String getInputer() {
		return inputer;
	}

	public void setInputer(String inputer) {
		this.inputer = inputer;
	}

	public String getInputer_name() {
		return inputer_name;
	}

	public void setInputer_name(String inputer_name) {
		this.inputer_name = inputer_name;
	}

	public Date getInputdate() {
		return inputdate;
	}

	public void setInputdate(Date inputdate) {
		this.inputdate = inputdate;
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

	public Date getAuditdate() {
		return auditdate;
	}

	public void setAuditdate(Date auditdate) {
		this.auditdate = auditdate;
	}

	public String getCanceler() {
		return canceler;
	}

	public void setCanceler(String canceler) {
		this.canceler = canceler;
	}

	public String getCanceler_name() {
		return canceler_name;
	}

	public void setCanceler_name(String canceler_name) {
		this.canceler_name = canceler_name;
	}

	public Date getCanceldate() {
		return canceldate;
	}

	public void setCanceldate(Date canceldate) {
		this.canceldate = canceldate;
	}

	public String getLastmodby() {
		return lastmodby;
	}

	public void setLastmodby(String lastmodby) {
		this.lastmodby = lastmodby;
	}

	public String getLastmodby_name() {
		return lastmodby_name;
	}

	public void setLastmodby_name(String lastmodby_name) {
		this.lastmodby_name = lastmodby_name;
	}
}
