package com.calnotor.omp.event.calc;
import com.calnotor.ocp.common.component.BaseService;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.omp.event.component.PromotionImpl;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputExceptPayBean;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.calc.EventCalcResult;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;
import com.calnotor.omp.event.entity.event.EvtScopeItemBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.util.StringUtils;

public class CommonCalc extends BaseService implements PromotionObjectIntf {

    // 当前calc处理的单据促销规则
    protected EventCalcRule rule;
    // 当前calc处理的单据
    protected OrderMainBean order;
    // 当前calc促销过程返回的信息
    protected CalcOutputBean calc_out;
    // 辅助计算的 按行拆分
    protected EventCalcItemGroup calcitems;
    protected EventCalcResult popresult;

    protected boolean doPopMoneyResult() {
        // Mode Z adds a zero-amount entry with the item's retail-price discount basis to every row
        // and marks the group as having a promotion.
        if ("Z".equalsIgnoreCase(rule.getPolicy().getPopmode())) {
            for (int i = 0; i < calcitems.getItemsCount(); i++) {
                OrderSellDetailBean sell = calcitems.getItemsSellBean(i);
                calcitems.setExistpop(true);
                addSellPopDetail(sell, 0, rule.getItem().getPoplsjzkfd());
            }
        }
        // 逐行单品优惠
        else if ("0".equals(rule.getPolicy().getPopmode())) {
            String limitkey = String.valueOf(rule.getItem().getSeqno());

            // 剩余限量次数判定
            double cs = calcRemainderPromotionLimit(null, "CS", limitkey);
			// When remaining uses round to 0 at 2 decimals the event is rejected, and the result
			// keeps whatever earlier calculations set.
			if (PrecisionUtils.doubleCompare(cs, 0, 2) == 0) {
				calc_out.addPopLose("活动[{0}]的商品剩余限量次数为0", rule.getEvent().getEid());
				return calcitems.isExistpop();
			}

            // 先判断最大值
            double maxsl = -1;
            if (rule.getItem().getPopmax() > 0) {
                maxsl = rule.getItem().getPopmax();
            }
            double lmtsl = calcRemainderPromotionLimit(null, "SL", limitkey);
            if (lmtsl >= 0) {
                if (maxsl >= 0) {
                    maxsl = Math.min(maxsl, lmtsl);
                } else {
                    maxsl = lmtsl;
                }
            }

            // From here on lmtsl holds the combined cap, or -1 when neither the item maximum nor
            // the remaining limit applies; the overage set further down relies on this value.
            lmtsl = maxsl;

            String popmsg = null;
            // 有限量时提示剩余件数
            if (lmtsl >= 0) {
                popmsg = MessageSourceHelper.formatMessage("[{0}]活动的促销限量剩余[{1}]件", new Object[]{getPromotionDescribe(rule), lmtsl});
            }

            // 指定了优惠码且不打会员折扣时，按优惠码的剩余限用张数限量
            if (!StringUtils.isEmpty(rule.getItem().getCstr1())
                    && rule.getItem().getPophyjzkfd() < 0) {
				// The coupon count replaces lmtsl outright, so the limit message built above still
				// shows the earlier remaining quantity.
				lmtsl = getYHMCount(rule.getItem().getCstr1());
				if (maxsl >= 0) {
					maxsl = Math.min(maxsl, lmtsl);
				} else {
					maxsl = lmtsl;
				}
            }

            // 扣除同类型同级别其他活动已优惠的数量
   			if (isLimitFindNextRule()) {
   				for (int i = 0; i < calcitems.getItemsCount(); i++) {
					OrderSellDetailBean sell = calcitems.getItemsSellBean(i);
					List<OrderSellPopBean> pops = sell.getPop_details();
					if (pops == null) {
						continue;
					}
					
					double pop_qty = 0D;
					for (OrderSellPopBean pop : pops) {
						if (StringUtils.isEmpty(pop.getPop_event_type())) {
							continue;
						}
	
						if (pop.getPop_event_id() != rule.getEvent().getEid()
								&& pop.getPop_event_type().equalsIgnoreCase(rule.getEvent().getEtype())
								&& pop.getPop_event_level() == rule.getEvent().getElevel() 
								&& PrecisionUtils.doubleCompare(pop.getDiscount_amount(), 0, 2) > 0) {
							
							// 未记录优惠数量时按整行数量计算
							if ( PrecisionUtils.doubleCompare(pop.getPop_qty(),0,4) < 0 || PrecisionUtils.doubleCompare(pop.getPop_qty(),0,4) == 0 ) {
								// A zero or negative pop_qty means the other event covered the
								// whole row, so the full row quantity counts as used and later
								// pops on this row are not scanned.
								pop_qty = PrecisionUtils.doubleConvert(pop_qty + sell.getQty(), 4);
								break;
							} else {
								pop_qty = PrecisionUtils.doubleConvert(pop_qty + pop.getPop_qty(), 4);
							}
							
						}
					}
					
					if (pop_qty > 0) {
						// What remains on the row after other same-type, same-level events becomes
						// a cap on maxsl; a row fully used by them yields 0, which stops every
						// row.
						pop_qty = PrecisionUtils.doubleConvert(sell.getQty() - pop_qty, 4);
						if (pop_qty < 0 ) {
							pop_qty = 0;
						}
						
						if (maxsl >= 0) {
							maxsl = Math.min(maxsl, pop_qty);
						} else {
							maxsl = pop_qty;
						}
					}
				}
            }
           
			
            // 用于控制搭配销售同一组扣减的次数
            Map<String, Double> bindsl = null;
            if (isBindingPop(rule.getItem())) {
                bindsl = new HashMap<String, Double>();
            }

            // 逐行计算
            String orimsg = popmsg;
            // 累计支付类优惠金额
            double paydiscount = 0;
            for (int i = 0; i < calcitems.getItemsCount(); i++) {
                OrderSellDetailBean sell = calcitems.getItemsSellBean(i);
                double zke = 0;
                double sl = sell.getQty();
                popmsg = orimsg;

                // 取相应的活动
                EvtScopeItemBean scopeitem = rule.getItem();
                List<EventCalcRule> rules = sell.getPop_rules();
                int j = 0;
                while (rules != null && j < rules.size()) {
                    EventCalcRule sgrule = rules.get(j);
                    // 当前项为要计算的活动项
                    if (sgrule.getItem().getEvt_id() == rule.getItem().getEvt_id()) {
                        scopeitem = sgrule.getItem();

                        // Bound items share one quantity pool per Cstr4 group, condsl times the
                        // group multiple; each row takes what it can and reduces the pool, so
                        // later rows in the same group may get less or nothing.
                        if (bindsl != null && calcitems.getGroupbs() > 0 && scopeitem.getCondsl() > 0) {
                            if (!bindsl.containsKey(scopeitem.getCstr4())) {
                                bindsl.put(scopeitem.getCstr4(), scopeitem.getCondsl() * calcitems.getGroupbs());
                            }

                            double grpsl = bindsl.get(scopeitem.getCstr4());
                            sl = Math.min(sl, grpsl);
                            grpsl = PrecisionUtils.sub(grpsl, sl);
                            bindsl.put(scopeitem.getCstr4(), grpsl);
                        }
                        break;
                    }
                    j++;
                }

                if (PrecisionUtils.doubleCompare(sl, 0, 4) > 0
                        && PrecisionUtils.doubleCompare(maxsl, 0, 4) != 0) {
                    if (maxsl > 0 && sl > maxsl) {
                        // 根据限量(优惠码限量,活动限量)取最小值
                        sl = maxsl;
                        // Only a positive limit caps the row; the calc quantity is truncated to
                        // int, so a fractional limit such as 2.5 is recorded as 2.
                        calcitems.setItemsCalcQty(i, (int) sl);
                    }

                    // The discount is worked out from the row's capped quantity, not its full
                    // quantity.
                    zke = calcSingleDiscountForPrcmode(scopeitem.getPrcmode(), scopeitem.getPoplsj(), sell, sl);

                    EventCalcResult result = new EventCalcResult();
                    EvtPolicyLadderBean ladrule = new EvtPolicyLadderBean();
                    ladrule.setEnt_id(rule.getEvent().getEnt_id());
                    ladrule.setEvt_id(rule.getEvent().getEid());
                    ladrule.setPolicy_id(rule.getPolicy().getPid());
                    ladrule.setLid(0L);
                    ladrule.setLname(getPromotionDescribe(rule));
                    ladrule.setCalcbaseje(-1.0);
                    result.addGiftLadder(ladrule, 1);

                    // Pay-class discounts only apply in the collect scene, in modes other than 3
                    // and 6, and only when the row has a positive discount.
                    if ("COLLECT".equalsIgnoreCase(calc_out.getCalc_scene())
                            && "Y".equalsIgnoreCase(rule.getPolicy().getPaypopcheck())
                            && !"3".equals(calc_out.getCalc_mode())
                            && !"6".equals(calc_out.getCalc_mode())
                            && zke > 0) {
                        if ("Y".equalsIgnoreCase(rule.getPolicy().getPaypopcheck())
                                && !"3".equals(calc_out.getCalc_mode())
                                && !"6".equals(calc_out.getCalc_mode())
                                && ("PAYDISCOUNT".equalsIgnoreCase(rule.getPolicy().getPgroup())
                                || "PAYGAIN".equalsIgnoreCase(rule.getPolicy().getPgroup()))) {
                            // 合并付款排除记录中本活动的金额并校验付款范围
                            if ("7".equals(calc_out.getCalc_mode())) {
                                // A null list only gives a local empty list, so nothing is removed
                                // from calc_out in that case.
                                List<CalcOutputExceptPayBean> excpays = calc_out.getExcept_pays();
                                if (excpays == null) {
                                    excpays = new ArrayList<CalcOutputExceptPayBean>();
                                }
								double popje = 0;
								// Earlier except-pay entries for this event are removed and their
								// amount is added back into the running pay discount, so the pay
								// scope check sees the combined total; if several entries match,
								// only the last amount is kept.
								for (int j1 = 0; j1 < excpays.size(); j1++) {
									CalcOutputExceptPayBean exp = excpays.get(j1);
									if (exp.getEvent_id() == rule.getEvent().getEid()) {
										popje = exp.getPopje();
										excpays.remove(j1);
										j1--;
									}
								}

                                paydiscount += zke + popje;

                                result.setPopje(paydiscount);
                                List<CalcOutputExceptPayBean> payscopes = checkPayScope(result);
                                if (payscopes != null && payscopes.size() > 0) {
                                    calc_out.setCalc_result("3");
                                }

                                // Pay-class discounts are not posted to the row; they build up in
                                // paydiscount and the row is handled as having no discount.
                                zke = 0;
                            } else if (!"3".equals(calc_out.getCalc_mode())) {
                                paydiscount += zke;
                                zke = 0;
                            }
                        }
                    }

                    if (zke <= 0) {
                        if (StringUtils.isEmpty(popmsg) && !(paydiscount > 0)) {
                            OrderSellPopBean pop = addSellPopDetail(true, sell, 0, scopeitem.getPoplsjzkfd(), popmsg);
                            // With an active limit, the overage records how far the row quantity
                            // exceeds the remaining limit, for example quantity 5 with limit 3
                            // gives 2.
                            if (isAlwaysLimitPolicyPop() && pop != null && lmtsl >= 0) {
                                pop.setPop_limit_overage(PrecisionUtils.doubleConvert(sell.getQty() - lmtsl, 4));
                            }
                        } else {
                            addSellPopDetail(false, sell, 0, scopeitem.getPoplsjzkfd(), popmsg);
                        }

                        // Rows flagged 9 get a second, enabled pop entry even when the first one
                        // was added disabled.
                        if ("9".equalsIgnoreCase(sell.getFlag())) {
                            addSellPopDetail(true, sell, 0, scopeitem.getPoplsjzkfd(), popmsg);
                        }
                    } else {
                        // 加入计算标识
                        popmsg = MessageSourceHelper.formatMessage("{0},已减{1}元",
                                new Object[]{StringUtils.isEmpty(popmsg) ? getPromotionDescribe(rule) : popmsg, showAmount(zke)});
                        calcitems.setExistpop(true);
                        OrderSellPopBean pop = addSellPopDetail(true, sell, zke, scopeitem.getPoplsjzkfd(), popmsg);
                        // 反馈参与优惠的数量
                        pop.setPop_qty(sl);

                        compareCYVipzk(rule, sell, zke, popmsg);
                        sell.countDiscount();

                        // The limit is shared across rows: with maxsl 5 and rows of 3 and 4, the
                        // first row takes 3 and the second is capped at 2; it floors at 0, which
                        // then skips later rows through the check above.
                        if (maxsl > 0) {
                            maxsl -= sl;
                            if (maxsl <= 0) {
                                maxsl = 0;
                            }
                        }
                    }
                } else {
                    if (!StringUtils.isEmpty(popmsg)) {
                        addSellPopDetail(false, sell, 0, scopeitem.getPoplsjzkfd(), popmsg);
                    }
                }

            }
        }
        // 整组优惠金额按比例分摊到各行
        else if ("1".equals(rule.getPolicy().getPopmode())) {
            if (popresult.getPopje() > 0) {
                double popje = popresult.getPopje();

                // 非折上折取低模式
                if (popje > 0 && !isPopZsz(rule) && getCalcConfig().isUnzszlowermode()) {
                    // A result of 0 or less means the existing non-stacking discounts are kept and
                    // this event is cancelled on every row.
                    popje = calcUnzszLowerModeDiscount(popje);

                    // 本活动折扣被取消
                    if (PrecisionUtils.doubleCompare(popje, 0, 2) <= 0) {
                        calcitems.setExistpop(true);
                        String popmsg = "IGNORE=" + MessageSourceHelper.formatMessage("[{0}]活动非折上折取低,本活动折扣({1})被取消", new Object[]{getPromotionDescribe(rule), showAmount(popresult.getPopje())});
                        for (int i = 0; i < calcitems.getItemsCount(); i++) {
                            OrderSellDetailBean sg = calcitems.getItemsSellBean(i);
                            addSellPopDetail(true, sg, 0, rule.getItem().getPoplsjzkfd(), popmsg);
                        }
                    }
                }

                if (popje > 0) {
                    // 已分摊金额
                    double ftje = 0;
 
					// Rows are ordered before allocation, so the last index, which takes the
					// rounding remainder, depends on this order.
					allotSortItems ( calcitems , popje ) ;
                   
                    // 逐行分配金额
                    for (int i = 0; i < calcitems.getItemsCount(); i++) {
                        OrderSellDetailBean sg = calcitems.getItemsSellBean(i);
                        // Group share is cleared per row so a value left from an earlier row is
                        // not saved on this row's pop.
                        calcitems.setGroupshare(0d);
                        // 本商品实际优惠
                        double zke = 0;

                        double zszoldzk = 0;
                    
                        if (PrecisionUtils.doubleCompare(popje - ftje, 0, 2) > 0) {
							zke = allotScaleDiscount ( calcitems , i , sg , popje , ftje , 0 , isPopZsz ( rule ) ) ;
                        }

                        if (zke > 0) {
                            // 最后一行之外按计算精度处理
                            if (i != calcitems.getItemsCount ( ) - 1) {
                                zke = sg.calcPrecisionDiscount(zke, rule.getPolicy().getPrcprecision());
                            }

                            // 严格保证分配后总体金额不能溢出
                            if (PrecisionUtils.doubleCompare (zke, popje - ftje, 2 ) > 0) {
								zke = PrecisionUtils.doubleConvert(popje - ftje);
                            }

                            // 本行剩余可优惠金额
                            double syje = PrecisionUtils.doubleConvert(!isPopZsz(rule) ? sg.getList_amount() : (sg.getSale_amount() - sg.calcAllotPay()));
                            if (syje < 0) {
                                syje = 0;
                            }

                            // 实际扣减金额取 剩余可优惠金额 和 分摊金额 最小值
                            zke = Math.min(zke, syje);

                            // 非折上折: 不高于原有折扣时取消本次折扣, 否则清除原有折扣
                            if (zke > 0 && !isPopZsz(rule) && !popresult.isAlready_clean_unzsz()) {
                                // When this discount is not higher than the row's existing
                                // non-stacking discount, the old one stays and this amount is
                                // remembered only to update the message and the allotted total.
                                if (PrecisionUtils.doubleCompare(zke, getSellUnzszEtypeDiscount(sg), 2) <= 0) {
                                    zszoldzk = zke;
                                    zke = 0;
                                } else if (!popresult.isAlready_clean_unzsz()) {
                                    sg.clearDiscount(rule, getSellUnzszEtypeList());
                                }
                            }

                            // 折后金额不能为负
                            if (sg.getList_amount() - (sg.getTotal_discount() + zke) < 0) {
                                // When the row would go negative, the discount is reset to the
                                // sale amount at 2 decimals.
                                zke = PrecisionUtils.doubleConvert(sg.getSale_amount(), 2);
                            }
                        }

                        // 加入计算标识
                        String popmsg = null;
                        if (StringUtils.isEmpty(calcitems.getPopmsg())) {
                            String cxmsg = "";
                            if ("1".equals(rule.getPolicy().getCondmode())) {
                                cxmsg = MessageSourceHelper.formatMessage("({0}件)", new Object[]{calcitems.getHjcxsl()});
                            } else if ("2".equals(rule.getPolicy().getCondmode())) {
                                cxmsg = MessageSourceHelper.formatMessage("({0}元)", new Object[]{showAmount(calcitems.getHjcxje())});
                            } else if ("3".equals(rule.getPolicy().getCondmode())) {
								cxmsg = MessageSourceHelper.formatMessage("({0}件{1}元)", new Object[] { calcitems.getHjcxsl(),
										showAmount(calcitems.getHjcxje()) });
							}

                            popmsg = MessageSourceHelper.formatMessage("[{0}]活动商品{1}达购满条件,已减{2}元", new Object[]{
                                    getPromotionDescribe(rule), cxmsg, showAmount(popresult.getPopje())
                            });
                        } else {
                            popmsg = MessageSourceHelper.formatMessage("{0},已减{1}元", new Object[]{calcitems.getPopmsg(), showAmount(popresult.getPopje())});
                        }

                        if (PrecisionUtils.doubleCompare(zszoldzk, 0, 2) > 0) {
                            popmsg = "IGNORE=" + MessageSourceHelper.formatMessage("{0};活动非折上折取低,本活动折扣({1})被取消", new Object[]{popmsg, showAmount(zszoldzk)});
                        }

                        calcitems.setExistpop(true);
                        OrderSellPopBean pop = addSellPopDetail(true, sg, zke, rule.getItem().getPoplsjzkfd(), popmsg);
                        if (calcitems.getItemsCalcQty(i) > 0) {
                            pop.setPop_qty(calcitems.getItemsCalcQty(i));
                        }
                        if (calcitems.getGroupbs() > 0) {
                            pop.setPop_grp(calcitems.getGroupbs());
                        }
                        if (PrecisionUtils.doubleCompare(calcitems.getGroupshare(), 0, 4) > 0) {
                            pop.setPop_grp_share(calcitems.getGroupshare());
                        }

                        compareCYVipzk(rule, sg, zke, popmsg);
                        sg.countDiscount();

                        // 被取消的折扣也计入已分摊金额
                        ftje += zszoldzk > 0 ? zszoldzk : zke;
                    }
                }
            }
        }

        return calcitems.isExistpop();
    }
	
