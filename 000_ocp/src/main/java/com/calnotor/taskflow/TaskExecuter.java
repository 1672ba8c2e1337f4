package com.calnotor.taskflow;

import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.Date;
import java.util.List;

/**
 * One step kind of a task flow, a bean found by (getTaskGroup, getTaskType). The flow runs
 * execStep, then hands each task of createSubTask to the worker of its own type (newSubTask gives
 * them getNextTaskType), then calls onComplete.
 */
public interface TaskExecuter {

	String getTaskGroup();

	String getTaskType();

	/** The type of the tasks newSubTask creates; null for the last step. */
	String getNextTaskType();

	/** Does the step's work; throws to fail the task. */
	ExecReturn execStep(Task task);

	/** The tasks that follow this one once its step has succeeded (empty or null for none). */
	List<Task> createSubTask(Task task);

	Object getTaskDataByTaskInfo(Task task);

	/**
	 * Called only after execStep and the hand-over of all follow-on tasks succeeded; never on
	 * failure.
	 */
	void onComplete(Task task);

	/**
	 * A follow-on task of parent with its own billno and data: same enterprise, group, source bill
	 * and outside number, parent_billno = the parent's billno, type getNextTaskType, the next step,
	 * a new ph_key.
	 */
	default Task newSubTask(Task parent, String billno, Object data) {
		Task task = new Task();
		// A new ph_key, so the child gets its own stored row rather than updating the parent's.
		task.setPh_key(UniqueID.getUniqueID());
		task.setEnt_id(parent.getEnt_id());
		task.setBillno(billno);
		task.setSrc_billno(parent.getSrc_billno());
		task.setParent_billno(parent.getBillno());
		task.setOthers_billno(parent.getOthers_billno());
		task.setTask_group(parent.getTask_group());
		// The type comes from this executer, not from the parent. If it is null, the flow looks up
		// key "group|null" and fails.
		task.setTask_type(getNextTaskType());
		task.setIsMainTask("N");
		// The step counts up from the parent; tot_step is carried over unchanged.
		task.setStep(parent.getStep() + 1);
		task.setTot_step(parent.getTot_step());
		task.setPh_timestamp(new Date());
		task.setData(data);
		return task;
	}
}
