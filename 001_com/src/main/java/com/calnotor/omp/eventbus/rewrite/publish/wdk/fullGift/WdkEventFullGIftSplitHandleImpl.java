/*
 * Splits one full-gift event into several events and turns each one into a child task. execStep
 * does no work of its own and reports success, so all the effect comes from createSubTask. There,
 * the task's JSON data becomes an EventDto, which ITaoXDService.splitEventDto divides. Each part
 * gets its own billno from setMainEventOutActId before it is wrapped as a subtask.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.fullGift;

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

/**
 * 淘鲜达满赠活动拆分
 */
@Component("wdk.fullGift.split")
public class WdkEventFullGIftSplitHandleImpl implements TaskExecuter{
	@Autowired
	ITaoXDService taoXDService;

	/**
	 * 根据一个或者多个任务，生成一个回执，在异步回调消息时，可根据RequestID及消息的内容确定唯一的回执Task，用以更新主信息
	 * 主任务只需要把回执生成的值返回 客户端接收到回执，并回调相应的接口，再把结果状态更新到主信息，因此，不需要向事务报告回执（不需要在接口内实现onComplete方法）
	 */
	@Override
	public ExecReturn execStep(Task task) {
		// Performs no action, so the split task always succeeds and only its subtasks do real
		// work.
		return ExecReturn.newSimpleSuccRtn();
	}

	/**
	 * 根据任务构造发送的数据对象，在任务初始化后开始处理，这里需要自己根据任务获取,router只是组合数据对象，里面不会进行其他业务
	 * 需要自己根据任务的BILLNO获取数据       如果需要在内部递归执行，可以把结果暂存内存，或放入任务备份字段   如果发现获取的结果和任务的细单轨迹不一致，可抛出错误  
	 * 不需要从其他依赖任务获取数据时，不需要实现本方法，这样数据就是自己表中的数据。
	 */
	@Override
	public Object getTaskDataByTaskInfo(Task task) {
		return null;
	}

	/**
	 * 分拆任务，当前任务需要产生子任务时，成功完成后把结果返回，用于创建子任务，如果不需要，直接返回null即可
	 */
	@Override
	public List<Task> createSubTask(Task task) {
		// The task data must deserialize to an EventDto; that whole head is what the service
		// splits.
		EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);
		List<EventDto> list = taoXDService.splitEventDto(head);
		List<Task> subTaskList=new ArrayList<Task>();
		// One subtask is created per split result, in list order. An empty split gives an empty
		// list and so no subtasks.
		for(EventDto thishead : list){
			Task subTask = newSubTask(task, thishead);      //创建子任务
			subTaskList.add(subTask);
		}
		return subTaskList;
	}
	/**
	 * 子任务创建 ，data中保存对应的子任务数据组
	 * @param task
	 * @param thisHead
	 * @return
	 */
	public Task newSubTask(Task task, EventDto thisHead) {
		// The billno comes from setMainEventOutActId on this slice, so each child carries its own
		// number rather than the parent's. It is passed with the parent task and the slice to the
		// three-argument newSubTask.
		String newBillno = taoXDService.setMainEventOutActId(thisHead);
		return newSubTask(task, newBillno, thisHead);
	}


	/**
	 * 返回任务类型，保证唯一，系统规则为company.subsystem.tablename.model，控制模块的模块规则为company.subsystem.controll.xxxxx
	 */
	@Override
	public String getTaskType() {
		return SysParaWdk.EVENT_PUBLISH.WDK_FULLGIFT_SPLIT.getStr();
	}

	/**
	 * 返回子任务的类型，当createSubTask返回子任务时，设置子任务的类型
	 */
	@Override
	public String getNextTaskType() {
		// Names the create-item type as the next task type for the children produced by
		// createSubTask.
		return SysParaWdk.EVENT_PUBLISH.WDK_FULLGIFT_CREATE_ITEM.getStr();
	}

	/**
	 * 任务组用于定义任务执行的线程池，当一个分组任务过多时，可以把任务分组定义在不同的线程池中执行，<br>
	 * 线程池可用程序根据执行情况动态增减。<br>
	 * 如果只需要定义一个线程池，全部返回同一个分组名即可，不要返回Null。
	 */
	@Override
	public String getTaskGroup() {
		return SysParaWdk.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
	}

	/**
	 * 当前任务完成后调用本方法,用于收集回执方式，把处理结果通知给主任务
	 */
	@Override
	public void onComplete(Task task) {
	}

}
