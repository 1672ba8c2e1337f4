/*
 * Turns an event-publishing task into a request that creates a remote item-pool promotion
 * activity, sends it, and records the activity id that comes back. convertToWdkRequest builds the
 * request from the task's EventDto. It sets the time window, shops and terminals, takes limits
 * from the first scope item, applies a fixed activity rule, and adds rule stairs that
 * getRuleStairs builds from the gift ladder of the first split item. execStep converts the
 * request, sends it through WdkCall.call, checks the response, stores the id on the task and in
 * the publish store, and saves the serialized request. createSubTask makes one sub-task per split
 * item, and getNextTaskType chains the add-item task after this one.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.itemPool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.omp.event.model.entity.EvtPolicyLadderBean;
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
import com.taobao.api.request.AlibabaWdkMarketingItempoolActivityCreateRequest;
import com.taobao.api.request.AlibabaWdkMarketingItempoolActivityCreateRequest.ActivityRule;
import com.taobao.api.request.AlibabaWdkMarketingItempoolActivityCreateRequest.CapCountDiscountRule;
import com.taobao.api.request.AlibabaWdkMarketingItempoolActivityCreateRequest.CountAtDiscountRule;
import com.taobao.api.request.AlibabaWdkMarketingItempoolActivityCreateRequest.CoverAllDiscountRule;
import com.taobao.api.request.AlibabaWdkMarketingItempoolActivityCreateRequest.ItemPoolActivity;
import com.taobao.api.request.AlibabaWdkMarketingItempoolActivityCreateRequest.LimitInfo;
import com.taobao.api.request.AlibabaWdkMarketingItempoolActivityCreateRequest.OpenPromotionRuleStair;
import com.taobao.api.response.AlibabaWdkMarketingItempoolActivityCreateResponse;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

// 创建活动
@Component("wdk.event.itempool.create")
public class WdkEventItempoolCreateHandleImpl extends BaseController implements TaskExecuter {
	
	@Autowired
	ITxdTestService txdTestService;
	@Autowired
	ITaoXDService taoXDService;
	@Autowired
	IEventService eventService;
	
	/**
	 * Needs at least one split item and one scope item, or get(0) throws. A date that cannot be
	 * parsed throws ParseException, which execStep wraps as error 70013.
	 */
	private AlibabaWdkMarketingItempoolActivityCreateRequest 
	convertToWdkRequest(EventDto data) throws Exception {

		/**
		 * step1
		 * build baseInfo
		 */
		AlibabaWdkMarketingItempoolActivityCreateRequest req = new AlibabaWdkMarketingItempoolActivityCreateRequest();
		ItemPoolActivity actReq = new ItemPoolActivity();		

		actReq.setTerminals(taoXDService.getTerminals(data));
		
		actReq.setOutActId(taoXDService.setMainEventOutActId(data));
		
		actReq.setShopIds(taoXDService.getToTaoBaoShops(data));

		// 促销时间段
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		// The start is midnight of sta_date, but a start earlier than DateUtils.gettoday() is
		// replaced by that value, so a past start date is never sent.
		Date sdate = sdf.parse(data.getEvtMainBean().getSta_date() + " 00:00:00");
		Date today = DateUtils.gettoday();
		
    	if (sdate.compareTo(today) < 0) {
            sdate = today;
        }
    	
		// Start and end are sent as epoch milliseconds.
		actReq.setStartTime(sdate.getTime());
		
		Date endDate = sdf.parse(data.getEvtMainBean().getEnd_date() + " 23:59:59" );
		// The end is the last second of end_date less one millisecond, so an end_date's
		// 23:59:59.000 is sent as 23:59:58.999.
		actReq.setEndTime(endDate.getTime() - 1l);

		// 第一档的优惠
		EventItemDto popRule = taoXDService.splitItem(data).get(0);

		// 促销描述: 取自EvtMainBean.ename, 为空时取活动类型名称, 超过30个字时截至30
        String memo = data.getEvtMainBean().getEname();
        if (null == memo) {
        		memo = data.getEvtMainBean().getEname();
        }
        // A null ename falls back to the activity type name from getActivityName.
        if (null == memo) {
        		memo = this.getActivityName(data.getEvtMainBean().getBilltype());
        }
        // Descriptions longer than 30 characters are cut to their first 30 (UTF-16 units), so a
        // 45-character name keeps only its first 30.
        if (memo.length() > 30) {
        		memo = memo.substring(0, 30);
        }
        
		// The activity name is always the type name; only the description uses ename.
		actReq.setActivityName(this.getActivityName(data.getEvtMainBean().getBilltype()));
        actReq.setDescription(memo);
        
        // 会员限制
        actReq.setMemberLimit(taoXDService.getCustLimit(data));
        
        // 活动优先级
        actReq.setPriorityValue(this.getActPriority(data));
        
        // 数量次数限制: 取自第一个EvtScopeItemBean
        LimitInfo limitinfo = new LimitInfo();
        // All four limits come from the first scope item only and are cast to long, so any
        // fraction is dropped.
        limitinfo.setDailyLimitCnt((long)data.getEvtScopeItemBeans().get(0).getPopmax_day()); //每日允许优惠的单品数量	
        limitinfo.setTotalLimitCnt((long)data.getEvtScopeItemBeans().get(0).getPopmax_tot()); // 单品允许优惠的总量
        limitinfo.setUserDailyLimitCnt((long)data.getEvtScopeItemBeans().get(0).getPopmax_cons_day()); //每个会员每天允许优惠的商品数量
        limitinfo.setUserLimitCnt((long)data.getEvtScopeItemBeans().get(0).getPopmax_cons_tot()); // 每个会员累积能享受优惠的商品总数
        actReq.setLimitInfo(limitinfo);
        
        // 阶梯优惠规则
        EventItemDto ladderHead = eventService.listGiftLadder(popRule);
        
        // Stairs come from the ladder that listGiftLadder attaches to the first split item, not
        // from popRule directly.
        actReq.setRuleStairs(this.getRuleStairs(ladderHead));
        
        // 活动规则: 固定取值
        ActivityRule rule = new ActivityRule();
        
        // These flags are the same for every activity created here.
        rule.setIsMultiMix(false);
        rule.setItemOverlay(true);
        rule.setIsCheckAllCond(true);
        
        rule.setDiscountFeeMode(0l);
        
        // A zero or negative maxpopje sends ceiling 0 (no limit) and allows multiples; a positive
        // value sends that amount in fen as the ceiling and disables multiples.
        double limitAmt = data.getEvtPolicyBean().getMaxpopje();
        if(limitAmt <= 0) {
            rule.setCeilingAmount(0l);
	        rule.setEnableMultiple(true);
        }else {
            rule.setCeilingAmount(WdkUtils.convertYunToFen(limitAmt));//每笔订单优惠上限;单位为分；设置为0表示不限制 
	        rule.setEnableMultiple(false);
        }
        
        // 活动规则
        actReq.setActivityRule(rule);
        
        // 逻辑组条件规则
        actReq.setLogicGroupRules(taoXDService.getLogicGroupRules(data, ladderHead));
        
        // 时段配置
        actReq.setPeriodConfig(taoXDService.getPeriodConfigItemPool(data));
        
		// Only the activity object is wrapped; the request carries nothing else.
		req.setParam(actReq);

		return req;
    }
	
	/**
	 * Makes one stair per ladder bean, in list order, numbered by pri. A positive condje makes an
	 * amount-threshold stair with a cover-all rule. Otherwise the stair uses a count threshold
	 * (condsl), with a count-at rule for bill types 6001230/6001231/6001232 with prcmode 4/5/6,
	 * and a cap-count rule in every other case. For example, bill type 6001231 with prcmode 5
	 * gives a count-at discount rate, while 6001231 with prcmode 3 gives a cap-count discount
	 * rate.
	 */
	private List<OpenPromotionRuleStair> 
		getRuleStairs(EventItemDto popRule) {
		
		List<OpenPromotionRuleStair> rule = new ArrayList();
		
		for(EvtPolicyLadderBean ruleDet: popRule.getEvtPolicyLadderBeanList()){
			
			OpenPromotionRuleStair wdkRule = new OpenPromotionRuleStair();
			wdkRule.setNumber((long)ruleDet.getPri());
			
			// Zero or a negative condje selects the count branch.
			if(ruleDet.getCondje() > 0.0) {
				// 按金额
				wdkRule.setIsAmount(true);
				wdkRule.setIsCount(false);
				// The threshold amount is converted from condje to fen, like popje below.
				wdkRule.setAmount(WdkUtils.convertYunToFen(ruleDet.getCondje()));
                CoverAllDiscountRule cadr = new CoverAllDiscountRule();
                
				// Only 6001241 (rate) and 6001242 (fixed decrease) with prcmode 3 fill the
				// cover-all rule; any other combination attaches an empty rule with no flag set.
				if(popRule.getEvtMainBean().getBilltype().equalsIgnoreCase("6001241")) {
					if (ruleDet.getPrcmode().equalsIgnoreCase("3")) {
						//3减折
						cadr.setCoverAllDiscountRate(WdkUtils.convertDiscountRateToLong(ruleDet.getPopje()));
						cadr.setIsCoverAllDiscountRate(true);
						}
				}else if(popRule.getEvtMainBean().getBilltype().equalsIgnoreCase("6001242")) {
					if (ruleDet.getPrcmode().equalsIgnoreCase("3")) {
						//3减价
						cadr.setCoverAllDecreaseMoney(WdkUtils.convertYunToFen(ruleDet.getPopje()));
						cadr.setIsCoverAllDecreaseMoney(true);
						}
				}
				wdkRule.setCoverAllDiscountRule(cadr);
            }else {
				// 按数量
				wdkRule.setIsAmount(false);
                wdkRule.setIsCount(true);
                wdkRule.setCount((long)ruleDet.getCondsl());
             
                //1.第N件立减, 2.第N件打折，3.第N件优惠价;
                if((popRule.getEvtMainBean().getBilltype().equalsIgnoreCase("6001231") || 
                		popRule.getEvtMainBean().getBilltype().equalsIgnoreCase("6001230") || 
                		popRule.getEvtMainBean().getBilltype().equalsIgnoreCase("6001232") ) &&
                		(ruleDet.getPrcmode().equalsIgnoreCase("4") || 
                		ruleDet.getPrcmode().equalsIgnoreCase("5")||
                		ruleDet.getPrcmode().equalsIgnoreCase("6"))){
                	
                	//第几件特殊价格
                	CountAtDiscountRule cadr = new CountAtDiscountRule();
                	// prcmode 5 gives a rate, 6 a money decrease and 4 a fixed unit price; popje
                	// is read as a rate or a yuan amount to match.
                	if(ruleDet.getPrcmode().equalsIgnoreCase("5")) {
                		//5折扣率
        					cadr.setCountAtDiscountRate(WdkUtils.convertDiscountRateToLong(ruleDet.getPopje()));

                		cadr.setIsCountAtDiscountRate(true);
                	}else if(ruleDet.getPrcmode().equalsIgnoreCase("6")) {
                		//6减价
                		cadr.setCountAtDecreaseMoney(WdkUtils.convertYunToFen(ruleDet.getPopje()));
                		cadr.setIsCountAtDecreaseMoney(true);
                	}else if(ruleDet.getPrcmode().equalsIgnoreCase("4")) {
                		//4单价
                		cadr.setCountAtFixPrice(WdkUtils.convertYunToFen(ruleDet.getPopje()));
                		cadr.setIsCountAtFixPrice(true);
                	}
                	wdkRule.setCountAtDiscountRule(cadr);
                }else {
                	
                	//满件活动
                	CapCountDiscountRule ccdr = new CapCountDiscountRule();
                	
                	// Checks run in order, so the bill-type-specific cases win before the generic
                	// prcmode 2 and 1 cases, which apply to any bill type.
                	if(popRule.getEvtMainBean().getBilltype().equalsIgnoreCase("6001230") && 
                			ruleDet.getPrcmode().equalsIgnoreCase("3")){
                		//满N件减X元
                		ccdr.setCapCountDecreaseMoney(WdkUtils.convertYunToFen(ruleDet.getPopje()));
                		ccdr.setIsCapCountDecreaseMoney(true);
                	}else if(popRule.getEvtMainBean().getBilltype().equalsIgnoreCase("6001231") && 
                			(ruleDet.getPrcmode().equalsIgnoreCase("3") || 
                					ruleDet.getPrcmode().equalsIgnoreCase("4") || 
                					ruleDet.getPrcmode().equalsIgnoreCase("5"))){
                		//满N件X折
                		ccdr.setCapCountDiscountRate(WdkUtils.convertDiscountRateToLong(ruleDet.getPopje()));
                		ccdr.setIsCapCountDiscountRate(true);
                	}else if(ruleDet.getPrcmode().equalsIgnoreCase("2")) {
                		ccdr.setCapCountDiscountRate(WdkUtils.convertDiscountRateToLong(ruleDet.getPopje()));
                		ccdr.setIsCapCountDiscountRate(true);
                	}else if(ruleDet.getPrcmode().equalsIgnoreCase("1")) {
                		ccdr.setCapCountFixPrice(WdkUtils.convertYunToFen(ruleDet.getPopje()));
                		ccdr.setIsCapCountFixPrice(true);
                	}
                	// If no case matched, the cap-count rule is attached with no flag set.
                	wdkRule.setCapCountDiscountRule(ccdr);
                }
			}	 
			
			rule.add(wdkRule);
		}
		
		return rule;
	}
    
    /**
     * Each handler instance holds its own copy of this lookup table, built by an anonymous HashMap
     * subclass.
     */
    private HashMap<String, String> billModuleName = new HashMap<String, String>() {{
        // 第N件立减
        put("6001230", "第N件立减");
        // 第N件打折
        put("6001231", "第N件打折");
        // 第N件优惠价
        put("6001232", "第N件优惠价");
        // 加价换购
        put("6001240", "加价换购");
        // 满额打折
        put("6001241", "满额打折");
        // 满额立减
        put("6001242", "满额立减");
        // 满额优惠(满抵)
        put("6001243", "满额优惠(满抵)");
    }};
    
    private String getActivityName(String billmodulecode){
        // An unknown code yields the code plus a suffix, e.g. "6009999" becomes "6009999-未知".
        return billModuleName.getOrDefault(billmodulecode, billmodulecode + "-未知");
    }
    
    private Long getActPriority(EventDto data) {
		return WdkUtils.getActPriority(data);
    }
	 
	/**
	 * Runs conversion, the remote call and the response check in that order; each failure logs and
	 * throws a ServiceException, so nothing is stored.
	 */
	@Override
	public ExecReturn execStep(Task task) {
		
		// If conversion throws, the error is logged and thrown, so no call is made.
		EventDto data = JSONObject.toJavaObject(task.getData(), EventDto.class);
		
		AlibabaWdkMarketingItempoolActivityCreateRequest req = null;
		try {
			req = convertToWdkRequest(data);
		} catch (Exception e1) {
			ServiceLogs.errLog("wdkCall", e1, "调用淘鲜达创建活动接口错误，错误信息[{0}]", e1.getMessage());
			throw new ServiceException("70013", "调用淘鲜达创建活动接口错误，错误信息[{0}]", e1.getMessage());
		}
		AlibabaWdkMarketingItempoolActivityCreateResponse res;
		
		try {
			res = WdkCall.call(req);
		} catch (Exception e) {
			ServiceLogs.errLog("wdkCall", e, "调用淘鲜达创建活动接口错误，错误信息[{0}]", e.getMessage());
			throw new ServiceException("70013", "调用淘鲜达创建活动接口错误，错误信息[{0}]", e.getMessage());
		}
		
		// A failed response raises 70012 with its fail code, and uses the raw body as the message
		// when getMessage is empty.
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
		
		// The id is set on the task before insPublishBillno runs, so a 70011 thrown there leaves
		// the task already holding a null or empty id.
		task.setOthers_billno(pubBillno);
		
		ExecReturn rtn = ExecReturn.newSuccAndUptRtn("others_billno");
		insPublishBillno(task, pubBillno);
		
		// Saves the request as JSON with yyyy-MM-dd dates, keyed by the returned id and the event
		// eid; this runs only after the id is stored.
		txdTestService.saveTxdTestBean(JSON.toJSONStringWithDateFormat(req, "yyyy-MM-dd", SerializerFeature.WriteDateUseDateFormat), pubBillno, data.getEvtMainBean().getEid());
		
		return rtn;
	}
	
	/**
	 * Rejects an empty id, then links the task billno, source billno and returned id under the
	 * channel value for the task's ent_id, and saves the link through BaseController's storage
	 * operations.
	 */
	private void insPublishBillno(Task task, String publishBillno) {
		if (StringUtils.isEmpty(publishBillno)) {
			throw new ServiceException("70011", "调用淘鲜达创建活动接口失败，没有返回淘鲜达业务单号");
		}
		PublishBillnoBean pbillno = new PublishBillnoBean(task.getBillno(), task.getSrc_billno(), publishBillno, SysParaWdk.PUBLISH_CHANNEL.WDK.getVal(task.getEnt_id()));
		pbillno.setEnt_id(task.getEnt_id());
		PublishDataStore.savePublishBillno(getStorageOperations(), pbillno);
	}
	
	// 不需要发布数据
	@Override
	public Object getTaskDataByTaskInfo(Task task) {
		// Returns null because this task publishes no data of its own.
		return null;
	}
	
	// 按拆分后的商品生成子任务
	@Override
	public List<Task> createSubTask(Task task) {
		
		// splitItem runs on the parent data here and again inside each sub-task's
		// convertToWdkRequest; both use its first item.
		EventDto head = JSONObject.toJavaObject(task.getData(), EventDto.class);
		List<EventItemDto> listHead = taoXDService.splitItem(head);
		List<Task> subTaskList = new ArrayList<>();
		
		int i = 0;
		for (EventItemDto thishead : listHead) {
			// Only the first split item, and only for bill type 6001240, gets its gift ladder
			// loaded and createGift set; the other items pass through unchanged.
			if (i == 0) {
				// 加价换购类型（BILLTYPE=6001240）, 第一个子任务需要创建附加商品
				if (head.getEvtMainBean().getBilltype().equals("6001240")) {
					thishead = eventService.listGiftLadder(thishead);
					thishead.setCreateGift(true);
				}
			}
			i++;
			Task subTask = newSubTask(task, thishead);
			subTaskList.add(subTask);
		}
		return subTaskList;
	}
	
	public Task newSubTask(Task task, EventItemDto thisHead) {
		// The sub-task billno is billid and seqno joined by "_", so billid "E1" with seqno 3 gives
		// "E1_3".
		String newBillno = thisHead.getEvtScopeItemBean().getBillid() + "_" + thisHead.getEvtScopeItemBean().getSeqno();
		return newSubTask(task, newBillno, thisHead);
	}
	
	@Override
	public String getTaskType() {
		return SysParaWdk.EVENT_PUBLISH.WDK_ITEMPOOL_CREATE.getStr();
	}
	
	// 创建活动后添加商品
	@Override
	public String getNextTaskType() {
		// After this create task, the add-item task type runs next.
		return SysParaWdk.EVENT_PUBLISH.WDK_ITEMPOOL_ADDITEM.getStr();
	}
	
	@Override
	public String getTaskGroup() {
		// The task group is read with value 0 rather than with a task's ent_id.
		return SysParaWdk.EVENT_PUBLISH.EVENT_TASK_GROUP.getVal(0l);
	}
	
	@Override
	public void onComplete(Task task) {
	}
	
}
