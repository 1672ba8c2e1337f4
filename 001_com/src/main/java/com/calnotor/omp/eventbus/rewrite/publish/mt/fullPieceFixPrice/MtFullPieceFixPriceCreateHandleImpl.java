/*
 * Runs the create step for an MT full-piece fixed-price activity. It turns the task's JSON data
 * into an EventDto, has mtService build the request, and posts it through MtCall to
 * /act/item/bundles/save. The item_id of the first success_msg entry becomes the channel bill
 * number: it is set on the task, returned with the raw response, saved as a publish-billno record
 * and logged through txdTestService. Any exception in this sequence ends as ServiceException
 * 70013. The other TaskExecuter methods make this a leaf step, with no sub-tasks and no next task
 * type.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.fullPieceFixPrice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.eventbus.publish.PublishBillnoBean;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtFullPieceFixPrice;
import com.calnotor.omp.eventbus.rewrite.service.IMtService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.MtCall;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaMt;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * @Description 创建任务
 */
@Component("mt.fullPieceFixPrice.create")
public class MtFullPieceFixPriceCreateHandleImpl extends BaseController implements TaskExecuter {

    @Autowired
    ITxdTestService txdTestService;

    @Autowired
    IMtService mtService;

    @Override
    public ExecReturn execStep(Task task) {
        // 将变执任务数据转换为对应的实体类
        EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
        // rtn is only assigned inside the try and the catch always throws, so reaching the return
        // means every step of the try succeeded.
        ExecReturn rtn;
        try {
            // 根据obj，设计mt促销入参，并调用美团创建活动接口
            MtFullPieceFixPrice mtNthPieceSpecialPrice = mtService.setMnDto(data);
            JSONObject jsonObject = MtCall.call(mtNthPieceSpecialPrice, "/act/item/bundles/save");
            // Only the first success_msg entry is read; a missing or empty success_msg array
            // throws here and is reported as 70013.
            String pubBillno = String.valueOf(jsonObject.getJSONArray("success_msg").getJSONObject(0).getLong("item_id"));
            // The bill number is set on the task before the return is built, so the
            // "others_billno" named on the next line already holds it.
            task.setOthers_billno(pubBillno);
            rtn = ExecReturn.newSuccAndUptRtn("others_billno");
            rtn.setResult(jsonObject);
            // This runs after the remote save has returned, so a storage failure here still ends
            // in 70013 even though the remote call already went through.
            insPublishBillno(task, jsonObject);
            // Dates in the request are serialized as yyyy-MM-dd, and the record is keyed by the
            // bill number and the event id.
            txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(mtNthPieceSpecialPrice, "yyyy-MM-dd", SerializerFeature.WriteDateUseDateFormat), pubBillno, data.getEvtMainBean().getEid());
        } catch (Exception e) {
            e.printStackTrace();
            // The full exception goes only to the "wdkCall" log; the thrown ServiceException
            // carries just its message text.
            ServiceLogs.errLog("wdkCall", e, "调用美团创建活动接口错误，错误信息[{0}]", new Object[]{e.getMessage()});
            throw new ServiceException("70013", "调用美团创建活动接口错误，错误信息[{0}]", new Object[]{e.getMessage()});
        }

        return rtn;
    }

    /**
     * Links the task's billno and src_billno to the returned item id and the MT channel value for
     * the task's enterprise, then saves that link through the controller's storage operations.
     */
    private void insPublishBillno(Task task, JSONObject jsonObject) {
        // A missing item_id stays null, so the empty check below rejects it.
        String publishBillno = Objects.toString(jsonObject.getJSONArray("success_msg").getJSONObject(0).getLong("item_id"), null);
        if (StringUtils.isEmpty(publishBillno)) {
            throw new ServiceException("70011", "调用美团创建活动接口失败，没有返回美团业务单号", new Object[0]);
        }

        PublishBillnoBean pbillno = new PublishBillnoBean(task.getBillno(), task.getSrc_billno(), publishBillno, SysParaMt.PUBLISH_CHANNEL.MT.getVal(task.getEnt_id()));
        pbillno.setEnt_id(task.getEnt_id());
        PublishDataStore.savePublishBillno(getStorageOperations(), pbillno);
    }




    @Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    @Override
    public List<Task> createSubTask(Task task) {
        return new ArrayList<>();
    }

    /**
     * The sub-task bill number is the scope item's billid and seqno joined by "_", so billid B1
     * and seqno 3 give B1_3.
     */
    public Task newSubTask(Task task, EventDto head, EventItemDto thisHead) {
        String newBillno = thisHead.getEvtScopeItemBean().getBillid() + "_" + thisHead.getEvtScopeItemBean().getSeqno();
        return newSubTask(task, newBillno, head);
    }

    public String getTaskType() {
        return SysParaMt.EVENT_PUBLISH.MT_FULLPIECEFIXPRICE_CREATE.getStr();
    }

    @Override
    public String getNextTaskType() {
        return null;
    }

    /**
     * Passes 0L rather than a task's enterprise id, so every enterprise gets the same group.
     */
    @Override
    public String getTaskGroup() {
        return SysParaMt.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
    }

    @Override
    public void onComplete(Task task) {
    }
}
