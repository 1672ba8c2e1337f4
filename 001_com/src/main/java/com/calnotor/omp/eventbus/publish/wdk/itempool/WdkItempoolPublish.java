/*
 * Decides whether a promotion bill is published to the WDK item-pool channel, and names the split
 * task that handles bills that pass. isMatch checks three things in order: the bill's billmoduleid
 * against the enterprise's configured item-pool module ids; then isRuleMatch, which loads the
 * bill's rules and keeps those whose rule module id is configured; and finally whether any store
 * on the bill is in the enterprise's synced store map. isRuleMatch writes the kept rules back onto
 * the head. That reduced rule list is what the split executor later divides into subtasks.
 */
package com.calnotor.omp.eventbus.publish.wdk.itempool;

import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.eventbus.event.BillMktBean;
import com.calnotor.omp.eventbus.event.PopEventHeadBean;
import com.calnotor.omp.eventbus.event.PopEventRuleBean;
import com.calnotor.omp.eventbus.publish.PublishTaskFactory;
import com.calnotor.omp.eventbus.publish.wdk.WdkUtils;
import com.calnotor.omp.eventbus.syspara.SysPara;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * 活动是否匹配分发任务的实现
 * 根据关系配置realtionid得到activityobj
 * 然后从SPRING中找到activityobj对应的这个实现类，再调用isMatch方法
 * isMatch至少有两个用途:
 * 1.用于配置
 * 2.用于活动发布前的判断
 */
@Component("wdkItempool")
public class WdkItempoolPublish implements PublishTaskFactory<PopEventHeadBean>
{

	/**
	 * 当前活动在活动中心配置relationbill实例中的phobj
	 */
	@Override
	public String getPublishChannel()
	{
		// Called with 0 in place of an enterprise id, so the channel value does not vary by the
		// bill's enterprise.
		return SysPara.PUBLISH_CHANNEL.WDK.getVal(0);
	}

	/**
	 * 对活动的描述
	 */
	@Override
	public String getDesc()
	{
		return "淘鲜达商品池活动发布[满减,满折]";
	}

	private Logger log = LoggerFactory.getLogger(WdkItempoolPublish.class);

	/**
     * 根据sopname获取FMybatisTemplate实例
     */
	public FMybatisTemplate getFMybatisTemplate(String sopName)
	{
		// Looks the template up by Spring bean name on every call, so sopName must be the name of
		// a registered FMybatisTemplate bean.
		return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
	}

	/**
	 * 返回true表示与RealtedActivity匹配成功
	 */
	@Override
	public boolean isMatch(PopEventHeadBean head)
	{
		// The configured value is one string and the check is String.contains, a substring test
		// rather than a list lookup: with a configured value of 1001,1002 an incoming 1002 passes
		// and 1003 fails.
		String billmoduleid = SysPara.WDK_PARA.ITEMPOOL_BILLMODULEID.getVal(head.getEnt_id());
		// 判断业务单类型
		if (!billmoduleid.contains(head.getBillmoduleid()))
		{
			if (log.isDebugEnabled())
			{
				ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH", "单据[{0}]渠道[{1}]活动[{2}]的分发定义:billmoduleid不匹配,正确的[{3}]传入的[{4}]", 0, head.getBillno(), getPublishChannel(), getDesc(), billmoduleid, head.getBillmoduleid());
			}
			return false;
		}
		// The module check has passed here; the rule check and then the store check decide the
		// result.
		ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_MATCHED", "单据[{0}]渠道[{1}]活动[{2}]的匹配成功", 0, head.getBillno(), getPublishChannel(), getDesc(), billmoduleid, head.getBillmoduleid());
		// Runs before the store check, and it replaces the head's rule list even if the store
		// check then fails.
		if (!isRuleMatch(head))
		{
			return false;
		}
		// 根据enti_D获取本地映射同步的门店。
		Map<String, String> entMkt = WdkUtils.getSyncMkt(head.getEnt_id());
		List<BillMktBean> mktList = head.getBillmktdetail();
		// 判断门店
		boolean ibOk = false;
		// One store found in the synced map is enough, so the loop stops at the first hit; a null
		// map lets no store match and isMatch returns false.
		for (BillMktBean mkt : mktList)
		{
			if (entMkt != null && entMkt.containsKey(mkt.getMktid()))
			{
				ibOk = true;
				break;
			}
		}
		if (ibOk)
		{
			return true;
		} else
		{
			if (log.isDebugEnabled())
			{
				ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH", "单据[{0}]渠道[{1}]活动[{2}]的分发定义:门店不匹配,请检查单据中的门店存在于表wdk_mkt_list中", 0, head.getBillno(), getPublishChannel(), getDesc());
			}
			return false;
		}
	}

	/**
	 * 活动规则判断
	 */
	private boolean isRuleMatch(PopEventHeadBean head)
	{
		// Rules come from the StorageOperation_ompwork template, filtered by the head's ent_id and
		// billno.
		FMybatisTemplate fmyt = getFMybatisTemplate("StorageOperation_ompwork");
		Criteria criteria = Criteria //
				.where("ent_id").is(head.getEnt_id()) //
				.and("billno").is(head.getBillno());
		Query query = new Query(criteria);
		List<PopEventRuleBean> rules = fmyt.select(query, PopEventRuleBean.class);
		String rulemoduleid = SysPara.WDK_PARA.ITEMPOOL_RULEMODULEID.getVal(head.getEnt_id());
		boolean ibMatch = false;
		List<PopEventRuleBean> matchedRules = new ArrayList<PopEventRuleBean>();
		for (PopEventRuleBean rule : rules)
		{
			// The same substring test as the billmoduleid check, applied to each rule's
			// poprulemoduleid.
			if (rulemoduleid.contains(rule.getPoprulemoduleid()))
			{
				ibMatch = true;
				matchedRules.add(rule);
			}
		}
		if (log.isDebugEnabled())
		{
			if (!ibMatch)
			{
				ServiceLogs.truedebuglog("CREATE_ACTIVITY_PUBLISHTASK_NOT_MATCH", "单据[{0}]渠道[{1}]活动[{2}]的分发定义:规则单类型不匹配,只能是规则类型为[{3}]的单据才能分发此促销", 0, head.getBillno(), getPublishChannel(), getDesc(), rulemoduleid);
			}
		}
		// The head now carries only the kept rules, or an empty list when none matched.
		head.setPopeventruledet(matchedRules);
		return ibMatch;
	}

	/**
	 * 拆分任务TaskType
	 */
	@Override
	public String getTaskType()
	{
		// The same value WdkItempoolSplitHandleImpl returns from getTaskType, which ties this
		// publish definition to that executor.
		return SysPara.ACTIVITY_PUBLISH.WDK_ITEMPOOL_SPLIT.getStr();
	}

	@Override
	public String getActivityName()
	{
		return "WDK_ITEMPOOL";
	}

}
