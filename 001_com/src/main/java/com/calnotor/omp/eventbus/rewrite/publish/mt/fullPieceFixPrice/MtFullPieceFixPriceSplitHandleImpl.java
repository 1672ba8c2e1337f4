/*
 * Split step of the MT full-piece fixed-price flow. execStep does nothing itself; the work is in
 * createSubTask. That method converts the task data to an EventDto, has mtService split it into
 * one EventDto per item and makes one sub-task for each part. getNextTaskType names the create
 * step as the type that follows.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.fullPieceFixPrice;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.service.IMtService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaMt;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description 向美团发布X元M件 按商品拆分任务
 */
@Component("mt.fullPieceFixPrice.split")
public class MtFullPieceFixPriceSplitHandleImpl implements TaskExecuter {
    @Autowired
    IMtService mtService;
    @Override
    public ExecReturn execStep(Task task) {
        // Returns success immediately with no side effects; the fan-out happens in createSubTask.
        return ExecReturn.newSimpleSuccRtn();
    }

    @Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    @Override
    public List<Task> createSubTask(Task task) {
        // 将变执任务数据转换为对应的实体类
        EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);
        // 获取拆分后的for列表
        List<EventDto> list = mtService.splitByEveryItem(head);
        List<Task> list1 = new ArrayList<>();
        for (EventDto d : list) {
            if (d.getEvtScopeItemBeans() != null && d.getEvtScopeItemBeans().size() > 0) {
                // These lines only print the part's item count and first goods code to standard
                // output.
                System.out.println( "goodcodeSize" +d.getEvtScopeItemBeans().size());
                System.out.println( "goodcode" +d.getEvtScopeItemBeans().get(0).getGoods_code());
            }
            // The bill number that newSubTask assigns is replaced just below.
            Task subTask = newSubTask(task, d);
            String tempsql = "";
            String newBillno = head.getEvtMainBean().getBillid();
            // With billid B1, eid 7 and a first seqno of 3, the result is B1_7_3; a part with no
            // scope items gets B1_7. The delete handler reads the last "_" segment as the seqno,
            // so the seqno must stay last.
            if (d.getEvtScopeItemBeans() != null && d.getEvtScopeItemBeans().size() > 0) {
                tempsql = "_" + d.getEvtScopeItemBeans().get(0).getSeqno();
                subTask.setBillno(newBillno + "_" + d.getEvtMainBean().getEid() + tempsql);
            } else {
                subTask.setBillno(newBillno + "_" + d.getEvtMainBean().getEid());
            }
            list1.add(subTask);
        }

        return list1;
    }

    public Task newSubTask(Task task, EventDto thisHead) {
        // mtService.setMainEventOutActId supplies the bill number that is passed to the
        // three-argument newSubTask together with this part.
        String newBillno = mtService.setMainEventOutActId(thisHead);
        return newSubTask(task, newBillno, thisHead);
    }

    public String getTaskType() {
        return SysParaMt.EVENT_PUBLISH.MT_FULLPIECEFIXPRICE_SPLIT.getStr();
    }

    @Override
    public String getNextTaskType() {
        // The create step follows this step, and it works on each sub-task built here.
        return SysParaMt.EVENT_PUBLISH.MT_FULLPIECEFIXPRICE_CREATE.getStr();
    }

    @Override
    public String getTaskGroup() {
        return SysParaMt.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
    }

    @Override
    public void onComplete(Task task) {
    }


}
