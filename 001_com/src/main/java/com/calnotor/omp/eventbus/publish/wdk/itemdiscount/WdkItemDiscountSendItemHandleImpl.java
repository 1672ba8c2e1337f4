/*
 * Adds one discounted SKU to a Taoxianda (WDK) item-discount activity that must already exist, as
 * one taskflow step. execStep and send both decode the task data into a PopEventHeadBean and build
 * the request with convertToWdkRequest. They then call WdkCall and turn a missing or unsuccessful
 * result into a ServiceException. The remote activity id comes from the task's others_billno, or
 * else from PublishDataStore through the storage bean. The step creates no subtasks and names no
 * next task type.
 */
package com.calnotor.omp.eventbus.publish.wdk.itemdiscount;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.eventbus.event.PopEventDetailBean;
import com.calnotor.omp.eventbus.event.PopEventHeadBean;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.publish.wdk.WdkCall;
import com.calnotor.omp.eventbus.syspara.SysPara;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;
import com.taobao.api.request.AlibabaWdkMarketingItemdiscountAdditemRequest;
import com.taobao.api.request.AlibabaWdkMarketingItemdiscountAdditemRequest.CommonActivityParam;
import com.taobao.api.request.AlibabaWdkMarketingItemdiscountAdditemRequest.ItemDiscountSku;
import com.taobao.api.request.AlibabaWdkMarketingItemdiscountAdditemRequest.LimitInfo;
import com.taobao.api.response.AlibabaWdkMarketingItemdiscountAdditemResponse;
import com.taobao.api.response.AlibabaWdkMarketingItemdiscountAdditemResponse.MarketResult;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 
 * @描述： 添加活动商品
 * 
 **/
@SuppressWarnings("serial")
@Component("wdk.itemdiscount.senditem")
public class WdkItemDiscountSendItemHandleImpl implements TaskExecuter {

	@Override
	public Object getTaskDataByTaskInfo(Task task) {
		// Task data is read from task.getData() in execStep, not supplied here.
		return null;
	}

	@Override
	public List<Task> createSubTask(Task task){
		// An empty list means this step never fans out.
		return new ArrayList<Task>();
	}
	
	@Override
	public String getTaskType() {
		// The taskflow matches this handler to tasks by this type string.
		return SysPara.ACTIVITY_PUBLISH.WDK_ITEMDISCOUNT_SEND_ITEM.getStr();
	}
	
	@Override
	public String getNextTaskType() {
		return null;
	}
	
	@Override
	public String getTaskGroup() {
		return SysPara.ACTIVITY_PUBLISH.TASK_GROUP.getVal(0L);
	}
	
	/**
	 * 实现taskflow调用
	 */
	public ExecReturn execStep(Task task){
		//转换为淘鲜达接口需要的结构
		PopEventHeadBean data = JSONObject.toJavaObject(task.getData(), PopEventHeadBean.class);
		// Building the request can already fail with 70010 (no activity id) or 70003 (unknown
		// price mode) before any remote call.
		AlibabaWdkMarketingItemdiscountAdditemRequest req = convertToWdkRequest(task,data);
		AlibabaWdkMarketingItemdiscountAdditemResponse res=null;
		try {
			res = WdkCall.call(req);
		} catch (Exception e) {
			// Any exception from the call is logged with its stack and rethrown as 70013, carrying
			// only its message.
			ServiceLogs.errLog("wdkCall",e,"调用淘鲜达添加活动商品接口错误，错误信息[{0}]",e.getMessage());
			throw new ServiceException("70013","调用淘鲜达添加活动商品接口错误，错误信息[{0}]",e.getMessage());
		}
		MarketResult mktRes = res.getResult();
		if (null == mktRes) {
			throw new ServiceException("70011","调用淘鲜达添加活动商品接口失败，没有返回数据");
		} 
		// A result with success false is logged with the remote error code and message, then
		// raised as 70012.
		if (!mktRes.getSuccess()) {
			ServiceLogs.errLog("wdkCall",null,"调用淘鲜达添加活动商品接口错误，错误码[{0}],错误信息[{1}]",mktRes.getErrorCode(),mktRes.getMessage());
			throw new ServiceException("70012","调用淘鲜达添加活动商品接口错误，错误码[{0}],错误信息[{1}]",mktRes.getErrorCode(),mktRes.getMessage());
		}	
		return ExecReturn.newSimpleSuccRtn();
	}
	
