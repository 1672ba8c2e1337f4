/*
 * Decides whether an event is published as a buy-gift activity on channel MT. isMatch first checks
 * the bill type against the bill module id configured for the enterprise, then calls isRuleMatch
 * to check scope and policy. A matching event starts with the split task type that getTaskType
 * returns.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.fullGIft;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaMt;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component(value = "mtFullGift")
public class MtFullGiftPublish implements PublishEventTaskFactory<EventDto> {

	private Logger log = LoggerFactory.getLogger(MtFullGiftPublish.class);

	@Override
	public String getPublishChannel() {
		return SysParaMt.PUBLISH_CHANNEL.MT.getVal(0);
	}

	@Override
	public String getDesc() {
		return "美团买赠发布";
	}

	@Override
	public boolean isMatch(EventDto head) {
		String billmoduleid = SysParaMt.MT_PARA.FULLGIFT_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id()); // 买赠单据的billmoduleid
		// This is a substring test: the configured value accepts any billtype it contains, so one
		// setting can cover several types.
		if (!billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
			if (log.isDebugEnabled()) {
				ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH", "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]", 0,
						head.getEvtMainBean().getBillid(), getPublishChannel(), getDesc(), billmoduleid,
						head.getEvtMainBean().getBilltype());
			}
			return false;
		}
		if (!isRuleMatch(head))
			return false;

		return true;
	}

	// 只针对商品
	private boolean isRuleMatch(EventDto head) {
		boolean ibMatch = false;
		List<EvtScopeItemBean> list = head.getEvtScopeItemBeans();

		for (EvtScopeItemBean e : list) {
			if (e.getGoods_code() != null && !e.getGoods_code().equals("%") && !e.getGoods_code().equals("ALL")) {
				ibMatch = true;
				break;
			}
		}

		if (!ibMatch) {
			return false;
		} else {
			if (head.getEvtPolicyBean().getCondmode() != null && head.getEvtPolicyBean().getCondmode().equals("1")){
				ibMatch =  true;
			}else {
				return false;
			}
		}
		return ibMatch;
	}

	@Override
	public String getTaskType() {
		return SysParaMt.EVENT_PUBLISH.MT_FULLGIFT_SPLIT.getStr();
	}

	@Override
	public String getActivityName() {
		return "MT_FG";
	}

}
