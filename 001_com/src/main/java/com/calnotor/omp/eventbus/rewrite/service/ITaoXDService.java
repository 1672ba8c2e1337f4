/*
 * Declares helpers that turn an EventDto into parts of Taobao WDK marketing requests. These cover
 * weekday and daily-period settings, period configs, customer limit, priority, terminals, and
 * discount type by policy type. They also cover logic group rules per item, shop lists, and the
 * splits of an event into items or events.
 */
package com.calnotor.omp.eventbus.rewrite.service;

import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.taobao.api.request.AlibabaWdkMarketingItemdiscountCreateactivityRequest;
import com.taobao.api.request.AlibabaWdkMarketingItempoolActivityCreateRequest;

import java.util.List;

public interface ITaoXDService {

    List<Long> weekdays(EventDto data);

    List<String> everyDayPeriods(EventDto data);

    /**
     * There are two period-config methods because each request class declares its own nested
     * PeriodConfig type.
     */
    AlibabaWdkMarketingItemdiscountCreateactivityRequest.PeriodConfig getPeriodConfig(EventDto data);

    AlibabaWdkMarketingItempoolActivityCreateRequest.PeriodConfig getPeriodConfigItemPool(EventDto data);

    List<EvtScopeItemBean> getGroupByGoodsCode(EventDto data, String goodsCode);

    Long getCustLimit(EventDto data);

    Long getActPriority(EventDto data);

    String getDisType(String ptype);

    List<Long> getTerminals(EventDto data);

    Long getValue(EvtScopeItemBean item);

    List<EventItemDto> splitItem(EventDto data);

    List<AlibabaWdkMarketingItempoolActivityCreateRequest.OpenLogicGroupRule> getLogicGroupRules(EventDto data, EventItemDto e);

    String setMainEventOutActId(EventDto data);

    List<String> getToTaoBaoShops(EventDto data);

    List<String> getShopIds(EventDto data);

    List<EventDto> splitEventDto(EventDto data);
}
