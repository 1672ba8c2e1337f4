/*
 * Turns one per-item event task into a remote full-range activity and records the returned
 * activity id. execStep deserializes the task data into an EventDto and has mtService build the
 * request body. It posts the body through MtCall to the batchsave path and reads item_id from the
 * first success_msg entry. That id is stored on the task as others_billno and as a
 * PublishBillnoBean row, which the delete handler later looks up. This is the last step:
 * getNextTaskType returns null and createSubTask returns an empty list.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.fullRange;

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
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtFullRange;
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

@Component("mt.fullRange.create")
public class MtFullRangeCreateHandleImpl extends BaseController implements TaskExecuter {

    @Autowired
    ITxdTestService txdTestService;

    @Autowired
    IMtService mtService;

    @Override
    public ExecReturn execStep(Task task) {
        // The conversion runs before the try block, so a failure here is not logged or wrapped as
        // error 70013.
        EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);

        try {
            MtFullRange mtFullRange = mtService.setFullRange(data);

            // 调用美团接口，获取返回数据
            JSONObject jsonObject = MtCall.call(mtFullRange, "/act/markup/repurchase/batchsave");

            // 美团单号取自 success_msg[0].item_id
            String pubBillno = String.valueOf(jsonObject.getJSONArray("success_msg").getJSONObject(0).getLong("item_id"));
            // If success_msg is missing or empty the chained lookup throws; if item_id is absent
            // getLong yields null and String.valueOf gives the text "null", which insPublishBillno
            // then rejects.
            task.setOthers_billno(pubBillno);
            // Names the others_billno field just set on the task, and the raw response is attached
            // as the step result.
            ExecReturn rtn = ExecReturn.newSuccAndUptRtn("others_billno");
            rtn.setResult(jsonObject);

            // Runs before the test record is saved, so a missing id aborts the step with nothing
            // written to that store.
            insPublishBillno(task, jsonObject);

            // Dates in the request are written as yyyy-MM-dd, and the record is keyed by the
            // remote id and the event's eid.
            txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(mtFullRange, "yyyy-MM-dd",
                    SerializerFeature.WriteDateUseDateFormat), pubBillno, data.getEvtMainBean().getEid());

            return rtn;
        } catch (Exception e) {
            // Every exception in the try block ends here, including the 70011 thrown by
            // insPublishBillno, so callers always see code 70013 with the original message.
            e.printStackTrace();
            ServiceLogs.errLog("wdkCall", e, "调用美团创建活动接口错误，错误信息[{0}]",
                    new Object[] { e.getMessage() });
            throw new ServiceException("70013", "调用美团创建活动接口错误，错误信息[{0}]",
                    new Object[] { e.getMessage() });
        }
    }

    /**
     * Objects.toString with a null default keeps a missing item_id as null, so isEmpty catches it.
     * The row links task billno and source billno to the remote id, tagged with this enterprise's
     * channel value, and is saved through the inherited storage operations.
     */
    private void insPublishBillno(Task task, JSONObject jsonObject) {
        // 美团业务单号取自 data.data
        String publishBillno = Objects.toString(jsonObject.getJSONArray("success_msg").getJSONObject(0).getLong("item_id"), null);
        if (StringUtils.isEmpty(publishBillno)) {
            throw new ServiceException("70011", "调用美团创建活动接口失败，没有返回美团业务单号", new Object[0]);
        }
        PublishBillnoBean pbillno = new PublishBillnoBean(task.getBillno(), task.getSrc_billno(), publishBillno,
                SysParaMt.PUBLISH_CHANNEL.MT.getVal(task.getEnt_id()));
        pbillno.setEnt_id(task.getEnt_id());
        PublishDataStore.savePublishBillno(this.getStorageOperations(), pbillno);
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
     * Builds a child billno as billid + "_" + seqno from the item's scope bean, e.g. billid B100
     * and seqno 42 give "B100_42".
     */
    public Task newSubTask(Task task, EventDto head, EventItemDto thisHead) {
        String newBillno = thisHead.getEvtScopeItemBean().getBillid() + "_"
                + thisHead.getEvtScopeItemBean().getSeqno();
        return newSubTask(task, newBillno, head);
    }

    @Override
    public String getTaskType() {
        return SysParaMt.EVENT_PUBLISH.MT_FULLRANGE_CREATE.getStr();
    }

    @Override
    public String getNextTaskType() {
        return null;
    }

    @Override
    public String getTaskGroup() {
        // Same group as the split handler, looked up with enterprise id 0.
        return SysParaMt.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0l);
    }

    @Override
    public void onComplete(Task task) {
    }
}
