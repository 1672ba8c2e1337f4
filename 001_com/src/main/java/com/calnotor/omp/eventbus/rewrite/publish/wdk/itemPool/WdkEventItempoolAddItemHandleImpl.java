/*
 * Runs the task step that adds one scope SKU to a WDK item-pool activity and, when asked, queues
 * its gifts. execStep reads the task data as an EventItemDto and sends an additem request holding
 * only the item's goods code plus the activity ids. It records the request and response against
 * the main event's eid, and throws a ServiceException on a thrown call, a missing result or an
 * unsuccessful result. createSubTask then turns each gift of the item into a sub-task. Their type,
 * WDK_ITEMPOOL_ADDGIFT, is the one the gift handler returns from its getTaskType.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.itemPool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.event.model.entity.EvtResultGiftBean;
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
import com.taobao.api.request.AlibabaWdkMarketingItempoolAdditemRequest;
import com.taobao.api.response.AlibabaWdkMarketingItempoolAdditemResponse;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("wdk.event.itempool.additem")
public class WdkEventItempoolAddItemHandleImpl extends BaseController implements TaskExecuter {

	
	@Autowired
	ITxdTestService txdTestService;
	
	@Autowired
	ITaoXDService taoXDService;
	
	
	@Autowired
	IEventService eventService;

	
	private AlibabaWdkMarketingItempoolAdditemRequest convertToWdkRequest(Task task,EvtScopeItemBean data) {
		AlibabaWdkMarketingItempoolAdditemRequest req=new AlibabaWdkMarketingItempoolAdditemRequest();
		AlibabaWdkMarketingItempoolAdditemRequest.ItemPoolSku sku=new AlibabaWdkMarketingItempoolAdditemRequest.ItemPoolSku();
		sku.setSkuCode(data.getGoods_code());
		req.setParam0(sku);
		
		AlibabaWdkMarketingItempoolAdditemRequest.CommonActivityParam actParam=new AlibabaWdkMarketingItempoolAdditemRequest.CommonActivityParam();
		// The outside activity id is the task's bill number. The activity id comes from
		// getPublishBillno and must parse as a Long.
		actParam.setOutActId(task.getBillno());
		actParam.setActivityId(getPublishBillno(task));

		req.setParam1(actParam);
		return req;
	}
	
	/**
	 * Looks on the task first and then in the publish data store. When both are empty it throws
	 * 70010, naming the task's bill number.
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
		EventItemDto data=JSONObject.toJavaObject(task.getData(), EventItemDto.class);
		EvtScopeItemBean evtScopeItemBean=data.getEvtScopeItemBean();
		AlibabaWdkMarketingItempoolAdditemRequest req=convertToWdkRequest(task, evtScopeItemBean);
		AlibabaWdkMarketingItempoolAdditemResponse res = null;
		// A thrown call is logged and rethrown as 70013, so an unreachable service fails the step
		// before anything is recorded.
		try {
			res = WdkCall.call(req);// 调用接口
			System.out.println("调用淘鲜达添加活动商品"+res.getBody()) ;
		}catch (Exception e) {
			e.printStackTrace();
			ServiceLogs.errLog("wdkCall", e, "调用淘鲜达添加活动商品接口错误，错误信息[{0}]"
					, new Object[] {e.getMessage()});
			throw new ServiceException("70013",
					"调用淘鲜达添加活动商品接口错误，错误信息[{0}]"
					,new Object[] {e.getMessage()});
		}
		
		//保存请求与返回记录
		txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(req,"yyyy-MM-dd",SerializerFeature.WriteDateUseDateFormat), String.valueOf(res.getBody()), data.getEvtMainBean().getEid());

		com.taobao.api.response.AlibabaWdkMarketingItempoolAdditemResponse.MarketResult mktRes=res.getResult();
		// No result object gives 70011. A result flagged unsuccessful is logged with its error
		// code and message and gives 70012.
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
	    List<Task> subTaskList=new ArrayList<>();
		// Any error while building gift sub-tasks is printed and rethrown, so no partial
		// sub-task list is returned.
		try {
		    EventItemDto data=JSONObject.toJavaObject(task.getData(), EventItemDto.class);
			// When gift creation is not requested, the list stays empty and the step has no
			// follow-up tasks.
			if(data.isCreateGift()) {
			    List<EvtResultGiftBean> listGift=data.getEvtResultGiftBeanList();
			    for(EvtResultGiftBean g:listGift) {
			        Task subTask=newSubTask(task, data,g);
			        subTaskList.add(subTask);
			    }
	        }
		}catch(Exception e) {
		    e.printStackTrace();
		    throw new RuntimeException(e);
		}  
		return subTaskList;
	}
	
	public Task newSubTask(Task task, EventItemDto thisHead,EvtResultGiftBean g) {
		// Sub-task bill numbers join the scope item's bill id, its sequence number and the gift's
		// sequence number with underscores, so bill B1, item 3 and gift 2 give B1_3_2. The gift
		// bean itself becomes the sub-task data.
		String newBillno=thisHead.getEvtScopeItemBean().getBillid()+"_"+thisHead.getEvtScopeItemBean().getSeqno()+"_"+g.getSeqno();
		return newSubTask(task, newBillno,g);
	}

	@Override
	public String getTaskType() {
		return SysParaWdk.EVENT_PUBLISH.WDK_ITEMPOOL_ADDITEM.getStr();
	}

	@Override
	public String getNextTaskType() {
		return SysParaWdk.EVENT_PUBLISH.WDK_ITEMPOOL_ADDGIFT.getStr();
	}

	@Override
	public String getTaskGroup() {
		return SysParaWdk.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
	}

	@Override
	public void onComplete(Task task) {

	}
}
