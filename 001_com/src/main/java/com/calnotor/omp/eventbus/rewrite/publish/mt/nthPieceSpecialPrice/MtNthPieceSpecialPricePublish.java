/*
 * Decides whether an event bill is published as an MT nth-piece discount. isMatch requires the
 * bill type to appear in the enterprise's configured billmoduleid string. It also requires at
 * least one scope item with a concrete goods code. A matched event starts at the split task type,
 * which then hands off to the create step.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.nthPieceSpecialPrice;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaMt;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("mtNthPieceSpecialPrice")
public class MtNthPieceSpecialPricePublish implements PublishEventTaskFactory<EventDto> {
	private Logger log = LoggerFactory.getLogger(MtNthPieceSpecialPricePublish.class);

	@Override
	public String getPublishChannel() {
		return SysParaMt.PUBLISH_CHANNEL.MT.getVal(0L);
	}

	@Override
	public String getDesc() {
		return "美团商品第N件优惠发布";
	}

	@Override
	public boolean isMatch(EventDto head) {
		String billmoduleid=SysParaMt.MT_PARA.NTHPIECESPECIALPRICE_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
		//1.判断单据是否符合这个活动类型
		if( !billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
			// The mismatch is logged only when debug is on; the bill is rejected either way.
			if (log.isDebugEnabled()) {
				ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH",
						"单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]",
						0L,
						new Object[] { head.getEvtMainBean().getBillid(), getPublishChannel(), getDesc(), billmoduleid ,head.getEvtMainBean().getBilltype()});
			}
			return false;
		}
		if(!isRuleMatch(head))
			return false;
		
		
		return true;
	}

	private boolean isRuleMatch(EventDto head) {
		boolean ibMatch = false;
		List<EvtScopeItemBean>  list=head.getEvtScopeItemBeans();
    	//1.判断有商品才继续发布
		for( EvtScopeItemBean e:list) {
			// A null, "%" or "ALL" goods code means all goods, not one product. For example, items
			// with codes "ALL" and "G100" match because of "G100", while items with only "%" do
			// not. An empty list never matches.
			if(e.getGoods_code()!=null && !e.getGoods_code().equals("%")&& !e.getGoods_code().equals("ALL")) {
				ibMatch=true;
	    		break;
			}
		}
		if(!ibMatch)
			return false;
		
		return true;
	}

	@Override
	public String getTaskType() {
		return SysParaMt.EVENT_PUBLISH.MT_NTHPIECESPECIALPRICE_SPLIT.getStr();
	}

	@Override
	public String getActivityName() {
		return "MT_NTPSP";
	}

}
