/*
 * Routing step that fans a full-range event out into one create task per piece. execStep does no
 * work and only reports success. createSubTask deserializes the task data and asks
 * mtService.splitByEveryItem for the pieces. Each piece gets a subtask whose billno is rebuilt as
 * billid_eid_seqno, and getNextTaskType sends each subtask to the create handler.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.fullRange;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.service.IMtService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaMt;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("mt.fullRange.split")
public class MtFullRangeSplitHandleImpl implements TaskExecuter {

    @Autowired
    IMtService mtService;

    @Override
    public ExecReturn execStep(Task task) {
        // this node do nothing , just for route
        return ExecReturn.newSimpleSuccRtn();
    }

    @Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    @Override
    public List<Task> createSubTask(Task task) {
        EventDto head =  com.alibaba.fastjson.JSONObject.toJavaObject(task.getData(), EventDto.class);
        // Each returned EventDto becomes exactly one subtask, in list order.
        List<EventDto> list = mtService.splitByEveryItem(head);
        List<Task> subTaskList = new ArrayList<>();
        for (EventDto d : list) {
            // 为每一条拆单生成一条任务
            System.out.println("goodcodeSize" + d.getEvtScopeItemBeans().size());
            System.out.println("goodcode" + d.getEvtScopeItemBeans().get(0).getGoods_code());
            // The billno set inside newSubTask is replaced by the assignments just below.
            Task subTask = newSubTask(task, d);
            // The billid is taken from the parent event, not the piece, so all subtasks share the
            // same prefix.
            String newBillno = head.getEvtMainBean().getBillid();
            if (d.getEvtScopeItemBeans() != null && d.getEvtScopeItemBeans().size() > 0) {
                // E.g. billid B100, eid 7 and first-item seqno 42 give "B100_7_42". The delete
                // handler depends on this format, since it reads the seqno from the last segment.
                subTask.setBillno(newBillno + "_" + d.getEvtMainBean().getEid() + "_"
                        + d.getEvtScopeItemBeans().get(0).getSeqno());
            } else {
                // A piece with no scope items gets billid_eid with no seqno.
                subTask.setBillno(newBillno + "_" + d.getEvtMainBean().getEid());
            }
            subTaskList.add(subTask);
        }
        return subTaskList;
    }

    public Task newSubTask(Task task, EventDto thisHead) {
        // The string returned by setMainEventOutActId is used as the initial billno, and the
        // subtask carries this piece as its data.
        String newBillno = mtService.setMainEventOutActId(thisHead);
        return newSubTask(task, newBillno, thisHead);
    }

    @Override
    public String getTaskType() {
        return SysParaMt.EVENT_PUBLISH.MT_FULLRANGE_SPLIT.getStr();
    }

    @Override
    public String getNextTaskType() {
        // Each subtask created here is handled next by the create step.
        return SysParaMt.EVENT_PUBLISH.MT_FULLRANGE_CREATE.getStr();
    }

    @Override
    public String getTaskGroup() {
        return SysParaMt.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0l);
    }

    @Override
    public void onComplete(Task task) {

    }
}
