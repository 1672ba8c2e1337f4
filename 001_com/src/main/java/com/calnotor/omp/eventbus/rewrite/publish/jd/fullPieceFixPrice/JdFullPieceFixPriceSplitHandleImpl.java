/*
 * First step of the chain. execStep only reports success, while createSubTask splits the event
 * into separate events via jdService.splitByEveryItem and makes one sub-task per piece. Each
 * sub-task's billno is built from the parent bill id, the piece's eid and the seqno of the piece's
 * first scope item.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.fullPieceFixPrice;

import com.alibaba.fastjson.JSONObject;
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

@Component("jd.fullPieceFixPrice.split")
public class JdFullPieceFixPriceSplitHandleImpl implements TaskExecuter {
    @Autowired
    IJdService jdService;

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

        EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);

        List<EventDto> list = jdService.splitByEveryItem(head);

        List<Task> subTaskList = new ArrayList<>();

        for (EventDto d:list){

            // The billno that newSubTask derives from setMainEventOutActId is replaced just below.
            Task subTask = this.newSubTask(task, d);

            String newBillno =head.getEvtMainBean().getBillid();
            // For example, billid B1, eid 7 and first seqno 2 give B1_7_2; with no scope items the
            // result is B1_7.
            if (d.getEvtScopeItemBeans()!=null&&d.getEvtScopeItemBeans().size()>0){
                subTask.setBillno(newBillno+""+"_"+d.getEvtMainBean().getEid()+"_"+d.getEvtScopeItemBeans().get(0).getSeqno());
            }else {
                subTask.setBillno(newBillno+""+"_"+d.getEvtMainBean().getEid());
            }

            subTaskList.add(subTask);

        }

        return subTaskList;
    }

    public Task newSubTask(Task task, EventDto thisHead) {

        String newBillno = jdService.setMainEventOutActId(thisHead);

        return newSubTask(task, newBillno, thisHead);
    }

    @Override
    public String getTaskType() {
        return SysParaJd.EVENT_PUBLISH.JD_FULLPIECEFIXPRICE_SPLIT.getStr();
    }

    @Override
    public String getNextTaskType() {
        // The step after split is create.
        return SysParaJd.EVENT_PUBLISH.JD_FULLPIECEFIXPRICE_CREATE.getStr();
    }

    @Override
    public String getTaskGroup() {
        return SysParaJd.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
    }

    @Override
    public void onComplete(Task task) {

    }
}
