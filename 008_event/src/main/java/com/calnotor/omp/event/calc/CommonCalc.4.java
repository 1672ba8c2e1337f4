package com.calnotor.omp.event.calc;
import com.calnotor.ocp.common.component.BaseService;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.event.component.PromotionImpl;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputExceptPayBean;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.event.EvtResultCouponBean;
import com.calnotor.omp.event.entity.event.EvtScopeItemBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

public class CommonCalc extends BaseService implements PromotionObjectIntf {
	protected EventCalcRule rule;
	protected OrderMainBean order;
	protected CalcOutputBean calc_out;
	
	//执行规则计算逻辑，计算商品的成交量、成交额、可参与积分的商品金额等
	protected void calcMoreOrderTotal(OrderSellDetailBean item, EventCalcItemGroup calcitemgroup) {
		
		// The accumulators are reset on every call, so the results describe only this call's
		// query.
		calcitemgroup.setLjcxje(0);
		calcitemgroup.setLjcxsl(0);
		calcitemgroup.setLjpopje(0);
		
		FMybatisTemplate storage = null;
		try {
			storage = getOrderStorage(FMybatisTemplate.class);
			SqlSessionTemplate db = storage.getSqlSessionTemplate();
			
			//mybatis参数统一整理
			HashMapCase<String, Object> map = new HashMapCase<String, Object>();
			map.put("ent_id", order.getEnt_id());
			map.put("mana_unit", item.getMana_unit());
			map.put("consumers_id", order.getConsumers_id());
			map.put("invoice_type", order.getInvoice_type());
			map.put("evt_scd", rule.getEvent().getEvt_scd());
			map.put("event_type", rule.getEvent().getEtype());
			map.put("event_level", getEventLevel(rule)); //根据规则计算
			map.put("policy_id", rule.getPolicy().getPid());
			map.put("policy_type", rule.getPolicy().getPtype());
			
			//积分赠送规则加上标记
			 if("POINTGAIN".equalsIgnoreCase(rule.getPolicy().getPgroup())) {
				 map.put("pointgain", rule.getPolicy().getPgroup());
			}
			
			//日累积
			if("2".equals(rule.getPolicy().getSummode())) {
				try {
					SimpleDateFormat datefmt = new SimpleDateFormat("yyyy-MM-dd");
					Calendar c = Calendar.getInstance();
					
					// Formatting and then parsing the date cuts the sale time back to midnight.
					// The window runs from that day up to the next day. If parsing fails, the date
					// range is left out of the query.
					c.setTime(datefmt.parse(datefmt.format(order.getSale_date())));
					map.put("start_date", c.getTime());
					c.add(Calendar.DATE, 1);
					map.put("end_date", c.getTime());
				} catch(Exception e) {
					
				}
			}
			
			//限定了某些小票
			if(!StringUtils.isEmpty(order.getBillno()) && !"0".equals(order.getBillno())) {
				map.put("billno", order.getBillno());
			}
			
			//查询累计促销前消费
			List<Map<String, Object>> lists = db.selectList
					(FMybatisTemplate.makeFullSqlStatement("event.calc", "select_MoreOrderTotalDetail"), map);
			
            // If there are no earlier sales, nothing is queried further and the accumulators stay
            // at 0. ljgains is then left unchanged.
            if(lists != null && lists.size() > 0) {
            	
            	//查询累计用券
            	List<Map<String, Object>> uses = db.selectList
    					(FMybatisTemplate.makeFullSqlStatement("event.calc", "select_MoreOrderTotalUseCoupon"), map);
            	
            	//取出排除付款，根据规则的定义条件动态取值
            	List<CalcOutputExceptPayBean> excpays = doPayExcp(rule);
            	
            	//查询累计积分赠券
            	if(PromotionImpl.isGainEvent(rule.getPolicy().getPgroup())) {
            		List<Map<String, Object>> gains = db.selectList
        					(FMybatisTemplate.makeFullSqlStatement("event.calc", "select_MoreOrderTotalGainCoupon"), map);
            		
            		calcitemgroup.setLjgains(gains);
            	}
            	
            	//收集原始小票号
            	List<String> bills = new ArrayList<String>();
            	for(Map<String, Object> mp : lists) {
            		String billno = mp.get("billno").toString();
            		if(!bills.contains(billno)) {
            			bills.add(billno);
            		}
            	}
            	
            	//查询退货
            	Criteria criteria = Criteria.where("ent_id").is(order.getEnt_id())
        				.and("original_billno").in(bills);
            	
            	Query query = new Query(criteria);
            	List<Map<String, Object>> backs = storage.select(query, 
            			AbstractEntityBean.fetchAnnotationTableName(OrderSellDetailBean.class));
            	
            	
            	//查询退货赠款
        		List<Map<String, Object>> back_gains = null;
            	if(backs != null && backs.size() > 0) {
            		
            		bills = new ArrayList<String>();
            		for(Map<String, Object> mp : backs) {
                		String billno = mp.get("billno").toString();
                		if(bills.contains(billno)) continue;
                		bills.add(billno);
                	}
            		
            		if(bills.size() > 0) {
            			criteria = Criteria.where("ent_id").is(order.getEnt_id())
                				.and("billno").in(bills);
                		// flag "3" selects the payment rows that record gains on the return bills.
                		criteria = criteria.and("flag").is("3");
                		query = new Query(criteria);
                		back_gains = storage.select(query, 
                    			AbstractEntityBean.fetchAnnotationTableName(OrderSellPayBean.class));
            		}
                	
                	//退货赠送扣积分和赠送优惠券
                	if(back_gains != null && back_gains.size() > 0) {
                		
                		List<EvtResultCouponBean> result = EventRuleUtils.getRuleUtils().loadResultCoupon(
        						rule.getEvent().getEnt_id(), rule.getEvent().getEid(), rule.getPolicy().getPid());
        				
                		for(int i = 0 ; i < back_gains.size(); i ++) {
                			Map<String, Object> backmp = back_gains.get(i);
                			
                			String paytype = backmp.get("paytype").toString();
                			String coptype = (String) backmp.get("coptype");
                			String copgroup = (String) backmp.get("coupon_group");
                			
                			if(!"FQKH".equalsIgnoreCase(paytype) && !"JFKH".equalsIgnoreCase(paytype)) {
                				// Removing inside an index loop needs i-- so the next element,
                				// which shifts into slot i, is not skipped.
                				back_gains.remove(i); i --;
                				continue;
                			}
                			
                			if(StringUtils.isEmpty(coptype) || StringUtils.isEmpty(copgroup)) {
                				back_gains.remove(i); i --;
                				continue;
                			}
                			
                			//查找规则返券定义
                			boolean exist = false;
            				if(result != null && result.size() > 0) {
            					for(EvtResultCouponBean r : result) {
                					if(!copgroup.equalsIgnoreCase(r.getPay_type())) continue;
                					if(!coptype.equalsIgnoreCase(r.getCop_type())) continue;
                					
                					// A return gain counts if its coupon policy equals the rule's
                					// policy, or if it is recorded as "0", which matches any
                					// policy.
                					if(String.valueOf(r.getPolicy_id()).equals(String.valueOf(backmp.get("coupon_policy_id")))
                							|| "0".equals(String.valueOf(backmp.get("coupon_policy_id")))) {
                						exist = true;
                						break;
                					}
                				}
            				}
            				
            				if(!exist) {
            					back_gains.remove(i); i --;
                				continue;
            				}
            				
                		}
                	}
            	}
            	
            	ArrayList<String> valid = new ArrayList<String>();
            	String lastitemkey = null;
            	
            	//逐个累加计算结果
            	for(Map<String, Object> mp : lists) {
            		OrderSellDetailBean sg = (OrderSellDetailBean) storage.toJavaObject(mp, OrderSellDetailBean.class);
            		
            		String billno = mp.get("billno").toString();
            		int rowno = Integer.parseInt(mp.get("rowno").toString());
            		
            		//跳过重复的商品行
            		if(lastitemkey != null && lastitemkey.equals(billno + "_" + rowno)) continue;
            		lastitemkey = billno + "_" + rowno;
            		
            		//如果商品已经做过一次同促销的等级折扣，则不能参加累积
            		if(1 >= rule.getItem().getLevelzkl() && rule.getItem().getLevelzkl() > 0) {
            			// A line whose total_discount is already above list_amount × (1 −
            			// levelzkl), compared to 2 decimals, already carries this level discount
            			// and is left out. Example: with levelzkl 0.9 and list_amount 100, a
            			// discount above 10.00 skips the line.
            			if(PrecisionUtils.doubleCompare(sg.getTotal_discount(), sg.getList_amount() * (1.0 - rule.getItem().getLevelzkl()), 2) > 0)
            				continue;
            		}
            		
            		//匹配条件
            		OrderSellDetailBean factitem = item;
            		if(!matchSumFlag(factitem, sg, null))
            			continue;
            		
            		valid.add(billno + "|" + rowno);
            		
            		double allot = 0.0;
            		//累计排除付款方式对应的用券金额
                    if(uses != null && uses.size() > 0 && excpays != null && excpays.size() > 0) {
                    	String lastbillno = null;
                    	
                    	//已经按小票排序
                    	for(Map<String, Object> m : uses) {
                    		// uses must be sorted by billno. Once a bill has been seen and a
                    		// different billno appears, the scan stops, so an unsorted list would
                    		// miss coupon rows.
                    		if(lastbillno != null && !lastbillno.equals(m.get("billno"))) {
            					//break统计结束
                    			break;
            				}
            				if(!billno.equals(m.get("billno"))) continue;
            				
            				lastbillno = (String) m.get("billno");
            				if(rowno != Integer.parseInt(m.get("rowno").toString())) continue;
            				
            				String paycode = (String) m.get("pay_code");
            				String coptype = (String) m.get("coupon_type");
            				
            				for(CalcOutputExceptPayBean exp : excpays) {
	            				// The first exclusion whose pay code and coupon type both match
	            				// adds the amount once. An empty coupon type on the exclusion
	            				// matches any coupon type.
	            				if(exp.getPaycode().equalsIgnoreCase(paycode)) {
	            					//数据库中记录没有编码时表示都匹配，如果数据库中有记录，则必须确保编码一样才相加
	            					if(StringUtils.isEmpty(exp.getCoptype()) 
	            									|| (!StringUtils.isEmpty(exp.getCoptype()) 
	            													&& exp.getCoptype().equalsIgnoreCase(coptype))) {
	            						allot = PrecisionUtils.doubleConvert(allot + Double.parseDouble(m.get("amount").toString()));
	            						break;
	            					}
	            				}
            				}
            			}
                    }
            		
            		//统计退货数量，累计时扣除退货的金额和数量
                    double backqty = 0.0;
            		if(backs != null && backs.size() > 0) {
            			String lastbackkey = null;
            			for(Map<String, Object> backmp : backs) {
            				//退货销售记录
            				if(StringUtils.isEmpty(backmp.get("original_billno")) ||
            						StringUtils.isEmpty(backmp.get("original_rowno")))
            					continue;
            				
            				String backbillno = backmp.get("billno").toString();
                    		int backrowno = Integer.parseInt(backmp.get("rowno").toString());
                    		
                    		//跳过重复的退货行
                    		if(lastbackkey != null && lastbackkey.equals(backbillno + "_" + backrowno)) continue;
                    		lastbackkey = backbillno + "_" + backrowno;
            				
            				String oribillno = (String) backmp.get("original_billno");
            				int orirowno = Integer.parseInt(backmp.get("original_rowno").toString());
            				
            				if(billno.equalsIgnoreCase(oribillno) && rowno == orirowno) {
            					backqty = PrecisionUtils.doubleConvert(backqty + Double.parseDouble(backmp.get("qty").toString()));
            				}
            			}
            			
            			// The returned quantity is capped at the sold quantity, so the
            			// proportional deductions below can at most bring a line to zero.
            			backqty = backqty > sg.getQty() ? sg.getQty() : backqty;
            		}
            		
            		//累计促销前后的订单金额
            		double f = 0.0;
            		if(isPopZsz(rule)) {
            			//特价商品，以成交金额为准
            			f = PrecisionUtils.doubleConvert(sg.getSale_amount() - allot);
            			//减去退货后
            			if(backqty > 0) {
            				// Returns are deducted in proportion to quantity. Example: f 90, qty
            				// 3, backqty 1 gives 90 − 30 = 60.
            				f = PrecisionUtils.doubleConvert(f - f / sg.getQty() * backqty);
            			}
            			f = PrecisionUtils.doubleConvert(calcitemgroup.getLjcxje() + f, 2);
            		} else {
            			//普通商品，以原价金额为准，退货扣减
            			f = PrecisionUtils.doubleConvert(sg.getList_amount() - allot);
            			if(backqty > 0) {
            				f = PrecisionUtils.doubleConvert(f - f / sg.getQty() * backqty);
            			}
            			f = PrecisionUtils.doubleConvert(calcitemgroup.getLjcxje() + f, 2);
            		}
            		calcitemgroup.setLjcxje(f);
            		
            		//累计用券后成交数量
            		f = PrecisionUtils.doubleConvert(calcitemgroup.getLjcxsl() + (sg.getQty() - backqty), 4);
            		calcitemgroup.setLjcxsl(f);
            		
            		//可参与积分的金额累计，如果有退货，则要扣除相应退货的可参与积分降低后的金额
            		f = Double.parseDouble(sg.getTermpopvip());
            		if(backqty > 0) {
            			f = PrecisionUtils.doubleConvert(f - f / sg.getQty() * backqty);
            		}
            		
            		f = PrecisionUtils.doubleConvert(calcitemgroup.getLjpopje() + f, 2);
            		calcitemgroup.setLjpopje(f);
            	}
            	
            	//如果类型是返券定义，则需要对返券集合进行累加
            	if(calcitemgroup.getLjgains() != null) {
            		
            		//校验valid
            		for(int i = 0; i < calcitemgroup.getLjgains().size(); i++) {
                		Map<String, Object> mp = calcitemgroup.getLjgains().get(i);
                		
                		String billno = mp.get("billno").toString();
                		int rowno = Integer.parseInt(mp.get("rowno").toString());
                		
                		boolean exist = false;
                		for(String key : valid) {
                			String[] ss = key.split("\\|");
                			if(billno.equals(ss[0]) && rowno == Integer.parseInt(ss[1])) {
                				exist = true;
                				break;
                			}
                		}
                		
                		if(!exist) {
                			calcitemgroup.getLjgains().remove(i); i--;
                			continue;
                		}
                	}
            		
            		//累积赠券校验与退货赠款相匹配
                	if(order.getGainsmany_back() == null) {
                		order.setGainsmany_back(new HashMap<>());
                	} 
                	
                	if(order.getGainsmany() == null) {
                		order.setGainsmany(new HashMap<>());
                	}
                	
                	//退货赠款和积分用掉的不应该再赠送
                	if(back_gains != null && back_gains.size() > 0) {
                		
                		List<String> list = new ArrayList<String>();
                		for(Map<String, Object> backmp : back_gains) {
                			String coptype = (String) backmp.get("coptype");
                			String copgroup = (String) backmp.get("coupon_group");
                			String copkey = (String) backmp.get("billno") + "-" + copgroup + "-" + coptype;
                			
                			//已经处理过的，不要处理
                			if(order.getGainsmany_back().containsKey(copkey)) {
                				for(Map<String, Object> mp : calcitemgroup.getLjgains()) {
    	                			if(copgroup.equals(mp.get("coupon_group")) && coptype.equals(mp.get("coupon_type")))
    	                				mp.put("amount", 0);
    	                		}
                				continue;
                			}
                				
                			if(!list.contains(copkey)) {
                				list.add(copkey);
                			} 
                			
                			// The return gain amount is taken as a positive value and used up
                			// against gains of the same group and type in list order, until it
                			// reaches zero.
                			double zje = Math.abs(Double.parseDouble(backmp.get("amount").toString()));
                			for(Map<String, Object> mp : calcitemgroup.getLjgains()) {
	                			if(zje <= 0) break; //无需走到下一个扣除
	                			if(copgroup.equals(mp.get("coupon_group")) && coptype.equals(mp.get("coupon_type"))) {
	                				
	                				double je = Double.parseDouble(mp.get("amount").toString());
	                				if(je <= 0)
	                					continue;
	                				
	                				if(PrecisionUtils.doubleCompare(zje, je, 2) >= 0) {
	                					zje = PrecisionUtils.doubleConvert(zje - je);
	                					mp.put("amount", 0);
	                				} else {
	                					mp.put("amount", PrecisionUtils.doubleConvert(je - zje));
	                					zje = 0;
	                				}
	                			}
	                		}
                			
                			//记录成负数
                			if(zje > 0) {
                				String key = copgroup + "-" + coptype;
                				double je = 0.0;
                				if(order.getGainsmany().containsKey(key)) {
                					je = (Double) order.getGainsmany().get(key);
                				}
                				je = PrecisionUtils.doubleConvert(je + (0.0 - zje));
                				
                				order.getGainsmany().put(key, je);
                			}
                			
                		}
                		
                		// Keys are marked as processed only after the whole loop, so the
                		// containsKey check above applies to later calls and not to rows within
                		// this call.
                		for(String key : list) {
                			order.getGainsmany_back().put(key, 1.0);
                		}
                	}
                	
            		//按券组和券类型累加返券金额
            		for(Map<String, Object> mp : calcitemgroup.getLjgains()) {
            			// Point gains from the base point rule are not added to the coupon totals.
            			if("POINTGAINBASE".equals(mp.get("pop_policy_group"))) {
            				continue; //积分规则赠积分不算在这里
            			}
            			
            			String key = mp.get("coupon_group") + "-" + mp.get("coupon_type");
            			double je = 0.0;
            			if(order.getGainsmany().containsKey(key)) {
            				je = (Double) order.getGainsmany().get(key);
            			}
            			je = PrecisionUtils.doubleConvert(je + Double.parseDouble(mp.get("amount").toString()));
            			
            			order.getGainsmany().put(key, je);
            		}
            	}
            	
            }
		} finally {
			if(storage != null) {
				// The storage comes from getOrderStorage and is always released here, even when a
				// query or a parse throws.
				storage.destroy();
			}
		}
	}
	
	
	
	
	//查询为item的组
	protected List<EvtScopeItemBean> queryItemScopGroup(EvtScopeItemBean item, int group) {
		long eid = item.getEvt_id();
		long pid = item.getPolicy_id();
		String relation = item.getRelation();
		
		//分组
		List<EvtScopeItemBean> scopegroup = EventRuleUtils.getRuleUtils().loadItemScopeGroup
				(item.getEnt_id(), eid, pid, relation, group);
		
		//如果限定了优惠码，则不考虑YHM的商品，取出
		String yhm = item.getCstr1();
		// When a promotion code is set in cstr1, scope entries with unit_code YHM are removed from
		// the group.
		if(!StringUtils.isEmpty(yhm) && scopegroup != null) {
			for(int i = 0; i < scopegroup.size(); i++) {
				EvtScopeItemBean itm = scopegroup.get(i);
				if("YHM".equalsIgnoreCase(itm.getUnit_code())) {
					scopegroup.remove(i); i --;
				}
			}
		}
		
		return scopegroup;
	}
	
	
	
