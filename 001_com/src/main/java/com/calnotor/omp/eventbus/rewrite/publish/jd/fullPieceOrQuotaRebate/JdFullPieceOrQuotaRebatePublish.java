/*
 * Decides whether an event should be published as a JD Daojia multi-buy discount, and names the
 * first task of that flow. isMatch requires the event's bill type to appear in the enterprise's
 * configured bill-module setting. It also requires the scope items to name goods by code. The task
 * type returned here is the split step, which leads on to the create step and then the send-item
 * step.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.fullPieceOrQuotaRebate;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaJd;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 京东到家多买多折发布
 */
@Component("jdFullPieceOrQuotaRebate")
public class JdFullPieceOrQuotaRebatePublish implements PublishEventTaskFactory<EventDto> {

     private Logger log = LoggerFactory.getLogger(JdFullPieceOrQuotaRebatePublish.class);


     @Autowired
    IEventService eventService;

    @Override
    public String getPublishChannel() {

        return SysParaJd.PUBLISH_CHANNEL.JD.getVal(0L);
    }

    @Override
    public String getDesc() {

        return "京东到家多买多折发布";
    }

	@Override
	public boolean isMatch(EventDto head) {
		// The check is a substring test on the configured string, so the bill type passes if its
		// text appears anywhere in that value.
		String billmoduleid = SysParaJd.JD_PARA.FULLPIECEORQUOTAREBATE_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
        if(!billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
        	if(log.isDebugEnabled()) {
        		ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH", "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]"
        				, 0L, head.getEvtMainBean().getBillid(),getPublishChannel(),getDesc(), billmoduleid,head.getEvtPolicyBean().getPtype());
        	}
	    	 return false;	
        }
        if(!isRuleMatch(head)) {
        	return false;
        }
        return true;
	}
	
	/**
	 * Scans scope items in order: an item with codemode "0" seen before any goods code rejects the
	 * event, and the first item with a non-empty goods code accepts it without checking later
	 * items. For example, items with goods code "" then codemode "0" give false, while goods code
	 * "G1" then codemode "0" give true.
	 */
	private boolean isRuleMatch(EventDto head) {
		boolean ibMatch = false;
		List<EvtScopeItemBean> list = head.getEvtScopeItemBeans();
		for(EvtScopeItemBean e : list) {
			if(e.getCodemode()!=null && e.getCodemode().equals("0")) {
				return false;
			}
			if(e.getGoods_code()!=null && !e.getGoods_code().equals("")) {
				ibMatch = true;
				break;
			}
		}
		if(!ibMatch) {
			return false;
		}
		return true;
	}

	@Override
	public String getTaskType() {
		// Publishing starts at the split step; each handler's getNextTaskType chains the later
		// steps.
		return SysParaJd.EVENT_PUBLISH.JD_FULLPIECEORQUOTAREBATE_SPLIT.getStr();
	}

	@Override
	public String getActivityName() {
		return "JD_FPOPR";
	}
}
