/*
 * Decides whether an event bill should be published on the WDK channel as a full-range activity.
 * isMatch applies three checks in order and stops at the first that fails: the bill type must
 * occur in the enterprise's configured full-range bill module value, the first scope item's goods
 * code must be "%", and at least one of the bill's shops must appear in the enterprise's synced
 * market map. A matched event gets the task type WDK_FULLRANGE_SPLIT, the same type the split
 * handler returns from its getTaskType.
 */
package com.calnotor.omp.eventbus.rewrite.publish.wdk.fullrange;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.publish.PublishEventTaskFactory;
import com.calnotor.omp.eventbus.rewrite.service.IEventService;
import com.calnotor.omp.eventbus.rewrite.service.ITaoXDService;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;
import com.calnotor.omp.eventbus.rewrite.utils.SysParaWdk;
import com.calnotor.omp.eventbus.rewrite.utils.WdkUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("wdkEventFullRange")
public class WdkEventFullrangePublish implements PublishEventTaskFactory<EventDto>{
	
	@Autowired
	ITxdTestService txdTestService;
	
	@Autowired
	ITaoXDService taoXDService;
	
	@Autowired
	IEventService eventService;
	
	@Override
	public String getPublishChannel() {
		return SysParaWdk.PUBLISH_CHANNEL.WDK.getVal(0L);
	}

	@Override
	public String getDesc() {
		return "淘鲜达商品池活动发布[加价换购全场活动]";
	}
	
	private Logger log = LoggerFactory.getLogger(WdkEventFullrangePublish.class);

	@Override
	public boolean isMatch(EventDto head) {
		// String.contains is a substring test, so a bill type matches when it appears anywhere
		// inside the configured value, and an empty bill type always passes.
		String billmoduleid = SysParaWdk.WDK_PARA.FULLRANGE_BILLMODULEID.getVal(head.getEvtMainBean().getEnt_id());
		if (!billmoduleid.contains(head.getEvtMainBean().getBilltype())) {
			if(log.isDebugEnabled()) {
				ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH"
						,"单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]"
						,0L
						,new Object[] {head.getEvtMainBean().getBillid(),getPublishChannel(),getDesc()
									,billmoduleid,head.getEvtMainBean().getBilltype()});
			}
			return false;
		}
		ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_MATCHED"
				,"单据[{0}]渠道[{1}]活动[{2}]的匹配成功"
				,0L
				,new Object[] {head.getEvtMainBean().getBillid(),getPublishChannel(),getDesc()});

		//判断goods_code
		if(!isRuleMatch(head)) {return false;}


		//检查门店
		Map<String,String>  entMkt=WdkUtils.getSyncMkt(head.getEvtMainBean().getEnt_id());
        // One shop found in the synced map is enough. An empty shop list or a null map leaves ibOk
        // false, and the event is rejected.
        List<String> mktList=WdkUtils.getShopIds(head);
        boolean ibOk=false;
        for(String mkt:mktList) {
        	if(entMkt != null && entMkt.containsKey(mkt)) {
        		ibOk=true;
        		break;
        	}
        }
		if(ibOk) return true;
					
		if(log.isDebugEnabled()) {
			ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH"
					,"单据[{0}]渠道[{1}]活动[{2}]的分发定义:门店不匹配,请检查单据中的门店存在于表wdk_mkt_list中"
					,0L
					,new Object[] {head.getEvtMainBean().getBillid(),getPublishChannel(),getDesc()});
		}

		return false;
	}


 /**
  * Only the first scope item is inspected. A list whose first goods code is exactly "%" counts as
  * full range, while a null or empty list does not.
  */
 private boolean isRuleMatch(EventDto head) {
	 String ptype = head.getEvtPolicyBean().getPtype();
	 System.out.println(ptype);
	 //全场活动：第一个商品编码为%
	 if(head.getEvtScopeItemBeans() != null && head.getEvtScopeItemBeans().size() > 0) {
		 String goodsCode = head.getEvtScopeItemBeans().get(0).getGoods_code();
		 if(goodsCode != null && goodsCode.equals("%")) {
			 return true;
		 }
 	 }
	 return false;
 }

 @Override
 public String getTaskType() {
 	return SysParaWdk.EVENT_PUBLISH.WDK_FULLRANGE_SPLIT.getStr();
 }

 @Override
 public String getActivityName() {
   return "WDK_FULLRANGE";
 }


}
