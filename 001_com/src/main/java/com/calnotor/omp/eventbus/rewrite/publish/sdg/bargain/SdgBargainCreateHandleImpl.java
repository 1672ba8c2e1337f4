package com.calnotor.omp.eventbus.rewrite.publish.sdg.bargain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.eventbus.publish.PublishBillnoBean;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.dto.sdg.SdgBaseArgsDto;
import com.calnotor.omp.eventbus.rewrite.dto.sdg.SdgSingleRebateProInfo;
import com.calnotor.omp.eventbus.rewrite.service.ISdgService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.SdgCall;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaSdg;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Task executor for the bargain create step; runs after the split step and hands off to the
 * send-item step.
 */
@Component("sdg.bargain.create")
public class SdgBargainCreateHandleImpl extends BaseController implements TaskExecuter {


    @Autowired
    ITxdTestService txdTestService;
    @Autowired
    ISdgService sdgService;

    @Override
    public ExecReturn execStep(Task task) {
        EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
        try {
            // One activity record is built per platform, so the batch sent below always holds four
            // entries in this order.
            final String[] platforms = new String[] {"jingdong", "meituan", "ebai", "personalApp"};
            List<SdgBaseArgsDto> list = new ArrayList<>();
            for (String p : platforms) {
                SdgSingleRebateProInfo info = (SdgSingleRebateProInfo) this.sdgService.createSdgBaseInfoDto(data,
                        SdgSingleRebateProInfo.class, p);
                info = sdgService.setRebate(info, data);
                list.add(info);
            }
            // All four platform records go out in a single batch call, so one returned id covers
            // the whole batch.
            JSONObject jsonObject = SdgCall.call(list, "market.common.activity.discount.batchAdd");
            // The returned number is used as the others_billno; a missing id fails in
            // insPublishBillno below.
            String pubBillno = String.valueOf(jsonObject.getJSONObject("data").getLong("data"));
            task.setOthers_billno(pubBillno);
            // The success result tells the task flow to persist others_billno, which must be set
            // on the task first.
            ExecReturn rtn = ExecReturn.newSuccAndUptRtn("others_billno");
            rtn.setResult(jsonObject);
            // The publish bill number is stored before the test record, so a failure in saving the
            // test record still leaves the mapping saved.
            insPublishBillno(task, jsonObject);

            txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(list, "yyyy-MM-dd",
                    SerializerFeature.WriteDateUseDateFormat), pubBillno, data.getEvtMainBean().getEid());
            return rtn;
        } catch (Exception e) {
            e.printStackTrace();
            ServiceLogs.errLog("wdkCall", e, "调用闪电购创建活动接口错误，错误信息[{0}]", new Object[] {e.getMessage()});
            throw new ServiceException("70013", "调用闪电购创建活动接口错误，错误信息[{0}]", new Object[] {e.getMessage()});
        }
    }

    private void insPublishBillno(Task task, JSONObject jsonObject) {
        // This reads the same path as execStep; a missing "data" node throws here before the empty
        // check is reached.
        String publishBillno = Objects.toString(jsonObject.getJSONObject("data").getLong("data"), null);
        if (StringUtils.isEmpty(publishBillno)) {
            throw new ServiceException("70011", "调用闪电购创建活动接口失败，没有返回闪电购业务单号", new Object[] {});
        }
        // This links the task bill and its source bill to the returned id, so later status changes
        // can find it by source bill.
        PublishBillnoBean pbillno = new PublishBillnoBean(task.getBillno(), task.getSrc_billno(), publishBillno,
                SysParaSdg.PUBLISH_CHANNEL.SDG.getVal(task.getEnt_id()));
        pbillno.setEnt_id(task.getEnt_id());
        PublishDataStore.savePublishBillno(this.getStorageOperations(), pbillno);
    }

    @Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    @Override
    public List<Task> createSubTask(Task task) {
        return new ArrayList<Task>();
    }

    /**
     * The sub-task bill number is billid_seqno of the item's scope entry.
     */
    public Task newSubTask(Task task, EventDto head, EventItemDto thisHead) {
        String newBillno = thisHead.getEvtScopeItemBean().getBillid() + "_" + thisHead.getEvtScopeItemBean().getSeqno();
        return newSubTask(task, newBillno, head);
    }

    @Override
    public String getTaskType() {
        return SysParaSdg.EVENT_PUBLISH.SDG_BARGAIN_CREATE.getStr();
    }

    @Override
    public String getNextTaskType() {
        return SysParaSdg.EVENT_PUBLISH.SDG_BARGAIN_SEND_ITEM.getStr();
    }

    @Override
    public String getTaskGroup() {
        return SysParaSdg.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
    }

    @Override
    public void onComplete(Task task) {

    }
}
