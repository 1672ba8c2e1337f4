/*
 * Decides whether an event is published as a second-piece discount promotion and names the create
 * task that starts the chain. isMatch first checks the enterprise's configured bill module ids.
 * isRuleMatch then checks the scope items and the gift ladder. getTaskType returns the same type
 * as JdNthPieceRebateCreateHandleImpl.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.nthPieceRebate;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtPolicyLadderBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaJd;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("jdNthPieceRebate")
public class JdNthPieceRebatePublish implements PublishEventTaskFactory<EventDto> {

    private Logger log = LoggerFactory.getLogger(JdNthPieceRebatePublish.class);

    @Autowired
    IEventService eventService;

    @Override
    public String getPublishChannel() {
        return SysParaJd.PUBLISH_CHANNEL.JD.getVal(0L);
    }

    @Override
    public String getDesc() {
        return "京东到家第二件N折发布";
    }

    @Override
    public boolean isMatch(EventDto head) {

        // This is a substring test on the configured value, so a bill type found anywhere inside
        // it passes.
        String billmoduleid = SysParaJd.JD_PARA.NTHPIECEREBATE_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
        if (!billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
            if (log.isDebugEnabled()) {
                ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH",
                        "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]",
                        0L,
                        new Object[]{head.getEvtMainBean().getBillid(), getPublishChannel(), getDesc(), billmoduleid,
                        head.getEvtPolicyBean().getPtype()});
            }
            return false;
        }

        if (!isRuleMatch(head)) {
            return false;
        }

        return true;
    }

    private boolean isRuleMatch(EventDto head) {

        boolean ibMatch = false;
        List<EvtScopeItemBean> list = head.getEvtScopeItemBeans();
        // Items are scanned in order, and the scan stops at the first item with a non-empty goods
        // code. A codemode of 0 therefore rejects the event only if it comes before that item. For
        // items [codemode 1, goods G1] then [codemode 0], the event passes this part. An event
        // with no goods code fails it.
        for (EvtScopeItemBean e : list) {
            if ((e.getCodemode() != null) && (e.getCodemode().equals("0"))) {
                return false;
            }
            if ((e.getGoods_code() != null) && !(e.getGoods_code().equals(""))) {
                ibMatch = true;
                break;
            }
        }
        if (!ibMatch) {
            return false;
        }

        // Requires a ladder with condsl 2 in the first split item, which is the same ladder the
        // create step turns into the discount.
        List<EventItemDto> listHead = this.eventService.splitItem(head);
        EventItemDto thishead = this.eventService.listGiftLadder(listHead.get(0));
        List<EvtPolicyLadderBean> evtPolicyLadderBeanList = thishead.getEvtPolicyLadderBeanList();
        for (EvtPolicyLadderBean evtPolicyLadderBean : evtPolicyLadderBeanList) {
            if (evtPolicyLadderBean.getCondsl() == 2) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getTaskType() {
        return SysParaJd.EVENT_PUBLISH.JD_NTHPIECEREBATE_CREATE.getStr();
    }

    @Override
    public String getActivityName() {
        return "JD_NTHPR";
    }
}
