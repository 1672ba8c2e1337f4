/*
 * Decides whether an event bill is published through the JD full-piece fixed-price chain and, if
 * so, names the split step as the first task type. isMatch requires two things: the bill type must
 * appear in the enterprise's configured billmoduleid string, and the scope rule in isRuleMatch
 * must accept the bill's items.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.fullPieceFixPrice;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaJd;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("jdFullPieceFixPrice")
public class JdFullPieceFixPricePublish implements PublishEventTaskFactory<EventDto> {

    private Logger log = LoggerFactory.getLogger(JdFullPieceFixPricePublish.class);

    @Autowired
    IEventService eventService;

    @Override
    public String getPublishChannel() {
        return SysParaJd.PUBLISH_CHANNEL.JD.getVal(0L);
    }

    @Override
    public String getDesc() {
        return "京东到家X元Y件发布";
    }

    @Override
    public boolean isMatch(EventDto head) {

        // contains is a substring test, so a configured value such as A,B accepts bill type B.
        String billmoduleid = SysParaJd.JD_PARA.FULLPIECEFIXPRICE_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());

        if (!billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
            if (log.isDebugEnabled())
                ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH", "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]", 0L, head.getEvtMainBean().getBillid(), getPublishChannel(), getDesc(), billmoduleid, head.getEvtPolicyBean().getPtype());
            return false;
        }

        if(!isRuleMatch(head)){
            return false;
        }

        return true;
    }

    private boolean isRuleMatch(EventDto head){

        //补充对活动规则的判断

        boolean ibMatch=false;;

        List<EvtScopeItemBean> list =head.getEvtScopeItemBeans();

        // Items are checked in order. A codemode of 0 met before any goods code rejects the bill,
        // and the first item with a non-empty goods code accepts it. For example, items (codemode
        // 1, no code) then (codemode null, G1) match, while an empty list does not.
        for (EvtScopeItemBean e:list){

            if (e.getCodemode()!=null&&e.getCodemode().equals("0")){
                return false;
            }

            if (e.getGoods_code()!=null&&!e.getGoods_code().equals("")){

                ibMatch=true;

                break;
            }

        }

        if (!ibMatch){
            return false;
        }

        return true;
    }

    @Override
    public String getTaskType() {
        // Publishing starts at the split step, which is followed by create and then send-item.
        return SysParaJd.EVENT_PUBLISH.JD_FULLPIECEFIXPRICE_SPLIT.getStr();
    }

    @Override
    public String getActivityName() {
        return "JD_FPFP";
    }
}
