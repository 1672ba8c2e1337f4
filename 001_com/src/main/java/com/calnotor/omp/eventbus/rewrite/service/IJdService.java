/*
 * Declares the JD-channel steps for publishing an event. Base argument DTOs of a caller-chosen
 * subclass are built for plain, Mn and full-rebate activities. An event can be split into per-item
 * events or into items, and the main event's outside activity id is derived. For one scope item,
 * the SKU channel data and the station list are resolved.
 */
package com.calnotor.omp.eventbus.rewrite.service;

import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.dto.jd.JdBaseArgsDto;
import com.calnotor.omp.eventbus.rewrite.dto.jd.JdBaseArgsFullRebateDto;
import com.calnotor.omp.eventbus.rewrite.dto.jd.JdBaseArgsMnDto;
import com.calnotor.omp.eventbus.rewrite.dto.jd.LspSku;
import com.calnotor.omp.eventbus.rewrite.dto.jd.OpenPlatActivityStation;

import java.util.List;

/**
 * In each create method, T is inferred from the caller's target type and is not tied to the Class
 * argument.
 */
public interface IJdService {
    <T> T createJdBaseInfoDto(EventDto data,Class<? extends JdBaseArgsDto> cls) throws Exception;

    <T> T createJdBaseInfoMnDto(EventDto data,Class<? extends JdBaseArgsMnDto> cls) throws Exception;

    <T> T createJdBaseInfoFullRebateDto(EventDto data, Class<? extends JdBaseArgsFullRebateDto> cls) throws  Exception;

    List<EventDto> splitByEveryItem(EventDto data);

    String setMainEventOutActId(EventDto data);

    List<EventItemDto> splitItem(EventDto data);

    LspSku setChannel(EvtScopeItemBean item,EventDto data,LspSku sku) throws Exception;

    List<OpenPlatActivityStation> listChannel(EvtScopeItemBean item,EventDto data);
}
