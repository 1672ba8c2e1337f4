/*
 * Runs the create step of the JD full-piece fixed-price publish chain. execStep turns the task's
 * event into a platform request, posts it, and stores the returned activity id in two places: on
 * the task as others_billno and in the publish-billno mapping table. The send-item step, named by
 * getNextTaskType, later reads others_billno to attach goods. Any failure inside execStep,
 * including a missing id, surfaces as ServiceException 70013 carrying the cause's message.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.fullPieceFixPrice;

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
import com.calnotor.omp.eventbus.rewrite.dto.jd.JdFullPieceFixPrice;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.service.IJdService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.JdCall;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaJd;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("jd.fullPieceFixPrice.create")
public class JdFullPieceFixPriceCreateHandleImpl extends BaseController implements TaskExecuter {

    @Autowired
    ITxdTestService txdTestService;

    @Autowired
    IJdService jdService;

    @Autowired
    IEventService eventService;

    @Override
    public ExecReturn execStep(Task task) {



        EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);


        try {
            JdFullPieceFixPrice info = jdService.createJdBaseInfoMnDto(data, JdFullPieceFixPrice.class);


            // 适用渠道信息
            EventItemDto eventItemDto = eventService.splitItem(data).get(0);
            // Only the first item from splitItem supplies the scope for the channel list. If the
            // split were empty, get(0) would throw and the catch below would rethrow it as 70013.
            info.setOutActivityStationList(jdService.listChannel(eventItemDto.getEvtScopeItemBean(),data));

            // The platform's activity id is expected at data.data in the response.
            JSONObject jsonObject = JdCall.call(info, "/xyPromote/createOpenActivityXy");

            // String.valueOf on a missing number yields "null", not an empty string, so
            // insPublishBillno reads the number again and rejects an absent id.
            String pubBillno = String.valueOf(jsonObject.getJSONObject("data").getLong("data"));
            // Storing the id on the task is what lets the send-item step read it back as
            // others_billno.
            task.setOthers_billno(pubBillno);

            // The success result names others_billno, the field just set, and carries the raw
            // response.
            ExecReturn rtn = ExecReturn.newSuccAndUptRtn("others_billno");
            rtn.setResult(jsonObject);

            // Runs after the task is updated. If the id is missing, the 70011 raised there is
            // caught below and reissued as 70013 with the 70011 message.
            insPublishBillno(task,jsonObject);

            // Keeps a copy of the request, with dates written as yyyy-MM-dd, keyed by the platform
            // id and the event's eid.
            txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(info, "yyyy-MM-dd", SerializerFeature.WriteDateUseDateFormat), pubBillno, data.getEvtMainBean().getEid());

            return rtn;
        } catch (Exception e) {
            e.printStackTrace();
            ServiceLogs.errLog("wdkCall", e, "调用京东到家创建活动接口错误，错误信息[{0}]", e.getMessage());
            throw new ServiceException("70013", "调用京东到家创建活动接口错误，错误信息[{0}]", e.getMessage());
        }

    }

    /**
     * 将接口返回的京东业务单号保存在单号映射表里
     * @param task
     * @param jsonObject
     */
    private void insPublishBillno(Task task,JSONObject jsonObject){

        // Objects.toString with a null default keeps an absent id as null, so the empty check
        // below catches it. For example, a response without data.data throws 70011.
        String publishBillno = Objects.toString(jsonObject.getJSONObject("data").getLong("data"), null);
        if (StringUtils.isEmpty(publishBillno)){
            throw new ServiceException("70011", "调用京东到家创建活动接口失败，没有返回京东到家业务单号");
        }

        // Links the task's billno and source billno to the platform id under the JD channel value
        // for the task's enterprise. The delete handler looks these up by source billno.
        PublishBillnoBean pbillno = new PublishBillnoBean(task.getBillno(), task.getSrc_billno(), publishBillno, SysParaJd.PUBLISH_CHANNEL.JD.getVal(task.getEnt_id()));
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

        List<EventItemDto> listHead = jdService.splitItem(head);
        List<Task> subTaskList = new ArrayList<>();
        for (EventItemDto thishead :listHead){
            Task subTask = this.newSubTask(task, head, thishead);
            subTaskList.add(subTask);
            return subTaskList;
        }
        return null;
    }

    public Task newSubTask(Task task, EventDto head, EventItemDto thisHead) {

        // The sub-task billno joins the scope item's billid and seqno, so billid B1 and seqno 3
        // give B1_3.
        String newBillno = thisHead.getEvtScopeItemBean().getBillid()+"_"+thisHead.getEvtScopeItemBean().getSeqno();
        return newSubTask(task, newBillno, head);
    }

    @Override
    public String getTaskType() {
        return SysParaJd.EVENT_PUBLISH.JD_FULLPIECEFIXPRICE_CREATE.getStr();
    }

    @Override
    public String getNextTaskType() {
        // After this step the chain moves to the send-item step.
        return SysParaJd.EVENT_PUBLISH.JD_FULLPIECEFIXPRICE_SEND_ITEM.getStr();
    }

    @Override
    public String getTaskGroup() {
        return SysParaJd.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
    }

    @Override
    public void onComplete(Task task) {

    }

}
