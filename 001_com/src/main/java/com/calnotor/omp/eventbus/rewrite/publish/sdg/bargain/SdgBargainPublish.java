package com.calnotor.omp.eventbus.rewrite.publish.sdg.bargain;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaSdg;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("sdgBargain")
public class SdgBargainPublish implements PublishEventTaskFactory<EventDto> {
    private Logger log = LoggerFactory.getLogger(SdgBargainPublish.class);

    @Override
    public String getPublishChannel() {
        return SysParaSdg.PUBLISH_CHANNEL.SDG.getVal(0L);

    }

    @Override
    public String getDesc() {
        return "闪电购到家商品特价发布";
    }

    @Override
    public boolean isMatch(EventDto head) {
        // The configured module id list is matched with contains, so a bill type that is a
        // substring of the configured value also matches.
        String billmoduleid =SysParaSdg.SDG_PARA.BARGAIN_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
        if (!billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
            if (log.isDebugEnabled()) {
                ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH",
                        "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]",
                        0L, new Object[] {head.getEvtMainBean().getBillid(),
                                this.getPublishChannel(), this.getDesc(), billmoduleid, head.getEvtMainBean().getBilltype()});
            }
            return false;
        }

        if (!isRuleMatch(head)) {
            return false;
        }

        return true;
    }

    /**
     * The first item with a goods code decides a match, but an item with codemode "0" before it
     * rejects the whole bill.
     */
    private boolean isRuleMatch(EventDto head) {
        boolean ibMatch = false;
        List<EvtScopeItemBean> list = head.getEvtScopeItemBeans();
        // Items after the first one with a goods code are never checked for codemode "0".
        for (EvtScopeItemBean e : list) {
            if (e.getCodemode() != null && e.getCodemode().equals("0")) {
                return false;
            }
            if (e.getGoods_code() != null && !e.getGoods_code().equals("")) {
                ibMatch = true;
                break;
            }
        }
        // An empty item list leaves ibMatch false, so the bill is not published.
        if (!ibMatch) {
            return false;
        }
        return true;
    }

    @Override
    public String getTaskType() {
        return SysParaSdg.EVENT_PUBLISH.SDG_BARGAIN_SPLIT.getStr();
    }

    @Override
    public String getActivityName() {
        return "SDG_BARGAIN";
    }

}
