/*
 * Handles the step that creates a JD Daojia multi-buy discount activity for one event and records
 * the activity id the platform returns. execStep builds the activity request from the event held
 * in the task data, sends it, and stores the returned id on the task as others_billno. It also
 * saves a publish-billno mapping through PublishDataStore. The step after this one is the
 * send-item step, which reads others_billno to attach the goods. createSubTask and newSubTask
 * split an event into sub-tasks whose billno comes from the scope item's bill id and sequence
 * number.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.fullPieceOrQuotaRebate;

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
import com.calnotor.omp.eventbus.rewrite.dto.jd.JdFullPieceOrQuotaRebate;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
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

/**
 * 多买多折创建活动
 */
@Component("jd.fullPieceOrQuotaRebate.create")
public class JdFullPieceOrQuotaRebateCreateHandleImpl extends BaseController implements TaskExecuter{

	@Autowired
    ITxdTestService txdTestService;
	@Autowired
	IJdService jdService;
	@Autowired
	IEventService eventService;

	@Override
	public ExecReturn execStep(Task task) {
		// The task data is the serialized EventDto produced by the split step, so each create task
		// sees one split event.
		EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
		try {
			JdFullPieceOrQuotaRebate info = (JdFullPieceOrQuotaRebate) jdService.createJdBaseInfoFullRebateDto(data,JdFullPieceOrQuotaRebate.class);
			// Only the first item from splitItem is used, and only to look up the station channel
			// list; an empty split result fails here and is reported through the catch below.
			EventItemDto eventItemDto = eventService.splitItem(data).get(0);
			info.setOutActivityStationList(jdService.listChannel(eventItemDto.getEvtScopeItemBean(), data));
			JSONObject jsonObject = JdCall.call(info, "/orderdiscount/createOpActivityNew");
			// String.valueOf turns a missing data.data into the text "null", not an empty string;
			// insPublishBillno rejects that case before the step succeeds.
			String pubBillno = String.valueOf(jsonObject.getJSONObject("data").getLong("data"));
			// The send-item step parses this value with Long.parseLong, so it must hold the
			// numeric activity id.
			task.setOthers_billno(pubBillno);//记录订单号
			// The result names others_billno as the field updated from the task, and carries the
			// raw platform response.
			ExecReturn rtn = ExecReturn.newSuccAndUptRtn("others_billno");
			rtn.setResult(jsonObject);
			// The id is set on the task above before this validation runs, so a missing id still
			// fails the whole step through the exception thrown here.
			insPublishBillno(task,jsonObject);
			txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(info, "yyyy-MM-dd", SerializerFeature.WriteDateUseDateFormat),pubBillno,data.getEvtMainBean().getEid());
			return rtn;
		} catch (Exception e) {
			e.printStackTrace();
			ServiceLogs.errLog("wdkCall", e, "调用京东到家创建活动接口错误，错误信息[{0}]", e.getMessage());
			throw new ServiceException("70013","调用京东到家创建活动接口错误，错误信息[{0}]", e.getMessage());
		}
	}
	/**
	 * Maps the task's billno and source billno to the platform's activity id under the JD publish
	 * channel value for the task's enterprise, then persists the mapping with the storage
	 * operations inherited from BaseController.
	 */
	private void insPublishBillno(Task task, JSONObject jsonObject) {
		String publishBillno = Objects.toString(jsonObject.getJSONObject("data").getLong("data"), "");

		// This check fails if the text is empty; a missing id is mapped to an empty string above.
		if(StringUtils.isEmpty(publishBillno))
		throw new ServiceException("70011","调用京东到家创建活动接口失败，没有返回京东到家业务单号");
		PublishBillnoBean pbillno = new PublishBillnoBean(task.getBillno(),task.getSrc_billno(),publishBillno,SysParaJd.PUBLISH_CHANNEL.JD.getVal(task.getEnt_id()));
		pbillno.setEnt_id(task.getEnt_id());
		PublishDataStore.savePublishBillno(getStorageOperations(),pbillno);
	}
	@Override
	public Object getTaskDataByTaskInfo(Task task) {
		return null;
	}

	@Override
	public List<Task> createSubTask(Task task) {
		EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);
		List<EventItemDto> listHead = jdService.splitItem(head);
		List<Task> subTaskList = new ArrayList<Task>();
	    Task subTask;	 
	    for (Iterator<EventItemDto> iterator = listHead.iterator(); iterator.hasNext();) {
	    	EventItemDto thishead = iterator.next();
	    	subTask=newSubTask(task, head, thishead);//单据拆分
	    	subTaskList.add(subTask);
	    	return subTaskList;
	    }
		return null;
	}
	
	/**
	 * Builds the sub-task billno as bill id, underscore, sequence number; for example bill id B1
	 * and seqno 3 give B1_3.
	 */
	public Task newSubTask(Task task,EventDto head,EventItemDto thisHead) {
		String newBillno = thisHead.getEvtScopeItemBean().getBillid()
				+ "_" + thisHead.getEvtScopeItemBean().getSeqno();
		return newSubTask(task, newBillno, head);
	}

	@Override
	public String getTaskType() {
		return SysParaJd.EVENT_PUBLISH.JD_FULLPIECEORQUOTAREBATE_CREATE.getStr();
	}

	@Override
	public String getNextTaskType() {
		return SysParaJd.EVENT_PUBLISH.JD_FULLPIECEORQUOTAREBATE_SEND_ITEM.getStr();
	}

	@Override
	public String getTaskGroup() {
		// All three task handlers and the publish factory's channel use lookups keyed with 0L, so
		// the handlers share one task group.
		return SysParaJd.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
	}

	@Override
	public void onComplete(Task task) {
		
	}

}
