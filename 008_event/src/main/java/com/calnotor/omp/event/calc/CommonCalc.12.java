package com.calnotor.omp.event.calc;
import com.calnotor.ocp.common.component.BaseService;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.omp.event.component.PromotionImpl;
import com.calnotor.omp.event.entity.calc.CalcConfig;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.calc.EventCalcResult;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;
import com.calnotor.omp.event.entity.order.OrderCopUsesAllotBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.springframework.util.StringUtils;

/**
 * Base for promotion calculators: holds the rule, order, item group and result of the current
 * calculation; gift and coupon hooks default to "no gift" and are filled in by subclasses.
 */
public class CommonCalc extends BaseService implements PromotionObjectIntf {

    protected EventCalcRule rule = null;
    protected OrderMainBean order = null;

    protected EventCalcItemGroup calcitems = null;
    protected EventCalcResult popresult = null;

    CalcConfig calcConfig;

	/**
	 * Finds or creates the pop detail of this rule on one sell line. msg "EXIST_IGNORE" leaves an
	 * existing detail untouched; "MATCH_IGNORE" leaves it untouched only when its mode already
	 * agrees with ok. Both markers are cleared before msg is used as a description.
	 */
	public static OrderSellPopBean addSellPopDetail(EventCalcRule rule, boolean ok, OrderMainBean order, OrderSellDetailBean sell, double zke, double zkfd, String msg) {

		boolean exist_ignore = false;
		boolean match_ignore = false;
		if ("EXIST_IGNORE".equalsIgnoreCase(msg)) {
			exist_ignore = true;
			msg = null;
		} else if ("MATCH_IGNORE".equalsIgnoreCase(msg)) {
			match_ignore = true;
			msg = null;
		}
    	OrderSellPopBean pop = getSellPopDetail(rule, sell);
    	if (pop != null) {
			// Empty branch on purpose: the existing detail is kept as is. Under MATCH_IGNORE a
			// detail already "0" (applied) stays when ok, and one already "1" stays when not ok.
			if (exist_ignore || (match_ignore && 
					( (ok && "0".equals(pop.getPop_mode())) || (!ok && "1".equals(pop.getPop_mode()))))) {
			} else {
    			if (StringUtils.isEmpty(msg) && !StringUtils.isEmpty(getPromotionDescribe(rule))) {
	    			msg = "[" + getPromotionDescribe(rule) + "]";
    			}
		    // An excluded flag "X" is lifted only when the rule now applies; a failing rule keeps
		    // the exclusion.
		    if (ok && "X".equals(pop.getPop_flag())) {
		        // 从排除类型变为促销类型
		        pop.setPop_flag(null);
		    }
			pop.setPop_mode(ok ? "0" : "1");
	    	pop.setPop_describe(msg);
	    	pop.setDiscount_amount(PrecisionUtils.doubleConvert(zke));
	    	pop.setDiscount_share(PrecisionUtils.doubleConvert(zkfd,4));
            // The calc group is recorded only for an applied rule; a failed rule clears any
            // earlier selection.
            if (ok && !StringUtils.isEmpty(rule.getCalcgroupid()))
                pop.setPop_select(rule.getCalcgroupid());
            else
                pop.setPop_select(null);
            pop.setPop_yemsg(rule.getCalcyemsg());
            pop.setPop_policy_tag(rule.getPolicy().getPtag());
        }
    	} else {
    	    if (StringUtils.isEmpty(msg) && !StringUtils.isEmpty(getPromotionDescribe(rule))) {
    	        msg = "["+getPromotionDescribe(rule)+"]";
    	    }
    	    
            pop = new OrderSellPopBean();
            pop.setEnt_id(order.getEnt_id());
            pop.setPop_mode(ok ? "0" : "1");
            pop.setPop_describe(msg);
            pop.setPop_seqno(rule.getItem().getSeqno());
            pop.setPop_event_billid(rule.getEvent().getBillid());
            pop.setPop_event_billtype(rule.getEvent().getBilltype());
            pop.setPop_event_id(rule.getEvent().getEid());
            pop.setPop_event_type(rule.getEvent().getEtype());
            pop.setPop_event_scd(rule.getEvent().getEvt_scd());
            pop.setPop_event_scd_name(rule.getEvent().getEvt_scd_name());
            pop.setPop_policy_id(rule.getPolicy().getPid());
            pop.setPop_policy_type(rule.getPolicy().getPtype());
            pop.setPop_policy_group(rule.getPolicy().getPgroup());
            pop.setPop_policy_symbol(rule.getPolicy().getPsymbol());
            pop.setPop_policy_tag(rule.getPolicy().getPtag());
            pop.setPop_coupon_exclude(rule.getPolicy().getCstr1());
            pop.setPop_limit_overage(0.0);
            pop.setDiscount_amount(PrecisionUtils.doubleConvert(zke));
        	pop.setDiscount_share(PrecisionUtils.doubleConvert(zkfd,4));
        	pop.setSta_date(rule.getItem().getSta_date());
        	pop.setEnd_date(rule.getItem().getEnd_date());
        	pop.setRowno(sell.getRowno());
        	// format卡券分配memo
        	pop.setPop_memo(convertDetailPopMemo(sell, rule, order.getMarket(), rule.getItem().getPopmemo()));
            if (ok && !StringUtils.isEmpty(rule.getCalcgroupid()))
                pop.setPop_select(rule.getCalcgroupid());
            else
                pop.setPop_select(null);
            pop.setPop_yemsg(rule.getCalcyemsg());
            pop.setPop_event_level(getEventLevel(rule));
    	    // The detail list is created lazily, so a line with no promotions can carry null here.
    	    if ( sell.getPop_details() == null) sell.setPop_details(new ArrayList <OrderSellPopBean>());            
    	    List< OrderSellPopBean> pops =  sell.getPop_details();
    	    pops.add(pop);
    	    pop.setPop_policy_memo(rule.getPolicy().getMemo()); //促销内容填充

            // 积分兑换活动
            if ("POINTEXCH".equalsIgnoreCase(rule.getPolicy().getPgroup())) {
                pop.setFreight_amount(rule.getItem().getPophyj());//运费金额
                pop.setFreight_mode(rule.getItem().getPoplsj() + "," + rule.getItem().getPoppfj());
            }
        }

        // 如果是算内排除，pop_flag='G'
        if ("G".equalsIgnoreCase(rule.getItem().getJoinmode())) {
            pop.setPop_flag("G");
            pop.setPop_mode("1");
        }
    	return pop;
	}
	
