package com.calnotor.omp.event.component;

import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.calc.CommonCalc;
import com.calnotor.omp.event.calc.EventRuleUtils;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.calc.EventConstant;
import com.calnotor.omp.event.entity.event.EvtPolicyLimitBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.PromotionService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

public class PromotionImpl extends PromotionBatch implements PromotionService {
	
	/**
	 * Collects the promotion limits that apply to this order for the given scene. It stores them
	 * on the order as a de-duplicated key map and returns true only when at least one positive
	 * limit value exists.
	 */
	protected boolean needLimitCheck(OrderMainBean calc_order, String scene)
	{
		if (!"1".equalsIgnoreCase(calc_order.getInvoice_type())) {
			calc_order.setLimit_events(null);
			calc_order.setLimit_onlyinmarket(true);
			return false;
		}
		
		boolean onlyinmarket = true;
		Map<String,String> events = new HashMap<String,String>();
		List<OrderSellDetailBean> sellitems = calc_order.getSell_details();
		for (OrderSellDetailBean sell : sellitems) {
			List<EventCalcRule> rules = sell.getPop_rules();
			if (rules == null) continue;
			for (EventCalcRule rule : rules){
				//激励活动判断
				if ("GAIN".equalsIgnoreCase(scene) && !this.isGainEvent(rule.getPolicy().getPgroup())) continue;
				if (!"GAIN".equalsIgnoreCase(scene) && this.isGainEvent(rule.getPolicy().getPgroup())) continue;
				
				//判断是否存在限制信息
				List<EvtPolicyLimitBean> limits = rule.getLimits();
				if (limits == null) continue;
				for (EvtPolicyLimitBean limit : limits) {
					String key;
					if ("ITEM".equalsIgnoreCase(limit.getLimit_mode())) {
						// ITEM limits are keyed by evt_id and all other modes by evt_scd. Each key
						// ends with "_" so that a suffix such as CONSDAY can be appended straight
						// after it.
						key = limit.getLimit_mode() + "_" + limit.getEvt_id() + "_" + limit.getPolicy_id() + "_" + rule.getEvent().getElevel() + "_" + limit.getCop_type() + "_"+ limit.getCstr2()+"_";
					}else {
						key = limit.getLimit_mode() + "_" + limit.getEvt_scd() + "_" + limit.getPolicy_id() + "_" + rule.getEvent().getElevel() + "_" + limit.getCop_type() + "_"+ limit.getCstr2()+"_";
					}
					boolean exist = false;
					// Member day and total limits apply only when the order has a consumer id.
					if (!StringUtils.isEmpty(calc_order.getConsumers_id())) {
						if (limit.getCons_day_popcs() > 0 || limit.getCons_day_popsl() > 0 || limit.getCons_day_popje() > 0) {//存在会员-日次数/日数量/日金额限制值,event的类型无所谓了
							// The value holds count, quantity and amount in that order, e.g.
							// "3,0,100.0".
							String s = limit.getCons_day_popcs()+","+limit.getCons_day_popsl()+","+limit.getCons_day_popje();
							events.put(key+"CONSDAY", s);
							exist = true;
						}
						if (limit.getCons_popcs() > 0 || limit.getCons_popsl() > 0 || limit.getCons_popje() > 0) {//存在会员-总次数/总数量/总金额限制值
							String s = limit.getCons_popcs()+","+limit.getCons_popsl()+","+limit.getCons_popje();
							events.put(key+"CONSTOT", s);
							exist = true;
						}
					}
					if (limit.getDay_popcs() > 0 || limit.getDay_popsl() > 0 || limit.getDay_popje() > 0) {//存在日次数/日数量/日金额限制值,event的类型无所谓了
						String s = limit.getDay_popcs()+","+limit.getDay_popsl()+","+limit.getDay_popje();
						events.put(key+"EVTSDAY", s);
						exist = true;
					}
					if (limit.getTot_popcs() > 0 || limit.getTot_popsl() > 0 || limit.getTot_popje() > 0) {//存在总次数/总数量/总金额限制值
						String s = limit.getTot_popcs()+","+limit.getTot_popsl()+","+limit.getTot_popje();
						events.put(key+"EVTSTOT", s);
						exist = true;
					}
					// A single limit that is not market-bound makes the whole order cross-market.
					if (exist) {
						if (limit.isInmarket()) {
							events.put(key+"INMARKET", calc_order.getMarket());
						}else onlyinmarket = false;
					} 
				}
			}
		}
		
		// When no positive limit is found, the order is reset to the same state as a non-"1"
		// invoice type.
		if (events.size() > 0) {
			//总单的促销限制的商品-不重复
			calc_order.setLimit_events(events);
			calc_order.setLimit_onlyinmarket(onlyinmarket);
			return true;
		}else {
		    calc_order.setLimit_events(null);
		    calc_order.setLimit_onlyinmarket(true);
		    return false;
		}
	}
	