	/*
	 * 非折上折取低: 本活动折扣高于原有非折上折折扣时清除原有折扣并返回本活动折扣，否则返回0
	 */
	protected double calcUnzszLowerModeDiscount(double popje) {

		List<Integer> sellidx = new ArrayList<Integer>();
		for (int i = 0; i < calcitems.getItemsCount(); i++) {
			sellidx.add(calcitems.getItemsSellIndex(i));
		}

		// The existing non-stacking discount is totalled over this group's order rows only.
		double unzszje = getUnzszLowerModeDiscount(false, order, sellidx);

		// 没有原有折扣时直接使用本活动折扣
		if (PrecisionUtils.doubleCompare(unzszje, 0, 2) <= 0) {
			return popje;
		}

		// The new discount must be strictly higher at 2 decimals; an equal amount keeps the old
		// discounts and returns 0.
		if (PrecisionUtils.doubleCompare(popje, unzszje, 2) > 0) {
			for (int i = 0; i < calcitems.getItemsCount(); i++) {
				OrderSellDetailBean sg = calcitems.getItemsSellBean(i);
				// Each row returns the pop selections it cleared; matching pops on every order
				// row, not only this group, are set to zero so the whole order stays consistent.
				Map<String, Double> map = sg.clearDiscount(rule, getSellUnzszEtypeList());
				if (map == null) {
					continue;
				}

				// 清零被清除规则在各行上的折扣并改写描述
				for (String selid : map.keySet()) {
					for (int j = 0; j < order.getSell_details().size(); j++) {
						OrderSellDetailBean sell = (OrderSellDetailBean) order.getSell_details().get(j);
						if (sell.getPop_details() == null) {
							continue;
						}

						boolean ok = false;
						for (OrderSellPopBean pop : sell.getPop_details()) {
							if (StringUtils.isEmpty(pop.getPop_event_type())) {
								continue;
							}

							if (selid.equals(pop.getPop_select())) {
								if (pop.getDiscount_amount() > 0) {
									String popmsg = OrderSellDetailBean.buildIgnorePopDescribe(pop, showAmount(pop.getDiscount_amount()), 0D, rule);
									if (!StringUtils.isEmpty(popmsg)) {
										pop.setPop_describe(popmsg);
									}

									pop.setDiscount_amount( 0.0 );
									ok = true;
									// Once a discount is zeroed the loop moves to the next pop; a
									// row is recounted only when some amount was really cleared.
									continue ;
								} else if ("0".equals(pop.getPop_mode()) && !PromotionImpl.isUseRule(pop.getPop_policy_group())) {
									String popmsg = OrderSellDetailBean.buildIgnorePopDescribe(pop, null, 0D, rule);
									if (!StringUtils.isEmpty(popmsg)) {
										pop.setPop_describe(popmsg);
									}
								}
							}
						}
						if (ok) {
							sell.countDiscount();
						}
					}
				}
			}
		} else {
			popje = 0;
		}
		return popje;
	}

}
