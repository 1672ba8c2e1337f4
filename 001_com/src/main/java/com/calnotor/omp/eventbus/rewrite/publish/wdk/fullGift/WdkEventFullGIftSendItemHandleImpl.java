/*
 * Adds one buy-gift item to a Taobao Xianda (WDK) activity as a task-flow step. execStep turns the
 * task's JSON data into an EventItemDto, and convertToWdkRequest builds the item-buy-gift request
 * from it. The request is tied to its activity through getPublishBillno, then sent with
 * WdkCall.call. Both the request and the raw response body are saved through txdTestService before
 * the result is checked. A missing or failed result is thrown as a ServiceException. The step
 * creates no subtasks and has no next task type.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.fullGift;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.publish.wdk.WdkCall;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.service.ITaoXDService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaWdk;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;
import com.taobao.api.request.AlibabaWdkMarketingItembuygiftAdditemRequest;
import com.taobao.api.response.AlibabaWdkMarketingItembuygiftAdditemResponse;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("wdk.fullGift.senditem")
public class WdkEventFullGIftSendItemHandleImpl extends BaseController implements TaskExecuter {
	@Autowired
	ITxdTestService txdTestService;
	@Autowired
	ITaoXDService taoXDService;
	@Autowired
	IEventService eventService;

	/**
	 * Sends the same request as execStep, but it saves no call log and wraps no transport
	 * exception. It returns the unchanged task only when the platform reports success.
	 */
	public Task send(Task task) throws Exception {
		EventItemDto data = JSONObject.toJavaObject(task.getData(), EventItemDto.class);
		AlibabaWdkMarketingItembuygiftAdditemRequest req = convertToWdkRequest(task,data);
		AlibabaWdkMarketingItembuygiftAdditemResponse res = WdkCall.call(req);
		AlibabaWdkMarketingItembuygiftAdditemResponse.MarketResult mktRes = res.getResult();
		// A null result means the response carried no market result at all. That case is reported
		// as 70011, apart from a business failure, which is reported as 70012.
		if(null==mktRes){
			throw new ServiceException("70011","调用淘鲜达创建活动接口失败，没有返回数据");
		}
		if(!mktRes.getSuccess()){
			ServiceLogs.errLog("wdkCall", null, "调用淘鲜达创建活动接口错误，错误码[{0}],错误信息[{1}]", mktRes.getErrorCode(),mktRes.getMessage());
			throw new ServiceException("70012","调用淘鲜达创建活动接口错误，错误码[{0}],错误信息[{1}]",mktRes.getErrorCode(),mktRes.getMessage());
		}
		return task;
	}
	
	/**
	 * Fills param0 with the item SKU, its purchase limits, the buy quantity and the gift, and
	 * fills param1 with the activity link. The ladder list and the gift list must each have at
	 * least one entry; only the first of each is sent.
	 */
	private AlibabaWdkMarketingItembuygiftAdditemRequest convertToWdkRequest(Task task,EventItemDto data) {
		EvtScopeItemBean det = data.getEvtScopeItemBean();
		AlibabaWdkMarketingItembuygiftAdditemRequest req = new AlibabaWdkMarketingItembuygiftAdditemRequest();
		//设置商品信息
		AlibabaWdkMarketingItembuygiftAdditemRequest.ItemBuyGiftSku sku=
				new AlibabaWdkMarketingItembuygiftAdditemRequest.ItemBuyGiftSku(); 
		sku.setSkuCode(det.getGoods_code());
		// sku限购信息
		AlibabaWdkMarketingItembuygiftAdditemRequest.LimitInfo limit=
				new AlibabaWdkMarketingItembuygiftAdditemRequest.LimitInfo();
		// The total, per-user-per-day and per-user limits are cast to long because the request's
		// limit setters take Long values.
		limit.setTotalLimitCnt((long)data.getEvtScopeItemBean().getPopmax_tot());		 	 	// 限购总数            
		limit.setUserDailyLimitCnt((long)data.getEvtScopeItemBean().getPopmax_cons_day());  // 用户天限购
		limit.setUserLimitCnt((long)data.getEvtScopeItemBean().getPopmax_cons_tot()); 		// 用户限购
		sku.setLimitInfo(limit); 
		// The buy quantity comes from the condition quantity of the first policy ladder, so any
		// later ladders are ignored for this request.
		sku.setBuyNum((long)data.getEvtPolicyLadderBeanList().get(0).getCondsl());
		sku.setGiftSkuCode(data.getEvtResultGiftBeanList().get(0).getGoods_code());	// 赠品编码
		
		req.setParam0(sku);
		//这个设置一个间接和淘宝关联的东西
		AlibabaWdkMarketingItembuygiftAdditemRequest.CommonActivityParam actParam = new AlibabaWdkMarketingItembuygiftAdditemRequest.CommonActivityParam();
		// The outside activity id is this task's billno, while the activity id is the platform's
		// numeric activity number.
		actParam.setOutActId(task.getBillno());
		actParam.setActivityId(this.getPublishBillno(task));
		req.setParam1(actParam);
		return req;
	}
	
	/**
	 * Prefers the others_billno already on the task and falls back to the number stored by
	 * PublishDataStore for this task. If both are empty it throws 70010 naming the billno.
	 */
	private Long getPublishBillno(Task task) {
		String val = task.getOthers_billno();
		if(StringUtils.isEmpty(val)) {
			val = PublishDataStore.getPublishBillno(getStorageOperations(), task);
		}
		if(StringUtils.isEmpty(val)) {
			throw new ServiceException("70010","获取[{0}]淘鲜达活动单号错误,请检查",task.getBillno());
		}
		// Long.valueOf throws NumberFormatException when the stored value is not a plain decimal
		// number.
		return Long.valueOf(val);
	}
	
	@Override
	public ExecReturn execStep(Task task) {
		EventItemDto data = JSONObject.toJavaObject(task.getData(), EventItemDto.class);
		AlibabaWdkMarketingItembuygiftAdditemRequest req = convertToWdkRequest(task,data);
		
		AlibabaWdkMarketingItembuygiftAdditemResponse res = null;
		try {
			res = WdkCall.call(req);
		} catch (Exception e) {
			e.printStackTrace();
			ServiceLogs.errLog("wdkCall", e, "调用淘鲜达添加活动商品接口错误，错误信息[{0}]", e.getMessage());
			throw new ServiceException("70013","调用淘鲜达添加活动商品接口错误，错误信息[{0}]",e.getMessage());
		}
		
		
		// 保存调用日志
		txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(req, "yyyy-MM-dd" ,SerializerFeature.WriteDateUseDateFormat),String.valueOf(res.getBody()),data.getEvtMainBean().getEid());

		//判断调用淘宝的接口结果
		AlibabaWdkMarketingItembuygiftAdditemResponse.MarketResult mktRes = res.getResult();
		// The call log has already been written at this point, so responses with a missing or
		// failed result are still recorded before these exceptions are thrown.
		if(null==mktRes){
			throw new ServiceException("70011","调用淘鲜达添加活动商品接口失败，没有返回数据");
		}
		if(!mktRes.getSuccess()){
			ServiceLogs.errLog("wdkCall", null, "调用淘鲜达添加活动商品接口错误，错误码[{0}],错误信息[{1}]", mktRes.getErrorCode(),mktRes.getMessage());
			throw new ServiceException("70012","调用淘鲜达添加活动商品接口错误，错误码[{0}],错误信息[{1}]",mktRes.getErrorCode(),mktRes.getMessage());
		}
		
		// The step succeeds only when the platform result reports success.
		return ExecReturn.newSimpleSuccRtn();
	}

	/**
	 * 根据任务构造发送的数据对象，在任务初始化后开始处理，这里需要自己根据任务获取,router只是组合数据对象，里面不会进行其他业务 需要自己根据任务的BILLNO获取数据
	 * 如果需要在内部递归执行，可以把结果暂存内存，或放入任务备份字段 如果发现获取的结果和任务的细单轨迹不一致，可抛出错误
	 * 不需要从其他依赖任务获取数据时，不需要实现本方法，这样数据就是自己表中的数据。
	 */
	@Override
	public Object getTaskDataByTaskInfo(Task task) {
		// Returning null leaves the task's own data as the step input.
		return null;
	}

	/**
	 * 分拆任务，当前任务需要产生子任务时，成功完成后把结果返回，用于创建子任务，如果不需要，直接返回null即可
	 */
	@Override
	public List<Task> createSubTask(Task task) {
		// Returns an empty list rather than null, so this step never spawns subtasks.
		return new ArrayList<Task>();
	}

	/**
	 * 返回任务类型，保证唯一，系统规则为company.subsystem.tablename.model，控制模块的模块规则为company.subsystem.controll.xxxxx
	 */
	@Override
	public String getTaskType() {
		// This task type identifies the send-item step.
		return SysParaWdk.EVENT_PUBLISH.WDK_FULLGIFT_SEND_ITEM.getStr();
	}

	/**
	 * 返回子任务的类型，当createSubTask返回子任务时，设置子任务的类型
	 */
	@Override
	public String getNextTaskType() {
		return null;
	}

	/**
	 * 任务组用于定义任务执行的线程池，当一个分组任务过多时，可以把任务分组定义在不同的线程池中执行，<br>
	 * 线程池可用程序根据执行情况动态增减。<br>
	 * 如果只需要定义一个线程池，全部返回同一个分组名即可，不要返回Null。
	 */
	@Override
	public String getTaskGroup() {
		// Uses the shared event task group, the same group as the split and full-range gift steps.
		return SysParaWdk.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
	}

	/**
	 * 当前任务完成后调用本方法,用于收集回执方式，把处理结果通知给主任务
	 */
	@Override
	public void onComplete(Task task) {
	}
}
