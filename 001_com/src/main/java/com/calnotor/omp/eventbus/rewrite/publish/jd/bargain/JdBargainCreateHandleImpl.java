/*
 * Runs the create step of the JD bargain publish flow: createSubTask turns an event into one child
 * task, and execStep sends that task's promotion to /singlePromote/createPromotionInfos through
 * JdCall. The id returned under data.data becomes the task's others_billno. It is also saved as a
 * publish billno against the source billno, and written with the request to the test table.
 * getNextTaskType hands off to the send-item step, which parses others_billno as the promotion id
 * when it adds the SKU.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.bargain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.publish.PublishBillnoBean;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.dto.jd.JdSingleSpecialPrice;
import com.calnotor.omp.eventbus.rewrite.service.IJdService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.JdCall;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaJd;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("jd.bargain.create")
public class JdBargainCreateHandleImpl extends BaseController implements TaskExecuter {
    @Autowired
    ITxdTestService txdTestService;
    @Autowired
    IJdService jdService;
    @Override
    public ExecReturn execStep(Task task) {
        EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
        try {
            JdSingleSpecialPrice info = (JdSingleSpecialPrice) jdService.createJdBaseInfoDto(data, JdSingleSpecialPrice.class);
            // Only the first scope item sets the purchase limit, and a total cap wins over a daily
            // cap. With popmax_cons_tot 3, limitPin is 1 and limitCount is 3. With it 0 and
            // popmax_day 2, limitDaily is 1 and limitCount is 2. With both 0, no limit is set.
            if(data.getEvtScopeItemBeans().get(0).getPopmax_cons_tot()>0){
                info.setLimitPin(1);
                info.setLimitCount((int)data.getEvtScopeItemBeans().get(0).getPopmax_cons_tot());
            }else if(data.getEvtScopeItemBeans().get(0).getPopmax_day()>0){
                info.setLimitDaily(1);
                info.setLimitCount((int)data.getEvtScopeItemBeans().get(0).getPopmax_day());
            }
            JSONObject jsonObject = JdCall.call(info,"/singlePromote/createPromotionInfos");
            // The promotion id is read from the nested data.data field of the response.
            String pubBillno =  String.valueOf(jsonObject.getJSONObject("data").getLong("data"));
            task.setOthers_billno(pubBillno);
            // The return names others_billno, the field just set on the task, as the one to
            // update.
            ExecReturn rtn = ExecReturn.newSuccAndUptRtn("others_billno");
            rtn.setResult(jsonObject);
            // insPublishBillno reads the same id again and throws code 70011 if it is absent;
            // since the call sits inside the try, that exception is caught below and rethrown as
            // 70013.
            insPublishBillno(task,jsonObject);
            //插入测试表
            txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(info,"yyyy-MM-dd",
                    SerializerFeature.WriteDateUseDateFormat),pubBillno,data.getEvtMainBean().getEid());
            return rtn;
        }catch (Exception e){
            e.printStackTrace();
            ServiceLogs.errLog("wdkCall",e,"调用京东到家创建活动接口错误，错误信息[{0}]",e.getMessage());
            throw new ServiceException("70013","调用京东到家创建活动接口错误，错误信息[{0}]",e.getMessage());
        }


    }

    /**
     * Records the task's billno, its source billno and the JD promotion id under the JD publish
     * channel for the task's enterprise; the delete handler looks up publish billnos by source
     * billno through the same PublishDataStore.
     */
    private void insPublishBillno(Task task,JSONObject jsonObject) {
        String publishBillno = Objects.toString(jsonObject.getJSONObject("data").getLong("data"), null);
        // A missing id stays null, so this check rejects it.
        if(StringUtils.isEmpty(publishBillno)){
            throw new ServiceException("70011","调用京东到家创建活动接口失败，没有返回京东到家业务单号");
        }
        PublishBillnoBean pbillno = new PublishBillnoBean(task.getBillno(),task.getSrc_billno(),
                publishBillno, SysParaJd.PUBLISH_CHANNEL.JD.getVal(task.getEnt_id()));
        pbillno.setEnt_id(task.getEnt_id());
        PublishDataStore.savePublishBillno(getStorageOperations(),pbillno);
    }

    @Override
    public Object getTaskDataByTaskInfo(Task task) {
        return null;
    }

    @Override
    public List<Task> createSubTask(Task task) {
        // Only the first item returned by splitItem becomes a child task; when splitItem returns
        // no items the method returns null, not an empty list.
        EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);
        List<EventItemDto> listHead = jdService.splitItem(head);
        List<Task> subTaskList = new ArrayList<>();
        Iterator iterator = listHead.iterator();
        if(iterator.hasNext()) {
            EventItemDto thishead = (EventItemDto)iterator.next();
            Task subTask = this.newSubTask(task, head, thishead);
            subTaskList.add(subTask);
            return subTaskList;
        } else {
            return null;
        }
    }

    public Task newSubTask(Task task, EventDto head, EventItemDto thisHead) {
        // The child billno is billid_seqno from the item's scope bean, so billid B1 with seqno 3
        // gives B1_3.
        String newBillno = thisHead.getEvtScopeItemBean().getBillid() + "_" + thisHead.getEvtScopeItemBean().getSeqno();
        return this.newSubTask(task, newBillno, head);
    }

    @Override
    public String getTaskType() {
        return SysParaJd.EVENT_PUBLISH.JD_BARGAIN_CREATE.getStr();
    }

    @Override
    public String getNextTaskType() {
        return SysParaJd.EVENT_PUBLISH.JD_BARGAIN_SEND_ITEM.getStr();
    }

    @Override
    public String getTaskGroup() {
        return SysParaJd.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
    }

    @Override
    public void onComplete(Task task) {

    }
}
