/*
 * Turns an EventDto promotion into the values that the Taobao WDK marketing requests need: period
 * configs, weekdays, daily time windows, discount values, logic-group rules, shop lists and an
 * outer activity id. Weekdays and daily periods are read only from the scope items that share the
 * first item's goods code, found through getGroupByGoodsCode, and both period-config builders
 * reuse these two methods. splitEventDto splits one event into sub-events by each item's store
 * code, while splitItem yields one EventItemDto per distinct goods code.
 */
package com.calnotor.omp.eventbus.rewrite.serviceImpl;

import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omp.event.model.entity.EvtPolicyLadderBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.event.model.entity.EvtScopeOrgBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.service.ITaoXDService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaWdk;
import com.taobao.api.request.AlibabaWdkMarketingItemdiscountCreateactivityRequest;
import com.taobao.api.request.AlibabaWdkMarketingItempoolActivityCreateRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaoXDService implements ITaoXDService {

    @Autowired
    IEventService eventService;

    @Override
    public AlibabaWdkMarketingItemdiscountCreateactivityRequest.PeriodConfig getPeriodConfig(EventDto data) {
        // Weekdays and periods come only from the items that share the first item's goods code.
        // With no items the config covers all seven days, around the clock.
        AlibabaWdkMarketingItemdiscountCreateactivityRequest.PeriodConfig config = new AlibabaWdkMarketingItemdiscountCreateactivityRequest.PeriodConfig();
        config.setWeekdays(weekdays(data));
        config.setEveryDayPeriods(everyDayPeriods(data));
        return config;
    }

    @Override
    public List<EvtScopeItemBean> getGroupByGoodsCode(EventDto data, String goodsCode) {
        List<EvtScopeItemBean> list = new ArrayList<EvtScopeItemBean>();
        // Matching uses goodsCode.equals, so items whose own goods code is null never match. Input
        // order is kept.
        for (EvtScopeItemBean e : data.getEvtScopeItemBeans()) {
            if (goodsCode.equals(e.getGoods_code())) {
                list.add(e);
            }
        }
        return list;
    }

    @Override
    public Long getCustLimit(EventDto data) {
        //默认不限制
        if (data.getEvtScopeConsBeans() == null || data.getEvtScopeConsBeans().size() == 0) {
            return -1L;
        }
        // Only the first cons bean decides: "HALL" gives 1 and "NALL" gives 2. Any other value, or
        // a null value, gives -1, the same as the no-limit default.
        if (data.getEvtScopeConsBeans().get(0).getCons_rak() != null) {
            if (data.getEvtScopeConsBeans().get(0).getCons_rak().equals("HALL")) {
                return 1L;
            } else if (data.getEvtScopeConsBeans().get(0).getCons_rak().equals("NALL")) {
                return 2L;
            } else {
                return -1L;
            }
        } else {
            return -1L;
        }
    }

    @Override
    public Long getActPriority(EventDto data) {

        // The main bean's priority is passed through unchanged, only cast to long.
        return ((long) data.getEvtMainBean().getPri());
    }

    @Override
    public String getDisType(String prcmode) {
        // valueOf throws IllegalArgumentException when no WDK_PARA constant has the built name;
        // for example, prcmode "1" looks up PRCMODE_1.
        SysParaWdk.WDK_PARA para = SysParaWdk.WDK_PARA.valueOf("PRCMODE_" + prcmode);
        return para.getVal(0L);
    }

    @Override
    public List<Long> getTerminals(EventDto data) {
        // Always returns [1, 2], whatever the event holds.
        List<Long> rtn = new ArrayList<>();
        rtn.add(1L);
        rtn.add(2L);
        return rtn;
    }

    @Override
    public Long getValue(EvtScopeItemBean det) {
        // Modes 1 and 3 scale poplsj by 100 and mode 2 scales it by 1000. Any other mode throws
        // ServiceException 70003 with the mode as the message argument. A null prcmode fails at
        // the first equalsIgnoreCase.
        long value = 0;
        String prcMode = det.getPrcmode();
        if (prcMode.equalsIgnoreCase("1")) {
            double discount = det.getPoplsj();
            // Percentage discount: poplsj 0.85 becomes 85 (times 100, rounded to the nearest
            // whole number).
            value = Math.round(discount * 100);
        } else if (prcMode.equalsIgnoreCase("3")) {
            double discount = det.getPoplsj();
            // Mode 3 uses the same times-100 rounding as mode 1.
            value = Math.round(discount * 100);
        } else if (prcMode.equalsIgnoreCase("2")) {
            double discount = det.getPoplsj();
            // Mode 2 scales by 1000, so poplsj 5.5 becomes 5500.
            value = Math.round(discount * 1000);
        } else {
            //其他优惠暂不支持
            throw new ServiceException("70003", "调用淘鲜达增加促销商品接口时错误:不支持的促销类型[{0}]", new Object[]{prcMode});
        }
        return value;
    }

    @Override
    public List<EventItemDto> splitItem(EventDto head) {

        List<EventItemDto> list = new ArrayList<>();

        if (head.getEvtScopeItemBeans() == null || head.getEvtScopeItemBeans().size() == 0) {
            return list;
        }

        // The first item for each goods code is kept and later duplicates are dropped, in input
        // order. Codes A, B, A give two DTOs, one for the first A and one for B, and each gets the
        // head's main bean.
        Set<String> goodsCodes = new HashSet<>();
        for (EvtScopeItemBean e : head.getEvtScopeItemBeans()) {
            if (goodsCodes.contains(e.getGoods_code())) {
                continue;
            } else {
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
    public AlibabaWdkMarketingItempoolActivityCreateRequest.PeriodConfig getPeriodConfigItemPool(EventDto data) {
        // Same logic as getPeriodConfig, but it fills the item-pool request's PeriodConfig type.
        AlibabaWdkMarketingItempoolActivityCreateRequest.PeriodConfig config = new AlibabaWdkMarketingItempoolActivityCreateRequest.PeriodConfig();
        config.setWeekdays(weekdays(data));
        config.setEveryDayPeriods(everyDayPeriods(data));
        return config;
    }

    @Override
    public List<Long> weekdays(EventDto data) {
        List<EvtScopeItemBean> datedets = data.getEvtScopeItemBeans();
        List<Long> weekdays = new ArrayList<Long>();
        // A null or empty item list means every day, 1 through 7.
        if ((null == datedets) || datedets.isEmpty()) {
            weekdays.add(1L);
            weekdays.add(2L);
            weekdays.add(3L);
            weekdays.add(4L);
            weekdays.add(5L);
            weekdays.add(6L);
            weekdays.add(7L);
            return weekdays;
        }

        // Only items that share the first item's goods code are considered. Items for other goods
        // do not affect the result.
        List<EvtScopeItemBean> list = getGroupByGoodsCode(data, data.getEvtScopeItemBeans().get(0).getGoods_code());

        for (EvtScopeItemBean eventDate : list) {
            // One item with no weeklist resets the list to all seven days. Since every day is then
            // present, later items cannot add duplicates.
            if (eventDate.getWeeklist() == null || eventDate.getWeeklist().equals("")) {
                weekdays.clear();
                weekdays.add(1L);
                weekdays.add(2L);
                weekdays.add(3L);
                weekdays.add(4L);
                weekdays.add(5L);
                weekdays.add(6L);
                weekdays.add(7L);
                continue;
            }
            //星期一
            if (eventDate.getWeeklist().contains("0") && !weekdays.contains(1L)) {
                weekdays.add(1L);
            }
            //星期二
            if (eventDate.getWeeklist().contains("1") && !weekdays.contains(2L)) {
                weekdays.add(2L);
            }
            //星期三
            if (eventDate.getWeeklist().contains("2") && !weekdays.contains(3L)) {
                weekdays.add(3L);
            }
            //星期四
            if (eventDate.getWeeklist().contains("3") && !weekdays.contains(4L)) {
                weekdays.add(4L);
            }
            //星期五
            if (eventDate.getWeeklist().contains("4") && !weekdays.contains(5L)) {
                weekdays.add(5L);
            }
            //星期六
            if (eventDate.getWeeklist().contains("5") && !weekdays.contains(6L)) {
                weekdays.add(6L);
            }
            //星期日
            if (eventDate.getWeeklist().contains("6") && !weekdays.contains(7L)) {
                weekdays.add(7L);
            }
        }
        return weekdays;
    }

    @Override
    public List<String> everyDayPeriods(EventDto data) {

        List<EvtScopeItemBean> datedets = data.getEvtScopeItemBeans();
        List<String> everyDayPeriods = new ArrayList<String>();
        // With no items the single window is the whole day.
        if ((null == datedets) || datedets.isEmpty()) {
            everyDayPeriods.add("00:00:00_23:59:59");
            return everyDayPeriods;
        }
        List<EvtScopeItemBean> list = getGroupByGoodsCode(data, data.getEvtScopeItemBeans().get(0).getGoods_code());
        for (EvtScopeItemBean eventDate : list) {
            // An item with no start time adds a whole-day window. Windows are not deduplicated, so
            // each matching item adds one entry.
            if (eventDate.getSta_time() == null || eventDate.getSta_time().equals("")) {
                everyDayPeriods.add("00:00:00_23:59:59");
                continue;
            }
            // Seconds are appended to the hour:minute values: start "08:30" and end "20:00" become
            // "08:30:00_20:00:59".
            everyDayPeriods.add(eventDate.getSta_time() + ":00_" + eventDate.getEnd_time() + ":59");//结束时间补到59秒

        }
        return everyDayPeriods;
    }

    /**
     * 按促销档位生成逻辑分组规则
     */
    @Override
    public List<AlibabaWdkMarketingItempoolActivityCreateRequest.OpenLogicGroupRule> getLogicGroupRules(EventDto data, EventItemDto item) {

        List<AlibabaWdkMarketingItempoolActivityCreateRequest.OpenLogicGroupRule> lgr = new ArrayList<>();
        List<EvtPolicyLadderBean> listLadder = new ArrayList<>();

        // A null item leaves the ladder empty, so the single-rule branch below is taken.
        if (item != null) {
            listLadder = item.getEvtPolicyLadderBeanList();
        }

        // With no ladder, one rule with number 1 is returned. Its type is 2 for bill type 6001240
        // and 1 for any other bill type.
        if (item == null || listLadder.size() == 0) {

            if (data.getEvtMainBean().getBilltype().equals("6001240")) {
                // 加价换购
                AlibabaWdkMarketingItempoolActivityCreateRequest.OpenLogicGroupRule grule = new AlibabaWdkMarketingItempoolActivityCreateRequest.OpenLogicGroupRule();
                grule.setIsEffectiveGroup(true);
                grule.setNumber(1L);
                grule.setLogicGroupType(2L);
                lgr.add(grule);
            } else {
                // 一般档位
                AlibabaWdkMarketingItempoolActivityCreateRequest.OpenLogicGroupRule grule = new AlibabaWdkMarketingItempoolActivityCreateRequest.OpenLogicGroupRule();
                grule.setIsEffectiveGroup(true);
                grule.setNumber(1L);
                grule.setLogicGroupType(1L);
                lgr.add(grule);
            }
            return lgr;

        } else {
            if (item != null && listLadder.size() != 0) {
                for (int i = 0; i < listLadder.size(); i++) {
                    EvtPolicyLadderBean ladder = listLadder.get(i);
                    if (data.getEvtMainBean().getBilltype().equals("6001240")) {
                        // 加价换购
                        AlibabaWdkMarketingItempoolActivityCreateRequest.OpenLogicGroupRule grule = new AlibabaWdkMarketingItempoolActivityCreateRequest.OpenLogicGroupRule();
                        grule.setIsEffectiveGroup(true);
                        // The ladder's pri serves both as the rule number and as the exchange
                        // group order.
                        grule.setNumber((long) ladder.getPri());
                        grule.setLogicGroupType(2L);

                        // The threshold is an amount when condje is positive, and otherwise a
                        // count taken from condsl. Only one of the two is set.
                        if (ladder.getCondje() > 0) {
                            grule.setAmount((long) ladder.getCondje());
                        } else {
                            grule.setCount((long) ladder.getCondsl());
                        }
                        // The gift bean at the same index as the ladder gives the extra item
                        // count. If the gift list is shorter, this field stays unset for that
                        // ladder.
                        if (item.getEvtResultGiftBeanList().size() > i) {
                            grule.setCanExtraItemNum((long) item.getEvtResultGiftBeanList().get(i).getGiftmaxsl());
                        }
                        grule.setExchangeGroupOrder((long) ladder.getPri());
                        grule.setExchangeGroupName("加价换购");

                        lgr.add(grule);
                    } else {
                        // 一般档位
                        AlibabaWdkMarketingItempoolActivityCreateRequest.OpenLogicGroupRule grule = new AlibabaWdkMarketingItempoolActivityCreateRequest.OpenLogicGroupRule();
                        grule.setIsEffectiveGroup(true);
                        grule.setNumber((long) ladder.getPri());
                        grule.setLogicGroupType(1L);
                        lgr.add(grule);
                    }
                }
            }
        }
        return lgr;
    }

    @Override
    public String setMainEventOutActId(EventDto data) {
        String outActId = "";
        // Built from billid, eid and the first item's seqno: billid B1, eid 7 and seqno 3 give
        // "B1_7_3". With no items the result is "B1_7".
        if (data.getEvtScopeItemBeans() != null && data.getEvtScopeItemBeans().size() > 0) {
            outActId = data.getEvtMainBean().getBillid() + "_" + data.getEvtMainBean().getEid() + "_" +
                    data.getEvtScopeItemBeans().get(0).getSeqno();
        } else {
            outActId = data.getEvtMainBean().getBillid() + "_" + data.getEvtMainBean().getEid();
        }
        return outActId;

    }

    /**
     * 获取发送淘宝的参与门店
     * 优先使用商品范围中的门店信息
     */
    @Override
    public List<String> getToTaoBaoShops(EventDto data) {


        if (data.getEvtScopeItemBeans() == null || data.getEvtScopeItemBeans().size() == 0) {
            // With no items, the shops come from the event's org beans.
            return getShopIds(data);
        } else {
            List<String> shops = new ArrayList<>();
            List<EvtScopeItemBean> evtScopeItemBeans = data.getEvtScopeItemBeans();
            for (EvtScopeItemBean item : evtScopeItemBeans) {
                // A null org code, "%", "0" or "ALL" in any case means the item is not tied to one
                // store, so it adds nothing here. Duplicate codes are kept.
                if (item.getOrg_code() == null || item.getOrg_code().equals("%") || item.getOrg_code().equals("0") || item.getOrg_code().toUpperCase().equals("ALL")) {
                    continue;
                } else {
                    shops.add(item.getOrg_code());
                }
            }
            // If every item was store-agnostic, this falls back to the org beans.
            if (shops.size() == 0) return getShopIds(data);
            return shops;
        }
    }

    @Override
    public List<String> getShopIds(EventDto data) {
        List<EvtScopeOrgBean> evtScopeOrgBeanList = data.getEvtScopeOrgBeans();
        List<String> rtn = new ArrayList<>();
        for (EvtScopeOrgBean mkt : evtScopeOrgBeanList) {
            // Duplicates are removed while first-seen order is kept. A null org code can be added
            // once.
            if (!rtn.contains(mkt.getOrg_code()))
                rtn.add(mkt.getOrg_code());
        }
        return rtn;
    }

    /**
     * 按商品范围中的门店拆分活动，未限定门店的商品归入 "all"
     */
    @Override
    public List<EventDto> splitEventDto(EventDto data) {
        List<EventDto> eventDtos = new ArrayList<>();

        if (data.getEvtScopeItemBeans() == null || data.getEvtScopeItemBeans().size() == 0) {
            return eventDtos;
        } else {

            Map<String, List<EvtScopeItemBean>> map = new HashMap<>();
            List<EvtScopeItemBean> evtScopeItemBeans = data.getEvtScopeItemBeans();
            for (EvtScopeItemBean item : evtScopeItemBeans) {
                List<EvtScopeItemBean> is = null;
                String key = "all";
                // The same store-agnostic codes as in getToTaoBaoShops group under the key "all".
                // Any other code becomes its own group.
                if (item.getOrg_code() != null && !item.getOrg_code().equals("%") && !item.getOrg_code().equals("0") && !item.getOrg_code().toUpperCase().equals("ALL")) {
                    key = item.getOrg_code();
                }
                if (map.containsKey(key)) {
                    is = map.get(key);
                } else {
                    is = new ArrayList<>();
                }
                is.add(item);
                map.put(key, is);
            }
            // HashMap iteration order decides the order of the sub-events. Each sub-event gets the
            // same main, policy, cons and org beans; only its item list differs.
            map.forEach((k, v) -> {

                EventDto subDto = new EventDto();
                subDto.setEvtMainBean(data.getEvtMainBean());
                subDto.setEvtPolicyBean(data.getEvtPolicyBean());
                subDto.setEvtScopeConsBeans(data.getEvtScopeConsBeans());
                subDto.setEvtScopeOrgBeans(data.getEvtScopeOrgBeans());
                subDto.setEvtScopeItemBeans(v);
                eventDtos.add(subDto);
            });

        }

        return eventDtos;

    }
}
