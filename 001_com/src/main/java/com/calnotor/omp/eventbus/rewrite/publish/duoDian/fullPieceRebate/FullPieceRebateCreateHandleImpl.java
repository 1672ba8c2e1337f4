/*
 * Turns one event bill carried by a task into a single buy-N-items-for-a-discount request and
 * sends it through DuoDianCall. execStep parses the task data and builds the base payload with
 * IDuodianService. It then splits the bill into per-item details with IEventService and gathers
 * every item's goods code into that one payload. The trigger count and discount come from the
 * first ladder row of the first item that leaves a non-zero trigger. Failures are logged and
 * rethrown as ServiceException 70013; success returns ExecReturn.newSuccAndUptRtn with
 * "others_billno".
 */
package com.calnotor.omp.eventbus.rewrite.publish.duoDian.fullPieceRebate;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.model.entity.EvtPolicyLadderBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.DuodianRequestDto;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.FullPieceRebateProInfo;
import com.calnotor.omp.eventbus.rewrite.service.IDuodianService;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.DuoDianCall;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaDuoDian;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("duodian.fullPieceRebate.create")
public class FullPieceRebateCreateHandleImpl extends BaseController implements TaskExecuter {

    @Autowired
    ITxdTestService txdTestService;
    @Autowired
    IDuodianService duodianService;
    @Autowired
    IEventService eventService;

    @Override
    public ExecReturn execStep(Task task) {
        // fastjson converts the task data into EventDto, the single source for every later step.
        EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);

        try {
            FullPieceRebateProInfo info = (FullPieceRebateProInfo) duodianService
                    .createDuodianBaseInfoDto(data, FullPieceRebateProInfo.class);

            DuodianRequestDto request = new DuodianRequestDto();
            // A new trace ID from UniqueID is created for each execution.
            request.setTraceId(UniqueID.getUniqueID()+"");
            List<String> joinMaterialCodes = new ArrayList<>();
            List<FullPieceRebateProInfo> listInfo = new ArrayList<FullPieceRebateProInfo>();

            // Null until the first split item sets it; all items share this one payload, so a
            // single activity entry is sent no matter how many items.
            FullPieceRebateProInfo fullPieceRebateProInfo = null;

            // 按活动范围拆分事项明细
            List<EventItemDto> listHead = eventService.splitItem(data);

            for(EventItemDto thishead : listHead){
                // 查询每条事项明细对应的细单
                EvtScopeItemBean item = thishead.getEvtScopeItemBean();
                thishead = eventService.listGiftLadder(thishead);
                if(fullPieceRebateProInfo == null){
                    // Channel data comes only from the first item's scope row.
                    fullPieceRebateProInfo = (FullPieceRebateProInfo) duodianService.setChannel(item,data,info);
                }
                // 参与活动的货号
                joinMaterialCodes.add(item.getGoods_code());

                // 触发值和折扣值
                List<EvtPolicyLadderBean> ladderBeans = thishead.getEvtPolicyLadderBeanList(); //阶梯政策内容
                // Only the first ladder row is used, with no look at its amount condition, and
                // only while the trigger is still 0; a condsl of 0 leaves it 0 so the next item
                // sets it again. An empty ladder list makes get(0) throw, ending in
                // ServiceException 70013.
                if(fullPieceRebateProInfo.getTriggerValue()==0){
                    fullPieceRebateProInfo.setTriggerValue((long)(ladderBeans.get(0).getCondsl()));
                    // The discount is scaled by 10000 and rounded. For example, popje 0.85 gives
                    // 8500, and 0.8 gives 8000.
                    long rebateValue = Math.round(ladderBeans.get(0).getPopje() * 10000);
                    fullPieceRebateProInfo.setRebateValue(rebateValue);
                }
            }


            // With no split items the payload is still null here and this call throws, which the
            // catch reports as 70013.
            fullPieceRebateProInfo.setJoinMaterialCodes(joinMaterialCodes);
            listInfo.add(fullPieceRebateProInfo);
            request.setList(listInfo);
            DuoDianCall.call(request);

        } catch (Exception e) {
            // Log and rethrown exception carry only the caught exception's message.
            ServiceLogs.errLog("wdkCall", e, "调用多点创建活动接口错误，错误信息[{0}]", new Object[]{e.getMessage()});
            throw new ServiceException("70013", "调用多点创建活动接口错误，错误信息[{0}]", new Object[]{e.getMessage()});
        }

        ExecReturn rtn = ExecReturn.newSuccAndUptRtn("others_billno");

        return rtn;
    }

    @Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    @Override
    public List<Task> createSubTask(Task task) {

        // An empty list is returned each time, so no sub-tasks come from this executor.
        List<Task> subTaskList = new ArrayList<Task>();

        return subTaskList;
    }

    /**
     * The bill number joins billid and seqno with an underscore, e.g. billid 2001 and seqno 1 give
     * "2001_1", before delegating to the three-argument newSubTask.
     */
    public Task newSubTask(Task task, EventItemDto thisHead) {

        String newBillno = thisHead.getEvtScopeItemBean().getBillid() + "_" + thisHead.getEvtScopeItemBean().getSeqno();
        // 调用继承函数生成新的任务对象，一般不用修改
        Task subTask = newSubTask(task, newBillno, thisHead);

        // 返回任务对象
        return subTask;
    }

    @Override
    public String getTaskType() {
        // Same task type string as FullPieceRebatePublish.getTaskType returns.
        return SysParaDuoDian.EVENT_PUBLISH.DUODIAN_FULLPIECEREBATE_CREATE.getStr();
    }

    @Override
    public String getNextTaskType() {
        // No follow-on task type after this step.
        return null;
    }

    @Override
    public String getTaskGroup() {
        return SysParaDuoDian.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
    }

    @Override
    public void onComplete(Task paramTask) {

    }
}
