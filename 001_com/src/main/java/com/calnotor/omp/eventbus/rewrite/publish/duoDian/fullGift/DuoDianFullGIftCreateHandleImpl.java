/*
 * Turns a published event into buy-and-get-gift requests and sends them through DuoDianCall. It
 * runs as the executor for the task type that DuoDianFullGIftPublish returns. execStep asks
 * IEventService to split the event into EventItemDto entries and to load each entry's ladders and
 * gifts. It then builds one SingleGiftProInfo per entry from the base info, the item's channel and
 * its goods code, and turns the ladder rows into reward lines paired with gifts by position. All
 * entries go out in one request under a fresh trace id, and any failure becomes a ServiceException
 * with code 70013.
 */
package com.calnotor.omp.eventbus.rewrite.publish.duoDian.fullGift;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.model.entity.EvtPolicyLadderBean;
import com.calnotor.omp.event.model.entity.EvtResultGiftBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.DuodianRequestDto;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.RewardWareInfo;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.SingleGiftProInfo;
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

/**
 * <p>Description: 多点买赠活动商品段</p>
 *
 */
@Component("duodian.fullGift.create")
public class DuoDianFullGIftCreateHandleImpl extends BaseController implements TaskExecuter {

    @Autowired
    ITxdTestService txdTestService;

    @Autowired
    IDuodianService duodianService;

    @Autowired
    IEventService eventService;

    @Override
    public ExecReturn execStep(Task task) {
        EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);

        try {
            DuodianRequestDto request = new DuodianRequestDto();
            request.setTraceId(UniqueID.getUniqueID()+"");

            List<SingleGiftProInfo> listInfo = new ArrayList<>();

            List<EventItemDto> listHead = eventService.splitItem(data);
            for(EventItemDto thishead:listHead) {
                // The scope item is read before listGiftLadder replaces thishead, so it comes from
                // the split entry. The returned object is read only for its ladder and gift lists.
                EvtScopeItemBean item = thishead.getEvtScopeItemBean();
                thishead = eventService.listGiftLadder(thishead);

                SingleGiftProInfo info = (SingleGiftProInfo)duodianService.createDuodianBaseInfoDto(data, SingleGiftProInfo.class);
                SingleGiftProInfo singleGiftProInfo = (SingleGiftProInfo)duodianService.setChannel(item, data, info);
                singleGiftProInfo.setJoinMaterialCode(item.getGoods_code());

                List<RewardWareInfo> list = new ArrayList<>();

                List<EvtPolicyLadderBean> ladderBeans = thishead.getEvtPolicyLadderBeanList();
                // Ladders and gifts are matched by index, so the gift list needs at least as many
                // entries as the ladder list. A shorter gift list throws
                // IndexOutOfBoundsException, which the catch turns into the 70013 error.
                for(int i=0;i<ladderBeans.size();i++) {
                    EvtPolicyLadderBean l = ladderBeans.get(i);
                    EvtResultGiftBean g = thishead.getEvtResultGiftBeanList().get(i);

                    // Only the first ladder's condsl sets the trigger value, and the cast to long
                    // drops any fraction.
                    if(i==0) {
                        singleGiftProInfo.setTriggerValue((long)l.getCondsl());
                    }

                    RewardWareInfo rewardWareInfo = new RewardWareInfo();
                    // Each ladder yields one reward line, with its maxsl as the quantity and the
                    // paired gift's goods code. For example, ladders with condsl 2 and 4 and maxsl
                    // 1 and 2, paired with gifts G1 and G2, give a trigger of 2 and rewards G1×1
                    // and G2×2. The second ladder's condsl is not sent.
                    rewardWareInfo.setQuantity((long)l.getMaxsl());
                    rewardWareInfo.setMaterialCode(g.getGoods_code());
                    list.add(rewardWareInfo);
                }
                singleGiftProInfo.setList(list);
                listInfo.add(singleGiftProInfo);
            }

            request.setList(listInfo);
            DuoDianCall.call(request);
        }catch (Exception e){
            ServiceLogs.errLog("wdkCall", e,"调用多点创建活动接口错误，错误信息[{0}]", new Object[]{e.getMessage()});
            throw new ServiceException("70013", "调用多点创建活动接口错误，错误信息[{0}]", new Object[]{e.getMessage()});
        }

        // Success is returned only after the call completes without throwing.
        return ExecReturn.newSuccAndUptRtn("others_billno");
    }

    @Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    @Override
    public List<Task> createSubTask(Task task) {
        // No sub-tasks are created, because execStep handles every split entry itself.
        List<Task> subTaskList = new ArrayList<>();

        return subTaskList;
    }

    public Task newSubTask(Task task, EventItemDto thisHead) {
        // The bill number is billid_seqno, so 1001 and 3 give 1001_3. It is handed to the
        // inherited three-argument newSubTask.
        String newBillno = thisHead.getEvtScopeItemBean().getBillid()+"_"+thisHead.getEvtScopeItemBean().getSeqno();
        return newSubTask(task, newBillno, thisHead);
    }

    @Override
    public String getTaskType() {
        //多点复合商品买赠活动任务号
        return SysParaDuoDian.EVENT_PUBLISH.DUODIAN_FULLGIFT_CREATE.getStr();
    }

    @Override
    public String getNextTaskType() {
        return null;
    }

    @Override
    public String getTaskGroup() {
        return SysParaDuoDian.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
    }

    @Override
    public void onComplete(Task task) {
    }
}
