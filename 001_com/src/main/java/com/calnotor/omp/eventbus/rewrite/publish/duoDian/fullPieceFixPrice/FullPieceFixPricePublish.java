/*
 * Decides whether an event bill should be published as an N-items-for-M-price activity on the
 * DUODIAN channel, and names the task type that FullPieceFixPriceCreateHandleImpl also reports.
 * isMatch first tests the bill type against a per-enterprise setting, then isRuleMatch checks
 * goods codes, the condition mode and the ladder count.
 */
package com.calnotor.omp.eventbus.rewrite.publish.duoDian.fullPieceFixPrice;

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

@Component("duodianFullPieceFixPrice")
public class FullPieceFixPricePublish implements PublishEventTaskFactory<EventDto> {

    private Logger log = LoggerFactory.getLogger(FullPieceFixPricePublish.class);

    @Autowired
    IEventService eventService;

    @Override
    public String getPublishChannel() {
        return SysParaDuoDian.PUBLISH_CHANNEL.DUODIAN.getVal(0L);
    }

    @Override
    public String getDesc() {
        return "多点N件M元活动发布";
    }

    @Override
    public boolean isMatch(EventDto head) {
        // The setting is read by the bill's ent_id; contains is a substring test, so with a
        // setting "A01,A02" both "A01" and "A0" pass.
        String billmoduleid = SysParaDuoDian.DUODIAN_PARA.FULLPIECEFIXPRICE_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
        if (!billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
            // The mismatch message is built and logged only when debug logging is on.
            if (log.isDebugEnabled()) {//不匹配打印日志
                ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH", "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]", 0L, new Object[]{head.getEvtMainBean().getBillid(), getPublishChannel(), getDesc(), billmoduleid, head.getEvtMainBean().getBilltype()});
            }
            return false;
        }

        if (!isRuleMatch(head)) {
            return false;
        }
        return true;
    }

    /**
     * Three checks in order: at least one scope item with a non-null, non-empty goods code;
     * condmode exactly "1"; and exactly one ladder row for the first split item. The first failed
     * check returns false.
     */
    private boolean isRuleMatch(EventDto head) {
        boolean ibMatch = false;
        List<EvtScopeItemBean> list = head.getEvtScopeItemBeans();
        for (EvtScopeItemBean e : list) {
            if(e.getGoods_code()!=null && !e.getGoods_code().equals("")){
                ibMatch = true;
                break;
            }
        }
        if(!ibMatch){
            return false;
        }

        // A null condmode fails the match instead of throwing.
        if(head.getEvtPolicyBean().getCondmode()!=null && head.getEvtPolicyBean().getCondmode().equals("1")){
            ibMatch = true;
        }else{
            return false;
        }

        // Only the first split item's ladder is checked here; the executor loads the ladders again
        // for every item.
        List<EventItemDto> listHead = eventService.splitItem(head);
        EventItemDto thishead = eventService.listGiftLadder(listHead.get(0));
        if (thishead.getEvtPolicyLadderBeanList()!=null && thishead.getEvtPolicyLadderBeanList().size()==1){
            return true;
        }
        return false;
    }

    @Override
    public String getTaskType() {
        return SysParaDuoDian.EVENT_PUBLISH.DUODIAN_FULLPIECEFIXPRICE_CREATE.getStr();
    }

    @Override
    public String getActivityName() {
        return "DD_NM";
    }
}
