/*
 * Splits an event task into one sub-task per event that splitByEveryItem returns. execStep does no
 * work and always succeeds. The class registers under the bargain split task type and passes
 * sub-tasks to the bargain create type.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.nthPieceRebate;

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

@Component("jd.nthPieceRebate.split")
public class JdNthPieceRebateSplitHandleImpl implements TaskExecuter {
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
        List<EventDto> list = this.jdService.splitByEveryItem(head);

        List<Task> subTaskList = new ArrayList<Task>();
        for (EventDto d : list) {
            Task subTask = this.newSubTask(task, d);
            // Rebuilds the bill number from the parent's billid, the split event's eid and its
            // first scope item's seqno. For example, billid B7, eid 12 and seqno 2 give B7_12_2,
            // or B7_12 when there are no scope items. This replaces the bill number that
            // newSubTask set.
            String newBillno = head.getEvtMainBean().getBillid();
            if ((d.getEvtScopeItemBeans() != null) && (d.getEvtScopeItemBeans().size() > 0)) {
                subTask.setBillno(newBillno + "_" + d.getEvtMainBean().getEid() + "_"+d.getEvtScopeItemBeans().get(0).getSeqno());
            } else {
                subTask.setBillno(newBillno + "_" + d.getEvtMainBean().getEid());
            }
            subTaskList.add(subTask);
        }
        return subTaskList;
    }

    public Task newSubTask(Task task, EventDto thisHead) {
        //拆分子任务，修改billno
        String newBillno = this.jdService.setMainEventOutActId(thisHead);
        return this.newSubTask(task, newBillno, thisHead);
    }

    @Override
    public String getTaskType() {
        return SysParaJd.EVENT_PUBLISH.JD_BARGAIN_SPLIT.getStr();
    }

    @Override
    public String getNextTaskType() {
        return SysParaJd.EVENT_PUBLISH.JD_BARGAIN_CREATE.getStr();
    }

    @Override
    public String getTaskGroup() {
        return SysParaJd.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
    }

    @Override
    public void onComplete(Task task) {

    }

}
