/*
 * Decides whether a published event goes to the discount channel, and names the task type that
 * DuoDianDiscountCreateHandleImpl executes. isMatch first checks the bill type against a
 * per-enterprise parameter. It then requires at least one scope item that has a goods code.
 */
package com.calnotor.omp.eventbus.rewrite.publish.duoDian.discount;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaDuoDian;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p>Description:多点单品折扣活动发布</p>
 *
 */
@Component("duodianDiscount")
public class DuoDianDiscountPublish implements PublishEventTaskFactory<EventDto> {

    private Logger log = LoggerFactory.getLogger(DuoDianDiscountPublish.class);

    @Override
    public String getPublishChannel() {
        return SysParaDuoDian.PUBLISH_CHANNEL.DUODIAN.getVal(0L);
    }

    @Override
    public String getDesc() {
        return "多点直单品折扣发布";
    }

    //按单据类型匹配billmoduleid
    @Override
    public boolean isMatch(EventDto head) {
        // The bill type passes when it occurs anywhere inside the configured string, so a
        // parameter of "A01,A02" accepts "A01". The check is a substring test, not a split into a
        // list.
        String billmoduleid = SysParaDuoDian.DUODIAN_PARA.DISCOUNT_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
        if(!billmoduleid.contains(head.getEvtMainBean().getBilltype())){
            // A mismatch is logged only at debug level, with the bill id, the channel, the
            // description and both values.
            if(log.isDebugEnabled()) {
                ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH", "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]", 0L , new Object[] { head.getEvtMainBean().getBillid() , this.getPublishChannel() , this.getDesc(), billmoduleid, head.getEvtMainBean().getBilltype()});
            }
            return false;
        }
        return isRuleMatch(head);
    }

    //是否至少存在一个单品编码
    private boolean isRuleMatch(EventDto head) {

        boolean ibMatch=false;
        // An empty item list leaves the flag false, so the event is rejected. An item whose goods
        // code is null or "" does not count.
        List<EvtScopeItemBean> list = head.getEvtScopeItemBeans();
        for(EvtScopeItemBean e:list) {
            // 至少存在一个单品编码
            if(e.getGoods_code()!=null && !e.getGoods_code().equals("")) {
                ibMatch=true;
                break;
            }
        }
        if(!ibMatch) {
            return false;
        }

        return true;
    }

    @Override
    public String getTaskType() {
        //多点单品折扣活动
        return SysParaDuoDian.EVENT_PUBLISH.DUODIAN_DISCOUNT_CREATE.getStr();
    }

    /**
     * This is a fixed activity name, distinct from the DD_FULLGIFT name of the gift publisher.
     */
    @Override
    public String getActivityName() {
        //多点折扣活动
        return "DD_DISCOUNT";
    }
}
