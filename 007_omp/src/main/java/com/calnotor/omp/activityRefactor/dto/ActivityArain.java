package com.calnotor.omp.activityRefactor.dto;

import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omp.activity.entity.ActivityDefBean;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;

/**
 * What one step of an activity (AActivityArain) works on: the session, the activity, the order the
 * steps pass on and the arguments the order was placed with.
 */
public class ActivityArain {

	private final ServiceSession session;
	private final ActivityDefBean activity;
	/**
	 * The only field that is not final: a step may swap the order it passes on through setOrders,
	 * while the session, activity and arguments stay as built.
	 */
	private ActivityOrdersBean orders;
	private final ActivityCreateOrderArgs activityCreateOrderArgs;

	public ActivityArain(ServiceSession session, ActivityDefBean activity, ActivityOrdersBean orders,
			ActivityCreateOrderArgs activityCreateOrderArgs) {
		this.session = session;
		this.activity = activity;
		this.orders = orders;
		this.activityCreateOrderArgs = activityCreateOrderArgs;
	}

	public ServiceSession getSession() {
		return session;
	}

	public ActivityDefBean getActivity() {
		return activity;
	}

	public ActivityOrdersBean getOrders() {
		return orders;
	}

	public void setOrders(ActivityOrdersBean orders) {
		this.orders = orders;
	}

	public ActivityCreateOrderArgs getActivityCreateOrderArgs() {
		return activityCreateOrderArgs;
	}
}
