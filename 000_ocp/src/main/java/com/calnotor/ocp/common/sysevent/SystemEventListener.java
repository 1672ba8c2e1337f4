package com.calnotor.ocp.common.sysevent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;

/**
 * Receives the SystemEvents of type E. A failure of onEventDone is logged and not passed back to
 * the publisher, whose own work is already done.
 */
public abstract class SystemEventListener<E extends SystemEvent> implements ApplicationListener<E> {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	public Logger getLogger() {
		return logger;
	}

	@Override
	public void onApplicationEvent(E event) {
		try {
			onEventDone(event);
		} catch (RuntimeException e) {
			logger.error("event {} not handled", event.getClass().getSimpleName(), e);
		}
	}

	protected abstract void onEventDone(E event);
}