	protected double getItemAllotPay(OrderSellDetailBean item) {
		return getItemAllotPay(item, false);
	}
	
	/**
	 * Amount on this line that the promotion does not count. With always false it is summed only
	 * when the policy's payexcpispop is set and not "0". Each coupon use is matched to one
	 * payment, by rownoid when both sides have one, else by pay row number. It counts only if that
	 * payment has flag "1" or is a gain payment, and only the first matching payment is checked.
	 */
	protected double getItemAllotPay(OrderSellDetailBean item, boolean always) {
		
		double je = 0;
		
		// 获取排除支付的金额
		if (always || (!StringUtils.isEmpty(rule.getPolicy().getPayexcpispop()) && !"0".equals(rule.getPolicy().getPayexcpispop()))) {
			List <OrderCopUsesAllotBean> uses= item.getCoupon_uses();
			if (uses != null) {
				for (OrderCopUsesAllotBean use : uses) {
					if (use.getAmount() > 0) {
						// 查找支付信息
						if (order.getSell_payments() != null) {
							for (OrderSellPayBean pay : order.getSell_payments()) {
								if (!StringUtils.isEmpty(pay.getRownoid()) && !StringUtils.isEmpty(use.getRownoid())) {
									if (use.getRownoid().equals(pay.getRownoid())) {
										if ("1".equals(pay.getFlag()) || PromotionImpl.isGainPayDetail(pay)) {
											je += use.getAmount();
											je = PrecisionUtils.doubleConvert(je);
										}
										break;
									}
								} else if (use.getPay_rowno() == pay.getRowno()) {
									if ("1".equals(pay.getFlag()) || PromotionImpl.isGainPayDetail(pay)) {
										je += use.getAmount();
										je = PrecisionUtils.doubleConvert(je);
									}
									break;
								}
							}
						}
					}
				}
			}
		}
		
		// 最高结算金额超限金额
		if (rule.getPolicy().getCalcmaxje() > 0) {
			double cjprice = 0;
			if (isPopZsz(rule))
				cjprice = PrecisionUtils.doubleConvert((item.getSale_amount() - je) / item.getQty());
			else
				cjprice = PrecisionUtils.doubleConvert((item.getList_amount() - je) / item.getQty());
			//最高结算金额>0 并且 成交金额>最高结算金额 
			if (PrecisionUtils.doubleCompare(cjprice, rule.getPolicy().getCalcmaxje(), 2) > 0) {
				double maxje = PrecisionUtils.doubleConvert((cjprice - rule.getPolicy().getCalcmaxje()) * item.getQty());
				je = PrecisionUtils.doubleConvert(je + maxje);
			}
		}
		
		return je;
	}
	
