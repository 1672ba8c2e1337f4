/*
 * Decides whether an event bill becomes a Duodian full-quota-gift create task. isMatch first
 * checks the bill type against the per-enterprise FULLQUOTAGIFT_BILLMODULEID setting, then
 * isRuleMatch requires a scope item with a goods code, condmode "2" and exactly one ladder on the
 * first split item. The task type it returns is the one FullQuotaGiftCreateHandleImpl executes.
 */
package com.calnotor.omp.eventbus.rewrite.publish.duoDian.fullQuotaGift;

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

@Component("duodianFullQuotaGift")
public class FullQuotaGiftPublish implements PublishEventTaskFactory<EventDto> {
    private Logger log = LoggerFactory.getLogger(FullQuotaGiftPublish.class);
    @Autowired
    IEventService eventService;

    @Override
    public String getPublishChannel() {
        return SysParaDuoDian.PUBLISH_CHANNEL.DUODIAN.getVal(0L);
    }

    @Override
    public String getDesc() {
        return "多点满额赠活动发布";
    }

    @Override
    public boolean isMatch(EventDto head) {
        // The setting is read with the bill's ent_id, so each enterprise can allow its own bill
        // types.
        String billmoduleid = SysParaDuoDian.DUODIAN_PARA.FULLQUOTAGIFT_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
        // contains is a substring test: with a setting of "A,B", bill type "B" matches and so does
        // "A,".
        if (!billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
            // The guard skips building the log arguments when debug logging is off.
            if (log.isDebugEnabled()) {
                ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH",
                        "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]", 0L, new Object[]{head.getEvtMainBean().getBillid(), getPublishChannel(), getDesc(), billmoduleid, head.getEvtPolicyBean().getPtype()});
            }
            return false;
        }

        if (!isRuleMatch(head)) {
            return false;
        }

        return true;
    }

    private boolean isRuleMatch(EventDto head) {
        // 需有商品范围，且condmode为2时仅含一个阶梯
        boolean ibMatch = false;
        List<EvtScopeItemBean> list = head.getEvtScopeItemBeans();
        // One scope item with a non-null, non-empty goods code is enough, and the loop stops at
        // it.
        for (EvtScopeItemBean e : list) {
            if (e.getGoods_code() == null || e.getGoods_code().equals("")) {
                continue;
            }
            ibMatch = true;
            break;
        }

        if (!ibMatch) {
            return false;
        }

        // Only condmode "2" can match; a null condmode or any other value returns false.
        if (head.getEvtPolicyBean().getCondmode() != null && head.getEvtPolicyBean().getCondmode().equals("2")) {
            ibMatch = true;
            // Only the first split item's ladders are checked here, and the create handler repeats
            // the split and ladder load when it runs.
            List<EventItemDto> listHead = eventService.splitItem(head);
            EventItemDto thishead = eventService.listGiftLadder(listHead.get(0));
            // A null ladder list, an empty one or one with two or more ladders rejects the bill.
            if (thishead.getEvtPolicyLadderBeanList() != null && thishead.getEvtPolicyLadderBeanList().size() == 1) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public String getTaskType() {
        return SysParaDuoDian.EVENT_PUBLISH.DUODIAN_FULLQUOTAGIFT_CREATE.getStr();
    }

    @Override
    public String getActivityName() {
        return "DD_FQG";
    }
}
