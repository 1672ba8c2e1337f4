/*
 * Creates a full-reduction activity on the remote service for one event and records the bill
 * number the service returns. execStep builds one fullRebate info object for each of four platform
 * names and sends all of them in a single remote call. It then stores the returned number on the
 * task as others_billno, saves it as a publish bill number for the task's enterprise, and saves
 * the request list as a test record. The step after this one is the send-item task.
 */
package com.calnotor.omp.eventbus.rewrite.publish.sdg.fullQuotaCut;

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
import com.calnotor.omp.eventbus.rewrite.dto.sdg.SdgBaseArgsDto;
import com.calnotor.omp.eventbus.rewrite.dto.sdg.SdgFullRebateProInfo;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.service.ISdgService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.SdgCall;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaSdg;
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
 * @Descrpiton 闪电购满减折扣新增
 **/
@Component(value = "sdg.fullQuotaCut.create")
public class SdgFullQuotaCutCreateHandleImpl extends BaseController implements TaskExecuter {

    @Autowired
    ITxdTestService txdTestService;
    @Autowired
    ISdgService sdgService;
    @Autowired
    IEventService eventService;

    @Override
    public ExecReturn execStep(Task task) {
        EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
        try {
            // Each platform name yields its own info object, and all of them go into the one
            // request below.
            String[] platforms = {"jingdong", "meituan", "ebai", "personalApp"};
            List<SdgBaseArgsDto> list = new ArrayList<>();
            for (String p : platforms) {
                // The service is asked for a SdgFullRebateProInfo instance, so the cast matches
                // the class passed in.
                SdgFullRebateProInfo info = (SdgFullRebateProInfo) sdgService.createSdgBaseInfoDto(data, SdgFullRebateProInfo.class, p);
                info = sdgService.setFullRebate(info, data);
                list.add(info);
            }
            JSONObject jsonObject = SdgCall.call(list, "market.common.activity.fullact.add");
            // If the nested data.data value is absent, String.valueOf gives the text "null" here;
            // insPublishBillno then rejects the empty value before anything is saved.
            String pubBillno = String.valueOf(jsonObject.getJSONObject("data").getLong("data"));
            task.setOthers_billno(pubBillno);
            // The return names others_billno, the task field set on the line above.
            ExecReturn rtn = ExecReturn.newSuccAndUptRtn("others_billno");
            rtn.setResult(jsonObject);
            // This runs after others_billno is set on the task, and it can still throw when the
            // service returned no number.
            insPublishBillno(task, jsonObject);
            // Dates in the list are written as yyyy-MM-dd, and the record is keyed by the new bill
            // number and the event's eid.
            txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(list, "yyyy-MM-dd", SerializerFeature.WriteDateUseDateFormat), pubBillno, data.getEvtMainBean().getEid());
            return rtn;
        } catch (Exception e) {
            e.printStackTrace();
            ServiceLogs.errLog("wdkCall", e,
                    "调用闪电购创建活动接口错误，错误信息[{0}]", e.getMessage());
            throw new ServiceException("70013",
                    "调用闪电购创建活动接口错误，错误信息[{0}]", e.getMessage());
        }
    }

    private void insPublishBillno(Task task, JSONObject jsonObject) {
        // Objects.toString with a null default turns a missing number into null, so the emptiness
        // check below catches it.
        String publishBillno = Objects.toString(jsonObject.getJSONObject("data").getLong("data"), null);
        if (StringUtils.isEmpty(publishBillno)) {
            throw new ServiceException("70011", "调用闪电购创建活动接口失败，没有返回闪电购业务单号");
        }
        PublishBillnoBean pbillno = new PublishBillnoBean(task.getBillno(), task.getSrc_billno(), publishBillno,
                SysParaSdg.PUBLISH_CHANNEL.SDG.getVal(task.getEnt_id()));
        pbillno.setEnt_id(task.getEnt_id());
        PublishDataStore.savePublishBillno(getStorageOperations(), pbillno);
    }

    @Override
    public Object getTaskDataByTaskInfo(Task task) {

        return null;
    }

    @Override
    public List<Task> createSubTask(Task task) {

        EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);
        List<EventItemDto> listHead = sdgService.splitItem(head);

        List<Task> subTaskList = new ArrayList<>();
        for (EventItemDto thishead : listHead) {
            Task subTask = newSubTask(task, head, thishead);
            subTaskList.add(subTask);
            return subTaskList;
        }
        return null;
    }

    /**
     * The sub-task bill number is the scope item's billid and seqno joined by an underscore, so
     * billid B1 and seqno 3 give "B1_3".
     */
    public Task newSubTask(Task task, EventDto head, EventItemDto thisHead) {
        String newBillno = thisHead.getEvtScopeItemBean().getBillid() + "_" + thisHead.getEvtScopeItemBean().getSeqno();
        return newSubTask(task, newBillno, head);
    }

    @Override
    public String getTaskType() {
        return SysParaSdg.EVENT_PUBLISH.SDG_FULLQUOTASTAIRSCUT_CREATE.getStr();
    }

    @Override
    public String getNextTaskType() {
        return SysParaSdg.EVENT_PUBLISH.SDG_FULLQUOTASTAIRSCUT_SEND_ITEM.getStr();
    }

    @Override
    public String getTaskGroup() {
        return SysParaSdg.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
    }

    @Override
    public void onComplete(Task task) {

    }
}
