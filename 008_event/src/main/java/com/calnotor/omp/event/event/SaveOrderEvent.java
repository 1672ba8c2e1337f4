/*
 * Event type for a saved order that passes a SaveOrderEventData payload to the SystemEvent base.
 */
package com.calnotor.omp.event.event;

import com.calnotor.ocp.common.sysevent.SystemEvent;

public class SaveOrderEvent extends SystemEvent {

	private static final long serialVersionUID = 6239763475591092758L;

	public SaveOrderEvent(SaveOrderEventData data) {
		super(data);
	}

}
