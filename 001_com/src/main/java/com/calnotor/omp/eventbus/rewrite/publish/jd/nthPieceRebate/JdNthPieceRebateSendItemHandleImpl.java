/*
 * Adds the event's goods to the promotion the create step made. It reads the promotion id from
 * others_billno, builds one sku entry per scope item, sends them to the create-sku endpoint and
 * saves the sent list as a test record. This is the last step: getNextTaskType gives null and
 * createSubTask adds no sub-tasks.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.nthPieceRebate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.jd.CreatePromotionSku;
import com.calnotor.omp.eventbus.rewrite.dto.jd.LspSku;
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

@Component("jd.nthPieceRebate.senditem")
public class JdNthPieceRebateSendItemHandleImpl extends BaseController implements TaskExecuter {

    @Autowired
    ITxdTestService txdTestService;
    @Autowired
    ITaoXDService taoXDService;
    @Autowired
    IJdService jdService;

    @Override
    public ExecReturn execStep(Task task) {
        EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
        // Holds the id set by the create step. A null or non-numeric value makes Long.parseLong
        // throw NumberFormatException after the loop, before anything is sent.
        String val = task.getOthers_billno();
        List<LspSku> skus = new ArrayList<>();

        List<EvtScopeItemBean> evtScopeItemBeans = data.getEvtScopeItemBeans();
        for (EvtScopeItemBean e:evtScopeItemBeans){
            LspSku lspSku = new LspSku();
            lspSku.setOutSkuId(e.getGoods_code());

            // If setChannel throws, the error is printed and the original entry, holding its
            // outSkuId, is still added and sent.
            try {
                lspSku = this.jdService.setChannel(e,data,lspSku);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            skus.add(lspSku);

        }
        CreatePromotionSku c = new CreatePromotionSku();
        c.setInfoId(Long.parseLong(val));
        c.setSkus(skus);

        // A failed send is rethrown, so the step does not return success and the test record is
        // not saved.
        try {
            JdCall.callSendSku(c, "/secondFold/createPromotionSku");
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // The sku list is serialized with dates as yyyy-MM-dd and saved under the promotion id and
        // the event id.
        this.txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(skus, "yyyy-MM-dd",
                SerializerFeature.WriteDateUseDateFormat), val, data.getEvtMainBean().getEid());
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
        return SysParaJd.EVENT_PUBLISH.JD_NTHPIECEREBATE_SEND_ITEM.getStr();
    }

    @Override
    public String getNextTaskType() {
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
