/*
 * Decides whether an event should be published to the SDG channel as a full-reduction activity and
 * names the first task type used to do it. isMatch first checks the event's bill type against the
 * enterprise's configured module id and then requires at least one scope item with a goods code.
 * The task it names is the split task.
 */
package com.calnotor.omp.eventbus.rewrite.publish.sdg.fullQuotaCut;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaSdg;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(value = "sdgFullQuotaCut")
public class SdgFullQuotaCutPublish implements PublishEventTaskFactory<EventDto> {

    private Logger log = LoggerFactory.getLogger(SdgFullQuotaCutPublish.class);

    @Autowired
    IEventService eventService;


    @Override
    public String getPublishChannel() {
        return SysParaSdg.PUBLISH_CHANNEL.SDG.getVal(0L);
    }

    @Override
    public String getDesc() {
        return "闪电购满减发布";
    }


    @Override
    public boolean isMatch(EventDto head) {
        // The configured value is read for the event's own enterprise id.
        String billmoduleid = SysParaSdg.SDG_PARA.FULLQUOTACUT_BILLMODULEID
                .getVal(head.getEvtMainBean().getEnt_id());
        // This is a substring test, so the match succeeds whenever the bill type appears anywhere
        // inside the configured string.
        if (!billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
            if (log.isDebugEnabled()) {
                ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH",
                        "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]",
                        0L,
                        new Object[]{head.getEvtMainBean().getBillid(),
                        getPublishChannel(), getDesc(), billmoduleid,
                        head.getEvtMainBean().getBilltype()});
            }
            return false;
        }
        if (!isRuleMatch(head)) {
            return false;
        }
        return true;
    }

    /**
     * 闪电购满减是否匹配
     **/
    private boolean isRuleMatch(EventDto head) {

        boolean ibMatch = false;
        List<EvtScopeItemBean> list = head.getEvtScopeItemBeans();
        // The loop stops at the first item whose goods code is neither null nor empty. An empty
        // item list leaves ibMatch false and rejects the event.
        for (EvtScopeItemBean e : list) {
            if (e.getGoods_code() != null && !e.getGoods_code().equals("")) {
                ibMatch = true;
                break;
            }
        }
        if (ibMatch == false) return false;
        return true;
    }

    @Override
    public String getTaskType() {
        // Publishing starts at the split task, which then leads to create and send-item.
        return SysParaSdg.EVENT_PUBLISH.SDG_FULLQUOTASTAIRSCUT_SPLIT.getStr();
    }

    @Override
    public String getActivityName() {
        return "SDG_FQC";
    }
}
