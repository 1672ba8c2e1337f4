/*
 * Starts publishing promotion events. execute builds an EventDto from posted JSON. executeByBillno
 * loads each main record for ent_id and billid from the ompevent storage and gathers its org
 * scopes, item scopes, policy and conditions into an EventDto. Both routes end in publish, which
 * wraps the DTO in a PUBLISH_CREATE main task and hands it to the worker registered for that group
 * and type. delete finds an ActivityDelete bean by channel and activity type, and refreshSyncMkt
 * reloads the synced store data.
 */
package com.calnotor.omp.eventbus.rewrite.controller;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.event.model.entity.EvtMainBean;
import com.calnotor.omp.event.model.entity.EvtPolicyBean;
import com.calnotor.omp.event.model.entity.EvtScopeConsBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.event.model.entity.EvtScopeOrgBean;
import com.calnotor.omp.eventbus.publish.ActivityDelete;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaWdk;
import com.calnotor.omp.eventbus.rewrite.utils.WdkUtils;
import com.calnotor.taskflow.TaskComponentFactory;
import com.calnotor.taskflow.entity.Task;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("omp.event.publish")
public class PublishController {
    Logger logger = LoggerFactory.getLogger(PublishController.class);

    /**
     * 创建活动发布主任务并交给对应任务组的worker处理
     */
    public void publish(EventDto eventDto,String retry){
        // Passed to the closing debug log so it can report elapsed time.
        long startTime=System.currentTimeMillis();
        if(logger.isDebugEnabled()){
            ServiceLogs.truedebuglog("evtPublishService", "开始处理[{0}]-[{1}]", 0, eventDto.getEvtMainBean().getBillid());
        }
        Task task = new Task();
        // Example: billid E100 and eid 5 give E100_5; with retry 2 the billno is E100_5-2, so a
        // retry gets its own billno.
        if(retry == null) {
            task.setBillno(eventDto.getEvtMainBean().getBillid() + "_" +eventDto.getEvtMainBean().getEid());
        }else{
            task.setBillno(eventDto.getEvtMainBean().getBillid() + "_" +eventDto.getEvtMainBean().getEid() +"-"+retry);
        }
        task.setTask_group(SysParaWdk.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0));
        task.setTask_type("PUBLISH_CREATE");
        task.setIsMainTask("Y");
        task.setSrc_billno(eventDto.getEvtMainBean().getBillid()) ;
        task.setPh_timestamp(new java.util.Date());
        task.setData(eventDto);
        // A new key on each call, so two publishes of the same bill never share ph_key.
        task.setPh_key(UniqueID.getUniqueID());
        // The worker is chosen by the group and type set above; what it does with the task is up
        // to the task framework.
        TaskComponentFactory.getTaskWorkerFactory().getWorker(task.getTask_group(),task.getTask_type()).receiveTask(task);
        if(logger.isDebugEnabled()){
            ServiceLogs.truedebuglog("evtPublishService", "处理结束[{0}]-[{1}]", startTime,eventDto.getEvtMainBean().getBillid());
        }

    }

    public void publishBybillno(long ent_id, String billno,String retry){
        // 通过eventbill 查询完整的  EvtMainBean  EvtScopeOrgBean  EvtScopeItemBean EvtScopeConsBean  EvtPolicyBean
        FMybatisTemplate fmyt = getFMybatisTemplate("StorageOperation_ompevent");
        // The billno argument is matched against the billid column.
        Criteria criteria = Criteria.where("ent_id").is(ent_id).and("billid").is(billno);
        Query query = new Query(criteria);
        List<EvtMainBean> evtMainList = fmyt.select(query,EvtMainBean.class);
        // If no main record is found, it throws ServiceException 70000 with the billno.
        if(evtMainList==null || evtMainList.size()==0){
            throw new ServiceException("70000","没有找到单号[{0}]的促销单",new Object[]{billno});
        }
        for (EvtMainBean evtMainBean : evtMainList) {
            EventDto eventDto = new EventDto();
            eventDto.setEvtMainBean(evtMainBean);
            // Child rows are keyed by evt_id, which is the main record's eid, together with
            // ent_id.
            criteria =Criteria.where("evt_id").is(evtMainBean.getEid()).and("ent_id").is(ent_id);
            query = new Query(criteria);
            List<EvtScopeOrgBean> list = fmyt.select(query,EvtScopeOrgBean.class);
            eventDto.setEvtScopeOrgBeans(list);

            // The item scopes are also filtered on nsta equal to 2021. The policy and condition
            // lookups below reuse this query, so they carry the same filter.
            criteria =Criteria.where("evt_id").is(evtMainBean.getEid()).and("ent_id").is(ent_id).and("nsta").is(2021);
            query = new Query(criteria);
            List<EvtScopeItemBean> listEvtScopeItemBeans = fmyt.select(query,EvtScopeItemBean.class);
            eventDto.setEvtScopeItemBeans(listEvtScopeItemBeans);

            // selectOne: the DTO holds a single policy.
            EvtPolicyBean evtPolicyBean = fmyt.selectOne(query,EvtPolicyBean.class);
            eventDto.setEvtPolicyBean(evtPolicyBean);

            List<EvtScopeConsBean> evtScopeConsBeans = fmyt.select(query,EvtScopeConsBean.class);
            eventDto.setEvtScopeConsBeans(evtScopeConsBeans);
            if (null!=retry){
                evtMainBean.setBillid(evtMainBean.getBillid());
            }
            // Each main record is published as its own task, and all of them share the same retry
            // suffix.
            publish(eventDto,retry);
        }
    }

    public ServiceResponse execute(ServiceSession session , JSONObject jsonparam){
        // A null body fails with code 50003 and publishes nothing.
        if (null == jsonparam) {
            return ServiceResponse.buildFailure(session, "50003");
        }
        EventDto evtMainBean = JSONObject.toJavaObject(jsonparam, EventDto.class);
        publish(evtMainBean,null);
        return ServiceResponse.buildSuccess("OK");
    }

    public ServiceResponse delete(ServiceSession session , JSONObject jsonparam){
        if (null == jsonparam) {
            return ServiceResponse.buildFailure(session, "50003");
        }

        String billno = jsonparam.getString("billno");  //billno
        String actType = jsonparam.getString("act_type");  //活动类型
        String channel = jsonparam.getString("channel");  //渠道

        // Example: channel wdk and act_type itempool give the bean name wdk.itempool.delete.
        String objName = channel+"."+actType+".delete";
        if (SpringBeanFactory.containsBean(objName)) {
            ActivityDelete delHandle = SpringBeanFactory.getBean(objName, ActivityDelete.class);
            // The enterprise id comes from the session, not from the request body.
            delHandle.delete(session.getEnt_id(),billno);
            return ServiceResponse.buildSuccess("delete ok");
        }else{
            // When no bean has that name, it returns failure 10000 with the name it looked for.
            return ServiceResponse.buildFailure_ex(session,"10000","没有找到对象[{0}],无法删除",new Object[]{
                    objName
            });
        }
    }



    public FMybatisTemplate getFMybatisTemplate(String sopName)
    {
        return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
    }

    public ServiceResponse executeByBillno(ServiceSession session , JSONObject jsonparam){
        if (null == jsonparam) {
            return ServiceResponse.buildFailure(session, "50003");
        }

        // retry is optional; when it is absent it stays null and the task billno gets no suffix.
        String billno = jsonparam.getString("eventbillno");
        String retry = jsonparam.getString("retry");

        publishBybillno(session.getEnt_id(),billno,retry);
        return ServiceResponse.buildSuccess("OK");
    }

    public ServiceResponse queryPublishStatusByBillno(ServiceSession session , JSONObject jsonparam){
        return null;
    }

    public ServiceResponse refreshSyncMkt(ServiceSession session , JSONObject jsonparam)
    {
        // Calls WdkUtils.initSyncMkt from the rewrite utils package and replies OK once it
        // returns.
        WdkUtils.initSyncMkt();
        return ServiceResponse.buildSuccess("OK");
    }
}
