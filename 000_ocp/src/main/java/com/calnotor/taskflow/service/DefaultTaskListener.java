package com.calnotor.taskflow.service;

import com.alibaba.fastjson.JSON;
import com.calnotor.ocp.taskcore.message.Message;
import com.calnotor.taskflow.TaskComponentFactory;
import com.calnotor.taskflow.entity.Task;

import java.nio.charset.StandardCharsets;

import org.apache.rocketmq.common.message.MessageExt;

/**
 * Base of the TASK_MESSAGE listener: runs each queued task on the worker of its group and type;
 * tasks of groups no executer of this program serves are left to the programs that serve them.
 */
public class DefaultTaskListener {

	public void onMessage(MessageExt ext) {
		// The body is UTF-8 JSON of a Message whose data is the task as JSON text.
		Message msg = JSON.parseObject(new String(ext.getBody(), StandardCharsets.UTF_8), Message.class);
		Task task = JSON.parseObject(msg.getData(), Task.class);
		// Throws ServiceException 10000 when a message arrives before the factory has its context.
		TaskComponentFactory factory = TaskComponentFactory.getTaskWorkerFactory();
		if (factory.hasGroup(task.getTask_group())) { // else the task belongs to another program's flow
			// A type the group lacks throws out of onMessage; only failures inside execTask are
			// stored on the task.
			factory.getWorker(task.getTask_group(), task.getTask_type()).execTask(task);
		}
	}
}
