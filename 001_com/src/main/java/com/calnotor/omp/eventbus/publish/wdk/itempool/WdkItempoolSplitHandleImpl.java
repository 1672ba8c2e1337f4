/*
 * Executes the item-pool split step. createSubTask reads the task's JSON data into a
 * PopEventHeadBean and splits it into one head per rule. When the head has more than one date row,
 * it makes one head per rule and date row instead. Each head is wrapped in a subtask whose type
 * comes from getNextTaskType. execStep does no work and reports success.
 */
package com.calnotor.omp.eventbus.publish.wdk.itempool;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.eventbus.event.PopEventDateBean;
import com.calnotor.omp.eventbus.event.PopEventHeadBean;
import com.calnotor.omp.eventbus.event.PopEventRuleBean;
import com.calnotor.omp.eventbus.syspara.SysPara;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component("wdk.itempool.split")
public class WdkItempoolSplitHandleImpl implements TaskExecuter
{

	/**
	 * 根据sopname获取FMybatisTemplate实例
	 */
	public FMybatisTemplate getFMybatisTemplate(String sopName)
	{
		return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
	}

	/**
	 * 规则组拆分，此处默认不拆分
	 */
	private List<PopEventRuleBean> getRuleList(PopEventHeadBean head)
	{
		// Each rule is its own group, so the head's rule list is returned unchanged.
		return head.getPopeventruledet();
	}

	/**
	 * 据规则拆分成多个活动
	 */
	public List<PopEventHeadBean> splitActivity(PopEventHeadBean head)
	{
		List<PopEventHeadBean> rtn = new ArrayList<PopEventHeadBean>();
		List<PopEventRuleBean> ruleList = getRuleList(head);
		// Example: 2 rules and 3 date rows give 6 heads; 2 rules and a single date row give 2
		// heads.
		for (PopEventRuleBean rule : ruleList)
		{
			// 按时间拆分单据
			if (null != head.getPopeventdatedet() && head.getPopeventdatedet().size() > 1)
			{
				for (PopEventDateBean det : head.getPopeventdatedet())
				{
					// Each output head gets a fresh rule list holding only the current rule.
					PopEventHeadBean thisHead = head.clone();
					thisHead.setPopeventruledet(new ArrayList<PopEventRuleBean>());
					thisHead.getPopeventruledet().add(rule);
					// The clone's date list is emptied and refilled with the one row, leaving one
					// date row per head.
					thisHead.getPopeventdatedet().clear();
					thisHead.getPopeventdatedet().add(det);
					rtn.add(thisHead);
				}
			} else
			{
				PopEventHeadBean thisHead = head.clone();
				thisHead.setPopeventruledet(new ArrayList<PopEventRuleBean>());
				thisHead.getPopeventruledet().add(rule);
				rtn.add(thisHead);
			}
		}
		return rtn;
	}

	/**
	 * 组装子任务，单号由规则单号和日期行号组成
	 */
	public Task newSubTask(Task task, PopEventHeadBean thisHead)
	{
		// get(0) relies on splitActivity putting exactly one rule on each head. Example: task
		// billno B1, rule billno R7 and date rowno 2 give B1-R7-2; with no date rows it is B1-R7.
		String newBillno = task.getBillno() + "-" + thisHead.getPopeventruledet().get(0).getPoprulebillno();
		if (null != thisHead.getPopeventdatedet() && thisHead.getPopeventdatedet().size() > 0)
		{
			newBillno = newBillno + "-" + thisHead.getPopeventdatedet().get(0).getRowno();
		}
		return newSubTask(task, newBillno, thisHead);
	}

	/**
	 * 执行拆分任务，不应该在这里执行，应该在sop中先拆分好。
	 */
	@Override
	public ExecReturn execStep(Task task)
	{
		// Reports success without doing anything; the splitting happens in createSubTask.
		return ExecReturn.newSimpleSuccRtn();
	}

	@Override
	public Object getTaskDataByTaskInfo(Task task)
	{
		return null;
	}

	/**
	 * 创建下一步任务
	 */
	@Override
	public List<Task> createSubTask(Task task)
	{
		// The task data is converted with fastjson, so its field names must match
		// PopEventHeadBean's properties.
		PopEventHeadBean head = JSONObject.toJavaObject(task.getData(), PopEventHeadBean.class);
		// 将活动按规则拆分
		List<PopEventHeadBean> listHead = splitActivity(head);
		List<Task> subTaskList = new ArrayList<Task>();
		for (PopEventHeadBean thishead : listHead)
		{
			// 组装子任务
			Task subTask = newSubTask(task, thishead);
			subTaskList.add(subTask);
		}
		return subTaskList;
	}

	/**
	 * 拆分任务TaskType
	 */
	@Override
	public String getTaskType()
	{
		return SysPara.ACTIVITY_PUBLISH.WDK_ITEMPOOL_SPLIT.getStr();
	}

	/**
	 * 下级任务TaskType
	 */
	@Override
	public String getNextTaskType()
	{
		// Subtasks created by createSubTask are of this type, WDK_ITEMPOOL_CREATE.
		return SysPara.ACTIVITY_PUBLISH.WDK_ITEMPOOL_CREATE.getStr();
	}

	/**
	 * 任务组
	 */
	@Override
	public String getTaskGroup()
	{
		return SysPara.ACTIVITY_PUBLISH.TASK_GROUP.getVal(0);
	}

	/**
	 * 完成
	 */
	@Override
	public void onComplete(Task task)
	{

	}
}
