/*
 * A per-channel publish factory: isMatch decides whether a head applies, and createTask builds the
 * main Task for it.
 */
package com.calnotor.omp.eventbus.publish;

import com.calnotor.omp.eventbus.event.PopEventHeadBean;
import com.calnotor.omp.eventbus.syspara.SysPara;
import com.calnotor.taskflow.entity.Task;

import java.util.Date;

public interface PublishTaskFactory<T> {
    
    boolean isMatch(T thisHead);
    
    String getPublishChannel();
    
    String getDesc();
    
    String getTaskType();
    
    String getActivityName();
    
    /**
     * Example: activity name "X" and source billno "B1" give "X-B1".
     */
    default String getTaskBillno(String srcBillno) {
        return getActivityName() + "-" + srcBillno;
    }

    default Task createTask(T thisHead) {
        // Only PopEventHeadBean heads are handled; any other head returns null and postCreateTask
        // is not called.
        if (thisHead instanceof PopEventHeadBean) {
            Task task = this.createTaskByPopEventHead((PopEventHeadBean) thisHead);
            return this.postCreateTask(task);
        } else {
            return null;
        }
    }
    
    /**
     * A hook that lets implementations adjust the built task; by default it returns it unchanged.
     */
    default Task postCreateTask(Task task) {
        return task;
    }
    
    
    default Task createTaskByPopEventHead(PopEventHeadBean thisHead) {
        Task task = new Task();
        String newBillno = getTaskBillno(thisHead.getBillno());
        task.setTask_group(SysPara.ACTIVITY_PUBLISH.TASK_GROUP.getVal(0L));
        task.setBillno(newBillno);
        task.setSrc_billno(thisHead.getBillno());
        task.setEnt_id(thisHead.getEnt_id());
        task.setTask_type(getTaskType());
        task.setData(thisHead);
        // A new task starts at step 1 of 4 and is marked as a main task. Its parent_billno is the
        // source billno, which PublishDataStore.getPublishBillno(fso, task) reads back.
        task.setTot_step(4);
        task.setStep(1);
        task.setPh_timestamp(new Date());
        task.setIsMainTask("Y");
        task.setParent_billno(thisHead.getBillno());
        return task;
    }
}
