/*
 * Decides whether an event bill is published to MT as a bargain, and names the split task that
 * starts the publish chain. A bill matches only when its bill type occurs in the bargain bill
 * module id configured for its enterprise. At least one of its scope items must also name a
 * concrete goods code.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.bargain;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaMt;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("mtBargain")
public class MtBargainPublish implements PublishEventTaskFactory<EventDto> {

	private Logger log = LoggerFactory.getLogger(MtBargainPublish.class);
	@Override
	public String getPublishChannel() {
		return SysParaMt.PUBLISH_CHANNEL.MT.getVal(0L);
	}

	@Override
	public String getDesc() {
		return "美团商品特价发布";
	}

	@Override
	public boolean isMatch(EventDto head) {
		String billmoduleid=SysParaMt.MT_PARA.BARGAIN_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
		 // This is a substring test, so the bill type only has to occur somewhere in the
		 // configured string.
		 if (!billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
	            if (log.isDebugEnabled()) {
	                ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH", "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]", 0L,
	                        head.getEvtMainBean().getBillid(), this.getPublishChannel(), this.getDesc(), 
	                        billmoduleid, head.getEvtMainBean().getBilltype());
	            }
	            return false;
	        }
		 if(!isRuleMatch(head)) {
			 return false;
		 }
		return true;
	}

	/**
	 * Goods codes that are null, % or ALL do not count, and one concrete code is enough; an empty
	 * scope list gives false.
	 */
	private boolean isRuleMatch(EventDto head) {
		boolean ibMatch = false;
		List<EvtScopeItemBean> list = head.getEvtScopeItemBeans();
		for(EvtScopeItemBean e:list) {
			if(e.getGoods_code() != null && !e.getGoods_code().equals("%") && !e.getGoods_code().equals("ALL")) {
				ibMatch = true;
				break;
			}
		}
		return ibMatch;
	}

	@Override
	public String getTaskType() {
		// Publishing starts with the split task type, whose handler passes the parts on to the
		// create step.
		return SysParaMt.EVENT_PUBLISH.MT_BARGAIN_SPLIT.getStr();
	}

	@Override
	public String getActivityName() {
		return "MT_BARGAIN";
	}

}
