/*
 * Decides whether a promotion bill should be published as a WDK buy-gift activity, and names the
 * task type that starts that publishing. isMatch applies three checks in order and returns false
 * at the first that fails. They cover the bill type against the enterprise's configured module
 * ids, the activity rules in isRuleMatch, and the bill's shops against the enterprise's sync list.
 * Failed type and shop checks are written to the debug log only when debug logging is on.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.fullGift;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaWdk;
import com.calnotor.omp.eventbus.rewrite.utils.WdkUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("wdkEventFullGift")
public class WdkEventFullGIftPublish implements PublishEventTaskFactory<EventDto> {
    private Logger log = LoggerFactory.getLogger(WdkEventFullGIftPublish.class);

    @Override
    public String getPublishChannel() {

        return SysParaWdk.PUBLISH_CHANNEL.WDK.getVal(0L);
    }

    @Override
    public String getDesc() {

        return "淘鲜达买赠活动发布";
    }

    /**
     * 1)配置文件设置的支持功能单据类型; 2)活动规则检查; 3)门店检查
     * 
     * @param head 正在处理的活动
     * @return 满足条件 true：否则false
     */
    @Override
    public boolean isMatch(EventDto head) {
        // 1、查询配置中是否支持活动
        String billmoduleid = SysParaWdk.WDK_PARA.FULLGIFT_BILLMODULEID
                .getVal(head.getEvtMainBean().getEnt_id());
        // The match is a substring test on the configured string, so a configured FG01,FG02
        // accepts bill type FG02 and also any piece of it such as FG0.
        if (!billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
            if (log.isDebugEnabled()) {
                ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH",
                        "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]",
                        0L, head.getEvtMainBean().getBillid(),
                        getPublishChannel(),
                        getDesc(),
                        billmoduleid,
                        head.getEvtMainBean().getBilltype());
            }
            return false;
        }
        // 2、活动规则检查
        if (!isRuleMatch(head))
            return false;

        // 3、其它检查

        // 获取所有品牌可以同步的门店
        Map<String, String> entMkt = WdkUtils.getSyncMkt(head.getEvtMainBean().getEnt_id());

        List<String> mktList = WdkUtils.getShopIds(head);

        // At least one of the bill's shop ids has to be a key of the sync map. A null map or an
        // empty shop list leaves ibOk false and rejects the bill.
        boolean ibOk = false;

        for (String mkt : mktList) {
            if (entMkt != null && entMkt.containsKey(mkt)) {
                ibOk = true;
                break;
            }
        }

        if (!ibOk) {
            if (log.isDebugEnabled()) {
                ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH",
                        "单据[{0}]渠道[{1}]活动[{2}]的分发定义:门店不匹配,请检查单据中的门店存在于表wdk_mkt_list中",
                        0L, head.getEvtMainBean().getBillid(),
                        getPublishChannel(),
                        getDesc());
            }
            return false;
        }

        return true;

    }

    /**
     * Requires at least one scope item with a non-null, non-empty goods_code and a policy whose
     * condmode is exactly the string 1; anything else returns false.
     */
    private boolean isRuleMatch(EventDto head) {
        // 活动类型检查 是否存在主商品
        boolean ibMatch = false;
        List<EvtScopeItemBean> list = head.getEvtScopeItemBeans();

        for (EvtScopeItemBean e : list) {
            if (e.getGoods_code() != null && !e.getGoods_code().equals("")) {
                ibMatch = true;
                break;
            }
        }

        if (!ibMatch)
            return false;

        if (head.getEvtPolicyBean().getCondmode() != null
                && head.getEvtPolicyBean().getCondmode().equals("1")) {
            return true;
        }

        return false;
    }


    @Override
    public String getTaskType() {
        // Returns the same create-item value that WdkEventFullGIftCreateHandleImpl reports from
        // its getTaskType.
        return SysParaWdk.EVENT_PUBLISH.WDK_FULLGIFT_CREATE_ITEM.getStr();
    }

    @Override
    public String getActivityName(){
        return "WDK_FULLGIFT";
    }
}