	protected void checkAeonGrantExclude(CalcOutputBean calc_out, OrderSellDetailBean sellitem)
	{
		//退货商品不处理
		if ("0".equalsIgnoreCase(sellitem.getFlag())) return;

    	if (StringUtils.isEmpty(this.getCalcConfig().getAeongrantremove())) return;
    	
    	//只处理YH激励/PA激励折让
    	boolean existgrantyh = false;
    	boolean existgrantpa = false;
		if (sellitem != null && sellitem.getPop_details() != null) {
			for (int mm = 0; mm < sellitem.getPop_details().size(); mm++) {
				String pop_group = sellitem.getPop_details().get(mm).getPop_policy_group().toString();
				if(!StringUtils.isEmpty(pop_group) && "AEONGRANTYH".equals(pop_group) && (sellitem.getPop_details().get(mm).getDiscount_amount() > 0 || sellitem.getPop_details().get(mm).getGiftallot_amount() > 0) ) existgrantyh = true;
				// A discount or VIP pop with a positive amount cancels the YH grant and stops the
				// scan, even when the YH entry came earlier in the list.
				if(!StringUtils.isEmpty(pop_group) && (EventConstant.POLICY_DISCOUNT.containsKey(pop_group) || "VIP".equals(pop_group)) && (sellitem.getPop_details().get(mm).getDiscount_amount() > 0 || sellitem.getPop_details().get(mm).getGiftallot_amount() > 0) ) {
					existgrantyh = false;//商品存在折扣，不需要考虑VIP激励
					break;
				}
			}
			// This is always true at this point, so the PA scan runs whenever pop details exist.
			if(!existgrantpa) {
				for (int mm = 0; mm < sellitem.getPop_details().size(); mm++) {
					String pop_group = sellitem.getPop_details().get(mm).getPop_policy_group().toString();
					if(!StringUtils.isEmpty(pop_group) && "AEONGRANTPA".equals(pop_group) && (sellitem.getPop_details().get(mm).getDiscount_amount() > 0 || sellitem.getPop_details().get(mm).getGiftallot_amount() > 0) ) {
						existgrantpa = true;
						break;
				    }
				}
			}
		}
		// Rules are removed only when a grant pop with a positive discount or gift allotment
		// amount remains.
		if(!existgrantyh && !existgrantpa) return; 
		
    	//YH激励和PA激励剔除互斥活动
    	String[] dels = this.getCalcConfig().getAeongrantremove().split(",");
   		// The list size is read again on every pass because matching rules are removed from it
   		// inside the loop.
   		for (int kk = 0; sellitem.getPop_rules() != null && kk < sellitem.getPop_rules().size(); kk++) {
   			EventCalcRule rule1 = sellitem.getPop_rules().get(kk);
   		    String[] ss = rule1.getEvent().getEtype().split("_");
   		    if(ss.length > 0) {
   		    	String excluded = null;
   		        String etype = ss[0]; 
   		        // A PA match checked below overwrites a YH match, so a rule listed under both
   		        // prefixes is reported as excluded by AEONGRANTPA.
   		        if(existgrantyh && Utils.stringArrayContainsKey(dels, "YH_"+etype, true)) {
   		        	excluded = "AEONGRANTYH";
   		        }
   		        if(existgrantpa && Utils.stringArrayContainsKey(dels, "PA_"+etype, true)) {
   		        	excluded = "AEONGRANTPA";
   		        }
   		        // A bare etype in the remove list applies to whichever grant is present, and to
   		        // "AEONGRANT" when both are.
   		        if(StringUtils.isEmpty(excluded) && Utils.stringArrayContainsKey(dels, etype, true)) {
   		        	if(existgrantyh && !existgrantpa) excluded = "AEONGRANTYH";
   		        	else if(existgrantpa && !existgrantyh) excluded = "AEONGRANTPA";
   		        	else excluded = "AEONGRANT";
   		        }
   		    	if(!StringUtils.isEmpty(excluded)) {
   		    		calc_out.addPopLose("活动[{0}]被[{1}]活动排除", rule1.getItem().getEvt_id(), excluded);
   	   				//剔除活动前，先标记被剔除活动的促销明细
   					OrderSellPopBean pop = CommonCalc.getSellPopDetail(rule1, sellitem);
   					if(pop != null){
   						pop.setPop_mode("3");
   					}
   					
   					//更新促销规则明细
   					sellitem.getPop_rules().remove(kk);
   					kk--;
   		    	}
   		    }
   		}
	}
	
