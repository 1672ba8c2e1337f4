/*
 * Publishes an event bill to the WDK marketing API as a full-range activity and records the
 * activity id that comes back. execStep turns the task's JSON data into an EventDto, builds a
 * create-activity request from its main bean, first scope item and first split item with its gift
 * ladder, and sends it through WdkCall. The returned id is set on the task, saved as a publish
 * bill number and stored with the serialized request. createSubTask makes one sub-task per gift of
 * that same first split item, and the next task type is the add-gift step.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.fullrange;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.omp.event.model.entity.EvtPolicyLadderBean;
import com.calnotor.omp.event.model.entity.EvtResultGiftBean;
import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.publish.PublishBillnoBean;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.publish.wdk.WdkCall;
import com.calnotor.omp.eventbus.rewrite.controller.BaseController;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.EventItemDto;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.service.ITaoXDService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaWdk;
import com.calnotor.omp.eventbus.rewrite.utils.WdkUtils;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;
import com.taobao.api.request.AlibabaWdkMarketingFullrangeCreateactivityRequest;
import com.taobao.api.response.AlibabaWdkMarketingFullrangeCreateactivityResponse;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Registered under the bean name "wdk.event.fullrange.create"; the task type, next task type and
 * group it reports all come from SysParaWdk constants.
 */
@Component("wdk.event.fullrange.create")
public class WdkEventFullrangeCreateHandleImpl extends BaseController implements TaskExecuter {

	@Autowired
	ITxdTestService txdTestService;

	@Autowired
	ITaoXDService taoXDService;
	
	@Autowired
	IEventService eventService;


	/**
	 * Any failure here, such as a ParseException on a badly formed sta_date or end_date, or an
	 * empty item list, propagates to execStep, which logs it and rethrows it as a
	 * RuntimeException.
	 */
	private AlibabaWdkMarketingFullrangeCreateactivityRequest convertToWdkRequest(EventDto data) throws Exception {
		AlibabaWdkMarketingFullrangeCreateactivityRequest req = new AlibabaWdkMarketingFullrangeCreateactivityRequest();
		AlibabaWdkMarketingFullrangeCreateactivityRequest.FullRangeActivity actReq = new AlibabaWdkMarketingFullrangeCreateactivityRequest.FullRangeActivity();
		actReq.setTerminals(taoXDService.getTerminals(data));
		actReq.setOutActId(taoXDService.setMainEventOutActId(data));
		actReq.setShopIds(taoXDService.getToTaoBaoShops(data));
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The date strings must be in "yyyy-MM-dd" form, because a fixed time is appended before
		// parsing with the "yyyy-MM-dd HH:mm:ss" pattern.
		Date sdate = sdf.parse(data.getEvtMainBean().getSta_date() + " 00:00:00");
		Date today = DateUtils.gettoday();

		// A start date in the past is moved up to DateUtils.gettoday(), so the activity never
		// starts earlier than that value.
		if (sdate.compareTo(today) < 0) {
			sdate = today;
		}
		
		actReq.setStartTime(sdate.getTime());// 起始时间
		Date endDate = sdf.parse(data.getEvtMainBean().getEnd_date() + " 23:59:59");
		// The end is the last second of end_date less one millisecond; for end_date "2020-05-31"
		// that is 23:59:59.000 minus 1 ms, i.e. 23:59:58.999.
		actReq.setEndTime(endDate.getTime() - 1);// 结束时间，
		// Only the first split item is used, and splitItem must return at least one item or get(0)
		// throws.
		EventItemDto popRule = taoXDService.splitItem(data).get(0);

		// The description comes from ename, or from the bill-type label when ename is null, while
		// the activity name is always the bill-type label.
		String memo = data.getEvtMainBean().getEname();
		if (null == memo) {
			memo = data.getEvtMainBean().getEname();
		}
		if(null == memo) {
			memo = getActivityName(data.getEvtMainBean().getBilltype());
		}
		// Truncation keeps the first 30 characters; a 45-character name becomes its first 30.
		if (memo.length() > 30) {
			memo = memo.substring(0, 30);
		}
		actReq.setActivityName(getActivityName(data.getEvtMainBean().getBilltype()));// 活动名称
		actReq.setDescription(memo);// 活动描述

		AlibabaWdkMarketingFullrangeCreateactivityRequest.LimitInfo limitinfo = new AlibabaWdkMarketingFullrangeCreateactivityRequest.LimitInfo();
		// All four limits are taken from the first scope item only, and each int is widened to
		// long.
		limitinfo.setDailyLimitCnt((long) data.getEvtScopeItemBeans().get(0).getPopmax_day());
		limitinfo.setTotalLimitCnt((long) data.getEvtScopeItemBeans().get(0).getPopmax_tot());
		limitinfo.setUserDailyLimitCnt((long) data.getEvtScopeItemBeans().get(0).getPopmax_cons_day());
		limitinfo.setUserLimitCnt((long) data.getEvtScopeItemBeans().get(0).getPopmax_cons_tot());
		actReq.setLimitInfo(limitinfo);

		// The gift ladder must be loaded before building stairs, since getRuleStairs reads both
		// the ladder list and the gift list from the returned item.
		popRule = eventService.listGiftLadder(popRule);
		List<com.taobao.api.request.AlibabaWdkMarketingFullrangeCreateactivityRequest.Rulestairs> ruleStairs = getRuleStairs(
				popRule);

		actReq.setRuleStairs(ruleStairs);
		req.setParam(actReq);
		return req;
	}

