/*
 * Splits one activity-publish event into one subtask per matching publish factory. createSubTask
 * turns the task data into a PopEventHeadBean and rebuilds the factory list from a comma-separated
 * system parameter of Spring bean names. It keeps the factories whose isMatch accepts the head,
 * asks each to build a task, and gives every task a fresh ph_key. execStep only reports success,
 * and no next task type is named, so the work is carried by the subtasks.
 */
package com.calnotor.omp.eventbus.publish;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.eventbus.event.PopEventHeadBean;
import com.calnotor.omp.eventbus.syspara.SysPara;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("createActivityPublish")
public class CreateActivityPublishExecuter implements TaskExecuter {

    public ExecReturn execStep(Task task) {
        return ExecReturn.newSimpleSuccRtn();
    }

    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    public List<Task> createSubTask(Task task) {
        PopEventHeadBean head = JSONObject.toJavaObject(task.getData(), PopEventHeadBean.class);

        // The factory list is rebuilt on every call rather than held in a field.
        List<PublishTaskFactory> taskFactorys = initTaskFactoryList();

        List<PublishTaskFactory> FactoryList = filter(head, taskFactorys);

        // With no match this only logs and falls through, so an empty list is returned and nothing
        // is thrown.
        if (FactoryList.size() == 0) {
        	ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH", "没有匹配的活动发布", 0L, new Object[] {});
        }
        
        List<Task> taskList = new ArrayList<>();
        for (PublishTaskFactory factory : FactoryList) {
            Task newTask = factory.createTask(head);
            // The default createTaskByPopEventHead does not set ph_key, so the executer sets it
            // here, one UniqueID per subtask.
            newTask.setPh_key(UniqueID.getUniqueID());
            taskList.add(newTask);
        }

        return taskList;
    }

    public String getTaskType() {
        return "PUBLISH_CREATE";
    }

    public String getNextTaskType() {
        return null;
    }

    public String getTaskGroup() {
        // The same parameter supplies the task_group that the default createTaskByPopEventHead
        // writes, so subtasks land in this executer's group.
        return SysPara.ACTIVITY_PUBLISH.TASK_GROUP.getVal(0L);
    }

    public void onComplete(Task task) {
    }

    private Logger log = LoggerFactory.getLogger(CreateActivityPublishExecuter.class);

    /**
     * Keeps the configured order and logs a match or non-match line for each factory with its
     * channel and description.
     */
    private List<PublishTaskFactory> filter(PopEventHeadBean head, List<PublishTaskFactory> taskFactorys) {
        List<PublishTaskFactory> rtn = new ArrayList<>(taskFactorys.size());
        for (PublishTaskFactory factory : taskFactorys) {
            if (factory.isMatch(head)) {
            	rtn.add(factory);
                ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_MATCHED", "匹配渠道[{0}]活动[{1}]的分发定义", 0L,
                    new Object[] {factory.getPublishChannel(), factory.getDesc()});
            } else {
            	ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH", "没有匹配渠道[{0}]活动[{1}]的分发定义", 0L,
                        new Object[] {factory.getPublishChannel(), factory.getDesc()});
            }
        }
        return rtn;

    }

    /**
     * Example: a value of "a,b" splits into "a" and "b", and each is looked up as a bean. Names
     * are not trimmed, so "a, b" looks up " b". A name listed twice is added twice and so yields
     * two subtasks. An empty or missing value gives an empty list.
     */
    private List<PublishTaskFactory> initTaskFactoryList() {
        List<PublishTaskFactory> taskFactorys = new ArrayList<>();
        String taskFactoryArrayStr = SysPara.ACTIVITY_PUBLISH.TASK_FACTORYS.getVal(0L);
        if (!StringUtils.isEmpty(taskFactoryArrayStr)) {
            String[] taskFactoryArray = taskFactoryArrayStr.split(",");
            for (int i = 0; i < taskFactoryArray.length; i++) {
                String factoryName = taskFactoryArray[i];
                // Names that are not registered beans are skipped without a log line.
                if (SpringBeanFactory.containsBean(factoryName)) {
                    try {
                        PublishTaskFactory taskFactory = SpringBeanFactory.getBean(factoryName, PublishTaskFactory.class);
                        taskFactorys.add(taskFactory);
                    } catch (Exception e) {
                    	// A lookup failure, such as a bean of another type, is logged and skipped
                    	// so the other factories still load.
                    	ServiceLogs.errLog("CreatePublishTask", e, "查找工厂对象[{0}]失败", new Object[] {factoryName});
                    }
                }
            }
            
        }
        return taskFactorys;
    }

}
