/*
 * Runs the first step of the gift flow. execStep only reports success, and the work happens in
 * createSubTask. createSubTask splits the event with jdService.splitByEveryItem and makes one sub
 * task per resulting EventDto, with that piece as its data. getNextTaskType sends each sub task to
 * the create step.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.fullGift;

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

@SuppressWarnings("rawtypes")
@Component("jd.fullGIft.split")
public class JdFullGIftSplitHandleImpl implements TaskExecuter {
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
		List<EventDto> list= jdService.splitByEveryItem(head);
		List<Task> subTaskList = new ArrayList<>();
		for(EventDto d:list) {
			// These prints read get(0), so each piece must have at least one scope item by this
			// point.
			System.out.println("goodcodeSize"+d.getEvtScopeItemBeans().size());
			System.out.println("goodcode"+d.getEvtScopeItemBeans().get(0).getGoods_code());
		     Task subTask = newSubTask(task,d);
				// The billno from newSubTask is replaced here. For example, billid "B1", eid 7 and
				// seqno 3 give "B1_7_3"; with no scope items the result is "B1_7".
				String newBillno = head.getEvtMainBean().getBillid();
				if ((d.getEvtScopeItemBeans() != null) && (d.getEvtScopeItemBeans().size() > 0))
					subTask.setBillno(
							newBillno + "_" + d.getEvtMainBean().getEid() + "_" + d.getEvtScopeItemBeans().get(0).getSeqno());
				else {
					subTask.setBillno(newBillno + "_" + d.getEvtMainBean().getEid());
				}
				subTaskList.add(subTask);
		}
		return  subTaskList;
	}


	public Task newSubTask(Task task,  EventDto thisHead) {
		// setMainEventOutActId runs before the sub task is built, and its return is only a first
		// billno that createSubTask replaces.
		String  newBillno=  jdService.setMainEventOutActId(thisHead);
		return newSubTask(task,newBillno,thisHead);
	}

	@Override
	public String getTaskType() {
		return  SysParaJd.EVENT_PUBLISH.JD_FULLGIFT_SPLIT.getStr();
	}

	@Override
	public void onComplete(Task task) {

	}

	@Override
	public String getNextTaskType() {
		return SysParaJd.EVENT_PUBLISH.JD_FULLGIFT_CREATE.getStr();
	}

	@Override
	public String getTaskGroup() {
		return SysParaJd.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
	}
	}
