/*
 * Runs one task-flow step that publishes a full-quota rebate activity to the Duodian channel. It
 * reads the task data as an EventDto, splits it into scope items, loads each item's ladder, and
 * sends one request that holds a single promotion. The first item supplies the channel settings
 * and the first ladder, and every item adds its goods code. Any failure inside the step is logged
 * and rethrown as a ServiceException.
 */
package com.calnotor.omp.eventbus.rewrite.publish.duoDian.fullQuotaRebate;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.model.entity.EvtPolicyLadderBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.DuodianRequestDto;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.FullQuotaRebateProInfo;
import com.calnotor.omp.eventbus.rewrite.service.IDuodianService;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.DuoDianCall;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaDuoDian;
import com.calnotor.omp.eventbus.rewrite.utils.WdkUtils;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 多点创建满额折扣促销接口
 */
@Component("duodian.fullQuotaRebate.create")
public class FullQuotaRebateCreateHandleImpl extends BaseController implements TaskExecuter
{
	@Autowired
	ITxdTestService txdTestService;
	
	@Autowired
	IDuodianService duodianService;

	@Autowired
	IEventService eventService;
	/**
	 * 任务必须实现自己的幂等性
	 */
	@Override
	public ExecReturn execStep(Task task)
	{
		// Parsing happens before the try block, so a conversion failure here is not wrapped in the
		// 70013 ServiceException.
		EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
		
		try {
			//创建基础信息
			FullQuotaRebateProInfo info = duodianService.createDuodianBaseInfoDto(data, FullQuotaRebateProInfo.class);
			
			DuodianRequestDto request = new DuodianRequestDto();
			// A new trace id is drawn on each execution, so a retried task sends a different trace
			// id.
			request.setTraceId(UniqueID.getUniqueID()+""); 
			
			List<String> joinMaterialCodes = new ArrayList<>();
			List<FullQuotaRebateProInfo> listInfo = new ArrayList<>();
			// This stays null until the first item is processed. An empty split list leaves it
			// null, the dereference after the loop throws, and the catch turns that into a
			// ServiceException.
			FullQuotaRebateProInfo fullQuotaRebateProInfo = null;
			
			List<EventItemDto> listHead = eventService.splitItem(data);
			for (EventItemDto thishead : listHead) {
				EvtScopeItemBean item = thishead.getEvtScopeItemBean();
				//读取活动阶梯
				thishead = eventService.listGiftLadder(thishead);
				
				//只用第一个商品设置渠道信息
				if(fullQuotaRebateProInfo==null) {
					fullQuotaRebateProInfo = (FullQuotaRebateProInfo) duodianService.setChannel(item,data,info);
				}
				// Goods codes are appended in split order, one per item, with no de-duplication.
				joinMaterialCodes.add(item.getGoods_code());
				
				//默认读出第一个阶梯去创建，fullQuotaRebateProInfo的值为空的时候，给这个默认值
				List<EvtPolicyLadderBean> ladderBeans = thishead.getEvtPolicyLadderBeanList();
				
				// This branch runs only while the trigger value is still 0, so normally only the
				// first item's first ladder sets trigger and rebate. If that ladder's trigger
				// converts to 0, the next item's ladder is tried again.
				if(fullQuotaRebateProInfo.getTriggerValue()==0) {
					fullQuotaRebateProInfo.setTriggerValue(WdkUtils.convertYunToFen(ladderBeans.get(0).getCondje()));
					// The rate is scaled by 10000 and rounded, e.g. 0.85 becomes 8500; an empty
					// ladder list throws here.
					long rebateValue = Math.round(ladderBeans.get(0).getPopje()*10000);
					fullQuotaRebateProInfo.setRebateValue(rebateValue);
				}
			}
			fullQuotaRebateProInfo.setJoinMaterialCodes(joinMaterialCodes);
			listInfo.add(fullQuotaRebateProInfo);
			request.setList(listInfo);
	         
			// A failure thrown by the call also lands in the catch below.
			DuoDianCall.call(request);
		}catch(Exception e){
	         ServiceLogs.errLog("wdkCall", e, "调用多点创建活动接口错误，错误信息[{0}]", e.getMessage());
	         throw new ServiceException("70013", "调用多点创建活动接口错误，错误信息[{0}]", e.getMessage());
		}
		
		// This is reached only when the call returned without throwing.
		return ExecReturn.newSuccAndUptRtn("others_billno");
	}
	@Override
	public Object getTaskDataByTaskInfo(Task task) {
		return null;
	}
	/**
	 * 获取需要创建的子任务数据
	 * 
	 */
	@Override
	public List<Task> createSubTask(Task task) {
		List<Task> subTaskList = new ArrayList<Task>();
		
		// An empty list means this step spawns no sub-tasks.
		return subTaskList;
	}

	public Task newSubTask(Task task, EventItemDto thisHead)
	{
		// The sub-task bill number is billid and seqno joined by an underscore, for example billid
		// B100 with seqno 2 gives B100_2. It is then passed to the three-argument overload.
		String newBillno = thisHead.getEvtScopeItemBean().getBillid()+"_"+thisHead.getEvtScopeItemBean().getSeqno();
		return newSubTask(task,newBillno,thisHead);
	}
	
	@Override
	public String getTaskType() {
		// Returns the same value as FullQuotaRebatePublish.getTaskType.
		return	SysParaDuoDian.EVENT_PUBLISH.DUODIAN_FULLQUOTAREBATE_CREATE.getStr(); //多点创建满额折扣活动类型
	}


	@Override
	public String getNextTaskType() {
		// Null, so no follow-up task type is named.
		return null;
	}

	@Override
	public String getTaskGroup() {
		return SysParaDuoDian.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0l);
	}

	@Override
	public void onComplete(Task task) {

	}

}
