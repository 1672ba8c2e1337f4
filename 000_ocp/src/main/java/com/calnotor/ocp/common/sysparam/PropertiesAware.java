package com.calnotor.ocp.common.sysparam;

import java.util.Properties;

/**
 * Told the settings of a data id (a settings group); PropertiesCommon calls every such bean once
 * the program has started.
 */
public interface PropertiesAware {

	/**
	 * An exception stops the start-up: PropertiesCommon rethrows it as an IllegalStateException.
	 */
	void propertiesChanged(String dataid, Properties prop) throws Exception;
}
