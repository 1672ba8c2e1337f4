/*
 * Converts a ledger document into the rule structure the base converter expects, building the rule
 * in memory instead of loading it. doConvertModelBefore adds one default rule when the head has
 * none. getPopRule builds a rule head from the head's coupon results and condition rows, then
 * replaces the head's rule list with one entry per condition row. Every ladder gets maxfb 0.
 */
package com.calnotor.omp.work.componet.popmodel;

import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.event.PopResultCouponBean;
import com.calnotor.omp.work.entity.popmodel.EvtPolicyLadderBean;
import com.calnotor.omp.work.entity.rule.PopRuleAccntBean;
import com.calnotor.omp.work.entity.rule.PopRuleDetailBean;
import com.calnotor.omp.work.entity.rule.PopRuleHeadBean;

import java.util.ArrayList;
import java.util.List;

public class PopZFZSQConvertModel extends PopEventConvertModel {

	/**
	 * 台帐单=>优惠单
	 *
	 * @param eventhead
	 * @param force
	 */
	@Override
	public void doConvertModelBefore(PopEventHeadBean eventhead, boolean force) {
		// A head that already has rules is left unchanged.
		List<PopEventRuleBean> rulelist = eventhead.getPopeventruledet();
		if (rulelist != null && rulelist.size() > 0) {
			return;
		}

		if (rulelist == null) {
			rulelist = new ArrayList<>();
			eventhead.setPopeventruledet(rulelist);
		}
		// The default rule points at the head's own bill number and module, with take type "N",
		// which the policy step maps to selection mode 2.
		PopEventRuleBean firstRule = new PopEventRuleBean();
		firstRule.setRowno(1);
		firstRule.setBillno(eventhead.getBillno());
		firstRule.setPoprulebillno(eventhead.getBillno());
		firstRule.setPoprulemoduleid(eventhead.getBillmoduleid());
		firstRule.setTaketype("N");
		rulelist.add(firstRule);
	}

	@Override
	public void custEvtPolicyLadder(
			String dim,
			PopEventRuleBean eventrule,
			PopRuleDetailBean det,
			EvtPolicyLadderBean ladder) {
		// Applies to every ladder regardless of dimension, rule or detail.
		ladder.setMaxfb(0);
	}

	@Override
	protected PopRuleHeadBean getPopRule(FStorageOperations storage, PopEventHeadBean eventhead, PopEventRuleBean eventrule) {

		// 获取规则
		PopRuleHeadBean rule = null;
		String rowno = String.valueOf(eventrule.getRowno());
		// 设置单据规则
		rule = new PopRuleHeadBean();
		// The module id is set to the rule's row number as text, e.g. row 1 gives "1".
		rule.setBillmoduleid(rowno);
		rule.setRulesharetype("3");                                // 按次/按频次计算
		rule.setRulecyclictype("0");                            // 0.不重复
		rule.setBillno(eventhead.getBillno());                            // 单据号
		rule.setRulecondtype("J");                                // 条件类型

		// 设置单据结果
		List<PopResultCouponBean> resultcoupon = eventhead.getResultcoupon();
		List<PopRuleAccntBean> popruleaccnttypedet = new ArrayList<>();
		PopRuleAccntBean popcp = null;
		// Result coupons and rule details are iterated without null checks, so the head must
		// supply both lists.
		for (PopResultCouponBean rscp : resultcoupon) {
			popcp = new PopRuleAccntBean();
			popcp.setBillno(rscp.getBillno());
			popcp.setRowno(rscp.getRowno());
			popcp.setAccnttype(rscp.getCouponId());
			popcp.setAmt(rscp.getCouponAmt());
			popcp.setAccnttypename(rscp.getCouponName());
			popcp.setZs(rscp.getCnum());
			popcp.setFace_mode(rscp.getFace_mode());
			popcp.setFace_val(rscp.getFaceValue());

			// 对自动代金券使用
			popcp.setCopgainhall(rscp.getCopgainhall());
			popcp.setCopgainnall(rscp.getCopgainnall());
			popruleaccnttypedet.add(popcp);
		}
		rule.setPopruleaccnttypedet(popruleaccnttypedet);

		// 设置单据规则条件,要求一一对应
		List<PopRuleDetailBean> popruledetail = eventhead.getPopruledetail();
		List<PopEventRuleBean> poprulezpdet = new ArrayList<>();
		PopEventRuleBean prule = null;
		// One rule entry is built per condition row, keyed by that row's rowno and using
		// billmodulecode as the module.
		for (PopRuleDetailBean prdet : popruledetail) {
			prule = new PopEventRuleBean();
			prule.setRowno(prdet.getRowno());                    // 行号,与台帐行号对应,可适当定义
			prule.setBillno(eventhead.getBillno());                            // 单据号
			prule.setPoprulebillno(eventhead.getBillno());                    // 策略单号=>按照台帐单号
			prule.setPoprulemoduleid(eventhead.getBillmodulecode());        // 策略单据类型
			poprulezpdet.add(prule);
		}
		// 台帐单引入主信息中(优惠台帐单保存为子级)
		eventhead.setPopeventruledet(poprulezpdet);
		// The head's own condition list object becomes the rule's details.
		rule.setPopruledetail(eventhead.getPopruledetail());

		return rule;
	}
}
