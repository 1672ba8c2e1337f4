/*
 * Turns one event bill carried by a task into a single fixed-price request for an
 * N-items-for-M-price activity and sends it through DuoDianCall. execStep parses the task data and
 * lets IDuodianService build the base payload. It then splits the bill into per-item details with
 * IEventService and gathers every item's goods code into that one payload. The trigger count and
 * fixed price come from the ladder of the first item that leaves a non-zero trigger. Any failure
 * is logged and rethrown as ServiceException 70013; success returns ExecReturn.newSuccAndUptRtn
 * with "others_billno".
 */
package com.calnotor.omp.eventbus.rewrite.publish.duoDian.fullPieceFixPrice;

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
import com.calnotor.omp.eventbus.rewrite.dto.duodian.FullPieceFixPriceProInfo;
import com.calnotor.omp.eventbus.rewrite.service.IDuodianService;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.DuoDianCall;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaDuoDian;
import com.calnotor.omp.eventbus.rewrite.utils.WdkUtils;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("duodian.fullPieceFixPrice.create")
public class FullPieceFixPriceCreateHandleImpl extends BaseController implements TaskExecuter {

    @Autowired
    ITxdTestService txdTestService;
    @Autowired
    IDuodianService duodianService;
    @Autowired
    IEventService eventService;

    @Override
    public ExecReturn execStep(Task task) {
        // fastjson converts the task data into EventDto, and every later step reads from this one
        // object.
        EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);

        try {
            FullPieceFixPriceProInfo info = (FullPieceFixPriceProInfo) duodianService
                    .createDuodianBaseInfoDto(data, FullPieceFixPriceProInfo.class);

            DuodianRequestDto request = new DuodianRequestDto();
            // Each execution gets a fresh trace ID from UniqueID, turned into a string.
            request.setTraceId(UniqueID.getUniqueID()+"");
            List<String> joinMaterialCodes = new ArrayList<>();
            List<FullPieceFixPriceProInfo> listInfo = new ArrayList<FullPieceFixPriceProInfo>();

            // Stays null until the first split item fills it; every item then shares this one
            // payload, so one activity entry is sent however many items the bill has.
            FullPieceFixPriceProInfo fullPieceFixPriceProInfo = null;

            // 按活动范围拆分事项明细
            List<EventItemDto> listHead = eventService.splitItem(data);

            for(EventItemDto thishead : listHead){
                // 查询每条事项明细对应的细单
                EvtScopeItemBean item = thishead.getEvtScopeItemBean();
                thishead = eventService.listGiftLadder(thishead);
                // Only the first item's scope row picks the channel data; later items add goods
                // codes but never change it.
                if(fullPieceFixPriceProInfo == null){
                    fullPieceFixPriceProInfo = (FullPieceFixPriceProInfo)duodianService.setChannel(item,data,info);
                }
                // 参与活动的货号
                joinMaterialCodes.add(item.getGoods_code());

                // 触发值和固定价格
                if(fullPieceFixPriceProInfo.getTriggerValue()==0){
                    // The ladder is read only while the trigger is still 0, so once an item yields
                    // a non-zero count, later items' ladders are ignored.
                    List<EvtPolicyLadderBean> ladderBeans = thishead.getEvtPolicyLadderBeanList(); //阶梯政策内容
                    for(EvtPolicyLadderBean l : ladderBeans){
                        // Rows with a positive amount condition are skipped, and each remaining
                        // row overwrites trigger and price, so the last quantity row wins: rows
                        // (condje 0, condsl 3, popje 10) then (condje 0, condsl 5, popje 20) leave
                        // trigger 5 and the price converted from 20.
                        if(l.getCondje()>0){ //满金额条件跳过
                            continue;
                        }else{//满件数
                            fullPieceFixPriceProInfo.setTriggerValue((long)(l.getCondsl()));
                            fullPieceFixPriceProInfo.setFixedPrice(WdkUtils.convertYunToFen(l.getPopje()));
                        }
                    }
                }
            }

            // If splitItem returned no items the payload is still null here and this call throws;
            // the catch below reports that as ServiceException 70013 like any other failure.
            fullPieceFixPriceProInfo.setJoinMaterialCodes(joinMaterialCodes);
            listInfo.add(fullPieceFixPriceProInfo);
            request.setList(listInfo);
            DuoDianCall.call(request);

        } catch (Exception e) {
            // Both the log entry and the rethrown exception carry only the message of the caught
            // exception, not its type.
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

        // A new empty list is returned on every call, so this executor hands back no sub-tasks.
        List<Task> subTaskList = new ArrayList<Task>();

        return subTaskList;
    }

    /**
     * Builds the bill number by joining the scope row's billid and seqno with an underscore, e.g.
     * billid 1001 and seqno 3 give "1001_3", then delegates to the three-argument newSubTask with
     * the item.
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
        // Returns the same task type string as FullPieceFixPricePublish.getTaskType.
        return SysParaDuoDian.EVENT_PUBLISH.DUODIAN_FULLPIECEFIXPRICE_CREATE.getStr();
    }

    @Override
    public String getNextTaskType() {
        // Null means no follow-on task type after this step.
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
