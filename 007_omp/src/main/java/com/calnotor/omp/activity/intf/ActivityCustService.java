/*
 * Declares a single lookup that returns a JSON array for a numeric cid and a channel.
 */
package com.calnotor.omp.activity.intf;

import com.alibaba.fastjson.JSONArray;
import com.calnotor.ocp.common.entity.ServiceSession;

public interface ActivityCustService {

	public JSONArray doGetCidGroup(ServiceSession session, long cid, String channel);

}
