package com.calnotor.taskflow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.taskcore.service.TaskProducer;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

/**
 * The workers of the task flow, one per TaskExecuter bean, found by task group and type. A worker
 * receives a task by storing it (status N) and sending it on topic TASK_MESSAGE; the program's
 * DefaultTaskListener then runs it on the same worker, which stores the outcome (status Y, or E
 * with the error) and hands the follow-on tasks to their workers. Tasks are stored in table
 * taskflow_task of storage StorageOperation_task when the program has that bean.
 */
@Component
public class TaskComponentFactory implements ApplicationContextAware {

	public static final String TOPIC = "TASK_MESSAGE";
	public static final String STORAGE = "StorageOperation_task";
	public static final String TABLE = "taskflow_task";

	private static final Logger logger = LoggerFactory.getLogger(TaskComponentFactory.class);

	private static TaskComponentFactory factory;

	private ApplicationContext context;

	private Map<String, TaskWorker> workers;

	@Override
	public void setApplicationContext(ApplicationContext context) {
		this.context = context;
		// Kept in a static so code that Spring does not create, such as the message listener, can
		// reach the workers. Until then getTaskWorkerFactory throws ServiceException 10000.
		factory = this;
	}

	public static TaskComponentFactory getTaskWorkerFactory() {
		if (factory == null) {
			throw new ServiceException("10000", "任务工厂未初始化");
		}
		return factory;
	}

	/** The worker of the executer registered for group and type; ServiceException 10000 if none. */
	public TaskWorker getWorker(String taskGroup, String taskType) {
		// The key is group + "|" + type, built the same way as in getWorkers().
		TaskWorker worker = getWorkers().get(taskGroup + "|" + taskType);
		if (worker == null) {
			throw new ServiceException("10000", "没有找到任务组[{0}]类型[{1}]的任务执行器", taskGroup, taskType);
		}
		return worker;
	}

	/** True when an executer of this program serves the task group (the topic is shared by programs). */
	public boolean hasGroup(String taskGroup) {
		// The "|" is part of the prefix so that group "A" does not match the keys of group "AB".
		return getWorkers().keySet().stream().anyMatch(k -> k.startsWith(taskGroup + "|"));
	}

	/**
	 * Built on first use rather than when the context is set. It is synchronized so that
	 * concurrent first callers do not build two maps.
	 */
	private synchronized Map<String, TaskWorker> getWorkers() {
		if (workers == null) {
			workers = new HashMap<>();
			for (Map.Entry<String, TaskExecuter> e : context.getBeansOfType(TaskExecuter.class).entrySet()) {
				TaskExecuter executer = e.getValue();
				// Two executers with the same group and type: the later one in the bean map wins,
				// and only a warning is logged.
				TaskWorker old = workers.put(executer.getTaskGroup() + "|" + executer.getTaskType(), new TaskWorker(executer));
				if (old != null) {
					logger.warn("task executer {} replaces {} for group {} type {}", e.getKey(), old.executer.getClass(),
							executer.getTaskGroup(), executer.getTaskType());
				}
			}
		}
		return workers;
	}

	/** Runs op on the task storage and releases it; nothing when the program has no such storage. */
	private void store(Consumer<FStorageOperations> op) {
		// Without this bean, tasks are still queued and run, but nothing is stored and finish()
		// updates nothing.
		if (!context.containsBean(STORAGE)) {
			return;
		}
		FStorageOperations fso = context.getBean(STORAGE, FStorageOperations.class);
		try {
			op.accept(fso);
		} finally {
			// In finally, so the storage is released even when the insert or update throws.
			fso.destroy();
		}
	}

	public class TaskWorker {

		private final TaskExecuter executer;

		TaskWorker(TaskExecuter executer) {
			this.executer = executer;
		}

		/** Stores the task and queues it for execution. */
		public void receiveTask(Task task) {
			JSONObject row = (JSONObject) JSON.toJSON(task);
			// data is stored as JSON text, not as a nested object.
			row.put("data", JSON.toJSONString(task.getData()));
			row.put("status", "N");
			// Stored before it is queued, so the row with status N already exists when the
			// listener's finish() updates it by ph_key.
			store(fso -> fso.insert(row, TABLE));
			TaskProducer.produce(task.getEnt_id(), TOPIC, task.getTask_group(), task.getBillno(), task);
		}

		/**
		 * Runs the step, passes each follow-on task to the worker of its type and stores the outcome
		 * with the fields the step changed. A failure is stored on the task, not thrown.
		 */
		public void execTask(Task task) {
			ExecReturn rtn = null;
			try {
				rtn = executer.execStep(task);
				// Follow-on tasks are created only after execStep returned; a throwing step sends
				// none.
				List<Task> subTasks = executer.createSubTask(task);
				if (subTasks != null) {
					for (Task sub : subTasks) {
						// A follow-on type with no worker throws here. Earlier follow-on tasks
						// stay queued, and this task is stored as E.
						getWorker(sub.getTask_group(), sub.getTask_type()).receiveTask(sub);
					}
				}
				executer.onComplete(task);
				finish(task, rtn, null);
			} catch (RuntimeException e) {
				logger.error("task {} ({}/{}) failed", task.getBillno(), task.getTask_group(), task.getTask_type(), e);
				// rtn is set when the failure came after execStep (in createSubTask, receiveTask
				// or onComplete). Its fields and result are then stored along with status E.
				finish(task, rtn, e);
			}
		}

		private void finish(Task task, ExecReturn rtn, RuntimeException error) {
			Update upd = new Update().set("status", error == null ? "Y" : "E")
					.set("errmsg", error == null ? null : String.valueOf(error.getMessage()));
			if (rtn != null) {
				JSONObject row = (JSONObject) JSON.toJSON(task);
				if (rtn.getUptFields() != null) {
					// Names are trimmed and read from the task as it is after the step. Example:
					// "others_billno, step" writes both current values.
					for (String field : rtn.getUptFields().split(",")) {
						upd.set(field.trim(), row.get(field.trim()));
					}
				}
				upd.set("result", rtn.getResult() == null ? null : JSON.toJSONString(rtn.getResult()));
			}
			store(fso -> fso.update(new Query(Criteria.where("ph_key").is(task.getPh_key())), upd, TABLE));
		}
	}
}
