/*
 * Declares event lookups by enterprise and id, along with in-memory checks and splits of an
 * EventDto. These cover gift ladders for an item, a numeric goods-code test, the billing account
 * head, and one item per goods code.
 */
package com.calnotor.omp.eventbus.rewrite.service;

import com.calnotor.omp.event.model.entity.EvtMainBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.event.BillAccntTypeHeadBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;

import java.util.List;

public interface IEventService {


    EventItemDto listGiftLadder(EventItemDto item);

    boolean hasGoodsCode(EventDto e);

    BillAccntTypeHeadBean getBillAccntTypeHeadBean(EventDto e);

    List<EventItemDto> splitItem(EventDto head);

    EvtScopeItemBean get(long entId, long seqno);

    EvtMainBean getEvt(long entId, long evtId);
}
