/*
 * Decides whether an event bill should be published as a buy-N-items-for-a-discount activity on
 * the DUODIAN channel, and names the task type that FullPieceRebateCreateHandleImpl also reports.
 * isMatch tests the bill type against a per-enterprise setting, then isRuleMatch checks goods
 * codes, the condition mode and the ladder count.
 */
package com.calnotor.omp.eventbus.rewrite.publish.duoDian.fullPieceRebate;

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

@Component("duodianFullPieceRebate")
public class FullPieceRebatePublish implements PublishEventTaskFactory<EventDto> {

    private Logger log = LoggerFactory.getLogger(FullPieceRebatePublish.class);

    @Autowired
    IEventService eventService;

    @Override
    public String getPublishChannel() {
        return SysParaDuoDian.PUBLISH_CHANNEL.DUODIAN.getVal(0L);
    }

    @Override
    public String getDesc() {
        return "多点满件折扣活动发布";
    }

    @Override
    public boolean isMatch(EventDto head) {
        // Looked up by the bill's ent_id; contains is a substring test, so a setting "B01,B02"
        // lets both "B02" and "B0" through.
        String billmoduleid = SysParaDuoDian.DUODIAN_PARA.FULLPIECEREBATE_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
        if (!billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
            // The mismatch message is only built and logged when debug logging is enabled.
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
     * Checks in order: some scope item has a non-null, non-empty goods code; condmode is exactly
     * "2"; and the first split item has exactly one ladder row. Any failed check returns false
     * straight away.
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

        // A null condmode gives false rather than an exception.
        if(head.getEvtPolicyBean().getCondmode()!=null && head.getEvtPolicyBean().getCondmode().equals("2")){
            ibMatch = true;
        }else{
            return false;
        }

        // Only the first split item is inspected; the executor later loads ladders for every item.
        List<EventItemDto> listHead = eventService.splitItem(head);
        EventItemDto thishead = eventService.listGiftLadder(listHead.get(0));
        if (thishead.getEvtPolicyLadderBeanList()!=null && thishead.getEvtPolicyLadderBeanList().size()==1){
            return true;
        }
        return false;
    }

    @Override
    public String getTaskType() {
        return SysParaDuoDian.EVENT_PUBLISH.DUODIAN_FULLPIECEREBATE_CREATE.getStr();
    }

    @Override
    public String getActivityName() {
        return "DD_FPR";
    }
}
