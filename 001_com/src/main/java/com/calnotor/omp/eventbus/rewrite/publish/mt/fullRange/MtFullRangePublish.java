/*
 * Decides whether an event is published through this full-range channel and names the first task
 * type to run. isMatch first requires the event's billtype to appear in the enterprise's
 * configured FULLRANGE_BILLMODULEID value, then requires isRuleMatch to accept the goods scope. A
 * matched event starts as a split task, which fans out into per-item create tasks.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.fullRange;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaMt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("mtFullRange")
public class MtFullRangePublish implements PublishEventTaskFactory<EventDto> {

    private Logger log = LoggerFactory.getLogger(MtFullRangePublish.class);

    @Override
    public String getPublishChannel() {
        // The channel value is looked up with enterprise id 0, not per enterprise.
        return SysParaMt.PUBLISH_CHANNEL.MT.getVal(0l);
    }

    @Override
    public String getDesc() {
        return "美团加价购发布";
    }

    @Override
    public boolean isMatch(EventDto head) {
        // contains is a substring test on the configured string, so a billtype matches if it
        // occurs anywhere inside that value.
        String billmoduleid = SysParaMt.MT_PARA.FULLRANGE_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
        if (!billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
            if (log.isDebugEnabled())
                ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH",
                        "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]",
                        0l,
                        new Object[]{
                                head.getEvtMainBean().getBillid(),
                                getPublishChannel(),
                                getDesc(),
                                billmoduleid,
                                head.getEvtPolicyBean().getPtype()
                        });
            // The debug log is written only when debug logging is enabled, but the mismatch
            // returns false either way.
            return false;
        }
        if (!isRuleMatch(head)) {
            return false;
        }

        return true;
    }

    /**
     * 美团：只匹配全场维度的活动，也就是货品范围为所有商品（%）
     * @param head
     * @return
     */
    private boolean isRuleMatch(EventDto head){
        // Only the first scope item is examined; a single row whose goods_code is exactly "%"
        // marks an all-goods activity and returns true at once.
        boolean ibMatch = false;

        // 1. 判断商品范围
        if(head.getEvtScopeItemBeans() != null && head.getEvtScopeItemBeans().size()>0){
            String goodsCode = head.getEvtScopeItemBeans().get(0).getGoods_code();
            // 判断商品是不是全部的，这种情况下,整个货品范围只有1条数据，这条数据存的就是 %，代表全部
            if(goodsCode != null && goodsCode.equals("%")){
                return true;
            }
        }
        // ibMatch is still false at this point, so an event with no scope items or with a first
        // goods_code other than "%" returns false here.
        if(!ibMatch){
            return ibMatch;
        }

        // 2. 判断条件模式
        if(head.getEvtPolicyBean().getCondmode()!=null && head.getEvtPolicyBean().getCondmode().equals("2")){
            ibMatch = true;
        }else{
            return ibMatch;
        }

        return ibMatch;
    }

    @Override
    public String getTaskType() {
        // Matched events begin at the split task type, the type registered by the split handler.
        return SysParaMt.EVENT_PUBLISH.MT_FULLRANGE_SPLIT.getStr();
    }

    @Override
    public String getActivityName() {
        return "MT_FR";
    }

}