	/**
	 * 执行任务
	 * @param task
	 * @return
	 * @throws Exception
	 */
	public Task send(Task task) throws Exception{
		//转换为淘鲜达接口需要的结构
		PopEventHeadBean data = JSONObject.toJavaObject(task.getData(), PopEventHeadBean.class);
		AlibabaWdkMarketingItemdiscountAdditemRequest req = convertToWdkRequest(task,data);
		// Unlike execStep, exceptions from WdkCall here propagate unchanged to the caller.
		AlibabaWdkMarketingItemdiscountAdditemResponse res = WdkCall.call(req);
		MarketResult mktRes = res.getResult();
		if (null == mktRes) {
			throw new ServiceException("70011","调用淘鲜达创建活动接口失败，没有返回数据");
		} 
		if (!mktRes.getSuccess()) {
			ServiceLogs.errLog("wdkCall",null,"调用淘鲜达创建活动接口错误，错误码[{0}],错误信息[{1}]",mktRes.getErrorCode(),mktRes.getMessage());
			throw new ServiceException("70012","调用淘鲜达创建活动接口错误，错误码[{0}],错误信息[{1}]",mktRes.getErrorCode(),mktRes.getMessage());
		}		
		// On success the same task object is returned unchanged.
		return task;
	}

	//转换为淘鲜达接口需要的结构
	private AlibabaWdkMarketingItemdiscountAdditemRequest convertToWdkRequest(Task task, PopEventHeadBean data) {
		PopEventDetailBean det = data.getPopeventdetail();
		AlibabaWdkMarketingItemdiscountAdditemRequest req = new AlibabaWdkMarketingItemdiscountAdditemRequest();		
		ItemDiscountSku sku = new ItemDiscountSku();
		// The SKU is identified by the detail's gbid, and the price value depends on prcmode.
		sku.setSkuCode(det.getGbid());
		sku.setSkuName(det.getGbname());
		sku.setValue(getValue(det));
		sku.setConditionNum(0L); //条件设置为0
		sku.setConditionType(2L); //每1件获得特价商品
		LimitInfo limit = new LimitInfo();
		// The topic limits map to the activity's daily and total limits, and the cust limits map
		// to the per-user ones, each sent as its String.valueOf text.
		limit.setDailyLimitCntDouble(String.valueOf(det.getTopicdaylimit()));
		limit.setTotalLimitCntDouble(String.valueOf(det.getTopictotlimit()));
		limit.setUserDailyLimitCntDouble(String.valueOf(det.getCustdaylimit()));
		limit.setUserLimitCntDouble(String.valueOf(det.getCusttotlimit()));
		sku.setLimitInfo(limit);
		req.setParam0(sku);
		CommonActivityParam actParam = new CommonActivityParam();
		// The local bill number goes out as the external id, and the id assigned by WDK goes out
		// as the activity id.
		actParam.setOutActId(task.getBillno());
		actParam.setActivityId(getPublishBillno(task));
		req.setParam1(actParam);
		return req;
	}
	
	public FStorageOperations getStorageOperations() {
		// The storage bean is looked up by name on every call, not cached.
		return SpringBeanFactory.getBean(getStorageOperation(),FStorageOperations.class);
	}

	private String storageOperation = "StorageOperation";
	public String getStorageOperation() {
		return storageOperation;
	}

	/**
	 * Nothing runs after completion.
	 */
	@Override
	public void onComplete(Task task) {
	}
	
	//获取创建活动时生成的淘鲜达活动id
	private Long getPublishBillno(Task task){
		// The id stored on the task wins; the store is read only when it is empty.
		String val = task.getOthers_billno();
		if (StringUtils.isEmpty(val)) {
			val = PublishDataStore.getPublishBillno(this.getStorageOperations(), task);
		}
		if (StringUtils.isEmpty(val)) {
			throw new ServiceException("70010","获取[{0}]淘鲜达活动单号错误,请检查",task.getBillno());
		}
		// A non-numeric id makes Long.valueOf throw NumberFormatException.
		return Long.valueOf(val);
	}

	private Long getValue(PopEventDetailBean det) {
		long value = 0;
		// prcmode must be non-null; a null mode fails at the first equalsIgnoreCase.
		String prcMode = det.getPrcmode(); //折扣方式 1,折扣价格 2,折扣率 3,折扣金额
		if (prcMode.equalsIgnoreCase("1")) {  //折扣价
			double discount = det.getDisprice();
			// Mode 1 sends the special price in cents, rounded to the nearest cent: 12.34 gives
			// 1234, and a value held as 12.339999 also gives 1234.
			value = Math.round(discount * 100);  //转换为以分为单位  
		} else if (prcMode.equalsIgnoreCase("3")) { //减多少钱
			double discount = det.getDisamt();
			// Mode 3 sends the amount taken off, in cents, with the same rounding: 5.5 gives
			// 550.
			value = Math.round(discount * 100); //转换为以分为单位  
		} else if (prcMode.equalsIgnoreCase("2")) { //折扣率
			double discount = det.getDisrate();
			// The rate is scaled by 1000 and truncated, not rounded: 0.8 gives 800, and 0.8555
			// gives 855.
			value = new Double(discount * 1000).longValue();
		} else {
			// Any mode other than 1, 2 or 3 is rejected with 70003.
			throw new ServiceException("70003","调用淘鲜达增加促销商品接口时错误:不支持的促销类型[{0}]",prcMode);
		}
		return value;
	}
}
