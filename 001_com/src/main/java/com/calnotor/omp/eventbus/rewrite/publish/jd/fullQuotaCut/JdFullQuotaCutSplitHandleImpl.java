/*
 * Runs the split step that fans an event out into one create task per part. execStep only returns
 * success. The work happens in createSubTask, which splits the event with
 * jdService.splitByEveryItem and makes one subtask for each resulting EventDto. getNextTaskType
 * names the create step as next.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.fullQuotaCut;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.service.IJdService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaJd;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * (任务分解步骤)
 *
 */
@Component("jd.fullQuotaCut.split")
public class JdFullQuotaCutSplitHandleImpl implements TaskExecuter {

    @Autowired
    IJdService jdService;

    @Override
    public ExecReturn execStep(Task task) {

        return ExecReturn.newSimpleSuccRtn();
    }

    @Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }


    @Override
    public List<Task> createSubTask(Task task) {
        EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);
        List<EventDto> list = jdService.splitByEveryItem(head);
        List<Task> subTaskList = new ArrayList<>();
        // Each subtask billno starts from the original bill's billid, then adds the part's eid
        // and, when the part has scope items, the first item's seqno. For example, billid B1, eid
        // 7 and seqno 3 give B1_7_3, or B1_7 when there are no items.
        for (EventDto d : list) {
            Task subTask = this.newSubTask(task, d);
            String newBillno = head.getEvtMainBean().getBillid();
            if (d.getEvtScopeItemBeans() != null && d.getEvtScopeItemBeans().size() > 0) {
                subTask.setBillno(newBillno + "_" + d.getEvtMainBean().getEid() + "_" + d.getEvtScopeItemBeans().get(0).getSeqno());
            } else {
                subTask.setBillno(newBillno + "_" + d.getEvtMainBean().getEid());
            }
            subTaskList.add(subTask);
        }
        return subTaskList;
    }

    public Task newSubTask(Task task, EventDto thisHead) {
        // The value returned by setMainEventOutActId is passed as the subtask's billno here, but
        // createSubTask overwrites that billno right after.
        String newBillno = jdService.setMainEventOutActId(thisHead);
        return this.newSubTask(task, newBillno, thisHead);
    }


    @Override
    public String getTaskType() {
        return SysParaJd.EVENT_PUBLISH.JD_FULLQUOTASTAIRSCUT_SPLIT.getStr();
    }

    @Override
    public String getNextTaskType() {
        return SysParaJd.EVENT_PUBLISH.JD_FULLQUOTASTAIRSCUT_CREATE.getStr();
    }

    @Override
    public String getTaskGroup() {
        return SysParaJd.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0);
    }

    @Override
    public void onComplete(Task task) {

    }
}
