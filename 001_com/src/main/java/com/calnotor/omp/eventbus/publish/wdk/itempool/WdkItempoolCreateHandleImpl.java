/*
 * Publishes a promotion event as a WDK item-pool activity through the Taobao SDK. createSubTask
 * loads the event's detail rows by ent_id and billno and makes one subtask per row, with a copy of
 * the head that carries that row. execStep rebuilds the head from the task JSON and loads the rule
 * head and rule detail rows it points to. It turns these into a create request (dates, limits,
 * stairs, activity rule and logic group) and calls the API. On success it stores the returned
 * activity id on the task as others_billno and saves it as a publish-billno record; a failed
 * lookup, call, response or missing id ends in a ServiceException.
 */
package com.calnotor.omp.eventbus.publish.wdk.itempool;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.eventbus.event.PopEventDetailBean;
import com.calnotor.omp.eventbus.event.PopEventHeadBean;
import com.calnotor.omp.eventbus.event.PopEventRuleBean;
import com.calnotor.omp.eventbus.event.PopRuleDetailBean;
import com.calnotor.omp.eventbus.event.PopRuleHeadBean;
import com.calnotor.omp.eventbus.publish.PublishBillnoBean;
import com.calnotor.omp.eventbus.publish.PublishDataStore;
import com.calnotor.omp.eventbus.publish.wdk.WdkCall;
import com.calnotor.omp.eventbus.publish.wdk.WdkUtils;
import com.calnotor.omp.eventbus.syspara.SysPara;
import com.calnotor.taskflow.TaskExecuter;
import com.calnotor.taskflow.entity.ExecReturn;
import com.calnotor.taskflow.entity.Task;
import com.taobao.api.request.AlibabaWdkMarketingItempoolActivityCreateRequest;
import com.taobao.api.request.AlibabaWdkMarketingItempoolActivityCreateRequest.CapCountDiscountRule;
import com.taobao.api.request.AlibabaWdkMarketingItempoolActivityCreateRequest.CountAtDiscountRule;
import com.taobao.api.request.AlibabaWdkMarketingItempoolActivityCreateRequest.CoverAllDiscountRule;
import com.taobao.api.request.AlibabaWdkMarketingItempoolActivityCreateRequest.ItemPoolActivity;
import com.taobao.api.request.AlibabaWdkMarketingItempoolActivityCreateRequest.LimitInfo;
import com.taobao.api.request.AlibabaWdkMarketingItempoolActivityCreateRequest.OpenLogicGroupRule;
import com.taobao.api.request.AlibabaWdkMarketingItempoolActivityCreateRequest.OpenPromotionRuleStair;
import com.taobao.api.response.AlibabaWdkMarketingItempoolActivityCreateResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("wdk.itempool.create")
public class WdkItempoolCreateHandleImpl implements TaskExecuter {

	/**
	 * Each call looks up the named bean in the Spring context again; nothing is cached.
	 */
	public FMybatisTemplate getFMybatisTemplate(String sopName) {
		return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
	}

	/**
	 * Splits the event into one head copy per detail row found for the head's ent_id and billno,
	 * in the order select returns them; no rows gives an empty list and so no subtasks.
	 */
	public List<PopEventHeadBean> splitTask(PopEventHeadBean head) {
		FMybatisTemplate fmyt = getFMybatisTemplate("StorageOperation_ompwork");

		Criteria criteria = Criteria.where("ent_id").is(head.getEnt_id()).and("billno").is(head.getBillno());
		Query query = new Query(criteria);

		List<PopEventDetailBean> listdet = fmyt.select(query, PopEventDetailBean.class);

		List<PopEventHeadBean> headList = new ArrayList<>(listdet.size());

		for (PopEventDetailBean det : listdet) {
			headList.add(newHead(head, det));
		}

		return headList;
	}

	private PopEventHeadBean newHead(PopEventHeadBean head, PopEventDetailBean det) {
		// Each row gets its own clone, so setting the detail changes only that copy and not the
		// incoming head.
		PopEventHeadBean thisHead = head.clone();
		thisHead.setPopeventdetail(det);
		return thisHead;
	}

	public Task newSubTask(Task parentTask, PopEventHeadBean thisHead) {
		PopEventDetailBean det = thisHead.getPopeventdetail();
		// For example, parent billno P001 and detail row 3 give subtask billno P001-3; the
		// three-argument newSubTask receives the derived billno.
		String newBillno = parentTask.getBillno();
		// 子任务单号 = 父单号-明细行号
		newBillno += "-" + det.getRowno();
		return newSubTask(parentTask, newBillno, thisHead);
	}

