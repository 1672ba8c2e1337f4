/*
 * Runs the task step that creates a full-reduction coupon activity on the WDK marketing platform
 * from an event and records the activity id that comes back. execStep converts the EventDto in the
 * task data into a create request and calls WdkCall. It reads result.data from the raw JSON body,
 * writes that id into the task's others_billno, saves it through PublishDataStore and logs the
 * request through txdTestService. createSubTask splits the event into one sub-task per item
 * returned by splitItem, and getNextTaskType routes those to the add-item step, which reads the
 * saved activity id. Dates come from the main bean, limits from the first scope item, amounts from
 * the first ladder row and validity from the contract head bean.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.coupon;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.omp.event.model.entity.EvtPolicyLadderBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.event.BillAccntTypeHeadBean;
import com.calnotor.omp.eventbus.publish.PublishBillnoBean;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.publish.wdk.WdkCall;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.service.ITaoXDService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaWdk;
import com.calnotor.omp.eventbus.rewrite.utils.WdkUtils;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;
import com.taobao.api.request.AlibabaWdkMarketingCouponCreateactivityRequest;
import com.taobao.api.response.AlibabaWdkMarketingCouponCreateactivityResponse;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("wdk.event.coupon.create")
public class WdkEventCouponCreateHandleImpl extends BaseController implements TaskExecuter {

    @Autowired
    ITxdTestService txdTestService;

    @Autowired
    ITaoXDService taoXDService;

    @Autowired
    IEventService eventService;


    /**
     * 淘鲜达数据转换成wdk请求参数
     *
     * @param data
     * @return
     */
    private AlibabaWdkMarketingCouponCreateactivityRequest convertToWdkRequest(EventDto data) throws Exception {

        AlibabaWdkMarketingCouponCreateactivityRequest req = new AlibabaWdkMarketingCouponCreateactivityRequest();

        // The range is decided by the first scope item alone: a goods_code of "%" gives rangeShop,
        // while any other value or a null code gives rangeItem. A non-null list must therefore
        // hold at least one item.
        AlibabaWdkMarketingCouponCreateactivityRequest.CouponActivity param
                = new AlibabaWdkMarketingCouponCreateactivityRequest.CouponActivity();

        // 促销规则明细内容 商品编码为% 表示全部商品
        if (data.getEvtScopeItemBeans() != null &&
                data.getEvtScopeItemBeans().get(0).getGoods_code() != null &&
                data.getEvtScopeItemBeans().get(0).getGoods_code().equals("%")) {
            //所有商品
            param.setRangeType("rangeShop");
        } else {
            //指定商品
            param.setRangeType("rangeItem");
        }
        // Terminals, outActId and shop ids are all derived by taoXDService from the whole event;
        // sendType is fixed to registered.
        param.setTerminals(taoXDService.getTerminals(data));
        param.setOutActId(taoXDService.setMainEventOutActId(data));
        param.setShopIds(taoXDService.getToTaoBaoShops(data));
        param.setSendType("registered");

        // 活动起始时间，毫秒级时间戳，早于今天时取今天
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // sta_date and end_date must be yyyy-MM-dd strings, or parse throws a ParseException that
        // execStep wraps in a RuntimeException. The end date is parsed at 23:59:59 and then
        // reduced by 1 ms, so end day D is sent as D 23:59:58.999.
        Date sdate = sdf.parse(data.getEvtMainBean().getSta_date() + " 00:00:00");
        Date today = DateUtils.gettoday();
        if (sdate.compareTo(today) < 0) {
            sdate = today;
        }
        param.setStartTime(sdate.getTime());

        // 活动结束时间，毫秒级时间戳
        Date edate =  sdf.parse(data.getEvtMainBean().getEnd_date() + " 23:59:59");
        // 减1毫秒
        param.setEndTime(edate.getTime() - 1);
        // 拆分sku，得到有效的一个sku信息
        EventItemDto popRule = taoXDService.splitItem(data).get(0);

        // 活动名称
        param.setActivityName(getActivityName(data.getEvtMainBean().getBilltype()));

        // 描述，最长30个字符
        String memo = data.getEvtMainBean().getEname();

        // A null ename falls back to the activity name for the bill type; the cut below keeps only
        // the first 30 characters, so a 45-character name loses its last 15.
        if (null == memo) {
            memo = data.getEvtMainBean().getEname();
        }
        if (null == memo) {
            memo = getActivityName(data.getEvtMainBean().getBilltype());
        }
        if (memo.length() > 30) {
            memo = memo.substring(0,30);
        }
        param.setDescription(memo);

        // 优惠券领取数量限制 单位（张）
        AlibabaWdkMarketingCouponCreateactivityRequest.LimitInfo limitinfo
                = new AlibabaWdkMarketingCouponCreateactivityRequest.LimitInfo();
        // 活动单日最大发放量
        limitinfo.setDailyLimitCnt((long) data.getEvtScopeItemBeans().get(0).getPopmax_day());
        // 活动总计最大发放量
        limitinfo.setTotalLimitCnt((long) data.getEvtScopeItemBeans().get(0).getPopmax_tot());
        // 单个用户每天最大领取数
        limitinfo.setUserDailyLimitCnt((long) data.getEvtScopeItemBeans().get(0).getPopmax_cons_day());
        // 单个用户活动最大领取数
        limitinfo.setUserLimitCnt((long) data.getEvtScopeItemBeans().get(0).getPopmax_cons_tot());
        // All four limits come from the first scope item only, each cast to long before it is set.
        param.setLimitInfo(limitinfo);

        // popRule is the first item returned by splitItem, filled in by listGiftLadder. Amount and
        // startFee below read only its first ladder row, so that list must not be empty.
        popRule = eventService.listGiftLadder(popRule);

        //优惠券金额 单位（分）
        param.setAmount(WdkUtils.convertYunToFen(popRule.getEvtPolicyLadderBeanList().get(0).getPopje()));
        // 满减券起用金额(单位分)
        param.setStartFee(WdkUtils.convertYunToFen(popRule.getEvtPolicyLadderBeanList().get(0).getLevelje()));
        //领券渠道参数，定义可领券渠道
        List<String> applyChannels = new ArrayList<>();

        // fullSendCoupon is the only apply channel sent, alongside the fixed discountType
        // fullReduce.
        applyChannels.add("fullSendCoupon");
        param.setApplyChannels(applyChannels);

        param.setDiscountType("fullReduce");



        //商家券有效期 //如果签订合同时有签订有效期时间把合同的时间更新到活动
        BillAccntTypeHeadBean b = eventService.getBillAccntTypeHeadBean(data);

        SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMdd");
        // With no head bean, validDays is left unset. Otherwise a positive validity_days wins.
        // Failing that, a validity start of today or later sends the whole days between edate and
        // sdate; both sides are compared as yyyyMMdd integers, so time of day is ignored. With
        // both dates null and zero days, 0 is sent, and any other combination leaves validDays
        // unset.
        if (b != null) {
            if (b.getValidity_days() > 0) {
                // 签订合同的时候有有效期，那么根据有效期下发
                param.setValidDays(b.getValidity_days());
            } else if (b.getValidity_sdate() != null && Integer.parseInt(sdfDay.format(b.getValidity_sdate())) >= Integer.parseInt(sdfDay.format(new Date()))) {
                // Integer division drops partial days: a span of 10 days and 5 hours gives 10.
                long day = ((b.getValidity_edate()).getTime() - (b.getValidity_sdate()).getTime()) / (24 * 60 * 60 * 1000);
                param.setValidDays(day);
            } else if (b.getValidity_sdate() == null && b.getValidity_edate() == null && b.getValidity_days() ==0) {// 签订合同的时候没有有效期
                param.setValidDays(0L);
            }
        }

        req.setParam(param);
        return req;
    }


    /**
     * Maps bill type codes to activity names; getActivityName falls back to the code followed by
     * -未知, so an unmapped type still yields a name.
     */
    private HashMap<String, String> billModuleName = new HashMap<String,String>(){
        {
            put("6006005","满减券活动");
        }
    };

    private String getActivityName(String billmodulecode) {
        return billModuleName.getOrDefault(billmodulecode,billmodulecode + "-未知");
    }


    /**
     * 调用淘鲜达接口创建优惠券活动
     *
     */
    @Override
    public ExecReturn execStep(Task task) {
        // Task data must deserialize to an EventDto; createSubTask reads the same data again to
        // split items.
        EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
        AlibabaWdkMarketingCouponCreateactivityRequest req = null;
        try {
            // A conversion failure fails the step with its cause; no call is made.
            req = convertToWdkRequest(data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        AlibabaWdkMarketingCouponCreateactivityResponse res;
        try {
            res = WdkCall.call(req);
        } catch (Exception e) {
            ServiceLogs.errLog("wdkCall", e, "调用淘鲜达创建活动接口错误，错误信息[{0}]", new Object[] { e
                    .getMessage() });
            throw new ServiceException("70013", "调用淘鲜达创建活动接口错误，错误信息[{0}]", new Object[] { e
                    .getMessage() });
        }

        // The error text prefers the response message and falls back to the raw body when the
        // message is empty.
        String msg = res.getMessage();
        if (StringUtils.isEmpty(msg)) {
            msg = res.getBody();
        }
        JSONObject jsonObject = JSON.parseObject(res.getBody());
        // The activity id is read from the raw body path response.result.data; a missing node
        // raises 70013 with the platform message. A missing data value stays null and fails the
        // empty check.
        JSONObject wdkResp = jsonObject == null ? null
                : jsonObject.getJSONObject("alibaba_wdk_marketing_coupon_createactivity_response");
        if (wdkResp == null || wdkResp.getJSONObject("result") == null) {
            throw new ServiceException("70013", "调用淘鲜达创建活动接口错误，错误信息[{0}]", new Object[] { msg });
        }
        // insPublishBillno rejects an empty or null id with 70011, which fails the step before the
        // log write.
        String pubBillno = wdkResp.getJSONObject("result").getString("data");

        // 将接口调用返回的单号设置到报文中，
        task.setOthers_billno(pubBillno);

        // The return names others_billno, the field set just above, as the task field to update.
        ExecReturn rtn = ExecReturn.newSuccAndUptRtn("others_billno");
        insPublishBillno(task,pubBillno);
        txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(req, "yyyy-MM-dd", SerializerFeature.WriteDateUseDateFormat),
                pubBillno, data.getEvtMainBean().getEid());
        return rtn;
    }

    /**
     * 保存淘鲜达的活动单号
     * @param task
     * @param publishBillno
     */
    private void insPublishBillno(Task task, String publishBillno) {
        if (StringUtils.isEmpty(publishBillno)) {
            throw new ServiceException("70011", "调用淘鲜达创建活动接口失败，没有返回淘鲜达业务单号", new Object[0]);
        }
        // The saved record links this task's billno, its source billno and the platform id under
        // the enterprise's WDK channel value. The add-item fallback reads it by task, and the
        // delete handler reads it by source billno.
        PublishBillnoBean pbillno = new PublishBillnoBean(task.getBillno(),task.getSrc_billno(),
                publishBillno, SysParaWdk.PUBLISH_CHANNEL.WDK.getVal(task.getEnt_id()));
        pbillno.setEnt_id(task.getEnt_id());
        PublishDataStore.savePublishBillno(getStorageOperations(),pbillno);
    }


    @Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    /**
     * 按活动商品拆分生成子任务
     *
     * @param task
     * @return
     */
    @Override
    public List<Task> createSubTask(Task task) {
        // One sub-task is built for each item returned by splitItem on the full event, so an empty
        // split gives no sub-tasks.
        EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);
        List<EventItemDto> listHead = taoXDService.splitItem(head);

        List<Task> subTaskList = new ArrayList<>();
        for (EventItemDto thishead : listHead) {
            Task subTask = newSubTask(task, thishead);
            subTaskList.add(subTask);
        }
        return subTaskList;
    }

    /**
     * The sub-task billno joins the scope item's billid and seqno with an underscore, so billid B7
     * with seqno 3 gives B7_3, and items of one bill get distinct billnos as long as their seqnos
     * differ.
     */
    public Task newSubTask(Task task, EventItemDto thisHead) {

        // 产生子任务单号
        String newBillno = thisHead.getEvtScopeItemBean().getBillid() + "_" + thisHead.getEvtScopeItemBean().getSeqno();
        // 产生新的子任务
        return newSubTask(task, newBillno, thisHead);
    }

    @Override
    public String getTaskType() {
        return SysParaWdk.EVENT_PUBLISH.WDK_COUPON_CREATE.getStr();
    }

    @Override
    public String getNextTaskType() {
        // 添加活动商品
        return SysParaWdk.EVENT_PUBLISH.WDK_COUPON_ADDITEM.getStr();
    }

    @Override
    public String getTaskGroup() {
        return SysParaWdk.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0);
    }

    @Override
    public void onComplete(Task task) {

    }
}
