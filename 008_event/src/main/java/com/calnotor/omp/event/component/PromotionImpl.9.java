package com.calnotor.omp.event.component;
import com.alibaba.fastjson.JSONArray;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.calc.CommonCalc;
import com.calnotor.omp.event.calc.EventRuleUtils;
import com.calnotor.omp.event.calc.LimitCheckPolicy;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.calc.EventConstant;
import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;
import com.calnotor.omp.event.entity.event.EvtResultCouponBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.PromotionService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

/**
 * Orchestrates one promotion pass over an order: sorts candidate events, runs them in order,
 * applies exclusion and corporate-cover rules, then checks combo promotions. Returns true only if
 * at least one event produced a promotion detail.
 */
public class PromotionImpl extends PromotionBatch implements PromotionService {

	/**
	 * ==================================== 市场活动统一计算接口 ==========================================
	 */
	protected boolean calcPromotion(OrderMainBean calc_order,CalcOutputBean calc_out) throws Exception{

		// 是否生成了活动项
		boolean havepop = false;
		
		// 计算活动剩余限量
		if((StringUtils.isEmpty(calc_order.getLimit_affirm()) || "SINGLE".equalsIgnoreCase(calc_out.getCalc_scene()) || "COLLECT".equalsIgnoreCase(calc_out.getCalc_scene())) && needLimitCheck(calc_order,"COLLECT")) {
	    	Map<String,String> limit_events = calc_order.getLimit_events();
	    	JSONArray consumers_grps = null;
	    	if(calc_order.getConsumers_data() != null) {
	    		consumers_grps = (JSONArray) calc_order.getConsumers_data().get("consumers_grps");
	    	}
			if(!calc_order.isLimit_onlyinmarket()) {
				// 非指定商圈计算,先计算整个企业的
				limit_events = LimitCheckPolicy.getInstance().calcRemainderLimit(null,calc_order.getEnt_id(), calc_order.getSale_date(), calc_order.getConsumers_id(), null, limit_events, consumers_grps);
			}
			// 指定商圈计算
			limit_events = LimitCheckPolicy.getInstance().calcRemainderLimit(null,calc_order.getEnt_id(), calc_order.getSale_date(), calc_order.getConsumers_id(), calc_order.getMarket(), limit_events, consumers_grps);
			calc_order.setLimit_events(limit_events);
			calc_order.setLimit_affirm("COLLECT");
		}
    	
		// 使用规则和积分场景下，先恢复返券标识
		if("USERULE".equalsIgnoreCase(calc_out.getCalc_scene()) || "GAIN".equalsIgnoreCase(calc_out.getCalc_scene())) {
			for(OrderSellDetailBean sellitem : calc_order.getSell_details()) {
				genGrantRestore(sellitem.getPop_details());
			}
		}
		
		// 根据活动规则排序
		List<Map<String, Object>> eventgrp = new ArrayList<>();
		for(OrderSellDetailBean sellitem : calc_order.getSell_details()) {
			List<EventCalcRule> itemrules = sellitem.getPop_rules();
			if(itemrules == null) continue;
			EventRuleUtils.getRuleUtils().sortRules(itemrules,calc_order);
			for(EventCalcRule rule : itemrules) {
				// 品券关联不计算
                if(isUseRule(rule.getPolicy().getPgroup()) && !"SINGLE".equalsIgnoreCase(calc_out.getCalc_scene()) && !"USERULE".equalsIgnoreCase(calc_out.getCalc_scene())){
                    continue;
                }
                
                OrderSellPopBean pop = CommonCalc.addSellPopDetail(rule,false,calc_order,sellitem,0.0,0.0,"EXIST_IGNORE");
                
                if("G".equalsIgnoreCase(rule.getItem().getJoinmode())){
                	if(pop!=null) {
                		pop.setPop_mode("0");
                		pop.setPop_flag("G");
                	}
                	rule.setUsed(true);
                    continue;
                }
                
                // VIP商品不参与VIP活动
				if("VIP".equalsIgnoreCase(rule.getPolicy().getPgroup()) && "NOVIP".equalsIgnoreCase(sellitem.getTermpopvip())) {
					if(pop!=null) {
						pop.setPop_mode("0");
					}
					rule.setUsed(true);
					continue;
				}
				
				// 如果是包装三品，过滤出所有折扣
				if("4".equalsIgnoreCase(sellitem.getFlag()) && (EventConstant.POLICY_DISCOUNT.containsKey(rule.getPolicy().getPgroup()) && (rule.getItem().getCodemode().endsWith("1") || rule.getItem().getCodemode().startsWith("1")))) {
					if(pop!=null) {
						pop.setPop_mode("0");
					}
					rule.setUsed(true);
					continue;
				}
				
                // 指定了价格方式且不为2、5时，过滤掉折扣
				if("D".equalsIgnoreCase(sellitem.getFlag()) && (EventConstant.POLICY_DISCOUNT.containsKey(rule.getPolicy().getPgroup()) && (rule.getItem().getCodemode().endsWith("1") || rule.getItem().getCodemode().startsWith("1")))) {
                	if(!StringUtils.isEmpty(rule.getItem().getPrcmode())) {
                		if(!"2".equals(rule.getItem().getPrcmode()) && !"5".equals(rule.getItem().getPrcmode())) {
                			if(pop!=null) {
                    			pop.setPop_mode("0");
                    		}
        					rule.setUsed(true);
        					continue;
                		}
                	}
				}
				
			    // 匹配计算场景
				if(!matchSecneEvent(calc_order, sellitem, rule, calc_out)) {
					continue;
				}
				
				// 积分计算时，已被排除的活动不再计算
				if("GAIN".equalsIgnoreCase(calc_out.getCalc_scene()) && pop != null && ("X".equalsIgnoreCase(pop.getPop_flag()) || "NOT_EXECUTED".equalsIgnoreCase(pop.getPop_event_billtype()))) {
					rule.setUsed(true);
					continue;
				}
				
				// 需要重新计算
				if(rule.getRecalc()) rule.setUsed(false);
				
                boolean exist = false;
                // 判断活动是否已在集合中
                for(Map<String,Object> map : eventgrp){
                    // Each entry in eventgrp stands for one (eid, pri) pair. Several sell items
                    // can carry the same event, but it is queued only once.
                    long eid = (long) map.get("eid");
                    int pri = (int) map.get("pri");
                    if(eid == rule.getEvent().getEid() && pri == rule.getEvent().getPri()){
                        exist = true;
                        break;
                    }
                }
                if(!exist){
                    // The index ends on the entry that stopped the scan. When exist is true the
                    // new event is inserted in front of that entry; otherwise it is appended.
                    int index = -1;
                    // 根据先后顺序插入集合
                    for(Map<String,Object> map : eventgrp){
                        long eid = (long) map.get("eid");
                        int pri = (int) map.get("pri");
                        String etype = (String) map.get("etype");
                        int elevel = (int) map.get("elevel");
                        String pggroup = rule.getPolicy().getPgroup();
                        long pid = (long) map.get("pid");
                        
                        index++;
                        
                        // 两个活动都是优惠券类活动时，按付款中先出现的券类型决定先后
                        String mapcoptype = isYHMEtype(etype);
                        if(!StringUtils.isEmpty(mapcoptype)) {
                        	String rulecoptype = isYHMEtype(rule.getEvent().getEtype());
                        	if(!StringUtils.isEmpty(rulecoptype)) {
                        		
                        		// coptype becomes the first payment coupon type that matches
                        		// either event. The rule's event jumps ahead only if its own type
                        		// is found first. With no payments coptype stays empty and the
                        		// comparison falls through to pri/elevel.
                        		String coptype = "";
                        		if(calc_order.getSell_payments() != null && calc_order.getSell_payments().size() > 0) {
                        			for(OrderSellPayBean pay : calc_order.getSell_payments()) {
                        				if(rulecoptype.equals(pay.getCoptype()) || mapcoptype.equals(pay.getCoptype())) {
                        					coptype = pay.getCoptype();
                        					break;
                        				}
                        			}
                        		}

                        		// 比较优先级
                        		if(coptype.equals(rulecoptype)) {
                        			// 如果当前规则优先级高
                        			exist = true;
                                    break;
                        		}
                        	}
                        }
                        
                        // Ordering keys: a higher pri goes first, then a lower elevel goes first.
                        // On a full tie, POINTGAIN events in GAIN scene compare by coupon amount,
                        // and all others use compareEid.
                        if(rule.getEvent().getPri() > pri){
                            exist = true;
                            break;
                        }else if(rule.getEvent().getPri() == pri){
                            if(rule.getEvent().getElevel() < elevel){
                                exist = true;
                                break;
                            }else if(rule.getEvent().getElevel() == elevel){
                            	// 积分计算时，积分活动之间按返券金额比较
                            	if("GAIN".equalsIgnoreCase(calc_out.getCalc_scene()) && rule.getEvent().getEgroup().equals("POINTGAIN") && pggroup.equals("POINTGAIN")){
                            		List<EvtResultCouponBean> result2 = EventRuleUtils.getRuleUtils().loadResultCoupon(calc_order.getEnt_id(),rule.getEvent().getEid(),rule.getPolicy().getPid());
                            		List<EvtResultCouponBean> result1 = EventRuleUtils.getRuleUtils().loadResultCoupon(calc_order.getEnt_id(),eid,pid);
                            		
                            		// If the queued event has no coupon result, the new rule goes
                            		// ahead of it. If exactly one result exists on each side, the
                            		// larger cop_je wins. On equal amounts (4 decimals), the
                            		// larger eid wins.
                            		if(result1 != null){
                            			if(result1 != null && result2 != null && result1.size() == 1 && result2.size() == 1 && result2.get(0).getCop_je()>result1.get(0).getCop_je()){
                                			exist = true;
                                            break;
                                		}
                            		}else {
                            			exist = true;
                                        break;
                            		}
                            		
                            		if(result1 != null && result2 != null && result1.size() == 1 && result2.size() == 1 && PrecisionUtils.doubleCompare(result2.get(0).getCop_je(),result1.get(0).getCop_je(),4)==0 && rule.getEvent().getEid() > eid){
                            			exist = true;
                            			break;
                            		}
                            		// This continue checks the next queued entry, so compareEid is
                            		// never reached for POINTGAIN ties.
                            		continue;
                            	}
                            	if(!compareEid(eid, rule, calc_order)) continue;
                                exist = true;
                                break;
                            }
                        }
                    }
                    
                    Map<String,Object> map = new HashMap<String,Object>();
                    map.put("eid",rule.getEvent().getEid());
                    map.put("pri",rule.getEvent().getPri());
                    map.put("etype",rule.getEvent().getEtype());
                    map.put("elevel",rule.getEvent().getElevel());
                    map.put("pgroup",rule.getPolicy().getPgroup());
                    map.put("pid",rule.getPolicy().getPid());
                    if(!exist){
                        eventgrp.add(map);
                    }else{
                        eventgrp.add(index,map);
                    }
                }
			}
		}
		
        // In B-mode COLLECT, events run on a clone of the order. After each event only selected
        // results are copied back, and the clone is rebuilt so that one event's changes do not
        // feed into the next.
        boolean coupon_online_calcmode = false;
        OrderMainBean cpop_order = calc_order;
        if ("B".equalsIgnoreCase(calc_out.getCalc_mode()) && "COLLECT".equalsIgnoreCase(calc_out.getCalc_scene())) {
            cpop_order = calc_order.clone();
            coupon_online_calcmode = true;
        }

        // 是否已计算赠品分摊
		boolean calcDzcmPA = false;
		boolean evtbreak = false;
		
		// 循环执行促销
		for(Map<String,Object> map : eventgrp) {
			long eid = (long) map.get("eid");
			int pri = (int) map.get("pri");
			String pgroup = (String) map.get("pgroup");

			// 针对所有商品进行判断
	   		for(int i = 0;i < calc_order.getSell_details().size(); i++) {
   		 		checkAeonGrantExclude(calc_out,(OrderSellDetailBean) calc_order.getSell_details().get(i));
	   		}

	   		// String.contains is used on the event type, so any substring of "90241" also matches
	   		// here, not only the exact value. A calc_result already at "3" is never overwritten.
	   		if("90241".contains((String) map.get("etype")) && !"3".equals(calc_out.getCalc_result())){
	   			calc_out.setCalc_result("8");
	   		}
	   		
	   		// 按计算模式过滤活动
	   		if("7".equalsIgnoreCase(calc_out.getCalc_mode()) && !"PAYDISCOUNT".equalsIgnoreCase(pgroup) && !"PAYGAIN".equalsIgnoreCase(pgroup) && !"RANDOM".equalsIgnoreCase(pgroup) ||
	   			"8".equalsIgnoreCase(calc_out.getCalc_mode()) &&
   				!"90238,90239,90241".contains((String) map.get("etype")) ||
   				!"8".equalsIgnoreCase(calc_out.getCalc_mode()) &&
	   			!"3".equalsIgnoreCase(calc_out.getCalc_mode()) &&
	   			"90241".contains((String) map.get("etype")) ||
	   			!"4".equalsIgnoreCase(calc_out.getCalc_mode()) &&
	   			!"8".equalsIgnoreCase(calc_out.getCalc_mode()) &&
	   			!"3".equalsIgnoreCase(calc_out.getCalc_mode()) &&
	   			"90238,90239".contains((String) map.get("etype"))) {
	   			// The calc mode decides which events may run. Mode 7 runs only payment discount,
	   			// payment gain and random events. Mode 8 runs only types 90238/90239/90241. Type
	   			// 90241 also runs in mode 3, and 90238/90239 also run in modes 3 and 4.
	   			continue;
	   		}

	   		// 运行的过程中，自动将其他促销的赠品和返劵进行锁定，不再进行重新计算
            if("COLLECT".equalsIgnoreCase(calc_out.getCalc_scene()) 
               &&(!(calcDzcmPA))&&!(EventConstant.POLICY_PREFE.containsKey(pgroup) 
               ||EventConstant.POLICY_VIP.containsKey(pgroup))){
                
            	calcDzcmPA = true;

				if(!StringUtils.isEmpty(getCalcConfig().getItemflag_qtyrecalc())) buildDzcmGrantPA(cpop_order);
                
                // 促销锁定后重建标准销售单赠品分摊价
                buildZbTagGrantPA(cpop_order);
            }
	   		
            if("SINGLE".equalsIgnoreCase(calc_out.getCalc_scene()) || "COLLECT".equalsIgnoreCase(calc_out.getCalc_scene())){
            	/**
            	 * 计算赠品促销前，先将其它赠品规则(如：返券、积分、其他赠品)分摊的金额加回
            	 */
            	for(int i = 0;i < cpop_order.getSell_details().size(); i++) {
            		OrderSellDetailBean sellitem = (OrderSellDetailBean) cpop_order.getSell_details().get(i);
                    List<OrderSellPopBean> pops = sellitem.getPop_details();
                    if(pops == null) continue;
                    boolean calc = false;
                    for(OrderSellPopBean poprule : pops) {
                        // Gift amounts are released before each event, so the event's discount
                        // base is not reduced by other gift rules. For PREFE/VIP events the
                        // discount is moved back into giftallot_amount instead.
                        if(EventConstant.POLICY_GRANT.containsKey(poprule.getPop_policy_group())) {
                        	
                        	// 如果不是会员和营销不参与
                            if(!(EventConstant.POLICY_PREFE.containsKey(pgroup) || EventConstant.POLICY_VIP.containsKey(pgroup)) && PrecisionUtils.doubleCompare(poprule.getGiftallot_amount(),0,2) > 0) {
                            	calc = restoreBackupDiscount(sellitem, poprule);
                            } else if((EventConstant.POLICY_PREFE.containsKey(pgroup) || EventConstant.POLICY_VIP.containsKey(pgroup)) && PrecisionUtils.doubleCompare(poprule.getDiscount_amount(),0,2) > 0) {
                            	// 需要将自动分配额退回
                            	poprule.setGiftallot_amount(poprule.getDiscount_amount());
                            	poprule.setDiscount_amount(0);
                            	calc = true;
                            }
                            
                        }
                    }
                    if(calc) sellitem.countDiscount();
                }
            
            	/**
            	 * 计算赠品促销前，先将优先级更高的赠品规则分摊的金额加回
            	 */
            	for(int i = 0;i < cpop_order.getSell_details().size(); i++) {
            		OrderSellDetailBean sellitem = (OrderSellDetailBean) cpop_order.getSell_details().get(i);
                    if(sellitem.getPop_details() == null || sellitem.getPop_details().size() <= 0) continue;
                    boolean calc = false;
                    for(OrderSellPopBean poprule : sellitem.getPop_details()){
                        // Here only gift groups whose grant priority is higher than the current
                        // event's pri are restored.
                        if(EventRuleUtils.getGrantGroups().contains(poprule.getPop_policy_group()) && MapUtils.getInteger(map, "pri") < EventRuleUtils.getGrantPri(poprule.getPop_policy_group())){
                            if(PrecisionUtils.doubleCompare(poprule.getGiftallot_amount(),0,2) > 0){
                                calc = restoreBackupDiscount(sellitem,poprule);
                            }
                        }
                    }
                    if(calc) sellitem.countDiscount();
                }
            }
            
        	// 如果活动已经结束,不进行下面的处理
            if(evtbreak) break;
            
            // 初始化活动并且将活动填入明细单
            for(int i = 0;i < cpop_order.getSell_details().size(); i++) {
            	
            	OrderSellDetailBean sellitem = (OrderSellDetailBean) cpop_order.getSell_details().get(i);
            	List<EventCalcRule> itemrules = sellitem.getPop_rules();
            	if(itemrules == null) continue;
            	EventCalcRule matchrule = null;
            	for(int j = 0; j < itemrules.size(); j++) {
            		EventCalcRule rule = itemrules.get(j);
            		// For each item, only rules of the current (eid, pri) are considered.
            		// matchrule keeps the last one that passed the filters, and later exclusion
            		// processing uses it.
            		if(eid == rule.getEvent().getEid() && pri == rule.getEvent().getPri()) {
            			
            			// 退货重算时跳过优惠券类活动和随机赠品
        				if("BACK".equals(calc_out.getBack_recalc())){
        					String rulecoptype = this.isYHMEtype(rule.getEvent().getEtype());
        					if(!StringUtils.isEmpty(rulecoptype) || "RANDOM".equalsIgnoreCase(pgroup)) {
        						continue;
        					}
        				}
            			
        				/*
        				 * B/A模式汇总计算时，只计算订单中有对应优惠码的活动
        				 */
        				if("B".equalsIgnoreCase(calc_out.getCalc_mode()) || "A".equalsIgnoreCase(calc_out.getCalc_mode())) {
		            		if("COLLECT".equalsIgnoreCase(calc_out.getCalc_scene())) {
		            			if(StringUtils.isEmpty(rule.getItem().getCstr1())) {
		            				if(rule.getLadders() == null || rule.getLadders().size() <= 0 || StringUtils.isEmpty(((EvtPolicyLadderBean) rule.getLadders().get(0)).getCstr1())) {
				            			continue;
				            		}
		            			}
		            			
		            			String yhm = null;
		            			if(!StringUtils.isEmpty(rule.getItem().getCstr1())) {
		            				yhm = rule.getItem().getCstr1();
		            			}else {
		            				yhm =  ((EvtPolicyLadderBean) rule.getLadders().get(0)).getCstr1();
		            			}

	            				int yhmcount = -1;
	            				yhmcount = this.getYHMCount(yhm, cpop_order);
	            				
	            				// 优惠券个数等于0
	            				if(yhmcount <= 0){
	            					continue;
	            				}
		            		}
	        			}
        				
            			if(rule.getRandomcalc()) {
            				continue;
            			}
            			
            			// 同一活动的多个规则相邻且选择方式与场景匹配时，结束后续活动处理
	            		if(matchSceneSelMode(calc_out.getCalc_scene(), rule.getPolicy().getSelmode()) && ((j + 1 < itemrules.size() && itemrules.get(j + 1).getEvent().getEid() == rule.getEvent().getEid()) ||
	            				(j - 1) >= 0 && itemrules.get(j - 1).getEvent().getEid() == rule.getEvent().getEid())) {
	            			evtbreak = true;
	            		}else {
	            			matchrule = rule;
	            			
	            			// 只执行未使用的规则
	            			if(!rule.isUsed()) {
		            			// 是否执行积分
		            			if("GAIN".equalsIgnoreCase(calc_out.getCalc_scene()) ? isGainEvent(rule.getPolicy().getPgroup()) : !isGainEvent(rule.getPolicy().getPgroup())) {
		            				// 活动排除AEONGRANTYH时，将其优惠置为0
		            				if(!StringUtils.isEmpty(rule.getEvent().getIsexclusive()) && Utils.stringArrayContainsKey(rule.getEvent().getIsexclusive().split(","), "AEONGRANTYH", true)) {
		            					// An event that excludes AEONGRANTYH zeroes that group's
		            					// amounts on this item. It adds its billid to the
		            					// description only once, and an "IGNORE=" prefix is added
		            					// only if the text lacks it.
		            					for(OrderSellPopBean pop : sellitem.getPop_details()) {
		            						if("AEONGRANTYH".equals(pop.getPop_policy_group())) {
		            							pop.setDiscount_amount(0);
		            							pop.setGiftallot_amount(0);
		            							if(!StringUtils.isEmpty(pop.getPop_describe()) && pop.getPop_describe().indexOf(String.valueOf(rule.getEvent().getBillid())) < 0) {
		            								String msg = pop.getPop_describe()+";"+MessageSourceHelper.formatMessage("被[{0}]活动排除",new Object[]{rule.getEvent().getBillid()});
		            								String prex = "IGNORE=";
		            								if(msg.startsWith(prex)) prex = "";
		            								pop.setPop_describe(prex + msg);
		            							}
		            						}
		            					}
		            				}
		            				
		            				// 活动计算
		            				if(calcPromotion(rule,cpop_order,i,j,calc_out)) {
		            					// 生成了活动明细
		            					havepop = true;
		            				}
		            			}
	            			}
	            		}
            		}
            	}
            	
            	// 处理企业覆盖和互斥活动
	    		if(matchrule != null && (matchrule.getEvent().isCorpcover() || 
    				(!StringUtils.isEmpty(matchrule.getEvent().getIsexclusive()) && !"N".equalsIgnoreCase(matchrule.getEvent().getIsexclusive())))) {
	    			
    				OrderSellPopBean pop = CommonCalc.getSellPopDetail(matchrule,sellitem);
    				// Exclusion is applied only when the matched rule actually took effect on this
    				// item (pop_mode "0").
    				if(pop != null && "0".equals(pop.getPop_mode())) {
    				
		    			// 需要进行排除指定IEXCLUSIVE活动
		    			String[] exclusive = null;
		    			if(!StringUtils.isEmpty(matchrule.getEvent().getIsexclusive()) && !"N".equalsIgnoreCase(matchrule.getEvent().getIsexclusive())) {
	    					exclusive = matchrule.getEvent().getIsexclusive().split(",");
	    				}
		    			
		    			// 基数促销, 如果活动排除基数积分则单笔没有基数积分
		    			if(exclusive != null && (checkExclusiveContains(exclusive,"POINTGAINBASE",true) || checkExclusiveContains(exclusive,"90261",true))) {
		    				// 单笔排除基数积分
		    				sellitem.setNojf("Y");
		    			}
		    			
	    				// 循环所有活动，企业覆盖/级别覆盖
	    				for(int j = 0; j < itemrules.size(); j++) {
	    					EventCalcRule rule1 = itemrules.get(j);
	    					if(rule1.getEvent().getEid() != matchrule.getEvent().getEid()) {
	    						
	    						// 如果是需要按照级别来过,否则就是所有促销，不过级别
	    						if(!getCalcConfig().isExcByLevel() || rule1.getEvent().getElevel() == matchrule.getEvent().getElevel()) {
	    							// 去掉活动类型的后缀
	    							String etype = rule1.getEvent().getEtype();
		    						// Any etype suffix after "_" is dropped, so exclusion lists
		    						// can name the base type.
		    						if(etype.indexOf("_") > 0) {
		    							etype = etype.split("_")[0];
		    						}
		    						
			    					// 当前匹配的规则排除了其他的活动
			    					if(exclusive != null && (checkExclusiveContains(exclusive,etype,rule1.getEvent().getRegion(),true) || 
			    							checkExclusiveContains(exclusive,rule1.getPolicy().getPgroup(),true))) {
			    						
			    						// 取出匹配规则对应的促销活动
			    						pop = CommonCalc.getSellPopDetail(rule1,sellitem);
			    						// An excluded pop is marked X / NOT_EXECUTED. A later GAIN
			    						// pass reads these flags to skip the event. The rule is
			    						// flagged used even when it has no pop.
			    						if(pop != null && !"0".equals(pop.getPop_mode())) {
									 		// 针对商品进行实际的处理标识，表示已经被排除掉
			    							pop.setPop_mode("1");
			    							pop.setPop_flag("X");
			    							pop.setPop_describe(pop.getPop_describe() + ";被["+matchrule.getEvent().getEid()+"]活动排除");
			    							pop.setPop_event_billtype("NOT_EXECUTED");
									 	}
			    						
			    						rule1.setUsed(true);
			    					}else if(matchrule.getEvent().isCorpcover() && 
			    							matchrule.getEvent().getEtype().equalsIgnoreCase(rule1.getEvent().getEtype()) && 
			    							matchrule.getEvent().getElevel() == rule1.getEvent().getElevel()) {
			    						
			    						// 取出匹配规则对应的促销活动
			    						pop = CommonCalc.getSellPopDetail(rule1,sellitem);
			    						if(pop != null && !"0".equals(pop.getPop_mode())) {
									 		// 针对商品进行实际的处理标识，表示已经被排除掉
			    							pop.setPop_mode("1");
			    							pop.setPop_flag("X");
			    							pop.setPop_describe(pop.getPop_describe() + ";被["+matchrule.getEvent().getEid()+"]活动排除");
			    							pop.setPop_event_billtype("NOT_EXECUTED");
									 	}
			    						rule1.setUsed(true);
			    					}
	    						}
	    					}
	    				}
    				}
	    		}
	    		
		    	// 将计算结果同步回原订单
	    		if(coupon_online_calcmode && matchrule != null) {
	    			OrderSellPopBean pop = CommonCalc.getSellPopDetail(matchrule,sellitem);
	    			if(pop != null && "0".equals(pop.getPop_mode())) {
	    				OrderSellDetailBean calc_item = (OrderSellDetailBean) calc_order.getSell_details().get(i);
	    				OrderSellPopBean calc_pop = CommonCalc.getSellPopDetail(matchrule,calc_item);
	    				// Only pop_mode and the discount are copied to the original order. The
	    				// discount goes into freight_amount, and the quantity recalc below reads
	    				// that field as the per-unit price.
	    				if(calc_pop != null && calc_pop.getPop_event_id() == pop.getPop_event_id()) {
	    					calc_pop.setPop_mode(pop.getPop_mode());
	    					calc_pop.setFreight_amount(pop.getDiscount_amount());
	    				}
	    			}
	    		}
            }
            
	    	// 重新复制计算用订单
    		if(coupon_online_calcmode) {
    			cpop_order = calc_order.clone();
    		}
		}
		
		if("SINGLE".equalsIgnoreCase(calc_out.getCalc_scene()) && !StringUtils.isEmpty(getCalcConfig().getItemflag_qtyrecalc())) {
			for(int i = 0;i < calc_order.getSell_details().size();i++) {
	    		OrderSellDetailBean sell = (OrderSellDetailBean) calc_order.getSell_details().get(i);
	    		
	    		// 按活动折扣重新计算数量
	    		if("E".equals(sell.getFlag()) && sell.getQtyrecalc() == 0) {
	    			List<OrderSellPopBean> pops = sell.getPop_details();
	    			if(pops != null) {
	    				
	    				for(OrderSellPopBean poprule : pops) {
	    					if(poprule != null && CommonCalc.isQtyrecalc(calcConfig.getItemflag_qtyrecalc(), poprule.getPop_event_type(), poprule.getPop_policy_type()) && PrecisionUtils.doubleCompare(poprule.getDiscount_amount(),0,2) > 0) {
		    		    		
	    		    		// Example: price 10, discount 6 over pop_qty 2 gives a unit price of
	    		    		// 7. With list_amount 35 that yields qty 35/7 = 5.0000. A zero unit
	    		    		// price would divide by zero.
	    		    		double zke = poprule.getFreight_amount();
	    		    		if(PrecisionUtils.doubleCompare(zke,0,2) <= 0) {
	    		    			zke = PrecisionUtils.doubleConvert(sell.getPrice() - PrecisionUtils.doubleConvert(poprule.getDiscount_amount() / poprule.getPop_qty()));
	    		    		}
	    		    		zke = PrecisionUtils.doubleConvert(sell.getList_amount() / zke,4);
	    		    		
	    		    		// 设定分摊后的结果
	    		    		sell.setQty(zke);
	    		    		// The qtyrecalc flag stops the same item from being recalculated
	    		    		// again.
	    		    		sell.setQtyrecalc(1);
	    		    		sell.setQtyrecalc_evtid(poprule.getPop_event_id());
	    		    		
	    		    		// 重新计算应付=原价*数量
	    		    		sell.setList_amount(PrecisionUtils.doubleConvert(sell.getPrice() * sell.getQty()));
	    		        	}
	    				}
	    			}
	    		}
	    	}
		}
		
		// 运行的过程中，自动将其他促销的赠品和返劵进行锁定，不再进行重新计算
		if(!(calcDzcmPA)&&("SINGLE".equalsIgnoreCase(calc_out.getCalc_scene()) || 
                "COLLECT".equalsIgnoreCase(calc_out.getCalc_scene()))) {
			calcDzcmPA = true;
            
			if(!StringUtils.isEmpty(getCalcConfig().getItemflag_qtyrecalc())) buildDzcmGrantPA(calc_order);
                
            // 促销锁定后重建标准销售单赠品分摊价格
            buildZbTagGrantPA(calc_order);
            
		}
		
		/*
		 * 检查组合促销
		 */
		if("SINGLE".equalsIgnoreCase(calc_out.getCalc_scene()) || "COLLECT".equalsIgnoreCase(calc_out.getCalc_scene())) {
			
			StringBuffer again = new StringBuffer();
			// A non-empty "again" asks for a full recursive pass after the collect results are
			// cleared. The final restore below then runs once for each nested level as well.
			boolean selpop = checkComboPromotion(calc_order,calc_out.getCalc_scene(),again);
			
			// 如果使用捆绑规则
			if(selpop) {
				// 清除赠品和积分付款
				calc_out.setCalc_selpop("SELPOP");
				calc_out.setGifts(null);
				calc_out.setExcept_pays(null);
				
				clearGifts(calc_order);
				clearGainPays(calc_order);
			}else {
				calc_out.setCalc_selpop(null);
				
				// 需要重新计算
				if(!StringUtils.isEmpty(again.toString())) {
					// 清空赠品信息
					calc_out.setGifts(null);
					calc_out.setExcept_pays(null);
					clearCollectPromotion(calc_out.getCalc_mode(),calc_order);
					// 重新计算促销
					calcPromotion(calc_order,calc_out);
				}
			}
    		
    		// 恢复返券、赠品分摊的金额
    		for(int i = 0;i < calc_order.getSell_details().size(); i++) {
            	OrderSellDetailBean sellitem = (OrderSellDetailBean) calc_order.getSell_details().get(i);
                List<OrderSellPopBean> pops = sellitem.getPop_details();
                if(pops == null) continue;
                for(OrderSellPopBean poprule : pops) {
                	// 返劵，赠品，以及随机赠品需要退价格
                	if((EventConstant.POLICY_GRANT.containsKey(poprule.getPop_policy_group()) || 
                		EventRuleUtils.getGrantGroups().contains(poprule.getPop_policy_group()) ||
						"RANDOM".equalsIgnoreCase(poprule.getPop_policy_group())) 
                			&& PrecisionUtils.doubleCompare(poprule.getGiftallot_amount(),0,2) > 0) {
                        // 释放主单品的金额
                        restoreBackupDiscount(sellitem,poprule);
                        
                        // 退货重算时随机赠品不参与
                        if("BACK".equals(calc_out.getBack_recalc()) && "RANDOM".equalsIgnoreCase(poprule.getPop_policy_group())) {
                        	poprule.setPop_mode("0");
                        }
                	}
                }
    		}
		}
		
		// 计算剩余应付
		calc_order.calcRemainderPay();
		
		return havepop;
	}
	
}
