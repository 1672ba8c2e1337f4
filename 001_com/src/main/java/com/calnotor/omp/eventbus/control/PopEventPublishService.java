/*
 * Publishes promotion bills by turning a PopEventHeadBean into a PUBLISH_CREATE main task and
 * handing it to the worker for the configured task group. A head comes either straight from
 * request JSON (execute) or from the ompwork store with its date, market and channel detail lists
 * (publishBybillno, used by executeByBillno and the MQ handler). delete instead routes to an
 * ActivityDelete bean chosen by channel and activity type.
 */
package com.calnotor.omp.eventbus.control;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.eventbus.event.BillChannelBean;
import com.calnotor.omp.eventbus.event.BillMktBean;
import com.calnotor.omp.eventbus.event.PopEventDateBean;
import com.calnotor.omp.eventbus.event.PopEventHeadBean;
import com.calnotor.omp.eventbus.publish.ActivityDelete;
import com.calnotor.omp.eventbus.publish.wdk.WdkUtils;
import com.calnotor.omp.eventbus.syspara.SysPara;
import com.calnotor.taskflow.TaskComponentFactory;
import com.calnotor.taskflow.entity.Task;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component("omp.activity.publish")
public class PopEventPublishService {

    Logger logger = LoggerFactory.getLogger(PopEventPublishService.class);

    public void publish(PopEventHeadBean head,String retry) {

        long startTime = System.currentTimeMillis();
        if (logger.isDebugEnabled()) {
            ServiceLogs.truedebuglog("popEventPublishService", "开始处理[{0}]-[{1}]", 0L,   new  Object[] {head.getBillno()});
        }
       Task task = new Task();

       // A retry value gives the task its own bill number, e.g. billno B1 with retry 2 becomes
       // B1-2, while src_billno below keeps B1.
       if(retry==null){
           task.setBillno(head.getBillno());
       }else{
           task.setBillno(head.getBillno()+"-"+retry);
       }
        task.setTask_group(SysPara.ACTIVITY_PUBLISH.TASK_GROUP.getVal(0L));
        task.setTask_type("PUBLISH_CREATE");
        task.setIsMainTask("Y");
        task.setSrc_billno(head.getBillno());
        task.setPh_timestamp(new Date());
        task.setData(head);
        // A fresh unique key per call, so each republish of the same head carries a different
        // ph_key.
        task.setPh_key(UniqueID.getUniqueID());
        // The worker is looked up by the task's group and type, so the group value from SysPara
        // decides which worker receives the task.
        TaskComponentFactory.getTaskWorkerFactory().getWorker(task.getTask_group(),task.getTask_type()).receiveTask(task);
        if (logger.isDebugEnabled()) {
            ServiceLogs.truedebuglog("popEventPublishService", "处理结束[{0}]-[{1}]", startTime,   new  Object[] {head.getBillno()});
        }


    }
    public void publishBybillno(long ent_id, String billno,String retry) {
      FMybatisTemplate fmyt = getFMybatisTemplate("StorageOperation_ompwork");
      // One query on ent_id and billno is reused for the head and all three detail lists, so
      // detail rows are matched by those same two fields.
      Criteria criteria = Criteria.where("ent_id").is(ent_id)
             .and("billno").is(billno);
      Query query = new Query(criteria);
      PopEventHeadBean head = fmyt.selectOne(query,PopEventHeadBean.class);
      if(head==null){
        // No head for the bill raises error 70000 and nothing is published.
        throw new ServiceException("70000","没有找到单号[{0}]的促销单",new Object[]{billno});
      }
      head.setPopeventdatedet(fmyt.select(query,PopEventDateBean.class));
      head.setBillmktdetail(fmyt.select(query,BillMktBean.class));
      head.setBillchanneldetail(fmyt.select(query, BillChannelBean.class));

      if(null!=retry){
          head.setBillno(head.getBillno());
      }
      publish(head,retry);
    }


    public ServiceResponse execute(ServiceSession session, JSONObject jsonparam) {
        if (null == jsonparam) {
            return ServiceResponse.buildFailure(session, "50003");
        }

        // The head is built only from the request JSON; nothing is read from the store, so the
        // detail lists are whatever the payload carries.
        PopEventHeadBean head = JSONObject.toJavaObject(jsonparam, PopEventHeadBean.class);
        publish(head,null);

        return ServiceResponse.buildSuccess("OK");
    }
    public ServiceResponse delete(ServiceSession session, JSONObject jsonparam) {
        if (null == jsonparam) {
            return ServiceResponse.buildFailure(session, "50003");
        }

        String billno = jsonparam.getString("billno");
        String actType = jsonparam.getString("act_type");
        String channel = jsonparam.getString("channel");
        // The handler bean name is channel.act_type.delete, e.g. channel c1 and act_type a give
        // c1.a.delete; a missing field appears as null in the name.
        String objName = channel +"."+actType+".delete";

        if(SpringBeanFactory.containsBean(objName)){
            ActivityDelete delHandle = SpringBeanFactory.getBean(objName, ActivityDelete.class);
            delHandle.delete(session.getEnt_id(),billno);
            return ServiceResponse.buildSuccess("delete ok");
        }else{
            // No matching bean gives failure 10000 naming the bean that was looked for.
            return ServiceResponse.buildFailure_ex(session, "10000", "没有找到对象[{0}],无法删除",new Object[]{objName});
        }


    }
    /**
     * StorageOperation_ompwork is defined in OmpWorkDbConfig only when
     * calnotor.dataSource.ompwork.url is set.
     */
    public FMybatisTemplate getFMybatisTemplate(String sopName){
      return SpringBeanFactory.getBean(sopName,FMybatisTemplate.class);
    }

    public ServiceResponse executeByBillno(ServiceSession session, JSONObject jsonparam) {
      if (null == jsonparam) {
        return ServiceResponse.buildFailure(session, "50003");
      }

      String billno= jsonparam.getString("popeventbillno");
      // retry is optional; when absent the task keeps the plain bill number.
      String retry= jsonparam.getString("retry");
      publishBybillno(session.getEnt_id(),billno,retry);

      return ServiceResponse.buildSuccess("OK");
    }

    public ServiceResponse queryPublishStatusByBillno(ServiceSession session, JSONObject jsonparam) {
      return null;
    }

    public ServiceResponse refreshSyncMkt(ServiceSession session, JSONObject jsonparam) {
        WdkUtils.initSyncMkt();
        return ServiceResponse.buildSuccess("OK");
    }
}