	/**
	 * 处理活动的赠品阶梯结果
	 */
	protected void doPopGiftResult () {
		// Each gift ladder hit is handed to the hook chosen by popmode: "2" for item gifts, "3"
		// for coupons. Any other mode produces nothing.
		for(int i=0;i<popresult.getGiftLadderCount();i++) {
			
			EvtPolicyLadderBean ladrule = popresult.getGiftLadderRule(i);
			int ladbs = popresult.getGiftLadderBs(i);
			
			boolean pop = false;
			
			if("2".equals(rule.getPolicy().getPopmode())) {// 赠品活动处理
				pop = doItemGift(ladrule, ladbs);
			} else if ("3".equals(rule.getPolicy().getPopmode())) {
				pop = doCouponGift(ladrule, ladbs);
			}
			
			if (pop) {
				calcitems.setExistpop(true);
				for (int j = 0; j < calcitems.getItemsCount(); j++) {
					OrderSellDetailBean sg = calcitems.getItemsSellBean(j);
					// MATCH_IGNORE keeps lines already marked as applied; the others are set to
					// applied with zero discount.
					addSellPopDetail(true, sg, 0, rule.getItem().getPoplsjzkfd(), "MATCH_IGNORE");
				}
			}
			
		}
	}
	
	/**
	 *  商品赠品处理，子类实现
	 * @param ladrule
	 * @return 是否产生赠品
	 */
	protected boolean doItemGift(EvtPolicyLadderBean ladrule,int ladbs) { return false; }
	
	/**
	 * 优惠券设置处理，子类实现
	 * @param ladrule
	 * @return 是否产生赠品
	 */
	protected boolean doCouponGift(EvtPolicyLadderBean ladrule,int ladbs) { return false; }
	
	/**
	 * 验证阶梯赠品匹配条件是否有效
	 * @param ladrule
	 * @return 默认0
	 */
	protected int matchLadderCondition(EvtPolicyLadderBean ladrule) { return 0; }
	
	
	/**
	 * 返回机会抽取结果
	 * @param ladders
	 */
	protected int getProbability(List<EvtPolicyLadderBean> ladders) {
		
		// This check never fires because size() is never negative. An empty list reaches the
		// padding step and yields a single no-win entry.
		if (ladders.size() < 0) return -1;
		
		List<GiftDraw> gifts = new ArrayList<GiftDraw>();
		double count = 0;
		
		for(int i=0;i<ladders.size();i++) {
			EvtPolicyLadderBean ladrule = ladders.get(i);
			double probability = 0;
			
			if(!StringUtils.isEmpty(ladrule.getCstr3())) {
				// cstr3 holds the ladder's probability as a decimal fraction. Ladders with an
				// empty cstr3 are skipped, so the draw positions can differ from the ladder
				// indexes.
				probability = Double.parseDouble(ladrule.getCstr3());
				gifts.add(new GiftDraw(i + 1, ladrule.getLid(), String.valueOf(i + 1),probability));
				count += probability;
			}
			
		}
		
		// 概率不足1时补一个未中奖项
		if(count < 1) {
			gifts.add(new GiftDraw(gifts.size() + 1,0L,String.valueOf(gifts.size() + 1), PrecisionUtils.doubleConvert(1 - count,2)));
		}
		
		// 转换参数列表
		List<Double> orignalRates = new ArrayList<>(gifts.size());
		for (GiftDraw gift : gifts) {
			double probability = gift.getProbability();
			// Negative probabilities are drawn as zero.
			if(probability<0)probability=0;
			orignalRates.add(probability);
		}
		
		return ProbabilityCalc.lottery(orignalRates);
	}
	
	/**
	 * When nnum2 is above zero, the amount is a random value between popje and nnum2 in either
	 * order, rounded. Otherwise popje is returned unchanged.
	 */
	protected double getProbabilityPopje(EvtPolicyLadderBean ladrule) {
		// 随机定义赠金
		if(PrecisionUtils.doubleCompare(ladrule.getNnum2(),0,2)>0) {
			
			double min = PrecisionUtils.doubleCompare(ladrule.getPopje(),ladrule.getNnum2(),4)>0?ladrule.getNnum2():ladrule.getPopje();
			double max = PrecisionUtils.doubleCompare(ladrule.getPopje(),ladrule.getNnum2(),4)>0?ladrule.getPopje():ladrule.getNnum2();
			
			double popje = min + (new Random().nextDouble() * (max - min));
			popje = PrecisionUtils.doubleConvert(popje);
			
			return popje;
		} else {
			return ladrule.getPopje();
		}
	}
	
