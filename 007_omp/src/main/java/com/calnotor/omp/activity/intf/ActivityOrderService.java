/*
 * Declares order operations on ActivityOrdersBean: build one from session and JSON parameters,
 * store it, fetch it by key, organization and event, and update its status.
 */
package com.calnotor.omp.activity.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omp.activity.entity.ActivityOrdersBean;

public interface ActivityOrderService {
	public ActivityOrdersBean createOrder(ServiceSession session, JSONObject param);

	public void insertOrder(ActivityOrdersBean order);

	public ActivityOrdersBean getOrder(long orderKey, String org_id, String event_id);

	public int updateOrderStatus(long cust_id, String org_id, String order_id);
}
