/*
 * Defines how a publish channel decides whether an event applies to it and how it turns that event
 * into a task. Implementations supply the match test, channel, description, task type and activity
 * name. The default createTask builds a one-step main task from an EventDto and then passes it
 * through postCreateTask.
 */
package com.calnotor.omp.eventbus.rewrite.publish;

import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaWdk;
import com.calnotor.taskflow.entity.Task;

import java.util.Date;

/**
 * 
 * @Description  发布活动 创建对应的 task接口
 *
 */
public  interface PublishEventTaskFactory<T> {
	
	/**
	 * 判断活动数据是否匹配当前发布
	 * @param head
	 * @return
	 */
	boolean isMatch(T head) ;
	
	/**
	 * 获取 发布 渠道key
	 * @return
	 */
	String getPublishChannel();
	
	/**
	 * 获取 活动描述
	 * @return
	 */
	String getDesc();
	
	/**
	 * 获取 活动task_type
	 * @return
	 */
	String getTaskType();
	
	/**
	 * 获取活动名称，用作任务单号前缀
	 * @return
	 */
	String getActivityName();
	
	/**
	 * With activity name DD_BARGAIN and source bill 123, this returns DD_BARGAIN-123.
	 */
	default String getTaskBillno(String srcBillno) {
		return getActivityName()+"-"+srcBillno;
	}

	/**
	 * 获取生成的任务
	 * @param thisHead
	 * @return
	 */
	default Task createTask(T thisHead) {
		 // A head that is not an EventDto yields null, and postCreateTask is never called for it.
		 if(thisHead instanceof EventDto) {
			Task task = this.createTaskByPopEventHead((EventDto)thisHead);
			return this.postCreateTask(task);
		 }else {
			 return null;
		 }
		
	}
	
	default Task postCreateTask(Task task){
		return task;
	}
	
	default Task createTaskByPopEventHead(EventDto eventDto) {
		
		 Task task = new Task();

		 String newBillno = getTaskBillno(eventDto.getEvtMainBean().getBillid());
         
	     task.setTask_group(SysParaWdk.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L));
	     
	     if(eventDto.getEvtScopeItemBeans()!=null&&eventDto.getEvtScopeItemBeans().size()>0) {
	    	
	    	 // When scope items exist, the bill number becomes prefix_eid_seqno using only the
	    	 // first item, e.g. DD_BARGAIN-123_E1_5; without items it ends at the eid.
	    	 task.setBillno(newBillno+"_"+eventDto.getEvtMainBean().getEid()+"_"+eventDto.getEvtScopeItemBeans().get(0).getSeqno());
	     }else {
	    	
	    	 task.setBillno(newBillno+"_"+eventDto.getEvtMainBean().getEid());
	     }
	     task.setSrc_billno(eventDto.getEvtMainBean().getBillid()+"");
	
	     task.setEnt_id(eventDto.getEvtMainBean().getEnt_id());
	    
	     task.setTask_type(this.getTaskType());
	
	     task.setData(eventDto);
	     
	     task.setTot_step(1);
	
	     task.setStep(1);
	
	     task.setPh_timestamp(new Date());
	     
	     task.setIsMainTask("Y");
	     
	     task.setParent_billno(eventDto.getEvtMainBean().getBillid());
	     
	     return task;
    }

}