	protected boolean restoreBackupDiscount(OrderSellDetailBean sellitem,OrderSellPopBean poprule)
	{
		// A mode "1" pop flagged "X" is zeroed out instead of restored.
		if ("1".equalsIgnoreCase(poprule.getPop_mode()) && "X".equalsIgnoreCase(poprule.getPop_flag())) {
			poprule.setDiscount_amount(0);
			poprule.setGiftallot_amount(0);
			return true;
		}
	
		double zke = poprule.getGiftallot_amount();
		// For policy type 1 with a non-negative value, freight_amount is the price after discount.
		// For example, a sale of 100 with a value of 80 gives 20.
		if ("1".equalsIgnoreCase(poprule.getPop_policy_type()) && 
			PrecisionUtils.doubleCompare(poprule.getFreight_amount(), 0, 2) >= 0) {
			zke = sellitem.getSale_amount() - poprule.getFreight_amount();
		} else if ("2".equalsIgnoreCase(poprule.getPop_policy_type()) && 
			PrecisionUtils.doubleCompare(poprule.getFreight_amount(), 0, 2) >= 0 && 
			PrecisionUtils.doubleCompare(poprule.getFreight_amount(), 1, 2) <= 0) {
			// For policy type 2, freight_amount is a rate from 0 to 1. For example, 100 × 0.2
			// gives 20.
			zke = sellitem.getSale_amount() * poprule.getFreight_amount();
		}
		poprule.setDiscount_amount(zke);
		poprule.setGiftallot_amount(0d);	
		poprule.setPop_mode("0");
		return true;
	}
	
	/**
	 * Returns true when the rule should take precedence over the event eid.
	 */
	protected boolean compareEid(long eid, EventCalcRule rule,OrderMainBean calc_order)
	{
		//配置了套餐最佳方案时按规则比较,否则按照活动eid,eid大的优先
		if (!StringUtils.isEmpty(this.getCalcConfig().getCombobest_etype())) {
			EventCalcRule o1 = null;
			ROP: for (OrderSellDetailBean sellitem : calc_order.getSell_details()) {
				List<EventCalcRule> itemrules = sellitem.getPop_rules();
     			if (itemrules == null) continue;
				for (EventCalcRule r : itemrules) {
					if (r.getEvent().getEid() == eid) {
						o1 = r;
						break ROP;
					}
				}
			}
			
			// This falls back to the higher-eid comparison when no sell detail holds a rule with
			// that eid.
			if (o1 != null) return EventRuleUtils.getRuleUtils().compareEid(o1, rule,calc_order);
		}
	
		if (rule.getEvent().getEid() > eid) return true;
		return false;
	}
}
