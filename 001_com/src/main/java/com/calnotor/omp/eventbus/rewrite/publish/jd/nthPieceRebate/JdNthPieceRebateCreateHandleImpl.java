/*
 * Creates a second-piece discount promotion on the remote promotion service from an event task and
 * records the promotion id it returns. createSubTask turns the task into one sub-task. execStep
 * maps the first scope item and its gift ladder into a JdNthPieceRebate, calls the create
 * endpoint, puts the returned id into the task's others_billno and saves it as a publish bill
 * number. The next task type is the send-item step, which reads others_billno as the promotion id.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.nthPieceRebate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtPolicyLadderBean;
import com.calnotor.omp.eventbus.publish.PublishBillnoBean;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.dto.jd.JdNthPieceRebate;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("jd.nthPieceRebate.create")
public class JdNthPieceRebateCreateHandleImpl extends BaseController implements TaskExecuter {

    @Autowired
    ITxdTestService txdTestService;

    @Autowired
    IJdService jdService;

    @Autowired
    IEventService eventService;

    @Override
    public ExecReturn execStep(Task task) {
        EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);

        // Every failure inside this block is caught and rethrown as a 70013 ServiceException that
        // carries the original message, including the 70011 thrown for a missing id. A parse
        // failure on the line above is not wrapped.
        try {
            JdNthPieceRebate info = this.jdService.createJdBaseInfoDto(data, JdNthPieceRebate.class);
            // Only the first scope item sets the limit, and an empty list ends up reported as
            // 70013. A total limit wins over a daily one. When both are zero, neither the flag nor
            // the count is set. The cast narrows the value to int.
            if (data.getEvtScopeItemBeans().get(0).getPopmax_cons_tot() > 0) {//基础可用次数,会员可用次数
                info.setLimitPin(1);
                info.setLimitCount((int) data.getEvtScopeItemBeans().get(0).getPopmax_cons_tot());
            } else if (data.getEvtScopeItemBeans().get(0).getPopmax_day() > 0) {//基础每日可用次数,会员日可用次数
                info.setLimitDaily(1);
                info.setLimitCount((int) data.getEvtScopeItemBeans().get(0).getPopmax_day());
            }

            EventItemDto eventItemDto = this.eventService.splitItem(data).get(0);
            eventItemDto = this.eventService.listGiftLadder(eventItemDto);
            List<EvtPolicyLadderBean> ladderBeans = eventItemDto.getEvtPolicyLadderBeanList();
            // The first ladder whose condsl is 2 gives the discount, scaled by 1000 and truncated,
            // so popje 0.5 becomes 500. Later ladders are ignored. isRuleMatch in the publish
            // factory only matches events whose first split item has such a ladder.
            for (EvtPolicyLadderBean evtPolicyLadderBean : ladderBeans) {
                if (evtPolicyLadderBean.getCondsl() == 2) {
                    long rebateValue = (long) (evtPolicyLadderBean.getPopje() * 1000);
                    info.setDiscount((int) rebateValue);
                    break;
                }
            }

            JSONObject jsonObject = JdCall.call(info, "/secondFold/createPromotionInfos");

            // The id sits at data.data. If that is absent, getLong gives null and the step fails.
            Long pubBillnoId = jsonObject.getJSONObject("data").getLong("data");
            if (pubBillnoId == null) {
                throw new ServiceException("70011", "调用京东到家创建活动接口失败，没有返回京东到家业务单号", new Object[0]);
            }
            String pubBillno = String.valueOf(pubBillnoId);
            // others_billno is the field the send-item step parses as the promotion id, and the
            // success result below names it.
            task.setOthers_billno(pubBillno);

            ExecReturn rtn = ExecReturn.newSuccAndUptRtn("others_billno");
            rtn.setResult(jsonObject);

            // The publish record is saved before the test record. If saving it throws, the step
            // fails and no test record is written.
            this.insPublishBillno(task, jsonObject);
            this.txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(info, "yyyy-MM-dd",
                    SerializerFeature.WriteDateUseDateFormat), pubBillno, data.getEvtMainBean().getEid());

            return rtn;

        } catch (Exception e) {
            e.printStackTrace();
            ServiceLogs.errLog("wdkCall", e, "调用京东到家创建活动接口错误，错误信息[{0}]", new Object[]{e.getMessage()});
            throw new ServiceException("70013", "调用京东到家创建活动接口错误，错误信息[{0}]", new Object[]{e.getMessage()});
        }
    }

    /**
     * Stores the remote id with the task's bill number, its source bill number and the publish
     * channel value for the task's enterprise. The delete handler later lists these records by
     * source bill number and cancels each one.
     */
    private void insPublishBillno(Task task, JSONObject jsonObject) {
        String publishBillno = String.valueOf(jsonObject.getJSONObject("data").getLong("data"));
        if (StringUtils.isEmpty(publishBillno)) {
            throw new ServiceException("70011", "调用京东到家创建活动接口失败，没有返回京东到家业务单号", new Object[0]);
        }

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
        // Splitting here uses jdService, while execStep uses eventService. At most one sub-task is
        // returned, and an empty split returns null rather than an empty list.
        EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);
        List<EventItemDto> listHead = this.jdService.splitItem(head);

        List<Task> subTaskList = new ArrayList<Task>();
        //只取第一个item生成子任务
        for (EventItemDto thishead : listHead) {
            Task subTask = this.newSubTask(task, head, thishead);
            subTaskList.add(subTask);
            return subTaskList;
        }
        return null;
    }

    /**
     * Joins billid and seqno with an underscore, so billid B100 with seqno 3 gives B100_3. The
     * whole event head, not this item, is passed on.
     */
    public Task newSubTask(Task task, EventDto head, EventItemDto thisHead) {
        //拆分子任务，修改billno(billid_seqno)
        String newBillno = thisHead.getEvtScopeItemBean().getBillid() + "_" + thisHead.getEvtScopeItemBean().getSeqno();
        return newSubTask(task, newBillno, head);
    }

    @Override
    public String getTaskType() {
        return SysParaJd.EVENT_PUBLISH.JD_NTHPIECEREBATE_CREATE.getStr();
    }

    @Override
    public String getNextTaskType() {
        return SysParaJd.EVENT_PUBLISH.JD_NTHPIECEREBATE_SEND_ITEM.getStr();
    }

    @Override
    public String getTaskGroup() {
        return SysParaJd.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
    }

    @Override
    public void onComplete(Task task) {

    }
}
