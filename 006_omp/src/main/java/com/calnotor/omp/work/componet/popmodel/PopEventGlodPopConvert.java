/*
 * Fills three PopEventConvertModel hooks for a bill whose head carries one threshold and two
 * result values. doConvertModelBefore makes sure the event has a rule row. custEvtPolicyLadder
 * sets the ladder direction by detail row. getPopRule builds a fresh rule head with two fixed
 * detail rows for each event rule, without reading storage.
 */
package com.calnotor.omp.work.componet.popmodel;

import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.PopEventRuleBean;
import com.calnotor.omp.work.entity.popmodel.EvtPolicyLadderBean;
import com.calnotor.omp.work.entity.rule.PopRuleDetailBean;
import com.calnotor.omp.work.entity.rule.PopRuleHeadBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 个性化单据转换
 * 核心功能: 将个性化单据转换为第二模型或者频道模型
 * input : PopEventHead pop_event_head Bill
 * output: 
 *   1个PopEventRUle(模型是)
 *   2个PopRuleHEAD
 *   3个PopRuledet
 *   4个EvtPolicy
 *   5个EvtPOPLadder
 *
 */
public class PopEventGlodPopConvert extends PopEventConvertModel {

    @Override
    public void doConvertModelBefore(PopEventHeadBean eventhead,boolean force) {
        List<PopEventRuleBean> rulelist = eventhead.getPopeventruledet();
        // An existing non-empty rule list is left untouched; only a null or empty list gets the
        // default row.
        if (rulelist != null && rulelist.size() > 0) return;
        if (rulelist == null) {
            rulelist = new ArrayList<PopEventRuleBean>();
            eventhead.setPopeventruledet(rulelist);
        }
        PopEventRuleBean firstRule = new PopEventRuleBean();
        firstRule.setRowno(1);
        firstRule.setBillno(eventhead.getBillno());
        firstRule.setPoprulebillno(eventhead.getBillno());
        // The default rule uses groupsetmodel.GBID, which is "1", and takes the bill's own number
        // as its rule bill number.
        firstRule.setPoprulemoduleid(ModelConstant.groupsetmodel.GBID);
        firstRule.setTaketype("N");
        rulelist.add(firstRule);
    }
    
    @Override
    public void custEvtPolicyLadder(String dim,PopEventRuleBean eventrule,
            PopRuleDetailBean det,EvtPolicyLadderBean ladder) {
        if (det.getRowno()==1) {
            // 自动生成由小到大
            ladder.setMaxfb(0);
        }else {
            // 自动生成由大到小
            ladder.setMaxfb(1);
        }
    }
    
    @Override
    protected PopRuleHeadBean getPopRule(FStorageOperations storage,PopEventHeadBean eventhead,PopEventRuleBean eventrule) {
        PopRuleHeadBean rule = null;
        /**单条行创建一个规则头，多个表达式**/
        String rowno = String.valueOf(eventrule.getRowno());
        rule = new PopRuleHeadBean();
        // The rule head's billmoduleid is the event rule's row number as text, so the default rule
        // added in doConvertModelBefore yields "1".
        rule.setBillmoduleid(rowno);
        rule.setRulesharetype("3");
        rule.setRulecyclictype("0");
        rule.setBillno(eventhead.getBillno());
        rule.setCustdaylimit(eventhead.getCustdaylimit());
        rule.setCusttotlimit(eventhead.getCusttotlimit());
        rule.setUpperlimit(eventhead.getUpperlimit());
        
        // 黄金积分倍赠
        double mk = eventhead.getRulecondition();
        double jg = eventhead.getRuleresult1();
        double jx = eventhead.getRuleresult2();
        
        PopRuleDetailBean det1 = new PopRuleDetailBean();
        det1.setBillno(eventhead.getBillno());
        det1.setRowno(1);
        det1.setRulethresholds(mk);
        det1.setRulecondition(1.0);
        det1.setRuleresult(jx);
        det1.setPrcmode("6"); // 普通积分
        
        PopRuleDetailBean det2 = new PopRuleDetailBean();
        det2.setBillno(eventhead.getBillno());
        det2.setRowno(2);
        det2.setRulethresholds(mk);
        // The two rows differ only in condition flag (1.0 versus 0.0), result, limit and price
        // mode (6 versus 4).
        det2.setRulecondition(0.0);
        det2.setRuleresult(jg+jx);
        det2.setRulelimit(1.0);
        det2.setPrcmode("4"); // 金牌积分
        
        List<PopRuleDetailBean> popruledetail = new ArrayList<PopRuleDetailBean>();
        popruledetail.add(det1);
        popruledetail.add(det2);
        rule.setPopruledetail(popruledetail);
        
        return rule;
    }
    
    
}
