/*
 * Creates one buy-gift activity on the remote side for a task and records the id that comes back.
 * execStep turns the task data into an EventDto and builds the request through mtService. It posts
 * the request to /act/buygifts/batchsave via MtCall and takes item_id from the first success_msg
 * entry as the published billno. That id goes onto the task, into the publish billno table through
 * insPublishBillno, and into txdTestService together with the serialized request.
 */
package com.calnotor.omp.eventbus.rewrite.publish.mt.fullGIft;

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
import com.calnotor.omp.eventbus.rewrite.dto.mt.MtFullGift;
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

/**
 * getTaskType returns the create type, which the split handler names as its next task type, so
 * this step runs on the sub-tasks that the split step produces.
 */
@Component(value="mt.fullGift.create")
public class MtFullGiftCreateHandleImpl extends BaseController implements TaskExecuter {
	
	@Autowired
	ITxdTestService txdTestService;
	
	@Autowired
	IMtService mtService;
	
	@Override
	public ExecReturn execStep(Task task) {
		//获取这个task保存的data
		EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
		
		try {
			//调用美团创建接口
			MtFullGift mtFullGift = mtService.setFullGift(data);
			// Any failure from here on is caught below and rethrown as 70013 with the original
			// message. This includes an empty success_msg array and the 70011 thrown in
			// insPublishBillno.
			JSONObject jsonObject = MtCall.call(mtFullGift,"/act/buygifts/batchsave");
			String pubBillno = String.valueOf(jsonObject.getJSONArray("success_msg")
					.getJSONObject(0).getLong("item_id"));
			task.setOthers_billno(pubBillno);
			// The success return names others_billno, the task field set just above, and carries
			// the raw response as its result.
			ExecReturn rtn = ExecReturn.newSuccAndUptRtn("others_billno");
			rtn.setResult(jsonObject);
			//插入publish_billno表里面,{当前eventDto的billno与单据总单号id作为源单号，返回的其他系统业务单号作为发布单号}
			insPublishBillno(task,jsonObject);
			// Dates in the request are serialized as yyyy-MM-dd, and the record is keyed by the
			// remote id and the event's eid.
			txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(mtFullGift,"yyyy-MM-dd", SerializerFeature.WriteDateUseDateFormat),pubBillno,data.getEvtMainBean().getEid());
			return rtn;
		}catch (Exception e) {
			e.printStackTrace();
			ServiceLogs.errLog("wdkCall", e, "调用美团创建活动接口错误，错误信息[{0}]", e.getMessage());
			throw new ServiceException("70013", "调用美团创建活动接口错误，错误信息[{0}]", e.getMessage());
		}
	}
	
	private void insPublishBillno(Task task,JSONObject jsonObject) {
		// A missing item_id stays null, so the empty check below rejects it.
		String publishBillno = Objects.toString(jsonObject.getJSONArray("success_msg").getJSONObject(0).getLong("item_id"), null);
		if (StringUtils.isEmpty(publishBillno))
			throw new ServiceException("70011", "调用美团创建活动接口失败，没有返回美团业务单号");
		
		// The task's billno and src_billno are the source, the remote id is the publish billno,
		// and the channel is the MT value for the task's enterprise.
		PublishBillnoBean pbillno = new PublishBillnoBean(task.getBillno()
				,task.getSrc_billno(),publishBillno
				,SysParaMt.PUBLISH_CHANNEL.MT.getVal(task.getEnt_id()));
		pbillno.setEnt_id(task.getEnt_id());
		PublishDataStore.savePublishBillno(getStorageOperations(), pbillno);
	}

	@Override
	public Object getTaskDataByTaskInfo(Task task) {
		return null;
	}

	@Override
	public List<Task> createSubTask(Task task) {
		//活动暂时不拆分
		return new ArrayList<>();
	}

	/**
	 * Joins the scope item's billid and seqno with "_" (billid B001 and seqno 3 give B001_3) and
	 * hands that to the three-argument newSubTask.
	 */
	public Task newSubTask(Task task, EventDto head,EventItemDto thisHead) {
		//新的单号格式：老单号_活动明细id
		String newBillno = thisHead.getEvtScopeItemBean().getBillid()+"_"+thisHead.getEvtScopeItemBean().getSeqno();
		return newSubTask(task, newBillno, head);
	}

	@Override
	public String getTaskType() {
		return SysParaMt.EVENT_PUBLISH.MT_FULLGIFT_CREATE.getStr();
	}

	@Override
	public String getNextTaskType() {
		// No next task type, so creation ends the chain.
		return null;
	}

	@Override
	public String getTaskGroup() {
		return SysParaMt.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0);
	}

	@Override
	public void onComplete(Task task) {
		
	}

}
