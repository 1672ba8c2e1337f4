/*
 * Decides whether an activity head is published through the WDK item-discount chain, and names the
 * master task type as its entry point. isMatch needs two things: the enterprise's configured
 * billmoduleid value must contain the head's module id, and at least one store on the bill must be
 * in the enterprise's sync store map. Each rejection is logged at debug level with its reason.
 */
package com.calnotor.omp.eventbus.publish.wdk.itemdiscount;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.eventbus.event.BillMktBean;
import com.calnotor.omp.eventbus.event.PopEventHeadBean;
import com.calnotor.omp.eventbus.publish.PublishTaskFactory;
import com.calnotor.omp.eventbus.publish.wdk.WdkUtils;
import com.calnotor.omp.eventbus.syspara.SysPara;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("wdkItemDiscount")
public class WdkItemDiscountPublish implements PublishTaskFactory<PopEventHeadBean> {

    @Override
    public String getPublishChannel() {
        return SysPara.PUBLISH_CHANNEL.WDK.getVal(0L);
    }

    @Override
    public String getDesc() {
        return "淘鲜达直降活动发布";
    }

    /**
     * Used only to check the debug level; the messages themselves go through ServiceLogs.
     */
    private Logger log = LoggerFactory.getLogger(WdkItemDiscountPublish.class);

    @Override
    public boolean isMatch(PopEventHeadBean head) {
        String billmoduleid = SysPara.WDK_PARA.ITEMDISCOUNT_BILLMODULEID.getVal(head.getEnt_id());
        // This is a substring test on the configured string, so a configured value A01,A02 accepts
        // A01.
        if (!billmoduleid.contains(head.getBillmoduleid())) {
            if (log.isDebugEnabled()) {
                ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH",
                        "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]",
                        0L, head.getBillno(), this.getPublishChannel(), this.getDesc(), billmoduleid, head.getBillmoduleid());
            }
            return false;
        }

        // 门店的校验
        Map<String, String> entMkt = WdkUtils.getSyncMkt(head.getEnt_id());
        List<BillMktBean> mktList = head.getBillmktdetail();
        boolean ibOk = false;
        // The loop stops at the first bill store found in the sync map. A null map matches no
        // store.
        for (BillMktBean mkt : mktList) {
            if (entMkt != null && entMkt.containsKey(mkt.getMktid())) {
                ibOk = true;
                break;
            }
        }
        if (ibOk) {
            return true;
        }
        if (log.isDebugEnabled()) {
            ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH",
                    "单据[{0}]渠道[{1}]活动[{2}]的分发定义:门店不匹配,请检查单据中的门店存在于表wdk_mkt_list中",
                    0L, head.getBillno(), this.getPublishChannel(), this.getDesc());
        }
        return false;
    }

    @Override
    public String getTaskType() {
        // Publishing enters at the master step, which splits the activity for the item step.
        return SysPara.ACTIVITY_PUBLISH.WDK_ITEMDISCOUNT_CREATE_MASTER.getStr();
    }

    @Override
    public String getActivityName() {
        return "WDK_ITEMDISCOUNT";
    }


}
