/*
 * Decides whether an event is published through the single-gift flow. isMatch needs three things:
 * the bill type must appear in the enterprise's FULLGIFT_BILLMODULEID setting, at least one scope
 * item must have a non-empty goods code, and condmode must be "1". Matching events start at the
 * split step named by getTaskType. That step leads on to create and then send-item.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.fullGift;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaJd;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("jdFullGIft")
public class JdFullGIftPublish implements PublishEventTaskFactory<EventDto> {
	private Logger log = LoggerFactory.getLogger(JdFullGIftPublish.class);
	@Override
	public String getPublishChannel() {
		return SysParaJd.PUBLISH_CHANNEL.JD.getVal(0L);
	}

	@Override
	public String getDesc() {
		return "京东到家单品买赠发布";
	}

	@Override
	public boolean isMatch(EventDto head) {
		String billmoduleid =SysParaJd.JD_PARA.FULLGIFT_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
		// contains is a substring test, so a setting of "A,B" matches bill type "B".
		if (!billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
			if (log.isDebugEnabled())
				ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH",
						"单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]", 0L,
						new Object[] { head.getEvtMainBean().getBillid(), getPublishChannel(), getDesc(), billmoduleid,
								head.getEvtPolicyBean().getPtype() });
			return false;
		}
		  if (!isRuleMatch(head)) {
		        return false;
		      }
		return true;
	}
	private boolean isRuleMatch(EventDto head) {
		boolean ibMatch=false;
		 //判断活动范围里面是否有商品
		List<EvtScopeItemBean> list=head.getEvtScopeItemBeans();
		// An empty scope list leaves ibMatch false, so the event is rejected.
		for (EvtScopeItemBean e:list) {
			if(e.getGoods_code()!=null&&!e.getGoods_code().equals("")){
				ibMatch=true;
				break;
			}
			
		}
		if(!ibMatch) {
			return false;
		}
		//判断是否是单品活动
		if(head.getEvtPolicyBean().getCondmode()==null||!head.getEvtPolicyBean().getCondmode().equals("1")) {
			ibMatch=false;
		}
		return ibMatch;
	}
    @Override
	public String getTaskType() {
		return  SysParaJd.EVENT_PUBLISH.JD_FULLGIFT_SPLIT.getStr();
	}

	@Override
	public String getActivityName() {
		return "JD_FG";
	}


}
