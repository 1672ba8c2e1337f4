/*
 * Task executor for the split step of item-discount publishing. createSubTask decodes the task
 * data into an EventDto and has taoXDService split it into several EventDtos. It then builds one
 * subtask for each piece, using the bill number that setMainEventOutActId returns for that piece.
 * execStep itself does no work and always reports success. The next task type is the create-item
 * step.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.discount;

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

@Component("wdk.discount.split")
public class WdkEventDiscountSplitHandleImpl implements TaskExecuter {

    @Autowired
    ITaoXDService taoXDService;

    @Override
    public ExecReturn execStep(Task task) {
        return ExecReturn.newSimpleSuccRtn();
    }

    @Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    public List<Task> createSubTask(Task task) {
        EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);
        // Subtasks follow the order of the split result. An empty split gives an empty subtask
        // list.
        List<EventDto> list = taoXDService.splitEventDto(head);
        List<Task> subTaskList = new ArrayList<>();
        for (EventDto thishead : list) {
            Task subTask = newSubTask(task, thishead);
            subTaskList.add(subTask);
        }
        return subTaskList;
    }

    public Task newSubTask(Task task, EventDto thisHead) {
        // setMainEventOutActId supplies the new bill number, which is passed with the piece to the
        // three-argument newSubTask.
        String newBillno = taoXDService.setMainEventOutActId(thisHead);
        return newSubTask(task, newBillno, thisHead);
    }


    @Override
    public String getTaskType() {
        return SysParaWdk.EVENT_PUBLISH.WDK_ITEMDISCOUNT_SPLIT.getStr();
    }

    @Override
    public String getNextTaskType() {
        // The chain continues with the create-item task type.
        return SysParaWdk.EVENT_PUBLISH.WDK_ITEMDISCOUNT_CREATE_ITEM.getStr();
    }

    @Override
    public String getTaskGroup() {
        return SysParaWdk.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
    }

    @Override
    public void onComplete(Task task) {
    }
}
