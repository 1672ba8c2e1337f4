/*
 * Payload for SaveOrderEvent that passes the fixed string "SALEORDERS" and a fastjson array of
 * order data to the base constructor, then reads that array back as a JSONArray.
 */
package com.calnotor.omp.event.event;

import com.alibaba.fastjson.JSONArray;
import com.calnotor.ocp.common.sysevent.SystemEventData;

public class SaveOrderEventData extends SystemEventData {
	public SaveOrderEventData(JSONArray OrderData) {
		super("SALEORDERS", OrderData);
	}

	public JSONArray getOrderData() {
		return getData(JSONArray.class);
	}

	public void setOrderData(JSONArray OrderData) {
		this.setData(OrderData);
	}
}
