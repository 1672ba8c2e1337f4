/*
 * Runs the create step of the JD full-reduction publish flow. It builds a JdFullPieceOrQuotaRebate
 * from the task's event data, sends it to the JD create endpoint and keeps the activity id from
 * the response. That id is written to the task's others_billno, saved as a publish bill number,
 * and recorded through txdTestService. getNextTaskType names the send-item step, which parses
 * others_billno as a long when it adds SKUs. createSubTask gives at most one subtask.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.fullQuotaCut;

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
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 京东到家满减活动创建
 */
@Component("jd.fullQuotaCut.create")
public class JdFullQuotaCutCreateHandleImpl extends BaseController implements TaskExecuter {

	@Autowired
	ITxdTestService txdTestService;

	@Autowired
	IJdService jdService;
	@Autowired
	IEventService eventService;

	@Override
	public ExecReturn execStep(Task task) {
		EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
		// Everything in this block is caught below. An empty split list failing at get(0), a
		// failed JD call and the 70011 error from insPublishBillno all end up as a 70013
		// ServiceException that carries the original message.
		try {
			JdFullPieceOrQuotaRebate info = jdService.createJdBaseInfoFullRebateDto(data, JdFullPieceOrQuotaRebate.class);
			List<EventItemDto> eventItemDtoList = eventService.splitItem(data);
			//渠道取自第一个明细
			EventItemDto eventItemDto = eventItemDtoList.get(0);
			info.setOutActivityStationList(jdService.listChannel(eventItemDto.getEvtScopeItemBean(), data));
            // The response JSON is used three times: for the id, as the step result, and for the
            // publish record.
            com.alibaba.fastjson.JSONObject call = JdCall.call(info,"/fullCutPromote/createOpenPlatActivityBasicInfo");
            // The JD id sits at data.data in the response. If it is absent, getLong gives null and
            // Objects.toString turns it into an empty string.
            String pubBillno =  Objects.toString(call.getJSONObject("data").getLong("data"), "");
            task.setOthers_billno(pubBillno);
            // The return names the others_billno field set just above, and the raw JD response
            // becomes its result.
            ExecReturn rtn = ExecReturn.newSuccAndUptRtn("others_billno");
			rtn.setResult(call);
			// This runs before the test record is saved, so an empty id stops the step and
			// saveTxdTestBean is never reached.
			insPublishBillno(task,call);
			// Saves the request body with dates written as yyyy-MM-dd, keyed by the JD id and the
			// event's eid.
			txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(info,"yyyy-MM-dd",SerializerFeature.WriteDateUseDateFormat), pubBillno, data.getEvtMainBean().getEid());
			return rtn;
		} catch (Exception e) {
            e.printStackTrace();
            ServiceLogs.errLog("wdkCall",e,"调用京东到家创建活动接口错误，错误信息[{0}]",e.getMessage());
			throw new ServiceException("70013","调用京东到家创建活动接口错误，错误信息[{0}]",e.getMessage());
		}
	}

	private void insPublishBillno(Task task,com.alibaba.fastjson.JSONObject call) {
		// Reads the same path as execStep. An absent id becomes an empty string, so the
		// isEmpty check below rejects it.
		String publishBillno = Objects.toString(call.getJSONObject("data").getLong("data"), "");
		if (StringUtils.isEmpty(publishBillno)) {
			throw new ServiceException("70011", "调用京东到家创建活动接口失败，没有返回京东到家业务单号", new Object[0]);
		}
		// Links the task's billno and source billno to the JD id under the JD channel value for
		// this enterprise. The record is written through the inherited getStorageOperations.
		PublishBillnoBean pbillno = new PublishBillnoBean(task.getBillno(), task.getSrc_billno(), publishBillno, SysParaJd.PUBLISH_CHANNEL.JD.getVal(task.getEnt_id()));
		pbillno.setEnt_id(task.getEnt_id());
		PublishDataStore.savePublishBillno(getStorageOperations(), pbillno);
	}


	@Override
	public Object getTaskDataByTaskInfo(Task task) {
		return null;
	}

	@Override
	public List<Task> createSubTask(Task task) {
		// This split uses jdService.splitItem, not the eventService.splitItem used in execStep. If
		// the split is empty the loop never runs and null is returned.
		EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);
		List<EventItemDto> listHead = jdService.splitItem(head);
		List<Task> subTaskList = new ArrayList<>();
		//只为第一个明细生成子任务
		for (EventItemDto thishead : listHead) {
			Task subTask = this.newSubTask(task, head, thishead);
			subTaskList.add(subTask);
			return subTaskList;
		}
		return null;
	}
	public Task newSubTask(Task task, EventDto head, EventItemDto thisHead) {
		// The subtask billno is the scope item's billid and seqno joined by an underscore. For
		// example, billid A100 and seqno 2 give A100_2.
		String newBillno = thisHead.getEvtScopeItemBean().getBillid() + "_" + thisHead.getEvtScopeItemBean().getSeqno();
		return this.newSubTask(task, newBillno, head);
	}
	@Override
	public String getTaskType() {
		return SysParaJd.EVENT_PUBLISH.JD_FULLQUOTASTAIRSCUT_CREATE.getStr();
	}

	@Override
	public String getNextTaskType() {
		return SysParaJd.EVENT_PUBLISH.JD_FULLQUOTASTAIRSCUT_SEND_ITEM.getStr();
	}

	@Override
	public String getTaskGroup() {
		return SysParaJd.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
	}

	@Override
	public void onComplete(Task task) {

	}

}
