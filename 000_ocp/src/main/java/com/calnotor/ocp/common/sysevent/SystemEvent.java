package com.calnotor.ocp.common.sysevent;

import org.springframework.context.ApplicationEvent;

/**
 * A program event published through the application context; its source is the event's data.
 */
public abstract class SystemEvent extends ApplicationEvent {
	private static final long serialVersionUID = 1L;

	public SystemEvent(SystemEventData data) {
		// The data becomes getSource(). It must not be null, because ApplicationEvent rejects a
		// null source.
		super(data);
	}
}