	private PopRuleHeadBean getPopRule(PopEventRuleBean event) {
		FMybatisTemplate fmyt = getFMybatisTemplate("StorageOperation_ompwork");

		// The same query (ent_id plus the event's rule billno) selects both the rule head and its
		// detail rows, so the details must be stored under the rule billno.
		Criteria criteria = Criteria.where("ent_id").is(event.getEnt_id()).and("billno").is(event.getPoprulebillno());
		Query query = new Query(criteria);

		PopRuleHeadBean rtn = fmyt.selectOne(query, PopRuleHeadBean.class);
		if (rtn == null) {
			// A missing rule head fails with code 70010; missing detail rows only leave the detail
			// list empty, which later yields no rule stairs.
			throw new ServiceException("70010","没有找到单号[{0}]的规则单",event.getPoprulebillno());
		}

		List<PopRuleDetailBean> popruledetail = fmyt.select(query, PopRuleDetailBean.class);
		rtn.setPopruledetail(popruledetail);

		return rtn;
	}

	/**
	 * 将事件结构转为 淘鲜达商品池活动创建接口 需要的参数
	 */
	private AlibabaWdkMarketingItempoolActivityCreateRequest convertToWdkRequest(PopEventHeadBean data) {

		// Only the first rule entry of the event drives the request; get(0) on an empty list
		// throws before any request is built.
		PopRuleHeadBean popRule = getPopRule(data.getPopeventruledet().get(0));

		AlibabaWdkMarketingItempoolActivityCreateRequest req = new AlibabaWdkMarketingItempoolActivityCreateRequest();
		ItemPoolActivity actReq = new ItemPoolActivity();

		actReq.setTerminals(getTerminals(data));
		actReq.setOutActId(data.getBillno());
		actReq.setShopIds(getShopIds(data));
		// 开始时间早于今天时按今天开始
		Date sdate = data.getSdate();
		Date today = DateUtils.gettoday();
		// Any start earlier than DateUtils.gettoday() is raised to that value, so the request
		// never starts earlier than today.
		if (sdate.compareTo(today) < 0) {
			sdate = today;
		}
		actReq.setStartTime(sdate.getTime());

		// 结束时间为结束日期当天的最后一毫秒
		Date endDate = DateUtils.addDays(data.getEdate(), 1);
		actReq.setEndTime(endDate.getTime() - 1L);

		// The description falls back from the event memo, to the rule memo, to the module display
		// name, and is then cut to 30 characters; a 45-character memo keeps its first 30.
		String memo = null != data.getMemo() ? data.getMemo() : popRule.getRulememo();

		if (null == memo) {
			memo = getActivityName(popRule.getBillmoduleid());
		}

		if (memo.length() > 30) {
			memo = memo.substring(0, 30);
		}

		// The activity name always comes from the module code via billModuleName, whatever the
		// memo holds.
		actReq.setActivityName(getActivityName(popRule.getBillmoduleid()));

		actReq.setDescription(memo);

		actReq.setMemberLimit(getCustLimit(data));

		actReq.setPriorityValue(getActPriority(data));

		/** ----------------------商品池 限制信息【LimitInfo】------------------- */

		LimitInfo limitinfo = new LimitInfo();

		// Each limit goes through Double and longValue, which truncates toward zero; a stored 2.9
		// is sent as 2.
		limitinfo.setDailyLimitCnt(new Double(popRule.getTopicdaylimit()).longValue());
		limitinfo.setTotalLimitCnt(new Double(popRule.getTopictotlimit()).longValue());
		limitinfo.setUserDailyLimitCnt(new Double(popRule.getCustdaylimit()).longValue());
		limitinfo.setUserLimitCnt(new Double(popRule.getCusttotlimit()).longValue());

		actReq.setLimitInfo(limitinfo);

		/** ------------------------------【活动阶梯】--------------------------- */

		actReq.setRuleStairs(getRuleStairs(popRule));

		/** ----------------------------活动规则【ActivityRule】-------------- */

		AlibabaWdkMarketingItempoolActivityCreateRequest.ActivityRule rule = new AlibabaWdkMarketingItempoolActivityCreateRequest.ActivityRule();
		// TODO 待确认 是否根据终端设置 false
		rule.setIsMultiMix(false);
		// TODO 待确认 是否单品只参与当前一个活动
		rule.setItemOverlay(true);
		// TODO 待确认 必须满足所有条件
		rule.setIsCheckAllCond(true);
		// TODO 待确认 按商品分摊优惠
		rule.setDiscountFeeMode(0L);
		double limitAmt = popRule.getUpperlimitmoney();
		// A zero or negative upper limit sends ceiling 0 with multiples enabled; a positive limit
		// is converted by WdkUtils.convertYunToFen and disables multiples.
		if (limitAmt <= 0) {
			// TODO 金额封顶 0 无上限
			rule.setCeilingAmount(0L);
			// 封顶为 0 表示无上限，所以倍数活动就有效
			rule.setEnableMultiple(true);
		} else {
			rule.setCeilingAmount(WdkUtils.convertYunToFen(limitAmt));
			rule.setEnableMultiple(false);
		}

		actReq.setActivityRule(rule);

		/** --------------------活动逻辑组规则【OpenLogicGroupRules】-------------- */

		actReq.setLogicGroupRules(getLogicGroupRules(popRule));

		req.setParam(actReq);
		return req;
	}

