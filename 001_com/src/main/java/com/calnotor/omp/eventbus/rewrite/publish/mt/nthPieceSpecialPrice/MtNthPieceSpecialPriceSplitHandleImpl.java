/*
 * Forms the first step of an MT nth-piece discount publish. execStep only reports success. The
 * real work is createSubTask, which splits the event into one EventDto per item through mtService
 * and makes one subtask for each. Each subtask gets a bill number built from the bill id, eid and
 * item seqno, and the next task type routes the subtasks to the create step.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.nthPieceSpecialPrice;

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

@Component("mt.nthPieceSpecialPrice.split")
public class MtNthPieceSpecialPriceSplitHandleImpl implements TaskExecuter {
	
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
    	//把活动DTO按照每一个商品拆分，提交创建
        EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);
        List<EventDto>  list=mtService.splitByEveryItem(head);
        List<Task> subTaskList = new ArrayList<Task>();
        for ( EventDto d : list) {
        	if (d.getEvtScopeItemBeans() != null && d.getEvtScopeItemBeans().size() > 0) {
        	    // Prints the item count and first goods code of each split piece to standard
        	    // output.
        	    System.out.println("goodcodeSize"+d.getEvtScopeItemBeans().size());
        	    System.out.println("goodcode"+d.getEvtScopeItemBeans().get(0).getGoods_code());
        	}
        	Task subTask = newSubTask(task,d);
            String newBillno = head.getEvtMainBean().getBillid();
            // For example, billid 5001, eid 77 and seqno 12 give "5001_77_12". The delete handler
            // reads the trailing "12" back as the item seqno. A piece with no items gets
            // "5001_77".
            if(d.getEvtScopeItemBeans()!=null&& d.getEvtScopeItemBeans().size()>0) {
            	subTask.setBillno(newBillno+"_"+d.getEvtMainBean().getEid() + "_" + d.getEvtScopeItemBeans().get(0).getSeqno());	
            }else {
            	subTask.setBillno(newBillno+"_"+d.getEvtMainBean().getEid());
            }
            subTaskList.add(subTask);
        }
        return subTaskList;
    }

    public Task newSubTask(Task task, EventDto thisHead) {
        // The bill number returned by setMainEventOutActId goes into the new subtask, but
        // createSubTask then replaces it with its own billid_eid_seqno form.
        String newBillno = mtService.setMainEventOutActId(thisHead);
        return newSubTask(task,newBillno,thisHead);
    }

    @Override
    public String getTaskType() {
        return SysParaMt.EVENT_PUBLISH.MT_NTHPIECESPECIALPRICE_SPLIT.getStr();
    }

    @Override
    public String getNextTaskType() {
        return SysParaMt.EVENT_PUBLISH.MT_NTHPIECESPECIALPRICE_CREATE.getStr();
    }

    @Override
    public String getTaskGroup() {
        return SysParaMt.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
    }
    
    @Override
    public void onComplete(Task task) {
    }
    
}
