/*
 * Runs the task step that adds one activity item, identified by its goods code, to a coupon
 * activity already created on the WDK marketing platform. execStep reads an EventItemDto from the
 * task data and builds the add-item request with convertToWdkRequest. It sends the request through
 * WdkCall, saves the request and raw body through txdTestService, and turns a missing or
 * unsuccessful result into a ServiceException. The platform activity id comes from the task's
 * others_billno or, when that is empty, from the publish billno saved in PublishDataStore. The
 * handler creates no sub-tasks and returns no next task type, so it ends its chain.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.coupon;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.publish.wdk.WdkCall;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.service.ITaoXDService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaWdk;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;
import com.taobao.api.request.AlibabaWdkMarketingCouponAdditemRequest;
import com.taobao.api.response.AlibabaWdkMarketingCouponAdditemResponse;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Registered under this bean name; getTaskType and getTaskGroup tell the task flow which tasks it
 * executes.
 */
@Component("wdk.event.coupon.additem")
public class WdkEventCouponAddItemHandleImpl extends BaseController implements TaskExecuter {

    @Autowired
    ITxdTestService txdTestService;

    @Autowired
    ITaoXDService taoXDService;

    @Autowired
    IEventService eventService;

    /**
     * 活动商品数据转换成wdk请求参数
     *
     * @param task
     * @param data
     * @return
     */
    private AlibabaWdkMarketingCouponAdditemRequest convertToWdkRequest(Task task, EvtScopeItemBean data) {

        AlibabaWdkMarketingCouponAdditemRequest req = new AlibabaWdkMarketingCouponAdditemRequest();

        // param0 carries a single SKU, whose code is the scope item's goods_code.
        AlibabaWdkMarketingCouponAdditemRequest.ItemCouponSku sku = new AlibabaWdkMarketingCouponAdditemRequest.ItemCouponSku();
        sku.setSkuCode(data.getGoods_code());
        req.setParam0(sku);


        AlibabaWdkMarketingCouponAdditemRequest.CommonActivityParam actParam
                = new AlibabaWdkMarketingCouponAdditemRequest.CommonActivityParam();
        // outActId is this task's own billno, while activityId is the numeric id the platform
        // returned when the activity was created; getPublishBillno throws 70010 if that id cannot
        // be found.
        actParam.setOutActId(task.getBillno());
        actParam.setActivityId(getPublishBillno(task));

        req.setParam1(actParam);
        return req;
    }

    /**
     * 获取淘鲜达活动单号，任务中没有时从已保存的下发单号中查找
     *
     * @param task 任务信息
     * @return 淘鲜达活动单号
     */
    private Long getPublishBillno(Task task) {
        String val = task.getOthers_billno();
        if (StringUtils.isEmpty(val)) {
            // Fallback for tasks whose data lacks others_billno: look up the billno saved for this
            // task, using the storage operations inherited from BaseController.
            val = PublishDataStore.getPublishBillno(getStorageOperations(),task);
        }
        if (StringUtils.isEmpty(val)) {
            throw new ServiceException("70010", "获取[{0}]淘鲜达活动单号错误,请检查", new Object[] {task.getBillno()});
        }
        // A non-numeric value makes Long.valueOf throw NumberFormatException rather than the 70010
        // error.
        return Long.valueOf(val);
    }

    /**
     * 调用淘鲜达接口给优惠券活动添加商品
     */
    @Override
    public ExecReturn execStep(Task task) {
        // Task data must deserialize to an EventItemDto that carries both the scope item and the
        // main bean; the main bean's eid keys the log saved below.
        EventItemDto data = JSONObject.toJavaObject(task.getData(), EventItemDto.class);

        EvtScopeItemBean evtScopeItemBean = data.getEvtScopeItemBean();

        AlibabaWdkMarketingCouponAdditemRequest req = convertToWdkRequest(task,evtScopeItemBean);

        AlibabaWdkMarketingCouponAdditemResponse res = null;
        try {
            res = WdkCall.call(req);
            System.out.println("调用淘鲜达添加活动商品"+res.getBody());
        } catch (Exception e) {
            e.printStackTrace();
            // Any transport or client failure is logged and rethrown as 70013 with the original
            // message, so the step fails before anything is saved through txdTestService.
            ServiceLogs.errLog("wdkCall", e, "调用淘鲜达添加活动商品接口错误，错误信息[{0}]", new Object[] { e
                    .getMessage() });
            throw new ServiceException("70013", "调用淘鲜达添加活动商品接口错误，错误信息[{0}]", new Object[] { e
                    .getMessage() });
        }
        //保存接口请求的返回日志
        txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(req, "yyyy-MM-dd", SerializerFeature.WriteDateUseDateFormat),
                String.valueOf(res.getBody()), data.getEvtMainBean().getEid());

        // Success is judged only from the result object: a null result gives 70011, and success
        // false gives 70012 with the platform error code and message.
        AlibabaWdkMarketingCouponAdditemResponse.MarketResult mktRes = res.getResult();
        if (null == mktRes) {
            throw new ServiceException("70011", "调用淘鲜达添加活动商品接口失败，没有返回数据", new Object[0]);
        }
        if (!mktRes.getSuccess()) {
            ServiceLogs.errLog("wdkCall", null, "调用淘鲜达添加活动商品接口错误，错误码[{0}],错误信息[{1}]"
                    , new Object[] {mktRes.getErrorCode(), mktRes.getMessage() });
            throw new ServiceException("70012", "调用淘鲜达添加活动商品接口错误，错误码[{0}],错误信息[{1}]"
                    , new Object[] {mktRes.getErrorCode(), mktRes.getMessage() });
        }

        // Plain success, with no task fields marked for update.
        return ExecReturn.newSimpleSuccRtn();
    }

    @Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    @Override
    public List<Task> createSubTask(Task task) {
        // An empty list means this step spawns no further tasks.
        return new ArrayList<>();
    }

    @Override
    public String getTaskType() {
        return SysParaWdk.EVENT_PUBLISH.WDK_COUPON_ADDITEM.getStr();
    }

    @Override
    public String getNextTaskType() {
        return null;
    }

    @Override
    public String getTaskGroup() {
        return SysParaWdk.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0);
    }

    @Override
    public void onComplete(Task task) {

    }
}
