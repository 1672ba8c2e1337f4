/*
 * Turns a published event into one single-item direct discount request and sends it through
 * DuoDianCall. It runs as the executor for the same task type that DuoDianDiscountPublish returns.
 * execStep reads the task data as an EventDto and keeps only the scope items whose price mode is
 * "2". For each of those items it builds one SingleRebateProInfo, starting from the base info and
 * the channel that IDuodianService fills in. All entries go out in one request under a fresh trace
 * id, and any failure while building or sending becomes a ServiceException with code 70013.
 */
package com.calnotor.omp.eventbus.rewrite.publish.duoDian.discount;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.DuodianRequestDto;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.SingleRebateProInfo;
import com.calnotor.omp.eventbus.rewrite.service.IDuodianService;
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
 * <p>Description:单件直接减折扣活动商品段</p>
 *
 */
@Component("duodian.discount.create")
public class DuoDianDiscountCreateHandleImpl extends BaseController implements TaskExecuter {

    @Autowired
    ITxdTestService txdTestService;

    @Autowired
    IDuodianService duodianService;

    @Override
    public ExecReturn execStep(Task task) {
        // The payload is converted outside the try block, so a conversion failure is not wrapped
        // into the 70013 error.
        EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);

        try {
            DuodianRequestDto request = new DuodianRequestDto();
            // Each execution gets its own trace id: the numeric unique id turned into a string.
            request.setTraceId(UniqueID.getUniqueID()+"");

            List<EvtScopeItemBean> listItems = data.getEvtScopeItemBeans();

            List<SingleRebateProInfo> listInfo = new ArrayList<>();
            SingleRebateProInfo singleRebateProInfo = null;
            for(EvtScopeItemBean item : listItems) {
                // Items in any price mode other than "2" are skipped. If no item qualifies, the
                // request is still sent, with an empty list.
                String prcMode = item.getPrcmode();
                //折扣价
                if(prcMode.equalsIgnoreCase("2")) {
                    // For example, a poplsj of 0.875 scales to 8750. Rounding to the nearest long
                    // also absorbs a tiny floating error such as 8749.9999.
                    double discount = item.getPoplsj();
                    // 折扣率乘以10000后取整
                    long value = Math.round(discount * 10000);

                    // Base fields come from the whole event and channel fields come from this
                    // item. Both casts rely on the service returning the class it was given.
                    SingleRebateProInfo info = (SingleRebateProInfo)duodianService.createDuodianBaseInfoDto(data, SingleRebateProInfo.class);
                    singleRebateProInfo = (SingleRebateProInfo)duodianService.setChannel(item, data, info);
                    // Each entry carries exactly one material code, the goods code of its own
                    // item.
                    List<String> joinMaterialCodes = new ArrayList<>();
                    joinMaterialCodes.add(item.getGoods_code());

                    singleRebateProInfo.setDiscountAmount(value);
                    singleRebateProInfo.setJoinMaterialCodes(joinMaterialCodes);
                    listInfo.add(singleRebateProInfo);
                }
            }

            request.setList(listInfo);
            DuoDianCall.call(request);
        }catch (Exception e){
            ServiceLogs.errLog("wdkCall", e,"调用多点创建活动接口错误，错误信息[{0}]", new Object[]{e.getMessage()});
            throw new ServiceException("70013", "调用多点创建活动接口错误，错误信息[{0}]", new Object[]{e.getMessage()});
        }

        // This is reached only when the call returned without throwing. The success result is
        // built with the key others_billno.
        return ExecReturn.newSuccAndUptRtn("others_billno");
    }

    @Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    @Override
    public List<Task> createSubTask(Task task) {
        // No sub-tasks are created, because execStep handles every qualifying item in a single
        // request.
        List<Task> subTaskList = new ArrayList<>();

        return subTaskList;
    }

    public Task newSubTask(Task task, EventItemDto thisHead) {
        // Joins billid and seqno with an underscore, so 1001 and 3 give 1001_3. It then hands that
        // bill number to the inherited three-argument newSubTask.
        String newBillno = thisHead.getEvtScopeItemBean().getBillid()+"_"+thisHead.getEvtScopeItemBean().getSeqno();
        return newSubTask(task, newBillno, thisHead);
    }

    @Override
    public String getTaskType() {
        //多点单品直接减折扣活动任务号
        return SysParaDuoDian.EVENT_PUBLISH.DUODIAN_DISCOUNT_CREATE.getStr();
    }

    @Override
    public String getNextTaskType() {
        return null;
    }

    @Override
    public String getTaskGroup() {
        // The group parameter is looked up with 0L, whereas isMatch in the publisher passes the
        // enterprise id.
        return SysParaDuoDian.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
    }

    @Override
    public void onComplete(Task task) {
    }
}
