/*
 * Decides whether an event is published as an MT full-quota-cut activity. isMatch first checks the
 * event's billtype against the billmoduleid string set up for its enterprise. It then calls
 * isRuleMatch, which needs at least one scope item with a non-empty goods code and a policy
 * condmode of "2". A matching event starts at the split task type, so the split handler runs
 * first.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.fullQuotaCut;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaMt;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/***
 * 渠道消息分发
 *
 */
 @Component("mtFullQuotaCut")
public class MtFullQuotaCutPublish implements PublishEventTaskFactory<EventDto> {
    private Logger log = LoggerFactory.getLogger(MtFullQuotaCutPublish.class);

    @Override
    public String getPublishChannel() {
        return SysParaMt.PUBLISH_CHANNEL.MT.getVal(0l);
    }

    @Override
    public String getDesc() {
        return "美团商品满减发布";
    }

    @Override
    public boolean isMatch(EventDto head) {
        String billmoduleid = SysParaMt.MT_PARA.FULLQUOTACUT_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
        // This is a substring test on the configured string: with "1001,1002", billtype "1002"
        // matches, and so does "100".
        if (!billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
            if (log.isDebugEnabled()) {
                // The log call is only made when debug logging is on.
                ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH", "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]", 0l, head.getEvtMainBean().getBillid(), getPublishChannel(), getDesc(), billmoduleid, head.getEvtMainBean().getBilltype());
            }
            return false;
        }
        if (!isRuleMatch(head)) {
            return false;
        }

        return true;
    }

    private boolean isRuleMatch(EventDto head) {
        // 判断活动商品明细是否传入了商品
        boolean ibMatch = false;
        List<EvtScopeItemBean> list = head.getEvtScopeItemBeans();

        // An empty item list leaves ibMatch false, so the event is rejected.
        for (EvtScopeItemBean e : list) {
            if (e.getGoods_code() !=null && !e.getGoods_code().equals("")){
                ibMatch =true;
                break;
            }
        }
        if (!ibMatch) {
            return false;
        }
        // 限制条件等于2时匹配
        if (head.getEvtPolicyBean().getCondmode() != null && head.getEvtPolicyBean().getCondmode().equals("2")) {
             ibMatch =true;
        }else {
            ibMatch =false;
        }
        return ibMatch;
    }

    @Override
    public String getTaskType() {
        return SysParaMt.EVENT_PUBLISH.MT_FULLQUOTASTAIRSCUT_SPLIT.getStr();
    }
    @Override
    public String getActivityName() {
        return "MT_FQC";
    }
}