	/**
	 * Always returns one effective group with number 1 and type 1; popRule is not read.
	 */
	private List<OpenLogicGroupRule> getLogicGroupRules(PopRuleHeadBean popRule) {

		List<OpenLogicGroupRule> lgr = new ArrayList<>();

		OpenLogicGroupRule grule = new OpenLogicGroupRule();

		grule.setIsEffectiveGroup(true);
		grule.setNumber(1L);
		grule.setLogicGroupType(1L);

		lgr.add(grule);
		return lgr;
	}

	/**
	 * Builds one stair per rule detail row, numbered by its rowno. Condition type J (any case)
	 * makes an amount stair; any other value makes a count stair. ruleprcmode chooses which
	 * discount fields are set, and when no branch matches, an empty discount rule is still
	 * attached.
	 */
	private List<OpenPromotionRuleStair> getRuleStairs(PopRuleHeadBean popRule) {

		List<OpenPromotionRuleStair> rule = new ArrayList<>();

		for (PopRuleDetailBean ruleDet : popRule.getPopruledetail()) {
			AlibabaWdkMarketingItempoolActivityCreateRequest.OpenPromotionRuleStair wdkRule = new AlibabaWdkMarketingItempoolActivityCreateRequest.OpenPromotionRuleStair();
			// 阶梯的级别 这里可能会有问题（是否从1开始）
			wdkRule.setNumber((long) ruleDet.getRowno());

			// 如果是金额类型的规则
			if (popRule.getRulecondtype().equalsIgnoreCase("J")) {
				wdkRule.setIsAmount(true);
				wdkRule.setIsCount(false);
				// 金额
				wdkRule.setAmount(WdkUtils.convertYunToFen(ruleDet.getRulecondition()));
				CoverAllDiscountRule cadr = new AlibabaWdkMarketingItempoolActivityCreateRequest.CoverAllDiscountRule();
				if (popRule.getRuleprcmode().equalsIgnoreCase("3")) {
					// 减现金
					cadr.setCoverAllDecreaseMoney(WdkUtils.convertYunToFen(ruleDet.getRuleresult()));
					cadr.setIsCoverAllDecreaseMoney(true);
				} else if (popRule.getRuleprcmode().equalsIgnoreCase("2")) {
					// 打折
					cadr.setCoverAllDiscountRate(WdkUtils.convertDiscountRateToLong(ruleDet.getRuleresult()));
					cadr.setIsCoverAllDiscountRate(true);
				} else if (popRule.getRuleprcmode().equalsIgnoreCase("1")) {
					// 一口价
					cadr.setCoverAllFixPrice(WdkUtils.convertYunToFen(ruleDet.getRuleresult()));
					cadr.setIsCoverAllFixPrice(true);
				}
				wdkRule.setCoverAllDiscountRule(cadr);
			} else {
				// 数量类型的规则
				wdkRule.setIsAmount(false);
				wdkRule.setIsCount(true);
				// The count threshold is truncated like the limits, so 3.5 becomes 3.
				wdkRule.setCount(new Double(ruleDet.getRulecondition()).longValue());

				// 阶梯每件
				if (popRule.getBillmoduleid().equalsIgnoreCase("6001209") && (popRule.getRuleprcmode().equalsIgnoreCase("7") || popRule.getRuleprcmode().equalsIgnoreCase("6"))) {
					CountAtDiscountRule cadr = new AlibabaWdkMarketingItempoolActivityCreateRequest.CountAtDiscountRule();
					// 6折扣 7 减现
					if (popRule.getRuleprcmode().equalsIgnoreCase("6")) {
						cadr.setCountAtDiscountRate(WdkUtils.convertDiscountRateToLong(ruleDet.getRuleresult()));
						cadr.setIsCountAtDiscountRate(true);
					} else if (popRule.getRuleprcmode().equalsIgnoreCase("7")) {
						cadr.setCountAtDecreaseMoney(WdkUtils.convertYunToFen(ruleDet.getRuleresult()));
						cadr.setIsCountAtDecreaseMoney(true);
					}
					wdkRule.setCountAtDiscountRule(cadr);
				} else {
					CapCountDiscountRule ccdr = new AlibabaWdkMarketingItempoolActivityCreateRequest.CapCountDiscountRule();

					// Branch order matters: the module-specific checks run before the generic
					// modes 2 and 1. With mode 3, module 6001205 sets a money decrease, module
					// 6001209 sets a discount rate, and any other module sets nothing.
					if (popRule.getBillmoduleid().equalsIgnoreCase("6001205") && (popRule.getRuleprcmode().equalsIgnoreCase("3"))) {
						// setCapCountDecreaseMoney 设置减现金金额
						ccdr.setCapCountDecreaseMoney(WdkUtils.convertYunToFen(ruleDet.getRuleresult()));
						// IsCapCountDecreaseMoney
						ccdr.setIsCapCountDecreaseMoney(true);
					} else if (popRule.getBillmoduleid().equalsIgnoreCase("6001209") && (popRule.getRuleprcmode().equalsIgnoreCase("3") || popRule.getRuleprcmode().equalsIgnoreCase("4")|| popRule.getRuleprcmode().equalsIgnoreCase("5"))) {
						// setCapCountDiscountRate 设置打折折扣
						ccdr.setCapCountDiscountRate(WdkUtils.convertDiscountRateToLong(ruleDet.getRuleresult()));
						// IsCapCountDiscountRate
						ccdr.setIsCapCountDiscountRate(true);
					} else if (popRule.getRuleprcmode().equalsIgnoreCase("2")) {
						// 打折 设置打折
						// setCapCountDiscountRate 设置 打折折扣 折扣是按10为基数的 填 5 表示 打五折
						ccdr.setCapCountDiscountRate(WdkUtils.convertDiscountRateToLong(ruleDet.getRuleresult()));
						// setIsCapCountDiscountRate 设置打折
						ccdr.setIsCapCountDiscountRate(true);
					} else if (popRule.getRuleprcmode().equalsIgnoreCase("1")) {
						// 一口价 setCapCountFixPrice 设置一口价金额
						ccdr.setCapCountFixPrice(WdkUtils.convertYunToFen(ruleDet.getRuleresult()));
						// IsCapCountFixPrice 设置一口价
						ccdr.setIsCapCountFixPrice(true);
					}
					
					wdkRule.setCapCountDiscountRule(ccdr);
				}
			}

			rule.add(wdkRule);
		}
		return rule;
	}

