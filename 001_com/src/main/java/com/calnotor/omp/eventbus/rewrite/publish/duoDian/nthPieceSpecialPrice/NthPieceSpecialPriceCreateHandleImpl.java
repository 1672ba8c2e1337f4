/*
 * Builds and sends one Duodian Nth-piece special price activity from an event bill held in a
 * task's data. execStep turns the task JSON into an EventDto and lets IDuodianService fill a base
 * info object. It then walks the split scope items: the first item sets the channel, every item
 * adds its goods code, and ladder rows without an amount condition set the trigger count and
 * special price. The cross-order flag then picks the trigger scope, and the single info object is
 * wrapped in a request and passed to DuoDianCall.call. The remaining TaskExecuter methods report
 * the task type and group and return no sub-tasks.
 */
package com.calnotor.omp.eventbus.rewrite.publish.duoDian.nthPieceSpecialPrice;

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
import com.calnotor.omp.eventbus.rewrite.dto.duodian.NthPieceSpecialPriceProInfo;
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

/**
 * 多点第N件优惠价活动创建任务
 */
@Component("duodian.nthPieceSpecialPrice.create")
public class NthPieceSpecialPriceCreateHandleImpl extends BaseController implements TaskExecuter {

    @Autowired
    ITxdTestService txdTestService;
    @Autowired
    IDuodianService duodianService;
    @Autowired
    IEventService eventService;

    @Override
    public ExecReturn execStep(Task task) {
        //从task.data中获取请求报文
        EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
        // Any exception from building or sending the request is logged and rethrown as
        // ServiceException code 70013, so the step ends in that exception rather than reaching the
        // success return.
        try {
            NthPieceSpecialPriceProInfo info = (NthPieceSpecialPriceProInfo) duodianService.createDuodianBaseInfoDto(data, NthPieceSpecialPriceProInfo.class);
            DuodianRequestDto request = new DuodianRequestDto();
            // Each execution gets a new trace id from UniqueID, turned into a string by
            // concatenation.
            request.setTraceId(UniqueID.getUniqueID() + "");
            List<String> joinMaterialCodes = new ArrayList<String>();
            List<NthPieceSpecialPriceProInfo> listInfo = new ArrayList<>();
            NthPieceSpecialPriceProInfo nthPieceSpecialPriceProInfo = null;
            List<EventItemDto> listHead = eventService.splitItem(data);
            for (EventItemDto thishead : listHead) {
                EvtScopeItemBean item = thishead.getEvtScopeItemBean();
                thishead = eventService.listGiftLadder(thishead);
                // setChannel runs once, on the first scope item, and the object it returns is the
                // one every later step fills; info is passed in only here.
                if (nthPieceSpecialPriceProInfo == null) {
                    nthPieceSpecialPriceProInfo = (NthPieceSpecialPriceProInfo) duodianService.setChannel(item, data, info);
                }
                /**
                 * 设置参与商品
                 */
                joinMaterialCodes.add(item.getGoods_code());
                /**
                 * 设置活动数据
                 */
                if (nthPieceSpecialPriceProInfo.getTriggerValue() == 0) {
                    // Trigger data is taken only while triggerValue is still 0. The first item
                    // whose ladders set a nonzero count fixes it, and later items skip this block;
                    // within one item, each qualifying ladder overwrites the previous one, so the
                    // last one wins.
                    List<EvtPolicyLadderBean> ladderBeans = thishead.getEvtPolicyLadderBeanList();
                    for (EvtPolicyLadderBean l : ladderBeans) {
                        // Rows with a positive condje are skipped, so only quantity-only ladders
                        // feed the trigger. For example, ladders [condje 50, condsl 0] and [condje
                        // 0, condsl 3] leave triggerValue at 3, with the special price from the
                        // second row's popje.
                        if (l.getCondje() > 0) {
                            continue;
                        }
                        /**
                         * 设置触发件数
                         */
                        nthPieceSpecialPriceProInfo.setTriggerValue((long) l.getCondsl());
                        /**
                         * 设置特殊价格
                         */
                        nthPieceSpecialPriceProInfo.setSpecialPrice(WdkUtils.convertYunToFen(l.getPopje()));
                    }
                }
            }
            //   N件优惠商品是否允许跨订单累计,0否,1是
            if (data.getEvtPolicyBean().getSumflag() != null && data.getEvtPolicyBean().getSumflag().equals("0")) {
                // A sumflag of "0" gives scope 2; null, "1" or any other value falls through to
                // scope 1.
                nthPieceSpecialPriceProInfo.setTriggerScope(2);
            } else {
                nthPieceSpecialPriceProInfo.setTriggerScope(1);
            }
            nthPieceSpecialPriceProInfo.setJoinMaterialCodes(joinMaterialCodes);
            // The goods codes of all scope items end up in one list, and the request carries
            // exactly this one info object.
            listInfo.add(nthPieceSpecialPriceProInfo);
            request.setList(listInfo);
            DuoDianCall.call(request);
        } catch (Exception e) {
            ServiceLogs.errLog("wdkCall", e, "调用多点创建活动接口错误，错误信息[{0}]", e.getMessage());
            throw new ServiceException("70013", "调用多点创建活动接口错误，错误信息[{0}]", e.getMessage());
        }

        return ExecReturn.newSuccAndUptRtn("others_billno");
    }

    @Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    @Override
    public List<Task> createSubTask(Task task) {
        // Returns an empty list, so this executor creates no sub-tasks.
        return new ArrayList<>();
    }

    /**
     * Names a sub-task from the item's scope bean as billid_seqno, e.g. billid 8801 and seqno 3
     * give "8801_3", and hands it to the three-argument newSubTask.
     */
    public Task newSubTask(Task task, EventItemDto thisHead) {
        String newBillno = thisHead.getEvtScopeItemBean().getBillid() + "_" + thisHead.getEvtScopeItemBean().getSeqno();
        return newSubTask(task, newBillno, thisHead);
    }

    @Override
    public String getTaskType() {
        return SysParaDuoDian.EVENT_PUBLISH.DUODIAN_NTHPIECESPECIALPRICE_CREATE.getStr();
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
