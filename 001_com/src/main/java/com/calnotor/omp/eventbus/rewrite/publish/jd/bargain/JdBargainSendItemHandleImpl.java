/*
 * Runs the last step of the JD bargain publish flow and adds the event's first scope item as a SKU
 * to the promotion created earlier. The promotion id comes from the task's others_billno, and the
 * SKU price from poplsj via WdkUtils.convertYunToFen. jdService.setChannel may adjust the SKU
 * before it is sent to /singlePromote/createPromotionSku.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.bargain;

import com.alibaba.fastjson.JSONObject;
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
import com.calnotor.omp.eventbus.rewrite.utils.WdkUtils;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("jd.bargain.senditem")
public class JdBargainSendItemHandleImpl extends BaseController implements TaskExecuter {
    @Autowired
    ITxdTestService txdTestService;
    @Autowired
    ITaoXDService taoXDService;
    @Autowired
    IJdService jdService;
    @Override
    public ExecReturn execStep(Task task) {
        EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
        String val = task.getOthers_billno();
        List<LspSku> skus = new ArrayList<>();
        LspSku lspSku = new LspSku();
        // Only the first scope item is read; any other items in the event are not sent.
        lspSku.setOutSkuId(data.getEvtScopeItemBeans().get(0).getGoods_code());
        lspSku.setPromotionPrice(WdkUtils.convertYunToFen(data.getEvtScopeItemBeans().get(0).getPoplsj()).intValue());
        try {
            // If setChannel throws, the error is printed and the SKU built above is sent as it is,
            // since the assignment never happens.
            lspSku = jdService.setChannel(data.getEvtScopeItemBeans().get(0),data,lspSku);
        } catch (Exception e) {
            e.printStackTrace();
        }
        skus.add(lspSku);
        CreatePromotionSku c = new CreatePromotionSku();
        // others_billno must hold a numeric id; an empty or non-numeric value makes parseLong
        // throw before anything is sent.
        c.setInfoId(Long.parseLong(val));
        c.setSkus(skus);
        try {
            // Send errors are rethrown so the step fails.
            JdCall.callSendSku(c,"/singlePromote/createPromotionSku");
        }catch (Exception e){
            throw new RuntimeException(e);
        }
        String goodCode = data.getEvtScopeItemBeans().get(0).getGoods_code();
        // Runs only after a successful send, recording the goods code against the promotion id and
        // the event eid.
        txdTestService.saveTxdTestBean(goodCode,val,data.getEvtMainBean().getEid());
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
        return SysParaJd.EVENT_PUBLISH.JD_BARGAIN_SEND_ITEM.getStr();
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
