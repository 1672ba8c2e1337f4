package com.calnotor.omp.event.component;

import com.alibaba.fastjson.JSON;
import com.calnotor.ocp.common.cache.CacheUtils;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.omp.event.calc.CommonCalc;
import com.calnotor.omp.event.calc.OrderSceneUtils;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.EventCalcGain;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.event.EvtResultCouponBean;
import com.calnotor.omp.event.entity.order.OrderCopGainAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import com.calnotor.omp.event.intf.OrderSaveService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

public class CouponGainBase extends PromotionImpl
{
    ServiceSession ss;

    protected void findPayScopeGainRule(String calc_mode,OrderMainBean calc_order,CalcOutputBean output) throws Exception
    {
       //订单未配置支付构建规则
       if(this.getCalcConfig().getPaygain_ptype() == null || this.getCalcConfig().getPaygain_ptype().size() <= 0) return;
       
       if(isOrderBackOriginal(calc_order)) return;
           
       for(int i=0;i<calc_order.getSell_details().size();i++) {
           OrderSellDetailBean sellitem = calc_order.getSell_details().get(i);
           
           if(!isJoinPromotion(sellitem)) continue;
       
           List<EventCalcRule> itemrules = null;
           
           String policygroups = null;
            
           StringBuffer etypesb = new StringBuffer();
           
           if(isSpecialItem(calc_order,sellitem)) {
                policygroups = buildNormalRulePolicyGroup(true,calc_order,sellitem,null,etypesb);
                // Expects buildNormalRulePolicyGroup to return non-null here, because split is
                // called on its result.
                itemrules = doSearchSpecifiedItemPopRule(calc_mode,calc_order,sellitem,calc_order.getSell_payments(),output,etypesb.toString(),policygroups.split(","));
            }else {
                policygroups = buildNormalRulePolicyGroup(false,calc_order,sellitem,null,etypesb);
                // Non-special items always search the COUPONUSE and POINTUSE groups as well. A
                // leading comma is avoided when no normal group was built.
                policygroups = (StringUtils.isEmpty(policygroups) ? "":policygroups+",")+"COUPONUSE,POINTUSE";
                //查询品项可参与规则集合
                itemrules = doSearchAllItemPopRuleByExclude(calc_mode,calc_order,sellitem,calc_order.getSell_payments(),output,etypesb.toString(),policygroups.split(","));
            }
            
            if(itemrules != null && itemrules.size() > 0) {
                 List<EventCalcRule> rules = sellitem.getPop_rules();
                 if(rules == null)
                     sellitem.setPop_rules(itemrules);
                 else {
                     for(EventCalcRule r : itemrules) {
                         boolean exist = false;
                         for(int j=0;j<rules.size();j++) {
                             EventCalcRule rule = rules.get(j);
                             // Compares evt_id with ==. If it is a boxed Long, two equal values
                             // can still compare unequal, and the rule is added twice. A new rule
                             // is appended only when no existing rule on the item has the same
                             // evt_id.
                             if(rule.getItem().getEvt_id() == r.getItem().getEvt_id()) {
                                 exist = true;
                                 break;
                             }
                         }
                         if(!exist) {
                             rules.add(r);
                         }
                     }
                 }
             }
       }
    }
    
