/*
 * Decides whether an event document qualifies for Duodian publishing as a full-quota rebate, and
 * names the task type that runs it. isMatch first requires the enterprise's configured bill module
 * string to contain the event's bill type. isRuleMatch then requires a scope item with a goods
 * code, condition mode "2", and exactly one ladder on the first split item.
 */
package com.calnotor.omp.eventbus.rewrite.publish.duoDian.fullQuotaRebate;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaDuoDian;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("duodianFullQuotaRebate")
public class FullQuotaRebatePublish implements PublishEventTaskFactory<EventDto>{
	
	private Logger log = LoggerFactory.getLogger(FullQuotaRebatePublish.class);

	@Autowired
	IEventService eventService;
	
	@Override
	public String getPublishChannel() {
		return SysParaDuoDian.PUBLISH_CHANNEL.DUODIAN.getVal(0l);
	}

	@Override
	public String getDesc() {
		return "多点满额折扣活动发布";
	}

	@Override
	public boolean isMatch(EventDto head) {
		// The containment test is a substring check on the configured string, for example a
		// configured value of 3001,3002 matches bill type 3002.
		String billmoduleid = SysParaDuoDian.DUODIAN_PARA.FULLQUOTAREBATE_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
		//验证是否特定业务单据
		if(!billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
			//记录日志
			 if (log.isDebugEnabled()) {
				 // Logging happens only when debug is enabled; a non-matching bill type returns
				 // false either way.
				 ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH",
					"单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]", 0,
						head.getEvtMainBean().getBillid(),getPublishChannel(), getDesc(),
	                    billmoduleid, head.getEvtPolicyBean().getPtype());
			 }
			 return false; //不是指定类型的活动
		}
		
		if(!isRuleMatch(head)) {
			return false;
		}
		
		return true;
	}

	
	private boolean isRuleMatch(EventDto head) {
		// 匹配活动规则
		boolean ibMatch = false;
		
		// 匹配满足商品项
		List<EvtScopeItemBean> list = head.getEvtScopeItemBeans();
		// Only one scope item with a non-null, non-empty goods code is needed, and the loop stops
		// at the first.
		for (EvtScopeItemBean e : list) {
			if (e.getGoods_code() == null || e.getGoods_code().equals(""))
				continue;
			ibMatch = true;
			break;
		}
		if (!ibMatch) {
			return false;
		}
		
		// Condition mode must be the string 2; null or any other value rejects the event.
		if( head.getEvtPolicyBean().getCondmode()!=null 
				&& (head.getEvtPolicyBean().getCondmode().equals("2"))) {
			ibMatch = true;
			
			List<EventItemDto> listHead=eventService.splitItem(head);
			// Only the first split item's ladder is checked. An empty split list throws from
			// get(0).
			EventItemDto thishead = listHead.get(0);
			thishead = eventService.listGiftLadder(thishead);
			
			// Exactly one ladder is accepted, and a null list is rejected.
			// FullQuotaStairsCutPublish accepts more than one, so the two never both pass this
			// ladder-count test.
			if(thishead.getEvtPolicyLadderBeanList()!=null && thishead.getEvtPolicyLadderBeanList().size()==1) {
				//只支持有一个阶段的活动
				return true;
			}else {
				return false;
			}
		}else {
			return false;
		}
		
	}

	@Override
	public String getTaskType() {
		// Same value as FullQuotaRebateCreateHandleImpl.getTaskType.
		return	SysParaDuoDian.EVENT_PUBLISH.DUODIAN_FULLQUOTAREBATE_CREATE.getStr(); //多点创建满额折扣活动类型
	}

	@Override
	public String getActivityName() {
		return "DD_FQR";
	}
}
