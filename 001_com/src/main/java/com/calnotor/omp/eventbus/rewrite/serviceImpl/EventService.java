/*
 * Reads event data from storage and reshapes EventDto contents. Each lookup fetches a
 * FMybatisTemplate bean by name on every call: StorageOperation_ompevent for event data and
 * StorageOperation_ompwork for bill heads. It then queries with Spring Data MongoDB Criteria and
 * Query. listGiftLadder attaches ladder and gift lists to an item, while hasGoodsCode and
 * splitItem touch only the in-memory event. getEvt and getBillAccntTypeHeadBean return the first
 * row or null.
 */
package com.calnotor.omp.eventbus.rewrite.serviceImpl;

import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.event.model.entity.EvtMainBean;
import com.calnotor.omp.event.model.entity.EvtPolicyLadderBean;
import com.calnotor.omp.event.model.entity.EvtResultGiftBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.event.BillAccntTypeHeadBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class EventService implements IEventService {

    /**
     * Nothing is cached here; every caller triggers a fresh bean lookup by name.
     */
    public FMybatisTemplate getFMybatisTemplate(String sopName) {
        return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
    }

    @Override
    public EventItemDto listGiftLadder(EventItemDto item) {
        // Both queries filter on the event's ent_id and eid (stored as evt_id). Ladders come back
        // sorted by pri, and gifts come back sorted by ladder_id. The passed item is changed in
        // place and returned.
        FMybatisTemplate fmyt = getFMybatisTemplate("StorageOperation_ompevent");
        Criteria criteria = Criteria.where("ent_id").is(item.getEvtMainBean().getEnt_id()).and("evt_id").is(item.getEvtMainBean().getEid());
        Query query = new Query(criteria);
        query.with(new Sort(Sort.Direction.ASC, "pri"));
        List<EvtPolicyLadderBean> evtPolicyLadderBeanList = fmyt.select(query, EvtPolicyLadderBean.class);
        item.setEvtPolicyLadderBeanList(evtPolicyLadderBeanList);

        // A fresh Criteria and Query are built because the first Query already carries the pri
        // sort.
        criteria = Criteria.where("ent_id").is(item.getEvtMainBean().getEnt_id()).and("evt_id").is(item.getEvtMainBean().getEid());
        query = new Query(criteria);
        query.with(new Sort(Sort.Direction.ASC, "ladder_id"));
        List<EvtResultGiftBean> evtResultGiftBeanList = fmyt.select(query, EvtResultGiftBean.class);
        item.setEvtResultGiftBeanList(evtResultGiftBeanList);
        return item;
    }

    @Override
    public boolean hasGoodsCode(EventDto e) {
        // A null or empty scope list yields false.
        if (e.getEvtScopeItemBeans() != null && e.getEvtScopeItemBeans().size() != 0) {
            List<EvtScopeItemBean> items = e.getEvtScopeItemBeans();

            for (EvtScopeItemBean item : items) {
                // Only all-digit codes count, so a code like A12 is skipped; the first all-digit
                // code returns true at once.
                if (item.getGoods_code() != null && item.getGoods_code().matches("^\\d+$")) {//过滤包含非数字字符的item部分
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public BillAccntTypeHeadBean getBillAccntTypeHeadBean(EventDto e) {
        FMybatisTemplate fmyt = getFMybatisTemplate("StorageOperation_ompwork");
        // The event's billid is matched against the head's billno, and when several heads match,
        // the first one returned is used.
        Criteria criteria = Criteria.where("ent_id").is(e.getEvtMainBean().getEnt_id()).and("billno").is(e.getEvtMainBean().getBillid());
        Query query = new Query(criteria);
        List<BillAccntTypeHeadBean> list = fmyt.select(query, BillAccntTypeHeadBean.class);
        if (list == null || list.size() <= 0) {
            return null;
        } else {
            return list.get(0);
        }
    }

    @Override
    public List<EventItemDto> splitItem(EventDto head) {
        // Returns an empty list, never null, when there are no scope items.
        List<EventItemDto> list = new ArrayList<>();
        if (head.getEvtScopeItemBeans() == null || head.getEvtScopeItemBeans().size() == 0) {
            return list;
        }
        // Keeps the first scope item per goods code in input order. For example, codes 100, 200,
        // 100 give two items, for 100 and for 200, both sharing the event's main bean. A null code
        // is kept once, because HashSet accepts null.
        Set<String> goodsCodes = new HashSet<>();
        for (EvtScopeItemBean e : head.getEvtScopeItemBeans()) {
            if (!goodsCodes.contains(e.getGoods_code())) {
                EventItemDto i = new EventItemDto();
                i.setEvtMainBean(head.getEvtMainBean());
                i.setEvtScopeItemBean(e);
                list.add(i);
                goodsCodes.add(e.getGoods_code());
            }
        }
        return list;
    }

    @Override
    public EvtScopeItemBean get(long entId, long seqno) {
        FMybatisTemplate fmyt = getFMybatisTemplate("StorageOperation_ompevent");
        // Matches on enterprise and seqno and returns whatever selectOne yields.
        Criteria criteria = Criteria.where("ent_id").is(entId).and("seqno").is(seqno);
        Query query = new Query(criteria);
        return fmyt.selectOne(query, EvtScopeItemBean.class);
    }

    @Override
    public EvtMainBean getEvt(long entId, long evtId) {
        FMybatisTemplate fmyt = getFMybatisTemplate("StorageOperation_ompevent");
        Criteria criteria = Criteria.where("ent_id").is(entId).and("eid").is(evtId);
        Query query = new Query(criteria);
        // evtId is matched against eid; when none match the result is null, and when several match
        // the first row wins.
        List<EvtMainBean> evtMainList = fmyt.select(query, EvtMainBean.class);
        if (evtMainList == null || evtMainList.size() == 0) {
            return null;
        }
        return evtMainList.get(0);
    }
}
