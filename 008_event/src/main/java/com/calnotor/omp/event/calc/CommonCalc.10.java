package com.calnotor.omp.event.calc;

import com.calnotor.ocp.common.component.BaseService;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.Utils;
import com.calnotor.omp.event.entity.calc.CalcConfig;
import com.calnotor.omp.event.entity.calc.EventCalcRule;
import com.calnotor.omp.event.entity.calc.EventConstant;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;
import java.util.Map;
import org.springframework.util.StringUtils;

/**
 * Computes promotion discount amounts for order lines; per-rule state lives in rule and
 * calcConfig, so one instance must not serve two rules at the same time.
 */
public class CommonCalc extends BaseService implements PromotionObjectIntf {

	protected EventCalcRule               rule;

    CalcConfig                                      calcConfig;

	/*
	 * 按价格模式计算单个订单行的折扣金额
	 */
	protected double calcSingleDiscountForPrcmode(boolean allowover,String prcmode,double popje,OrderSellDetailBean sell,double sl){
		//行折扣金额
		double zke = 0.0;

		/*当策略类型在基本单位折扣类型中，且订单明细单位码不是基本单位码，则优惠额按换算率转换*/
		if(!StringUtils.isEmpty(getCalcConfig().getBaseunit_ptype())) {
			String ptype = rule.getItem().getPolicy_type(); //折扣类型
			// Only rules that are not ratio based (prcmode 5 or 2) get scaled, because a ratio is
			// the same for any unit; a price or amount is per base unit and must be multiplied by
			// the line factor, e.g. popje 2.00 with factor 6 becomes 12.00.
			if(Utils.stringArrayContainsKey(getCalcConfig().getBaseunit_ptype().split(","), ptype, true)
				&& !"5".equals(prcmode) && !"2".equals(prcmode)
			
				// 策略编码方式为基本单位时才需要转换
				&& !StringUtils.isEmpty(rule.getItem().getCodemode()) && rule.getItem().getCodemode().endsWith("1")
				// 策略基本单位
				&& (StringUtils.isEmpty(rule.getItem().getUnit_code()) || "00".equalsIgnoreCase(rule.getItem().getUnit_code()))
				// 订单行单位编码
				&& !StringUtils.isEmpty(sell.getUnitcode()) && !"00".equals(sell.getUnitcode()) && sell.getFactor() > 1.0) {
				// 如果订单行明细的单位不是策略的基本单位，优惠额度需要乘以换算率
				popje = PrecisionUtils.doubleConvert(popje*sell.getFactor());
			}
		}
		
		//标记该订单行商品在该策略下，是否是最后的规则(即后面不允许使用下级策略优惠)
		boolean limitfindnext = isLimitFindNextRule();
		
		//精度
		double jd = 0.01;
		// flag 0 is passed to every precision conversion below together with add, so rounding is
		// steered by add: 0.009 makes amounts at 0.01 precision round up, 0.005 rounds half up and
		// 0.0 truncates.
		int flag = 0;	//精度运算取舍方式
		double add = 0.009; //默认加上精度误差补差
		if("ROUND".equalsIgnoreCase(calcConfig.getPrecisionmode())) {
			add = 0.005;
		}else if("FLOOR".equalsIgnoreCase(calcConfig.getPrecisionmode())) {
			add = 0.0;
		}
		// For jd 0.01 this yields 2 decimal places, used as dec in every doubleConvert call with
		// flag.
		int dec = PrecisionUtils.getDoubleScale(jd);   //精度取值
		//重新统计该行已有折扣
		sell.countDiscount();
		
		//定制商品不参与本活动时直接返回
		if(this.isDZCMQTY_invalidEvt(sell)) {
			// Returns 0 before any pop detail is read or changed, so the line keeps its discounts
			// untouched.
			return zke;
		}
		//积分金额
		double erpvipzk = 0.0;
		//代金兑换-积分兑换
		double aeongrantyh = 0.0;
		if(sell.getPop_details() != null) {
			for(int x = 0; x < sell.getPop_details().size(); x++) {
				//解析备注中的PRE标记
				String pop_memo = ((OrderSellPopBean)sell.getPop_details().get(x)).getPop_memo();
				// Defaults to "0" here, so a GRANT or AEONGRANTYH entry with a memo counts only
				// when the memo has PRE:1; an entry with no memo always counts.
				String pre = "0";
				if(!StringUtils.isEmpty(pop_memo)){
					String[] sss = pop_memo.split(",");
					for(String ss:sss){
						String[] key = ss.split(":");
						if(key.length == 2){
							if("PRE".equalsIgnoreCase(key[0])){
								pre = key[1];
							}
						}
					}
				}
				String pgroup = ((OrderSellPopBean)sell.getPop_details().get(x)).getPop_policy_group();
				// erpvipzk sums ERPVIP allotments and qualifying GRANT allotments; it is later
				// subtracted from the computed discount or from the base amount.
				if("ERPVIP".equalsIgnoreCase(pgroup) || ("GRANT".equalsIgnoreCase(pgroup) && StringUtils.isEmpty(pop_memo))
						|| ("GRANT".equalsIgnoreCase(pgroup) && !StringUtils.isEmpty(pop_memo) && "1".equals(pre))){
					erpvipzk += ((OrderSellPopBean)sell.getPop_details().get(x)).getGiftallot_amount();
				}
				if("AEONGRANTYH".equalsIgnoreCase(pgroup) && StringUtils.isEmpty(pop_memo)
						|| ("AEONGRANTYH".equalsIgnoreCase(pgroup) && !StringUtils.isEmpty(pop_memo) && "1".equals(pre))){
					aeongrantyh += ((OrderSellPopBean)sell.getPop_details().get(x)).getGiftallot_amount();
				}
			}
		}

		// Price modes 4 and 1: popje is the promoted unit price, and it must be below the current
		// price and not negative, otherwise no branch applies and zke stays 0.
		if(("4".equals(prcmode) || "1".equals(prcmode)) && sell.getPrice()>popje && popje>=0.0) {
			/*
			 * popje为优惠后的单价，优惠额 = (原价-优惠价)*数量，并扣除积分金额
			 */
			zke = PrecisionUtils.doubleConvert((sell.getPrice()-popje)*sl-erpvipzk+add,dec,flag);
			// Only ERPVIP entries are checked; if any of them already covers zke the discount is
			// dropped, otherwise its allotment is reset to 0 and this discount replaces it.
			if("VIP".equalsIgnoreCase(rule.getItem().getPolicy_group())) {
				//已有积分金额不小于本次优惠时不再优惠，否则清除积分金额
				for(int z = 0; z < sell.getPop_details().size(); z++) {
					if("ERPVIP".equalsIgnoreCase(((OrderSellPopBean)sell.getPop_details().get(z)).getPop_policy_group())) {
						if(((OrderSellPopBean)sell.getPop_details().get(z)).getGiftallot_amount() >= zke) {
							zke = 0.0;
						}else {
							((OrderSellPopBean)sell.getPop_details().get(z)).setGiftallot_amount(0.0);
						}
					}
				}
			}
			
			//累计代金兑换的单件优惠金额
			double singlezke = 0.0;
			// Unlike the first pass, pre defaults to "1" here, so an AEONGRANTYH entry with a memo
			// lacking PRE is still counted; only PRE:0 excludes it.
			for(int x = 0;sell.getPop_details()!=null && x < sell.getPop_details().size(); x++) {
				OrderSellPopBean pop = (OrderSellPopBean)sell.getPop_details().get(x);
				//代金兑换-积分兑换：AEONGRANTYH
				if("AEONGRANTYH".equalsIgnoreCase(pop.getPop_policy_group())
						&& PrecisionUtils.doubleCompare(pop.getGiftallot_amount(),0.0, 2) > 0) {
					String pop_memo = ((OrderSellPopBean)sell.getPop_details().get(x)).getPop_memo();
					String pre = "1";
					if(!StringUtils.isEmpty(pop_memo)){
						String[] sss = pop_memo.split(",");
						for(String ss:sss){
							String[] key = ss.split(":");
							if(key.length == 2){
								if("PRE".equalsIgnoreCase(key[0])){
									pre = key[1];
								}
							}
						}
					}
					if(!"0".equals(pre)){	
						double disc = 0.0;
						//没有优惠数量时按订单行数量分摊
						if(pop.getPop_qty()<=0) {
							// The allotment is spread per unit over the line quantity when no pop
							// quantity is set, e.g. 6.00 over qty 3 gives 2.00 per unit; a line
							// qty of 0 here would divide by zero.
							disc = PrecisionUtils.doubleConvert(pop.getGiftallot_amount()
									/sell.getQty());
						}else {
							//按优惠数量分摊
							disc = PrecisionUtils.doubleConvert(pop.getGiftallot_amount()
									/pop.getPop_qty());
						}
						singlezke = PrecisionUtils.doubleConvert(singlezke+disc);
					}
				}
			}
			//已有优惠金额 = 代金兑换优惠 + 该数量已有折扣
			double slpop = PrecisionUtils.doubleConvert(singlezke*sl);
			
			// Already granted discount for sl units is the per-unit voucher amount times sl plus
			// the existing discount attributed to those units.
			slpop = PrecisionUtils.doubleConvert(slpop+calcExistDiscountByQty(sell, sl));
			
            //扣除整单折
           if(!StringUtils.isEmpty(getCalcConfig().getUnzsz_etype())) {
        	   // Whole-order discount not in the excluded etypes is prorated to sl units, e.g.
        	   // 3.00 over qty 3 for sl 2 gives 2.00, and taken off both the existing and the new
        	   // amount so that the comparison ignores it.
        	   double zszke = PrecisionUtils.doubleConvert((sell.getTotal_discount() - getSellUnzszEtypeDiscount(sell)) / sell.getQty() * sl);
        	   slpop = PrecisionUtils.doubleConvert(slpop - zszke);
        	   zke = PrecisionUtils.doubleConvert(zke - zszke);
           }
			
			printCalcLog("prcmode,popje,itemcode,popsl,price,already_zke,calc_zke", prcmode,popje,sell.getItemcode(),sl,sell.getPrice(),slpop,zke);

			// A new price only applies when it beats what the line already has; otherwise zke is
			// set to 0.
			if(PrecisionUtils.doubleCompare(slpop, zke, 2) < 0) {
				// When the rule is stacking (isPopZsz), or the rule is final but covers only part
				// of the line, existing discounts stay and only the difference is granted;
				// otherwise they are cleared and replaced.
				if(isPopZsz(rule) || (limitfindnext && PrecisionUtils.doubleCompare(sl, sell.getQty(), 4)!=0)) {
					//直接减去已有优惠
					zke = PrecisionUtils.doubleConvert(zke-slpop+add,dec,flag);
				}else {
					//先清理掉已有优惠，再减去未清理掉的部分
					Map<String, Double> map = sell.clearDiscount(sl, rule, getSellUnzszEtypeList());
					// Sum of the amounts actually removed by clearDiscount; anything it could not
					// remove is still subtracted from zke, and never below 0.
					double cleanzke = 0.0;
					if(map != null) {
						for(String key : map.keySet()) {
							cleanzke = PrecisionUtils.doubleConvert(cleanzke+map.get(key));
						}
					}
					//实际应该优惠还需要减去的金额
					cleanzke = PrecisionUtils.doubleConvert(slpop-cleanzke);
					if(cleanzke < 0) {
						cleanzke = 0;
					}
					zke = PrecisionUtils.doubleConvert(zke-cleanzke+add,dec,flag);
				}
			} else {
				zke = 0.0;
			}
		}else if(("5".equals(prcmode) || "2".equals(prcmode)) && 1>=popje && popje>=0.0) {
			/*
			 * 比例折扣，popje为折扣率
			 */
			if(limitfindnext) {				
				// Ratio modes 5 and 2 with a final rule: a stacking rule applies the rate to the
				// price left after existing discounts; a non-stacking rule grants only the excess
				// over existing discounts, and if there is none the undivided rate amount is kept.
				double slpop = calcExistDiscountByQty(sell, sl);
				if(isPopZsz(rule)) {
					zke = PrecisionUtils.doubleConvert((1-popje)*(sell.getPrice()*sl-slpop)+add, dec, flag);		
				}else {
					//此时zke是当前优惠的金额
					zke = PrecisionUtils.doubleConvert((1-popje)*(sell.getPrice()*sl));
					if(PrecisionUtils.doubleCompare(slpop, zke, 2) < 0) {
						zke = PrecisionUtils.doubleConvert(zke-slpop+add,dec,flag);
					}
				}
				printCalcLog("prcmode,popje,itemcode,popsl,price,already_zke,zke", prcmode,popje,sell.getItemcode(),sl,sell.getPrice(),slpop,zke);
			}else {
				if(isPopZsz(rule)) {
					double vipzke = 0.0;
					if(calcConfig.getVipzk_corpid_etype() != null && calcConfig.getVipzk_corpid_etype().size() > 0) {
						vipzke = getCYVipzkAmount(rule, sell, sl);
					}
					// 单品折处理
					if(this.isSingleRule() && "N".equalsIgnoreCase(this.calcConfig.getDiscountmode())) {								
						// With single-item mode and discountmode N, the per-unit discount is
						// rounded before multiplying by sl, so totals are exact multiples of the
						// unit discount; a non-zero precision rounds the discounted unit price
						// instead.
						String precision = sell.getCalcPrecision(rule.getPolicy().getPrcprecision());
						// Poszsz P bases the rate on list amount minus exceptzzk; other values
						// base it on sale amount plus the vipzke adjustment.
						if(!StringUtils.isEmpty(rule.getItem().getPoszsz()) && "P".equalsIgnoreCase(rule.getItem().getPoszsz())) {
							if("0".equals(precision)) {
								zke = sl * PrecisionUtils.doubleConvert((1 - popje)* ((sell.getList_amount() -sell.getExceptzzk() - erpvipzk - aeongrantyh) / sell.getQty())+add, dec, flag);
							}else {
						     	//按精度取整折后单价，单件优惠 = 原价 - 折后单价
						     	zke = sl * (sell.getPrice() - calcPrecision(precision, sell.getPrice() - (1 - popje)* ((sell.getList_amount() -sell.getExceptzzk() - erpvipzk - aeongrantyh) / sell.getQty())));
							}					
						}else {
							if("0".equals(precision)) {
								zke = sl * PrecisionUtils.doubleConvert((1 - popje) * ((sell.getSale_amount() + vipzke -erpvipzk - aeongrantyh) / sell.getQty())+add, dec, flag);
							}else {
								zke = sl * (sell.getPrice() - calcPrecision(precision, sell.getPrice() - (1 - popje)* ((sell.getSale_amount() + vipzke - erpvipzk - aeongrantyh) / sell.getQty())));
							}
						}
	
					}else {
						if(!StringUtils.isEmpty(rule.getItem().getPoszsz()) && "P".equalsIgnoreCase(rule.getItem().getPoszsz())) {
							zke = PrecisionUtils.doubleConvert((1 - popje) * ((sell.getList_amount() -sell.getExceptzzk() - erpvipzk - aeongrantyh) * (sl / sell.getQty()))+add, dec, flag);	
						} else {
							//按销售金额计算比例优惠
							zke = PrecisionUtils.doubleConvert((1-popje)*((sell.getSale_amount()+vipzke-erpvipzk-aeongrantyh)*(sl/sell.getQty()))+add,dec,flag);		
						}
					}
					printCalcLog("prcmode,popje,itemcode,popsl,sale_amount,zke", prcmode,popje,sell.getItemcode(),sl,sell.getSale_amount(),zke);
				}else {
					//记录优惠之前的基础价格
					double baseje = sell.getPrice();
					double unzsze = 0.0;
					//扣除整单折
					if(!StringUtils.isEmpty(getCalcConfig().getUnzsz_etype())) {
						// The unit base price is reduced by the whole-order discount per unit, so
						// the rate applies to the price after that discount.
						baseje = PrecisionUtils.doubleConvert(baseje - PrecisionUtils.doubleConvert((sell.getTotal_discount() - getSellUnzszEtypeDiscount(sell)) / sell.getQty()));
						//整单折金额合计
						unzsze = PrecisionUtils.doubleConvert(sell.getTotal_discount() - getSellUnzszEtypeDiscount(sell));
					}
					
					//已有单件优惠(不含整单折，含积分)
					double oldzk = PrecisionUtils.doubleConvert((getSellUnzszEtypeDiscount(sell)+erpvipzk+aeongrantyh)/sell.getQty(), 2);
					//当前计算出来的优惠金额
					double newzk = PrecisionUtils.doubleConvert((1-popje)*baseje, 2);
					printCalcLog("prcmode,popje,itemcode,popsl,price,baseje,already_zke,calc_zke", prcmode,popje,sell.getItemcode(),sl,sell.getPrice(),baseje,oldzk,newzk);
					//当前优惠的金额  比上一次优惠多 重新计算优惠
					if(PrecisionUtils.doubleCompare(oldzk, newzk, 2) < 0) {
						//整行计算
						if(PrecisionUtils.doubleCompare(sl, sell.getQty(), 4) == 0) {
							//清理已有优惠
							sell.clearDiscount(rule, getSellUnzszEtypeList());
							
							// 单品折处理
							if(this.isSingleRule() && "N".equalsIgnoreCase(this.calcConfig.getDiscountmode())) {
        						String precision = sell.getCalcPrecision(rule.getPolicy().getPrcprecision());
        						
        						if("0".equals(precision)) {
        							//单件优惠取精度后再乘以数量
        							zke = sl * PrecisionUtils.doubleConvert((1 - popje) * baseje + add, dec, flag);
        						}else {
        							zke = sl * (baseje - calcPrecision(precision, baseje - (1 - popje) * baseje));
        						}
        					}else {
            					// A full-line result is based on list amount minus the whole-order
            					// total, not on the unit price times quantity, so no per-unit
            					// rounding drift arises.
            					zke = PrecisionUtils.doubleConvert((1-popje)*(sell.getList_amount()-unzsze)+add,dec,flag);
        					}
						}else {
							//清理该数量的已有优惠
							sell.clearDiscount(sl, rule, getSellUnzszEtypeList());
							// 单品折处理
							if(this.isSingleRule() && "N".equalsIgnoreCase(this.calcConfig.getDiscountmode())) {
        						String precision = sell.getCalcPrecision(rule.getPolicy().getPrcprecision());
        						if("0".equals(precision)) {  
                                    //单件优惠取精度后再乘以数量
                                    zke = sl * PrecisionUtils.doubleConvert(newzk+add, dec, flag);
                                }else {
                                    zke = sl * (baseje - calcPrecision(precision, baseje - newzk));    
                                }
        					}else {
        						//当前计算的优惠金额多，则以当前计算的优惠为准
        						zke = PrecisionUtils.doubleConvert(newzk*sl+add,dec,flag);
        					}
						}
					}
				}
			}
			if("VIP".equalsIgnoreCase(rule.getItem().getPolicy_group())) {
				//已有积分金额不小于本次优惠时不再优惠，否则清除积分金额
				for(int z = 0; z < sell.getPop_details().size(); z++) {
					if("ERPVIP".equalsIgnoreCase(((OrderSellPopBean)sell.getPop_details().get(z)).getPop_policy_group())) {
						if(((OrderSellPopBean)sell.getPop_details().get(z)).getGiftallot_amount() >= zke) {
							zke = 0.0;
						}else {
							((OrderSellPopBean)sell.getPop_details().get(z)).setGiftallot_amount(0.0);
						}
					}
				}
			}
		}else {
			/*
			 * 固定单价优惠，popje为单件优惠金额(7时为该数量的总优惠金额)
			 */
			if(("6".equals(prcmode) || "3".equals(prcmode) || "7".equals(prcmode)) && popje > 0.0) {
				// Mode 7 supplies a total for sl units; it is converted to a unit amount, e.g.
				// 10.00 over sl 4 gives 2.50. A zero sl would divide by zero.
				if("7".equals(prcmode)) {
					//总优惠金额折算为单件优惠
					popje = PrecisionUtils.doubleConvert(popje/sl, 2);
				}
				if(limitfindnext) {
					double slpop = calcExistDiscountByQty(sell, sl);
					if(isPopZsz(rule)) {
						// Never grants more than the remaining value of the units: the whole line
						// is capped at sale amount, and a partial line is capped at price times sl
						// minus existing discounts.
						if(PrecisionUtils.doubleCompare(sell.getPrice()*sl-slpop, popje*sl, 2) >= 0) {
							zke = PrecisionUtils.doubleConvert(popje*sl+add,dec,flag);
						}else if(PrecisionUtils.doubleCompare(sl, sell.getQty(), 4) == 0) {
							zke = PrecisionUtils.doubleConvert(sell.getSale_amount(),dec,flag);
						}else {
							zke = PrecisionUtils.doubleConvert(sell.getPrice()*sl-slpop+add,dec,flag);
						}
					}else if(PrecisionUtils.doubleCompare(slpop, popje*sl, 2) < 0) {
						//只补足超出已有优惠的部分
						zke = PrecisionUtils.doubleConvert(popje*sl-slpop+add,dec,flag);
					}
					printCalcLog("prcmode,popje,itemcode,popsl,price,already_zke,calc_zke", prcmode,popje,sell.getItemcode(),sl,sell.getPrice(),slpop,zke);
				}else if(isPopZsz(rule)) {
					//当前成交单价
					double singlecjj = PrecisionUtils.doubleConvert(sell.getPrice()-(sell.getTotal_discount()+erpvipzk+aeongrantyh)/sell.getQty(), 2);
					if(PrecisionUtils.doubleCompare(singlecjj, popje, 2) >= 0) {
						zke = PrecisionUtils.doubleConvert(popje*sl+add,dec,flag);
					}else if(PrecisionUtils.doubleCompare(sl, sell.getQty(), 4) == 0) {
						zke = PrecisionUtils.doubleConvert(sell.getSale_amount(),dec,flag);
					}else {
						zke = PrecisionUtils.doubleConvert(singlecjj*sl+add,dec,flag);
					}
					printCalcLog("prcmode,popje,itemcode,popsl,price,singlecjj,zke", prcmode,popje,sell.getItemcode(),sl,sell.getPrice(),singlecjj,zke);
				}else {
					//记录优惠之前的基础价格
					double baseje = sell.getPrice();
					//扣除整单折
					if(!StringUtils.isEmpty(getCalcConfig().getUnzsz_etype())) {
						baseje = PrecisionUtils.doubleConvert(baseje - PrecisionUtils.doubleConvert((sell.getTotal_discount() - getSellUnzszEtypeDiscount(sell)) / sell.getQty()));
					}
					//已有单件优惠(不含整单折，含积分)
					double oldzk = PrecisionUtils.doubleConvert((getSellUnzszEtypeDiscount(sell)+erpvipzk+aeongrantyh)/sell.getQty(), 2);
					//当前计算出来的优惠金额
					double newzk = PrecisionUtils.doubleConvert(popje, 2);
					printCalcLog("prcmode,popje,itemcode,popsl,price,baseje,already_zke,calc_zke", prcmode,popje,sell.getItemcode(),sl,sell.getPrice(),baseje,oldzk,newzk);
					//当前优惠的金额  比上一次优惠多 重新计算优惠
					if(PrecisionUtils.doubleCompare(oldzk, newzk, 2) < 0) {
						sell.clearDiscount(sl, rule, getSellUnzszEtypeList());
						// The fixed unit discount may not exceed the base unit price, so the line
						// total cannot go negative.
						if(PrecisionUtils.doubleCompare(baseje, popje, 2) >= 0) {
							zke = PrecisionUtils.doubleConvert(popje*sl+add,dec,flag);
						}else {
							//优惠不超过基础价格
							zke = PrecisionUtils.doubleConvert(baseje*sl+add,dec,flag);
						}
					}
				}
				if("VIP".equalsIgnoreCase(rule.getItem().getPolicy_group())) {
					//已有积分金额不小于本次优惠时不再优惠，否则清除积分金额
					for(int z = 0; z < sell.getPop_details().size(); z++) {
						if("ERPVIP".equalsIgnoreCase(((OrderSellPopBean)sell.getPop_details().get(z)).getPop_policy_group())) {
							if(((OrderSellPopBean)sell.getPop_details().get(z)).getGiftallot_amount() >= zke) {
								zke = 0.0;
							}else {
								((OrderSellPopBean)sell.getPop_details().get(z)).setGiftallot_amount(0.0);
							}
						}
					}
				}
			}
		}
		//负数优惠置零
		if(zke<0) {
			// Any negative result from the subtractions above is treated as no discount.
			zke = 0.0;
		}
		
		//折扣类策略扣回已有的积分及折扣优惠
		if((EventConstant.POLICY_DISCOUNT.containsKey(
				rule.getItem().getPolicy_group()) || "DISCOUNT".equalsIgnoreCase(rule.getItem().getPolicy_group()))
				&& !StringUtils.isEmpty(rule.getItem().getPoszsz()) && ("Z".equalsIgnoreCase(rule.getItem().getPoszsz()) ||"P".equalsIgnoreCase(rule.getItem().getPoszsz())) ) {
			double zzk = 0.0;
			boolean iscompare = false;
			for(int z = 0; z < sell.getPop_details().size(); z++){
				if("ERPVIP".equalsIgnoreCase(((OrderSellPopBean)sell.getPop_details().get(z)).getPop_policy_group())){
					zzk += ((OrderSellPopBean)sell.getPop_details().get(z)).getGiftallot_amount();
				}
				else if("VIP".equalsIgnoreCase(((OrderSellPopBean)sell.getPop_details().get(z)).getPop_policy_group()) 
						|| "VIPE".equalsIgnoreCase(((OrderSellPopBean)sell.getPop_details().get(z)).getPop_policy_group())
						|| "DISCOUNT".equalsIgnoreCase(((OrderSellPopBean)sell.getPop_details().get(z)).getPop_policy_group())){
					zzk += ((OrderSellPopBean)sell.getPop_details().get(z)).getDiscount_amount();
				}
				
				if("PREFE".equalsIgnoreCase(((OrderSellPopBean)sell.getPop_details().get(z)).getPop_policy_group()) || 
						"DISCOUNT".equalsIgnoreCase(((OrderSellPopBean)sell.getPop_details().get(z)).getPop_policy_group())){
					iscompare = true;
				}
				
			}
			// Existing ERPVIP allotments and VIP, VIPE or DISCOUNT discounts are deducted only if
			// a PREFE or DISCOUNT entry exists on the line; if they exceed zke, zke becomes 0.
			if(iscompare ){
				if(zzk > zke){
					zke = 0.0;
				}else{
					zke = zke-zzk;
				}				
			}
		}
		
		//按精度及数量重算处理优惠额
		if(zke > 0.0) {
			//判断是否为数量重算
			boolean isqtyrecalc = isQtyrecalc(this.calcConfig.getItemflag_qtyrecalc(), rule.getEvent().getEtype(),
					rule.getPolicy().getPtype()); 
			if(isqtyrecalc) {
            	// Lines flagged E with no quantity recalculation round at precision "0" and store
            	// the promoted unit price in freight_amount; recalculated lines adjust zke so that
            	// sale amount minus zke matches qtyrecalc_amount.
            	if("E".equals(sell.getFlag())) {
		           if(sell.getQtyrecalc() == 0) {
		        	   zke = sell.calcPrecisionDiscount(zke,"0");
		        	   //记录优惠单价
					   if("4".equals(prcmode) || "1".equals(prcmode)) {
							OrderSellPopBean pop = getSellPopDetail(rule, sell);
							if(pop != null) {
								pop.setFreight_amount(popje);
							}
					   }
		           }else {
		        	   if(PrecisionUtils.doubleCompare(sell.getQtyrecalc_amount(),0.0,2)>0) {
		        		  double wc = PrecisionUtils.doubleConvert(
		  	        			sell.getQtyrecalc_amount()-
		  	        			PrecisionUtils.doubleConvert(
		  	        					sell.getSale_amount()-zke)
		        		        );
		        			zke = PrecisionUtils.doubleConvert(zke-wc);
		        	   }
		        	   //存在过数量重算，如果已经过其他的数量重算就不重复计算
		        	   if(sell.getQtyrecalc_evtid()>0 && sell.getQtyrecalc_evtid()!=rule.getEvent().getEid()) {
		        		   zke = 0.0;
		        	   }
		           }
            	}else if("5".equals(sell.getFlag()) && PrecisionUtils.doubleCompare(sell.getQtyrecalc_amount(),0.0,2)>0) {
            		// Custom-made items (isdzc P) skip the error adjustment but still obey the
            		// single-recalculation rule below.
            		if(!"P".equalsIgnoreCase(String.valueOf(sell.getIsdzc()))) {
            			//非定制商品按数量重算金额扣回误差
        				double wc = PrecisionUtils.doubleConvert(
        			        		sell.getQtyrecalc_amount()-
        			        		PrecisionUtils.doubleConvert(
        			        				sell.getSale_amount()-zke)
        			            );
            			zke = PrecisionUtils.doubleConvert(zke-wc);
            		}
            		//存在过数量重算，如果已经过其他的数量重算就不重复计算
		        	if(sell.getQtyrecalc_evtid()>0 && sell.getQtyrecalc_evtid()!=rule.getEvent().getEid()) {
		        		zke = 0.0;
		        	}
            	}else {
            		zke = sell.calcPrecisionDiscount(zke, rule.getPolicy().getPrcprecision());		
            	}         	
            }else {
            	zke = sell.calcPrecisionDiscount(zke, rule.getPolicy().getPrcprecision());		
            }            
		}		

		//优惠额不超过扣除已分摊支付后的剩余金额
		double pyje = sell.calcAllotPay();
		
		// Allotted payments cap the discount unless payexcpispop is empty or 0 and allowover is
		// true; in that case the whole sale amount is available.
		if((StringUtils.isEmpty(rule.getPolicy().getPayexcpispop()) || "0".equals(rule.getPolicy().getPayexcpispop())) && allowover) {
			//允许超额时不扣除已分摊支付
			pyje = 0;
		}
		double syje = PrecisionUtils.doubleConvert(sell.getSale_amount() - pyje);
		if(syje<0) {
			syje = 0;
		}
		// The discount never exceeds the sale amount left after allotted payments, and that
		// remainder is floored at 0.
		zke = Math.min(zke, syje);
		return zke;
	}

}
