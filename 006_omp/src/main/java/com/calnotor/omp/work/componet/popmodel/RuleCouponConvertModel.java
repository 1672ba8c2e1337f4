/*
 * Builds an in-memory rule for an entry scan-coupon promotion instead of loading one from storage.
 * The rule has a single condition row taken from the event rule. Rule type "05" selects discount
 * calculation with a single cycle; any other type selects a ladder that computes an amount and
 * shares it by quantity.
 */
package com.calnotor.omp.work.componet.popmodel;

import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.rule.PopRuleDetailBean;
import com.calnotor.omp.work.entity.rule.PopRuleHeadBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 进场扫码优惠降低
 *
 */
public class RuleCouponConvertModel extends PopEventConvertModel {

	@Override
	protected PopRuleHeadBean getPopRule(FStorageOperations storage, PopEventHeadBean eventhead, PopEventRuleBean eventrule) {
		PopRuleHeadBean rule = null;
		
		// 设置单据规则
		// 规则类型05按折扣计算
		boolean jx=false;
		// getRuletype must be non-null, otherwise this comparison throws NullPointerException.
		if(eventrule.getRuletype().equalsIgnoreCase("05")) jx=true;
		
		rule = new PopRuleHeadBean();
		rule.setBillmoduleid(eventrule.getPoprulemoduleid());

		// 规则页签
		rule.setRulegroupmode("1");								// 编码可累加
		rule.setRulegrouptype("0");								// 按单优先
		rule.setRulepaytype("1");								// 支付无限制
		rule.setRulecondtype("J");								// 按金额累计
		// 会员方案 0.会员优先，1.优惠优先
		rule.setRuledisprotype("2");											// 折扣折让
		// The event rule's maxamt becomes the upper limit, which the policy step applies only when
		// it is positive.
		rule.setUpperlimit(eventrule.getMaxamt());												// 优惠上限
				
		// 规则结果:卡集合
		if(jx) {
			rule.setRuleprcmode("3");		// 计算折扣
			rule.setRulecyclictype("0");	// 单次
		}else {
			rule.setRuleprcmode("2");		// 计算优惠
			// 中间件执行时使用
			rule.setRulesharetype("2");									// 按数量平摊
			rule.setRulecyclictype("2");		// 阶梯单
		}
		
		rule.setBillno(eventhead.getBillno());																	// 单据号

		// 规则条件
		PopRuleDetailBean det1=new PopRuleDetailBean();
		det1.setBillno(eventhead.getBillno());																	// 单据号
		det1.setRowno(1);																						// 行号
		// Threshold and condition are both the event rule's condition and the result is its amt;
		// e.g. condition 100 with amt 10 gives one row of 100 → 10.
		det1.setRulethresholds(eventrule.getRulecondition());													// 条件
		det1.setRulecondition(eventrule.getRulecondition());																						// 条件
		det1.setRuleresult(eventrule.getAmt());																	// 结果
		List<PopRuleDetailBean> popruledetail = new ArrayList<>();
		popruledetail.add(det1);
		rule.setPopruledetail(popruledetail);

		return rule;
	}
	
}
