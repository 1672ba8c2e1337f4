/*
 * Decides whether an event bill is published as a JD full-reduction activity and names the first
 * task type of that flow. isMatch needs two things: the bill type must appear in the enterprise's
 * configured billmoduleid string, and at least one scope item must have a goods code. A match
 * starts the flow at the split step.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.fullQuotaCut;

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
 * 京东到家满减发布
 */
@Component("jdFullQuotaCut")
public class JdFullQuotaCutPublish implements PublishEventTaskFactory<EventDto> {

	private Logger log = LoggerFactory.getLogger(JdFullQuotaCutPublish.class);

	@Autowired
	IEventService eventService;

	public JdFullQuotaCutPublish() {
	}

	@Override
	public String getPublishChannel() {
		return SysParaJd.PUBLISH_CHANNEL.JD.getVal(0);
	}

	@Override
	public String getDesc() {
		return "京东到家满减发布";
	}

	@Override
	public boolean isMatch(EventDto head) {
		String billmoduleid = SysParaJd.JD_PARA.FULLQUOTACUT_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
		// This is a substring test on the configured value, not an exact comparison, so the bill
		// type only has to occur somewhere in it.
		if (!billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
			if (log.isDebugEnabled()) {
				ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH",
						"单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]",
						0L,
						new Object[]{head.getEvtMainBean().getBillid(),this.getPublishChannel(),this.getDesc(),billmoduleid,head.getEvtPolicyBean().getPtype()});
			}
			return false;
		}
		if (!this.isRuleMatch(head)) {
			return false;
		}
		return true;
	}
	/**
	 * Items are scanned in order, and the first non-null, non-empty goods_code ends the search.
	 * For example, codes null, empty and G1 give true at the third item, while all-empty codes
	 * give false.
	 */
	private boolean isRuleMatch(EventDto head) {
		boolean ibMatch = false;
		List<EvtScopeItemBean> list=head.getEvtScopeItemBeans();
		for(EvtScopeItemBean e:list) {
			if((e.getGoods_code()==null)||(e.getGoods_code().equals(""))) {
				continue;
			}else {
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
		return SysParaJd.EVENT_PUBLISH.JD_FULLQUOTASTAIRSCUT_SPLIT.getStr();
	}

	@Override
	public String getActivityName() {
		return "JD_FQC";
	}
}
