/*
 * Decides whether an event should be published to DuoDian as a product special price. Through the
 * PublishEventTaskFactory defaults, it also names the task type and the DD_BARGAIN bill prefix
 * used for that publish. isMatch passes only when the bill type passes the enterprise's configured
 * BARGAIN_BILLMODULEID check and at least one scope item has a goods code.
 */
package com.calnotor.omp.eventbus.rewrite.publish.duoDian.bargain;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaDuoDian;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 
 * @Description 多点直商品特价发布
 *
 */
@Component("duodianBargain")
public class DuoDianBargainPublish implements PublishEventTaskFactory<EventDto> {
	private Logger log = LoggerFactory.getLogger(DuoDianBargainPublish.class);


	@Override
	public String getPublishChannel() {
		return SysParaDuoDian.PUBLISH_CHANNEL.DUODIAN.getVal(0L);
	}

	@Override
	public String getDesc() {
		return "多点直商品特价发布";
	}

	@Override
	public boolean isMatch(EventDto head) {
		String billmoduleid = SysParaDuoDian.DUODIAN_PARA.BARGAIN_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
		// contains is a substring test on the configured string, so the bill type matches wherever
		// its text appears in that string.
		if(!(billmoduleid.contains(head.getEvtMainBean().getBilltype()))) {
			// Logging happens only when debug is enabled, and any error while logging is printed
			// and ignored, so the mismatch still returns false.
			try {
				if(log.isDebugEnabled()) {
				  ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH",
					   "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]",0,head.getEvtMainBean().getBillid(),
					   this.getPublishChannel(),this.getDesc(),billmoduleid,head.getEvtMainBean().getBilltype());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		
	    if(!isRuleMatch(head)){

		  return false;
		}
	    
		return true;
	}
	
	private boolean isRuleMatch(EventDto head) {
		boolean ibMatch = false;
		//至少有一个商品编码不为空才算匹配
		List<EvtScopeItemBean> list = head.getEvtScopeItemBeans();
		// Stops at the first non-empty goods code; an empty item list leaves ibMatch false.
		for(EvtScopeItemBean e:list) {
			if(e.getGoods_code()!=null&&!e.getGoods_code().equals(""))
			{
				ibMatch=true;
				break;
			}
		}

		if(!ibMatch)return false;
		return true;
	}

	@Override
	public String getTaskType() {
		return SysParaDuoDian.EVENT_PUBLISH.DUODIAN_BARGAIN_CREATE.getStr();
	}

	@Override
	public String getActivityName() {
		return "DD_BARGAIN";
	}

}
