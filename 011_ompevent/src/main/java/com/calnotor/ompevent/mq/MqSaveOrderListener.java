/*
 * Reacts to each SaveOrderEvent published in the Spring context when the sendtomq flag is on. It
 * builds a message key from the first order head and passes the first order to
 * TaskProducer.produce under the event's own topic.
 */
package com.calnotor.ompevent.mq;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.taskcore.service.TaskProducer;
import com.calnotor.omp.event.event.SaveOrderEvent;
import com.calnotor.omp.event.event.SaveOrderEventData;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * Forwards each saved order to the task queue when calnotor.ompevent.sendtomq is true; by default
 * nothing is sent.
 */
@Component
public class MqSaveOrderListener implements ApplicationListener<SaveOrderEvent> {
    protected Logger logger = null;
    String TOPIC = "SALEORDERS";
    @Value("${calnotor.ompevent.sendtomq:false}")
    boolean ibSendMq;

    public Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger(this.getClass().getName());
        }
        return logger;
    }

    @Override
    public void onApplicationEvent(SaveOrderEvent event) {
        if(ibSendMq) {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("执行订单发送到mq：");
            }
            SaveOrderEventData data = (SaveOrderEventData) event.getSource();
            JSONArray OrderData = data.getOrderData();
            // Only the first order and its first saleorders entry are used. An empty array throws
            // IndexOutOfBoundsException, and a missing saleorders key throws NullPointerException.
            JSONObject order = (JSONObject) OrderData.get(0);
            JSONObject orderheads = (JSONObject) ((JSONArray) order.get("saleorders")).get(0);
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("执行订单[" + orderheads.getString("billno") + "]发送到mq：");
            }
            // Example: billno B1, invoice_status 0 and consumers_id 7 give the key B1-0-7. Without
            // consumers_id the key is B1-0, and an absent billno becomes the text null.
            String keyvalue = orderheads.getString("billno") + "-" + orderheads.getString("invoice_status");
            if (orderheads.containsKey("consumers_id")) {
                keyvalue += "-" + orderheads.getString("consumers_id");
            }
            // The topic comes from the event data, not from the TOPIC field, and a missing ent_id
            // is read as 0.
            TaskProducer.produce(order.getLongValue("ent_id"), data.getMsgTopic(), "SAVE", keyvalue, order);
        }
    }

}
