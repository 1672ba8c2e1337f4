/*
 * Runs the first step of the MT full-quota-cut flow. execStep only reports success, and the work
 * is done in createSubTask. It parses the event, has mtService split it into one event per scope
 * item, and makes a sub task for each. getNextTaskType names the create type, so each sub task
 * then goes to the create handler. The billno set here is what the delete handle later splits to
 * find the item seqno.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.fullQuotaCut;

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

@Component("mt.fullQuotaCut.split")
public class MtFullQuotaCutSplitHandleImpl implements TaskExecuter {
    @Autowired
    IMtService mtService;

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
        // 取出事件
        EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);
        // 按活动明细逐条拆分
        List<EventDto> list = mtService.splitByEveryItem(head);
        List<Task> subTaskList = new ArrayList<>();
        for (EventDto d : list) {
            if (d.getEvtScopeItemBeans() != null && d.getEvtScopeItemBeans().size() > 0) {
                // Writes the item count and the first goods code to standard output, only when the
                // split event has items.
                System.out.println("goodcodeSize" + d.getEvtScopeItemBeans().size());
                System.out.println("goodcode" + d.getEvtScopeItemBeans().get(0).getGoods_code());
            }
            // newSubTask sets a billno from setMainEventOutActId, but the lines below replace that
            // billno.
            Task subTask = newSubTask(task, d);
            // Uses the billid of the original event, not of the split event.
            String newBillno = head.getEvtMainBean().getBillid();

            if (d.getEvtScopeItemBeans() != null && d.getEvtScopeItemBeans().size() > 0) {
                // For example billid "B1", eid 7 and first item seqno 3 give "B1_7_3"; without
                // items the billno is "B1_7".
                subTask.setBillno(newBillno + "_" + d.getEvtMainBean().getEid() + "_"+ d.getEvtScopeItemBeans().get(0).getSeqno());
            } else {
                subTask.setBillno(newBillno + "_" + d.getEvtMainBean().getEid());
            }
            subTaskList.add(subTask);
        }
        return subTaskList;
    }

    public Task newSubTask(Task task, EventDto thisHead) {
        // The out-activity id that mtService returns for the split event is passed to the
        // three-argument newSubTask as the sub task's billno.
        String newBillno = mtService.setMainEventOutActId(thisHead);
        return newSubTask(task, newBillno, thisHead);
    }

    @Override
    public String getTaskType() {
        return SysParaMt.EVENT_PUBLISH.MT_FULLQUOTASTAIRSCUT_SPLIT.getStr();
    }

    @Override
    public String getNextTaskType() {
        return SysParaMt.EVENT_PUBLISH.MT_FULLQUOTASTAIRSCUT_CREATE.getStr();
    }

    @Override
    public String getTaskGroup() {
        return SysParaMt.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0l);
    }

    @Override
    public void onComplete(Task task) {

    }
}
