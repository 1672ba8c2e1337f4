/*
 * Decides whether an event belongs to the JD bargain publish flow and names its first task, the
 * split step. isMatch needs two things: the bill type must appear in the enterprise's configured
 * bargain billmoduleid value, and isRuleMatch must accept the scope items.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.bargain;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaJd;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("jdBargain")
/**
 * 京东到家商品特价发布
 */
public class JdBargainPublish implements PublishEventTaskFactory<EventDto> {
    private Logger log = LoggerFactory.getLogger(JdBargainPublish.class);

    @Override
    public String getPublishChannel() {
        return SysParaJd.PUBLISH_CHANNEL.JD.getVal(0L);
    }

    @Override
    public String getDesc() {
        return "京东到家商品特价发布";
    }

    @Override
    public boolean isMatch(EventDto head) {
        // The check is String.contains on the configured value, so with it set to A1,B2 a bill
        // type of B2 matches. A mismatch is logged only when debug logging is on.
        String billmoduleid = SysParaJd.JD_PARA.BARGAIN_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
        if (!billmoduleid.contains(head.getEvtMainBean().getBilltype())){
            if (this.log.isDebugEnabled()) {
                ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH", "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]",
                        0L,
                        new Object[]{head.getEvtMainBean().getBillid(), this.getPublishChannel(), this.getDesc(), billmoduleid, head.getEvtMainBean().getBilltype()});
            }

            return false;
        }else if(!isRuleMatch(head)){
            return false;
        }
        return true;
    }

    /**
     * Scans scope items in order and stops at the first decisive one: codemode 0 rejects and a
     * non-empty goods code accepts. So [goods G1] then [codemode 0] is accepted, while [codemode
     * 0] then [goods G1] is rejected. An empty list, or one with no goods codes, is rejected too.
     */
    private boolean isRuleMatch(EventDto head) {
        boolean ibMatch = false;
        List<EvtScopeItemBean> list = head.getEvtScopeItemBeans();
        for (EvtScopeItemBean e : list){
            if (e.getCodemode()!=null && e.getCodemode().equals("0")){ // 编码模式为0时不支持发布
                return false;
            }else if(e.getGoods_code()!=null && !e.getGoods_code().equals("")){//goodscode不为空 支持添加
                ibMatch = true;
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
        return SysParaJd.EVENT_PUBLISH.JD_BARGAIN_SPLIT.getStr();
    }

    @Override
    public String getActivityName() {
        return "JD_BARGAIN";
    }
}
