package com.calnotor.ocp.common.component;

import org.apache.log4j.Logger;

/** Base of the calculation helpers: a log4j logger named after the concrete class. */
public class BaseService {

	/**
	 * getClass() names the logger after the subclass, not after BaseService.
	 */
	protected Logger logger = Logger.getLogger(getClass());

	public Logger getLogger() {
		return logger;
	}
}
