/*
 * Converts a promotion EventDto into Mt-format request objects and offers helpers that split an
 * event by scope item or goods code and build its external id. Each promotion builder reads dates
 * and name from the main bean. It takes the first entry of the injected event service's splitItem
 * list, picks the store code from it through getChannel, then asks that service for the entry's
 * ladder and gift rows and copies their amounts into the DTO. Dates are parsed as yyyy-MM-dd in
 * the JVM default time zone and sent as int epoch seconds. Weekdays, daily periods and product
 * scope are derived from the scope item list alone. The only shared state is the injected event
 * service, and each call builds its own SimpleDateFormat.
 */
package com.calnotor.omp.eventbus.rewrite.serviceImpl;

import com.calnotor.omp.event.model.entity.EvtPolicyLadderBean;
import com.calnotor.omp.event.model.entity.EvtResultGiftBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.event.model.entity.EvtScopeOrgBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtActPriceCouponInfo;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtCoupon;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtDiscountCouponInfo;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtFullActDetail;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtFullDto;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtFullGift;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtFullGiftDto;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtFullPieceFixPrice;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtFullQuotaCut;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtFullRange;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtFullRangeDto;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtItemDto;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtMnDto;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtNthActDetail;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtNthActProduct;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtNthDto;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtNthPieceSpecialPrice;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.service.IMtService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MtService implements IMtService {

    /**
     * The promotion builders call this service's splitItem and listGiftLadder rather than the
     * splitItem defined in this class, so the result depends on its implementation.
     */
    @Autowired
    IEventService eventService;


    /**
     * 按单品商品拆分活动
     *
     * @param dto
     */
    @Override
    public List<EventDto> splitByEveryItem(EventDto dto){
        // Produces one EventDto per scope item, in input order. Each copy comes from dto.clone()
        // and then gets a one-element scope list holding just that item, so every copy keeps the
        // other fields of the source.
        List<EventDto> list = new ArrayList<>();
        List<EvtScopeItemBean> evtScopeItemBeans = dto.getEvtScopeItemBeans();
        for (EvtScopeItemBean e:evtScopeItemBeans) {
            EventDto ed=null;
            try {
                // Cloning happens per item, so every result is a separate EventDto whose scope
                // list can be replaced without touching the source's scope list field.
                ed = dto.clone();
            } catch (CloneNotSupportedException e1) {
                e1.printStackTrace();
            }
            List<EvtScopeItemBean> l=new ArrayList<>();
            l.add(e);
            ed.setEvtScopeItemBeans(l);
            list.add(ed);
        }
        return list;
    }

    /**
     * 生成外部活动id
     *
     * @param data eventDto
     */
    @Override
    public String setMainEventOutActId(EventDto data){
        // The id is billid and eid joined by underscores, plus the first scope item's seqno when
        // any scope items exist. For example billid B1, eid 7 and seqno 2 give "B1_7_2", and with
        // no scope items the result is "B1_7".
        String outActId="";
        if(data.getEvtScopeItemBeans()!=null && data.getEvtScopeItemBeans().size()>0){
            outActId=data.getEvtMainBean().getBillid()+"_"+data.getEvtMainBean().getEid()+"_"+data.getEvtScopeItemBeans().get(0).getSeqno();
        }else{
            outActId=data.getEvtMainBean().getBillid()+"_"+data.getEvtMainBean().getEid();
        }
        return outActId;
    }

    /**
     * 按商品编码拆分活动明细，相同商品只保留一条
     *
     * @param head 活动数据
     * @return
     */
    @Override
    public List<EventItemDto> splitItem(EventDto head){
        // Returns an empty list, not null, when there are no scope items.
        List<EventItemDto> list=new ArrayList<>();
        if(null==head.getEvtScopeItemBeans() || head.getEvtScopeItemBeans().size()==0)
            return list;
        // Keeps only the first scope item for each goods code, in input order. Codes A, B, A give
        // two entries, A (the first one) and B. A null code is tracked like any other value,
        // because HashSet accepts null.
        Set<String> goodsCodes=new HashSet<>();
        for (EvtScopeItemBean e:head.getEvtScopeItemBeans()) {
            if(goodsCodes.contains(e.getGoods_code()))
                continue;
            EventItemDto i=new EventItemDto();
            i.setEvtMainBean(head.getEvtMainBean());
            i.setEvtScopeItemBean(e);
            list.add(i);
            goodsCodes.add(e.getGoods_code());
        }
        return list;
    }


    /**
     * 设置美团策略中的商品信息itemdto
     *
     * @param dto
     */
    @Override
    public List<MtItemDto> setItemInfo(EventDto dto) throws Exception {

        // Builds one MtItemDto per scope item, with no deduplication by goods code, and returns an
        // empty list for null or empty scope.
        List<MtItemDto> act_data = new ArrayList<>();

        if(null==dto.getEvtScopeItemBeans() || dto.getEvtScopeItemBeans().size()==0)
            return act_data;
        // Parsing a date yields midnight in the default time zone. Dividing the milliseconds by
        // 1000 gives epoch seconds, which are then narrowed to int.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        List<EvtScopeItemBean> evtScopeItemBeans = dto.getEvtScopeItemBeans();
        for (EvtScopeItemBean  evtScopeItemBean : evtScopeItemBeans) {
        MtItemDto mtItemDto = new MtItemDto();
        //商品编码
        mtItemDto.setApp_food_code(evtScopeItemBean.getGoods_code());
        //活动价 商品表poplsj
        mtItemDto.setAct_price(evtScopeItemBean.getPoplsj());
        //默认 条件限制 0 默认
        mtItemDto.setUser_type(0);
        //活动开始时间  活动表商品表
        mtItemDto.setStart_time((int) (simpleDateFormat.parse(dto.getEvtMainBean().getSta_date()).getTime()/1000));
        //活动结束时间 活动表商品表
        mtItemDto.setEnd_time((int) (simpleDateFormat.parse(dto.getEvtMainBean().getEnd_date()).getTime()/1000));
        //当前用户限购数量 商品表popmax - 行项目特殊字段
        if (evtScopeItemBean.getPopmax() == 0.0)
            mtItemDto.setOrder_limit(-1);
        else mtItemDto.setOrder_limit((int) evtScopeItemBean.getPopmax());
        //每人限购数量
        mtItemDto.setDay_limit(-1);
        //可用星期数 商品表 weeklist 如果有1到7的值累加用逗号隔开
        mtItemDto.setWeeks_time(weekdays(dto));
        //每日可用时段
        mtItemDto.setPeriod(everyDayPeriods(dto));
        // weekdays and everyDayPeriods read the whole dto and not the current item, so every
        // MtItemDto in the list gets the same week and period strings.
        mtItemDto.setSequence(1);
            act_data.add(mtItemDto);
        }
        return act_data;
    }

    //可用星期数 商品表 weeklist 如果有1到7的值累加用逗号隔开
    public String weekdays( EventDto data){
        // Maps each digit 0 to 6 found in weeklist to the day number one higher. It unions the
        // result over all scope items sharing the first item's goods code, removes repeats and
        // drops the trailing comma. Weeklist "0,2" on one row and "2,6" on another gives "1,3,7".
        // With no scope items the result is an empty string.
        List<EvtScopeItemBean> datedets = data.getEvtScopeItemBeans();
        String weekdays = "";
        if (null != datedets && !datedets.isEmpty()) {
            // Only rows with the first scope item's goods code are considered, so week settings on
            // other goods are ignored.
            List<EvtScopeItemBean> list = getGroupByGoodsCode(data,data.getEvtScopeItemBeans().get(0).getGoods_code());
            for (EvtScopeItemBean eventDate : list) {
                if (null != eventDate.getWeeklist() && !eventDate.getWeeklist().equals("")) {
                    // Days are added in fixed order 1 to 7, checked per row. The contains test on
                    // the result string is what stops a day from being appended twice across rows.
                    if (eventDate.getWeeklist().contains("0") && (!weekdays.contains("1"))) {
                        weekdays += "1,";
                    }
                    if (eventDate.getWeeklist().contains("1") && (!weekdays.contains("2"))) {
                        weekdays += "2,";
                    }
                    if (eventDate.getWeeklist().contains("2") && (!weekdays.contains("3"))) {
                        weekdays += "3,";
                    }
                    if (eventDate.getWeeklist().contains("3") && (!weekdays.contains("4"))) {
                        weekdays += "4,";
                    }
                    if (eventDate.getWeeklist().contains("4") && (!weekdays.contains("5"))) {
                        weekdays += "5,";
                    }
                    if (eventDate.getWeeklist().contains("5") && (!weekdays.contains("6"))) {
                        weekdays += "6,";
                    }
                    if (eventDate.getWeeklist().contains("6") && (!weekdays.contains("7"))) {
                        weekdays += "7,";
                    }
                }
            }
            // Only the trailing separator is removed, so a result with no matching digits stays
            // empty.
            if (weekdays.endsWith(",")) {
                weekdays = weekdays.substring(0, weekdays.length() - 1);
            }
        }
        return weekdays;
    }

    /**
     * Filters scope items by exact goods code and keeps their order. goodsCode must not be null,
     * because equals is called on it.
     */
    public List<EvtScopeItemBean> getGroupByGoodsCode(EventDto data,String goodsCode){
        List<EvtScopeItemBean> list = new ArrayList<>();

        for (EvtScopeItemBean e: data.getEvtScopeItemBeans()) {
            if(goodsCode.equals(e.getGoods_code()))
            {
                list.add(e);
            }
        }
        return list;
    }

    /**
     * Joins sta_time-end_time pairs with commas for rows sharing the first scope item's goods
     * code. Rows with a null or empty sta_time are skipped. Two rows 08:00/12:00 and 14:00/18:00
     * give "08:00-12:00,14:00-18:00". Null scope returns null, while rows without times return an
     * empty string.
     */
    public String everyDayPeriods( EventDto data){
        List<EvtScopeItemBean> datedets = data.getEvtScopeItemBeans();
        String everyDayPeriods = "";
        if (null != datedets && !datedets.isEmpty()) {
            List<EvtScopeItemBean> list = getGroupByGoodsCode(data,data.getEvtScopeItemBeans().get(0).getGoods_code());
            for (EvtScopeItemBean eventDate : list) {
                if (null != eventDate.getSta_time() && !eventDate.getSta_time().equals("")) {
                    everyDayPeriods += eventDate.getSta_time() + "-" + eventDate.getEnd_time() + ",";
                }
            }
            if (everyDayPeriods.endsWith(",")) {
                everyDayPeriods = everyDayPeriods.substring(0, everyDayPeriods.length() - 1);
            }
        } else return null;
        return everyDayPeriods;
    }

    /**
     * 美团第N件优惠活动数据格式
     *
     * @param dto
     * @return
     */
    @Override
    public MtNthPieceSpecialPrice setNthDto(EventDto dto) throws Exception {
        // Builds the Nth-piece request. Only ladder rows with condje of zero or less become
        // details, each indexed by its condsl.
        MtNthPieceSpecialPrice  mtNthPieceSpecialPrice = new MtNthPieceSpecialPrice();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        MtNthDto mtNthDto = new MtNthDto();
        //活动开始时间
        mtNthDto.setStart_time((int) (simpleDateFormat.parse(dto.getEvtMainBean().getSta_date()).getTime()/1000));
        //活动结束时间
        mtNthDto.setEnd_time((int) (simpleDateFormat.parse(dto.getEvtMainBean().getEnd_date()).getTime()/1000));
        //活动名称
        mtNthDto.setAct_name(getActName(dto,"第N件优惠"));
        //设置活动优惠类型
        String billType = dto.getEvtMainBean().getBilltype();
        // equals is called on billType, so a null billtype throws. Only that exact code selects
        // setting type 1, and any other value gives 0.
        if(billType.equals("6001232"))
            mtNthDto.setAct_setting_type(1);
        else mtNthDto.setAct_setting_type(0);
        //活动明细
        List<MtNthActDetail> act_details = new ArrayList<>();
        //分店
        List<EventItemDto> listHead = eventService.splitItem(dto);
        // get(0) throws IndexOutOfBoundsException if the split list is empty, so the event needs
        // at least one scope item.
        EventItemDto item = listHead.get(0);
        mtNthPieceSpecialPrice.setApp_poi_code(getChannel(item.getEvtScopeItemBean(),dto));
        // listGiftLadder returns the item that supplies the ladder rows, so the reassignment is
        // needed before reading getEvtPolicyLadderBeanList.
        item = eventService.listGiftLadder(item);
        List<EvtPolicyLadderBean> ladderBeans =  item.getEvtPolicyLadderBeanList();
        for (EvtPolicyLadderBean l: ladderBeans) {
            if(l.getCondje()>0)
                continue;
            MtNthActDetail mtNthActDetail = new MtNthActDetail();
            mtNthActDetail.setIndex((int)l.getCondsl());
            // Price is popje as a double string, so a popje of 0.8 becomes "0.8".
            mtNthActDetail.setPrice(l.getPopje()+"");
            // Discount is taken from the current ladder row and multiplied by 10, so a popje
            // of 0.8 is sent as "8.0".
            mtNthActDetail.setDiscount(l.getPopje()*10+"");
            act_details.add(mtNthActDetail);
        }
        mtNthDto.setAct_details(act_details);
        //商品范围
        mtNthDto.setAct_products(setDefaultActProductS(dto));
        mtNthPieceSpecialPrice.setAct_data(mtNthDto);
        return  mtNthPieceSpecialPrice;
    }

    /**
     * 美团X元M件数据格式
     *
     * @param dto
     * @return
     */
    @Override
    public MtFullPieceFixPrice setMnDto(EventDto dto) throws Exception{
        // Builds the M-items-for-X request from the first ladder row whose condje is zero or less.
        // If no row qualifies, act_num and act_price are left unset.
        MtFullPieceFixPrice mtFullPieceFixPrice = new MtFullPieceFixPrice();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        MtMnDto  mtMnDto = new MtMnDto();
        //活动开始时间
        mtMnDto.setStart_time((int) (simpleDateFormat.parse(dto.getEvtMainBean().getSta_date()).getTime()/1000));
        //活动结束时间
        mtMnDto.setEnd_time((int) (simpleDateFormat.parse(dto.getEvtMainBean().getEnd_date()).getTime()/1000));
        //活动名称
        mtMnDto.setAct_name(getActName(dto,"X元M件"));
        //商品范围
        mtMnDto.setAct_products(setDefaultActProductS(dto));
        List<EventItemDto> listHead = eventService.splitItem(dto);
        EventItemDto item = listHead.get(0);
        mtFullPieceFixPrice.setApp_poi_code(getChannel(item.getEvtScopeItemBean(),dto));
        item = eventService.listGiftLadder(item);
        List<EvtPolicyLadderBean> ladderBeans =  item.getEvtPolicyLadderBeanList();
        for (EvtPolicyLadderBean l: ladderBeans) {
            if(l.getCondje()>0)
                continue;
            mtMnDto.setAct_num((int)l.getCondsl());
            mtMnDto.setAct_price(l.getPopje());
            // The break keeps only the first qualifying row. Later rows are ignored even if they
            // also qualify.
            break;
        }
        mtFullPieceFixPrice.setAct_data(mtMnDto);
        return  mtFullPieceFixPrice;
    }

    /**
     * 获取默认商品范围
     *
     * @param dto
     * @return
     */
    @Override
    public List<MtNthActProduct> setDefaultActProductS(EventDto dto){
        // Lists one product per scope item with a day limit of 9999999. Unlike splitItem it keeps
        // duplicate goods codes, and a null scope list throws.
        List<MtNthActProduct> act_products = new ArrayList<>();
        List<EvtScopeItemBean> evtScopeItemBeans = dto.getEvtScopeItemBeans();
        for (EvtScopeItemBean e:evtScopeItemBeans) {
            MtNthActProduct mtNthActProduct = new MtNthActProduct();
            mtNthActProduct.setApp_food_code(e.getGoods_code());
            mtNthActProduct.setDay_limit(9999999);
            act_products.add(mtNthActProduct);
        }
        return act_products;
    }

    /**
     *@desc 活动名称，为空时取默认名称，最长30个字符
     *@param dto, defaultNme
     *@return java.lang.String
     */
    @Override
    public String getActName(EventDto dto,String defaultNme){
        // A null or whitespace-only ename falls back to defaultNme. Longer names are cut to the
        // first 30 UTF-16 chars, so a 35-char name keeps its first 30.
        String memo = dto.getEvtMainBean().getEname();
        if(null == memo || "".equals(memo.trim()))
            memo = defaultNme;
        if (memo.length() > 30) {
            memo = memo.substring(0, 30);
        }
        return memo;

    }


    /**
     *@desc 美团商品满减
     *@param dto
     *@return
     */
    @Override
    public MtFullQuotaCut setFullQuotaCut(EventDto dto) throws Exception{
        // Builds the full-amount-cut request. It includes every ladder row, with no condje filter,
        // as a price and threshold pair, and lists all scope goods as app_foods.
        MtFullQuotaCut mtFullQuotaCut = new MtFullQuotaCut();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        MtFullDto mtFullDto = new MtFullDto();
        //活动开始时间
        mtFullDto.setStart_time((int) (simpleDateFormat.parse(dto.getEvtMainBean().getSta_date()).getTime()/1000));
        //活动结束时间
        mtFullDto.setEnd_time((int) (simpleDateFormat.parse(dto.getEvtMainBean().getEnd_date()).getTime()/1000));
        //活动名称
        mtFullDto.setAct_name(getActName(dto,"商品满减"));
        //可用星期数 商品表 weeklist 如果有1到7的值累加用逗号隔开
        mtFullDto.setWeeks_time(weekdays(dto));
        List<EventItemDto> listHead = eventService.splitItem(dto);
        EventItemDto item = listHead.get(0);
        // Only a codemode of exactly "0" gives act_type 0. A null or any other codemode gives 1.
        if(item.getEvtScopeItemBean().getCodemode()!=null && item.getEvtScopeItemBean().getCodemode().equals("0"))
            mtFullDto.setAct_type(0);
        else mtFullDto.setAct_type(1);//单品
        mtFullQuotaCut.setApp_poi_code(getChannel(item.getEvtScopeItemBean(),dto));
        List<MtFullActDetail> act_details = new ArrayList<>();
        item = eventService.listGiftLadder(item);
        List<EvtPolicyLadderBean> ladderBeans =  item.getEvtPolicyLadderBeanList();
        for (EvtPolicyLadderBean l: ladderBeans) {
            MtFullActDetail mtFullActDetail = new MtFullActDetail();
            mtFullActDetail.setAct_price(l.getPopje());
            // Origin price is the current ladder row's condje, like act_price, so every detail
            // carries its own threshold.
            mtFullActDetail.setOrigin_price(l.getCondje());
            act_details.add(mtFullActDetail);
        }
        mtFullQuotaCut.setAct_details(act_details);
        mtFullQuotaCut.setApp_foods(setDefaultActProductS(dto));
        mtFullQuotaCut.setAct_data(mtFullDto);
        return  mtFullQuotaCut;
    }

    /**
     *@desc 加价换购
     *@param dto
     *@return com.calnotor.omp.eventbus.rewrite.dto.mt.MtFullRange
     */
    @Override
    public MtFullRange setFullRange(EventDto dto) throws Exception{
        // Builds the add-price purchase request. The threshold comes from the first ladder row's
        // condje, and each gift row becomes a product.
        MtFullRange mtFullRange = new MtFullRange();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        MtFullRangeDto mtFullRangeDto = new MtFullRangeDto();
        //活动开始时间
        mtFullRangeDto.setStart_time((int) (simpleDateFormat.parse(dto.getEvtMainBean().getSta_date()).getTime()/1000));
        //活动结束时间
        mtFullRangeDto.setEnd_time((int) (simpleDateFormat.parse(dto.getEvtMainBean().getEnd_date()).getTime()/1000));
        //活动名称
        mtFullRangeDto.setAct_name(getActName(dto,"加价换购"));
        List<EventItemDto> listHead = eventService.splitItem(dto);
        EventItemDto item = listHead.get(0);
        mtFullRange.setApp_poi_code(getChannel(item.getEvtScopeItemBean(),dto));
        List<MtNthActProduct> act_details = new ArrayList<>();
        item = eventService.listGiftLadder(item);
        List<EvtPolicyLadderBean> ladderBeans =  item.getEvtPolicyLadderBeanList();
        // Needs at least one ladder row, otherwise get(0) throws.
        mtFullRangeDto.setAct_price(ladderBeans.get(0).getCondje());
        //赠品
        List<EvtResultGiftBean> evtResultGiftBeanList= item.getEvtResultGiftBeanList();
        for (int i=0;i<evtResultGiftBeanList.size();i++) {
            MtNthActProduct mtNthActProduct = new MtNthActProduct();
            mtNthActProduct.setAct_price(evtResultGiftBeanList.get(i).getPoplsj());
            mtNthActProduct.setApp_food_code(evtResultGiftBeanList.get(i).getGoods_code());
            // Day and order limits are gift quantities truncated to int, so 2.9 becomes 2.
            mtNthActProduct.setDay_limit((int)evtResultGiftBeanList.get(i).getGiftmaxsl());
            mtNthActProduct.setOrder_limit((int)evtResultGiftBeanList.get(i).getGiftsl());
            act_details.add(mtNthActProduct);
        }
        mtFullRangeDto.setAct_products(act_details);
        mtFullRange.setAct_data(mtFullRangeDto);
        return  mtFullRange;
    }

    /**
     *@desc 美团M送N
     *@param dto
     *@return  com.calnotor.omp.eventbus.rewrite.dto.mt.MtFullGift
     */
    @Override
    public MtFullGift setFullGift(EventDto dto) throws Exception{
        // Builds the buy-M-get-gift request as a one-element list. Buy count is the first ladder
        // row's condsl and the gift is the first gift row's goods code, so both lists must be
        // non-empty.
        MtFullGift mtFullGift = new MtFullGift();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        MtFullGiftDto mtFullGiftDto = new MtFullGiftDto();
        //活动开始时间
        mtFullGiftDto.setStart_time((int) (simpleDateFormat.parse(dto.getEvtMainBean().getSta_date()).getTime()/1000));
        //活动结束时间
        mtFullGiftDto.setEnd_time((int) (simpleDateFormat.parse(dto.getEvtMainBean().getEnd_date()).getTime()/1000));
        List<EventItemDto> listHead = eventService.splitItem(dto);
        EventItemDto item = listHead.get(0);
        mtFullGift.setApp_poi_code(getChannel(item.getEvtScopeItemBean(),dto));
        item = eventService.listGiftLadder(item);
        List<EvtPolicyLadderBean> ladderBeans =  item.getEvtPolicyLadderBeanList();
        // condsl is truncated to int, so 3.0 becomes 3.
        mtFullGiftDto.setBuy_num((int)ladderBeans.get(0).getCondsl());
        //赠品
        List<EvtResultGiftBean> evtResultGiftBeanList= item.getEvtResultGiftBeanList();
        mtFullGiftDto.setGifts_app_food_code(evtResultGiftBeanList.get(0).getGoods_code());
        List<MtFullGiftDto> act_data = new ArrayList<>();
        act_data.add(mtFullGiftDto);
        mtFullGift.setAct_data(act_data);
        return  mtFullGift;
    }




    /**
     *@desc 生成app_poi_code,创建活动时候用，取第一个组织编码
     *@param item,data
     *@return java.lang.String
     */
    @Override
    public String getChannel(EvtScopeItemBean item, EventDto data) throws Exception{
        // Uses the item's org_code unless it is null, "%", "0" or "ALL" in any letter case.
        // Otherwise it returns the first non-empty org code from the event's org scope, or null if
        // there is none. An org_code of "all" therefore falls through to the org list.
        List<String> joinStoreCodes =  new ArrayList<>();
        if ((item.getOrg_code() != null && !item.getOrg_code().equals("%") && !item.getOrg_code().equals("0")
                && !item.getOrg_code().toUpperCase().equals("ALL"))) {
            return item.getOrg_code();
        } else {
            List<EvtScopeOrgBean> list = data.getEvtScopeOrgBeans();
            // A null org scope list throws here. Every non-empty code is collected, but only the
            // first is returned.
            for (EvtScopeOrgBean org : list) {
                if (org.getOrg_code() != null && !org.getOrg_code().equals("")) {
                    joinStoreCodes.add(org.getOrg_code());
                }
            }
            if (joinStoreCodes.size() == 0) {
                return null;
            }
            return joinStoreCodes.get(0);
        }
    }


    /**
     *@param dto
     *@return com.calnotor.omp.eventbus.rewrite.dto.mt.MtCoupon
     */
    @Override
    public MtCoupon setCoupon(EventDto dto) throws Exception{
        // Builds a coupon for one store and one goods code, both taken from the first split entry.
        // Use start equals take start, and no use end time is set here.
        MtCoupon mtCoupon = new MtCoupon();
        mtCoupon.setCoupon_name(dto.getEvtMainBean().getYhname());
        List<EventItemDto> listHead = eventService.splitItem(dto);
        EventItemDto item = listHead.get(0);
        //是否单品品牌券 0否 1是
        mtCoupon.setIs_single_poi(1);
        String channel =  getChannel(item.getEvtScopeItemBean(),dto);
        mtCoupon.setApp_poi_codes(channel);

        String app_food_codes = item.getEvtScopeItemBean().getGoods_code();
        mtCoupon.setApp_food_codes(app_food_codes);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");


        // Take and use start share this value, so coupons become usable when they can first be
        // taken.
        int take_coupon_start_time = (int)(simpleDateFormat.parse(dto.getEvtMainBean().getSta_date()).getTime() / 1000);

        int take_coupon_end_time =  (int)(simpleDateFormat.parse(dto.getEvtMainBean().getEnd_date()).getTime() / 1000);

        mtCoupon.setTake_coupon_start_time(take_coupon_start_time);

        mtCoupon.setTake_coupon_end_time(take_coupon_end_time);

        mtCoupon.setUse_coupon_start_time(take_coupon_start_time);

        // equals is called on ptype, so a null ptype throws. Only this exact code takes the
        // amount-off branch.
        String ptype = dto.getEvtPolicyBean().getPtype();
        item = eventService.listGiftLadder(item);
        List<EvtPolicyLadderBean> ladderBeans =  item.getEvtPolicyLadderBeanList();
        if(ptype.equals("97116")){
            mtCoupon.setType(1);
            List<MtActPriceCouponInfo> act_price_coupon_info = new ArrayList<>();
            MtActPriceCouponInfo mtActPriceCouponInfo = new MtActPriceCouponInfo();
            // levelje and popje are truncated to int, so levelje 50.9 with popje 10.5 gives
            // full_price 50 and reduce_price 10. Both come from the first ladder row, so the
            // ladder must be non-empty.
            mtActPriceCouponInfo.setFull_price((int)ladderBeans.get(0).getLevelje());
            mtActPriceCouponInfo.setReduce_price((int)ladderBeans.get(0).getPopje());
            mtActPriceCouponInfo.setStock(99999);
            act_price_coupon_info.add(mtActPriceCouponInfo);
            mtCoupon.setAct_price_coupon_info(act_price_coupon_info);
        }else{
            //折扣券
            List<MtDiscountCouponInfo> discount_coupon_info = new ArrayList<>();
            MtDiscountCouponInfo mtDiscountCouponInfo = new MtDiscountCouponInfo();
            // The discount branch sets only full_price and stock, from the first ladder row, and
            // marks the coupon as type 2.
            mtDiscountCouponInfo.setFull_price((int)ladderBeans.get(0).getLevelje());
            mtDiscountCouponInfo.setStock(99999);
            discount_coupon_info.add(mtDiscountCouponInfo);
            mtCoupon.setDiscount_coupon_info(discount_coupon_info);
            mtCoupon.setType(2);
        }
        return  mtCoupon;
    }
}
