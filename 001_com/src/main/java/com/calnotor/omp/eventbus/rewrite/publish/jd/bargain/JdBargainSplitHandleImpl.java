/*
 * Splits a JD bargain event into child events and starts one create task for each. execStep does
 * no work of its own. The fan-out happens in createSubTask: it asks jdService.splitByEveryItem for
 * the child events and gives each resulting task a billno built from the parent bill and the
 * child. getNextTaskType points the children at the create step.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.bargain;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.service.IJdService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaJd;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("jd.bargain.split")
public class JdBargainSplitHandleImpl implements TaskExecuter {
    @Autowired
    IJdService jdService;
    @Override
    public ExecReturn execStep(Task task) {
        // All work for this step happens in createSubTask.
        return ExecReturn.newSimpleSuccRtn();
    }

    @Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }
    @Override
    public List<Task> createSubTask(Task task) {
        EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);
        List<EventDto> list = jdService.splitByEveryItem(head);
        List<Task> subTaskList = new ArrayList<>();
        for (EventDto d:list){
            if(d.getEvtScopeItemBeans()!=null && d.getEvtScopeItemBeans().size()>0){
                System.out.println("goodcodeSize"+d.getEvtScopeItemBeans().size());
                // Logs the first scope item's goods code when the split event has at least one
                // scope item.
                System.out.println("goodcode"+d.getEvtScopeItemBeans().get(0).getGoods_code());
            }
            Task subTask = this.newSubTask(task, d);
            // The billno from newSubTask is replaced by the parent billid joined with the child's
            // eid and, when the child has scope items, the first item's seqno. So billid B1, eid 7
            // and seqno 2 give B1_7_2, and with no items B1_7.
            String newBillno = head.getEvtMainBean().getBillid();
            if(d.getEvtScopeItemBeans()!=null && d.getEvtScopeItemBeans().size()>0){
                subTask.setBillno(newBillno + "_" + d.getEvtMainBean().getEid()+"_"+d.getEvtScopeItemBeans().get(0).getSeqno());
            }else{
                subTask.setBillno(newBillno + "_" + d.getEvtMainBean().getEid());
            }
            subTaskList.add(subTask);
        }
        return subTaskList;
    }

    /**
     * The string from setMainEventOutActId becomes the child's first billno, which createSubTask
     * then overwrites.
     */
    public Task newSubTask(Task task, EventDto thisHead) {
        String newBillno = jdService.setMainEventOutActId(thisHead);
        return this.newSubTask(task, newBillno, thisHead);
    }
    @Override
    public String getTaskType() {
        return SysParaJd.EVENT_PUBLISH.JD_BARGAIN_SPLIT.getStr();
    }
    @Override
    public String getNextTaskType() {
        return SysParaJd.EVENT_PUBLISH.JD_BARGAIN_CREATE.getStr();
    }
    @Override
    public String getTaskGroup() {
        return SysParaJd.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
    }
    @Override
    public void onComplete(Task task) {

    }
}
