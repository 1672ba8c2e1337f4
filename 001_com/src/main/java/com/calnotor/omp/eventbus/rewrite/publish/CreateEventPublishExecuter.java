/*
 * Acts as the task-flow step that fans one event out into publish tasks. createSubTask rebuilds
 * the EventDto from the task data, asks publishService for the factory list, keeps the factories
 * it filters as matching, and has each of them build one task. execStep does no work and always
 * reports success, so the real output of this executer is the sub-task list.
 */
package com.calnotor.omp.eventbus.rewrite.publish;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.service.IPublishService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaWdk;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 
 * @Description  1.根据活动总定义 获取渠道 获取直接下发发布的 创建任务执行器列表
 * 2.分别执行各任务执行器 并完成任务创建
 *
 */
@Component("createEventPublish")
public class CreateEventPublishExecuter implements TaskExecuter {

	private Logger log = LoggerFactory.getLogger(CreateEventPublishExecuter.class);
	
	@Autowired
	IPublishService publishService;
	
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
		//把数据头初始化出来；
		EventDto head = JSONObject.toJavaObject(task.getData(),EventDto.class);
		
		//获取 发布渠道列表 
		List<PublishEventTaskFactory> taskFactorys = publishService.
				initTaskFactoryList();
		
		//根据eventDto 筛选出匹配的发布任务工厂
		List<PublishEventTaskFactory> FactoryList= publishService.filter(head, taskFactorys);
		
		// When nothing matches, the case is only logged at debug level; the method still returns
		// an empty list rather than failing.
		if(FactoryList.size()==0) {
		  ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH",
		   "没有匹配的活动发布",0);
		}
		
		System.out.println("\n\n\n\n\n"+"开始执行任务前"+FactoryList.size());
		//由匹配的 task工厂 全部 生成 task 集合 统一返回
		List<Task> taskList =new ArrayList<Task>();
		for(PublishEventTaskFactory factory : FactoryList) {
			Task newTask = factory.createTask(head);
		    // Each created task gets a new ph_key from UniqueID before it is added to the list.
		    newTask.setPh_key(UniqueID.getUniqueID());
			taskList.add(newTask);
			
		}
		System.out.println("\n\n\n\n\n"+"开始执行任务后"+taskList.size());
		return taskList;
	}

	@Override
	public String getTaskType() {
		return "PUBLISH_CREATE";
	}

	@Override
	public String getNextTaskType() {
		return null;
	}

	@Override
	public String getTaskGroup() {
		// Looked up with key 0L, the same group that PublishEventTaskFactory assigns to the tasks
		// it builds.
		return SysParaWdk.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
	}

	@Override
	public void onComplete(Task task) {

	}

}
