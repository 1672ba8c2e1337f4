/*
 * Sends one full-quota-cut activity to the Duodian interface when the task flow runs this
 * executor. execStep rebuilds the EventDto from the task data and gets a base FullQuotaCutProInfo
 * from IDuodianService. It then walks the items from IEventService.splitItem: the first item sets
 * the channel, every item adds its goods code, and the first ladder fills the trigger value,
 * discount amount and multiple type. The filled info is wrapped in a DuodianRequestDto with a
 * fresh trace id and sent through DuoDianCall.call. Its task type equals the one
 * FullQuotaCutPublish returns, which links the two classes.
 */
package com.calnotor.omp.eventbus.rewrite.publish.duoDian.fullQuotaCut;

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
import com.calnotor.omp.eventbus.rewrite.dto.duodian.FullQuotaCutProInfo;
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

@Component("duodian.fullQuotaCut.create")
public class FullQuotaCutCreateHandleImpl extends BaseController implements TaskExecuter {
	

	@Autowired
	ITxdTestService txdTestService;
	
	@Autowired
	IDuodianService duodianService;
	
	@Autowired
	IEventService eventService;

	@Override
	public ExecReturn execStep(Task task) {
		// The task data is converted with fastjson before the try, so a conversion failure is not
		// wrapped in the 70013 ServiceException.
		EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);

			try {
			
				FullQuotaCutProInfo info = (FullQuotaCutProInfo) duodianService.createDuodianBaseInfoDto(data, FullQuotaCutProInfo.class);
				
				DuodianRequestDto request = new DuodianRequestDto();
				// Each run gets a new trace id from UniqueID, turned into a String by
				// concatenation.
				request.setTraceId(UniqueID.getUniqueID() + "");

				List<String> joinMaterialCodes = new ArrayList<String>();
				List<FullQuotaCutProInfo> listInfo = new ArrayList<FullQuotaCutProInfo>();
				// Stays null until the first item, then setChannel's result is reused for every
				// later item.
				FullQuotaCutProInfo fullQuotaCutProInfo = null;
				List<EventItemDto> listHead = eventService.splitItem(data);
			
				for (EventItemDto thishead : listHead) {
					
					EvtScopeItemBean item = thishead.getEvtScopeItemBean();

					// Ladders are loaded per item and the returned dto replaces the split one;
					// item was already read from the split one.
					thishead = eventService.listGiftLadder(thishead);
					if(fullQuotaCutProInfo == null) {
						// 设置活动渠道
						fullQuotaCutProInfo = (FullQuotaCutProInfo) duodianService.setChannel(item, data, info);
					}

					joinMaterialCodes.add(item.getGoods_code());

					List<EvtPolicyLadderBean> ladderBeans = thishead.getEvtPolicyLadderBeanList();
					// A zero trigger value marks an info not yet filled, so normally only the
					// first item's first ladder is used; if that converted condition value is
					// itself 0, the next item's first ladder is read and overwrites it.
					if(fullQuotaCutProInfo.getTriggerValue() == 0) {
						fullQuotaCutProInfo.setTriggerValue(WdkUtils.convertYunToFen(ladderBeans.get(0).getCondje()));
						fullQuotaCutProInfo.setDiscountAmount(WdkUtils.convertYunToFen(ladderBeans.get(0).getPopje()));
						String condtype = data.getEvtPolicyBean().getCondtype();
						// condtype "1" gives multiple type 2; a null or any other condtype gives
						// 1.
						if (condtype != null && condtype.equals("1")) {
							fullQuotaCutProInfo.setMultipleType(2);
						} else {
							fullQuotaCutProInfo.setMultipleType(1);
						}
					}
				}
				// The goods codes of all items, in split order and with any duplicates, become the
				// join material codes.
				fullQuotaCutProInfo.setJoinMaterialCodes(joinMaterialCodes);
				listInfo.add(fullQuotaCutProInfo);
				request.setList(listInfo);

				DuoDianCall.call(request);
				
			} catch (Exception e) {
				// Any failure while building or sending is logged under wdkCall and rethrown as
				// ServiceException 70013 with the original message, so the success return is
				// reached only after DuoDianCall.call returns.
				ServiceLogs.errLog("wdkCall", e, "调用多点创建活动接口错误，错误信息[{0}]", new Object[]{e.getMessage()});
				throw new ServiceException("70013", "调用多点创建活动接口错误，错误信息[{0}]", new Object[]{e.getMessage()});
			}
		
		return ExecReturn.newSuccAndUptRtn("others_billno");
	}

	@Override
	public Object getTaskDataByTaskInfo(Task task) {
		return null;
	}

	@Override
	public List<Task> createSubTask(Task task) {
        // No sub tasks: all items go out in the single request built by execStep.
        return new ArrayList<>();
	}

	public Task newSubTask(Task task, EventItemDto thisHead) {
        // The sub-task bill number joins billid and seqno, e.g. billid B1 and seqno 3 give "B1_3",
        // and is passed to the three-argument newSubTask.
        String newBillno = thisHead.getEvtScopeItemBean().getBillid() + "_" + thisHead.getEvtScopeItemBean().getSeqno();
        return newSubTask(task, newBillno, thisHead);
	}

	@Override
	public String getTaskType() {
		return SysParaDuoDian.EVENT_PUBLISH.DUODIAN_FULLQUOTACUT_CREATE.getStr();
	}

	@Override
	public String getNextTaskType() {
		return null;
	}

	@Override
	public String getTaskGroup() {
		return SysParaDuoDian.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
	}

	@Override
	public void onComplete(Task task) {
	}
	
}
