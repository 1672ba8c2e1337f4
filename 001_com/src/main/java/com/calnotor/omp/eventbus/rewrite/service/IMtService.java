/*
 * Declares the Mt-channel steps for publishing an event. These resolve a scope item's channel and
 * split an event into per-item events or items. They also derive the main outside activity id and
 * activity names, and build one request DTO per activity kind from an EventDto: item info,
 * Nth-piece special price, full-piece fixed price, quota cut, full range, full gift and coupon.
 */
package com.calnotor.omp.eventbus.rewrite.service;

import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtCoupon;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtFullGift;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtFullPieceFixPrice;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtFullQuotaCut;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtFullRange;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtItemDto;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtNthActProduct;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtNthPieceSpecialPrice;

import java.util.List;

public interface IMtService {

    /**
     * Returns the channel as a String, whereas the JD and Sdg variants fill and return a DTO.
     */
    String getChannel(EvtScopeItemBean item, EventDto data) throws Exception;

    List<EventDto> splitByEveryItem(EventDto data);

    String setMainEventOutActId(EventDto data);

    List<EventItemDto> splitItem(EventDto data);

    List<MtItemDto> setItemInfo(EventDto e) throws Exception;

    MtNthPieceSpecialPrice setNthDto(EventDto e) throws Exception;

    MtFullPieceFixPrice setMnDto(EventDto e) throws Exception;

    List<MtNthActProduct> setDefaultActProductS(EventDto data);

    String getActName(EventDto data,String type);

    MtFullQuotaCut setFullQuotaCut(EventDto e) throws  Exception;

    MtFullRange setFullRange(EventDto e) throws Exception;

    MtFullGift setFullGift(EventDto e) throws  Exception;

    MtCoupon setCoupon(EventDto e) throws Exception;
}
