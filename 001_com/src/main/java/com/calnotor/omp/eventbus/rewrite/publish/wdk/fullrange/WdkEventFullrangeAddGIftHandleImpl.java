/*
 * Adds one exchange item to a Taobao Xianda full-range activity as a task-flow step. execStep
 * reads the task data as a single EvtResultGiftBean, and convertToWdkRequest maps it to an
 * add-exchange-item request. That request is linked to the activity number found by
 * getPublishBillno and sent with WdkCall.call. The request and the response body are saved under
 * the gift's evt_id before the result is checked. Transport errors, a missing result and a failed
 * result each become a distinct ServiceException.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.fullrange;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtResultGiftBean;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.publish.wdk.WdkCall;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.service.ITaoXDService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaWdk;
import com.calnotor.omp.eventbus.rewrite.utils.WdkUtils;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;
import com.taobao.api.request.AlibabaWdkMarketingFullrangeAddexchangeitemRequest;
import com.taobao.api.response.AlibabaWdkMarketingFullrangeAddexchangeitemResponse;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("wdk.event.fullrange.addgift")
public class WdkEventFullrangeAddGIftHandleImpl extends BaseController implements TaskExecuter {
	@Autowired
	ITxdTestService txdTestService;
	@Autowired
	ITaoXDService taoXDService;
	@Autowired
	IEventService eventService;

	/**
	 * param0 holds the SKU code, the exchange price and the exchange total limit, and param1 links
	 * the item to its activity. The outside id is the task billno, and the activity id is the
	 * platform number.
	 */
	private AlibabaWdkMarketingFullrangeAddexchangeitemRequest convertToWdkRequest(Task task, EvtResultGiftBean data) {
		AlibabaWdkMarketingFullrangeAddexchangeitemRequest req = new AlibabaWdkMarketingFullrangeAddexchangeitemRequest();
		AlibabaWdkMarketingFullrangeAddexchangeitemRequest.ItemStairSku sku =new AlibabaWdkMarketingFullrangeAddexchangeitemRequest.ItemStairSku();
		sku.setSkuCode(data.getGoods_code());
		// The list price from getPoplsj is passed through WdkUtils.convertYunToFen before it is
		// set as the exchange price.
		sku.setExchangePrice(WdkUtils.convertYunToFen(data.getPoplsj()));
		// The gift quantity is cast to long and becomes the total exchange limit for this SKU.
		sku.setExchangeTotalLimit((long)data.getGiftsl());
		req.setParam0(sku);
		AlibabaWdkMarketingFullrangeAddexchangeitemRequest.CommonActivityParam actParam = new AlibabaWdkMarketingFullrangeAddexchangeitemRequest.CommonActivityParam();
		actParam.setOutActId(task.getBillno());
		// Throws 70010 before any remote call when no activity number can be found for the task.
		actParam.setActivityId(this.getPublishBillno(task));
		req.setParam1(actParam);
		return req;
	}
	
	/**
	 * Looks first at the task's others_billno and then at the number kept by PublishDataStore. It
	 * fails with 70010 when both are empty and returns the value parsed as a Long.
	 */
	private Long getPublishBillno(Task task) {
		String val = task.getOthers_billno();
		if(StringUtils.isEmpty(val)) {
			val = PublishDataStore.getPublishBillno(getStorageOperations(), task);
		}
		if(StringUtils.isEmpty(val)) {
			throw new ServiceException("70010","获取[{0}]淘鲜达活动单号错误,请检查",task.getBillno());
		}
		return Long.valueOf(val);
	}

	@Override
	public ExecReturn execStep(Task task) {
		// The task data is one gift row, not a whole event, so each exchange item is sent by its
		// own task.
		EvtResultGiftBean data = JSONObject.toJavaObject(task.getData(), EvtResultGiftBean.class);
		AlibabaWdkMarketingFullrangeAddexchangeitemRequest req = convertToWdkRequest(task, data);
		AlibabaWdkMarketingFullrangeAddexchangeitemResponse res = null;
		try {
			res = WdkCall.call(req);
			// The body is printed right after the call. Any failure up to this point, including
			// the call itself, is logged and rethrown as 70013.
			System.out.println("调用淘鲜达添加活动赠品"+res.getBody());
		} catch (Exception e) {
			e.printStackTrace();
			ServiceLogs.errLog("wdkCall", e, "调用淘鲜达添加换购品接口错误，错误信息[{0}]", e.getMessage());
			throw new ServiceException("70013","调用淘鲜达添加换购品接口错误，错误信息[{0}]",e.getMessage());
		}
		// 保存调用日志
		txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(req, "yyyy-MM-dd" ,SerializerFeature.WriteDateUseDateFormat),String.valueOf(res.getBody()),data.getEvt_id());

		// A null market result is reported as 70011, while a result whose success flag is false is
		// logged and reported as 70012 with the platform's error code and message.
		AlibabaWdkMarketingFullrangeAddexchangeitemResponse.MarketResult mktRes = res.getResult();
		if(null==mktRes){
			throw new ServiceException("70011","调用淘鲜达添加活动换购品接口失败，没有返回数据");
		}
		if(!mktRes.getSuccess()){
			ServiceLogs.errLog("wdkCall", null, "调用淘鲜达添加活动换购品接口错误，错误码[{0}],错误信息[{1}]", mktRes.getErrorCode(),mktRes.getMessage());
			throw new ServiceException("70012","调用淘鲜达添加活动换购品接口错误，错误码[{0}],错误信息[{1}]",mktRes.getErrorCode(),mktRes.getMessage());
		}
		return ExecReturn.newSimpleSuccRtn();
	}

	/**
	 * 根据任务构造发送的数据对象，在任务初始化后开始处理，这里需要自己根据任务获取,router只是组合数据对象，里面不会进行其他业务 需要自己根据任务的BILLNO获取数据
	 * 如果需要在内部递归执行，可以把结果暂存内存，或放入任务备份字段 如果发现获取的结果和任务的细单轨迹不一致，可抛出错误
	 * 不需要从其他依赖任务获取数据时，不需要实现本方法，这样数据就是自己表中的数据。
	 */
	@Override
	public Object getTaskDataByTaskInfo(Task task) {
		return null;
	}

	/**
	 * 分拆任务，当前任务需要产生子任务时，成功完成后把结果返回，用于创建子任务，如果不需要，直接返回null即可
	 */
	@Override
	public List<Task> createSubTask(Task task) {
		// An empty list, not null, so no subtasks are created after this step.
		return new ArrayList<Task>();
	}

	/**
	 * 返回任务类型，保证唯一，系统规则为company.subsystem.tablename.model，控制模块的模块规则为company.subsystem.controll.xxxxx
	 */
	@Override
	public String getTaskType() {
		return SysParaWdk.EVENT_PUBLISH.WDK_FULLRANGE_ADDGIFT.getStr();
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
		// Runs in the same shared event task group as the other WDK publish steps.
		return SysParaWdk.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
	}

	/**
	 * 当前任务完成后调用本方法,用于收集回执方式，把处理结果通知给主任务
	 */
	@Override
	public void onComplete(Task task) {
	}
}
