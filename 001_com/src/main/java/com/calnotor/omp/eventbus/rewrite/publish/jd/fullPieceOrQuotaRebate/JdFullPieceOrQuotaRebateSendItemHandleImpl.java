/*
 * Sends the goods of a created activity to JD Daojia as the last step of the multi-buy discount
 * flow. It reads the activity id that the create step stored in others_billno. It then turns each
 * scope item's goods code into an outside SKU entry and posts the list with a fresh trace id.
 * After the call succeeds it saves a test record of the SKU list.
 */
package com.calnotor.omp.eventbus.rewrite.publish.jd.fullPieceOrQuotaRebate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.jd.CreateOpenActivityXySku;
import com.calnotor.omp.eventbus.rewrite.dto.jd.OpenPlatActivitySku;
import com.calnotor.omp.eventbus.rewrite.service.IJdService;
import com.calnotor.omp.eventbus.rewrite.service.ITaoXDService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.JdCall;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaJd;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
* 执行把活动商品上传到活动
*/
@Component("jd.fullPieceOrQuotaRebate.senditem")
public class JdFullPieceOrQuotaRebateSendItemHandleImpl extends BaseController implements TaskExecuter {
    @Autowired
    ITxdTestService txdTestService;
    @Autowired
    ITaoXDService taoXDService;
    @Autowired
	IJdService jdService;
	
	@Override
	public ExecReturn execStep(Task task) {
		EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
		// Set by the create step; a null or non-numeric value makes Long.parseLong below throw
		// before any remote call is made.
		String val = task.getOthers_billno();
		List<OpenPlatActivitySku> skus = new ArrayList<>();
		List<EvtScopeItemBean> evtScopeItemBeans = data.getEvtScopeItemBeans();
		// One SKU entry per scope item, in item order; an item with a null or empty goods code is
		// still added as is.
		for(EvtScopeItemBean e : evtScopeItemBeans) {
			OpenPlatActivitySku lspSku = new OpenPlatActivitySku();
			lspSku.setOutSkuId(e.getGoods_code());
			skus.add(lspSku);
		}
		CreateOpenActivityXySku c = new CreateOpenActivityXySku();
		c.setActivityId(Long.parseLong(val));
		c.setActivityOutSkuList(skus);
		// A new unique id is generated on each run, so a retried step sends a different trace id.
		c.setTraceId(UniqueID.getUniqueID()+"");
		try {
			// Exceptions from the remote call are rethrown, so the step fails without saving its
			// test record.
			JdCall.callSendSku(c,"/orderdiscount/addOpAcitivitySkuNew");
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// The SKU list, not the full request, is serialized and stored under the activity id and
		// the event id.
		txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(skus, "yyyy-MM-dd", SerializerFeature.WriteDateUseDateFormat),val,data.getEvtMainBean().getEid());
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
		return SysParaJd.EVENT_PUBLISH.JD_FULLPIECEORQUOTAREBATE_SEND_ITEM.getStr();
	}

	@Override
	public String getNextTaskType() {
		// No next task type: the flow ends after the goods are sent.
		return null;
	}

	@Override
	public String getTaskGroup() {
		return SysParaJd.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0L);
	}

	@Override
	public void onComplete(Task task) {
		
	}
}
