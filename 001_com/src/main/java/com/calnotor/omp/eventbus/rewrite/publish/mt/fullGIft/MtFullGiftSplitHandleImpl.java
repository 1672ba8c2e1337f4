/*
 * Splits one event into create sub-tasks, one for each piece returned by
 * mtService.splitByEveryItem. execStep only reports success; the real work happens in
 * createSubTask. createSubTask builds each sub-task from its piece and names it after the original
 * bill id, the piece's eid and its first scope item's seqno. getNextTaskType passes these
 * sub-tasks on to the create handler.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.fullGIft;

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

/**
 * 美团，按照每一个活动拆分
 *
 */
@Component(value="mt.fullGift.split")
public class MtFullGiftSplitHandleImpl implements TaskExecuter {
	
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
		//获取这个task保存的活动数据
		EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);
		List<EventDto> list = mtService.splitByEveryItem(head);
		List<Task> subTaskList = new ArrayList<>();
		for (EventDto d : list) {
			if (d.getEvtScopeItemBeans() != null && d.getEvtScopeItemBeans().size() > 0) {
				System.out.println("goodcodeSize"+d.getEvtScopeItemBeans().size());
				System.out.println("goodcode"+ d.getEvtScopeItemBeans().get(0).getGoods_code());
			}
			// newSubTask receives a billno from setMainEventOutActId, but the setBillno calls
			// below replace the task's billno in both branches.
			Task subTask = newSubTask(task, d);
			//子单号：单据号_活动id_明细序号
			String newBillno = head.getEvtMainBean().getBillid();
			if (d.getEvtScopeItemBeans()!=null&&d.getEvtScopeItemBeans().size()>0) {
				subTask.setBillno(
						newBillno + "_" + d.getEvtMainBean().getEid() + "_"
								+ d.getEvtScopeItemBeans().get(0).getSeqno());
			}else {
				subTask.setBillno(
						newBillno + "_" + d.getEvtMainBean().getEid());
			}
			subTaskList.add(subTask);
		}
		return subTaskList;
	}

	/**
	 * Passes the id from setMainEventOutActId, together with the piece, to the three-argument
	 * newSubTask.
	 */
	public Task newSubTask(Task task, EventDto thisHead) {
		String newBillno = mtService.setMainEventOutActId(thisHead);
		return newSubTask(task, newBillno, thisHead);
	}

	@Override
	public String getTaskType() {
		return SysParaMt.EVENT_PUBLISH.MT_FULLGIFT_SPLIT.getStr();
	}

	@Override
	public String getNextTaskType() {
		return SysParaMt.EVENT_PUBLISH.MT_FULLGIFT_CREATE.getStr();
	}

	@Override
	public String getTaskGroup() {
		return SysParaMt.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0);
	}

	@Override
	public void onComplete(Task task) {

	}

}
