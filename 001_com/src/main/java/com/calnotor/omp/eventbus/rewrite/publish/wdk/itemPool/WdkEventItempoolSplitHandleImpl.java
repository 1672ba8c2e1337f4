/*
 * Task-flow executor for the split step of item-pool publishing. createSubTask turns the parent
 * task's JSON data into an EventDto, has taoXDService split it into several events, and creates
 * one subtask per piece. The next task type is the create step. execStep does nothing and reports
 * success, so this step's whole effect lies in the subtasks it spawns.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.itemPool;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.service.ITaoXDService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaWdk;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("wdk.event.itempool.split")
public class WdkEventItempoolSplitHandleImpl implements TaskExecuter {
    
    @Autowired
    ITaoXDService taoXDService;

    /**
     * The split step itself has no work to do; it always reports success.
     */
    public ExecReturn execStep(Task task) {
        return ExecReturn.newSimpleSuccRtn();
    }

    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    @SuppressWarnings("unchecked")
    public List<Task> createSubTask(Task task) {
        // The parent task's data must deserialize into an EventDto, since every field the split
        // needs comes from it.
        EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);
        List<EventDto> list = taoXDService.splitEventDto(head);
        List<Task> subTaskList = new ArrayList<>();
        // If the split returns an empty list, no subtasks are created.
        for (EventDto thishead : list) {
            Task subTask = newSubTask(task, thishead);
            subTaskList.add(subTask);
        }
        return subTaskList;
    }
    
    public Task newSubTask(Task task, EventDto thisHead) {
        // setMainEventOutActId is called on each split piece, and its returned bill number is
        // passed with that piece to the three-argument newSubTask.
        String newBillno = taoXDService.setMainEventOutActId(thisHead);
        return newSubTask(task, newBillno, thisHead);
    }

    public String getTaskType() {
        return SysParaWdk.EVENT_PUBLISH.WDK_ITEMPOOL_SPLIT.getStr();
    }

    public String getNextTaskType() {
        return SysParaWdk.EVENT_PUBLISH.WDK_ITEMPOOL_CREATE.getStr();
    }

    public String getTaskGroup() {
        return SysParaWdk.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0l);
    }

    public void onComplete(Task task) {
    }

}
