/*
 * Sends a saved order to a message queue through TaskProducer after the save event completes, when
 * configuration enables it. The handler takes the first order in the payload and that order's
 * first saleorders head. It can drop the order by mana_unit and can rewrite its tenant id. It then
 * builds a message key and produces the order under that key. With the default settings nothing is
 * sent.
 */
package com.calnotor.omp.event.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.sysevent.SystemEventListener;
import com.calnotor.ocp.taskcore.service.TaskProducer;
import com.calnotor.omp.event.config.PropertiesEvent;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class SaveOrderEventListener extends SystemEventListener<SaveOrderEvent> {
	
	@Value("${calnotor.ompevent.sendtomq:false}")
	boolean ibSendMq;
	
	/**
	 * Comma-separated mana_unit values that are let through; the empty default lets every order
	 * through.
	 */
	@Value("${calnotor.ompevent.sendtomq.corpid:}")
	String  mqCorpid;
	
	/**
	 * Target tenant id; the default -1, or any negative value, leaves ent_id untouched.
	 */
	@Value("${calnotor.ompevent.sendtomq.to_ent_id:-1}")
	long    toEntid;
	
	@Override
	protected void onEventDone(SaveOrderEvent event){
		
		if(ibSendMq) {
			if(this.getLogger().isDebugEnabled()) this.getLogger().debug("执行订单发送到mq：");
			
			SaveOrderEventData data = (SaveOrderEventData) event.getSource();
			JSONArray OrderData = data.getOrderData();
			JSONObject order = (JSONObject) OrderData.get(0);
			JSONObject orderheads = (JSONObject) ((JSONArray) order.get("saleorders")).get(0);
			if(this.getLogger().isDebugEnabled()) this.getLogger().debug("执行订单["+orderheads.getString("billno")+"]发送到mq：");
			
			if(!StringUtils.isEmpty(mqCorpid)) {
				boolean exist = false;
				// Entries are compared exactly, without trimming, so "A, B" matches "A" but not
				// "B"; a missing mana_unit never matches.
				String [] ss = mqCorpid.split(",");
				for(String s : ss) {
					if(s.equals( orderheads.getString("mana_unit") )) {
							exist = true;
							break;
					}
				}
				if(!exist) {
					if(this.getLogger().isDebugEnabled()) this.getLogger().debug("订单["+orderheads.getString("billno")+"]的经营公司["+orderheads.getString("mana_unit")+"]不匹配mq：");
					return;
				}
			}
			
			//修改订单ent_id
			if(toEntid >= 0) {
				// ent_id is set on the wrapper and the head unconditionally. On child rows it is
				// set only where the row already has ent_id, and groups absent from the head are
				// skipped.
				order.put("ent_id", toEntid);
				orderheads.put("ent_id", toEntid);
				String [] grps = {"sell_details","sell_payments","saleorderpop","saleorderusecoupon","saleordergaincoupon","saleordergains"};
				for(int i = 0 ; i < grps.length ; i++) {
					if(!orderheads.containsKey(grps[i])) continue;
					JSONArray array = orderheads.getJSONArray(grps[i]);
					for(int j = 0 ; j < array.size() ; j++) {
						JSONObject obj = array.getJSONObject(j);
						if(obj.containsKey("ent_id")) {
							obj.put("ent_id",toEntid);
						}
					}
				}				
			}
			
			// The key is billno-invoice_status, then -consumers_id when the head has that key,
			// then -keyno; for example, B1, 0 and K with no consumers_id give "B1-0-K".
			String keyvalue = orderheads.getString("billno")+"-"+orderheads.getString("invoice_status");
			if(orderheads.containsKey("consumers_id")) {
				keyvalue+="-"+orderheads.getString("consumers_id");
			}
			keyvalue+="-"+orderheads.getString("keyno");
			//如果BUG_9078开关打开,则订单msgkey增加tmdd
			if(PropertiesEvent.BUG_FIX.BUG_9078.isOpen(order.getLongValue("ent_id"))) {
				keyvalue+="-"+orderheads.getString("tmdd");
			}
			// Both the switch check above and this call read ent_id after any rewrite, so with
			// toEntid set the order is produced under the target tenant.
			TaskProducer.produce(order.getLongValue("ent_id"), data.getMsgTopic(), "SAVE", keyvalue, order);
		}
	}
	
}