    protected OrderMainBean loadGainOrder(OrderMainBean order,String calc_mode,CalcOutputBean output)
            throws Exception
    {
        if (StringUtils.isEmpty(order.getBillno()))
        {
            throw new ServiceException("50004", "{0} [{1}] is empty",
                    new Object[]
                    {"", "billno"});
        }

        OrderSaveService orderdao = OrderSaveImpl.getInstance();

        OrderMainBean calc_order = orderdao.loadOrder(order.getEnt_id(), order.getBillno(),
                order.getMarket());
        
        // These modes only need the stored order. They skip the gain checks, the status changes
        // and the scene lock.
        if("SIMPLE".equalsIgnoreCase(calc_mode) || "LOAD".equalsIgnoreCase(calc_mode) || "CLEAN".equalsIgnoreCase(calc_mode)
        		|| "SEND".equalsIgnoreCase(calc_mode)) {
        	return calc_order;
        }

        if (!needCalcGain(calc_order))
        {
            throw new ServiceException("50000", "[{0}]订单无需计算返利!",
                    new Object[]
                    { order.getBillno() });
        }

        // Every mode except PRE runs the status checks and takes the per-order "GAIN" scene lock.
        // The catch below releases that lock on failure. On success the lock stays set and has to
        // be cleared by whoever finishes the calculation.
        if (!"PRE".equalsIgnoreCase(calc_mode))
        {
	        // 订单是否已返利
	        if( isOrderStatusNoGain(calc_order.getInvoice_status())) {
	        	//线下订单未支付时重新校验会员
        		if("OFFLINE".equals(calc_order.getConsumers_id())) {
        			if("N".equalsIgnoreCase(calc_order.getInvoice_status())  
        					&& !"INVALID".equalsIgnoreCase(order.getConsumers_id())) {
        				Map<String, Object> old_cons_data = calc_order.getConsumers_data();
        				String old_cons_type = calc_order.getConsumers_type();
        				// Re-checks the member on an unpaid OFFLINE order. Error codes 20000 and
        				// 10000 mark the order "E", and any other failure is ignored. The finally
        				// block always puts back the original consumer data and type and the
        				// "OFFLINE" id, whatever doSearchConsumer changed.
        				try {
        					calc_order.setConsumers_data(null);
        					calc_order.setConsumers_type(null);
        					doSearchConsumer(calc_order);
        				}catch(ServiceException ex) {
        					if("20000".equals(ex.getErrorCode()) || "10000".equals(ex.getErrorCode())) {
        						calc_order.setInvoice_status("E");
        					}
        				}catch(Exception e) {
        					
        				}finally {
        					calc_order.setConsumers_data(old_cons_data);
        					calc_order.setConsumers_type(old_cons_type);
        					calc_order.setConsumers_id("OFFLINE");
        				}
        			}
    				// On a validation error ("E"), or when the request says INVALID, the member id
    				// is moved into receive_person and the order goes on without a member.
    				if("E".equalsIgnoreCase(calc_order.getInvoice_status())) {
        				//会员信息验证错误
        				calc_order.setReceive_person(calc_order.getConsumers_id());
        				calc_order.setConsumers_id("");
        				calc_order.setConsumers_type("");
        			}else if("N".equalsIgnoreCase(calc_order.getInvoice_status())  
        					&& "INVALID".equalsIgnoreCase(order.getConsumers_id())) {
        				//订单退货老单返利无会员
        				calc_order.setReceive_person(calc_order.getConsumers_id());
        				calc_order.setConsumers_id("");
        				calc_order.setConsumers_type("");
        			}
        		}
        		// Clearing the request's consumer id sends loading down the path that uses the
        		// existing promotion details further below.
        		order.setConsumers_id(null);
	        }else {
	            if(isOrderBackOriginal(calc_order)) {
	                throw new ServiceException("50000", "[{0}]是指定小票退货单,不能重算返利!",new Object[]{ order.getBillno() });
	            }
	            
	            //查询订单是否有部分退货
	            List<OrderMainBean> backlist = orderdao.getOrderHistoryByOriginal(order.getEnt_id(),order.getBillno(),"4",order.getMarket());
	            if(backlist != null && backlist.size() > 0) {
	                throw new ServiceException("50000", "[{0}]订单已部分退货,不能重算返利!",new Object[]{ order.getBillno() });
	            }
	            if( !"CANCEL".equalsIgnoreCase(order.getConsumers_id())) {
		            //检查订单是否重复计算积分
	            	boolean exist = false;
		            for(OrderSellDetailBean sg : calc_order.getSell_details()) {
		            	List<OrderCopGainAllotBean> gains = sg.getCoupon_gains();
		            	if(gains == null) continue;
		            	for(OrderCopGainAllotBean gain : gains) {
			            	if("POINT".equalsIgnoreCase(calc_mode)) {
			            		if(!"01".equalsIgnoreCase(gain.getCoupon_group()) && !"04".equalsIgnoreCase(gain.getCoupon_group())) continue;
			            		exist = true;
			            	}else if("COUPON".equalsIgnoreCase(calc_mode)) {
			            		if(!"02".equalsIgnoreCase(gain.getCoupon_group())) continue;
			            		exist = true;
			            	}else {
			            		if(StringUtils.isEmpty(gain.getCoupon_group())) continue;
			            		exist = true;
			            	}
			            	break;
			            }
		            	if(exist) break;
		            }
		            if(exist) {
	            		if(!getCalcConfig().getRecalcjf()) {
	            			throw new ServiceException("50000", "[{0}]订单已计算返利,不能重复计算!",new Object[]{ order.getBillno() });
	            		}
		            }else {
		            	//记录原会员ID，并将状态改为R
		            	if(StringUtils.isEmpty(calc_order.getConsumers_id())) {
		            		calc_order.setReceive_person("");
		            	}else {
		            		// Keeps the old member as "id|type" so that a later CANCEL can put it
		            		// back. Status "R" marks an order that was recalculated.
		            		String old = calc_order.getConsumers_id()+"|"+calc_order.getConsumers_type();
		            		calc_order.setReceive_person(old);
		            	}
		            	if(!StringUtils.isEmpty(order.getConsumers_id())) {
		            		calc_order.setConsumers_id(order.getConsumers_id());
		            	}
		            	calc_order.setInvoice_status("R");
		            }
	            }else {
	            	if("R".equalsIgnoreCase(calc_order.getInvoice_status())) {
	            		//需要还原会员ID
	            		String old = calc_order.getReceive_person();
	            		if(StringUtils.isEmpty(old)) {
	            			calc_order.setConsumers_id("");
	                		calc_order.setConsumers_type("");
	            		}else {
	            			// Splits the "id|type" value saved above. A value with no "|" restores
	            			// only the id and leaves the type as it is.
	            			String[] ss = old.split("\\|");
	            			if(ss.length > 0) calc_order.setConsumers_id(ss[0]);
	            			if(ss.length > 1) calc_order.setConsumers_type(ss[1]);
	            		}
	            		calc_order.setReceive_person("");
	            	}
		            //设置订单返利状态为作废
		            calc_order.setInvoice_status("X");
	            }
	        }

	        // 检查订单是否收款完成
			if (PrecisionUtils.doubleCompare(calc_order.getRemain_pay(),0.0,2) > 0)
			{
				getLogger().info("Breakpoint2: "+JSON.toJSONString(calc_order));
			    throw new ServiceException("50000",
			            "[{0}]订单数据不完整,支付不足!",new Object[] {calc_order.getBillno() });
			}
			
			//定时计算不判断
        	if(!"QUARTZ".equalsIgnoreCase(calc_mode) && "N".equalsIgnoreCase(calc_order.getInvoice_status())) {
        		//查询是否有定时器在执行返利业务
            	Object flag = CacheUtils.getCacheUtils().getData("QUARTZ_RUN_EVENT");
    			// Only unpaid ("N") orders outside a QUARTZ run are blocked while the scheduled
    			// gain job flag is in the cache.
    			if(!StringUtils.isEmpty(flag)) {
    				throw new ServiceException("10000","定时返利进程执行中,请稍后查看返利!",new Object[0]);
    			}
        	}
            
            //检查是否有其它进程正在处理本订单
            Object flag = OrderSceneUtils.getOrderCurrentScene(calc_order.getBillno());
			// Refuses to run while any other scene is recorded for this bill, then claims the bill
			// as "GAIN". The check and the set are two separate calls, not one atomic step.
			if(!StringUtils.isEmpty(flag)){
				throw new ServiceException("10000","[{0}]订单已有[{1}]进程执行中,请稍后重试返券!", 
						new Object[] { calc_order.getBillno(),flag });
			}
			OrderSceneUtils.setOrderScene(calc_order.getBillno(),"GAIN");
        }

        try
        {
        	calc_order.setWork_no(order.getWork_no());
        	calc_order.setWork_billid(order.getWork_billid());
        	if(!StringUtils.isEmpty(order.getTerm_no())) {
        		calc_order.setTerm_no(order.getTerm_no());
        	}
        	if(!StringUtils.isEmpty(order.getTerm_operator())) {
        		calc_order.setTerm_operator(order.getTerm_operator());
        	}
        	
            // 订单获取消费者数据
        	if(StringUtils.isEmpty(order.getConsumers_id())) {
        		//按订单已有促销明细查找返利规则
        		for(OrderSellDetailBean sellitem : calc_order.getSell_details()) {
        			List<OrderSellPopBean> pops = sellitem.getPop_details();
			    	if( pops == null ) continue ;
			    	List<Long> poplist = new ArrayList<Long>();
					for( OrderSellPopBean pop : pops ) {
						if(!this.isGainEvent(pop.getPop_policy_group())) continue;
						if( "POINT".equalsIgnoreCase(calc_mode) && !"POINTGAIN".equalsIgnoreCase(pop.getPop_policy_group()) && !"POINTGAINBASE".equalsIgnoreCase(pop.getPop_policy_group())) continue;
						if( "COUPON".equalsIgnoreCase(calc_mode) && !"COUPONGAIN".equalsIgnoreCase(pop.getPop_policy_group())) continue;
						poplist.add(pop.getPop_seqno());
				    }
					// Items with no gain-group promotion for this mode keep whatever pop_rules
					// they already have.
					if(poplist == null || poplist.size() <= 0) continue;
	        		List<EventCalcRule> itemrules = doSearchItemPopRule(calc_order,sellitem,poplist,output);
	        		ruleSecondFilter(order,itemrules);
		        	sellitem.setPop_rules(itemrules);
        		}
        	}else if( "CANCEL".equalsIgnoreCase(order.getConsumers_id())) {
        		for(OrderSellDetailBean sg : calc_order.getSell_details()) {
        			List<OrderSellPopBean> pops = sg.getPop_details();
        			if( pops == null) continue;
        			// Removes this mode's gain promotions in place. The i-- makes up for the shift
        			// after each remove, so no element is skipped.
        			for(int i=0; i<pops.size(); i++) {
        				OrderSellPopBean pop = pops.get(i); 
        				if("POINT".equalsIgnoreCase(calc_mode) && ("POINTGAIN".equalsIgnoreCase(pop.getPop_policy_group()) || "POINTGAINBASE".equalsIgnoreCase(pop.getPop_policy_group()))) {
        					pops.remove(i);
        					i--;
        				}else if("COUPON".equalsIgnoreCase(calc_mode) && "COUPONGAIN".equalsIgnoreCase(pop.getPop_policy_group())) {
        					pops.remove(i);
        					i--;
        				}
        			}
        		}
        	}else {
        		 //查找消费者数据
	            Map<String, Object> cons_data = null;
	            try
	            {
	            	// The member from the request takes the place of the stored one before the
	            	// lookup. Any lookup failure becomes error 10000.
	            	calc_order.setConsumers_id(order.getConsumers_id());
	            	calc_order.setConsumers_type(order.getConsumers_type());
	            	calc_order.setConsumers_data(order.getConsumers_data());
	                cons_data = doSearchConsumer(calc_order);
	            }
	            catch (Exception ex)
	            {
	                throw new ServiceException("10000", "查找会员资料失败:{0}",
	                        new Object[]
	                        { ex.getMessage() });
	            }
	            calc_order.setConsumers_data(cons_data);
	            
	            String findmode = "RECALC";
	            List<EventCalcRule> itemrules = null;
	            for(OrderSellDetailBean sellitem : calc_order.getSell_details()) {
	            	if(!isJoinPromotion(sellitem)) continue;
	            	if(isSpecialItem(calc_order,sellitem)) {
				    	// In COUPON mode special items get null rules. In other modes they search
				    	// only POINTGAINBASE.
				    	if("COUPON".equalsIgnoreCase(calc_mode)) {
				    		itemrules = null;
				    	}else {
				    		itemrules = doSearchSpecifiedItemPopRule(findmode,calc_order,sellitem,calc_order.getSell_payments(),output,null,"POINTGAINBASE");
				    	}
				    }else {
				    	String[] group=null;
				    	if("COUPON".equalsIgnoreCase(calc_mode)) {
				    		group = new String[]{"COUPONGAIN"};
				    	}else if("POINT".equalsIgnoreCase(calc_mode)) {
				    		group = new String[]{"POINTGAINBASE","POINTGAIN"};
				    	}else {
				    		group = new String[]{"COUPONGAIN","POINTGAINBASE","POINTGAIN"};
				    	}
				    	itemrules = doSearchSpecifiedItemPopRule(findmode,calc_order,sellitem,calc_order.getSell_payments(),output,null,group);
				    }
	            	sellitem.setPop_rules(itemrules);
	            }
        	}
        }
        catch (Throwable ex)
        {
            getLogger().error(ex.getMessage(), ex);
            // The scene lock is released only in non-PRE modes, since PRE never takes it.
            if (!"PRE".equalsIgnoreCase(calc_mode))
            {
                OrderSceneUtils.clearOrderScene(calc_order.getBillno());
            }
            throw new ServiceException("50000",
                    "[{0}]订单载入计算规则失败:{1}", new Object[]
                    { calc_order.getBillno(), ex.getMessage() });
        }
        return calc_order;
    }

