/*
 * Declares the Sdg-channel steps for publishing an event. A base argument DTO of a caller-chosen
 * subclass is created for a given type, and channel data is filled per scope item. The publish
 * bill number is recorded for a task. Scope items are grouped by goods code, and weekdays and
 * daily periods are rendered as strings. The event is split per item, the main outside activity id
 * is derived, and single or full rebate product info is filled.
 */
package com.calnotor.omp.eventbus.rewrite.service;

import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.dto.sdg.SdgBaseArgsDto;
import com.calnotor.omp.eventbus.rewrite.dto.sdg.SdgFullRebateProInfo;
import com.calnotor.omp.eventbus.rewrite.dto.sdg.SdgSingleRebateProInfo;
import com.calnotor.taskflow.entity.Task;

import java.util.List;

public interface ISdgService {

    <T> T createSdgBaseInfoDto(EventDto data, Class<? extends SdgBaseArgsDto> cls, String type) throws Exception;

    <T> T setChannel(EvtScopeItemBean item, EventDto data, SdgBaseArgsDto t) throws Exception;

    void insPublishBillno(Task task, String publishBillno);

    List<EvtScopeItemBean> getGroupByGoodsCode(EventDto data, String goodsCode);

    String weekdays(EventDto data);

    String everyDayPeriods(EventDto data);

    List<EventDto> splitByEveryItem(EventDto data);

    String setMainEventOutActId(EventDto data);

    SdgSingleRebateProInfo setRebate(SdgSingleRebateProInfo sdgSingleRebateProInfo, EventDto data) throws Exception;

    SdgFullRebateProInfo setFullRebate(SdgFullRebateProInfo sdgFullRebateProInfo, EventDto data) throws Exception;

    List<EventItemDto> splitItem(EventDto data);
}
