/*
 * Runs one task-flow step that publishes a laddered full-quota cut activity to Duodian. It reads
 * the task data as an EventDto, splits it into scope items, loads each item's ladder, and sends
 * one request holding one promotion. The first item supplies the channel settings and, through its
 * ladder, the whole list of trigger and discount tiers. Every item adds its goods code, and
 * failures are logged and rethrown as ServiceException code 70013.
 */
package com.calnotor.omp.eventbus.rewrite.publish.duoDian.fullQuotaStairsCut;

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
import com.calnotor.omp.eventbus.rewrite.dto.duodian.FullQuotaStairsCutProInfo;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.FullQuotaStairsCutTwiggerRewadConfig;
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
 * 多点创建满减[有阶梯]活动接口
 */
@Component("duodian.fullQuotaStairsCut.create")
public class FullQuotaStairsCutCreateHandleImpl extends BaseController implements TaskExecuter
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
		// Parsing sits outside the try block, so a conversion failure here is not wrapped in the
		// 70013 ServiceException.
		EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
		
		try {
			//创建基础信息
			FullQuotaStairsCutProInfo info = duodianService.createDuodianBaseInfoDto(data, FullQuotaStairsCutProInfo.class);
			DuodianRequestDto request = new DuodianRequestDto();
			// Each execution draws a fresh trace id, including retries of the same task.
			request.setTraceId(UniqueID.getUniqueID()+""); 

			List<String> joinMaterialCodes = new ArrayList<>();
			List<FullQuotaStairsCutProInfo> listInfo = new ArrayList<>();
			// This remains null until the first item is processed. With an empty split list, the
			// setList call after the loop throws, and the catch rethrows it as a ServiceException.
			FullQuotaStairsCutProInfo fullQuotaCutProInfo = null;
			
			List<EventItemDto> listHead = eventService.splitItem(data);
			List<FullQuotaStairsCutTwiggerRewadConfig> configs = new ArrayList<>();
			for (EventItemDto thishead : listHead) {
				EvtScopeItemBean item = thishead.getEvtScopeItemBean();
				//读取活动阶梯
				thishead = eventService.listGiftLadder(thishead);
				
				//只用第一个商品设置渠道信息
				if(fullQuotaCutProInfo==null) {
					fullQuotaCutProInfo = (FullQuotaStairsCutProInfo) duodianService.setChannel(item,data,info);
				}
				// Codes are appended in split order with no de-duplication.
				joinMaterialCodes.add(item.getGoods_code());
				
				//阶梯列表为空时，按活动阶梯生成触发和优惠配置
				if(configs.isEmpty()) {
					List<EvtPolicyLadderBean> ladderBeans = thishead.getEvtPolicyLadderBeanList();
					// Each ladder becomes one tier, in the ladder list's own order. A null list
					// throws here and is caught below.
					for(EvtPolicyLadderBean l:ladderBeans) {
						FullQuotaStairsCutTwiggerRewadConfig config = new FullQuotaStairsCutTwiggerRewadConfig();
						// Both amounts pass through WdkUtils.convertYunToFen: popje becomes the
						// tier's discount amount and condje its trigger value.
						config.setDiscountAmount(WdkUtils.convertYunToFen(l.getPopje()));
						config.setTriggerValue(WdkUtils.convertYunToFen(l.getCondje()));
						configs.add(config);
					}
				}
			}
			// Tiers and codes are both set on the single promotion object that goes into the
			// request.
			fullQuotaCutProInfo.setList(configs);
			fullQuotaCutProInfo.setJoinMaterialCodes(joinMaterialCodes);
			listInfo.add(fullQuotaCutProInfo);
			request.setList(listInfo);
			DuoDianCall.call(request);
		}catch(Exception e){
	         ServiceLogs.errLog("wdkCall", e, "调用多点创建活动接口错误，错误信息[{0}]", e.getMessage());
	         throw new ServiceException("70013", "调用多点创建活动接口错误，错误信息[{0}]", e.getMessage());
		}
		
		// This is reached only when DuoDianCall.call returned without throwing.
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
		
		// Returning an empty list means no sub-tasks are created.
		return subTaskList;
	}

	public Task newSubTask(Task task, EventItemDto thisHead)
	{
		// Joins billid and seqno with an underscore, for example B100 and 2 give B100_2, then
		// delegates to the three-argument overload.
		String newBillno = thisHead.getEvtScopeItemBean().getBillid()+"_"+thisHead.getEvtScopeItemBean().getSeqno();
		return newSubTask(task,newBillno,thisHead);
	}
	
	@Override
	public String getTaskType() {
		// Returns the same value as FullQuotaStairsCutPublish.getTaskType.
		return	SysParaDuoDian.EVENT_PUBLISH.DUODIAN_FULLQUOTASTAIRSCUT_CREATE.getStr(); //多点创建满减[有阶梯]活动类型
	}


	@Override
	public String getNextTaskType() {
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
