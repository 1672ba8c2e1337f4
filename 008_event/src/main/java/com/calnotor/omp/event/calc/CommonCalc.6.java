package com.calnotor.omp.event.calc;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BaseService;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.component.PromotionImpl;
import com.calnotor.omp.event.entity.calc.CalcOutputBean;
import com.calnotor.omp.event.entity.calc.CalcOutputCouponUsesBean;
import com.calnotor.omp.event.entity.calc.CalcOutputExceptPayBean;
import com.calnotor.omp.event.entity.calc.EventCalcItemGroup;
import com.calnotor.omp.event.entity.calc.EventCalcResult;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.event.EvtPolicyLadderBean;
import com.calnotor.omp.event.entity.order.OrderMainBean;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import java.util.ArrayList;
import java.util.List;
import org.springframework.util.StringUtils;

public class CommonCalc extends BaseService implements PromotionObjectIntf {
	
	protected EventCalcRule rule; //计算规则
	
	protected OrderMainBean order; //订单信息	
	
	protected CalcOutputBean calc_out; //输出结果
	
	protected EventCalcItemGroup calcitems; //促销可以参与的商品分组信息，由算法再细分
		
	/**
	 * 计算促销结果
	 * @return 计算结果，选择型促销或需要支付例外时返回 null
	 */
	protected EventCalcResult calcPopResult(){
		
		//阶梯的计算结果
		EventCalcResult result = new EventCalcResult();

		//判断规则定义的生效模式是否生效
		if ( (StringUtils.isEmpty(rule.getPolicy().getCondmode()) ||
				"0".equals(rule.getPolicy().getCondmode())) &&
				( "Z".equalsIgnoreCase(rule.getPolicy().getPopmode()) ||
				  "0".equals(rule.getPolicy().getPopmode())) ) {						
					return result;
		}
		
		rule.setCalcyemsg(null); //重置补差额度	
		
		boolean needshare = false;
		
		double popje = 0;
		
		List<EvtPolicyLadderBean> ladders = rule.getLadders();		
		
		int hitline = -1;
		JSONObject hitcache = null;
		if ( ladders != null && ladders.size() > 0 ) {
			//计算促销条件
			int yhmcount = -1;		
			
			int yhmyfsl = 0;
			
			boolean nopop = true;
			
			double csl,cje,levelje,price,sysl,syje,yfsl,yfje,baseje;
			int bs,ssl,zsl;
			
			boolean loopladder = false;
			if ( StringUtils.isEmpty(rule.getPolicy().getCondtype()) || "0".equals(rule.getPolicy().getCondtype()) ) {
				loopladder = true; //循环阶梯 可以摊分阶梯
			}		
			
			yfsl = 0;
			yfje = 0;
			//随机规则在满足场景且尚未随机计算时确定命中的阶梯
			if ( isRandomPopRule() && ( "7".equals(calc_out.getCalc_mode()) && "COLLECT".equalsIgnoreCase(calc_out.getCalc_scene()) || 
					"GAIN".equalsIgnoreCase(calc_out.getCalc_scene()) ) && !rule.getRandomcalc() ) {
				//如果该订单已经计算过随机规则则重用该命中结果
				hitcache = OrderSceneUtils.getOrderRandomPop( order.getBillno(),order.getOught_pay() );
				// If the cache exists, the reused popje is restored at the end instead of the
				// calculated one.
				if ( hitcache != null ) {
					hitline = hitcache.getInteger("hitline");
				}
				else {
					hitline = getProbability( ladders );
				}			
				//该规则是随机计算的规则，控制标志
				rule.setRandomcalc(true); 
			}
			for ( int i = 0; i < ladders.size(); i++ ) {
				EvtPolicyLadderBean ladrule = ladders.get(i);
				//规则的阶梯没有备注信息时添加备注信息
				if ( StringUtils.isEmpty( ladrule.getLname() ) ) ladrule.setLname( getPromotionDescribe(rule) );
				//计算不同条件的商品件数和金额
				calcDifferentDimenItemsTotal(ladrule);
				//计算剩余商品件数和剩余金额
				sysl = PrecisionUtils.doubleConvert( calcitems.getHjcxsl() + calcitems.getLjcxsl() - yfsl,4 );
				syje = PrecisionUtils.doubleConvert( calcitems.getHjcxje() + calcitems.getLjcxje() - yfje,2 );
				int laderbs = 0;
				
				// Stop once earlier ladders have consumed more than the group holds.
				if ( sysl < 0 || syje < 0 ) break;
				
				if ( isMoreOrderTotal() ) {
					if ( "1".equals( rule.getPolicy().getCondmode() ) ) {
						rule.setCalcyemsg(sysl+" 件");
					}
					else {
						rule.setCalcyemsg(syje+" 元");
					}
				}
				//计算该阶梯命中的次数
				int lbs = matchLadderCondition( ladrule );
				// A negative lbs means the ladder is skipped. Zero allows it without a hit cap,
				// which is applied later only when lbs>0.
				if ( lbs >= 0 ) {
					//抵扣设置 增量阶梯抵扣
					baseje = -1;				
					// A non-negative base from incremental deduction caps the remaining amount.
					// baseje stays negative otherwise, which later enables the ladder base
					// computation.
					baseje = changeLadderCondition( yfje );						
					if ( baseje >= 0 ) syje = Math.min( baseje , syje);
					if ( "1".equals(rule.getPolicy().getCondmode()) 
							&& sysl >= ladrule.getLevelsl() ) {
						//数量积分
						if ( "Y".equalsIgnoreCase(ladrule.getLevelminus()) ) {
							//递进优惠
							laderbs = PrecisionUtils.integerDiv( sysl-ladrule.getLevelsl(),ladrule.getCondsl() );
						}					
						else if ( "S".equalsIgnoreCase(ladrule.getLevelminus()) ) {
							//单件商品达到门槛金额才享受优惠
							levelje = ladrule.getLevelje();
							// A zero or negative threshold falls back to condje as the per-item
							// minimum.
							if ( PrecisionUtils.doubleCompare(levelje,0,2) <= 0 ) levelje = ladrule.getCondje();
							price = calcitems.getItemsSellBean(0).getPrice(); //单件商品价值
							//如果是整单折扣则商品价格需要取不含整单折扣后的价格
							if ( isPopZsz( rule ) ) {
								price = PrecisionUtils.integerDiv( calcitems.getItemsSellBean(0).getSale_amount(), 
										calcitems.getItemsSellBean(0).getQty() );
							}
							if ( PrecisionUtils.doubleCompare( price, levelje, 2 ) >= 0 ) {
								// The "S" mode counts hits per item: the unit price multiple of
								// condje times the line quantity. Only item 0 of the group is
								// checked, so the mode assumes one line per group.
								laderbs = PrecisionUtils.integerDiv( price, ladrule.getCondje() ) 
										* PrecisionUtils.integerDiv( calcitems.getItemsSellBean(0).getQty(),1 );
							}
							else {
								laderbs = 0;
							}
							// Capped by the quantity multiple so the per-unit count never exceeds
							// what the remaining quantity allows.
							bs = PrecisionUtils.integerDiv( sysl, ladrule.getCondsl() );
							if ( bs < laderbs ) laderbs = bs;
						}
						else {
							laderbs = PrecisionUtils.integerDiv( sysl, ladrule.getCondsl() );
						}
					}
					else if ( "2".equals(rule.getPolicy().getCondmode()) 
							  && syje >= ladrule.getLevelje() ) {
						//金额积分
						if ( "Y".equalsIgnoreCase( ladrule.getLevelminus() ) ) {
							//递进优惠
							laderbs = PrecisionUtils.integerDiv( syje-ladrule.getLevelje(),ladrule.getCondje() );
						}
						else if ( "S".equalsIgnoreCase(ladrule.getLevelminus()) ) {
							//如果阶梯必须达到某个门槛商品才享受优惠,请判断
							levelje = ladrule.getLevelje();
							if ( PrecisionUtils.doubleCompare(levelje, 0, 2) <= 0 ) levelje = ladrule.getCondje();
							price = calcitems.getItemsSellBean(0).getPrice(); //单件商品价值
							//如果是整单折扣则商品价格需要取不含整单折扣后的价格
							if ( isPopZsz( rule ) ) {
								price = PrecisionUtils.integerDiv(calcitems.getItemsSellBean(0).getSale_amount(),
										calcitems.getItemsSellBean(0).getQty());
							}
							if ( PrecisionUtils.doubleCompare(price, levelje, 2) >= 0 ) {
								laderbs = PrecisionUtils.integerDiv(price,ladrule.getCondje()) 
										* PrecisionUtils.integerDiv(calcitems.getItemsSellBean(0).getQty(),1);						
							}
							else {
								laderbs = 0;
							}						
						}
						else {
							laderbs = PrecisionUtils.integerDiv( syje, ladrule.getCondje() );
						}
					}
					else if ( "3".equals(rule.getPolicy().getCondmode())
							 && sysl >= ladrule.getLevelsl() 
							 && syje >= ladrule.getLevelje() ){
						//数量和金额积分
						if ( "Y".equalsIgnoreCase(ladrule.getLevelminus()) ) {
							//递进优惠 , 按照数量递进
							laderbs = PrecisionUtils.integerDiv(sysl-ladrule.getLevelsl(),ladrule.getCondsl());
							//如果按照金额递进
							bs = PrecisionUtils.integerDiv(syje-ladrule.getLevelje(),ladrule.getCondje());
							if ( bs < laderbs ) laderbs = bs;
						}
						else if ( "S".equalsIgnoreCase(ladrule.getLevelminus()) ) {
							//单件商品达到门槛金额才享受优惠
							levelje = ladrule.getLevelje();
							if ( PrecisionUtils.doubleCompare(levelje, 0, 2) <= 0 ) levelje = ladrule.getCondje();
							price = calcitems.getItemsSellBean(0).getPrice(); //单件商品价值
							//如果是整单折扣则商品价格需要取不含整单折扣后的价格
							if ( isPopZsz( rule ) ) {
								price = PrecisionUtils.integerDiv(calcitems.getItemsSellBean(0).getSale_amount(),
										calcitems.getItemsSellBean(0).getQty());
							}
							//单个商品的最低价值是否达到阶梯金额
							if ( PrecisionUtils.doubleCompare(price, levelje, 2) >= 0 ) {
								laderbs = PrecisionUtils.integerDiv(price, ladrule.getCondje()) 
										* PrecisionUtils.integerDiv(calcitems.getItemsSellBean(0).getQty(),1);
							}
							else {
								laderbs = 0;
							}
							bs = PrecisionUtils.integerDiv(sysl, ladrule.getCondsl());
							if ( bs < laderbs ) laderbs = bs;
						}
						else {
							laderbs = PrecisionUtils.integerDiv(sysl,ladrule.getCondsl());
							bs = PrecisionUtils.integerDiv(syje,ladrule.getCondje());
							if ( bs < laderbs ) laderbs = bs;
						}
					}
					else if ( "4".equals(rule.getPolicy().getCondmode()) ) {
						//恒成立
						laderbs = calcitems.getGroupbs();
					}
					else if ( isRandomPopRule() && (syje >= ladrule.getLevelje()) ) {
						//是否是命中梯度
						if ( hitline >= 0 && hitline == i ) laderbs = 1;
						else continue;					
					}
					
					//处理购买换购规则
					if ( isBuyExchange( ladrule ) ) {
						bs = PrecisionUtils.integerDiv( syje , ladrule.getPopje() );
						// The plain quotient may leave a remainder. The customer cost is compared
						// at bs and bs+1 exchanges, and bs+1 is taken when bs leaves the higher
						// total. Example: syje=25, popje=10, condje=3 gives bs=2, min=5+6=11,
						// max=0+9=9, so bs becomes 3.
						if ( PrecisionUtils.doubleCompare(bs*ladrule.getPopje(),syje,2) < 0 ) {
							//判断下如果减去一次之后剩余的余额还能再换的时候贵还是不贵
							double minje = PrecisionUtils.doubleConvert(syje-ladrule.getPopje() * bs);
							if ( minje < 0 ) minje = 0;
							minje = PrecisionUtils.doubleConvert(minje + ladrule.getCondje() * bs);
							double maxje = PrecisionUtils.doubleConvert(syje-ladrule.getPopje() * (bs+1));
							if ( maxje < 0 ) maxje = 0;
							maxje = PrecisionUtils.doubleConvert(maxje + ladrule.getCondje() * (bs+1));
							if ( PrecisionUtils.doubleCompare(minje,maxje,2) > 0 ) bs+=1;				
						}							
						// The exchange count only lowers a positive laderbs. A zero bs leaves
						// laderbs unchanged.
						if ( bs > 0 && bs < laderbs ) laderbs = bs;
					}
					//处理印花卡
					if ( !StringUtils.isEmpty( ladrule.getCstr1() ) ) {
						// The stamp count is fetched once per call and shared by all ladders.
						// yhmyfsl tracks stamps already consumed by earlier ladders.
						if ( yhmcount < 0 ) {
							yhmcount = getYHMCount( ladrule.getCstr1() );
						}
						// A negative count means no usable stamp, so this ladder cannot fire.
						if ( yhmcount < 0 ) laderbs = 0; //没有可用的印花卡则该阶梯不生效
						else if ( ladrule.getNnum1() > 0 ) {
							int yhmlbs = PrecisionUtils.integerDiv( yhmcount-yhmyfsl, ladrule.getNnum1() );
							if ( yhmlbs <= 0 ) laderbs = 0;
							else if( laderbs >= 0 ) {
								laderbs = Math.min(laderbs,yhmlbs);
							}
							else {
								laderbs = yhmlbs;
							}
						}
						else {
							if ( laderbs >= 0 ) laderbs = Math.min(laderbs, yhmcount);
							else laderbs = yhmcount;
						}
					}
					//商品分组的金额积分条件自动过滤次数
					if ( calcitems.getGroupbs() > 0 
							&& laderbs > calcitems.getGroupbs() ) laderbs = calcitems.getGroupbs();
					
					//按照规则的命中次数扣减
					if ( lbs > 0 && laderbs > lbs ) laderbs = lbs;
					
					//活动的最大份数
					if ( ladrule.getMaxfb() > 0 && laderbs > ladrule.getMaxfb() ) {
						// In the "S" mode the cap applies per unit, so maxfb is scaled by the line
						// quantity.
						if ( "S".equalsIgnoreCase(ladrule.getLevelminus()) ) {
							bs = ladrule.getMaxfb() * PrecisionUtils.integerDiv( calcitems.getItemsSellBean(0).getQty(),1 );
							if ( laderbs > bs ) laderbs = bs;
						}
						else {
							laderbs = ladrule.getMaxfb();
						}
					}
					
					// A ladder that did not fire builds a shortfall message: the quantity and/or
					// amount still missing. A stamp shortage overrides it when both are met.
					if ( laderbs <= 0 ) {
						String popmsg = null;
						csl = 0;
						cje = 0;
						if ( "1".equals(rule.getPolicy().getCondmode()) ) { //数量积分
							csl = Math.max(ladrule.getCondsl(),ladrule.getLevelsl()) - sysl;
						}
						else if( "2".equals(rule.getPolicy().getCondmode()) ) { //金额积分
							cje = PrecisionUtils.doubleConvert( Math.max(ladrule.getCondje(), ladrule.getLevelje()) - syje );
						}
						else if( "3".equals(rule.getPolicy().getCondmode()) ) {
							csl = Math.max(ladrule.getCondsl(),ladrule.getLevelsl()) - sysl;
							cje = PrecisionUtils.doubleConvert( Math.max(ladrule.getCondje(), ladrule.getLevelje()) - syje );
						}
						else if ( isRandomPopRule() ) {
							cje = PrecisionUtils.doubleConvert( Math.max(ladrule.getCondje(), ladrule.getLevelje()) - syje );
						}
						else {
							popmsg = MessageSourceHelper.formatMessage(
									"[{0}]活动的满条件方式无效",
									new Object[]{ladrule.getLname()});						
						}
						if ( "S".equalsIgnoreCase(ladrule.getLevelminus()) ) {
							cje = Math.max(ladrule.getCondje(),ladrule.getLevelje());
							if ( StringUtils.isEmpty( popmsg ) ) {
								popmsg = MessageSourceHelper.formatMessage(
										"[{0}]活动商品未达到单件商品{1}元的门槛",
										new Object[]{ladrule.getLname(),
										showAmount(cje)});
							}
							else {
								popmsg += MessageSourceHelper.formatMessage(
										",未达到单件商品{0}元的门槛",
										new Object[]{showAmount(cje)});
							}						
						}
						else {
							if ( csl > 0 ) {
								String levelstr = ladrule.getLevelsl() > 0 ? MessageSourceHelper.formatMessage("门槛:{0}件,",
										new Object[]{ladrule.getLevelsl()}) : "";
								if ( StringUtils.isEmpty( popmsg ) ) {
									popmsg = MessageSourceHelper.formatMessage(
											"[{0}]活动商品已购满{1}件,{2}再加{3}件凑单",
											new Object[]{ladrule.getLname(),
											sysl,
											levelstr,
											PrecisionUtils.doubleConvert(csl)});
								}
								else {
									popmsg += MessageSourceHelper.formatMessage(
											",已购满{0}件,{1}再加{2}件凑单",
											new Object[]{sysl,
											levelstr,
											PrecisionUtils.doubleConvert(csl)});
								}
							}
							
							if ( cje > 0 ) {
								String levelstr = ladrule.getLevelje() > 0 ? MessageSourceHelper.formatMessage("门槛:{0}元,",
										new Object[]{showAmount( ladrule.getLevelje() )}) : "";
								if ( StringUtils.isEmpty( popmsg ) ) {
									popmsg = MessageSourceHelper.formatMessage(
											"[{0}]活动商品已购满{1}元,{2}再加{3}元凑单",
											new Object[]{ladrule.getLname(),
											showAmount( syje ),
											levelstr,
											showAmount( cje )});
								}
								else {
									popmsg += MessageSourceHelper.formatMessage(
											",已购满{0}元,{1}再加{2}元凑单",
											new Object[]{showAmount( syje ),
											levelstr,
											showAmount( cje )});
								}
							}
						}
						if ( !StringUtils.isEmpty(ladrule.getCstr1()) && csl <= 0 && cje <= 0 ) {
							//件数和金额已满足，是印花条件不满足
							popmsg = MessageSourceHelper.formatMessage(
									"[{0}]活动的印花条件不满足",
									new Object[]{ladrule.getLname()});						
						}
						
						//非用券场景且尚未有阶梯生效时，把提示记录到商品上
						if ( !"USERULE".equalsIgnoreCase(calc_out.getCalc_scene()) && nopop ) {
							if ( !StringUtils.isEmpty( popmsg ) ) {
								OrderSellDetailBean sg = null;
								for ( int j = 0; j < calcitems.getItemsCount(); j++ ) {
									sg = calcitems.getItemsSellBean( j );
									//如果是在多重阶梯环境下 促销未达点之前是不可以使用整单折扣
									addSellPopDetail( false,sg,0,rule.getItem().getPoplsjzkfd(),popmsg);
								}
							}
							else {
								popmsg = MessageSourceHelper.formatMessage(
										"[{0}]活动商品已购{1}元{2}件,无法达成{3}元{4}件的阶梯条件",
										new Object[]{ladrule.getEvt_id(),
										showAmount( syje ),
										sysl,
										showAmount( ladrule.getCondje() ),
										ladrule.getCondsl()}									
										);
								//排除阶梯金额累计计算时没达到的满足梯度信息
								calc_out.addPopLose( popmsg );
							}
						}
						else {
							if ( StringUtils.isEmpty( popmsg ) ) {
								popmsg = MessageSourceHelper.formatMessage(
										"[{0}]活动商品已购{1}元{2}件,无法达成{3}元{4}件的阶梯条件",
										new Object[]{ladrule.getEvt_id(),
										showAmount( syje ),
										sysl,
										showAmount( ladrule.getCondje() ),
										ladrule.getCondsl()}									
										);
							}
							//排除阶梯金额累计计算时没达到的满足梯度信息
							calc_out.addPopLose( popmsg );	
							if ( calc_out.getCoupon_uses() != null ) {
								//把未满足的原因写到对应的用券信息上
								int p = rule.getEvent().getEtype().lastIndexOf("_");
								String copgrp = "POINTUSE".equalsIgnoreCase( rule.getPolicy().getPgroup() ) ? "01" : "02";
								String coptyp = p > 0 ? rule.getEvent().getEtype().substring( p+1 ) : "";							
								for ( CalcOutputCouponUsesBean copuse:calc_out.getCoupon_uses() ) {
									// Mode "1" coupons are skipped.
									if ( "1".equals( copuse.getMode() ) ) continue; //不是控制使用的不针对
									if ( copuse.getCoupon_group().equals( copgrp ) && 
											( copuse.getCoupon_type().equals( coptyp ) || 
											StringUtils.isEmpty(coptyp)	) ) {
										copuse.setDescribe( popmsg );
									}
								}
							}
						}
					}
					else {
						// Condmode "1" counts by quantity, so only amount modes deduct the
						// satisfied condition amount.
						if ( !"1".equals( rule.getPolicy().getCondmode() ) ) {
							//需要从累加金额中扣减掉已满足的阶梯条件
							deductionLadderCondition( ladrule.getCondje() * laderbs );
						}		
						//如果是选择型促销则直接终止促销计算,选择型促销不会有阶梯型促销兼容问题
						//过来是因为选择型促销需要统计所有可选择的促销信息
						if ( "SELPOP".equalsIgnoreCase( calc_out.getCalc_selpop() ) ) {
							for ( int j = 0; j < calcitems.getItemsCount(); j++ ) {
								EventCalcRule srule = calcitems.getItemsRuleBean(j);
								srule.setUsed( false );						 
							}
							//并且标识分组中存在可用的促销
							calcitems.setExistpop( true );
							return null;
						}
						
						//如果追踪满额差异信息，则显示出来
						if ( isMoreOrderTotal() ) {
							if ( "1".equals( rule.getPolicy().getCondmode() ) ) {
								rule.setCalcyemsg(PrecisionUtils.doubleConvert( sysl - ladrule.getCondsl() * laderbs )+" 件");
							}
							else {
								rule.setCalcyemsg(PrecisionUtils.doubleConvert( syje - ladrule.getCondje() * laderbs )+" 元");
							}
						}
						//计算该阶梯的计算基数
						if ( baseje < 0 && ( loopladder || "1".equals( ladrule.getPrcmode() ) ) ) {						
							if ( "1".equals(rule.getPolicy().getCondmode()) ) {
								//根据销售单拆分后的算法
								List<Double> singlelist = new ArrayList<>();
								int calcsl = 0;
								OrderSellDetailBean sg = null;
								for ( int j = 0; j < calcitems.getItemsCount(); j++ ) {
									sg = calcitems.getItemsSellBean(j);
									calcsl = calcitems.getItemsCalcQty( j );
									if ( calcsl <= 0 ) calcsl = (int)sg.getQty();
									// One entry per unit, so the ladder base can be summed unit by
									// unit. calcsl falls back to the whole line qty when no calc
									// qty is set.
									for ( int k = 0; k < calcsl; k++ ) {
										if ( isPopZsz(rule) ) {
											singlelist.add( PrecisionUtils.doubleConvert(sg.getSale_amount()/sg.getQty()) );
										}
										else {
											//商品拆单的时候要去掉该条规则没有算上的折扣金额，不然整单折扣就改变了
											singlelist.add( 
													PrecisionUtils.doubleConvert(getSellUnzszListAmount( sg,0 )/sg.getQty()) );
										}
									}
								}							
								if ( ladrule.getCondsl() > 0 ) {
									baseje = 0;
									// ssl is the number of current-group units already consumed by
									// earlier ladders. zsl is the unit index where this ladder's
									// share ends. Example: hjcxsl=6, ljcxsl=0, sysl=4 gives ssl=2;
									// condsl=2 and laderbs=1 give zsl=4.
									ssl = (int)(calcitems.getHjcxsl() - (sysl-calcitems.getLjcxsl()));
									zsl = (int)( ( ladrule.getCondsl() * laderbs - calcitems.getLjcxsl() ) + ssl );								
									//判断是按照正序还是倒序取单件价格
									boolean jeda = true;
									if ( !StringUtils.isEmpty( getCalcConfig().getCondslsort_ptype() ) ) {
										String[] types = getCalcConfig().getCondslsort_ptype().split(",");
										if ( !StringUtils.isEmpty( rule.getPolicy().getPtype() ) ) {									
											String ptype = rule.getPolicy().getPtype();
											if ( ptype.indexOf("_") > 0 ) ptype = ptype.split("_")[0];
											//配置了该规则类型则需要倒着取价
											if ( Utils.stringArrayContainsKey(types, ptype, true) ) {
												jeda = false;
											}
										}
									}
									if ( jeda ) {
										//正序累加
										//防止有正在处理的商品和最后剩下的商品 取的重复了
										for ( int k = ssl; ssl < zsl && k < singlelist.size(); ssl++,k++ ) {
											baseje = PrecisionUtils.doubleConvert(baseje+singlelist.get(k));
										}
									}
									else {
										//倒序累加
										for ( int k = singlelist.size()-1; ssl < zsl && k >= 0; ssl++,k-- ) {
											baseje = PrecisionUtils.doubleConvert(baseje+singlelist.get(k));
										}
									}
									// A looping ladder with prcmode "2" and a cstr2 other than "2"
									// switches to mode "5". Policy condtype is rewritten as well,
									// which alters the loop decision on later calls.
									if ( loopladder && "2".equals( ladrule.getPrcmode() ) 
											&& !StringUtils.isEmpty( ladrule.getCstr2() ) 
											&& !"2".equalsIgnoreCase( ladrule.getCstr2() )  ) {
										//多重阶梯的累加单位为单位复制组来计算当前的金额
										ladrule.setPrcmode("5");
										if ( jeda ) {
											rule.getPolicy().setCondtype("0");
										}
										else {
											//如果存在了单位复制，则需点数就是单位金额总数
											rule.getPolicy().setCondtype("5");
											ladrule.setNnum2(ladrule.getCondsl());
										}																				
									}
								}
							}
							else {
								if ( ladrule.getCondje() > 0 ) {
									baseje = PrecisionUtils.doubleConvert(ladrule.getCondje() * laderbs);									
								}
							}
						}
						ladrule.setCalcbaseje(baseje); //记录下计算的基数
						//阶梯未定义处理模式时取商品单独定义的处理模式
						String oldmode = null;
						// Prcmode "0" borrows the item's mode, price and max quantity only for
						// calcLadderResult. The mode is restored afterwards, but popje and maxsl
						// stay overwritten.
						if ( "0".equals(ladrule.getPrcmode()) ) {
							oldmode = ladrule.getPrcmode();
							ladrule.setPrcmode( rule.getItem().getPrcmode() );
							ladrule.setPopje( rule.getItem().getPoplsj() );
							if ( rule.getItem().getPopmax() > 0 ) {
								ladrule.setMaxsl( rule.getItem().getPopmax() );
							}
						}
						double laderje = calcLadderResult( popje, ladrule, laderbs, loopladder,sysl,syje ); //累计返回金额
						ladrule.setCalcladerje(laderje);
						//恢复促销的处理模式
						if ( !StringUtils.isEmpty( oldmode ) ) {
							ladrule.setPrcmode( oldmode );
						}
						result.addGiftLadder(ladrule, laderbs);
						popje = PrecisionUtils.doubleConvert(popje+laderje); //累计返回金额
						//记录可以进行均摊优惠券
						if ( "2".equals(ladrule.getCstr2()) ) {
							needshare = true;
							if ( !isPopZsz( rule ) ) {
								if ( "4".equals(ladrule.getPrcmode()) || "5".equals(ladrule.getPrcmode()) || 
										"6".equals(ladrule.getPrcmode()) )  {
									//标记已清除非整单折扣部分
									result.setAlready_clean_unzsz(true);
								}
							}
						}
						nopop = false;
						//累计已用掉的数量和金额
						if ( "1".equals(rule.getPolicy().getCondmode()) ) {
							yfsl += PrecisionUtils.doubleConvert(ladrule.getCondsl() * laderbs,4);
						}
						else if ( "2".equals(rule.getPolicy().getCondmode()) ) {
							//如果换购规则时计算基数是拿兑换价来计算
							if ( isBuyExchange( ladrule ) ) {
								yfje += PrecisionUtils.doubleConvert(ladrule.getPopje() * laderbs,2);
							}
							else {
								yfje += PrecisionUtils.doubleConvert(ladrule.getCondje() * laderbs,2);
							}						
						}
						else if ( "3".equals(rule.getPolicy().getCondmode()) ) {
							yfsl += PrecisionUtils.doubleConvert(ladrule.getCondsl() * laderbs,4);
							yfje += PrecisionUtils.doubleConvert(ladrule.getCondje() * laderbs,2);
						}
						
						//如果条件里面有印花卡数量，则该印花卡已作为积分条件累计过，需要扣除
						if ( !StringUtils.isEmpty( ladrule.getCstr1() ) && ladrule.getNnum1() > 0 ) {
							yhmyfsl += PrecisionUtils.doubleConvert(ladrule.getNnum1()*laderbs,4);  
						}
						// A non-looping ladder fires at most once. A random rule also stops after
						// its hit.
						if ( !loopladder || (isRandomPopRule() && laderbs > 0) ) break; //非循环阶梯直接中断	
					}
				}
			}
		}
		else {
			//如果没有梯度，默认创建一个0梯度
			EvtPolicyLadderBean ladrule = new EvtPolicyLadderBean();
			ladrule.setEnt_id( rule.getEvent().getEnt_id() );
			ladrule.setEvt_id( rule.getEvent().getEid() );
			ladrule.setPolicy_id( rule.getPolicy().getPid() );
			ladrule.setLid( 0L );
			ladrule.setLname(getPromotionDescribe(rule) );
			ladrule.setCalcbaseje( -1d );			
			// Without ladders a single pseudo ladder with lid 0 and base -1 is recorded as one
			// hit, so a result always carries a ladder.
			result.addGiftLadder( ladrule , 1 );
		}
		
		//把商品均摊的优惠券计算到结果中
		if ( needshare 
				 && PrecisionUtils.doubleCompare( popje,0,2 ) <= 0 ) {
			OrderSellPopBean pop = null;
			OrderSellDetailBean sg = null;
			for ( int j = 0; j < calcitems.getItemsCount(); j++ ) {
				sg = calcitems.getItemsSellBean(j);
				pop = getSellPopDetail( rule,sg );
				if ( pop != null ) {
					popje = PrecisionUtils.doubleConvert( popje+pop.getDiscount_amount() );
					pop.setDiscount_amount(0);
					sg.countDiscount();
				}
			}			
		}
		
		//优惠金额不能超过规则的最大优惠金额
		if ( rule.getPolicy().getMaxpopje() > 0 && popje > rule.getPolicy().getMaxpopje() ) {
			popje = rule.getPolicy().getMaxpopje();
		}

		//处理之前参与过的 多重阶梯的优惠金额
		popje = PrecisionUtils.doubleConvert( popje - calcitems.getLjpopje() );
		
		if ( popje < 0 ) popje = 0;
		
		//如果是整单折扣计算结果不能超过商品折扣金额
		if ( isPopZsz(rule) && popje > calcitems.getHjcjj() ) {
			popje = calcitems.getHjcjj();
		}
		
		//折价和返券不能大于控券金额
		if ( !isPopZsz(rule) && popje > calcitems.getHjzje() ) {
			popje = calcitems.getHjzje();
		}
		
		result.setPopje(popje);
		
		//处理额度控制
		if ( checkPolicyLimit() && popje > 0 ) {
			// A negative remaining limit means no limit applies.
			double je = calcRemainderPromotionLimit(null,"JE","%");
			if ( je >= 0 && PrecisionUtils.doubleCompare(popje,je,2) > 0 ) {
				popje = je;
				result.setPopje(popje);
			}
		}
		
		if ( isRandomPopRule() && rule.getRandomcalc() ) {
			//记录随机活动的命中信息
			if ( hitcache == null ) {
				OrderSceneUtils.setOrderRandomPop(order.getBillno(),order.getOught_pay(),hitline,result.getPopje());
			}
			else {
				//重用已记录的命中金额
				popje = hitcache.getDouble("popje");
				result.setPopje(popje);
			}
			//如果是随机活动命中了中奖阶梯 则需要标注该规则为中奖规则
			if ( hitline >= 0 && ladders != null && ladders.size() > hitline
					&& PrecisionUtils.doubleCompare(ladders.get(hitline).getNnum3(),0,2) > 0 
					&& PrecisionUtils.doubleCompare(popje,ladders.get(hitline).getNnum3(),2) >= 0 ) {
				rule.getPolicy().setPtag("LUCKY");
			}
			else {
				rule.getPolicy().setPtag(null);
			}
		}
		
		//集赞模式下 如果集赞达到条件 则必须要进行支付验证
		if ( "COLLECT".equalsIgnoreCase(calc_out.getCalc_scene()) && ( result.getPopje() > 0 || 
				( result.getLaddergitfs() != null && result.getLaddergitfs().size() > 0 ) )  ) {
			//规则定义了支付例外时进行支付例外处理
			if ( !StringUtils.isEmpty( rule.getPolicy().getPayexcpispop() ) 
					&& !"0".equals( rule.getPolicy().getPayexcpispop() ) 
					&& !PromotionImpl.isGainEvent( rule.getPolicy().getPgroup() )
					&& !PromotionImpl.isUseRule( rule.getPolicy().getPgroup() ) 
					&& ("0".equals(calc_out.getCalc_mode()) || "1".equals(calc_out.getCalc_mode())) ) {
				// A non-empty pay-exception list returns null, so the caller must handle the
				// payment step before any result exists.
				List<CalcOutputExceptPayBean> payexcps = doPayExcp(null);
				if ( payexcps != null && payexcps.size() > 0 ) {
					calc_out.setExcept_pays( payexcps );
					return null;
				}
			}
			if ( "Y".equalsIgnoreCase( rule.getPolicy().getPaypopcheck() ) && 
					!"3".equals( calc_out.getCalc_mode() ) && !"6".equals( calc_out.getCalc_mode() ) ) {
				String popmsg = MessageSourceHelper.formatMessage("[{0}]活动需要匹配支付方式才生效", new Object[]{rule.getPolicy().getEvt_id()});
				calc_out.addPopLose( popmsg  );
				//支付类活动
				if ( "PAYDISCOUNT".equalsIgnoreCase(rule.getPolicy().getPgroup())
						|| "PAYGAIN".equalsIgnoreCase(rule.getPolicy().getPgroup()) ) {
					//计算模式7时检查支付范围并输出计算结果
					if ( "7".equals( calc_out.getCalc_mode() ) ) {
						// In calc mode 7 a scope violation clears the benefit and sets result "3".
						// Other modes clear the benefit for pay groups unconditionally.
						List<CalcOutputExceptPayBean> payscopes  = checkPayScope(result);
						if ( payscopes != null && payscopes.size() > 0 ) {
							//不满足支付范围则清除优惠
							result.setPopje( 0 );
							result.setLaddergitfs( null );							
							calc_out.setCalc_result( "3" ); //道具失效
						}
						else {
							calc_out.setCalc_result( "0" );
						}
					}
					else {
						result.setPopje( 0 );
						result.setLaddergitfs( null );
					}
				}
				else {
					List<CalcOutputExceptPayBean> payscopes  = checkPayScope(result);
					if ( payscopes != null && payscopes.size() > 0 ) {
						//不满足支付范围则清除优惠
						result.setPopje( 0 );
						result.setLaddergitfs( null );
					}
				}				
			}
		}
		return result;
	}
	
}
