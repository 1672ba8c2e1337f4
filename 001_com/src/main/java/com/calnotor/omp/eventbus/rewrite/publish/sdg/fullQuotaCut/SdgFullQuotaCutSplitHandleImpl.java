/*
 * Splits one full-reduction event into per-item events and makes a sub-task for each, which leads
 * into the create step. Its own execStep does no work and always reports success, so the sub-tasks
 * carry the work. Each sub-task's bill number is built from the parent bill id, the part's eid and
 * the seqno of the part's first scope item.
 */
package com.calnotor.omp.eventbus.rewrite.publish.sdg.fullQuotaCut;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.service.ISdgService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaSdg;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description 闪电购满减折扣
 **/
@Component(value = "sdg.fullQuotaCut.split")
public class SdgFullQuotaCutSplitHandleImpl implements TaskExecuter {

    @Autowired
    ISdgService sdgService;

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
        // The service decides how the event is divided, and each returned part becomes exactly one
        // sub-task.
        List<EventDto> list = sdgService.splitByEveryItem(head);

        List<Task> subTaskList = new ArrayList<>();
        for (EventDto d : list) {
            Task subTask = newSubTask(task, d);
            // The bill number set by newSubTask is replaced here. For billid B1, eid 7 and first
            // item seqno 2, the result is "B1_7_2", and a part with no scope items gets "B1_7".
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
        // setMainEventOutActId is called on every part, and its return value is only the starting
        // bill number, which createSubTask then overwrites.
        String newBillno = sdgService.setMainEventOutActId(thisHead);
        return newSubTask(task, newBillno, thisHead);
    }

    @Override
    public String getTaskType() {
        return SysParaSdg.EVENT_PUBLISH.SDG_FULLQUOTASTAIRSCUT_SPLIT.getStr();
    }

    @Override
    public String getNextTaskType() {
        return SysParaSdg.EVENT_PUBLISH.SDG_FULLQUOTASTAIRSCUT_CREATE.getStr();
    }

    @Override
    public String getTaskGroup() {
        return SysParaSdg.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
    }

    @Override
    public void onComplete(Task task) {

    }
}
