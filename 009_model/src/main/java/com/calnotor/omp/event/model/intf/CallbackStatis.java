/*
 * Declares one operation that takes a billid and a map and returns a map.
 */
package com.calnotor.omp.event.model.intf;

import java.util.Map;

public interface CallbackStatis {
	public Map<String,Object> execute(String billid, Map<String,Object> o) throws Exception;
}
