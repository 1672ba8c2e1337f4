/*
 * Task executor that adds one discounted SKU to an existing remote activity. execStep decodes the
 * task data into an EventItemDto and builds the add-item request. It then calls WdkCall, stores
 * the request JSON and raw response body through txdTestService, and only after that checks the
 * result. send does the same call without storing anything and without wrapping transport
 * exceptions. The activity id comes from the task's others_billno, or from the publish store when
 * that is empty. This is the last step of its chain: it creates no subtasks and has no next task
 * type.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.discount;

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
import com.calnotor.omp.eventbus.rewrite.service.ITaoXDService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaWdk;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;
import com.taobao.api.request.AlibabaWdkMarketingItemdiscountAdditemRequest;
import com.taobao.api.response.AlibabaWdkMarketingItemdiscountAdditemResponse;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("wdk.discount.senditem")
public class WdkEventDiscountSendItemHandleImpl extends BaseController implements TaskExecuter {
    /**
     * Used only in execStep, to store each serialised request next to the raw response body, keyed
     * by the event's eid.
     */
    @Autowired
    ITxdTestService txdTestService;

    @Autowired
    ITaoXDService taoXDService;

    /**
     * Exceptions from WdkCall propagate unchanged here, unlike in execStep. On success the same
     * task object is returned untouched.
     */
    public Task send(Task task) throws Exception {
        EventItemDto data = JSONObject.toJavaObject(task.getData(), EventItemDto.class);
        AlibabaWdkMarketingItemdiscountAdditemRequest req = convertToWdkRequest(task, data);
        AlibabaWdkMarketingItemdiscountAdditemResponse res = WdkCall.call(req);
        AlibabaWdkMarketingItemdiscountAdditemResponse.MarketResult mktRes = res.getResult();
        // A reply with no result gives code 70011. A result marked unsuccessful is logged and
        // gives code 70012 with the remote error code and message.
        if (null == mktRes) {
            throw new ServiceException("70011" ,"\u8c03\u7528\u6dd8\u9c9c\u8fbe\u521b\u5efa\u6d3b\u52a8\u63a5\u53e3\u5931\u8d25\uff0c\u6ca1\u6709\u8fd4\u56de\u6570\u636e");
        } else if (!mktRes.getSuccess()) {
            ServiceLogs.errLog("wdkCall", null, "\u8c03\u7528\u6dd8\u9c9c\u8fbe\u521b\u5efa\u6d3b\u52a8\u63a5\u53e3\u9519\u8bef\uff0c\u9519\u8bef\u7801[{0}],\u9519\u8bef\u4fe1\u606f[{1}]", mktRes.getErrorCode(), mktRes.getMessage());
            throw new ServiceException("70012" , "\u8c03\u7528\u6dd8\u9c9c\u8fbe\u521b\u5efa\u6d3b\u52a8\u63a5\u53e3\u9519\u8bef\uff0c\u9519\u8bef\u7801[{0}],\u9519\u8bef\u4fe1\u606f[{1}]",
                    mktRes.getErrorCode(), mktRes.getMessage());
        }

        return task;
    }

    /**
     * 将活动商品组装为淘鲜达添加活动商品的请求
     * @param task
     * @return
     */
    private AlibabaWdkMarketingItemdiscountAdditemRequest convertToWdkRequest(Task task , EventItemDto data) {
        EvtScopeItemBean det = data.getEvtScopeItemBean();
        AlibabaWdkMarketingItemdiscountAdditemRequest req = new AlibabaWdkMarketingItemdiscountAdditemRequest();
        AlibabaWdkMarketingItemdiscountAdditemRequest.ItemDiscountSku sku = new AlibabaWdkMarketingItemdiscountAdditemRequest.ItemDiscountSku();
        // The SKU name is derived from the goods code. For example, goods code 6901 produces the
        // name "商品6901".
        sku.setSkuCode(det.getGoods_code());
        sku.setSkuName("商品" + det.getGoods_code());
        // The discount value is computed by taoXDService from the scope item; it is not read
        // directly from a field.
        sku.setValue(taoXDService.getValue(det));
        // Condition number 0 and condition type 2 are fixed constants, the same for every SKU
        // whatever the scope item holds.
        sku.setConditionNum(0L);
        sku.setConditionType(2L);
        AlibabaWdkMarketingItemdiscountAdditemRequest.LimitInfo limit = new AlibabaWdkMarketingItemdiscountAdditemRequest.LimitInfo();
        // The four popmax fields are cast to long and mapped in order to the daily, total,
        // per-user-daily and per-user-total limits.
        limit.setDailyLimitCnt((long)data.getEvtScopeItemBean().getPopmax_day());
        limit.setTotalLimitCnt((long)data.getEvtScopeItemBean().getPopmax_tot());
        limit.setUserDailyLimitCnt((long)data.getEvtScopeItemBean().getPopmax_cons_day());
        limit.setUserLimitCnt((long)data.getEvtScopeItemBean().getPopmax_cons_tot());
        sku.setLimitInfo(limit);
        req.setParam0(sku);
        AlibabaWdkMarketingItemdiscountAdditemRequest.CommonActivityParam  actParam = new AlibabaWdkMarketingItemdiscountAdditemRequest.CommonActivityParam ();
        // The task's own billno is sent as the outside activity id, while activityId holds the
        // published number resolved below.
        actParam.setOutActId(task.getBillno());
        actParam.setActivityId(getPublishBillno(task));
        req.setParam1(actParam);
        return req;
    }

    private Long getPublishBillno(Task task) {
        // others_billno takes priority, and the store is queried only when it is null or empty.
        // For example, an empty others_billno plus a store value of "123" yields 123L.
        String val = task.getOthers_billno();
        if(StringUtils.isEmpty(val)){
            // getStorageOperations is inherited from BaseController.
            val = PublishDataStore.getPublishBillno(getStorageOperations(), task);
        }
        if(StringUtils.isEmpty(val)){
            // When neither source gives a number, the step fails with code 70010, naming the
            // task's billno.
            throw new ServiceException("70010" , "\u83b7\u53d6[{0}]\u6dd8\u9c9c\u8fbe\u6d3b\u52a8\u5355\u53f7\u9519\u8bef,\u8bf7\u68c0\u67e5" , task.getBillno());
        }
        // The resolved value must be numeric, otherwise Long.valueOf throws NumberFormatException.
        return Long.valueOf(val);
    }

    /**
     * 执行子任务
     * @param task
     * @return
     */
    public ExecReturn execStep(Task task) {
        EventItemDto data = JSONObject.toJavaObject(task.getData(), EventItemDto.class);

        AlibabaWdkMarketingItemdiscountAdditemRequest req = convertToWdkRequest(task , data);
        AlibabaWdkMarketingItemdiscountAdditemResponse res = null;
        try {
            // Transport exceptions are printed, logged and wrapped as code 70013, so the task
            // framework sees a ServiceException.
            res = WdkCall.call(req);
        } catch (Exception e) {
            e.printStackTrace();
            ServiceLogs.errLog("wdkCall" , e , "\u8c03\u7528\u6dd8\u9c9c\u8fbe\u6dfb\u52a0\u6d3b\u52a8\u5546\u54c1\u63a5\u53e3\u9519\u8bef\uff0c\u9519\u8bef\u4fe1\u606f[{0}]" , e.getMessage());
            throw new ServiceException( "70013" , "\u8c03\u7528\u6dd8\u9c9c\u8fbe\u6dfb\u52a0\u6d3b\u52a8\u5546\u54c1\u63a5\u53e3\u9519\u8bef\uff0c\u9519\u8bef\u4fe1\u606f[{0}]" , e.getMessage());
        }
        // The request is serialised with dates written as yyyy-MM-dd before it is stored.
        String formatDate = JSON.toJSONStringWithDateFormat(req, "yyyy-MM-dd", SerializerFeature.WriteDateUseDateFormat);
        // The pair is stored before the result is checked, so failed replies are recorded as well.
        txdTestService.saveTxdTestBean(formatDate, String.valueOf(res.getBody()), data.getEvtMainBean().getEid());
        AlibabaWdkMarketingItemdiscountAdditemResponse.MarketResult mktRes = res.getResult();
        if (null == mktRes) {
            throw new ServiceException("70011" ,"\u8c03\u7528\u6dd8\u9c9c\u8fbe\u6dfb\u52a0\u6d3b\u52a8\u5546\u54c1\u63a5\u53e3\u5931\u8d25\uff0c\u6ca1\u6709\u8fd4\u56de\u6570\u636e");
        } else if (!mktRes.getSuccess()) {
            ServiceLogs.errLog("wdkCall", null, "\u8c03\u7528\u6dd8\u9c9c\u8fbe\u6dfb\u52a0\u6d3b\u52a8\u5546\u54c1\u63a5\u53e3\u9519\u8bef\uff0c\u9519\u8bef\u7801[{0}],\u9519\u8bef\u4fe1\u606f[{1}]", mktRes.getErrorCode(), mktRes.getMessage());
            throw new ServiceException("70012" , "\u8c03\u7528\u6dd8\u9c9c\u8fbe\u6dfb\u52a0\u6d3b\u52a8\u5546\u54c1\u63a5\u53e3\u9519\u8bef\uff0c\u9519\u8bef\u7801[{0}],\u9519\u8bef\u4fe1\u606f[{1}]",
                    mktRes.getErrorCode(), mktRes.getMessage());
        }
        // Success is reported only when a result exists and its success flag is true.
        return ExecReturn.newSimpleSuccRtn();
        }

    @Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    public List<Task> createSubTask(Task task) {
        // Always an empty list; this step never fans out.
        return new ArrayList<>();
    }

    @Override
    public String getTaskType() {
        return SysParaWdk.EVENT_PUBLISH.WDK_ITEMDISCOUNT_SEND_ITEM.getStr();
    }

    @Override
    public String getNextTaskType() {
        // A null next type ends the task chain after this step.
        return null;
    }

    @Override
    public String getTaskGroup() {
        return SysParaWdk.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
    }

    @Override
    public void onComplete(Task task) {
    }
}
