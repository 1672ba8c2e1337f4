/*
 * Decides whether an event is published to the Duodian channel as an nth-piece-rebate activity,
 * and supplies the task type that NthPieceRebateCreateHandleImpl also reports. isMatch first
 * checks the bill type against the rebate bill module ids configured for the event's ent_id. It
 * then calls isRuleMatch, which checks goods codes, the condition mode and the ladder count. Both
 * checks must pass.
 */
package com.calnotor.omp.eventbus.rewrite.publish.duoDian.nthPieceRebate;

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

/**
 * 多点活动分发,必须同时满足billmoduleid和isRuleMatch方法，才能分发该活动到该渠道
 *
 */
@Component("duodianNthPieceRebate")
public class NthPieceRebatePublish implements PublishEventTaskFactory<EventDto> {
	private Logger log = LoggerFactory.getLogger(NthPieceRebatePublish.class);

	@Autowired
	IEventService eventService;

	@Override
	public String getPublishChannel() {
		return SysParaDuoDian.PUBLISH_CHANNEL.DUODIAN.getVal(0);
	}

	@Override
	public String getDesc() {
		return "多点第N件折扣活动发布";
	}

	@Override
	public boolean isMatch(EventDto head) {

		String billmoduleid = SysParaDuoDian.DUODIAN_PARA.NTHPIECEREBATE_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
		// contains is a substring test on the configured string, so a bill type matches if it
		// appears anywhere within it.
		if (!billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
			if (log.isDebugEnabled()) {
				ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH", "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]",
						0L, head.getEvtMainBean().getBillid(), this.getPublishChannel(), this.getDesc(), billmoduleid,
						head.getEvtPolicyBean().getPtype());
			}
			return false;
		}

		if (!isRuleMatch(head)) {
			return false;
		}

		return true;
	}
	
	/**
	 * Passes only when at least one scope item has a non-empty goods code, condmode is "1", and
	 * the first split item has exactly one ladder; later items' ladders are not checked.
	 */
	private boolean isRuleMatch(EventDto head) {
		boolean ibMatch = false;
		List<EvtScopeItemBean> list = head.getEvtScopeItemBeans();
		for (EvtScopeItemBean e : list) {
			if (e.getGoods_code() != null && !e.getGoods_code().equals("")) {
				ibMatch = true;
				break;
			}
		}
		if (!ibMatch) {
			return false;
		}		
		if (head.getEvtPolicyBean().getCondmode() != null &&head.getEvtPolicyBean().getCondmode().equals("1")) {
			ibMatch = true;
		} else {
			return false;
		}
		//判断是否只有一个阶梯 
		List<EventItemDto> listHead = eventService.splitItem(head);
		// Only the first entry from splitItem is examined, after listGiftLadder loads its ladders.
		EventItemDto thishead = eventService.listGiftLadder(listHead.get(0));		
		if (thishead.getEvtPolicyLadderBeanList() == null || thishead.getEvtPolicyLadderBeanList().size() != 1)
		{return false;}

		return true;
	}

	@Override
	public String getTaskType() {
		return SysParaDuoDian.EVENT_PUBLISH.DUODIAN_NTHPIECEREBATE_CREATE.getStr();
	}

	@Override
	public String getActivityName() {
		return "DD_NTHPIECEREBATE";
	}

}
