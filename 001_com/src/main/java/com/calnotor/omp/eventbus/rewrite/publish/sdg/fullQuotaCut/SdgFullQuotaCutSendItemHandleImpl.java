/*
 * Adds the event's goods to the remote activity that the create step made. execStep reads that
 * activity's number from others_billno, joins every scope item's goods code into a single string,
 * and sends that string to the addItem call. After the call succeeds, it saves a test record of
 * the string. It is the last task in its chain and creates no sub-tasks.
 */
package com.calnotor.omp.eventbus.rewrite.publish.sdg.fullQuotaCut;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.service.ITaoXDService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.SdgCall;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaSdg;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Descrpiton 闪电购满减 发送商品
 */
@Component(value = "sdg.fullQuotaCut.senditem")
public class SdgFullQuotaCutSendItemHandleImpl extends BaseController implements TaskExecuter {

    @Autowired
    ITxdTestService txdTestService;
    @Autowired
    ITaoXDService taoXDService;

    @Override
    public ExecReturn execStep(Task task) {
        EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
        // The create step put this number on the task before this step runs.
        String val = task.getOthers_billno();
        String items = "";
        List<EvtScopeItemBean> evtScopeItemBeans = data.getEvtScopeItemBeans();
        // Goods codes are joined in list order, separated by commas.
        for (EvtScopeItemBean e : evtScopeItemBeans) {
            if (!items.isEmpty()) {
                items += ",";
            }
            // For codes A and B, items becomes "A,B". An empty list leaves it "", and a null code
            // is added as the text "null".
            items += e.getGoods_code();
        }
        // A failure here is rethrown, so the test record is not saved and the step does not
        // report success.
        try {
            SdgCall.callRemoveOrAddSku(val, items, "market.common.activity.fullact.addItem");
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        txdTestService.saveTxdTestBean(items, val, data.getEvtMainBean().getEid());
        return ExecReturn.newSimpleSuccRtn();
    }

    @Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    @Override
    public List<Task> createSubTask(Task task) {
        return new ArrayList<>();
    }

    @Override
    public String getTaskType() {
        return SysParaSdg.EVENT_PUBLISH.SDG_FULLQUOTASTAIRSCUT_SEND_ITEM.getStr();
    }

    @Override
    public String getNextTaskType() {
        // A null next type marks this as the end of the chain.
        return null;
    }

    @Override
    public String getTaskGroup() {
        return SysParaSdg.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
    }

    @Override
    public void onComplete(Task task) {

    }
}
