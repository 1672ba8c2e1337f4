/*
 * Runs the step that creates a product special-price activity on the DuoDian side from an EventDto
 * stored in the task data. execStep builds one SingleSpecialPriceProInfo per scope item: it starts
 * from duodianService's base info, applies the channel settings, then adds the item's goods code
 * and converted price. It sends the whole list in one DuodianRequestDto through DuoDianCall. Any
 * exception along the way is logged and rethrown as a ServiceException with code 70013. This
 * executer creates no sub-tasks and names no next task type.
 */
package com.calnotor.omp.eventbus.rewrite.publish.duoDian.bargain;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.publish.PublishBillnoBean;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.DuodianRequestDto;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.SingleSpecialPriceProInfo;
import com.calnotor.omp.eventbus.rewrite.service.IDuodianService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.DuoDianCall;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaDuoDian;
import com.calnotor.omp.eventbus.rewrite.utils.WdkUtils;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;
import com.taobao.api.response.AlibabaWdkMarketingItemdiscountCreateactivityResponse;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 
 * @Description 多点 商品特价 创建 活动
 *
 */
@Component("duodian.bargain.create")
public class DuoDianBargainCreateHandleImpl extends BaseController implements TaskExecuter{
	
	@Autowired
	ITxdTestService txdTestService;
	@Autowired
	IDuodianService duodianService;

	@Override
	public ExecReturn execStep(Task task) {
		EventDto data = JSONObject.toJavaObject(task.getData(),EventDto.class);
		try {
			
			//1.数据转换
			DuodianRequestDto request = new DuodianRequestDto();
			
			// Each run of execStep builds a new trace id, so two runs of the same task send
			// different ids.
			request.setTraceId(UniqueID.getUniqueID()+"");
			// A null item list makes the loop throw, which lands in the catch below and surfaces
			// as error 70013; an empty list sends a request with an empty list.
			List<EvtScopeItemBean> listItems = data.getEvtScopeItemBeans();
			List<SingleSpecialPriceProInfo> listInfo = new ArrayList<SingleSpecialPriceProInfo>();
			SingleSpecialPriceProInfo singleSpecialPriceProInfo = null;
			//通过商品循环生产多点数据
			for(EvtScopeItemBean item : listItems) {
				SingleSpecialPriceProInfo info = (SingleSpecialPriceProInfo) duodianService.createDuodianBaseInfoDto(data,
						SingleSpecialPriceProInfo.class);
				// The object returned by setChannel, not info, is the one that gets completed and
				// sent.
				singleSpecialPriceProInfo = (SingleSpecialPriceProInfo) duodianService.setChannel(item, data, info);
				//注入通用格式转换
				singleSpecialPriceProInfo.setJoinMaterialCode(item.getGoods_code());
				singleSpecialPriceProInfo.setSpecialPrice(WdkUtils.convertYunToFen(item.getPoplsj()));
				listInfo.add(singleSpecialPriceProInfo);
			}
			request.setList(listInfo);
			// The call's return value is not read; the step counts as done whenever no exception
			// is thrown.
			DuoDianCall.call(request);
		} catch (Exception e) {
			e.printStackTrace();
			ServiceLogs.errLog("wdkCall", e, "调用多点创建活动接口错误，错误信息[{0}]", e.getMessage());
			// Rethrowing instead of returning means execStep produces no ExecReturn for a failed
			// call; the original exception's message fills the {0} placeholder.
			throw new ServiceException("70013", "调用多点创建活动接口错误，错误信息[{0}]", e.getMessage());
		}
		
		return ExecReturn.newSuccAndUptRtn("others_billno");
	}
	
	  private void insPublishBillno(Task task,AlibabaWdkMarketingItemdiscountCreateactivityResponse.MarketResult mktRes) {
		  String publishBillno = String.valueOf(mktRes.getData());
		  
		  if(StringUtils.isEmpty(publishBillno)) {
			  throw new ServiceException("70011", "调用多点创建活动接口失败，没有返回多点业务单号");
		  }
		  
		  PublishBillnoBean pbillno = new PublishBillnoBean(task.getBillno(),task.getSrc_billno(),publishBillno,
				  SysParaDuoDian.PUBLISH_CHANNEL.DUODIAN.getVal(task.getEnt_id()));
		  
		  PublishDataStore.savePublishBillno(getStorageOperations(), pbillno);
  }
	 

	@Override
	public Object getTaskDataByTaskInfo(Task task) {
		return null;
	}

	@Override
	public List<Task> createSubTask(Task task) {
		List<Task> subTaskList = new ArrayList<Task>();
		
		return subTaskList;
	}
	
	public   Task   newSubTask(Task task,EventItemDto thisHead) {
		// For scope item billid 123 and seqno 5 the bill number is 123_5, which is handed to the
		// three-argument newSubTask overload.
		String newBillno = thisHead.getEvtScopeItemBean().getBillid()+"_"+thisHead.getEvtScopeItemBean().getSeqno();
		
		Task  subTask = newSubTask(task,
				newBillno,thisHead);
		
		return subTask;
	}

	@Override
	public String getTaskType() {
		// Returns the same string DuoDianBargainPublish uses as its task type, so the tasks that
		// factory builds carry this executer's type.
		return SysParaDuoDian.EVENT_PUBLISH.DUODIAN_BARGAIN_CREATE.getStr();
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
