/*
 * First step of the coupon flow. execStep only reports success, while createSubTask splits the
 * event through mtService.splitByEveryItem and makes one subtask per resulting EventDto. Each
 * subtask gets a bill number that identifies its scope item. Its type comes from getNextTaskType,
 * so it is run by the create step.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.coupon;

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

/**
 * 
 * @Description:美团商家券拆单
 *
 */
@Component("mt.coupon.split")
public class MtCouponSplitHandleImpl implements TaskExecuter {
	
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
        // 1.拿到event
        EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);
        // Each returned EventDto is treated as one publishable unit and becomes its own subtask.
        List<EventDto> list = mtService.splitByEveryItem(head);
        List<Task> subTaskList = new ArrayList<Task>();
        for (EventDto d : list) {
        	System.out.println("goodcodeSize"+d.getEvtScopeItemBeans().size());
        	System.out.println("goodcode"+d.getEvtScopeItemBeans().get(0).getGoods_code());
        	 // 3.创建子任务
        	 Task subTask = newSubTask(task, d);
        	 String newBillno = head.getEvtMainBean().getBillid();
        	 // With billid "P100", eid 7 and first item seqno 3, the bill number is "P100_7_3".
        	 // Without items it is "P100_7". MtCouponDeleteHandle parses the last segment as a
        	 // seqno, so the first form is the one it can read.
        	 if(d.getEvtScopeItemBeans() != null && d.getEvtScopeItemBeans().size()>0)
        		  subTask.setBillno(newBillno + "_" + d.getEvtMainBean().getEid() + "_" + d.getEvtScopeItemBeans().get(0).getSeqno());
        	 else
        		  subTask.setBillno(newBillno + "_" + d.getEvtMainBean().getEid());
        	 subTaskList.add(subTask);
		}
        return subTaskList;
    }
    
    public Task newSubTask(Task task, EventDto thisHead) {
    	//构建子任务所需要的信息
        String newBillno = mtService.setMainEventOutActId(thisHead);
        return newSubTask(task, newBillno, thisHead);
    }
    
    @Override
    public String getTaskType() {
        return SysParaMt.EVENT_PUBLISH.MT_COUPON_SPLIT.getStr();
    }

    @Override
    public String getNextTaskType() {
        // The create step registered as "mt.coupon.create" reports this same type, which links the
        // two handlers.
        return SysParaMt.EVENT_PUBLISH.MT_COUPON_CREATE.getStr();
    }

    @Override
    public String getTaskGroup() {
        return SysParaMt.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0l);
    }

    @Override
    public void onComplete(Task task) {

    }

}
