/*
 * Splits a bargain event into sub tasks for the MT publish chain. createSubTask rebuilds the event
 * from the task data and lets the MT service split it. Each part gets a sub task whose billno is
 * rebuilt from the parent bill id, the part's event id and, when present, the first scope item's
 * seqno. execStep only reports success, and the next task type sends the sub tasks on to the
 * create handler.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.bargain;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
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

@Component("mt.bargain.split")
public class MtBargainSplitHandleImpl implements TaskExecuter {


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
		EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);
		List<EventDto> list =  mtService.splitByEveryItem(head);
		List<Task> subTaskList = new ArrayList<Task>();
		for(EventDto d:list) {
			if (d.getEvtScopeItemBeans() != null && d.getEvtScopeItemBeans().size() > 0) {
				System.out.println("goodcodeSize"+d.getEvtScopeItemBeans().size());
				System.out.println("goodcode"+d.getEvtScopeItemBeans().get(0).getGoods_code());
			}
			// The billno from setMainEventOutActId is replaced right below, so the final sub task
			// billno comes from the lines that follow.
			Task subTask = newSubTask(task, d);
			//重新设置子任务单号
			String newBillno = head.getEvtMainBean().getBillid();
			if(d.getEvtScopeItemBeans() != null && d.getEvtScopeItemBeans().size()>0) {
				// For example, bill id P1, event id 9 and seqno 4 give P1_9_4; the delete handler
				// reads the last part of a stored billno as the seqno.
				subTask.setBillno(newBillno +"_"+d.getEvtMainBean().getEid()+"_"+ d.getEvtScopeItemBeans().get(0).getSeqno() );
			}else {
				// A part with no scope items gets only the bill id and the event id.
				subTask.setBillno(newBillno +"_"+d.getEvtMainBean().getEid() );
			}
			subTaskList.add(subTask);
		}
	
		return subTaskList;
	}
	
	public Task newSubTask(Task task, EventDto thisHead ) {
		// 生成基于本任务的子任务
		String newBillno = mtService.setMainEventOutActId(thisHead);
		
		return newSubTask(task, newBillno, thisHead);
	}

	@Override
	public String getTaskType() {
		return SysParaMt.EVENT_PUBLISH.MT_BARGAIN_SPLIT.getStr();
	}

	@Override
	public String getNextTaskType() {
		// Each sub task made above goes on to the create step.
		return SysParaMt.EVENT_PUBLISH.MT_BARGAIN_CREATE.getStr();
	}

	@Override
	public String getTaskGroup() {
		return SysParaMt.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
	}

	@Override
	public void onComplete(Task task) {
		
	}

}
