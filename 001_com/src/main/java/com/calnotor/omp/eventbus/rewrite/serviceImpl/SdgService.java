/*
 * Builds request argument objects for an external promotion platform from an internal event, and
 * records the bill number the platform returns. createSdgBaseInfoDto fills the shared fields:
 * platform, dates, weekdays, daily period and activity name. setRebate or setFullRebate then add
 * shop ids through setChannel, plus per-platform limits and discounts read from the event's first
 * scope item. weekdays and everyDayPeriods look only at scope items sharing the first item's goods
 * code. splitByEveryItem and splitItem break an event into per-item units, and insPublishBillno
 * persists the returned bill number through the storage operations inherited from BaseController.
 */
package com.calnotor.omp.eventbus.rewrite.serviceImpl;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.omp.event.model.entity.EvtPolicyLadderBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.event.model.entity.EvtScopeOrgBean;
import com.calnotor.omp.eventbus.publish.PublishBillnoBean;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.dto.sdg.SdgBaseArgsDto;
import com.calnotor.omp.eventbus.rewrite.dto.sdg.SdgFullRebateProInfo;
import com.calnotor.omp.eventbus.rewrite.dto.sdg.SdgSingleRebateProInfo;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.service.ISdgService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaSdg;
import com.calnotor.omp.eventbus.rewrite.utils.WdkUtils;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class SdgService extends BaseController implements ISdgService {

    @Autowired
    IEventService eventService;

    @Override
    public <T> T createSdgBaseInfoDto(EventDto data, Class<? extends SdgBaseArgsDto> cls, String platform) throws Exception {
        // Created reflectively, so every class passed in needs an accessible no-argument
        // constructor. The unchecked cast on return means the caller's T must be compatible with
        // cls.
        SdgBaseArgsDto t = cls.newInstance();

        String memo = data.getEvtMainBean().getEname();
        t.setPlatform(platform);                                            // '平台：京东或美团等'
        t.setBeginDate(data.getEvtMainBean().getSta_date());                // '	开始日期（20181123）'
        t.setEndDate(data.getEvtMainBean().getEnd_date());                  // '结束日期（20181121）'
        t.setWeekday(weekdays(data));                                       // '星期,1,2,3,4,5,6,7'
        t.setPeriod(everyDayPeriods(data));                                 // '每天的时段00:00-23:59'
        String ptype = data.getEvtPolicyBean().getPtype();                  //优惠政策类型

        // A non-empty event name wins. Otherwise the policy type code picks a fixed label, falling
        // back to the generic label for codes not listed.
        if (memo != null && !memo.equals("")) {
            t.setActiveName(memo);
        } else {
            // 按照规则生成活动name         '活动名'
            String proName = "促销";
            if (ptype.equals("97177")) {
                proName = "第N件打折";
            } else if (ptype.equals("97176")) {
                proName = "第N件立减";
            } else if (ptype.equals("97178")) {
                proName = "第N件一口价";
            } else if (ptype.equals("99102")) {
                proName = "满额打折";
            } else if (ptype.equals("99103")) {
                proName = "满额立减";
            } else if (ptype.equals("99101")) {
                proName = "加价换购";
            } else if (ptype.equals("97161")) {
                proName = "单品短期变价";
            } else if (ptype.equals("97110")) {
                proName = "降价优惠";
            }
            t.setActiveName(proName);
        }
        return (T) t;
    }

    @Override
    public <T> T setChannel(EvtScopeItemBean item, EventDto data, SdgBaseArgsDto t) throws Exception {
        String shopIds = "";
        //获取门店对象
        if (item.getOrg_code() != null && !item.getOrg_code().equals("%") && !item.getOrg_code().equals("0") && !item.getOrg_code().toUpperCase().equals("ALL")) {
            shopIds = item.getOrg_code();
        } else {
            List<EvtScopeOrgBean> list = data.getEvtScopeOrgBeans();
            for (EvtScopeOrgBean org: list) {
                if (org.getOrg_code() != null && !org.getOrg_code().equals("")) {
                    shopIds += org.getOrg_code() + ",";
                }
            }
        }
        // Strips the separator left by the loop; for example, stores A and B build A,B, and become
        // A,B. With no stores the result stays empty.
        if (shopIds.endsWith(",")) {
            shopIds = shopIds.substring(0, shopIds.length() -1);
        }

        t.setShopIds(shopIds);   //门店编号
        return (T) t;
    }

    @Override
    public void insPublishBillno(Task task, String publishBillno) {
        // Covers both null and empty. Without a returned bill number nothing is saved, and
        // ServiceException 70011 reaches the caller.
        if (StringUtils.isEmpty(publishBillno)){
            throw new ServiceException("70011","调用闪电购创建活动接口失败，没有返回多点业务单号");
        }

        // Links the task's bill number and source bill number to the platform's bill number,
        // tagged with the channel value looked up for the task's enterprise.
        PublishBillnoBean pbillno = new PublishBillnoBean(
                task.getBillno(),
                task.getSrc_billno(),
                publishBillno,
                SysParaSdg.PUBLISH_CHANNEL.SDG.getVal(task.getEnt_id())
        );

        pbillno.setEnt_id(task.getEnt_id());
        PublishDataStore.savePublishBillno(getStorageOperations(), pbillno);
    }

    /**
     * 全局优惠时段
     */
    @Override
    public String everyDayPeriods(EventDto data) {
        List<EvtScopeItemBean> datedets = data.getEvtScopeItemBeans();
        String everyDayPeriods = "";

        // 如果不限时段返回00:00-23:59
        if (null == datedets || datedets.isEmpty()) {
            everyDayPeriods = "00:00-23:59";
            return everyDayPeriods;
        }

        // Only items sharing the first item's goods code are scanned, and the first one with a
        // non-empty start time gives start-end; for example, 08:00 and 22:00 give 08:00-22:00. If
        // none has a start time, the result is the empty string, not the all-day default.
        List<EvtScopeItemBean> list = this.getGroupByGoodsCode(data, data.getEvtScopeItemBeans().get(0).getGoods_code());
        for (EvtScopeItemBean eventDate : list) {
            if(eventDate.getSta_time() == null || eventDate.getSta_time().equals("")){
                continue;
            }
            everyDayPeriods = eventDate.getSta_time()+"-"+eventDate.getEnd_time();
            break;
        }

        return everyDayPeriods;
    }

    /**
     * 全局优惠周天
     */
    @Override
    public  String weekdays(EventDto data){
        List<EvtScopeItemBean> datedets = data.getEvtScopeItemBeans();
        String weekdays = "";
        // 为空默认全部周天
        if (null == datedets || datedets.isEmpty()) {
            weekdays = "1,2,3,4,5,6,7";
            return weekdays;
        }

        List<EvtScopeItemBean> list = this.getGroupByGoodsCode(data, data.getEvtScopeItemBeans().get(0).getGoods_code());
        for (EvtScopeItemBean eventDate : list) {
            if(eventDate.getWeeklist() == null || eventDate.getWeeklist().equals("")){
                // An item without a weeklist makes the result all seven days. Every digit is then
                // present, so the checks below add nothing for later items.
                weekdays = "1,2,3,4,5,6,7";
                continue;
            }

            // 总部是 0为星期天，需要转换1为星期天;后面几个同理
            if(eventDate.getWeeklist().contains("0") && !weekdays.contains("1")){
                weekdays = weekdays+"1,";
            }
            if(eventDate.getWeeklist().contains("1") && !weekdays.contains("2")){
                weekdays = weekdays+"2,";
            }
            if(eventDate.getWeeklist().contains("2") && !weekdays.contains("3")){
                weekdays = weekdays+"3,";
            }
            if(eventDate.getWeeklist().contains("3") && !weekdays.contains("4")){
                weekdays = weekdays+"4,";
            }
            if(eventDate.getWeeklist().contains("4") && !weekdays.contains("5")){
                weekdays = weekdays+"5,";
            }
            if(eventDate.getWeeklist().contains("5") && !weekdays.contains("6")){
                weekdays = weekdays+"6,";
            }
            if(eventDate.getWeeklist().contains("6") && !weekdays.contains("7")){
                weekdays = weekdays+"7,";
            }
        }
        return weekdays;
    }


    @Override
    public List<EvtScopeItemBean> getGroupByGoodsCode(EventDto data, String goodsCode) {
        List<EvtScopeItemBean> list =  new ArrayList<>();
        for(EvtScopeItemBean e: data.getEvtScopeItemBeans()){
            // Calling equals on goodsCode requires it to be non-null, and items whose goods code
            // is null never match.
            if(goodsCode.equals(e.getGoods_code())){
                list.add(e);
            }
        }
        return list;
    }


    @Override
    public List<EventDto> splitByEveryItem(EventDto dto) {

        List<EventDto> list = new ArrayList<>();
        List<EvtScopeItemBean> evtScopeItemBeans = dto.getEvtScopeItemBeans();
        for (EvtScopeItemBean e : evtScopeItemBeans) {
            EventDto ed = null;
            try {
                // Each copy comes from dto.clone() and then gets a one-element item list, so n
                // items yield n events. An empty item list yields an empty result.
                ed = dto.clone();
            } catch (CloneNotSupportedException e1) {
                e1.printStackTrace();
            }
            List<EvtScopeItemBean> l = new ArrayList<>();
            l.add(e);
            ed.setEvtScopeItemBeans(l);
            list.add(ed);
        }

        return list;
    }

    @Override
    public String setMainEventOutActId(EventDto data) {
        String outActId = "";
        if (data.getEvtScopeItemBeans() != null && data.getEvtScopeItemBeans().size() > 0) {
            // Built as billid_eid_seqno from the first scope item; for example, B1, E2 and seqno 3
            // give B1_E2_3. Without items the seqno part is dropped.
            outActId = data.getEvtMainBean().getBillid() + "_" + data.getEvtMainBean().getEid() + "_" + data.getEvtScopeItemBeans().get(0).getSeqno();
        } else {
            outActId = data.getEvtMainBean().getBillid() + "_" + data.getEvtMainBean().getEid();
        }
        return outActId;
    }

    @Override
    public SdgSingleRebateProInfo setRebate(SdgSingleRebateProInfo info, EventDto e) throws Exception {

        // Only the first scope item is read, so further items do not affect the result. Each limit
        // below is set only when its source value is positive, so zero or negative leaves the
        // field untouched.
        info = this.setChannel(e.getEvtScopeItemBeans().get(0), e, info);
        info.setBarcode(e.getEvtScopeItemBeans().get(0).getGoods_code());
        if (e.getEvtScopeItemBeans().get(0).getPopmax_cons_tot() > 0) {
            info.setPeriodNumLimit((int)e.getEvtScopeItemBeans().get(0).getPopmax_cons_tot());
        }
        if (e.getEvtScopeItemBeans().get(0).getPopmax_day() > 0) {
            // A positive daily maximum sets both the daily limit and the per-SKU limit to that
            // value, with a daily SKU count of 1.
            info.setDayNumLimit((int)e.getEvtScopeItemBeans().get(0).getPopmax_day());
            info.setDaySkuCountLimit(1);
            info.setLimitSkuCount((int)e.getEvtScopeItemBeans().get(0).getPopmax_day());
        }
        // Preset stock always takes popmax_tot for the four listed platforms. For the first pair
        // the guard tests popmax_tot, and for the second pair it tests popmax_day. getPlatform()
        // must be non-null here.
        if (e.getEvtScopeItemBeans().get(0).getPopmax_tot() > 0 && (info.getPlatform().equals("jingdong") || info.getPlatform().equals("ebai"))) {
            info.setPresetStock((int)e.getEvtScopeItemBeans().get(0).getPopmax_tot());
        }
        if (e.getEvtScopeItemBeans().get(0).getPopmax_day() > 0 && (info.getPlatform().equals("meituan") || info.getPlatform().equals("personalApp"))) {
            info.setPresetStock((int)e.getEvtScopeItemBeans().get(0).getPopmax_tot());
        }
        String ptype = e.getEvtPolicyBean().getPtype();           //优惠政策类型
        // For policy type 97110, poplsj is scaled by 1000 and truncated; for example, 0.5 gives
        // 500. Every other type sends an absolute amount converted by WdkUtils.convertYunToFen and
        // truncated to int.
        if (ptype.equals("97110")) {
            info.setDiscountType("percent");
            info.setDiscountPercent((int)(e.getEvtScopeItemBeans().get(0).getPoplsj()*1000));
        } else {
            info.setDiscountPrice(WdkUtils.convertYunToFen(e.getEvtScopeItemBeans().get(0).getPoplsj()).intValue());
            info.setDiscountType("absolute");
        }
        return info;
    }

    @Override
    public List<EventItemDto> splitItem(EventDto head) {
        List<EventItemDto> list = new ArrayList<>();
        if (head.getEvtScopeItemBeans() == null || head.getEvtScopeItemBeans().size() == 0) {
            return list;
        }
        // Keeps the first item for each goods code and drops later duplicates, preserving input
        // order. A null goods code is deduplicated too, since HashSet accepts one null.
        Set<String> goodsCodes = new HashSet<>();
        for (EvtScopeItemBean e : head.getEvtScopeItemBeans()) {
            if (goodsCodes.contains(e.getGoods_code())) {
                continue;
            }
            EventItemDto i = new EventItemDto();
            i.setEvtMainBean(head.getEvtMainBean());
            i.setEvtScopeItemBean(e);
            list.add(i);
            goodsCodes.add(e.getGoods_code());
        }
        return list;
    }

    @Override
    public SdgFullRebateProInfo setFullRebate(SdgFullRebateProInfo info, EventDto e) throws Exception {
        info = this.setChannel(e.getEvtScopeItemBeans().get(0), e, info);
        // The activity time strings are copied from the begin and end dates already on info, which
        // createSdgBaseInfoDto sets.
        info.setActivityStartTimeStr(info.getBeginDate());
        info.setActivityEndTimeStr(info.getEndDate());
        if (info.getPlatform().equals("jingdong")) {
            info.setActivityType("2210");
            info.setSlogan(e.getEvtMainBean().getEname());                                                // 活动描述
            // Limits for this platform are sent as strings, with 0 when the source value is not
            // positive.
            if (e.getEvtScopeItemBeans().get(0).getPopmax_tot() > 0) {
                info.setLtPurchase(e.getEvtScopeItemBeans().get(0).getPopmax_tot()+"");    // 每人限购数量（规格参数）
            } else {
                info.setLtPurchase("0");
            }
            if (e.getEvtScopeItemBeans().get(0).getPopmax_cons_tot() > 0) {
                info.setLtPurchaseEv(e.getEvtScopeItemBeans().get(0).getPopmax_cons_tot()+"");             // 活动期间限购数量（规格参数）
            } else {
                info.setLtPurchaseEv("0");
            }
        } else {
            info.setActivityType("1");
        }
        if (info.getPlatform().equals("ebai")) {
            if (e.getEvtScopeItemBeans().get(0).getPopmax_day() > 0) {
                info.setDayLimit((int)e.getEvtScopeItemBeans().get(0).getPopmax_day());         // 每天限购数量
            }
            // The period is split at its dash; for example, 08:00-22:00 gives open 08:00 and close
            // 22:00. An empty period has no dash and leaves both unset.
            if (info.getPeriod() != null && info.getPeriod().contains("-")) {
                info.setOpenTime(info.getPeriod().split("-")[0]);
                info.setCloseTime(info.getPeriod().split("-")[1]);
            }
        }
        if (info.getPlatform().equals("personalApp")) {
            if (e.getEvtScopeItemBeans().get(0).getPopmax_day() > 0) {
                info.setEveryDayUseTime(e.getEvtScopeItemBeans().get(0).getPopmax_day()+"");    // 限制每天可用数量
            } else {
                info.setEveryDayUseTime("0");
            }
            info.setActivityRegular(e.getEvtMainBean().getEname());                    // 活动规则(规则显示)
        }
        JSONObject reduceCondition = new JSONObject();

        // Ladders are loaded through eventService once per distinct goods code. Each ladder adds
        // condje as key and popje as value, both as strings, so a repeated condje replaces the
        // earlier entry and the last one read wins.
        List<EventItemDto> listHead = eventService.splitItem(e);
        for (EventItemDto thishead : listHead) {
            // 获取阶梯
            thishead = eventService.listGiftLadder(thishead);
            List<EvtPolicyLadderBean> ladderBeans = thishead.getEvtPolicyLadderBeanList();
            for (EvtPolicyLadderBean evtPolicyLadderBean : ladderBeans)  {
                reduceCondition.put(evtPolicyLadderBean.getCondje()+"", evtPolicyLadderBean.getPopje()+"");
                if (evtPolicyLadderBean.getMaxfb() == 1 || evtPolicyLadderBean.getMaxfb() == 0) {}
            }
        }
        // The whole map is stored as one JSON string; with no ladders it is {}.
        info.setReduceCondition(reduceCondition.toJSONString());



        return info;
    }
}
