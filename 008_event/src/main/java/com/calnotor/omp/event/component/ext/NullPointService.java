/*
 * Answers point calls locally: each method only logs a fixed message. get returns a balance of 0,
 * and orderreverse and change send no request.
 */
package com.calnotor.omp.event.component.ext;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.omp.event.entity.order.OrderMainBean;

import org.apache.log4j.Logger;

/**
 * O+M集成，空积分接口
 */
public class NullPointService implements ExtPointService{

    protected Logger logger  = null;

    /**
     * Creates the logger on first use under the runtime class name; log4j returns the same logger
     * for a given name, so a race here only repeats the lookup.
     */
    public Logger getLogger(){
        if(logger == null){
            logger = Logger.getLogger(getClass().getName());
        }
        return logger;
    }

    @Override
    public double get(String service,String channel_id,String consumers_id,JSONObject paramobj) throws Exception{
        getLogger().info("null.point.get");
        return 0.00;
    }
    
    @Override
    public void orderreverse(String service, OrderMainBean order, JSONObject paramobj) throws Exception{
        getLogger().info("null.point.orderreverse");
    }

    @Override
    public void change(String service, OrderMainBean order, JSONArray array) throws Exception {
        getLogger().info("null.point.change");
    }
}
