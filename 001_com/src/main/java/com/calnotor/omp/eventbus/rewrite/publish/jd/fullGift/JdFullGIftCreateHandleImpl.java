/*
 * Runs the create step of a single-item gift publish flow. execStep turns the task data into an
 * EventDto and builds a request with jdService.createJdBaseInfoDto. It calls
 * "/singleGift/createPromotionInfos" through JdCall and stores the returned id, found at
 * data.data, as the task's others_billno. It saves that id as a publish-billno record and writes a
 * test record keyed by it. getNextTaskType hands the task to the send-item step, which reads
 * others_billno to know which promotion to fill. createSubTask builds its sub task from just one
 * split item.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.fullGift;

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
import com.calnotor.omp.eventbus.rewrite.dto.jd.JdSingleSpecialPrice;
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

@SuppressWarnings("rawtypes")
@Component("jd.fullGIft.create")
public class JdFullGIftCreateHandleImpl extends BaseController implements TaskExecuter{

	@Autowired
	ITxdTestService txdTestService;

	@Autowired
	IJdService jdService;
	@Override
	public ExecReturn execStep(Task task) {
		EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
		try {
			JdSingleSpecialPrice info = jdService.createJdBaseInfoDto(data, JdSingleSpecialPrice.class);
			JSONObject jsonObject = JdCall.call(info, "/singleGift/createPromotionInfos");
			// If the response has no id, String.valueOf gives the text "null" here, but
			// insPublishBillno then throws before the step can succeed.
			String pubBillno = String.valueOf(jsonObject.getJSONObject("data").getLong("data"));
			task.setOthers_billno(pubBillno);
			// The success return names the others_billno field set just above, and the raw
			// response is attached as its result.
			ExecReturn rtn = ExecReturn.newSuccAndUptRtn("others_billno");
			rtn.setResult(jsonObject);
			// This runs before the test record is saved, so a missing id stops the step before
			// that write.
			insPublishBillno(task, jsonObject);
			txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(info,
					"yyyy-MM-dd", SerializerFeature.WriteDateUseDateFormat), pubBillno, data.getEvtMainBean().getEid());
			return rtn;
		} catch (Exception e) {
			e.printStackTrace();
			ServiceLogs.errLog("wdkCall", e, "调用京东到家创建活动接口错误，错误信息[{0}]",
					new Object[] { e.getMessage() });
			throw new ServiceException("70013", "调用京东到家创建活动接口错误，错误信息[{0}]", new Object[] { e.getMessage() });
		}
	}

	private void insPublishBillno(Task task, JSONObject jsonObject) {
		String publishBillno = Objects.toString(jsonObject.getJSONObject("data").getLong("data"), null);
		// Catches a null or empty string; a missing id arrives here as null.
		if (StringUtils.isEmpty(publishBillno))
			throw new ServiceException("70011", "调用京东到家创建活动接口失败，没有返回京东到家业务单号", new Object[0]);
		// The record links the task billno, source billno, remote id and the channel value for the
		// task's enterprise. JdFullGIftDeleteHandle reads these ids back through PublishDataStore
		// by enterprise and source billno.
		PublishBillnoBean pbillno = new PublishBillnoBean(task.getBillno(), task.getSrc_billno(), publishBillno,
				SysParaJd.PUBLISH_CHANNEL.JD.getVal(task.getEnt_id()));
		pbillno.setEnt_id(task.getEnt_id());
		PublishDataStore.savePublishBillno(getStorageOperations(), pbillno);
	}

	@Override
	public Object getTaskDataByTaskInfo(Task task) {
		return null;
	}

	@Override
	public List<Task> createSubTask(Task task) {
		EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);
		List<EventItemDto> listHead= jdService.splitItem(head);
		List<Task> subTaskList = new ArrayList<>();
		// only the first split item yields a sub task
		for(EventItemDto thishead:listHead) {
			Task subTask=newSubTask(task,head,thishead);
			subTaskList.add(subTask);
			return subTaskList ;
		}
		return null;
	}

	public Task newSubTask(Task task, EventDto head, EventItemDto thisHead) {
		// Sub-task billno is billid, "_", seqno; for example billid "B1" and seqno 2 give "B1_2".
		String  newBillno=  thisHead.getEvtScopeItemBean().getBillid()+ "_"  +thisHead.getEvtScopeItemBean().getSeqno();
		return newSubTask(task,newBillno,head);
	}

	@Override
	public String getTaskType() {
		return SysParaJd.EVENT_PUBLISH.JD_FULLGIFT_CREATE.getStr();
	}

	@Override
	public void onComplete(Task task) {

	}

	@Override
	public String getNextTaskType() {
		// Chains to the send-item executor, whose execStep parses the others_billno set here.
		return SysParaJd.EVENT_PUBLISH.JD_FULLGIFT_SEND_ITEM.getStr();
	}

	@Override
	public String getTaskGroup() {
			// The task group is read with enterprise id 0, so every enterprise shares one group.
			return SysParaJd.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
		}
	}