	/**
	 * Instance-initialized map from billmoduleid to the activity display name used by
	 * getActivityName.
	 */
	private HashMap<String, String> billModuleName = new HashMap<String, String>() {
		{
			// 全场减
			put("6001205", "满减");
			// 全场折
			put("6001209", "满折");
		}
	};

	private String getActivityName(String billmodulecode) {
		// An unknown code C becomes "C-未知"; a null code becomes "null-未知" through string
		// concatenation.
		return billModuleName.getOrDefault(billmodulecode, billmodulecode + "-未知");
	}

	/**
	 * 获取活动优先级
	 */
	private Long getActPriority(PopEventHeadBean data) {
		return WdkUtils.getActPriority(data);
	}

	/**
	 * 获取会员限制类型
	 */
	private Long getCustLimit(PopEventHeadBean data) {
		return WdkUtils.getCustLimit(data);
	}

	private List<Long> getTerminals(PopEventHeadBean data) {
		return WdkUtils.getTerminals(data);
	}

	/**
	 * 获取 外部门店id列表
	 */
	private List<String> getShopIds(PopEventHeadBean data) {
		return WdkUtils.getShopIds(data);
	}

	@Override
	public ExecReturn execStep(Task task) {
		// The head is rebuilt from the task JSON on every step, so it holds the single detail row
		// that was set when the subtask was created.
		PopEventHeadBean data = JSONObject.toJavaObject(task.getData(), PopEventHeadBean.class);
		AlibabaWdkMarketingItempoolActivityCreateRequest req = convertToWdkRequest(data);
		AlibabaWdkMarketingItempoolActivityCreateResponse res;
		try {
			res = WdkCall.call(req);
		} catch (Exception e) {
			ServiceLogs.errLog("wdkCall", e, "调用淘鲜达创建活动接口错误，错误信息[{0}]", e.getMessage());
			throw new ServiceException("70013", "调用淘鲜达创建活动接口错误，错误信息[{0}]", e.getMessage());
		}
		// The error text comes from the response message, or from the raw body when the message is
		// empty; both failure paths log before throwing.
		if (!res.getIsSuccess()) {
			String msg = res.getMessage();
			if (StringUtils.isEmpty(msg)) {
				msg = res.getBody();
			}
			ServiceLogs.errLog("wdkCall", null, "调用淘鲜达创建活动接口错误，错误码[{0}],错误信息[{1}]", res.getFailCode(), msg);
			throw new ServiceException("70012", "调用淘鲜达创建活动接口错误，错误码[{0}],错误信息[{1}]", res.getFailCode(), msg);
		}
		// A missing id stays null, so the empty check in insPublishBillno rejects it.
		String pubBillno = Objects.toString(res.getData(), null);
		// The id is set on the task before insPublishBillno checks it, so an empty id fails the
		// step by exception rather than through rtn.
		task.setOthers_billno(pubBillno);
		// The success return names others_billno as the task field to update.
		ExecReturn rtn = ExecReturn.newSuccAndUptRtn("others_billno");
		insPublishBillno(task, pubBillno);
		return rtn;
	}

