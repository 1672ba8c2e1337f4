/*
 * Makes sure an event has at least one rule row before conversion. An event that already lists
 * rules is left untouched. Otherwise a single row 1 is added that points at the event's rule bill
 * and carries that bill's module id, looked up through doSearchOne.
 */
package com.calnotor.omp.work.componet.popmodel;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.rule.PopRuleHeadBean;

import java.util.ArrayList;
import java.util.List;

public class fqEventConvert extends PopEventConvertModel {
	
	@Override
	public void doConvertModelBefore(PopEventHeadBean eventhead, boolean force) {
		List<PopEventRuleBean> rulelist = eventhead.getPopeventruledet();
		if(rulelist != null && rulelist.size() > 0) {
			return;
		}
		
		// An empty list is reused. A null list is replaced by a new one attached to the event
		// before the lookup, so it stays attached even if the lookup throws.
		if(rulelist == null) {
			rulelist = new ArrayList<>();
			eventhead.setPopeventruledet(rulelist);
		}
		PopEventRuleBean firstRule = new PopEventRuleBean();
		firstRule.setRowno(1);
		firstRule.setBillno(eventhead.getBillno());
		firstRule.setPoprulebillno(eventhead.getRuleno());
		
		//查询规则单信息，获取模块id
		JSONObject jsonparam = new JSONObject();
		jsonparam.put("ent_id", Long.valueOf(eventhead.getEnt_id()));
		jsonparam.put("billno", eventhead.getRuleno());
		PopRuleHeadBean rule = null;
		try {
			// Any failure here, including a null search result being dereferenced, is rethrown as
			// ServiceException 50001 carrying the rule number and the cause's message.
			rule = doSearchOne(jsonparam, PopRuleHeadBean.class);
			
			firstRule.setPoprulemoduleid(rule.getBillmoduleid());
		} catch (Exception e) {
			throw new ServiceException("50001", "查找规则[{0}]失败，失败原因：{1}", new Object[] {eventhead.getRuleno(), e.getMessage()});
		}
		firstRule.setTaketype("N");
		
		rulelist.add(firstRule);
	}
	
}
