/*
 * Adds one SKU, identified only by its code, to a Taoxianda (WDK) item-pool activity that must
 * already exist, as one taskflow step. execStep decodes the task data into a PopEventHeadBean and
 * builds the request through convertToWdkRequest. It sends the request with WdkCall and turns a
 * failed call, a missing result or a result marked unsuccessful into a ServiceException. The
 * activity id is taken from the task's others_billno, or else from PublishDataStore through the
 * storage bean. No subtasks or follow-on task type are produced.
 */
package com.calnotor.omp.eventbus.publish.wdk.itempool;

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
import com.taobao.api.request.AlibabaWdkMarketingItempoolAdditemRequest;
import com.taobao.api.request.AlibabaWdkMarketingItempoolAdditemRequest.CommonActivityParam;
import com.taobao.api.request.AlibabaWdkMarketingItempoolAdditemRequest.ItemPoolSku;
import com.taobao.api.response.AlibabaWdkMarketingItempoolAdditemResponse;
import com.taobao.api.response.AlibabaWdkMarketingItempoolAdditemResponse.MarketResult;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 
 * @描述： 添加商品到活动组
 * 
 **/
@SuppressWarnings("serial")
@Component("wdk.itempool.additem")
public class WdkItempoolAddItemHandleImpl implements TaskExecuter {

	@Override
	public Object getTaskDataByTaskInfo(Task task) {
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
		return SysPara.ACTIVITY_PUBLISH.WDK_ITEMPOOL_ADDITEM.getStr();
	}
	
	@Override
	public String getNextTaskType() {
		return null;
	}

	@Override
	public String getTaskGroup() {
		return SysPara.ACTIVITY_PUBLISH.TASK_GROUP.getVal(0L);
	}

	//转换为淘鲜达接口需要的结构
	private AlibabaWdkMarketingItempoolAdditemRequest convertToWdkRequest(Task task, PopEventHeadBean data) {
		PopEventDetailBean det = data.getPopeventdetail();
		AlibabaWdkMarketingItempoolAdditemRequest req = new AlibabaWdkMarketingItempoolAdditemRequest();		
		ItemPoolSku sku = new ItemPoolSku();
		// Only the SKU code is sent; no price or limits apply to a pool item.
		sku.setSkuCode(det.getGbid());
		req.setParam0(sku);	
		CommonActivityParam actParam = new CommonActivityParam();
		// The local bill number is sent as the external id, and the WDK-assigned id as the
		// activity id.
		actParam.setOutActId(task.getBillno());
		actParam.setActivityId(getPublishBillno(task));
		req.setParam1(actParam);
		return req;
	}
	
	public FStorageOperations getStorageOperations() {
		// The storage bean is looked up by name on every call.
		return SpringBeanFactory.getBean(getStorageOperation(),FStorageOperations.class);
	}

	private String storageOperation = "StorageOperation";
	public String getStorageOperation() {
		return storageOperation;
	}

	//获取创建活动时生成的淘鲜达活动id
	private Long getPublishBillno(Task task){
		String val = task.getOthers_billno();
		// The stored id is consulted only when the task carries none.
		if (StringUtils.isEmpty(val)) {
			val = PublishDataStore.getPublishBillno(this.getStorageOperations(), task);
		}
		if (StringUtils.isEmpty(val)) {
			// With no id from either source the step fails with 70010 before calling WDK.
			throw new ServiceException("70010","获取[{0}]淘鲜达活动单号错误,请检查",task.getBillno());
		}
		// A non-numeric id makes Long.valueOf throw NumberFormatException.
		return Long.valueOf(val);
	}

	/**
	 * 实现taskflow调用
	 */
	public ExecReturn execStep(Task task){
		//转换为淘鲜达接口需要的结构
		PopEventHeadBean data = JSONObject.toJavaObject(task.getData(), PopEventHeadBean.class);
		// Request building runs first, so a missing activity id aborts before any remote call.
		AlibabaWdkMarketingItempoolAdditemRequest req = convertToWdkRequest(task,data);
		AlibabaWdkMarketingItempoolAdditemResponse res=null;
		try {
			res = WdkCall.call(req);
		} catch (Exception e) {
			// Any exception from the call is logged with its stack and rethrown as 70013, carrying
			// only its message.
			ServiceLogs.errLog("wdkCall",e,"调用淘鲜达添加活动商品接口错误，错误信息[{0}]",e.getMessage());
			throw new ServiceException("70013","调用淘鲜达添加活动商品接口错误，错误信息[{0}]",e.getMessage());
		}
		MarketResult mktRes = res.getResult();
		// A response without a result counts as a failure (70011).
		if (null == mktRes) {
			throw new ServiceException("70011","调用淘鲜达添加活动商品接口失败，没有返回数据");
		} 
		if (!mktRes.getSuccess()) {
			// success false is logged with the remote code and message, then raised as 70012.
			ServiceLogs.errLog("wdkCall",null,"调用淘鲜达添加活动商品接口错误，错误码[{0}],错误信息[{1}]",mktRes.getErrorCode(),mktRes.getMessage());
			throw new ServiceException("70012","调用淘鲜达添加活动商品接口错误，错误码[{0}],错误信息[{1}]",mktRes.getErrorCode(),mktRes.getMessage());
		}	
		return ExecReturn.newSimpleSuccRtn();
	}
	
	@Override
	public void onComplete(Task task) {
	}
}
