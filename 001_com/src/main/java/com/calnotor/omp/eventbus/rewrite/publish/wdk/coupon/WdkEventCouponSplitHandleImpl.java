/*
 * Task-flow executor for the coupon split step. Its execStep does nothing but report success.
 * createSubTask decodes the task data into an EventDto, has taoXDService split it into several
 * documents, and builds one child task per piece. Each child is keyed by the out-activity id from
 * setMainEventOutActId, and getNextTaskType sends the children on to the coupon-create type.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.coupon;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.service.ITaoXDService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaWdk;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 拆分应用层单据
 */
@Component("wdk.event.coupon.split")
public class WdkEventCouponSplitHandleImpl implements TaskExecuter {
   @Autowired
   ITaoXDService taoXDService;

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

      // 开始拆分
      List<EventDto> list = taoXDService.splitEventDto(head);

      List<Task> subTaskList = new ArrayList<>();
      for (EventDto thishead : list) {
         Task subTask = newSubTask(task, thishead);
         subTaskList.add(subTask);
      }
      // If the split returns an empty list, no child tasks are created.
      return subTaskList;
   }

   public Task newSubTask(Task task, EventDto thisHead) {
      // The child's bill number is the id that setMainEventOutActId returns for this piece, not
      // the parent's bill number.
      String newBillno = taoXDService.setMainEventOutActId(thisHead);
      // Passes the parent task, that number and the piece to the three-argument newSubTask
      // overload.
      return this.newSubTask(task, newBillno, thisHead);
   }

   @Override
   public String getTaskType() {
      return SysParaWdk.EVENT_PUBLISH.WDK_COUPON_SPLIT.getStr();
   }

   @Override
   public String getNextTaskType() {
      return SysParaWdk.EVENT_PUBLISH.WDK_COUPON_CREATE.getStr();
   }

   @Override
   public String getTaskGroup() {
      return SysParaWdk.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
   }

   @Override
   public void onComplete(Task task) {
   }
}
