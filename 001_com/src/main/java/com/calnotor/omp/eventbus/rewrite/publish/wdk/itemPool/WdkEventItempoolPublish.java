/*
 * Decides whether an event bill should be published as a WDK item-pool activity, and names the
 * task type that starts its publishing flow. isMatch applies three filters in order: the bill type
 * must be found in the enterprise's ITEMPOOL_BILLMODULEID parameter, the policy type must pass
 * isRuleMatch, and at least one shop of the event must appear in the enterprise's sync market map.
 * getTaskType returns the split task type, which the split handler in this package also reports,
 * so a matched event enters the flow at the split step.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.itemPool;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.service.ITaoXDService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaWdk;
import com.calnotor.omp.eventbus.rewrite.utils.WdkUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("wdkEventItempool")
public class WdkEventItempoolPublish implements PublishEventTaskFactory<EventDto> {
    
    @Autowired
    ITxdTestService txdTestService;
    
    @Autowired
    ITaoXDService taoXDService;
    
    @Autowired
    IEventService eventService;

    @Override
    public String getPublishChannel() {
        return SysParaWdk.PUBLISH_CHANNEL.WDK.getVal(0l);
    }

    @Override
    public String getDesc() {
        return "淘鲜达商品池活动发布[满减,满折]";
    }
    
    private Logger log = LoggerFactory.getLogger(WdkEventItempoolPublish.class);

    @Override
    public boolean isMatch(EventDto head) {
        String billmoduleid = SysParaWdk.WDK_PARA.ITEMPOOL_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
        // This is a plain substring test on the parameter string, not a lookup in a parsed list:
        // with a parameter of "A,B", bill type "A" passes.
        if(!billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
            if (log.isDebugEnabled())
                ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH", "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]", 0L,
                        new Object[]{head.getEvtMainBean().getBillid(), getPublishChannel(), getDesc(), billmoduleid, head.getEvtPolicyBean().getPtype()});
            return false;
        }
        
        // This log call has no debug-level guard, unlike the not-match logs.
        ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_MATCHED", "单据[{0}]渠道[{1}]活动[{2}]的匹配成功", 0L,
                new Object[]{head.getEvtMainBean().getBillid(), getPublishChannel(), getDesc()});
        
        // The policy check runs only after the bill type has matched.
        if (!isRuleMatch(head)) {
            return false;
        }
        
        // A null market map means no shop can match, so the result is false. An empty shop list
        // also gives false.
        Map<String, String> entMkt = WdkUtils.getSyncMkt(head.getEvtMainBean().getEnt_id());
        List<String> mktList = WdkUtils.getShopIds(head);
        boolean ibOk = false;
        // The loop stops at the first shop of the event that is a key in the enterprise's market
        // map.
        for (String mkt : mktList) {
            if (entMkt != null && entMkt.containsKey(mkt)) {
                ibOk = true;
                break;
            }
        }
        if (ibOk)
            return true;
        if (log.isDebugEnabled())
            ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH", "单据[{0}]渠道[{1}]活动[{2}]的分发定义:门店不匹配,请检查单据中的门店存在于表wdk_mkt_list中", 0L,
                    new Object[]{head.getEvtMainBean().getBillid(), getPublishChannel(), getDesc()});
        
        return false;
        
    }
    
    /**
     * For six listed policy types the event must have goods codes according to
     * eventService.hasGoodsCode; every other policy type passes without any check.
     */
    private boolean isRuleMatch(EventDto head) {
        String ptype = head.getEvtPolicyBean().getPtype();
        System.out.println(ptype);
        if(ptype.equals("97177")) {
            if(! eventService.hasGoodsCode(head)) {
                return false;
            }
        } else if (ptype.equals("97176")) {
            if(! eventService.hasGoodsCode(head)) {
                return false;
            }
        }else if (ptype.equals("97178")) {
            if(! eventService.hasGoodsCode(head)) {
                return false;
            }
        }else if (ptype.equals("99102")) {
            if(! eventService.hasGoodsCode(head)) {
                return false;
            }
        }else if (ptype.equals("99103")) {
            if(! eventService.hasGoodsCode(head)) {
                return false;
            }
        }else if (ptype.equals("99101")) {
            if(! eventService.hasGoodsCode(head)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getTaskType() {
        // This must equal the split handler's getTaskType so that matched events are handed to
        // that executor.
        return SysParaWdk.EVENT_PUBLISH.WDK_ITEMPOOL_SPLIT.getStr();
    }

    @Override
    public String getActivityName() {
        return "WDK_ITEMPOOL";
    }

}
