/*
 * Contract for external point systems: get returns a point balance, orderreverse reverses an
 * order's points, and change submits point changes. In the shown implementations, service is the
 * remote service-name prefix.
 */
package com.calnotor.omp.event.component.ext;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.omp.event.entity.order.OrderMainBean;

public interface ExtPointService {

    public double get(String service,String channel_id,String consumers_id,JSONObject paramobj) throws Exception;
    
    public void orderreverse(String service, OrderMainBean order, JSONObject paramobj) throws Exception;

    public void change(String service, OrderMainBean order, JSONArray array) throws Exception;
}
