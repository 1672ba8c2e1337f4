package com.calnotor.omp.eventbus.rewrite.publish.sdg.bargain;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.service.ISdgService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaSdg;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * First step of bargain publishing: it does no work itself and only fans the event out into one
 * sub-task per item.
 */
@Component("sdg.bargain.split")
public class SdgBargainSplitHandleImpl implements TaskExecuter {

    @Autowired
    ISdgService sdgService;

    @Override
    public ExecReturn execStep(Task task) {
        // All the real work happens in createSubTask; this step only reports success.
        return ExecReturn.newSimpleSuccRtn();
    }

    @Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    @Override
    public List<Task> createSubTask(Task task) {
        // The split below yields events that each hold at most one scope item, so each becomes its
        // own sub-task.
        EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);
        // 将多规格拆分成单条规格处理
        List<EventDto> list = sdgService.splitByEveryItem(head);
        List<Task> subTaskList = new ArrayList<Task>();
        for (EventDto d : list) {
            if (d.getEvtScopeItemBeans() != null && d.getEvtScopeItemBeans().size() > 0) {
                System.out.println("goodcodeSize" + d.getEvtScopeItemBeans().size());
                System.out.println("goodcode" + d.getEvtScopeItemBeans().get(0).getGoods_code());
            }
            Task subTask = newSubTask(task, d);
            // A sub-task bill number is billid_eid_seqno, or billid_eid when the split event has
            // no items, which keeps it unique per item.
            String newBillno = head.getEvtMainBean().getBillid();
            if (d.getEvtScopeItemBeans() != null && d.getEvtScopeItemBeans().size() > 0) {
                // The billno set here replaces the one that newSubTask built from the out-activity
                // id.
                subTask.setBillno(newBillno + "_" + d.getEvtMainBean().getEid() + "_"
                        + d.getEvtScopeItemBeans().get(0).getSeqno());
            } else {
                subTask.setBillno(newBillno + "_" + d.getEvtMainBean().getEid());
            }
            subTaskList.add(subTask);
        }
        return subTaskList;
    }

    public Task newSubTask(Task task, EventDto thisHead) {
        // setMainEventOutActId is called for every split event, so it runs once per sub-task.
        String newBillno = sdgService.setMainEventOutActId(thisHead);
        return newSubTask(task, newBillno, thisHead);
    }
    @Override
    public String getTaskType() {
        return SysParaSdg.EVENT_PUBLISH.SDG_BARGAIN_SPLIT.getStr();
    }

    @Override
    public String getNextTaskType() {
        return SysParaSdg.EVENT_PUBLISH.SDG_BARGAIN_CREATE.getStr();
    }

    @Override
    public String getTaskGroup() {
        return SysParaSdg.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
    }

    @Override
    public void onComplete(Task task) {

    }
}