    public void checkOrderPointPrecision(OrderMainBean calc_order,CalcOutputBean calc_out) {
    	// Only applies when invoice_type is "1", and jfjdmode "0" turns it off entirely. Only
    	// gains with pay_type "01" and a cop_type starting with "JF" are counted.
    	if(!"1".equalsIgnoreCase(calc_order.getInvoice_type())) return;
    	if(calc_order.getGainslist() == null || calc_order.getGainslist().size() <= 0) return;
    	
    	String jfjdmode = getCalcConfig().getJfjdmodeForSale();
    	if("0".equalsIgnoreCase(jfjdmode))  return;
    	
    	double total = 0;
    	for(EventCalcGain gain : calc_order.getGainslist()) {
    		EvtResultCouponBean coprule = gain.getCoprule();
    		if( "01".equals(coprule.getPay_type()) && !StringUtils.isEmpty(coprule.getCop_type()) && coprule.getCop_type().startsWith("JF")){
    			total = PrecisionUtils.add(total,gain.getGainje());
    		}
    	}
    	if(total <= 0) return;

    	// Trims the summed JF points down to the precision set by jfjdmode. Example: total 12.37
    	// rounded to 12 leaves diff 0.37, and that 0.37 is removed from the gains. A diff under
    	// 0.01 is treated as zero and nothing changes.
    	double diff = PrecisionUtils.sub(total,CommonCalc.calcPrecision(jfjdmode,total));
    	if(PrecisionUtils.doubleCompare(diff,0.0,2) == 0) return;
    	
    	// Takes the excess from the JF gains in list order. Each gain gives up at most its own
    	// gainje, so no gain drops below zero. The loop stops once diff is used up.
    	for(EventCalcGain gain : calc_order.getGainslist()) {
    		if( !"01".equals(gain.getCoprule().getPay_type()) || StringUtils.isEmpty(gain.getCoprule().getCop_type()) || !gain.getCoprule().getCop_type().startsWith("JF")) continue;
    		double cur_diff = 0;
    		if(gain.getGainje() > diff) 
    			cur_diff = diff;
    		else 
    			cur_diff = gain.getGainje();
    		gain.setGainje(PrecisionUtils.sub(gain.getGainje(),cur_diff));
    		diff = PrecisionUtils.sub(diff,cur_diff);
    		// Takes the same cur_diff out of the per-item coupon_gains that match this gain's
    		// event id and coupon type, so the item allotments still add up to the reduced gain.
    		// An allotment can drop to 0.0, but never below.
    		for(OrderSellDetailBean sellitem : calc_order.getSell_details()) {
    			if(sellitem.getCoupon_gains() != null) {
    				for(int i=0;i<sellitem.getCoupon_gains().size();i++) {
    					// Calls equalsIgnoreCase on the allotment's coupon type, which must be
    					// non-null for every allotment whose event id matches.
    					if(sellitem.getCoupon_gains().get(i).getEvent_id() == gain.getCoprule().getEvt_id() && 
    						sellitem.getCoupon_gains().get(i).getCoupon_type().equalsIgnoreCase(gain.getCoprule().getCop_type())) {
    						if(sellitem.getCoupon_gains().get(i).getAmount() > cur_diff) {
    							sellitem.getCoupon_gains().get(i).setAmount(PrecisionUtils.sub(sellitem.getCoupon_gains().get(i).getAmount(),cur_diff));
    							cur_diff = 0;
    						}else {
    							cur_diff = PrecisionUtils.sub(cur_diff,sellitem.getCoupon_gains().get(i).getAmount());
    							sellitem.getCoupon_gains().get(i).setAmount(0.0);
    						}
    						if(cur_diff <= 0) break;
    					}
					}
    			}
    			if(cur_diff <= 0) break;
    		}
    		if(diff <= 0) break;
    	}
    }
    
}
