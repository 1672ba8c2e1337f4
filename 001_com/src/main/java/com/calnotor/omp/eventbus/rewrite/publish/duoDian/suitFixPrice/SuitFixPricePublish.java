/*
 * Decides whether an event bill is published as a Duodian package fixed price activity and names
 * the create task type for it. isMatch checks the bill type against a module id string configured
 * per enterprise. It then requires at least one scope item with a goods code; no condition mode or
 * ladder checks are made.
 */
package com.calnotor.omp.eventbus.rewrite.publish.duoDian.suitFixPrice;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaDuoDian;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 多点套餐活动发布类
 */
@Component("duodianSuitFixPrice")
public class SuitFixPricePublish implements PublishEventTaskFactory<EventDto> {
    private Logger log = LoggerFactory.getLogger(SuitFixPricePublish.class);
    @Autowired
    IEventService eventService;

    @Override
    public String getPublishChannel() {
        return SysParaDuoDian.PUBLISH_CHANNEL.DUODIAN.getVal(0L);
    }

    @Override
    public String getDesc() {
        return "多点套餐活动发布";
    }

    @Override
    public boolean isMatch(EventDto head) {
        // The value is read for the bill's enterprise and tested with String.contains, so any bill
        // type found inside the configured string passes; e.g. a config of "B01,B02" accepts
        // "B01".
        String billmoduleid = SysParaDuoDian.DUODIAN_PARA.SUITFIXPRICE_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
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
        // A single scope item with a non-null, non-empty goods code is enough; the loop stops at
        // the first one, and a list with no such code rejects the bill.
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
        return true;
    }

    @Override
    public String getTaskType() {
        return SysParaDuoDian.EVENT_PUBLISH.DUODIAN_SUITFIXPRICE_CREATE.getStr();
    }

    @Override
    public String getActivityName() {
        return "DD_SFP";
    }
}