	// 判断是否默认会员等级折扣促销
	protected boolean isCYVipzkPop(String etype) {
		// An etype counts as the default member-level discount when "<mana_unit>_<etype>" is in
		// the configured list. An empty or null list means no etype is treated that way.
		if (calcConfig.getVipzk_corpid_etype() != null && calcConfig.getVipzk_corpid_etype().size() > 0) {
			if (calcConfig.getVipzk_corpid_etype().contains(order.getMana_unit()+"_"+etype))
				return true;
		}
		return false;
	}
	
	/*
	 * 有会员且本活动为取优(3/5)时，取默认会员等级折扣金额，按数量分摊
	 */
	protected double getCYVipzkAmount(EventCalcRule rule, OrderSellDetailBean sg, double sl) {
		
	    double basezk = 0;
	    
		// 会员非默认会员等级活动
		if (!StringUtils.isEmpty(order.getConsumers_id()) && !isCYVipzkPop(rule.getEvent().getEtype())) {
			if ("3".equals(rule.getItem().getPoszsz()) || "5".equals(rule.getItem().getPoszsz())) {
				
				// 查找促销活动中默认会员的会员卡优惠
			    for (OrderSellPopBean pop : sg.getPop_details()) {
			    	if (PrecisionUtils.doubleCompare(pop.getDiscount_amount(), 0, 2) > 0 && isCYVipzkPop(pop.getPop_event_type())) {
			    		
			    		// 是否只有一个非默认会员等级的有效叠加/取优活动参与计算
			    	    int count = 0;
				    	for (EventCalcRule erule : sg.getPop_rules()) {
				    		if ("1".equals(erule.getItem().getPoszsz())
							|| "2".equals(erule.getItem().getPoszsz())
							|| "3".equals(erule.getItem().getPoszsz()) 
							|| "4".equals(erule.getItem().getPoszsz()) 
							|| "5".equals(erule.getItem().getPoszsz())) {
				    			
				    			// 过滤掉默认会员等级促销
				    			if (!isCYVipzkPop(erule.getEvent().getEtype())) {
				    				//判断是否是同个活动
				    			    count++;
				    			    // Counting stops at this event, so rules listed after it do
				    			    // not affect count.
				    			    if(rule.getEvent().getEid()==erule.getEvent().getEid()) {
				    			        break;
				    			    }
				    			}
				    		}
				    	}
				    	// 只有一个非默认会员等级活动参与计算
				    	if (count == 1) {
				    		basezk = pop.getDiscount_amount();
				    		break;
				    	}
			    	}
			    }
			    
			    // 计算分摊数
			    if (sl > 0) {
				    basezk = PrecisionUtils.doubleConvert(basezk / sg.getQty() * sl);
			    }
			}
		}
		
		return basezk;
	}
	
	/*
	 * 本活动为叠加(2)且非默认会员等级活动时，取消默认会员等级折扣
	 */
	protected void clearCYVipzkPop(EventCalcRule rule, OrderSellDetailBean sg) {
		
		// 先清理其余活动的折扣
	    if (calcConfig.getVipzk_corpid_etype() != null && calcConfig.getVipzk_corpid_etype().size() > 0
	    		&& "2".equals(rule.getItem().getPoszsz())) {
	    	// Only a non-default stacking rule (mode "2") cancels the default member discount, and
	    	// only the first one with a positive amount.
	    	if (isCYVipzkPop(rule.getEvent().getEtype())) return;
	    	
	    	List<OrderSellPopBean> pops = sg.getPop_details();
	    	if (pops != null) {
		    	for (OrderSellPopBean poprule : pops) {
			    	if (PrecisionUtils.doubleCompare(poprule.getDiscount_amount(), 0, 2) <= 0) {
			    		continue;
			    	}
			    	
					// 过滤会员默认等级促销
			    	if (!(isCYVipzkPop(poprule.getPop_event_type()))) {
                        continue;
                    }

			    	double zk = poprule.getDiscount_amount();
			    	
			    	if (PrecisionUtils.doubleCompare(zk, 0, 2) <= 0) continue;

			    	// 折扣金额、分摊数清零
			    	poprule.setDiscount_amount(0.0);
			    	poprule.setDiscount_share(0.0);
			    	poprule.setPop_qty(0.0);	//设置数量为0
			    	// 保留原活动描述
			    	poprule.setPop_describe("IGNORE=" + MessageSourceHelper.formatMessage("{0};[{1}]活动优先，本活动折扣被取消", new Object[]{poprule.getPop_describe(),rule.getEvent().getBillid()}));
	    			break;

		    	}
	    		// Totals are recounted even when nothing was cleared.
	    		sg.countDiscount();
	    	}
	    }
	}
	
