/*
 * Runs the create step of an MT bargain publish task. It rebuilds the event from the task data and
 * builds one special price request for the first scope item's store. It sends the request to the
 * batch discount save endpoint and keeps the returned item id as the task's others billno. It then
 * stores that id as a publish billno and saves a copy of the request through the test service, in
 * that order, before returning success. Any failure is logged and rethrown as a ServiceException
 * with code 70013, so even the 70011 raised by insPublishBillno leaves as 70013.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.bargain;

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
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtSingleSpecialPrice;
import com.calnotor.omp.eventbus.rewrite.service.IMtService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.MtCall;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaMt;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("mt.bargain.create")
public class MtBargainCreateHandleImpl extends BaseController implements TaskExecuter {
	
	@Autowired
	ITxdTestService txdTestService;
	
	@Autowired
	IMtService mtService;
	@Override
	public ExecReturn execStep(Task task) {
		EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
    	try {                                                                                                                                                    
    		MtSingleSpecialPrice info =new MtSingleSpecialPrice();
    		// The comparison starts from the bill type, so a null bill type throws here and ends
    		// in the 70013 error below.
    		if(data.getEvtMainBean().getBilltype().equals("6002203")) {
    			//单据类型6002203使用美团活动类型1001
    			info.setAct_type(1001);
    		}else {
    			info.setAct_type(56);
    		}
    		
    		// Only the first scope item is used, and its org code becomes the store code; an empty
    		// scope list fails here with an index error.
    		EvtScopeItemBean item = data.getEvtScopeItemBeans().get(0);
    	      
    		info.setApp_poi_code(item.getOrg_code());
    		info.setAct_data(mtService.setItemInfo(data) );
    		
    		
    	    JSONObject jsonObject = MtCall.call(info,  "/act/retail/discount/batchsave");
    		// The publish billno is the item_id of the first success_msg entry; a missing or empty
    		// array throws and is reported as 70013.
    		String pubBillno=String.valueOf(jsonObject.getJSONArray("success_msg").getJSONObject(0).getLong("item_id"));
    		task.setOthers_billno(pubBillno);
    		 // The return names others_billno as the field to update, which matches the value set
    		 // on the task just above, and it carries the raw response as its result.
    		 ExecReturn rtn = ExecReturn.newSuccAndUptRtn("others_billno");
    		 rtn.setResult(jsonObject);
    		 //自定义一个方法 将发布有关联的信息插入到表中
    		 insPublishBillno(task,jsonObject);
    		 // The saved request is serialized with yyyy-MM-dd dates and keyed by the publish
    		 // billno and the event id.
    		 txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(info, "yyyy-MM-dd", SerializerFeature.WriteDateUseDateFormat),pubBillno,data.getEvtMainBean().getEid());
    		 return rtn;

		} catch (Exception e) {
			e.printStackTrace();
			ServiceLogs.errLog("wdkCall", e, "调用美团创建活动接口错误，错误信息[{0}]", e.getMessage());
			throw new ServiceException("70013", "调用美团创建活动接口错误，错误信息[{0}]", e.getMessage());
		}
	}


	/**
	 * Links the task billno and its source billno to the returned item id under the MT channel
	 * value for the task's enterprise, so the delete handler can find it later.
	 */
	private void insPublishBillno(Task task, JSONObject jsonObject) {
		// A missing item_id stays null, so the empty check below rejects it.
		String publishBillno = Objects.toString(jsonObject.getJSONArray("success_msg").getJSONObject(0).getLong("item_id"), null);
		if(StringUtils.isEmpty(publishBillno)) {
			throw new ServiceException("70011","调用美团创建活动接口失败，没有返回美团业务单号",new Object[0]);
		}
		PublishBillnoBean pbillno = new PublishBillnoBean(task.getBillno(), task.getSrc_billno(), publishBillno, SysParaMt.PUBLISH_CHANNEL.MT.getVal(task.getEnt_id()));
		pbillno.setEnt_id(task.getEnt_id());
		PublishDataStore.savePublishBillno(getStorageOperations(), pbillno );
	}
	@Override
	public Object getTaskDataByTaskInfo(Task task) {
		return null;
	}
	
	@Override
	public  List<Task> createSubTask(Task task) {
		return new ArrayList<Task>();
	}


	/**
	 * The sub task billno joins the scope item's bill id and seqno with an underscore, e.g. bill
	 * id A1 and seqno 3 give A1_3.
	 */
	public Task newSubTask(Task task, EventDto head, EventItemDto thisHead) {
		// 生成基于本任务的子任务,活动下的每个商品都生成唯一的任务编号
		String newBillno = thisHead.getEvtScopeItemBean().getBillid() + "_" + thisHead.getEvtScopeItemBean().getSeqno();
		return newSubTask(task, newBillno, head);
	}


	@Override
	public String getTaskType() {
		return SysParaMt.EVENT_PUBLISH.MT_BARGAIN_CREATE.getStr();
	}

	@Override
	public String getNextTaskType() {
		// Creation is the last step, so no task type follows it.
		return null;
	}

	@Override
	public String getTaskGroup() {
		return SysParaMt.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
	}

	@Override
	public void onComplete(Task task) {
		
	}

}
