/*
 * Task-flow step that breaks one full-range event into several events and queues each one as a
 * sub-task. createSubTask reads the task data as an EventDto, lets taoXDService.splitEventDto
 * produce the parts, and builds one sub-task per part, with WDK_FULLRANGE_CREATE as the next task
 * type. execStep itself does no work and reports success.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.fullrange;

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

@Component("wdk.event.fullrange.split")
public class WdkEventFullrangeSplitHandleImpl implements TaskExecuter {

	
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

	@Override
	public List<Task> createSubTask(Task task) {
		EventDto head=JSONObject.toJavaObject(task.getData(), EventDto.class);
 
		// An empty split result yields an empty sub-task list.
		List<EventDto> list = taoXDService.splitEventDto(head);
		List<Task> subTaskList=new ArrayList<>();
		for(EventDto thishead:list) {
			Task subTask=newSubTask(task, thishead);
			subTaskList.add(subTask);
		}

		return subTaskList;
	}

	public Task newSubTask(Task task, EventDto thisHead) {
		// The bill number returned by setMainEventOutActId becomes the sub-task's bill number, and
		// the part itself becomes its data.
		String newBillno=taoXDService.setMainEventOutActId(thisHead);
		return newSubTask(task, newBillno,thisHead);
	}
	
	@Override
	public String getTaskType() {
		return SysParaWdk.EVENT_PUBLISH.WDK_FULLRANGE_SPLIT.getStr();
	}

	@Override
	public String getNextTaskType() {
		return SysParaWdk.EVENT_PUBLISH.WDK_FULLRANGE_CREATE.getStr();
	}

	@Override
	public String getTaskGroup() {
		return SysParaWdk.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
	}

	@Override
	public void onComplete(Task task) {
	}
}
