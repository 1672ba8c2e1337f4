/*
 * Builds and sends one Duodian package fixed price activity from an event bill held in a task's
 * data. execStep turns the task JSON into an EventDto, lets IDuodianService build base info, and
 * walks the split scope items. The first item sets the channel, and each item adds its goods code,
 * its poplsj to a running package price, and a package ware with its quantity. The summed price is
 * converted with WdkUtils.convertYunToFen and the info is sent with a fresh trace id through
 * DuoDianCall.call. The returned activity code is then stored against the task.
 */
package com.calnotor.omp.eventbus.rewrite.publish.duoDian.suitFixPrice;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.DuodianRequestDto;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.RewardWareInfo;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.SuitFixPriceProInfo;
import com.calnotor.omp.eventbus.rewrite.service.IDuodianService;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.DuoDianCall;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaDuoDian;
import com.calnotor.omp.eventbus.rewrite.utils.WdkUtils;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 多点套餐活动创建任务
 */
@Component("duodian.suitFixPrice.create")
public class SuitFixPriceCreateHandleImpl extends BaseController implements TaskExecuter {

    @Autowired
    ITxdTestService txdTestService;
    @Autowired
    IDuodianService duodianService;
    @Autowired
    IEventService eventService;

    @Override
    public ExecReturn execStep(Task task) {
        //从task.data中获取请求报文
        EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
        // Any exception from building, sending or storing is logged and rethrown as
        // ServiceException code 70013.
        try {
            SuitFixPriceProInfo info = (SuitFixPriceProInfo) duodianService.createDuodianBaseInfoDto(data, SuitFixPriceProInfo.class);
            DuodianRequestDto request = new DuodianRequestDto();
            request.setTraceId(UniqueID.getUniqueID() + "");
            List<String> joinMaterialCodes = new ArrayList<String>();
            List<SuitFixPriceProInfo> listInfo = new ArrayList<>();
            SuitFixPriceProInfo suitFixPriceProInfo = null;
            List<EventItemDto> listHead = eventService.splitItem(data);
            // Accumulates the package price over all items before any conversion; e.g. items with
            // poplsj 12.5 and 7.5 give 20.0.
            double poplsj = 0;
            List<RewardWareInfo> suitWares = new ArrayList<>();
            for (EventItemDto thishead : listHead) {
                EvtScopeItemBean item = thishead.getEvtScopeItemBean();
                thishead = eventService.listGiftLadder(thishead);
                // setChannel runs only for the first item; its result is the object that receives
                // the price, wares and goods codes below.
                if(suitFixPriceProInfo==null) {
                    suitFixPriceProInfo = (SuitFixPriceProInfo) duodianService.setChannel(item, data, info);
                }
                /**
                 * 设置参与商品
                 */
                joinMaterialCodes.add(item.getGoods_code());
                /**
                 * 累计套餐固定价格
                 */
                poplsj += item.getPoplsj();
                /**
                 * 设置套餐商品
                 */
                RewardWareInfo rewardWareInfo = new RewardWareInfo();
                // Each item becomes one package ware holding its goods code and its condsl cast to
                // long as the quantity, so the wares list matches joinMaterialCodes item for item,
                // in the same order.
                rewardWareInfo.setMaterialCode(item.getGoods_code());
                rewardWareInfo.setQuantity((long) item.getCondsl());
                suitWares.add(rewardWareInfo);
            }
            /**
             * 设置套餐固定价格
             */
            suitFixPriceProInfo.setNewPrice(WdkUtils.convertYunToFen(poplsj));
            /**
             * 设置套餐商品
             */
            suitFixPriceProInfo.setSuitWares(suitWares);
            suitFixPriceProInfo.setJoinMaterialCodes(joinMaterialCodes);
            listInfo.add(suitFixPriceProInfo);
            request.setList(listInfo);
            DuoDianCall.call(request);
            // 存储发布单据与多点活动编码的映射关系
            duodianService.insPublishBillno(task, suitFixPriceProInfo.getProUniqueCode());
        } catch (Exception e) {
            ServiceLogs.errLog("wdkCall", e, "调用多点创建活动接口错误，错误信息[{0}]", e.getMessage());
            throw new ServiceException("70013", "调用多点创建活动接口错误，错误信息[{0}]", e.getMessage());
        }

        return ExecReturn.newSuccAndUptRtn("others_billno");
    }

    @Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    @Override
    public List<Task> createSubTask(Task task) {
        // Returns an empty list, so this executor creates no sub-tasks.
        return new ArrayList<>();
    }

    /**
     * Names a sub-task as billid_seqno from the item's scope bean, e.g. billid 8801 and seqno 3
     * give "8801_3", and delegates to the three-argument newSubTask.
     */
    public Task newSubTask(Task task, EventItemDto thisHead) {
        String newBillno = thisHead.getEvtScopeItemBean().getBillid() + "_" + thisHead.getEvtScopeItemBean().getSeqno();
        return newSubTask(task, newBillno, thisHead);
    }

    @Override
    public String getTaskType() {
        return SysParaDuoDian.EVENT_PUBLISH.DUODIAN_SUITFIXPRICE_CREATE.getStr();
    }

    @Override
    public String getNextTaskType() {
        return null;
    }

    @Override
    public String getTaskGroup() {
        return SysParaDuoDian.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
    }

    @Override
    public void onComplete(Task task) {
    }


}
