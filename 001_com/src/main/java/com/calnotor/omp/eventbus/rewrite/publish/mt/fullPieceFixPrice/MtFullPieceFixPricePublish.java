/*
 * Decides whether an event bill is published to the MT channel as an X-yuan-for-M-pieces activity
 * and names the task type that starts that flow. isMatch first requires the bill type to appear in
 * the enterprise's configured FULLPIECEFIXPRICE_BILLMODULEID string. isRuleMatch then requires at
 * least one scope item with a concrete goods code and a policy condmode of "1". The returned task
 * type is the split step, which fans out to per-item create tasks.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.fullPieceFixPrice;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaMt;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @Description 美团商品X元M件发布
 */
@Component("mtFullPieceFixPrice")
public class MtFullPieceFixPricePublish implements PublishEventTaskFactory<EventDto> {
    private Logger log = LoggerFactory.getLogger(MtFullPieceFixPricePublish.class);


    @Override
    public String getPublishChannel() {
        return SysParaMt.PUBLISH_CHANNEL.MT.getVal(0L);
    }


    @Override
    public String getDesc() {
        return "美团商品X元M件发布";
    }

    @Override
    public boolean isMatch(EventDto head) {
        // 校验单据类型是否在配置的billmoduleid中
        String billmoduleid = SysParaMt.MT_PARA.FULLPIECEFIXPRICE_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
        // contains is a substring test on the configured string, so a value of "101,102" also
        // accepts bill type "10".
        if (!billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
            if (log.isDebugEnabled()) {
                // The message is only built when debug logging is enabled.
                ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH", "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]", 0L, new Object[]{head.getEvtMainBean().getBillid(), getPublishChannel(), getDesc(), billmoduleid, head.getEvtPolicyBean().getPtype()
                });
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

        // Items whose goods code is null, "%" or "ALL" are skipped; the first item with any other
        // code is enough. An empty list leaves ibMatch false.
        for (EvtScopeItemBean e : list) {
            if (e.getGoods_code() == null || e.getGoods_code().equals("%") || e.getGoods_code().equals("ALL")) {
                continue;
            }
            ibMatch = true;
            break;
        }
        if (!ibMatch) {
            return false;
        }
        // A null condmode or any value other than "1" rejects the bill.
        if (head.getEvtPolicyBean().getCondmode() != null && head.getEvtPolicyBean().getCondmode().equals("1")) {
            ibMatch = true;
        } else {
            return false;
        }

        return ibMatch;
    }

    @Override
    public String getTaskType() {
        return SysParaMt.EVENT_PUBLISH.MT_FULLPIECEFIXPRICE_SPLIT.getStr();
    }

    /**
     * 返回子类的活动名称
     */
    @Override
    public String getActivityName() {
        return "MT_FPFP";
    }
}