	/**
	 * Builds one stair per ladder entry and pairs ladder i with gift i by position; the threshold
	 * comes from condsl via WdkUtils and the extra item count from giftsl.
	 */
	private List<com.taobao.api.request.AlibabaWdkMarketingFullrangeCreateactivityRequest.Rulestairs> getRuleStairs(
			EventItemDto popRule) {
		List<com.taobao.api.request.AlibabaWdkMarketingFullrangeCreateactivityRequest.Rulestairs> rule = new ArrayList<>();
		EvtPolicyLadderBean ruleDet = null;
		EvtResultGiftBean evtResultGiftBean = null;
		for (int i = 0; i < popRule.getEvtPolicyLadderBeanList().size(); i++) {

			ruleDet = popRule.getEvtPolicyLadderBeanList().get(i);
			com.taobao.api.request.AlibabaWdkMarketingFullrangeCreateactivityRequest.Rulestairs wdkRule = new com.taobao.api.request.AlibabaWdkMarketingFullrangeCreateactivityRequest.Rulestairs();
			wdkRule.setAmount(WdkUtils.convertDiscountRateToLong(ruleDet.getCondsl()));
			// When there is no gift at index i, or reading it fails, the exception is printed and
			// the stair is still added with only its amount set.
			try {
				evtResultGiftBean = popRule.getEvtResultGiftBeanList().get(i);
				wdkRule.setCanExtraItemNum((long) evtResultGiftBean.getGiftsl());
			} catch (Exception e) {
				e.printStackTrace();
			}
			rule.add(wdkRule);
		}
		return rule;
	}

	/**
	 * Maps a bill type code to the activity name sent to WDK; only one code has a label.
	 */
	private HashMap<String, String> billModuleName = new HashMap<String, String>() {
		{
			put("6001240", "加价换购");
		}
	};

	private String getActivityName(String billmodulecode) {
		// An unmapped code keeps its value with a suffix, so "123" becomes "123-未知", while
		// "6001240" gets its mapped label.
		return billModuleName.getOrDefault(billmodulecode, billmodulecode + "-未知");
	}