	//返回商品sg在计算组中的插入位置
	protected int sortCalcItemGroup(OrderSellDetailBean sg, List<EventCalcRule> rules, EventCalcItemGroup calcitemgroup) {
		int n = 0;
		
		//非用户确认、非赠送场景，按单价降序排列
		if(!"USERULE".equalsIgnoreCase(calc_out.getCalc_scene())
				&& !"GAIN".equalsIgnoreCase(calc_out.getCalc_scene())
				 && !"PAYGAIN".equalsIgnoreCase(rule.getPolicy().getPgroup())
				  && !"POINTGAINBASE".equalsIgnoreCase(rule.getPolicy().getPgroup())) {
			for(; n < calcitemgroup.getItemsCount(); n++) {
				OrderSellDetailBean rg = calcitemgroup.getItemsSellBean(n);
				double sgcxje = 0.0;
				double rgcxje = 0.0;
				
				//特价以成交金额计算单价，否则以原价金额计算单价
				if(isPopZsz(rule)) {
					// A quantity of 0 divides to Infinity or NaN.
					sgcxje = PrecisionUtils.doubleConvert(sg.getSale_amount() / sg.getQty());
					rgcxje = PrecisionUtils.doubleConvert(rg.getSale_amount() / rg.getQty());
				} else {
					sgcxje = PrecisionUtils.doubleConvert(sg.getList_amount() / sg.getQty());
					rgcxje = PrecisionUtils.doubleConvert(rg.getList_amount() / rg.getQty());
				}
				
				//比较单价，如果同等单价，则先进先出，ROWNO小者排前面
				if(PrecisionUtils.doubleCompare(sgcxje, rgcxje, 2) > 0
						|| (PrecisionUtils.doubleCompare(sgcxje, rgcxje, 2) == 0
										&& sg.getRowno() < rg.getRowno())) {
					return n;
				}
			}
			return n;
		}
		
		//赠送场景，取返券规则N1或积分规则倍率的最大值作为优先级
		double sgpri = -1.0;
		for(int k = 0; k < rules.size(); k++) {
			EventCalcRule sggain = rules.get(k);
			if("COUPONGAIN".equalsIgnoreCase(sggain.getPolicy().getPgroup())) {
				if(sggain.getPolicy().getNnum1() > sgpri) {
					sgpri = sggain.getPolicy().getNnum1();
				}
			} else if("POINTGAINBASE".equalsIgnoreCase(sggain.getPolicy().getPgroup())
					&& sggain.getItem().getPoplsj() > sgpri) {
				sgpri = sggain.getItem().getPoplsj();
			}
		}
		
		for(; n < calcitemgroup.getItemsCount(); n++) {
			OrderSellDetailBean rg = calcitemgroup.getItemsSellBean(n);
			List<EventCalcRule> rgrules = rg.getPop_rules();
			double rgpri = -1.0;
			for(int k = 0; k < rgrules.size(); k++) {
				EventCalcRule rggain = rgrules.get(k);
				if("COUPONGAIN".equalsIgnoreCase(rggain.getPolicy().getPgroup())) {
					if(rggain.getPolicy().getNnum1() > rgpri) {
						rgpri = rggain.getPolicy().getNnum1();
					}
				} else if("POINTGAINBASE".equalsIgnoreCase(rggain.getPolicy().getPgroup())
						&& rggain.getItem().getPoplsj() > rgpri) {
					rgpri = rggain.getItem().getPoplsj();
				}
			}
			
			// sg is placed before the first item with a higher priority, so among equal priorities
			// the earlier items stay first.
			if(sgpri < rgpri) {
				break;
			}
		}
		return n;
	}
}
