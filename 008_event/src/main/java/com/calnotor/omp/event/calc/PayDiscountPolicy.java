/*
 * Adjusts the common promotion calculation for pay-method discount events, whose pay code is the
 * last underscore-separated part of the event type. For PAYDISCOUNT policy groups, the ladder
 * condition becomes the items' unallotted amount after the current discount, capped by the order's
 * remaining payable minus freight. The pay code is recorded on each pop detail. In calc mode 3,
 * the rule applies only when the order has a payment with that code.
 */
package com.calnotor.omp.event.calc;

import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.omp.event.entity.order.OrderSellDetailBean;
import com.calnotor.omp.event.entity.order.OrderSellPayBean;
import com.calnotor.omp.event.entity.order.OrderSellPopBean;

import java.util.Iterator;

public class PayDiscountPolicy extends CommonCalc {
	
	@Override
	protected double changeLadderCondition(double it_money) {
		
		if("PAYDISCOUNT".equalsIgnoreCase(rule.getPolicy().getPgroup())) {
			
			//需要校验所选支付方式
			rule.getPolicy().setPaypopcheck("Y");
			
			// Example: items with sale_amount 100 and 50 and 20 already allotted to payments sum
			// to 130, and it_money 30 leaves 100; a remaining pay of 90 minus freight 10 caps the
			// result at 80, and a negative result becomes 0.
			double syje = 0;
			//计算参与优惠的商品金额
			for(int i = 0; i < calcitems.getItemsCount(); i++) {
				OrderSellDetailBean sg = calcitems.getItemsSellBean(i);									
				double je = PrecisionUtils.doubleConvert(sg.getSale_amount() - sg.calcAllotPay());
				syje = PrecisionUtils.doubleConvert(syje + je);
			}
			
			//计算参与优惠以后的商品金额
			syje = PrecisionUtils.doubleConvert(syje - it_money);
			
			//取扣除运费后的剩余应付金额
			double je = PrecisionUtils.doubleConvert(order.calcRemainderPay() - order.getFreight_fact());
			if(syje > je) {
				syje = je;
			}
			if(syje < 0) {
				syje = 0;
			}
			return syje;
		}		
		return super.changeLadderCondition(it_money);
	}
   
	protected String getPayCode() {
		// "EVT_WX" yields "WX"; an etype with no underscore, or with one only at position 0,
		// yields null, and null skips the payment check below.
		if(rule.getEvent().getEtype().indexOf("_") > 0) {
			String ss[] = rule.getEvent().getEtype().split("_");
			return ss[ss.length - 1];
		}
		return null;
	}
	
	@Override
	protected OrderSellPopBean doSellPopDetail(OrderSellPopBean pop) {

		// The freight_mode field carries the pay code for this event type.
		pop.setFreight_mode(getPayCode());
		return pop;
	}
	
	@Override
	protected boolean checkCalcItemGroup() throws Exception {
		
		boolean ok = super.checkCalcItemGroup();
		if(!ok)return ok;
				
		// The payment check runs only in calc mode 3 and only after the base check has passed.
		if(("3".equals(calc_out.getCalc_mode()))) {
			//计算支付方式
			String paycode = getPayCode();
			if(paycode != null) {
				ok = false;
				//检查单据是否有指定支付方式
				if(order.getSell_payments() != null) {
				    for(OrderSellPayBean pay:order.getSell_payments()) {
				    	if(paycode.equalsIgnoreCase(pay.getPaycode())) {
				    		ok = true;
				    		break;
				    	}
				    }
				}
				//没有指定支付方式则移除该活动的优惠明细
				if(!ok) {
					for(int i = 0; i < calcitems.getItemsCount(); i++) {
						OrderSellDetailBean sg = calcitems.getItemsSellBean(i);									
						OrderSellPopBean pop = getSellPopDetail(rule, sg);
						if(pop != null) {
							sg.getPop_details().remove(pop);
						}				
					}
				}		
			}
		}
		return ok;
	}
}
