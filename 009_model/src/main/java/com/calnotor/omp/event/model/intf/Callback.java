/*
 * Declares one no-argument action, execute, which may throw any Exception.
 */
package com.calnotor.omp.event.model.intf;

public interface Callback {
	public void execute() throws Exception;
}
