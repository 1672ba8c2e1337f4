/*
 * Runs the task step that adds one gift SKU to a WDK item-pool stair activity. execStep reads the
 * task data as an EvtResultGiftBean, converts it into a stair additem request, and sends it
 * through WdkCall. It records the request and response body against the event id, then checks the
 * returned result. A thrown call, a missing result or an unsuccessful result each make execStep
 * throw a ServiceException rather than return success. The add-item handler names
 * WDK_ITEMPOOL_ADDGIFT as its next task type, and this step creates no sub-tasks and names no next
 * type of its own.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.itemPool;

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
import com.taobao.api.request.AlibabaWdkMarketingItempoolStairAdditemRequest;
import com.taobao.api.response.AlibabaWdkMarketingItempoolStairAdditemResponse;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("wdk.event.itempool.addgift")
public class WdkEventItempoolAddGIftHandleImpl extends BaseController implements TaskExecuter {

	
	@Autowired
	ITxdTestService txdTestService;
	
	@Autowired
	ITaoXDService taoXDService;
	
	@Autowired
	IEventService eventService;

	
	private AlibabaWdkMarketingItempoolStairAdditemRequest convertToWdkRequest(Task task,EvtResultGiftBean data) {
		AlibabaWdkMarketingItempoolStairAdditemRequest req=new AlibabaWdkMarketingItempoolStairAdditemRequest();
		AlibabaWdkMarketingItempoolStairAdditemRequest.ItemPoolSku sku=new AlibabaWdkMarketingItempoolStairAdditemRequest.ItemPoolSku();
		sku.setSkuCode(data.getGoods_code());
		sku.setExchangePrice(WdkUtils.convertYunToFen(data.getPoplsj()));
		sku.setExchangeTotalLimit((long) data.getGiftsl());
		req.setParam0(sku);
		
		AlibabaWdkMarketingItempoolStairAdditemRequest.CommonActivityParam actParam=new AlibabaWdkMarketingItempoolStairAdditemRequest.CommonActivityParam();
		// The task's own bill number is sent as the outside activity id. The activity id is the
		// numeric publish bill number resolved by getPublishBillno.
		actParam.setOutActId(task.getBillno());
		actParam.setActivityId(getPublishBillno(task));

		req.setParam1(actParam);
		return req;
	}
	
	/**
	 * Prefers the bill number already set on the task and falls back to the one kept in the
	 * publish data store. If both are empty it throws 70010, and a non-numeric value makes
	 * Long.valueOf throw NumberFormatException.
	 */
	private Long getPublishBillno(Task task) {
		//站点活动单
		String val=task.getOthers_billno();
		if(StringUtils.isEmpty(val)) {
			val = PublishDataStore.getPublishBillno(getStorageOperations(), task);
		}
		
		if(StringUtils.isEmpty(val)) {
			throw new ServiceException("70010",
					"获取[{0}]淘鲜达活动单号错误,请检查"
					,new Object[] {task.getBillno()});			
		}

		return Long.valueOf(val);
	}

	@Override
	public ExecReturn execStep(Task task) {		
		EvtResultGiftBean data=JSONObject.toJavaObject(task.getData(), EvtResultGiftBean.class);
	 
		AlibabaWdkMarketingItempoolStairAdditemRequest req=convertToWdkRequest(task, data);
		AlibabaWdkMarketingItempoolStairAdditemResponse res = null;
		// Any exception from the call is logged with its stack and rethrown as 70013, carrying the
		// original message.
		try {
			res = WdkCall.call(req);// 调用接口
			System.out.println("调用淘鲜达添加活动赠品"+res.getBody()) ;
		}catch (Exception e) {
			e.printStackTrace();
			ServiceLogs.errLog("wdkCall", e, "调用淘鲜达添加活动商品接口错误，错误信息[{0}]"
					, new Object[] {e.getMessage()});
			throw new ServiceException("70013",
					"调用淘鲜达添加活动商品接口错误，错误信息[{0}]"
					,new Object[] {e.getMessage()});
		}
		
		//保存请求与返回记录
		txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(req,"yyyy-MM-dd",SerializerFeature.WriteDateUseDateFormat), String.valueOf(res.getBody()), data.getEvt_id());

		com.taobao.api.response.AlibabaWdkMarketingItempoolStairAdditemResponse.MarketResult mktRes=res.getResult();
		// A response without a result object fails with 70011. A result whose success flag is
		// false is logged with its error code and message and fails with 70012.
		if (null==mktRes) {
			throw new ServiceException("70011",
					"调用淘鲜达添加活动商品接口失败，没有返回数据"
					,new Object[0]);
			
		} else if(!mktRes.getSuccess()) {
			ServiceLogs.errLog("wdkCall", null, "调用淘鲜达添加活动商品接口错误，错误码[{0}],错误信息[{1}]"
					, new Object[] {mktRes.getErrorCode(),mktRes.getMessage()});
			throw new ServiceException("70012",
					"调用淘鲜达添加活动商品接口错误，错误码[{0}],错误信息[{1}]"
					,new Object[] {mktRes.getErrorCode(),mktRes.getMessage()});
							
		}
		return ExecReturn.newSimpleSuccRtn();
	
	}
	
	
	@Override
	public Object getTaskDataByTaskInfo(Task task) {
		return null;
	}

	@Override
	public List<Task> createSubTask(Task task) {
		return new ArrayList<>();
	}

	@Override
	public String getTaskType() {
		return SysParaWdk.EVENT_PUBLISH.WDK_ITEMPOOL_ADDGIFT.getStr();
	}

	@Override
	public String getNextTaskType() {
		return null;
	}

	@Override
	public String getTaskGroup() {
		return SysParaWdk.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
	}

	@Override
	public void onComplete(Task task) {

	}
}
