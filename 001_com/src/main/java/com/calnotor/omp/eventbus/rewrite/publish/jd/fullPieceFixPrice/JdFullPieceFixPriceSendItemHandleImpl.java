/*
 * Attaches the event's goods to the platform activity made in the create step. execStep reads the
 * activity id from the task's others_billno, builds one sku entry per scope item's goods code, and
 * posts them with a fresh trace id. The sku list is then saved under that id with the event eid.
 * The step creates no sub-tasks and names no next task type.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.fullPieceFixPrice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.jd.CreateOpenActivityXySku;
import com.calnotor.omp.eventbus.rewrite.dto.jd.OpenPlatActivitySku;
import com.calnotor.omp.eventbus.rewrite.service.IJdService;
import com.calnotor.omp.eventbus.rewrite.service.ITaoXDService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.JdCall;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaJd;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("jd.fullPieceFixPrice.senditem")
public class JdFullPieceFixPriceSendItemHandleImpl extends BaseController implements TaskExecuter {

    @Autowired
    ITxdTestService txdTestService;

    @Autowired
    ITaoXDService taoXDService;

    @Autowired
    IJdService jdService;



    @Override
    public ExecReturn execStep(Task task) {


        EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);

        // Set by the create step. A null or non-numeric value makes parseLong below throw
        // NumberFormatException before any call is made.
        String val = task.getOthers_billno();

        List<OpenPlatActivitySku> skus = new ArrayList<>();

        List<EvtScopeItemBean> evtScopeItemBeans = data.getEvtScopeItemBeans();

        for (EvtScopeItemBean e:evtScopeItemBeans){

            OpenPlatActivitySku lspSku = new OpenPlatActivitySku();

            // Goods codes are copied as they are, so an item without one still adds an entry with
            // a null sku id.
            lspSku.setOutSkuId(e.getGoods_code());
            skus.add(lspSku);
        }

        CreateOpenActivityXySku c = new CreateOpenActivityXySku();
        c.setActivityId(Long.parseLong(val));
        c.setActivityOutSkuList(skus);
        // A new unique id is made for each call and turned into text by concatenation.
        c.setTraceId(UniqueID.getUniqueID()+"");
        try {

            JdCall.callSendSku(c,"/xyPromote/addOpAcitivityXySkuNew");

        }catch (Exception e) {
            e.printStackTrace();
            // Rethrowing fails the step, so the sku list is saved only after a successful call.
            throw new RuntimeException(e);
        }


        txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(skus, "yyyy-MM-dd", SerializerFeature.WriteDateUseDateFormat), val, data.getEvtMainBean().getEid());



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
        return SysParaJd.EVENT_PUBLISH.JD_FULLPIECEFIXPRICE_SEND_ITEM.getStr();
    }

    @Override
    public String getNextTaskType() {
        // No next task type is named, so the chain ends here.
        return null;
    }

    @Override
    public String getTaskGroup() {
        return SysParaJd.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
    }

    @Override
    public void onComplete(Task task) {

    }

}
