/*
 * Splits a multi-buy discount event into one event per item and queues a create task for each.
 * execStep does no work of its own and always reports success. createSubTask asks IJdService to
 * split the event and builds one sub-task per result, then gives each sub-task a billno made from
 * the parent bill id, the split event's id and its first item's sequence number.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.fullPieceOrQuotaRebate;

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
 * 活动拆分执行类,按每个商品拆分
 */
@Component("jd.fullPieceOrQuotaRebate.split")
public class JdFullPieceOrQuotaRebateSplitHandleImpl implements TaskExecuter{

	@Autowired
	IJdService jdService;
	
	@Override
	public ExecReturn execStep(Task task) {
		// All the work of this step happens in createSubTask.
		return ExecReturn.newSimpleSuccRtn();
	}

	@Override
	public Object getTaskDataByTaskInfo(Task task) {
		return null;
	}

	@Override
	public List<Task> createSubTask(Task task) {
		// The parent task's data is the whole event; each sub-task gets its own split EventDto as
		// data.
		EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);
		List<EventDto> list = jdService.splitByEveryItem(head);
		List<Task> subTaskList = new ArrayList<Task>();
	    for (EventDto d : list) {
	    	Task subTask = newSubTask(task, d);//单据拆分
	    	String newBillno = head.getEvtMainBean().getBillid();
	    	if(d.getEvtScopeItemBeans()!=null && d.getEvtScopeItemBeans().size() > 0) {
	    		// For example bill id B1, event id 7 and first item seqno 3 give B1_7_3; this
	    		// overwrites whatever billno newSubTask gave the sub-task.
	    		subTask.setBillno(newBillno+"_"+d.getEvtMainBean().getEid()+"_"+d.getEvtScopeItemBeans().get(0).getSeqno());
	    	}else {
	    		subTask.setBillno(newBillno+"_"+d.getEvtMainBean().getEid());
	    	}
	    	subTaskList.add(subTask);
	    }
		return subTaskList;
	}
	
	public Task newSubTask(Task task,EventDto thisHead) {
		// IJdService sets the outside activity id on the split event and returns a billno, which
		// is passed with the event to the framework's newSubTask.
		String newBillno = jdService.setMainEventOutActId(thisHead);
		return newSubTask(task, newBillno, thisHead);
	}

	@Override
	public String getTaskType() {
		return SysParaJd.EVENT_PUBLISH.JD_FULLPIECEORQUOTAREBATE_SPLIT.getStr();
	}

	@Override
	public String getNextTaskType() {
		return SysParaJd.EVENT_PUBLISH.JD_FULLPIECEORQUOTAREBATE_CREATE.getStr();
	}

	@Override
	public String getTaskGroup() {
		return SysParaJd.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
	}

	@Override
	public void onComplete(Task task) {
		
	}

}
