/*
 * Runs the create step of the MT full-quota-cut flow, the task type that the split handler names
 * as its next step. execStep turns the task data into an EventDto, has mtService build a
 * MtFullQuotaCut request and posts it through MtCall to the batch-save endpoint. From the reply it
 * takes the item_id of the first success_msg entry as the channel bill number. It stores that
 * number on the task and in a PublishBillnoBean record, then saves the request as JSON through
 * txdTestService. Any failure is logged and rethrown as ServiceException 70013. This step creates
 * no sub tasks and has no next task type.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.fullQuotaCut;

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
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtFullQuotaCut;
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

@Component("mt.fullQuotaCut.create")
public class MtFullQuotaCutCreateHandleImpl extends BaseController implements TaskExecuter {

    @Autowired
    ITxdTestService txdTestService;
    @Autowired
    IMtService mtService;

    @Override
    public ExecReturn execStep(Task task) {
        EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
        //调取美团创建活动接口
        try {
            //设置活动商品等信息
            MtFullQuotaCut mtFullQuotaCut = mtService.setFullQuotaCut(data);
            JSONObject jsonObject = MtCall.call(mtFullQuotaCut, "/act/full/discount/batchsave");
            // Only the first success_msg entry is read; if the array or its first entry is
            // missing, this throws and ends in the catch below.
            String pubBillno = String.valueOf(jsonObject.getJSONArray("success_msg").getJSONObject(0).getLong("item_id"));
            // The number is set on the task before the success result is built, so the
            // others_billno field named on the next line already holds it.
            task.setOthers_billno(pubBillno);
            ExecReturn rtn = ExecReturn.newSuccAndUptRtn("others_billno");
            rtn.setResult(jsonObject);
            //保存美团返回参数
            insPublishBillno(task, jsonObject);
            // Dates in the saved request are written as yyyy-MM-dd; the record is keyed by the
            // channel bill number and the event's eid.
            txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(mtFullQuotaCut, "yyyy-MM-dd", SerializerFeature.WriteDateUseDateFormat), pubBillno, data.getEvtMainBean().getEid());
            return rtn;
        } catch (Exception e) {
            e.printStackTrace();
            // A ServiceException from insPublishBillno, such as 70011, is also caught here and
            // reaches the caller wrapped as 70013 with its message.
            ServiceLogs.errLog("wdkCall", e, "调用美团创建活动接口错误，错误信息[{0}]", e.getMessage());
            throw new ServiceException("70013", "调用美团创建活动接口错误，错误信息[{0}]", e.getMessage());
        }
    }
    /**
     * 插入美团返回参数
     *
     */
    private void insPublishBillno(Task task, JSONObject jsonObject) {
        // A missing item_id stays null, so the empty check below rejects it.
        String publishBillno = Objects.toString(jsonObject.getJSONArray("success_msg").getJSONObject(0).getLong("item_id"), null);
        if (StringUtils.isEmpty(publishBillno))
            throw new ServiceException("70011", "调用美团创建活动接口失败，没有返回美团业务单号");
        // Links the task's billno and source billno to the channel bill number, with the MT
        // channel value looked up for the task's enterprise.
        PublishBillnoBean pbillno = new PublishBillnoBean(task.getBillno(), task.getSrc_billno(), publishBillno,
                SysParaMt.PUBLISH_CHANNEL.MT.getVal(task.getEnt_id()));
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

    public Task newSubTask(Task task, EventDto head, EventItemDto thisHead) {
        // For example billid "B1" and seqno 3 give the sub-task billno "B1_3".
        String newBillno = thisHead.getEvtScopeItemBean().getBillid() + "_" + thisHead.getEvtScopeItemBean().getSeqno();
        return newSubTask(task, newBillno, head);
    }

    @Override
    public String getTaskType() {
        return SysParaMt.EVENT_PUBLISH.MT_FULLQUOTASTAIRSCUT_CREATE.getStr();
    }

    @Override
    public String getNextTaskType() {
        return null;
    }

    @Override
    public String getTaskGroup() {
        // The group is looked up with key 0 rather than with an enterprise id.
        return SysParaMt.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0l);
    }

    @Override
    public void onComplete(Task task) {

    }
}