	@Override
	public ExecReturn execStep(Task task) {
		// task.getData() must hold JSON that maps onto EventDto.
		EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
		AlibabaWdkMarketingFullrangeCreateactivityRequest req = null;
		// A conversion failure is logged and thrown, so no call is made with a null request.
		try {
			req = convertToWdkRequest(data);
		} catch (Exception e1) {
			ServiceLogs.errLog("wdkCall", e1, "构建淘鲜达创建活动请求错误，错误信息[{0}]", e1.getMessage());
			throw new RuntimeException(e1);
		}
		AlibabaWdkMarketingFullrangeCreateactivityResponse res;
		try {
			res = WdkCall.call(req);
		} catch (Exception e) {
			ServiceLogs.errLog("wdkCall", e, "调用淘鲜达创建活动接口错误，错误信息[{0}]", e.getMessage());
			throw new ServiceException("70013", "调用淘鲜达创建活动接口错误，错误信息[{0}]", e.getMessage());
		}
		// The activity id is read from result.data of the raw response body; a missing node raises
		// 70013 with the body.
		JSONObject jsonObject = JSON.parseObject(res.getBody());
		JSONObject wdkResp = jsonObject == null ? null
				: jsonObject.getJSONObject("alibaba_wdk_marketing_fullrange_createactivity_response");
		if (wdkResp == null || wdkResp.getJSONObject("result") == null) {
			throw new ServiceException("70013", "调用淘鲜达创建活动接口错误，错误信息[{0}]", res.getBody());
		}
		// The "data" field of result is used as the WDK activity id.
		String pubBillno = wdkResp.getJSONObject("result").getString("data");
		// The id goes on the task before saving, and the returned ExecReturn names others_billno
		// as the field to update.
		task.setOthers_billno(pubBillno);
		ExecReturn rtn = ExecReturn.newSuccAndUptRtn("others_billno");
		// An empty id throws 70011 here, so in that case the request record below is never saved.
		insPublishBillno(task, pubBillno);
		// The request is stored as JSON with dates written as "yyyy-MM-dd", keyed by the activity
		// id and the event's eid.
		txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(req, "yyyy-MM-dd", SerializerFeature.WriteDateUseDateFormat),
				pubBillno, data.getEvtMainBean().getEid());
		return rtn;
	}

	/**
	 * Links the task's bill and source bill to the WDK activity id under the enterprise's WDK
	 * publish channel and saves the link through the storage operations.
	 */
	private void insPublishBillno(Task task, String publishBillno) {
		if (StringUtils.isEmpty(publishBillno)) {
			throw new ServiceException("70011", "调用淘鲜达创建活动接口失败，没有返回淘鲜达业务单号");
		}
		PublishBillnoBean pbillno = new PublishBillnoBean(task.getBillno(), task.getSrc_billno(), publishBillno,
				SysParaWdk.PUBLISH_CHANNEL.WDK.getVal(task.getEnt_id()));
		pbillno.setEnt_id(task.getEnt_id());
		PublishDataStore.savePublishBillno(getStorageOperations(), pbillno);
	}

	@Override
	public Object getTaskDataByTaskInfo(Task task) { 
		return null;
	}

	@Override
	public List<Task> createSubTask(Task task) {
		List<Task> subTaskList = new ArrayList<>();
		try
		{
			EventDto eventDto = JSONObject.toJavaObject(task.getData(), EventDto.class);
			// This uses the same first split item and gift ladder as convertToWdkRequest, so there
			// is one sub-task per gift that was sent as a stair.
			EventItemDto data = taoXDService.splitItem(eventDto).get(0);
			data = eventService.listGiftLadder(data);
			List<EvtResultGiftBean> listGift = data.getEvtResultGiftBeanList();
			for(EvtResultGiftBean g : listGift) {
				Task subTask= newSubTask(task, data, g);
				subTaskList.add(subTask);
			}
		}catch(Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return subTaskList;
	}

	public Task newSubTask(Task task, EventItemDto thisHead, EvtResultGiftBean g) {
		// The sub-task bill number joins the scope bill id, the scope seqno and the gift seqno;
		// bill id "B1", scope seqno 2 and gift seqno 3 give "B1_2_3".
		String newBillno = thisHead.getEvtScopeItemBean().getBillid() + "_" + thisHead.getEvtScopeItemBean().getSeqno()
				+ "_" + g.getSeqno();
		return newSubTask(task, newBillno,g);
	}

	@Override
	public String getTaskType() {
		return SysParaWdk.EVENT_PUBLISH.WDK_FULLRANGE_CREATE.getStr();
	}

	@Override
	public String getNextTaskType() {
		return SysParaWdk.EVENT_PUBLISH.WDK_FULLRANGE_ADDGIFT.getStr();
	}

	@Override
	public String getTaskGroup() {
		// The group is looked up with enterprise id 0, not the task's own enterprise.
		return SysParaWdk.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0l);
	}
	
	@Override
	public void onComplete(Task task) { 
		
	}

}
