/*
 * Decides whether an event should be published to the WDK channel as an item-discount activity,
 * and names the task type that starts that work. isMatch applies two checks in order. First, the
 * event's bill type must appear in the billmoduleid configured for the enterprise. Second, at
 * least one of the event's shops must be a key in the enterprise's sync market map. A matched
 * event starts at the split task type, the same one WdkEventDiscountSplitHandleImpl handles.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.discount;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaWdk;
import com.calnotor.omp.eventbus.rewrite.utils.WdkUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("wdkEventDiscount")
public class WdkEventDiscountPublish implements PublishEventTaskFactory<EventDto> {
    private Logger log = LoggerFactory.getLogger(WdkEventDiscountPublish.class);

    @Override
    public String getPublishChannel() {
        return SysParaWdk.PUBLISH_CHANNEL.WDK.getVal(0L);
    }

    @Override
    public String getDesc() {
        return "\u6dd8\u9c9c\u8fbe\u76f4\u964d\u6d3b\u52a8\u53d1\u5e03";
    }

    /**
     * 匹配活动范围是否符合
     */
    @Override
    public boolean isMatch(EventDto head) {
        // The configured billmoduleid is read per enterprise, using the event's ent_id.
        String billmoduleid = SysParaWdk.WDK_PARA.ITEMDISCOUNT_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
        // String.contains is a substring test. With a setting of "1001,1002", a bill type of "100"
        // also counts as a match.
        if (!billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
            // The debug log call and its argument getters run only when debug logging is on.
            if(log.isDebugEnabled()) {
                ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH",
                        "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]",
                        0L,
                        head.getEvtMainBean().getBillid(),
                        getPublishChannel(),
                        getDesc(),
                        billmoduleid,
                        head.getEvtPolicyBean().getPtype());
            }
            return false;
        }
        // The sync market map may be null. The loop then never sets ibOk, and the method falls
        // through to return false.
        Map<String, String> entMkt = WdkUtils.getSyncMkt(head.getEvtMainBean().getEnt_id());
        List<String> mktList = WdkUtils.getShopIds(head);
        boolean ibOk = false;
        // The loop stops at the first shop found in the map. An empty shop list leaves ibOk false.
        for (String mkt : mktList) {
            if (entMkt != null && entMkt.containsKey(mkt)) {
                ibOk = true;
                break;
            }
        }
        if (ibOk) {
            return true;
        }
        if(log.isDebugEnabled()) {
            ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH",
                    "单据[{0}]渠道[{1}]活动[{2}]的分发定义:门店不匹配,请检查单据中的门店存在于表wdk_mkt_list中",
                    0L,
                    head.getEvtMainBean().getBillid(),
                    getPublishChannel(),
                    getDesc());
        }
        return false;
    }

    @Override
    public String getTaskType() {
        // This returns the split handler's own task type, so matched events go through the split
        // step first.
        return SysParaWdk.EVENT_PUBLISH.WDK_ITEMDISCOUNT_SPLIT.getStr();
    }

    /**
     * 返回活动名称
     */
    @Override
    public String getActivityName() {
        return "WDK_ITEMDISCOUNT";
    }
}