	public FStorageOperations getStorageOperations() {
		// The bean name comes from the storageOperation field, which holds "StorageOperation".
		return SpringBeanFactory.getBean(this.getStorageOperation(), FStorageOperations.class);
	}

	private String storageOperation = "StorageOperation";

	public String getStorageOperation() {
		return storageOperation;
	}

	private void insPublishBillno(Task task, String publishBillno) {
		// Both null and empty ids fail with 70011, so no publish record is saved without an
		// activity id.
		if (StringUtils.isEmpty(publishBillno)) {
			throw new ServiceException("70011", "调用淘鲜达创建活动接口失败，没有返回淘鲜达业务单号");
		}
		// The record links the task billno, its source billno, the WDK activity id and the WDK
		// channel value for the enterprise.
		PublishBillnoBean pbillno = new PublishBillnoBean(task.getBillno(), task.getSrc_billno(), publishBillno, SysPara.PUBLISH_CHANNEL.WDK.getVal(task.getEnt_id()));
		pbillno.setEnt_id(task.getEnt_id());
		PublishDataStore.savePublishBillno(getStorageOperations(), pbillno);
	}

	@Override
	public Object getTaskDataByTaskInfo(Task task) {
		// Always returns null.
		return null;
	}

	@Override
	public List<Task> createSubTask(Task task) {
		PopEventHeadBean head = JSONObject.toJavaObject(task.getData(), PopEventHeadBean.class);
		// Each head from splitTask becomes one subtask, in the same order.
		List<PopEventHeadBean> listHead = this.splitTask(head);

		List<Task> subTaskList = new ArrayList<>();
		for (PopEventHeadBean thishead : listHead) {
			Task subTask = this.newSubTask(task, thishead);
			subTaskList.add(subTask);
		}
		return subTaskList;
	}

	@Override
	public String getTaskType() {
		return SysPara.ACTIVITY_PUBLISH.WDK_ITEMPOOL_CREATE.getStr();
	}

	@Override
	public String getNextTaskType() {
		// After creation the next task type is the item-pool add-item step.
		return SysPara.ACTIVITY_PUBLISH.WDK_ITEMPOOL_ADDITEM.getStr();
	}

	@Override
	public String getTaskGroup() {
		// The task group comes from the TASK_GROUP value looked up with 0L.
		return SysPara.ACTIVITY_PUBLISH.TASK_GROUP.getVal(0L);
	}

	/**
	 * Completion needs no extra work; the result is already saved in execStep.
	 */
	@Override
	public void onComplete(Task task) {

	}
}