	/*
	 * 非默认会员等级活动与默认会员等级折扣比较，按本活动模式(1/3/5)取消其中一方折扣
	 */
	protected void compareCYVipzk(EventCalcRule rule, OrderSellDetailBean sg, double zke, String msg) {
		
		// 整单比较
		if (calcConfig.getVipzk_corpid_etype() != null && calcConfig.getVipzk_corpid_etype().size() > 0) {
			String popmsg = null;
			List<OrderSellPopBean> pops = sg.getPop_details();
			
		    if (!(isCYVipzkPop(rule.getEvent().getEtype())) && pops != null) {
			    for (OrderSellPopBean poprule : pops) {
			    	double zk = poprule.getDiscount_amount();
			    	// 查找做默认会员优惠
			    	if (isCYVipzkPop(poprule.getPop_event_type()) && PrecisionUtils.doubleCompare(zk, 0, 2) > 0) {
		    			if ("1".equals(rule.getItem().getPoszsz())) {
			    			// 会员活动优先
					        popmsg = "IGNORE=" + MessageSourceHelper.formatMessage("[{0}]活动优先，本活动折扣被取消", new Object[]{poprule.getPop_event_billid()});
			    			break;
			    		}
			    		// 取优
		    			else if ("3".equals(rule.getItem().getPoszsz())) {
		    				if (PrecisionUtils.doubleCompare(zke, zk, 2) >= 0) {
		    					poprule.setDiscount_amount(0.0);
					    		poprule.setDiscount_share(0.0);
		    					poprule.setPop_qty(0.0);	//设置数量为0
					    		poprule.setPop_describe("IGNORE=" + MessageSourceHelper.formatMessage("{0};[{1}]活动与本活动比低，本活动折扣被取消", new Object[]{poprule.getPop_describe(),rule.getEvent().getBillid()}));
					    	} else {
					    		popmsg = "IGNORE=" + MessageSourceHelper.formatMessage("[{0}]活动与本活动比低，本活动折扣被取消", new Object[]{poprule.getPop_event_billid()});
					    	}
				    		break;
		    			}
		    			// 取高
		    			else if ("5".equals(rule.getItem().getPoszsz())) {
		    				if (PrecisionUtils.doubleCompare(zke, zk, 2) <= 0) {
		    					poprule.setDiscount_amount(0.0);
					    		poprule.setDiscount_share(0.0);
		    					poprule.setPop_qty(0.0);	//设置数量为0
					    		poprule.setPop_describe("IGNORE=" + MessageSourceHelper.formatMessage("{0};[{1}]活动与本活动比高，本活动折扣被取消", new Object[]{poprule.getPop_describe(),rule.getEvent().getBillid()}));
					    	} else {
					    		popmsg = "IGNORE=" + MessageSourceHelper.formatMessage("[{0}]活动与本活动比高，本活动折扣被取消", new Object[]{poprule.getPop_event_billid()});
					    	}
		    				break;
		    			}
			    	}
			    }
			}
			
		    if (!StringUtils.isEmpty(popmsg)) {
		    	if (StringUtils.isEmpty(msg)) {
		    		msg = MessageSourceHelper.formatMessage("{0};{1}", new Object[]{"["+getPromotionDescribe(rule)+"]", popmsg});
		    	} else {
		    		msg = MessageSourceHelper.formatMessage("{0};{1}", new Object[]{msg, popmsg});
		    	}
		    	addSellPopDetail(true, sg, 0, rule.getItem().getPoplsjzkfd(), msg);
		    }
		}
	}

	// 计算时展开标识
    public static boolean isQtyrecalc(String itemflag_qtyrecalc, String etype, String ptype) {
	    if (StringUtils.isEmpty(itemflag_qtyrecalc) || StringUtils.isEmpty(etype) || StringUtils.isEmpty(ptype))
            return false;

        if (etype.indexOf("_") > 0)
            etype = etype.split("_")[0];

	    //校验dicts参数配置规则示例:01=P10000367|MKTGROUP_01
        String[] sss = itemflag_qtyrecalc.split(",");
        for (int m = 0; m < sss.length; m++) {
	        String[] ss = sss[m].split("=");
	        String[] inc = ss[1].split("\\|");

            for (int n = 0; n < inc.length; n++) {
                if (!StringUtils.isEmpty(inc[n])) {
                    if ("P".equalsIgnoreCase(inc[n].substring(0, 1))) {
                        if (ptype.equals(inc[n].substring(1)))
                            return true;
                    } else {
                        if (etype.equals(inc[n]))
                            return true;
                    }
                }
            }
        }
        return false;
    }

}
