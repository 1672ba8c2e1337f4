/*
 * Decides whether an event bill is published as a Duodian Nth-piece special price activity and
 * names the create task type that handles it. isMatch first checks the bill type against a module
 * id string configured per enterprise. isRuleMatch then requires a scope item with a goods code,
 * condition mode "1", and exactly one ladder on the first split item.
 */
package com.calnotor.omp.eventbus.rewrite.publish.duoDian.nthPieceSpecialPrice;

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
 * 多点第N件优惠价活动发布类
 */
@Component("duodianNthPieceSpecialPrice")
public class NthPieceSpecialPricePublish implements PublishEventTaskFactory<EventDto> {
    private Logger log = LoggerFactory.getLogger(NthPieceSpecialPricePublish.class);
    @Autowired
    IEventService eventService;

    @Override
    public String getPublishChannel() {
        return SysParaDuoDian.PUBLISH_CHANNEL.DUODIAN.getVal(0L);
    }

    @Override
    public String getDesc() {
        return "多点第N件优惠价活动发布";
    }

    @Override
    public boolean isMatch(EventDto head) {
        // The configured value is read for the bill's enterprise and tested with String.contains,
        // so it matches when the bill type appears anywhere inside it; e.g. a config of "A01,A02"
        // accepts bill type "A02".
        String billmoduleid = SysParaDuoDian.DUODIAN_PARA.NTHPIECESPECIALPRICE_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
        if (!billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
            if (log.isDebugEnabled())
                ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH", "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]", 0L, head.getEvtMainBean().getBillid(), getPublishChannel(), getDesc(), billmoduleid, head.getEvtPolicyBean().getPtype());
            return false;
        }
        if (!isRuleMatch(head)) {
            return false;
        }
        return true;
    }

    private boolean isRuleMatch(EventDto head) {
        boolean ibMatch = false;
        // At least one scope item must have a goods code; null and empty codes are both ignored,
        // and the first real code ends the scan.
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

        // Only condition mode "1" goes on; null or any other mode rejects the bill before any
        // service call is made.
        if (head.getEvtPolicyBean().getCondmode() != null && head.getEvtPolicyBean().getCondmode().equals("1")) {
            ibMatch = true;
        } else {
            return false;
        }
        //拆单后取第一个单据，只有一个阶梯条件时才匹配
        List<EventItemDto> listHead = eventService.splitItem(head);
        EventItemDto thishead = listHead.get(0);
        thishead = eventService.listGiftLadder(thishead);
        if(thishead.getEvtPolicyLadderBeanList()!=null && thishead.getEvtPolicyLadderBeanList().size()==1)
            return true;
        else
            return false;
    }

    @Override
    public String getTaskType() {
        return SysParaDuoDian.EVENT_PUBLISH.DUODIAN_NTHPIECESPECIALPRICE_CREATE.getStr();
    }

    @Override
    public String getActivityName() {
        return "DD_NPSP";
    }
}
