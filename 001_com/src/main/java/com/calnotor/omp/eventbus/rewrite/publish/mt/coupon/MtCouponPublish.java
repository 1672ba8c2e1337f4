/*
 * Decides whether an event is published as an MT merchant coupon and names the split task type
 * that starts that flow. isMatch requires the event's bill type to appear in the enterprise's
 * configured coupon billmoduleid. It also requires the first scope item to carry a concrete goods
 * code.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.coupon;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaMt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("mtCoupon")
public class MtCouponPublish implements PublishEventTaskFactory<EventDto> {
	
	private Logger log = LoggerFactory.getLogger(MtCouponPublish.class);

    @Override
    public String getPublishChannel() {
        return SysParaMt.PUBLISH_CHANNEL.MT.getVal(0l);
    }
    
    @Override
    public String getDesc() {
    	
        return "美团商家券发布";
    }

	@Override
	public boolean isMatch(EventDto head) {
		String billmoduleid = SysParaMt.MT_PARA.COUPON_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
        // contains is a substring test. With a configured value of "A01,A02", a bill type of "A0"
        // also matches.
        if (!billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
	        if (log.isDebugEnabled()) {
	               ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH", "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]",
	                   0l, head.getEvtMainBean().getBillid(), getPublishChannel(), getDesc(), billmoduleid, head.getEvtPolicyBean().getPtype());
	           }
	           return false;
        }
        if (!isRuleMatch(head))
        	return false;
		return true;
	}
	
	private boolean isRuleMatch(EventDto head) {
		boolean ibMatch=false;

		if (head.getEvtScopeItemBeans() != null && head.getEvtScopeItemBeans().size()>0) {
			EvtScopeItemBean evtDataItemBean = head.getEvtScopeItemBeans().get(0);
			String goodsCode = evtDataItemBean.getGoods_code();
			// Only the first scope item is checked. A null goods code, "%" or "ALL" falls through
			// to the rejection below.
			if (goodsCode != null && !goodsCode.equals("%") && !goodsCode.equals("ALL")) {
				return true;
			}
		}
		
		// ibMatch is never set to true, so reaching this point always returns false. The only true
		// result is the early return above.
		if(!ibMatch) {
			return false;
		}
		
		return true;
	}

	@Override
	public String getTaskType() {
		return SysParaMt.EVENT_PUBLISH.MT_COUPON_SPLIT.getStr();
	}

	@Override
	public String getActivityName() {
		return "MT_C";
	}
	

}
