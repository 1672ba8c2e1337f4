/*
 * Sends one full-quota-gift activity to the Duodian interface when the task flow runs this
 * executor. execStep rebuilds the EventDto from the task data and gets a base FullQuotaGiftProInfo
 * from IDuodianService. It then walks the items from IEventService.splitItem: the first item sets
 * the channel, every item adds its goods code, and the item that fills the trigger value also
 * turns its ladders into reward gifts. The filled info, with its gift list, goes into a
 * DuodianRequestDto with a fresh trace id and is sent through DuoDianCall.call. Its task type
 * equals the one FullQuotaGiftPublish returns.
 */
package com.calnotor.omp.eventbus.rewrite.publish.duoDian.fullQuotaGift;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.model.entity.EvtPolicyLadderBean;
import com.calnotor.omp.event.model.entity.EvtResultGiftBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.DuodianRequestDto;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.FullQuotaGiftProInfo;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.RewardWareInfo;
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

@Component("duodian.fullQuotaGift.create")
public class FullQuotaGiftCreateHandleImpl extends BaseController implements TaskExecuter {
	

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
			
				FullQuotaGiftProInfo info = (FullQuotaGiftProInfo) duodianService.createDuodianBaseInfoDto(data, FullQuotaGiftProInfo.class);
				
				DuodianRequestDto request = new DuodianRequestDto();
				// Each run gets a new trace id from UniqueID, turned into a String by
				// concatenation.
				request.setTraceId(UniqueID.getUniqueID() + "");

				List<String> joinMaterialCodes = new ArrayList<String>();
				List<FullQuotaGiftProInfo> listInfo = new ArrayList<FullQuotaGiftProInfo>();
				// Stays null until the first item, then setChannel's result is reused for every
				// later item.
				FullQuotaGiftProInfo fullQuotaGiftProInfo = null;
				List<EventItemDto> listHead = eventService.splitItem(data);
				// Gifts are gathered across the loop, but only in a pass that finds the trigger
				// value still 0.
				List<RewardWareInfo> listGifts = new ArrayList<RewardWareInfo>();
			
				for (EventItemDto thishead : listHead) {
					
					EvtScopeItemBean item = thishead.getEvtScopeItemBean();
					// Ladders and gifts are loaded per item and the returned dto replaces the
					// split one; item was already read from the split one.
					thishead = eventService.listGiftLadder(thishead);
					if(fullQuotaGiftProInfo == null) {
						// 设置活动渠道
						fullQuotaGiftProInfo = (FullQuotaGiftProInfo) duodianService.setChannel(item, data, info);
					}

					joinMaterialCodes.add(item.getGoods_code());

					List<EvtPolicyLadderBean> ladderBeans = thishead.getEvtPolicyLadderBeanList();
					// A zero trigger value marks an info not yet filled, so normally only the
					// first item sets the trigger and gifts; if its converted condition value is
					// itself 0, the next item sets the trigger again and adds its gifts too.
					if(fullQuotaGiftProInfo.getTriggerValue() == 0) {
						fullQuotaGiftProInfo.setTriggerValue(WdkUtils.convertYunToFen(ladderBeans.get(0).getCondje()));
						String condtype = data.getEvtPolicyBean().getCondtype();
						// condtype "1" gives multiple type 2; a null or any other condtype gives
						// 1.
						if (condtype != null && condtype.equals("1")) {
							fullQuotaGiftProInfo.setMultipleType(2);
						} else {
							fullQuotaGiftProInfo.setMultipleType(1);
						}

						// Ladder i is paired with gift i of the same item by position, so the gift
						// list needs at least as many entries as the ladder list.
						for (int i=0;i<ladderBeans.size();i++) {
							EvtPolicyLadderBean l = ladderBeans.get(i);
							EvtResultGiftBean g = thishead.getEvtResultGiftBeanList().get(i);
							RewardWareInfo rewardWareInfo = new RewardWareInfo();
							// Each ladder's maxsl, cast to long, becomes the quantity, e.g. maxsl
							// 2 gives 2, and the paired gift's goods code becomes the material
							// code.
							rewardWareInfo.setQuantity((long)l.getMaxsl());
							rewardWareInfo.setMaterialCode(g.getGoods_code());
							listGifts.add(rewardWareInfo);
						}
					}
				}
				
					fullQuotaGiftProInfo.setList(listGifts);
					
					// The goods codes of all items, in split order and with any duplicates, become
					// the join material codes.
					fullQuotaGiftProInfo.setJoinMaterialCodes(joinMaterialCodes);
					listInfo.add(fullQuotaGiftProInfo);
					request.setList(listInfo);

					DuoDianCall.call(request);
				
			} catch (Exception e) {
				// Any failure while building or sending, including a short gift list, is logged
				// under wdkCall and rethrown as ServiceException 70013 with the original message.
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
		return SysParaDuoDian.EVENT_PUBLISH.DUODIAN_FULLQUOTAGIFT_CREATE.getStr();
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
