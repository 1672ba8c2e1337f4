/*
 * Builds one Duodian nth-piece-rebate activity request from a task's event data and sends it
 * through DuoDianCall. execStep parses the task data into an EventDto and splits it into per-item
 * entries. It collects every item's goods code, fills the trigger and rebate values from the item
 * ladders, sets the trigger scope from the policy sumflag, and posts a one-element list. Any
 * exception inside that path is logged and rethrown as a ServiceException with code 70013. The
 * class creates no subtasks and names no next task type.
 */
package com.calnotor.omp.eventbus.rewrite.publish.duoDian.nthPieceRebate;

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
import com.calnotor.omp.eventbus.rewrite.dto.duodian.NthPieceRebateProInfo;
import com.calnotor.omp.eventbus.rewrite.service.IDuodianService;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.DuoDianCall;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaDuoDian;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 多点的nthPieceRebate处理handler
 */
@Component("duodian.nthPieceRebate.create")
public class NthPieceRebateCreateHandleImpl extends BaseController implements TaskExecuter{
	@Autowired
	ITxdTestService txdTestService;
	@Autowired
	IDuodianService duodianService;
	@Autowired
	IEventService eventService;
	@Override
	public ExecReturn execStep(Task task) {
		// Parsing runs before the try block, so an error converting the task data is not wrapped
		// with code 70013.
		EventDto data=JSONObject.toJavaObject(task.getData(), EventDto.class);
		try {
			
			NthPieceRebateProInfo info=(NthPieceRebateProInfo)duodianService.createDuodianBaseInfoDto(data, NthPieceRebateProInfo.class);
			
			DuodianRequestDto request=new DuodianRequestDto();
			//设置traceId
			request.setTraceId(UniqueID.getUniqueID()+"");
			//设置渠道参与商品
			List<String> joinMaterialCodes=new ArrayList<>();
			List<NthPieceRebateProInfo> listInfo=new ArrayList<>();
			NthPieceRebateProInfo nthPieceRebateProInfo=null;
			List<EventItemDto> listHead=eventService.splitItem(data);
			for(EventItemDto thishead:listHead) {
				EvtScopeItemBean item=thishead.getEvtScopeItemBean();
				thishead=eventService.listGiftLadder(thishead);
				// Channel data is applied only once, from the first item; the returned info object
				// then gathers the goods codes and trigger values of every later item.
				if(nthPieceRebateProInfo==null) {
					nthPieceRebateProInfo=(NthPieceRebateProInfo)duodianService.setChannel(item,data,info);
				}
				joinMaterialCodes.add(item.getGoods_code());
				// Ladders are read only while the trigger value is still 0, so a ladder with
				// condsl 0 leaves it unset and the next item's ladders are read as well.
				if(nthPieceRebateProInfo.getTriggerValue()==0) {
					List<EvtPolicyLadderBean> ladderBeans=thishead.getEvtPolicyLadderBeanList();	
					// Ladders with a positive condje are skipped, and the trigger value is
					// overwritten by each remaining ladder's condsl, so the last such ladder's
					// value stands; for example condsl 2 gives triggerValue 2.
					for(EvtPolicyLadderBean l:ladderBeans) {
						if(l.getCondje()>0) {
							continue;
						}
						nthPieceRebateProInfo.setTriggerValue((long)l.getCondsl());
						// popje is scaled by 10000 and rounded, for example 0.85 becomes 8500.
						long rebateValue=Math.round(ladderBeans.get(0).getPopje()*10000);
						nthPieceRebateProInfo.setRebateValue(rebateValue);
					}
				}
			}
			// A sumflag of "0" gives trigger scope 2, while null or any other value gives 1.
			if(data.getEvtPolicyBean().getSumflag()!=null&&data.getEvtPolicyBean().getSumflag().equals("0")) {
				nthPieceRebateProInfo.setTriggerScope(2);
			}else {
				nthPieceRebateProInfo.setTriggerScope(1);
			}
			//设置成参与商品集合
			nthPieceRebateProInfo.setJoinMaterialCodes(joinMaterialCodes);
			listInfo.add(nthPieceRebateProInfo);
			request.setList(listInfo);
			DuoDianCall.call(request);
		}catch(Exception e) {
			ServiceLogs.errLog("wdkCall", e, "调用多点创建活动接口错误，错误信息[{0}]", e.getMessage());
			throw new ServiceException("70013","调用多点创建活动接口错误，错误信息[{0}]",e.getMessage());
		}
		return ExecReturn.newSuccAndUptRtn("others_billno");
	}
	@Override
	public Object getTaskDataByTaskInfo(Task task) {
		return null;
	}
	@Override
	public List<Task> createSubTask(Task task) {
		// An empty list means this step spawns no subtasks, so newSubTask is not reached from this
		// path.
		return new ArrayList<>();
	}
	/**
	 * Names the subtask billid_seqno, for example billid 100 and seqno 2 give "100_2", and passes
	 * it to the three-argument newSubTask overload.
	 */
	public Task newSubTask(Task task,EventItemDto thisHead) {
		String newBillno=thisHead.getEvtScopeItemBean().getBillid()+"_"+thisHead.getEvtScopeItemBean().getSeqno();
		return newSubTask(task, newBillno, thisHead);
	}
	@Override
	public String getTaskType() {
		// This is the same value NthPieceRebatePublish.getTaskType returns.
		return SysParaDuoDian.EVENT_PUBLISH.DUODIAN_NTHPIECEREBATE_CREATE.getStr();
	}
	@Override
	public String getNextTaskType() {

		return null;
	}
	@Override
	public void onComplete(Task task) {
	}
	@Override
	public String getTaskGroup() {
		return SysParaDuoDian.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0);
	}
}
