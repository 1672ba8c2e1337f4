/*
 * Sets ph_timestamp to the current time in both the insert and update hooks, after the parent's
 * own setup, so every subclass row carries the time of its latest write.
 */
package com.calnotor.ocp.common.billservice;

import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceSession;

import java.util.Date;

/** Base of bill rows (heads and details): adds the row timestamp, renewed on every write. */
public abstract class BillAbstractBean extends AbstractEntityBean {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until the first insert or update hook runs.
	 */
	Date ph_timestamp;

	public Date getPh_timestamp() {
		return ph_timestamp;
	}

	public void setPh_timestamp(Date ph_timestamp) {
		this.ph_timestamp = ph_timestamp;
	}

	@Override
	public void initInsertMember(ServiceSession session) {
		super.initInsertMember(session);
		setPh_timestamp(new Date());
	}

	@Override
	public void initUpdateMember(ServiceSession session) {
		super.initUpdateMember(session);
		setPh_timestamp(new Date());
	}
}
